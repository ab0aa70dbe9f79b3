package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the model for a driver library.
 */
public class Library {

	/** name */
	public String name = null;

	/** version */
	public String version = null;
	
	/** constructor */
	public Library(String name, String version) {
		this.name = name;
		this.version = version;
	}
	
	/** constructor */
	public Library(Node libraryNode) throws ConfigurationException {
		// Unlike the other models, the node name is not checked here. Any failure in the cast or
		// the reads becomes a ConfigurationException, and the original exception is not attached.
		try {
			Element libraryElement = (Element) libraryNode;
	
			// process the attributes
			this.name = libraryElement.getAttribute("name");
			// Under DOM rules missing attributes read as empty strings, not null.
			this.version = libraryElement.getAttribute("version");
		}
		catch (Exception e) {
			throw new ConfigurationException("failed to compile library info from '" + libraryNode.getNodeName() + "' node");
		}
    }

	/** returns the tag name associated to this class */
	public static String getTagName() {
		return "library";
	}
	
	/** write to a node and return it */
	public Node toNode(Document document) throws ConfigurationException {
		Element libraryElement = document.createElement(getTagName());
		libraryElement.setAttribute("name", this.name);
		libraryElement.setAttribute("version", this.version);
	
		// now return the node
	    return libraryElement;
	}
		
	/** returns the name attribute of a library node */
	public static String getName(Node node) {
		// process the attributes
		return ((Element) node).getAttribute("name");
	}
}
