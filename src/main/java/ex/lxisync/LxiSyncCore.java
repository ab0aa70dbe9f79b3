package ex.lxisync;

import ex.Client;
import ex.Client.Operation;
import ex.platform.PlatformCore;
import ex.spec.Lxisync.Req;
import ex.spec.Lxisync.Resp;
import ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum;

import static ex.Client.opCreate;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static wrapper over the Lxisync operations: route destinations and alarms, each addressed by
 * its name on the LxiSync slot.
 */
public class LxiSyncCore {

	/**
	 * All members are static, so no instance is made.
	 */
	private LxiSyncCore() {
	}

	/**
	 * Any reply to the null request identifies the slot as an LxiSync. A failed exchange
	 * propagates as IOException instead.
	 */
	public static void query(Client client, int slot) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.lxisyncNull)
		}, new Operation[] {
				opCreate(Resp.lxisyncNull)
		});
	}

	public static void setRouteDestinationSourcesList(Client client, int slot, String name, String setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.setRouteDestinationSourcesList, name, setting)
		}, new Operation[] {
				opCreate(Resp.setRouteDestinationSourcesList)
		});
	}

	public static void setRouteDestinationInvertedSourcesList(Client client, int slot, String name, String setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.setRouteDestinationInvertedSourcesList, name, setting)
		}, new Operation[] {
				opCreate(Resp.setRouteDestinationInvertedSourcesList)
		});
	}

	public static void setRouteDestinationDriveMode(Client client, int slot, String name, VTEXSystemEventDriveModeEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.setRouteDestinationDriveMode, name, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.setRouteDestinationDriveMode)
		});
	}

	public static void setRouteAlarmEnabled(Client client, int slot, String name, boolean setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.setRouteAlarmEnabled, name, setting)
		}, new Operation[] {
				opCreate(Resp.setRouteAlarmEnabled)
		});
	}

	public static void setRouteAlarmRepeatCount(Client client, int slot, String name, int setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.setRouteAlarmRepeatCount, name, setting)
		}, new Operation[] {
				opCreate(Resp.setRouteAlarmRepeatCount)
		});
	}

	public static void setRouteAlarmPeriod(Client client, int slot, String name, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.setRouteAlarmPeriod, name, setting)
		}, new Operation[] {
				opCreate(Resp.setRouteAlarmPeriod)
		});
	}

	public static void setRouteAlarmTimeSeconds(Client client, int slot, String name, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.setRouteAlarmTimeSeconds, name, setting)
		}, new Operation[] {
				opCreate(Resp.setRouteAlarmTimeSeconds)
		});
	}

	public static void setRouteAlarmTimeFraction(Client client, int slot, String name, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.setRouteAlarmTimeFraction, name, setting)
		}, new Operation[] {
				opCreate(Resp.setRouteAlarmTimeFraction)
		});
	}

	/**
	 * The settings of one route destination. Until read, the lists are empty and driveMode is
	 * null.
	 */
	public static class Destination {
		public String sourcesList = "";
		public String invertedSourcesList = "";
		public VTEXSystemEventDriveModeEnum driveMode = null;
	}

	/**
	 * The destinations named by setDests, in that order, with the settings that get reads.
	 */
	public static class Destinations {
		public Map<String, Destination> destinations = new LinkedHashMap<String, Destination>();

		/**
		 * Replaces the destinations with unread entries for the given names.
		 */
		public void setDests(String[] names) {
			Map<String, Destination> m = new LinkedHashMap<String, Destination>();
			for (String name : names) {
				m.put(name, new Destination());
			}
			destinations = m;
		}

		/**
		 * Reads the sources list, inverted sources list and drive mode of every destination in
		 * one exchange. A drive mode matching no constant reads as null.
		 */
		public void get(Client client, int slot) throws IOException {
			String[] names = destinations.keySet().toArray(new String[0]);
			Operation[] reqs = new Operation[3 * names.length];
			Operation[] resps = new Operation[3 * names.length];
			for (int i = 0; i < names.length; ++i) {
				reqs[3 * i] = opCreate(Req.getRouteDestinationSourcesList, names[i]);
				reqs[3 * i + 1] = opCreate(Req.getRouteDestinationInvertedSourcesList, names[i]);
				reqs[3 * i + 2] = opCreate(Req.getRouteDestinationDriveMode, names[i]);
				resps[3 * i] = opCreate(Resp.getRouteDestinationSourcesList);
				resps[3 * i + 1] = opCreate(Resp.getRouteDestinationInvertedSourcesList);
				resps[3 * i + 2] = opCreate(Resp.getRouteDestinationDriveMode);
			}
			client.opSendRecv(slot, reqs, resps);

			for (int i = 0; i < names.length; ++i) {
				Destination d = destinations.get(names[i]);
				d.sourcesList = (String)resps[3 * i].getArg(1);
				d.invertedSourcesList = (String)resps[3 * i + 1].getArg(1);
				d.driveMode = PlatformCore.valueOf(VTEXSystemEventDriveModeEnum.values(),
						(Integer)resps[3 * i + 2].getArg(1));
			}
		}
	}

	/**
	 * The time, period and repeat count of one named alarm. The time is split into whole seconds
	 * and a fraction of a second.
	 */
	public static class AlarmSettings {
		public String name;
		public double seconds = 0;
		public double fraction = 0;
		public double period = 0;
		public int count = 0;

		public AlarmSettings(String name) {
			this.name = name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void get(Client client, int slot) throws IOException {
			Operation[] resps = {
					opCreate(Resp.getRouteAlarmTimeSeconds),
					opCreate(Resp.getRouteAlarmTimeFraction),
					opCreate(Resp.getRouteAlarmPeriod),
					opCreate(Resp.getRouteAlarmRepeatCount)
			};
			client.opSendRecv(slot, new Operation[] {
					opCreate(Req.getRouteAlarmTimeSeconds, name),
					opCreate(Req.getRouteAlarmTimeFraction, name),
					opCreate(Req.getRouteAlarmPeriod, name),
					opCreate(Req.getRouteAlarmRepeatCount, name)
			}, resps);

			seconds = (Double)resps[0].getArg(1);
			fraction = (Double)resps[1].getArg(1);
			period = (Double)resps[2].getArg(1);
			count = (Integer)resps[3].getArg(1);
		}
	}
}
