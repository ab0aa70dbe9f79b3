/*
 * Converts a relay element of the switch configuration XML into a tree of plain objects and back.
 * A relay holds connections, each connection holds throws, and there may be one optional reset.
 * Parsing goes top-down through the Node constructors, each of which first checks the element name
 * and throws ConfigurationException on a mismatch. Writing goes through toNode, which calls check
 * before creating any element. While connections are parsed or passed in, the relay gathers every
 * non-negative bit offset and complement offset of its throws into bits.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

// <relay> tag
public class Relay {

	/** Special channel name for no connection. */
	public static String NO_CHANNEL = "OC";

	/** Special channel name for dummy read-back. */
	public static String DUMMY_RDB = "RDB";

	/**
	 * Parsed from the name attribute; check passes it to Configurations.iviCompliantRepCapName,
	 * and toNode always writes it.
	 */
	public String name = null; // <channelRepCap>
	/**
	 * When a parsed element lacks one of these attributes, the field becomes the empty string
	 * rather than null, because DOM getAttribute returns an empty string. toNode skips both null
	 * and empty values.
	 */
	public String map = null; // mapID reference
	public String group = null; // groupID reference
	public String display = null; // displayID reference
	public String clas = null; // class reference
	public boolean hidden = false;
	public String definition = null; // relayDefinitionID reference
	/**
	 * Defaults to true and is written as a child element only when false, so a parsed relay
	 * without that element keeps true.
	 */
	public boolean throwsAreMutuallyExclusive = true;
	public boolean neverInUse = false;
	public boolean amplifier = false;
	public Reset reset = null;
	/**
	 * Filled in document order by the Node constructor. The field constructor stores the caller's
	 * collection itself, not a copy.
	 */
	public Collection<Connection> connections = new ArrayList<Connection>();
	public int port = -1;
	/**
	 * A sorted set, so repeated offsets collapse: throws with offsets 3 and 5, plus another with
	 * 3, give {3, 5}. Negative offsets, such as the -1 default, are never added. Only the field
	 * and Node constructors fill it.
	 */
	public Collection<Integer> bits = new TreeSet<Integer>(); // bit offsets used by the throws

	// <connection> tag
	public static class Connection {
		/**
		 * Required: check rejects null or empty. Taken from the text of the common child.
		 */
		public String channel = null; // common
		public String pinName = null; // common/pinName attribute
		public Collection<Throw> thros = new ArrayList<Throw>();
		/**
		 * channel must be non-null, since new String(null) throws NullPointerException; pinName
		 * may be null. Each throw is copied, so editing the copy's throws leaves the source's
		 * throws unchanged.
		 */
		public Connection(Connection connection) {
			channel = new String(connection.channel);
			if (connection.pinName != null) pinName = new String(connection.pinName);
			for (Throw thro : connection.thros) {
				thros.add(new Throw(thro));
			}
		}
		/**
		 * Stores the given throw collection by reference.
		 */
		public Connection(String channel, String pinName, Collection<Throw> thros) {
			this.channel = channel;
			this.pinName = pinName;
			this.thros = thros;
		}
		/**
		 * Walks direct children only. A common element with content sets channel and, when
		 * non-empty, pinName, and a later common overrides an earlier one. Throw elements are
		 * appended in order, and whitespace text or other nodes are ignored. A connection with no
		 * common child keeps channel null and fails check later.
		 */
		public Connection(Node tag) throws ConfigurationException {
			String name = tag.getNodeName();
			if (name.equals(getTagName())) {
				for (Node node = tag.getFirstChild(); node != null; node = node.getNextSibling()) {
					name = node.getNodeName();
					if (name.equals("common") && node.hasChildNodes()) {
						Element element = (Element)node;
						String pinName = element.getAttribute("pinName");
						if (!pinName.isEmpty()) this.pinName = pinName;
						channel = Configurations.processText(node.getChildNodes());
					} else if (name.equals(Throw.getTagName())) {
							thros.add(new Throw(node));
					}
				}
			} else throw new ConfigurationException("failed to compile a connection from '" +
				tag.getNodeName() + "' node");
		}
		public static String getTagName() {return("connection");}
		/**
		 * Produces the connection element, a newline, the common element with the channel text and
		 * optional pinName, then each throw followed by a newline.
		 */
		public Node toNode(Document document) throws ConfigurationException {
			check();
			Element connection = document.createElement(getTagName());
			connection.appendChild(Configurations.newline(document));
			Element common = document.createElement("common");
			if (pinName != null && !pinName.isEmpty()) common.setAttribute("pinName", pinName);
			Text commonText = document.createTextNode(channel);
			common.appendChild(commonText);
			connection.appendChild(common);
			connection.appendChild(Configurations.newline(document));
			for (Throw thro : thros) {
				connection.appendChild(thro.toNode(document));
				connection.appendChild(Configurations.newline(document));
			}
			return(connection);
		}
		/**
		 * Validates this connection, then each throw, stopping at the first failure.
		 */
		public void check() throws ConfigurationException {
			if (channel == null || channel.isEmpty()) throw new ConfigurationException("bad value");
			for (Throw thro : thros) thro.check();
		}
		public String toString() {
			return("[Connection channel:" + channel + ",pinName: " + pinName + ",thros:" + thros + "]");
		}
	}

	// <throw> tag
	public static class Throw {
		/**
		 * The only negative bit offset that check accepts. It equals the default of index, so a
		 * throw parsed without bitOffset still passes check.
		 */
		public static final int indexAttenuator = -1; // 'index' value marking an attenuator
		public int index = -1; // 'bitOffset' attribute >= 0
		/**
		 * Negative means no complement. toNode writes complementOffset, and Relay collects it into
		 * bits, only when it is >= 0.
		 */
		public int complementIndex = -1;
		public boolean activeHigh = true;
		public String map = null; // mapID attribute or reference
		public String channel = null; // channel name
		public String pinName = null; // pinName attribute
		public Type type = null; // NC/NO
		public boolean readBackAvailable = false; // read-back state
		public boolean readBackInverted = false; // read-back inverted
		public boolean hidden = false; // hide bit from UI

		public enum Type {NC, NO}
		/**
		 * map and channel must be non-null here; pinName may be null.
		 */
		public Throw(Throw thro) {
			index = thro.index;
			complementIndex = thro.complementIndex;
			activeHigh = thro.activeHigh;
			map = new String(thro.map);
			channel = new String(thro.channel);
			if (thro.pinName != null) pinName = new String(thro.pinName);
			type = thro.type;
			readBackAvailable = thro.readBackAvailable;
			readBackInverted = thro.readBackInverted;
			hidden = thro.hidden;
		}
		public Throw(int index, int complementIndex, boolean activeHigh, String map, String channel, String pinName, Type type, boolean readBackAvailable, boolean readBackInverted, boolean hidden) {
			this.index = index;
			this.complementIndex = complementIndex;
			this.activeHigh = activeHigh;
			this.map = map;
			this.channel = channel;
			this.pinName = pinName;
			this.type = type;
			this.readBackAvailable = readBackAvailable;
			this.readBackInverted = readBackInverted;
			this.hidden = hidden;
		}
		/**
		 * Each optional attribute overrides its default only when present. Offsets go through
		 * Integer.parseInt, so non-numeric text raises NumberFormatException rather than
		 * ConfigurationException. type must be exactly NC or NO, or Type.valueOf raises
		 * IllegalArgumentException. map becomes empty when mapID is absent, and channel stays null
		 * for an element with no content.
		 */
		public Throw(Node tag) throws ConfigurationException {
			String name = tag.getNodeName();
			if (name.equals(getTagName())) {
				Element element = (Element)tag;
				String offset = element.getAttribute("bitOffset");
				if (!offset.isEmpty()) index = Integer.parseInt(offset);
				offset = element.getAttribute("complementOffset");
				if (!offset.isEmpty()) complementIndex = Integer.parseInt(offset);
				offset = element.getAttribute("activeHigh");
				if (!offset.isEmpty()) activeHigh = Boolean.parseBoolean(offset);
				offset = element.getAttribute("readBackAvailable");
				if (!offset.isEmpty()) readBackAvailable = Boolean.parseBoolean(offset);
				offset = element.getAttribute("readBackInverted");
				if (!offset.isEmpty()) readBackInverted = Boolean.parseBoolean(offset);
				offset = element.getAttribute("type");
				if (!offset.isEmpty()) type = Type.valueOf(offset);
				map = element.getAttribute("mapID");
				if (tag.hasChildNodes()) channel = Configurations.processText(tag.getChildNodes());
				offset = element.getAttribute("pinName");
				if (!offset.isEmpty()) pinName = offset;
				offset = element.getAttribute("hidden");
				if (!offset.isEmpty()) hidden = Boolean.parseBoolean(offset);
			} else throw new ConfigurationException("failed to compile a throw from '" +
				tag.getNodeName() + "' node");
		}
		public static String getTagName() {return("throw");}
		/**
		 * bitOffset is always written, including -1 for an attenuator. The other attributes are
		 * written only when they differ from their defaults, and the parser restores the defaults
		 * for omitted ones. For example, activeHigh false appears as activeHigh="false", while
		 * true is left out.
		 */
		public Node toNode(Document document) throws ConfigurationException {
			check();
			Element element = document.createElement(getTagName());
			element.setAttribute("bitOffset", Integer.toString(index));
			if (complementIndex >= 0) element.setAttribute("complementOffset", Integer.toString(complementIndex));
			if (!activeHigh) element.setAttribute("activeHigh", Boolean.toString(activeHigh));
			if (readBackAvailable) element.setAttribute("readBackAvailable", Boolean.toString(readBackAvailable));
			if (readBackInverted) element.setAttribute("readBackInverted", Boolean.toString(readBackInverted));
			if (hidden) element.setAttribute("hidden", Boolean.toString(hidden));
			if (pinName != null && !pinName.isEmpty()) element.setAttribute("pinName", pinName);
			if (map != null && !map.isEmpty()) element.setAttribute("mapID", map);
			if (type != null) element.setAttribute("type", type.toString());
			Text channelText = document.createTextNode(channel);
			element.appendChild(channelText);
			return(element);
		}
		public void check() throws ConfigurationException {
			// Accepts -1 or any offset >= 0; for example, -2 fails.
			if (index != indexAttenuator && index < 0) throw new ConfigurationException("Invalid bit offset");
			if (channel == null || channel.isEmpty()) throw new ConfigurationException("Invalid channel name");
		}
		public String toString() {
			return("[Throw index:" + index + ",activeHigh:" + activeHigh + ",map:" + map + ",channel:" + channel + ",pinName:" + pinName + "]");
		}
	}

	// <latchingReset> tag
	public static class Reset {
		/**
		 * toNode writes bitOffset only when this is >= 0, so the -1 default is omitted.
		 */
		public int index = -1; // bitOffset attribute >= 0
		public boolean nonlatching = false;
		public boolean activeHigh = true;
		public boolean automaticReset = false;
		public boolean automaticCutoff = false;
		public String map = null; // mapID attribute or reference
		/**
		 * map must be non-null here.
		 */
		public Reset(Reset reset) {
			index = reset.index;
			nonlatching = reset.nonlatching;
			activeHigh = reset.activeHigh;
			automaticReset = reset.automaticReset;
			automaticCutoff = reset.automaticCutoff;
			map = new String(reset.map);
		}
		/**
		 * nonlatching is not a parameter and keeps its false default.
		 */
		public Reset(int index, boolean activeHigh, boolean automaticReset, boolean automaticCutoff, String map) {
			this.index = index;
			this.activeHigh = activeHigh;
			this.automaticReset = automaticReset;
			this.automaticCutoff = automaticCutoff;
			this.map = map;
		}
		/**
		 * Attributes missing from the element keep their defaults, and map becomes empty when
		 * mapID is absent. Unlike a throw, no text content is read.
		 */
		public Reset(Node tag) throws ConfigurationException {
			String name = tag.getNodeName();
			if (name.equals(getTagName())) {
				Element element = (Element)tag;
				String offset = element.getAttribute("bitOffset");
				if (!offset.isEmpty()) index = Integer.parseInt(offset);
				offset = element.getAttribute("nonlatching");
				if (!offset.isEmpty()) nonlatching = Boolean.parseBoolean(offset);
				offset = element.getAttribute("activeHigh");
				if (!offset.isEmpty()) activeHigh = Boolean.parseBoolean(offset);
				offset = element.getAttribute("automaticReset");
				if (!offset.isEmpty()) automaticReset = Boolean.parseBoolean(offset);
				offset = element.getAttribute("automaticCutoff");
				if (!offset.isEmpty()) automaticCutoff = Boolean.parseBoolean(offset);
				map = element.getAttribute("mapID");
			} else throw new ConfigurationException("failed to compile a reset from '" +
				tag.getNodeName() + "' node");
		}
		public static String getTagName() {return("latchingReset");}
		public Node toNode(Document document) throws ConfigurationException {
			check();
			Element element = document.createElement(getTagName());
			if (index >= 0) element.setAttribute("bitOffset", Integer.toString(index));
			if (nonlatching) element.setAttribute("nonlatching", Boolean.toString(nonlatching));
			if (!activeHigh) element.setAttribute("activeHigh", Boolean.toString(activeHigh));
			if (automaticReset) element.setAttribute("automaticReset", Boolean.toString(automaticReset));
			if (automaticCutoff) element.setAttribute("automaticCutoff", Boolean.toString(automaticCutoff));
			if (map != null && !map.isEmpty()) element.setAttribute("mapID", map);
			return(element);
		}
		/**
		 * Performs no checks; Relay.check still calls it.
		 */
		public void check() throws ConfigurationException {}
		public String toString() {
			return("[Reset index:" + index + ",activeHigh:" + activeHigh + ",map:" + map + "]");
		}
	}

	// constructors
	public Relay() {}
	/**
	 * Copies the scalar fields and copies each connection and the reset through their own copy
	 * constructors. Every string field copied here must be non-null, since new String(null) throws
	 * NullPointerException.
	 */
	public Relay(Relay relay) {
		name = new String(relay.name);
		map = new String(relay.map);
		group = new String(relay.group);
		display = new String(relay.display);
		clas = new String(relay.clas);
		hidden = relay.hidden;
		definition = new String(relay.definition);
		throwsAreMutuallyExclusive = relay.throwsAreMutuallyExclusive;
		neverInUse = relay.neverInUse;
		amplifier = relay.amplifier;
		for (Connection connection : relay.connections) {
			connections.add(new Connection(connection));
		}
		if (relay.reset != null) reset = new Reset(relay.reset);
	}
	/**
	 * amplifier is forced to false, and bits is built once from the given connections' throws.
	 * Connections added to the collection later do not update it.
	 */
	public Relay(String name, String map, String group, String display, String clas, boolean hidden, String definition, boolean throwsAreMutuallyExclusive, boolean neverInUse, Collection<Connection> connections, Reset reset) {
		this.name = name;
		this.map = map;
		this.group = group;
		this.display = display;
		this.clas = clas;
		this.hidden = hidden;
		this.definition = definition;
		this.throwsAreMutuallyExclusive = throwsAreMutuallyExclusive;
		this.neverInUse = neverInUse;
		this.connections = connections;
		this.reset = reset;
		amplifier = false;
		for (Connection connection : connections) {
			for (Throw thro: connection.thros) {
				if (thro.index >= 0) bits.add(thro.index);
				if (thro.complementIndex >= 0) bits.add(thro.complementIndex);
			}
		}
	}
	/**
	 * Uses the standard relay element name.
	 */
	public Relay(Node tag) throws ConfigurationException {this(tag, getTagName());}
	/**
	 * Accepts any element whose name equals tagName, so the same relay layout can be parsed under
	 * another element name.
	 */
	public Relay(Node tag, String tagName) throws ConfigurationException {
		String name = tag.getNodeName();
		if (name.equals(tagName)) {
			Element element = (Element)tag;
			this.name = element.getAttribute("name");
			map = element.getAttribute("mapID");
			group = element.getAttribute("groupID");
			display = element.getAttribute("displayID");
			clas = element.getAttribute("class");
			String hidden = element.getAttribute("hidden");
			if (!hidden.isEmpty()) this.hidden = Boolean.parseBoolean(hidden);
			// The XML attribute is spelled neverIsInUse while the field is neverInUse; toNode
			// writes the same spelling back.
			String neverIsInUse = element.getAttribute("neverIsInUse");
			if (!neverIsInUse.isEmpty()) this.neverInUse = Boolean.parseBoolean(neverIsInUse);
			definition = element.getAttribute("relayDefinitionID");
			for (Node node = tag.getFirstChild(); node != null; node = node.getNextSibling()) {
				name = node.getNodeName();
				// Boolean.parseBoolean yields true only for "true" in any case, so other text such
				// as "yes" sets false. An empty element leaves the true default.
				if (name.equals("throwsAreMutuallyExclusive")) {
					if (node.hasChildNodes()) {
						String throwsAreMutuallyExclusive = Configurations.processText(node.getChildNodes());
						this.throwsAreMutuallyExclusive = Boolean.parseBoolean(throwsAreMutuallyExclusive);
					}
				} else if (name.equals(Connection.getTagName())) {
					// bits is updated as each connection is parsed; for example, a throw with
					// bitOffset 2 and complementOffset 7 adds both.
					Connection connection = new Connection(node);
					connections.add(connection);
					for (Throw thro: connection.thros) {
							if (thro.index >= 0) bits.add(thro.index);
							if (thro.complementIndex >= 0) bits.add(thro.complementIndex);
					}
				} else if (name.equals(Reset.getTagName())) {
					// A later reset element replaces an earlier one.
					this.reset = new Reset(node);
				}
			}
		} else throw new ConfigurationException("failed to compile a relay from '" +
			tag.getNodeName() + "' node");
	}
	public static String getTagName() {return("relay");}
	/**
	 * Children follow a fixed order, each followed by a newline node: throwsAreMutuallyExclusive
	 * when false, then the reset, then each connection.
	 */
	public Node toNode(Document document) throws ConfigurationException {
		check();
		Element relay = document.createElement(getTagName());
		relay.setAttribute("name", name);
		if (map != null && !map.isEmpty()) relay.setAttribute("mapID", map);
		if (group != null && !group.isEmpty()) relay.setAttribute("groupID", group);
		if (display != null && !display.isEmpty()) relay.setAttribute("displayID", display);
		if (clas != null && !clas.isEmpty()) relay.setAttribute("class", clas);
		if (hidden) relay.setAttribute("hidden", Boolean.toString(hidden));
		if (neverInUse) relay.setAttribute("neverIsInUse", Boolean.toString(neverInUse));
		if (definition != null && !definition.isEmpty()) relay.setAttribute("relayDefinitionID", definition);
		relay.appendChild(Configurations.newline(document));
		if (!throwsAreMutuallyExclusive) {
			Element element = document.createElement("throwsAreMutuallyExclusive");
			Text throwsText = document.createTextNode(Boolean.toString(throwsAreMutuallyExclusive));
			element.appendChild(throwsText);
			relay.appendChild(element);
			relay.appendChild(Configurations.newline(document));
		}
		if (reset != null) {
			relay.appendChild(reset.toNode(document));
			relay.appendChild(Configurations.newline(document));
		}
		for (Connection connection : connections) {
			relay.appendChild(connection.toNode(document));
			relay.appendChild(Configurations.newline(document));
		}
		return(relay);
	}
	/**
	 * Checks the name, then the reset, then each connection, throwing at the first failure.
	 */
	public void check() throws ConfigurationException {
		Configurations.iviCompliantRepCapName(getTagName(), name);
		if (reset != null) reset.check();
		for (Connection connection : connections) connection.check();
	}
	/**
	 * Only null, empty and NO_CHANNEL are rejected, so DUMMY_RDB counts as a valid channel.
	 */
	public static boolean isValidChannel(String channel) {
		if (channel == null || channel.isEmpty() || channel.equals(NO_CHANNEL)) return(false);
		return(true);
	}
	public String toString() {
		return("[Relay name:" + name + ",map:" + map + ",group:" + group + ",display:" + display + ",clas:" + clas + ",hidden:" + hidden + ",neverInUse:" + neverInUse + ",definition:" + definition + (throwsAreMutuallyExclusive ?",throwsAreMutuallyExclusive":"") + ",reset:" + reset + ",connections:" + connections + "]");
	}
}
