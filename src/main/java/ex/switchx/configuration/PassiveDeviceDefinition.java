package ex.switchx.configuration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the passive device definition.
 */
public class PassiveDeviceDefinition extends RelayDefinition {
	
	/**
	 * Default constructor.
	 */
	public PassiveDeviceDefinition() {
		super();
	}
	
	/**
	 * Parses the given node.
	 * 
	 * @param node
	 * @throws ConfigurationException when some element is malformed
	 */
	public PassiveDeviceDefinition(Node node) throws ConfigurationException {
		String name = node.getNodeName();
		
		// Only a "passiveDeviceDefinition" element is accepted; any other tag throws
		// ConfigurationException.
		if(name.equals(getTagName())) {
			
			Element element = (Element)node;
						
			id = element.getAttribute("id");
            
			// Children are handled in document order; tags other than Channel's and Relay's are
			// ignored.
			processNodes(this, node.getChildNodes());		
			
		} else {			
			throw new ConfigurationException("Failed to compile a passive device definition from '"+node.getNodeName()+"' node");
		}		
	}
	
	/**
	 * Returns a string used as an XML tag name for the 'passiveDeviceDefinition' element type.
	 */
	public static String getTagName() {
		return "passiveDeviceDefinition";
	}
	
	private static void processNodes(PassiveDeviceDefinition d, NodeList nodes) throws ConfigurationException {
		for(int i = 0; i<nodes.getLength(); i++)
			processNode(d, nodes.item(i));
    }
	
	private static void processNode(PassiveDeviceDefinition def, Node node) throws ConfigurationException {
        String name = node.getNodeName();
        
		if(name.equals(Channel.getTagName())) {
            def.channels.add(new Channel(node));
			
		} else if (name.equals(Relay.getTagName())) {
			// Relay's tag name is used here, not PassiveDevice's, and each matching child is
			// parsed as a plain Relay.
			def.relays.add(new Relay(node));
		}
	}
	
	@Override
	public String toString() {
		return "[PassiveDeviceDefinition "+
						"id:"+id+
						",passive devices: "+relays
						+"]";
	}
}
