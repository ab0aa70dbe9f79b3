/*
 * Models one channelDefinition XML element as an id attribute plus a Characteristics bean of
 * fourteen string-valued limits. Reading runs from the constructor, which checks the tag name and
 * takes the id, into Characteristics, which scans the child elements by name and divides bandwidth
 * by 10^9. Writing runs the other way. toNode first validates the id, then Characteristics.toNode
 * runs check(), which requires all fourteen values to be present and float-parsable. It then
 * appends each child element, multiplying bandwidth back by 10^9. No validation happens while
 * reading, so a malformed file is only rejected when it is written out.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Implements the model for the channelDefinition element.
 */
public class ChannelDefinition {

	/** id */
	public String id = null;

	/** characteristics */
 	public Characteristics characteristics = null;	
	
	/**
	 * Stores both references as given and runs no check, so a bad id or incomplete characteristics
	 * only fail later in toNode.
	 */
	public ChannelDefinition(String id, Characteristics characteristics) throws ConfigurationException {
		this.id = id;
		this.characteristics = characteristics;
	}

	/** constructor */
	public ChannelDefinition(Node channelDefinitionNode) throws ConfigurationException {
		String nodeName = channelDefinitionNode.getNodeName();
		// The tag must match getTagName() exactly; any other node name goes to the exception below
		// instead of being parsed.
		if (nodeName.equals(getTagName())) {
			// process the attributes
			Element channelDefinitionElement = (Element) channelDefinitionNode;
			// getAttribute yields an empty string when the attribute is absent, so id is never
			// null on this path; an empty id is left for check(document) to judge.
			this.id = channelDefinitionElement.getAttribute("id");
			
			// now process the children
			characteristics = new Characteristics(channelDefinitionNode);
		}
		else {
			throw new ConfigurationException("failed to compile a channel definition from '" + channelDefinitionNode.getNodeName() + "' node");
		}
	}
	
	/** characteristics beans */
	public static class Characteristics {
		
		/** AC attributes */
		public String aCCurrentCarryMax = null;
		public String aCCurrentSwitchingMax = null;
		public String aCPowerCarryMax = null;
		public String aCPowerSwitchingMax = null;
		public String aCVoltageMax = null;

		/** common attributes */ 
		public String bandwidth = null;
		public String impedance = null;
		
		/** DC attributes */
		public String dCCurrentCarryMax = null;
		public String dCCurrentSwitchingMax = null;
		public String dCPowerCarryMax = null;
		public String dCPowerSwitchingMax = null;
		public String dCVoltageMax = null;
		
		/** generic attributes */
		public String settlingTime = null;
		/**
		 * Although it reads like a mode name, check() requires it to parse as a float like every
		 * other field.
		 */
		public String wireMode = null;
		
		/** constructor */
		public Characteristics() {}
		
		/** constructor */
		public Characteristics(String aCCurrentCarryMax, String aCCurrentSwitchingMax,
				String aCPowerCarryMax, String aCPowerSwitchingMax, String aCVoltageMax,
				String bandwidth, String impedance, 
				String dCCurrentCarryMax, String dCCurrentSwitchingMax,
				String dCPowerCarryMax, String dCPowerSwitchingMax, String dCVoltageMax,
				String settlingTime, String wireMode) {	
			
			// Values are stored exactly as passed, including bandwidth, which is not divided here;
			// toNode still multiplies it by 10^9, so passing "1.5" writes "1.5E9". Because all
			// fourteen parameters are Strings, swapping two arguments still compiles.
			this.aCCurrentCarryMax = aCCurrentCarryMax;
			this.aCCurrentSwitchingMax = aCCurrentSwitchingMax;
			this.aCPowerCarryMax = aCPowerCarryMax;
			this.aCPowerSwitchingMax = aCPowerSwitchingMax;
			this.aCVoltageMax = aCVoltageMax;

			this.bandwidth = bandwidth;
			this.impedance = impedance;
			
			this.dCCurrentCarryMax = dCCurrentCarryMax;
			this.dCCurrentSwitchingMax = dCCurrentSwitchingMax;
			this.dCPowerCarryMax = dCPowerCarryMax;
			this.dCPowerSwitchingMax = dCPowerSwitchingMax;
			this.dCVoltageMax = dCVoltageMax;
			
			this.settlingTime = settlingTime;
			this.wireMode = wireMode;
		}
	
