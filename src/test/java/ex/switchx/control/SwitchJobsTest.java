/*
 * Runs the switch card's jobs through SwitchCore, Configurations and EXP2Restful against a Device
 * server started on the binary port 7117 or the REST port 7217, with the switch in slot 2. Each
 * job helper takes a connected Client and performs one job: relay coils, PIO lines, saved states
 * or odometers. The OverBothProtocols tests run that helper once per protocol and close each
 * client in a finally block. The other tests parse the inline DCF to check displays, writes to
 * flash and FRAM, pin editing and attenuator round trips. A Proxy-built Sfp hands ControlPanel its
 * client, slot and a status queue.
 */
package ex.switchx.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.Slot;
import ex.platform.FlashOutputStream;
import ex.spec.Switch;
import ex.switchx.DisplayEntry;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.Channel;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.switchx.configure.Pin;
import ex.util.EXP2Restful;
import ex.util.IntegerBitSet;
import ex.util.NamedInteger;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import stubs.device.Device;

/**
 * The switch card's jobs as its ControlPanel runs them, through SwitchCore and EXP2Restful, against
 * the device stand-in (default slots, the switch in slot 2): over the binary protocol on port 7117
 * and over HTTP on a REST port.
 */
public class SwitchJobsTest {
	static final int SLOT = 2;
	/**
	 * Passed unchanged as the chassis argument of every SwitchCore and EXP2Restful call here.
	 */
	static final int CHASSIS = -1;
	static final int REST_PORT = 7217;

	/**
	 * Starts the Device server on the binary port and returns a Client connected to it over
	 * loopback; the caller must close it.
	 */
	static Client binary() throws Exception {
		Device.start(7117);
		Client client = new Client();
		client.connect("127.0.0.1", "7117");
		return client;
	}

	/**
	 * Same as binary() but on the REST port, so the Client talks to the module over HTTP.
	 */
	static Client rest() throws Exception {
		Device.start(REST_PORT);
		Client client = new Client();
		client.connect("127.0.0.1", String.valueOf(REST_PORT));
		return client;
	}

