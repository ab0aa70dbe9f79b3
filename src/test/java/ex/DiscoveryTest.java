package ex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.scanner.ScannerSfp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.device.Device;

/**
 * Slot discovery against the device stand-in (default slots: 0 platform, 1 DMM, 2 switch, 3 LXI
 * sync), probing slots 0..255 as DefaultSfp does: a failed reply skips the slot, silence would end
 * the probe.
 */
public class DiscoveryTest {

	@Test
	public void findsDmmAndSwitchSlotsWithTheirModels() throws Exception {
		Device device = Device.start(7117);
		Client client = new Client();
		client.connect("127.0.0.1", "7117");
		client.setTimeout(2500);
		try {
			List<Integer> dmms = new ArrayList<Integer>();
			for (int slot = 0; slot < 256; ++slot) {
				try {
					assertEquals(Slot.Type.DMM, DmmCore.query(client, slot));
					dmms.add(slot);
				} catch (Client.RetvalException e) {
					// not a DMM
				}
			}
			assertEquals(slotsHolding(device, "DMM"), dmms);

			Method query = ScannerSfp.class.getDeclaredMethod("query", Client.class, int.class, int.class);
			query.setAccessible(true);
			ScannerSfp scanner = new ScannerSfp();
			List<Integer> switches = new ArrayList<Integer>();
			List<Integer> scannerDmms = new ArrayList<Integer>();
			for (int slot = 0; slot < 256; ++slot) {
				try {
					Slot.Type type = (Slot.Type) query.invoke(scanner, client, slot, -1);
					if (type == Slot.Type.Switch) {
						switches.add(slot);
					} else if (type == Slot.Type.DMM) {
						scannerDmms.add(slot);
					}
				} catch (InvocationTargetException e) {
					if (!(e.getCause() instanceof Client.RetvalException)) {
						throw e;
					}
				}
			}
			assertEquals(dmms, scannerDmms);
			assertEquals(slotsHolding(device, "Switch"), switches);

			for (int slot : List.of(0, dmms.get(0), switches.get(0))) {
				assertEquals(device.model(slot), PlatformCore.getModuleModel(client, slot, -1));
			}
		} finally {
			client.close();
		}
	}

	/**
	 * @return the slots whose card the stand-in reports with that model
	 */
	private static List<Integer> slotsHolding(Device device, String model) {
		List<Integer> slots = new ArrayList<Integer>();
		for (int slot = 0; slot < 256; ++slot) {
			if (model.equals(device.model(slot))) {
				slots.add(slot);
			}
		}
		return slots;
	}

	@Test
	public void dmmGivesBackWhatWasSet() throws Exception {
		int slot = slotsHolding(Device.start(7117), "DMM").get(0);
		Client client = new Client();
		client.connect("127.0.0.1", "7117");
		try {
			DmmCore.setTriggerCount(client, slot, 7);
			DmmCore.setTriggerDelay(client, slot, 0.25);
			DmmCore.TriggerSettings settings = new DmmCore.TriggerSettings();
			settings.get(client, slot);
			assertEquals(7, settings.triggerCount);
			assertEquals(0.25, settings.triggerDelay);
		} finally {
			client.close();
		}
	}
}