		/** constructor */
		public Characteristics(Node parentNode) throws ConfigurationException {
			// Reads from the children of the channelDefinition node itself, so the limit elements
			// sit directly under it with no wrapper element.
			processNodes(this, parentNode.getChildNodes());
		}
		
		/** processes all of the child nodes of another node */
		private static void processNodes(Characteristics characteristics, NodeList nodes) throws ConfigurationException {
			// Every child is visited, including whitespace text nodes; processNode simply ignores
			// any name it does not recognise.
			for (int nodeIndex = 0; (nodeIndex < nodes.getLength()); nodeIndex++) {
				processNode(characteristics, nodes.item(nodeIndex));
			}
		}		
		
		/** given a node from the file, configure this instance */
		private static void processNode(Characteristics characteristics, Node node) throws ConfigurationException {
			// A name that matches none of the branches below leaves every field untouched. A field
			// that never appears stays null, which check() rejects on write. If an element
			// repeats, the last occurrence wins.
			String name = node.getNodeName();
			// Only the node's own children are passed to Configurations.processText, so attributes
			// on the limit element are not read.
			String value = Configurations.processText(node.getChildNodes());
			if (name.equals("acCurrentCarryMax")) {
				characteristics.aCCurrentCarryMax = value;
			}
			else if (name.equals("acCurrentSwitchingMax")) {
				characteristics.aCCurrentSwitchingMax = value;
			}
			else if (name.equals("acPowerCarryMax")) {
				characteristics.aCPowerCarryMax = value;
			}
			else if (name.equals("acPowerSwitchingMax")) {
				characteristics.aCPowerSwitchingMax = value;
			}			
			else if (name.equals("acVoltageMax")) {
				characteristics.aCVoltageMax = value;
			}
			else if (name.equals("bandwidth")) {
				try {
					// The file holds the bandwidth in base units and the bean stores it divided by
					// 10^9; for example, "2000000000" is stored as "2.0".
					value = Double.toString(Double.valueOf(value) / (1000 * 1000 * 1000));
				}
				catch (NumberFormatException | NullPointerException e) {
					// left as read, so check() reports it
				}
				// The stored value is either the scaled number or the unparsed text; it is never
				// left null when a bandwidth element exists.
				characteristics.bandwidth = value;
			}
			else if (name.equals("impedance")) {
				characteristics.impedance = value;
			}
			else if (name.equals("dcCurrentCarryMax")) {
				characteristics.dCCurrentCarryMax = value;
			}
			else if (name.equals("dcCurrentSwitchingMax")) {
				characteristics.dCCurrentSwitchingMax = value;
			}
			else if (name.equals("dcPowerCarryMax")) {
				characteristics.dCPowerCarryMax = value;
			}
			else if (name.equals("dcPowerSwitchingMax")) {
				characteristics.dCPowerSwitchingMax = value;
			}
			else if (name.equals("dcVoltageMax")) {
				characteristics.dCVoltageMax = value;
			}						
			else if (name.equals("settlingTime")) {
				characteristics.settlingTime = value;
			}
			else if (name.equals("wireMode")) {
				characteristics.wireMode = value;
			}			
		}		
		
