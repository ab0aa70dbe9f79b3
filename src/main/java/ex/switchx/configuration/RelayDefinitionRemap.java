/*
 * Holds one remap entry that pairs a key with a relay definition id. Both are read from and
 * written to attributes of the same names.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// <relayDefinitionRemap> tag
public class RelayDefinitionRemap {

	public String key = null;
	public String relayDefinitionID = null;

	public RelayDefinitionRemap(String key, String relayDefinitionID) {
		this.key = key;
		this.relayDefinitionID = relayDefinitionID;
	}
	public RelayDefinitionRemap(Node tag) throws ConfigurationException {
		// Any failure while reading, such as a node that is not an Element, is rethrown as
		// ConfigurationException. The element name is not checked, and absent attributes become
		// empty strings.
		try {
			Element element = (Element)tag;
			this.key = element.getAttribute("key");
			this.relayDefinitionID = element.getAttribute("relayDefinitionID");
		} catch (Exception exception) {
			throw new ConfigurationException("failed to compile a relay definition remap from '" +
				tag.getNodeName() + "' node");
		}
	}
	public Node toNode(Document document) throws ConfigurationException {
		Element element = document.createElement(getTagName());
		element.setAttribute("key", key);
		element.setAttribute("relayDefinitionID", relayDefinitionID);
		return(element);
	}
	public static String getTagName() {return("relayDefinitionRemap");}
}
