// Stand-in for the LXI sync module of the EX instrument (see Device): system time, the trigger route
// sources (the alarms listed apart), destinations and alarms, with route settings and alarm settings kept per name.
package stubs.device;

import java.util.ArrayList;
import java.util.List;

class LxiSyncCard extends Card {

	private static final int LINES = 8;

	LxiSyncCard(Device device, int slot) {
		super(device, slot, "LXI Sync");
	}

	@Override
	String family() {
		return "Lxisync";
	}

	@Override
	Integer pluginType() {
		return 3;
	}

	@Override
	Object[] own(Device.Conn conn, Device.Op op, Object[] args) throws Fail {
		String n = op.name;
		if (n.equals("getSystemTime")) {
			long now = System.currentTimeMillis();
			return new Object[] {(int) (now / 1000), (now % 1000) / 1000.0};
		} else if (n.equals("getRouteAlarmList")) {
			return new Object[] {String.join(",", names("ALARM"))};
		} else if (n.equals("getRouteSourceList")) {
			List<String> sources = names("LXI");
			sources.addAll(names("LAN"));
			sources.addAll(backplane());
			return new Object[] {String.join(",", sources)};
		} else if (n.equals("getRouteDestinationList")) {
			List<String> destinations = names("LXI");
			destinations.addAll(names("LAN"));
			destinations.addAll(backplane());
			return new Object[] {String.join(",", destinations)};
		} else if (n.equals("getRouteDestinationDriveMode") && get(values, "RouteDestinationDriveMode", args, 1) == null) {
			return new Object[] {code("LxisyncConstants$VTEXSystemEventDriveModeEnum", "VTEXSystemEventDriveModeOff")};
		}
		return null;
	}

	private static List<String> names(String prefix) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < LINES; ++i) {
			names.add(prefix + i);
		}
		return names;
	}

	/**
	 * The backplane lines carry the names the DMM's trigger settings give them ("BPL0"...).
	 */
	private static List<String> backplane() {
		List<String> names = new ArrayList<String>();
		for (Object o : constants("DmmConstants$VTEXDmmTriggerSourceEnum")) {
			if (o.toString().startsWith("BPL")) {
				names.add(o.toString());
			}
		}
		return names;
	}
}
