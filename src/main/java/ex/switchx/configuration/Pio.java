/*
 * Represents a parallel I/O port that is parsed from and written back to a "parallelio" XML
 * element. Its type decides which child elements carry data: a soft port lists its bit offsets,
 * and a hard port gives a board number. The Node constructor fills the fields from attributes and
 * children. toNode validates the name through Configurations and then writes the same layout back.
 */
package ex.switchx.configuration;

import java.util.Collection;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class represents the parallel port (i.e. 'pio' device class).
 */
public class Pio {
    public enum Type { hard,soft }

    public String name = null;
	public Type type = null;	
    public String map = null;
    public String group = null;
    public String display = null;
	public boolean readBackAvailable = false;
    public boolean invertOutput = false;
	/**
	 * A TreeSet keeps offsets sorted and unique, so parsed offsets 5, 2, 5 are held and written as
	 * 2, 5.
	 */
	public Collection<Integer> bits = new TreeSet<Integer>();
    /**
     * Stays -1 when no boardNumber child is parsed.
     */
    public int board = -1;
	public int port = -1;
    
    public Pio() {}

	public Pio(String n, Type t, String m, String g, String d, boolean rba, boolean io, Collection<Integer> bs, int b) {
        name = n;
        type = t;
        map = m;
        group = g;
        display = d;
		readBackAvailable = rba;
        invertOutput = io;
        bits = bs;
        board = b;
	}

	public Pio(Node node)
            throws ConfigurationException {
        // This local shadows the name field, which is set through this.name; the loop below reuses
        // the local for each child's node name.
        String name = node.getNodeName();

        if(name.equals(getTagName())) {

			Element element = (Element)node;

			this.name = element.getAttribute("name");
            // Type.valueOf throws IllegalArgumentException when the attribute is missing or is not
            // exactly "hard" or "soft".
            type = Type.valueOf(element.getAttribute("type"));

            // Missing attributes read as empty strings, which toNode treats as absent and does not
            // write.
            map = element.getAttribute("mapID");
			group = element.getAttribute("groupID");
			display = element.getAttribute("displayID");
            
            String attr = element.getAttribute("invertOutput");
			if(!attr.isEmpty())
				invertOutput = Boolean.parseBoolean(attr);
            
			attr = element.getAttribute("readBackAvailable");
			if(!attr.isEmpty())
				readBackAvailable = Boolean.parseBoolean(attr);
			
            for(Node item = node.getFirstChild();
				item != null;
				item = item.getNextSibling()) {

				name = item.getNodeName();
				if(name.equals("bitOffset")) {
                
					if(item.hasChildNodes()) {
						// Integer.parseInt throws NumberFormatException for text that is not a
						// number.
						bits.add(Integer.parseInt(
                                Configurations.processText(item.getChildNodes())));
					}
                    
				} else if (name.equals("boardNumber")) {
                
					if(item.hasChildNodes()) {
						// If several boardNumber children appear, the last one wins.
						board = Integer.parseInt(
                                Configurations.processText(item.getChildNodes()));
					}
				}
			}

		} else {
			throw new ConfigurationException(
                    "failed to compile a parallel port from '" + node.getNodeName() + "' node");
		}
	}

    public static String getTagName() {
		return "parallelio";
	}

    public Node toNode(Document document) throws ConfigurationException {
        
		// Name validation runs before any element is created.
		check(document);
        
		Element element = document.createElement(getTagName());

		element.setAttribute("name", name);
        element.setAttribute("type", type.toString());
        
		if(invertOutput)
			element.setAttribute("invertOutput", Boolean.toString(invertOutput));
        if(display != null && !display.isEmpty())
            element.setAttribute("displayID", display);
        if(group != null && !group.isEmpty())
            element.setAttribute("groupID", group);
        if(map != null && !map.isEmpty())
            element.setAttribute("mapID", map);
		if(readBackAvailable)
			element.setAttribute("readBackAvailable", Boolean.toString(readBackAvailable));

        // Only one branch's data is written: a hard port drops its bits, and a soft port drops its
        // board, so a hard port whose board was never set writes "-1".
        if(type != Type.hard) {
			
			// The leading newline is added only when at least one offset follows, whereas the hard
			// branch always wraps boardNumber in newlines.
			if(bits.size() > 0)
				element.appendChild(Configurations.newline(document));
				
			for(Integer i : bits) {
				Element e = document.createElement("bitOffset");
				Text t = document.createTextNode(i.toString());
				e.appendChild(t);
				element.appendChild(e);
				element.appendChild(Configurations.newline(document));
			}
		} else {
			Element e = document.createElement("boardNumber");
			Text t = document.createTextNode(Integer.toString(board));
			e.appendChild(t);
			element.appendChild(Configurations.newline(document));
			element.appendChild(e);
			element.appendChild(Configurations.newline(document));
		}
        
		return element;
	}

    public void check(Document document) throws ConfigurationException {
		Configurations.iviCompliantRepCapName(getTagName(), name);
	}

	@Override
    public String toString() {
        return "[Pio "
                + "name:" + name + ","
                + "type:" + type + ","
                + "group:" + group + ","
				+ "map:" + map +","
                + "readBackAvailable:" + readBackAvailable + ","
                + "display:" + display + ","
                + "bits:" + bits + ","
                + "board:" + board
                + "]";
    }
}
