/*
 * Checks how Connections routes paths over the channel model that SwitchCore builds from a small
 * in-memory configuration, by reading the relay drive bits that result. Before each test, load
 * rebuilds the channel maps and slot 3's bit set from DCF, so no test sees another's relays. Each
 * test connects or disconnects a path and compares the first word of bitSets[3] with the expected
 * relay pattern.
 */
package ex.switchx.path;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ex.switchx.SwitchCore;
import ex.switchx.configuration.Configurations;
import ex.util.IntegerBitSet;

/**
 * Routing over the path model that SwitchCore.addChannels and addMultiwireChannels build from a
 * module configuration, as Scanlist loads it for slot 3.
 */
class ConnectionsTest {
	/**
	 * CH1 and CH2 reach DCV through the internal two-wire BUS; K3 has normally closed throws. K4's
	 * pole P joins A or B.
	 */
	private static final String DCF = "<vtiSwitch schemaVersion=\"1.0\" documentVersion=\"1.0\">"
			+ "<multiWireChannels>"
			+ mw("CH1", "DCV") + mw("CH2", "DCV") + mw("BUS", "") + mw("DCV", "")
			+ "</multiWireChannels><relays>"
			+ relay("K1", "CH1", "BUS", 0, "NO") + relay("K2", "CH2", "BUS", 2, "NO") + relay("K3", "BUS", "DCV", 4, "NC")
			+ "<relay name=\"K4\"><connection><common>P</common><throw bitOffset=\"6\" type=\"NO\">A</throw>"
			+ "<throw bitOffset=\"7\" type=\"NO\">B</throw></connection></relay>"
			+ "</relays><channels>"
			+ "<channel channelDefinitionID=\"0\" isConfiguration=\"false\">CH1_H</channel>"
			+ "<channel channelDefinitionID=\"0\" isConfiguration=\"false\">CH2_H</channel>"
			+ "</channels></vtiSwitch>";

	/**
	 * Gives the channel an H1 wire named name_H and an L1 wire named name_L, which are the wire
	 * names that relay() joins.
	 */
	private static String mw(String name, String functions) {
		return "<multiWireChannel name=\"" + name + "\" functions=\"" + functions + "\"><subname type=\"H1\">" + name
				+ "_H</subname><subname type=\"L1\">" + name + "_L</subname></multiWireChannel>";
	}

	/**
	 * Each relay switches both wires, H on bit and L on bit + 1, so K1 holds bits 0-1, K2 bits 2-3
	 * and K3 bits 4-5.
	 */
	private static String relay(String name, String from, String to, int bit, String type) {
		return "<relay name=\"" + name + "\">"
				+ "<connection><common>" + from + "_H</common><throw bitOffset=\"" + bit + "\" type=\"" + type + "\">" + to + "_H</throw></connection>"
				+ "<connection><common>" + from + "_L</common><throw bitOffset=\"" + (bit + 1) + "\" type=\"" + type + "\">" + to + "_L</throw></connection>"
				+ "</relay>";
	}

	private Map<String, BaseChannel> channels = new HashMap<String, BaseChannel>();
	private Map<String, MetaChannel> metaChannels = new HashMap<String, MetaChannel>();
	/**
	 * Indexed by slot number; load fills only index 3, matching the slot passed to addChannels.
	 */
	private IntegerBitSet[] bitSets = new IntegerBitSet[4];

	@BeforeEach
	void load() throws Exception {
		Document doc = SwitchCore.parseConfiguration(new ByteArrayInputStream(DCF.getBytes(StandardCharsets.UTF_8)));
		// The "3!" prefix becomes part of every key, so lookups use names such as "3!CH1_H".
		SwitchCore.addChannels(channels, Configurations.compileAllRelays(doc), Configurations.compileAllChannels(doc), "3!", 3);
		SwitchCore.addMultiwireChannels(channels, metaChannels, Configurations.compileAllMultiwires(doc), "3!");
		// The clear bit set is the released state, in which the lines of a normally closed throw
		// are driven high.
		bitSets[3] = SwitchCore.getClearBitSet(Configurations.compileAllRelays(doc), null, null, null);
	}

	private Connections.Path path(Channel... c) {
		return new Connections.Path(c);
	}

	@Test
	void multiwirePathThroughBusDrivesBothWiresOfEachRelay() throws Exception {
		assertEquals(0x30, bitSets[3].toArray()[0]); // released: NC lines of K3 high
		Connections.Path p = path(metaChannels.get("3!CH1"), metaChannels.get("3!DCV"));
		Connections.connect(bitSets, p);
		// 0x03 sets bits 0 and 1 to close both K1 throws, and clears bits 4 and 5 so K3's normally
		// closed throws stay made.
		assertEquals(0x03, bitSets[3].toArray()[0]); // K1 closed (NO high), K3 closed (NC low), K2 open
		Connections.disconnect(bitSets, p);
		assertEquals(0x30, bitSets[3].toArray()[0]);
	}

	@Test
	void pathWithoutFreeConnectionThrowsAndChangesNothing() throws Exception {
		Connections.connect(bitSets, path(metaChannels.get("3!CH1"), metaChannels.get("3!DCV")));
		// the bus is in use, so CH2 has no way to DCV
		assertThrows(ConnectionException.class,
				() -> Connections.connect(bitSets, path(metaChannels.get("3!CH2"), metaChannels.get("3!DCV"))));
		// no relay joins a high wire to a low wire
		assertThrows(ConnectionException.class,
				() -> Connections.connect(bitSets, path(channels.get("3!CH2_H"), channels.get("3!CH2_L"))));
		// Neither failed connect changed a bit, so only the first path's pattern remains.
		assertEquals(0x03, bitSets[3].toArray()[0]);
	}

	@Test
	void aPathClosesOneThrowOfARelayThatIsNotAMatrix() throws Exception {
		// A and B are both throws of K4's single pole P, so any path between them would need both
		// throws closed at once.
		assertThrows(ConnectionException.class,
				() -> Connections.connect(bitSets, path(channels.get("3!A"), channels.get("3!B"))));
		assertThrows(ConnectionException.class,
				() -> Connections.connect(bitSets, path(channels.get("3!A"), channels.get("3!P"), channels.get("3!B"))));
		assertEquals(0x30, bitSets[3].toArray()[0]);
	}
}