	static Document parse(String xml) throws Exception {
		// parseConfiguration reads a stream, so the XML text is wrapped as UTF-8 bytes.
		return SwitchCore.parseConfiguration(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** A display with one image, two relays (K1 latching with its bank's reset line) and a hard PIO on board 1. */
	static final String DCF = "<vtiSwitch schemaVersion='1.0' documentVersion='1.0' type='standard'>"
			+ "<displays><display id='d1'><image id='base' source='switchpanel-test.png'/></display></displays>"
			+ "<relays>"
			+ "<relay name='K1' displayID='d1'><connection><common pinName='COM'>A1</common>"
			+ "<throw pinName='NO' bitOffset='0' type='NO'>B1</throw></connection><latchingReset bitOffset='96'/></relay>"
			+ "<relay name='K2' displayID='d1'><connection><common pinName='COM'>C1</common>"
			+ "<throw pinName='NO' bitOffset='2' type='NO'>B1</throw></connection></relay>"
			+ "</relays>"
			+ "<parallelios><parallelio name='P1' type='hard' displayID='d1'><boardNumber>1</boardNumber>"
			+ "<bitOffset>8</bitOffset></parallelio></parallelios>"
			+ "<channels><channel channelDefinitionID='0' isConfiguration='false'>A1</channel><channel channelDefinitionID='0' isConfiguration='false'>B1</channel>"
			+ "<channel channelDefinitionID='0' isConfiguration='false'>C1</channel></channels>"
			+ "</vtiSwitch>";

	/** Identify the module, load its configuration and relay IDs, as the panel's load does. */
	static void loadsModule(Client client) throws Exception {
		// Caches are cleared first so that query and getLibraries read the module again rather
		// than reuse results from an earlier test.
		SwitchCore.clearCaches();
		assertEquals(Slot.Type.Switch, SwitchCore.query(client, SLOT, CHASSIS));
		Map<String, Document> libraries = SwitchCore.getLibraries(client, SLOT, CHASSIS);
		// The module's own configuration is picked out of the libraries by its file name; the
		// device's configuration holds 12 relays.
		Document configuration = libraries.get(Switch.SWITCH_CONFIG_FILENAME);
		assertEquals(12, Configurations.compileAllRelays(configuration).size());
		// The remap is built from every library, and getRelayIds uses it to fill definitions and
		// return one list per board.
		Map<Integer, String> remaps = Configurations.compileRelayDefinitionRemap(libraries.values());
		Map<String, RelayDefinition> definitions = new HashMap<String, RelayDefinition>();
		List<List<RelayDefinition>> ids = SwitchCore.getRelayIds(client, SLOT, remaps, definitions, CHASSIS);
		// The stand-in's relays are all in moduleDefinition.dcf: no board reports an ID.
		assertTrue(SwitchCore.getRelaysFromIds(ids, new HashMap<Integer, Integer>(), "").isEmpty());
		assertTrue(SwitchCore.getPiosFromIds(ids, new HashMap<Integer, Integer>(), "").isEmpty());
	}

	@Test
	public void loadsModuleOverBothProtocols() throws Exception {
		// The binary client is closed before the REST one is opened, so the same helper runs once
		// over each transport.
		Client client = binary();
		try {
			loadsModule(client);
		} finally {
			client.close();
		}
		client = rest();
		try {
			loadsModule(client);
		} finally {
			client.close();
		}
	}

	@Test
	public void displaysAndImages() throws Exception {
		Client client = binary();
		Client restClient = rest();
		try {
			SwitchCore.clearCaches();
			// Writes a 3x2 PNG into the module's images area; close must come before getImage so
			// that the write is complete when the image is read back.
			OutputStream out = new FlashOutputStream(client, SLOT, "images/switchpanel-test.png");
			ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
			out.close();
			// A width of 3 proves the image came from the flash write just above.
			assertEquals(3, SwitchCore.getImage(client, SLOT, "switchpanel-test.png", CHASSIS, "switchpanel-test").getWidth(null));
			// This image is not written here, so the REST read depends on the device already
			// serving it.
			assertNotNull(SwitchCore.getImage(restClient, SLOT, "dual-spdt-1.png", CHASSIS, "dual-spdt-1"));

			Document document = parse(DCF);
			Collection<Relay> relays = Configurations.compileAllRelays(document);
			Collection<Pio> pios = Configurations.compileAllPios(document);
			// The relay definition and attenuator collections are empty, so the entries come from
			// the DCF's own relays, PIO and display.
			Collection<DisplayEntry> entries = SwitchCore.getDisplays(Configurations.compileAllDisplays(document),
					relays, new HashMap<String, RelayDefinition>(), new ArrayList<Attenuator>(),
					new HashMap<String, AttenuatorDefinition>(), pios, sfp(client));
			assertEquals(3, entries.size());
			assertEquals(2, SwitchCore.getTtlCount(entries));
		} finally {
			client.close();
			restClient.close();
		}
	}

	/** Close lines, read them back. */
	static void coilStates(Client client) throws Exception {
		// 0x0A05 sets bits 0, 2, 9 and 11 of word 0.
		IntegerBitSet bits = new IntegerBitSet();
		bits.setValue(0, 0x0000_0A05);
		// The null reset set means no latching reset line is pulsed.
		SwitchCore.setCoilStates(client, SLOT, false, bits, null, CHASSIS, null);
		IntegerBitSet read = new IntegerBitSet();
		// Word 0 starts at zero so that the assertion sees only what getCoilStates wrote into it.
		read.setValue(0, 0);
		SwitchCore.getCoilStates(client, SLOT, false, read, CHASSIS);
		assertEquals(0x0000_0A05, read.toArray()[0]);
	}

	@Test
	public void setsAndReadsRelaysOverBothProtocols() throws Exception {
		// Both clients are built before the loop starts, so the REST connection is already open
		// while the binary run proceeds.
		for (Client client : new Client[] {binary(), rest()}) {
			try {
				coilStates(client);
			} finally {
				client.close();
			}
		}
	}

	@Test
	public void resetLinesAreSentSetThenCleared() throws Exception {
		Client client = binary();
		try {
			int[] resetLine = {96};
			// The odometer of the reset line counts its closures; taking it first makes the check
			// relative.
			int before = SwitchCore.getOdometers(client, SLOT, resetLine, CHASSIS)[0];
			IntegerBitSet bits = new IntegerBitSet();
			bits.set(1);
			bits.set(96);
			IntegerBitSet resetBits = new IntegerBitSet();
			resetBits.set(96);
			// Bit 96 is both in the coil set and marked as a reset line, so setCoilStates closes
			// it and then opens it again.
			SwitchCore.setCoilStates(client, SLOT, false, bits, resetBits, CHASSIS, null);
			// The reset line was pulsed: on in the first write, off in the second.
			assertEquals(before + 1, SwitchCore.getOdometers(client, SLOT, resetLine, CHASSIS)[0]);
			IntegerBitSet read = new IntegerBitSet();
			// Word 3 holds bit 96 at 32 bits per word (96 / 32 = 3), so zeroing it makes the read
			// cover the reset line.
			read.setValue(3, 0);
			SwitchCore.getCoilStates(client, SLOT, false, read, CHASSIS);
			assertTrue(read.get(1));
			assertFalse(read.get(96));
			// setCoilStates also cleared bit 96 in the caller's own set, not only on the module.
			assertFalse(bits.get(96));
		} finally {
			client.close();
		}
	}

	/** Drive two boards' PIO lines and read them back. */
	static void ttl(Client client) throws Exception {
		IntegerBitSet drives = new IntegerBitSet();
		// Board 0 drives 0x5A and board 1 drives 0x0F, with masks 0xFF and 0xF0 for boards 0 and
		// 1.
		drives.setValue(0, 0x5A);
		drives.setValue(1, 0x0F);
		IntegerBitSet masks = new IntegerBitSet();
		masks.setValue(0, 0xFF);
		masks.setValue(1, 0xF0);
		SwitchCore.setTtlStates(client, SLOT, drives, masks, CHASSIS);
		// Board 1 reads back the drive and mask exactly as written, even though the mask 0xF0
		// covers none of the driven bits 0x0F.
		assertEquals(0x0F, SwitchCore.getTtlDrive(client, SLOT, 1, CHASSIS));
		assertEquals(0xF0, SwitchCore.getTtlMask(client, SLOT, 1, CHASSIS));
		// Under the full mask 0xFF, board 0's input reads the driven value 0x5A.
		assertEquals(0x5A, SwitchCore.getTtlInput(client, SLOT, 0, CHASSIS));
	}

	@Test
	public void drivesAndReadsPioLinesOverBothProtocols() throws Exception {
		for (Client client : new Client[] {binary(), rest()}) {
			try {
				ttl(client);
			} finally {
				client.close();
			}
		}
	}

	/** Save, list, recall and erase a relay state. */
	static void savedStates(Client client) throws Exception {
		IntegerBitSet state = new IntegerBitSet();
		// 0x30 sets bits 4 and 5; it is saved as state number 5.
		state.setValue(0, 0x30);
		SwitchCore.setSavedState(client, SLOT, 5, state, CHASSIS);
		IntegerBitSet saved = new IntegerBitSet();
		saved.setValue(0, 0);
		SwitchCore.getSavedState(client, SLOT, 5, saved, CHASSIS);
		assertEquals(0x30, saved.toArray()[0]);
		assertTrue(names(client).contains("5"));
		// Loading state 5 copies it into the coils, which then read the same 0x30.
		SwitchCore.loadState(client, SLOT, 5, CHASSIS);
		IntegerBitSet coils = new IntegerBitSet();
		coils.setValue(0, 0);
		SwitchCore.getCoilStates(client, SLOT, false, coils, CHASSIS);
		assertEquals(0x30, coils.toArray()[0]);
		SwitchCore.eraseState(client, SLOT, 5, CHASSIS);
		// After the erase, state 5 stays in the list but its name text gains the "(empty)" suffix.
		assertTrue(names(client).contains("5 (empty)"));
		// an empty state reads as the module's empty-state code, which the panel shows as "empty"
		Client.RetvalException e = assertThrows(Client.RetvalException.class,
				() -> SwitchCore.getSavedState(client, SLOT, 5, saved, CHASSIS));
		assertEquals(0x8001801B, e.getRetval());
	}

	/**
	 * Collects the toString text of each NamedInteger, which carries suffixes such as "(empty)" or
	 * "(Reset state)".
	 */
	static List<String> names(Client client) throws Exception {
		List<String> names = new ArrayList<String>();
		for (NamedInteger name : SwitchCore.getSavedStateNames(client, SLOT, true, CHASSIS)) {
			names.add(name.toString());
		}
		return names;
	}

	@Test
	public void savesRecallsAndErasesStatesOverBothProtocols() throws Exception {
		for (Client client : new Client[] {binary(), rest()}) {
			try {
				savedStates(client);
			} finally {
				client.close();
			}
		}
	}

	@Test
	public void emptyResetState() throws Exception {
		Client client = binary();
		try {
			// State 1 is the reset state: once saved, getResetStateExists reports true and its
			// name gains "(Reset state)".
			SwitchCore.setSavedState(client, SLOT, 1, new IntegerBitSet("0x1"), CHASSIS);
			assertTrue(SwitchCore.getResetStateExists(client, SLOT, CHASSIS));
			assertTrue(names(client).contains("1 (Reset state)"));
			// Erasing the state keeps it listed but marks it "(Reset state, empty)", and
			// getResetStateExists turns false.
			SwitchCore.eraseState(client, SLOT, 1, CHASSIS);
			assertFalse(SwitchCore.getResetStateExists(client, SLOT, CHASSIS));
			assertTrue(names(client).contains("1 (Reset state, empty)"));
		} finally {
			client.close();
		}
	}

	/** Set odometers from line 0 on, read them back. */
	static void odometers(Client client) throws Exception {
		int[] lines = {0, 1, 2, 3};
		int[] counts = {50, 60, 70, 80};
		SwitchCore.setOdometers(client, SLOT, lines, counts, CHASSIS);
		assertArrayEquals(counts, Arrays.copyOf(SwitchCore.getOdometers(client, SLOT, lines, CHASSIS), 4));
	}

	@Test
	public void setsAndReadsOdometersOverBothProtocols() throws Exception {
		for (Client client : new Client[] {binary(), rest()}) {
			try {
				odometers(client);
			} finally {
				client.close();
			}
		}
	}

	@Test
	public void relayIdsEndOnlyOnTheirErrorCode() throws Exception {
		Client client = binary();
		try {
			// Slot 1 holds a DMM: its answer to a switch operation is no end-of-boards code (that code
			// ends the switch's own list in loadsModule).
			assertThrows(Client.RetvalException.class, () -> SwitchCore.getRelayIds(client, 1,
					new HashMap<Integer, String>(), new HashMap<String, RelayDefinition>(), CHASSIS));
		} finally {
			client.close();
		}
	}

	/** Write a configuration into the module's flash and FRAM. */
	@Test
	public void writesConfigurationIntoFlashAndFram() throws Exception {
		Client client = binary();
		try {
			Document document = parse(DCF);
			Map<String, Document> libraries = new HashMap<String, Document>();
			libraries.put("switchpanel-test.dcf", document);
			// The parsed DCF is written to the module along with a library map that holds it under
			// switchpanel-test.dcf.
			SwitchCore.setConfiguration(client, SLOT, document, libraries, 1);
			SwitchCore.clearCaches();
			// Caches were cleared, so this read comes from the module; the two relays are K1 and
			// K2.
			Document read = SwitchCore.getConfiguration(client, SLOT, "switchpanel-test.dcf", CHASSIS);
			assertEquals(2, Configurations.compileAllRelays(read).size());
			// K1 latches on bank 0 with its reset line, K2 has no reset: bank 0 also counts as non-latching.
			int[] fram = SwitchCore.getFRAM(client, SLOT, 0, 0, 5);
			assertEquals(0xBEADBEAD, fram[0]);
			assertEquals(20000, fram[3]);
			// The top bit is masked off, so only the lower 31 bits are compared.
			assertEquals(0x0007_0000, fram[4] & 0x7FFF_FFFF);
		} finally {
			client.close();
		}
	}

	/** As a library: a device's pins, their channels, and the channels they make configuration channels. */
	@Test
	public void editsDeviceConnectionsWithPins() throws Exception {
		// Only channel A1 gains isScanConfiguration='true'; the later check shows that the flag
		// survives the rewrite.
		Document document = parse(DCF.replace("isConfiguration='false'>A1", "isConfiguration='false' isScanConfiguration='true'>A1"));
		// Takes the first relay's first connection, whose pins COM and NO become the map keys.
		Relay.Connection connection = Configurations.compileAllRelays(document).iterator().next().connections.iterator().next();
		TreeMap<String, Pin> pins = new TreeMap<String, Pin>();
		// addPins returns pins only for terminals not already in the map, so the second call below
		// returns nothing.
		for (Pin pin : Configurations.addPins(pins, connection)) {
			for (String channel : new String[] {"A1", "B1", "C1", "K3_NO"}) {
				// Each pin's combo box offers the three DCF channels and K3_NO.
				pin.getChannelsComboBox().addItem(channel);
			}
			pins.put(pin.getPinName(), pin);
		}
		assertEquals(List.of("COM", "NO"), new ArrayList<String>(pins.keySet()));
		assertTrue(Configurations.addPins(pins, connection).isEmpty());

		Configurations.setName(pins, "COM", "C1", "K3");
		// Z is not among the combo items, so NO ends up with K3_NO selected, the item made from
		// the device name K3 and the pin name.
		Configurations.setName(pins, "NO", "Z", "K3");
		assertEquals("K3_NO", pins.get("NO").getChannelsComboBox().getSelectedItem());
		// The check rewrites the channels' isConfiguration flags from the pin assignments: A1 ends
		// false, B1 and C1 end true.
		Configurations.checkDeviceConnections("K3", pins, document);
		// A1: one other terminal only; B1: two other terminals; C1: one other terminal and one pin.
		assertFalse(new Channel(Configurations.findChannel(document, "A1")).isConfiguration);
		// A rewritten channel keeps its scan flag.
		assertTrue(new Channel(Configurations.findChannel(document, "A1")).isScanConfiguration);
		assertTrue(new Channel(Configurations.findChannel(document, "B1")).isConfiguration);
		assertTrue(new Channel(Configurations.findChannel(document, "C1")).isConfiguration);

		Configurations.setName(pins, "NO", "B1", "K3");
		// With both pins on B1 the device connections are rejected with a ConfigurationException.
		Configurations.setName(pins, "COM", "B1", "K3");
		assertThrows(ConfigurationException.class, () -> Configurations.checkDeviceConnections("K3", pins, document));
	}

	/** An attenuator definition written back keeps its linear setting, channels, relay and display setting. */
	@Test
	public void attenuatorDefinitionKeepsItsSettingsWhenWritten() throws Exception {
		Document document = parse("<attenuatorDefinition id='A1'><linearSetting step='0.5' offset='1.0' width='6' units='dB'/>"
				+ "<channel channelDefinitionID='0' isConfiguration='false'>IN</channel>"
				+ "<relay name='K9'><connection><common>IN</common><throw bitOffset='3' type='NO'>OUT</throw></connection></relay>"
				+ "<displaySetting displayControls='false'/></attenuatorDefinition>");
		// Parses the element, writes it back with toNode and parses the result, so the assertions
		// see the round-tripped values.
		AttenuatorDefinition written = new AttenuatorDefinition(new AttenuatorDefinition(document.getDocumentElement()).toNode(document));
		// List equality also compares boxed types: step and offset must read as Double, width as
		// Integer and displayControls as Boolean.
		assertEquals(List.of(0.5, 1.0, 6, "dB", false),
				List.of(written.step, written.offset, written.width, written.units, written.displayControls));
		assertEquals("IN", written.channels.iterator().next().name);
		assertEquals("K9", written.relay.name);
	}

	/** The relay self test of a REST card, its results, totals, threshold and board images. */
	@Test
	public void runsSelfTestOnRestCard() throws Exception {
		Client client = rest();
		try {
			// Over REST the card reports self test support; the binary client below must report
			// none.
			assertTrue(EXP2Restful.switchGetSelfTestSupported(client, SLOT, CHASSIS));
			EXP2Restful.switchPutSelfTestThreshold(client, SLOT, CHASSIS, 250);
			assertEquals(250, EXP2Restful.switchGetSelfTestThreshold(client, SLOT, CHASSIS));
			EXP2Restful.switchSelfTestInitiate(client, SLOT, CHASSIS);
			// Right after initiate the test must report in progress; the loop then polls every 100
			// ms until it finishes.
			assertTrue(EXP2Restful.switchWaitforSelfTestInProgress(client, SLOT, CHASSIS));
			while (EXP2Restful.switchWaitforSelfTestInProgress(client, SLOT, CHASSIS)) {
				Thread.sleep(100);
			}
			assertEquals(SwitchCore.SELFTEST_PASSED, EXP2Restful.switchGetSelfTestStatus(client, SLOT, CHASSIS));
			int relays = EXP2Restful.switchGetTotal_Switches(client, SLOT, CHASSIS);
			// The relay status array holds one entry per switch on the card.
			assertEquals(relays, EXP2Restful.switchGetSelfTestRelayStatus(client, SLOT, CHASSIS).length);
			assertEquals(relays, EXP2Restful.switchGetTotal_Tested(client, SLOT, CHASSIS));
			assertEquals(0, EXP2Restful.switchGetTotal_Shorted(client, SLOT, CHASSIS));
			SwitchCore.clearCaches();
			// The main board image is read from the module after clearing caches, with a null
			// final argument.
			Image board = SwitchCore.getImage(client, SLOT, SwitchCore.SELFTEST_MAINBOARD, CHASSIS, null);
			assertTrue(board.getWidth(null) > 0);
		} finally {
			client.close();
		}
		Client binaryClient = binary();
		try {
			assertFalse(EXP2Restful.switchGetSelfTestSupported(binaryClient, SLOT, CHASSIS));
		} finally {
			binaryClient.close();
		}
	}

	/** The switch tab as ScannerSfp.start builds and DefaultSfp starts it. */
	@Test
	public void switchTabLoadsTheModule() throws Exception {
		Client client = binary();
		try {
			BlockingQueue<String> status = new LinkedBlockingQueue<String>();
			Sfp sfp = sfp(client, status);
			// ControlPanel is loaded by name through the context class loader and built with the
			// (Sfp, boolean) constructor.
			Component panel = (Component) Thread.currentThread().getContextClassLoader()
					.loadClass("ex.switchx.control.ControlPanel")
					.getConstructor(Sfp.class, boolean.class).newInstance(sfp, false);
			((SfpPanel) panel).start();
			// poll waits up to 10 seconds and returns null on timeout, which fails the comparison.
			assertEquals("Loaded the switch configuration of slot 2", status.poll(10, TimeUnit.SECONDS));
			((SfpPanel) panel).stop();
		} finally {
			client.close();
		}
	}

	/**
	 * Status texts go to a queue that nobody reads.
	 */
	static Sfp sfp(Client client) {
		return sfp(client, new LinkedBlockingQueue<String>());
	}

	/** The slot's SFP as the scanner gives it to the panel: slot 2, no model; status texts go to status. */
	static Sfp sfp(Client client, BlockingQueue<String> status) {
		// The proxy answers only by method name: the client, slot 2, CHASSIS and an empty model.
		// Both status methods push their first argument onto the queue. Every other method returns
		// null, so an Sfp method outside this list that returns a primitive would throw a
		// NullPointerException when the null is unboxed.
		return (Sfp) Proxy.newProxyInstance(Sfp.class.getClassLoader(), new Class<?>[] {Sfp.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getConnectedClient":
						return client;
					case "getSlot":
						return SLOT;
					case "getChassis":
						return CHASSIS;
					case "getSlotModel":
						return "";
					case "statusInfo":
					case "statusWarning":
						status.add((String) args[0]);
						return null;
					default:
						return null;
					}
				});
	}
}
