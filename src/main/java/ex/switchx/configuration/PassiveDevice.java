package ex.switchx.configuration;

import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class represents the passive device, i.e. the instance of the relay definition.
 */
public class PassiveDevice extends Relay {
	
	/**
	 * Default constructor
	 */
	public PassiveDevice() {
		super();
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param d instance to copy
	 */
	public PassiveDevice(PassiveDevice d) {	
		// Requires a non-null name and definition; new String throws NullPointerException on null.
		name = new String(d.name);
		definition = new String(d.definition);
		throwsAreMutuallyExclusive = d.throwsAreMutuallyExclusive;
		neverInUse = d.neverInUse;
		
		// Each connection goes through its own copy constructor, so the copy holds its own
		// Connection objects.
		for(Connection c : d.connections)
			connections.add(new Connection(c));		
	}
	
	/**
	 * Creates a passive device from the given values.
	 * 
	 * @param name
	 * @param definition
	 * @param throwsAreMutuallyExclusive
	 * @param neverInUse
	 * @param connections
	 */
	public PassiveDevice(String name, String definition, boolean throwsAreMutuallyExclusive, boolean neverInUse, Collection<Connection> connections) {
		super(name, null, null, null, null, true, definition, throwsAreMutuallyExclusive, neverInUse, connections, null);
	}
	
	/**
	 * Parses the given node.
	 * 
	 * @param node
	 * @throws ex.switchx.configuration.ConfigurationException when some element is malformed
	 */
	public PassiveDevice(Node node) throws ConfigurationException {
		this(node, getTagName());
	}
	
	/**
	 * Returns a string used as an XML tag name for the 'passiveDevice' element type.
	 */
	public static String getTagName() {
		return "passiveDevice";
	}
	
	/**
	 * Accepts only elements whose tag equals tagName; the one-argument form passes
	 * "passiveDevice".
	 */
	public PassiveDevice(Node node, String tagName) throws ConfigurationException {
		String name = node.getNodeName();
		
		if(name.equals(tagName)) {
			Element element = (Element)node;
			
			// The local name shadows the field, so the field is assigned through this.
			this.name = element.getAttribute("name");
			
			// The attribute is spelled "neverIsInUse" here and in toNode. If it is absent,
			// neverInUse stays unchanged.
			String attr = element.getAttribute("neverIsInUse");
			if(!attr.isEmpty())
				neverInUse = Boolean.parseBoolean(attr);
			
			definition = element.getAttribute("passiveDeviceDefinitionID");
			
			for(Node item = node.getFirstChild();
				item != null;
				item = item.getNextSibling()) {
				
				name = item.getNodeName();
				
				if(name.equals("throwsAreMutuallyExclusive")) {
					
					// An empty element leaves the field unchanged.
					if(item.hasChildNodes()) {
						throwsAreMutuallyExclusive = Boolean.parseBoolean(Configurations.processText(item.getChildNodes()));
					}
				
				} else if (name.equals(Connection.getTagName())) {
					
					Connection c = new Connection(item);
					connections.add(c);
				}
			}
			
		} else {
			throw new ConfigurationException("failed to compile a passive device from '"+node.getNodeName()+"' node");
		}		
	}	
	
	/**
	 * Converts the given passive device into DOM Node.
	 * 
	 * @return Node object
	 */
	@Override
	public Node toNode(Document document) throws ConfigurationException {

		// Runs before any element is created, so a failing check builds nothing.
		check();
		
		Element element = document.createElement(getTagName());
		element.setAttribute("name", name);
		
		if(neverInUse)
			element.setAttribute("neverIsInUse", Boolean.toString(neverInUse));
		
		if(definition != null && !definition.isEmpty())
			element.setAttribute("passiveDeviceDefinitionID", definition);
		
		// Newline text nodes only format the output; parsing matches child names and skips them.
		element.appendChild(Configurations.newline(document));
		
		// Written only when false. On parsing, an absent element leaves the field as it was.
		if(!throwsAreMutuallyExclusive) {
			Element e = document.createElement("throwsAreMutuallyExclusive");
			Text t = document.createTextNode(Boolean.toString(throwsAreMutuallyExclusive));
			e.appendChild(t);
			element.appendChild(e);
			element.appendChild(Configurations.newline(document));
		}			
	
		for(Connection e : connections) {
			element.appendChild(e.toNode(document));
			element.appendChild(Configurations.newline(document));
		}
				
		return element;
	}
	
	@Override
	public String toString() {
		return "[PassiveDevice "+"name:"+name+
						",definition:"+definition+
						(throwsAreMutuallyExclusive?",throwsAreMutuallyExclusive":"")+
						",connections:"+connections
						+"]";
	}
	
}
