/*
 * Models a multiwire channel that is read from and written to XML: a named element with a
 * comma-separated functions list, an optional current-channel flag and nested "subname" channel
 * elements, each holding a text name and a type. The Node constructors parse these elements and
 * the toNode methods rebuild them, so parsing and then writing gives back the same content, with
 * default values left out. The slot copy constructor builds a per-slot instance in which its own
 * name and every channel name carry the slot number as a prefix.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Multiwire {
    
    public static class Channel {
        public enum Type { H1,L1,H2,L2,H3,L3,H4,L4 }
        
        public String name = null;
        public Type type = null;
        
        public Channel(String n, Type t) {
            name = n;
            type = t;
        }
        /**
         * Accepts only a "subname" node and throws otherwise; the type attribute must match an
         * enum constant exactly, since Type.valueOf throws IllegalArgumentException for a missing
         * (empty) or unknown value.
         */
        public Channel(Node node) throws ConfigurationException {
            if(node.getNodeName().equals(getTagName())) {
				name = Configurations.processText(node.getChildNodes());
				type = Type.valueOf(((Element)node).getAttribute("type"));
				
			} else {
				throw new ConfigurationException("failed to compile a subname from '"+node.getNodeName()+"' node");
			}
        }
        
        /**
		 * Converts this channel into a DOM Node
		 *
		 * @throws ConfigurationException if some element is malformed
		 */
		public Node toNode(Document document) throws ConfigurationException {
			Element element = document.createElement(getTagName());

			element.appendChild(document.createTextNode(name));
			element.setAttribute("type", type.toString());

			return element;
		}
        
		public static String getTagName() {
			return "subname";
		}
		
        @Override
		public String toString() {
			return "[Channel name:"+name+
                   ",type:"+type
                   +"]";
		}
    }
    
    
    public String name = null;
    
    public Collection<Channel> channels = new ArrayList<Channel>();
    public String[] functions = new String[0];

    public boolean isCurrentChannel = false;
    
    public Multiwire(String n, Collection<Channel> cs, String[] fs, boolean b) {
        name = n;
        channels = cs;
        functions = fs;
        isCurrentChannel = b;
    }
    /**
     * Unlike Channel, this constructor does not check the tag name; it only casts the node to
     * Element, so a node that is not an element fails with ClassCastException.
     */
    public Multiwire(Node node)
                    throws ConfigurationException {
        
        Element element = (Element)node;
    
        name = element.getAttribute("name");

        // Limit 0 drops trailing empty strings, so "a,b," gives [a, b]. An absent attribute reads
        // as "" and splits into one empty string, which the next check turns into an empty array.
        functions = element.getAttribute("functions").split(",",0);
        if(functions.length == 1 && functions[0].equals("")) {
            functions = new String[0];
        }
        
        // Stays false when the attribute is absent; Boolean.valueOf gives true only for "true" in
        // any letter case.
        String attr = element.getAttribute("isCurrentChannel");
		if(!attr.isEmpty())
			isCurrentChannel = Boolean.valueOf(attr);
        
        // Children that are not "subname" elements, such as whitespace text, are skipped.
        for(Node item = node.getFirstChild();
			item != null;
			item = item.getNextSibling()) {

            if(item.getNodeName().equals(Channel.getTagName())) {
				channels.add(new Channel(item));
			}
        }
    }
    /**
	 * Copies the given multiwire, prepending the given slot number
	 * to its name and to the name of each of its channels.
	 * 
	 * @param m multiwire to be copied
	 * @param slot to be prepended
	 */
    public Multiwire(Multiwire m, int slot) {
        // Slot 3 and name "A" give "3!A". Each channel is rebuilt with the same prefix and type,
        // while the functions array is the same object as in m.
        name = String.format("%d!%s", slot, m.name);
        for(Channel c : m.channels)
            channels.add(new Channel(String.format("%d!%s", slot, c.name), c.type));
        functions = m.functions;
        isCurrentChannel = m.isCurrentChannel;
    }
    
    /**
	 * Converts the given multiwire channel into DOM Node.
	 * 
	 * @return Node object
	 */
    public Node toNode(Document document) throws ConfigurationException {
		Element element = document.createElement(getTagName());

		// The name, functions, current-channel flag and channels are written.
		element.setAttribute("name", name);

		// An empty functions array writes no attribute, which the parser reads back as an empty
		// array; the flag is likewise written only when it is true.
		if(functions != null && functions.length > 0)
			element.setAttribute("functions", String.join(",", functions));
		if(isCurrentChannel)
			element.setAttribute("isCurrentChannel", "true");

        for(Channel c : channels)
            element.appendChild(c.toNode(document));
		
		return element;
	}

	public static String getTagName() {
		return "multiWireChannel";
	}
	
	@Override
	public String toString() {
		return "[Multiwire name:"+name+","
                  +"channels:"+channels+","
                  +"functions:"+Arrays.toString(functions)+","
                  +"isCurrentChannel:"+isCurrentChannel
                  +"]";
	}
}
