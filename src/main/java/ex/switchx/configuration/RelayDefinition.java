/*
 * Builds a relay definition from its XML element. The id and amplifier attributes are read first.
 * Then every direct child is dispatched by element name to fill the description, the property
 * list, the link, and the relay and channel collections. Children with other names, including
 * whitespace text, are skipped.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// <relayDefinition> tag
public class RelayDefinition {
	public String id = null;
	public String description = null;
	public String linkName = null;
	public String linkLocation = null;
	public Collection<String[]> properties = new ArrayList<String[]>();
	public Collection<Channel> channels = new ArrayList<Channel>();
	public Collection<Relay> relays = new ArrayList<Relay>();
	/**
	 * Stays false unless the element carries an amplifier attribute equal to "true" in any case.
	 */
	public boolean amplifier; // amplifier attribute
	// constructors
	public RelayDefinition() {}
	public RelayDefinition(Node tag) throws ConfigurationException {
		String name = tag.getNodeName();
		if (name.equals(getTagName())) {
			Element element = (Element)tag;
			id = element.getAttribute("id");
			String amplifier = element.getAttribute("amplifier");
			if (!amplifier.isEmpty()) this.amplifier = Boolean.parseBoolean(amplifier);
			processNodes(this, tag.getChildNodes());
		} else throw new ConfigurationException("failed to compile a relay definition from '" +
			tag.getNodeName() + "' node");
	}
	public static String getTagName() {return("relayDefinition");}
	/**
	 * Reads id without checking the element name. An absent id yields the empty string, and a
	 * non-element node raises ClassCastException.
	 */
	public static String getId(Node tag) {
		Element element = (Element)tag;
		return(element.getAttribute("id"));
	}
	// process multiple nested XML tags
	private static void processNodes(RelayDefinition definition, NodeList list) throws ConfigurationException {
		for (int index = 0; index < list.getLength(); index++) {
			Node node = list.item(index);
			processNode(definition, node);
		}
	}
	// process a nested XML tag
	private static void processNode(RelayDefinition definition, Node node) throws ConfigurationException {
		// Repeated description or link elements overwrite earlier values, while properties, relays
		// and channels accumulate in document order. A property is kept only when its name is
		// non-empty; it is stored as a two-element array of name and value, and the value may be
		// empty.
		String name = node.getNodeName();
		if (name.equals("description")) {
			if (node.hasChildNodes()) definition.description = Configurations.processText(node.getChildNodes());
		} else if (name.equals("property")) {
			Element subElement = (Element)node;
			String propertyName = subElement.getAttribute("name");
			String propertyValue = subElement.getAttribute("value");
			if (!propertyName.isEmpty()) definition.properties.add(new String[] {propertyName, propertyValue});
		} else if (name.equals("link")) {
			// A link with no content is ignored entirely, leaving both link fields null.
			if (node.hasChildNodes()) {
				Element subElement = (Element)node;
				definition.linkLocation = subElement.getAttribute("href");
				if (node.hasChildNodes()) definition.linkName = Configurations.processText(node.getChildNodes());
				else definition.linkName = definition.linkLocation;
			}
		} else if (name.equals(Relay.getTagName())) {
			// Nested relays must use the standard relay element name, or Relay throws
			// ConfigurationException.
			definition.relays.add(new Relay(node));
		} else if (name.equals(Channel.getTagName())) {
			definition.channels.add(new Channel(node));
		}
	}
	public String toString() {
		return("[RelayDefinition id:" + id + ",description:" + description + ",properties:" + properties + ",linkName:" + linkName + ",linkLocation:" + linkLocation + ",relays: " + relays + ",channels: " + channels + "]");
	}
}