		/** writes the characteristics as children of the given parent element */
		public void toNode(Document document, Element parentElement) throws ConfigurationException {
			// validate
			check();

			// the AC attributes
			Element element = document.createElement("acCurrentCarryMax");
			// check() has already run, so every text node here is non-empty. The elements are
			// written in a fixed order, AC, common, DC and then generic, regardless of the order
			// they were read in.
			Text text = document.createTextNode(aCCurrentCarryMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        // A newline node follows each element, so the output places one element per line
	        // inside the parent.
	        parentElement.appendChild(Configurations.newline(document));
	        element = document.createElement("acCurrentSwitchingMax");
			text = document.createTextNode(aCCurrentSwitchingMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));
	        element = document.createElement("acPowerCarryMax");
			text = document.createTextNode(aCPowerCarryMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));			
	        element = document.createElement("acPowerSwitchingMax");
			text = document.createTextNode(aCPowerSwitchingMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));		
	        element = document.createElement("acVoltageMax");
			text = document.createTextNode(aCVoltageMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));

	        
	        // the common attributes
	        element = document.createElement("bandwidth");
	        // The stored bandwidth is scaled by 10^9 on output. For example, "1.5" is written as
	        // "1.5E9", because Double.toString uses exponent form from 10^7 up. The int product
	        // 1000*1000*1000 = 1,000,000,000 fits in an int. Parsing divides by the same factor, so
	        // the stored value survives a round trip. Double.valueOf accepts every form that passed
	        // isNumeric, so this cannot throw after check().
	        double nBandwidth = Double.valueOf(bandwidth) * (1000 * 1000 * 1000);
			// Always written in Double.toString form, which can differ textually from the input,
			// e.g. "2000000000" is read and rewritten as "2.0E9".
			text = document.createTextNode(Double.toString(nBandwidth));
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));
	        element = document.createElement("impedance");
			text = document.createTextNode(impedance);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));
		        	        		        
	        // the DC attributes
	        element = document.createElement("dcCurrentCarryMax");
			text = document.createTextNode(dCCurrentCarryMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));
	        element = document.createElement("dcCurrentSwitchingMax");
			text = document.createTextNode(dCCurrentSwitchingMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));
	        element = document.createElement("dcPowerCarryMax");
			text = document.createTextNode(dCPowerCarryMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));
	        element = document.createElement("dcPowerSwitchingMax");
			text = document.createTextNode(dCPowerSwitchingMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));
	        element = document.createElement("dcVoltageMax");
			text = document.createTextNode(dCVoltageMax);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));

	        // the generic attributes	        	        	        	        
	        element = document.createElement("settlingTime");
			text = document.createTextNode(settlingTime);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));
	        element = document.createElement("wireMode");
			text = document.createTextNode(wireMode);
	        element.appendChild(text);
	        parentElement.appendChild(element);
	        parentElement.appendChild(Configurations.newline(document));
		}
		
		/** check */
		public void check() throws ConfigurationException {
			// All fourteen fields must be non-null and non-empty. The null tests come first so
			// that isEmpty is never called on null, and so that isNumeric below never receives
			// null.
			if ((aCCurrentCarryMax == null) || aCCurrentCarryMax.isEmpty() ||
					(aCCurrentSwitchingMax == null) || aCCurrentSwitchingMax.isEmpty() ||
					(aCPowerCarryMax == null) || aCPowerCarryMax.isEmpty() ||
					(aCPowerSwitchingMax == null) || aCPowerSwitchingMax.isEmpty() ||
					(aCVoltageMax == null) || aCVoltageMax.isEmpty() ||
					(bandwidth == null) || bandwidth.isEmpty() ||
					(impedance == null) || impedance.isEmpty() ||
					(dCCurrentCarryMax == null) || dCCurrentCarryMax.isEmpty() || 
					(dCCurrentSwitchingMax == null) || dCCurrentSwitchingMax.isEmpty() ||
					(dCPowerCarryMax == null) || dCPowerCarryMax.isEmpty() ||
					(dCPowerSwitchingMax == null) || dCPowerSwitchingMax.isEmpty() ||
					(dCVoltageMax == null) || dCVoltageMax.isEmpty() ||
					(settlingTime == null) || settlingTime.isEmpty() ||
					(wireMode == null) || wireMode.isEmpty()) {
				// A single message covers all fourteen fields, so it does not say which one is
				// missing.
				throw new ConfigurationException("Attribute not specified");
			}
			
			// Every field, including wireMode and settlingTime, must parse as a float. For
			// example, "12V" fails, while "12", "1.5e3" and " 7 " pass, since Float.parseFloat
			// trims whitespace.
			if (!(isNumeric(aCCurrentCarryMax) &&
					isNumeric(aCCurrentSwitchingMax) &&
					isNumeric(aCPowerCarryMax) &&
					isNumeric(aCPowerSwitchingMax) &&
					isNumeric(aCVoltageMax) &&
					isNumeric(bandwidth) &&
					isNumeric(impedance) &&
					isNumeric(dCCurrentCarryMax) &&
					isNumeric(dCCurrentSwitchingMax) &&
					isNumeric(dCPowerCarryMax) &&
					isNumeric(dCPowerSwitchingMax) &&
					isNumeric(dCVoltageMax) &&
					isNumeric(settlingTime) &&
					isNumeric(wireMode))){
				// This is only reached once every field is present, so this message always means a
				// value failed to parse.
				throw new ConfigurationException("Attribute not numeric");
			}
		}
		  
		/**
		 * Returns true exactly when Float.parseFloat accepts the text. Out-of-range values such as
		 * "1e40" parse to Infinity, and "NaN" also parses, so both count as numeric.
		 */
		private boolean isNumeric(String str)  
		{  
		  boolean ret;
		  try  
		  {  
		    Float.parseFloat(str);  
		    ret = true;
		  }  
		  catch(NumberFormatException e)  
		  {  
			ret = false;
		  }  
		  return ret;
		}  
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Bandwidth is shown as stored, i.e. already divided by 10^9, not as it appears in the
			// file.
			return "[Characteristics: ,aCCurrentCarryMax:" + aCCurrentCarryMax + ",aCCurrentSwitchingMax:" + aCCurrentSwitchingMax + 
					",aCPowerCarryMax:" + aCPowerCarryMax + ",aCPowerSwitchingMax:" + aCPowerSwitchingMax +
					",aCVoltageMax:" + aCVoltageMax + ",bandwidth:" + bandwidth + ",impedance:" + impedance + 
					",dCCurrentCarryMax:" + dCCurrentCarryMax + ",dCCurrentSwitchingMax:" + dCCurrentSwitchingMax +
					",dCPowerCarryMax:" + dCPowerCarryMax + ",dCPowerSwitchingMax:" + dCPowerSwitchingMax +
					",dCVoltageMax:" + dCVoltageMax + ",settlingTime:" + settlingTime + ",wireMode:" + wireMode + "]";
		}			
	}

	/** returns the tag name associated to this node */
	public static String getTagName() {
		// The same name is used both to accept a node in the constructor and to create the element
		// in toNode, which keeps reading and writing symmetric.
		return "channelDefinition";
	}	
	
	/** writes this channel definition to an XML document and returns the node that represents it */
	public Node toNode(Document document) throws ConfigurationException {
		// check
		check(document);
		
		// the channelDefinition element
 		Element channelDefinitionElement = document.createElement(getTagName());
		// Runs only after check(document) has accepted the id, so the attribute is never written
		// with an id that failed validation.
		channelDefinitionElement.setAttribute("id", id);	
		// Placing a newline first puts the first characteristic on its own line below the opening
		// tag.
		channelDefinitionElement.appendChild(Configurations.newline(document));
				
		// the characteristics		
		this.characteristics.toNode(document, channelDefinitionElement);
		
		// return the channelDefinition element
		return channelDefinitionElement;
	}
	
	/** check */
	public void check(Document document) throws ConfigurationException {
		// Only the id is validated here, by delegating to Configurations.iviCompliantRepCapName
		// with the tag name; the document parameter is not used, and the characteristics are
		// checked separately inside Characteristics.toNode.
		Configurations.iviCompliantRepCapName(getTagName(), id);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Embeds Characteristics.toString, so a null characteristics prints as "null".
		return "[id:" + id + "," + characteristics + "]";
	}	
}
