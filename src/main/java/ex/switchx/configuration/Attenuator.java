/*
 * Models one attenuator of the switch configuration, read from an attenuator XML element or built
 * from values, and written back to the same element form by toNode. The fields name, map, group,
 * display, bits, type and readBackAvailable come from Pio. bitMap maps physical bit offsets to
 * logical ones, and bits is set to its key set. An optional Relay child makes the attenuator
 * latchable when that relay has a reset. toNode runs check before building anything, so a bad name
 * or relay connection fails without producing output.
 */
package ex.switchx.configuration;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Attenuator extends Pio {
    
    public String definition = null;
    
    /**
     * Keyed by physical bit offset; the TreeMap default keeps maskBits in ascending physical order
     * when written.
     */
    public Map<Integer, Integer> bitMap = new TreeMap<Integer, Integer>();
    
    //Relay members
    public Relay relay = null;
    /**
     * Set only by the Node constructor, from the relay's reset; toNode does not write it, so
     * reading the output derives it again.
     */
    public boolean latchable = false;
    
    public Attenuator(String name, String definition, String map, String group, String display, Map<Integer, Integer> bitMap, Relay relay) {
        this.name = name;
        this.definition = definition;
        this.map = map;
        this.group = group;
        this.display = display;
        // The caller's map replaces the TreeMap default, so its own iteration order decides the
        // maskBit order in toNode; latchable stays false whatever relay holds.
        this.bitMap = bitMap;
        this.bits = bitMap.keySet();
        this.type = Type.soft;
        if (relay != null) {
            this.relay = relay;
        }
    }
    
    public Attenuator(Node attenuatorNode) throws ConfigurationException {
        String nodeName = attenuatorNode.getNodeName();
        if (nodeName.equals(getTagName())) {
            Element e = (Element) attenuatorNode;
            name = e.getAttribute("name");
            definition = e.getAttribute("attenuatorDefinitionID");
            map = e.getAttribute("mapID");
            group = e.getAttribute("groupID");
            display = e.getAttribute("displayID");
            // getAttribute yields an empty string for a missing attribute, so an absent
            // readBackAvailable keeps the value inherited from Pio.
            String attr = e.getAttribute("readBackAvailable");
            if (!attr.isEmpty()) {
                readBackAvailable = Boolean.parseBoolean(attr);
            }

            Node child = attenuatorNode.getFirstChild();
            while (child != null) {
                nodeName = child.getNodeName();
                // An empty maskBit element is skipped. A repeated physicalBitOffset overwrites the
                // earlier logical offset, and a missing or non-numeric offset throws
                // NumberFormatException.
                if (nodeName.equals("maskBit") && child.hasChildNodes()) {
                    e = (Element) child;
                    int physicalBitOffset = Integer.parseInt(e.getAttribute("physicalBitOffset"));
                    int logicalBitOffset = Integer.parseInt(Configurations
                            .processText(child.getChildNodes()));
                    bitMap.put(physicalBitOffset, logicalBitOffset);
                }
                else if (nodeName.equals(Relay.getTagName())) {
                    // A later relay child replaces an earlier one.
                    relay = new Relay(child);
                    if (relay.reset != null) {
                        latchable = true;
                    }
                }

                child = child.getNextSibling();
            }

            // Taken after the loop so bits covers every maskBit read; as a key set it stays backed
            // by bitMap.
            bits = bitMap.keySet();
            type = Type.soft;
        }
        else {
            throw new ConfigurationException("failed to compile an attenuator from \'"
                    + attenuatorNode.getNodeName() + "\' node");
        }
    }
    
    public static String getName(Node attenuatorNode) {
        Element e = (Element) attenuatorNode;
        return e.getAttribute("name");
    }
    
    public static String getTagName() {
        return "attenuator";
    }
    
    @Override
    public Node toNode(Document doc) throws ConfigurationException {
        check(doc);

        Element e = doc.createElement(getTagName());
        
        e.setAttribute("name", name);
        e.setAttribute("attenuatorDefinitionID", definition);
        e.setAttribute("displayID", display);
        e.setAttribute("groupID", group);
        e.setAttribute("mapID", map);

        if (readBackAvailable) {
            e.setAttribute("readBackAvailable", Boolean.toString(readBackAvailable));
        }

        // The leading newline is added only when maskBits follow, so an attenuator with just a
        // relay gets none before it.
        if (bitMap.size() > 0) {
            e.appendChild(Configurations.newline(doc));
        }

        for (Map.Entry<Integer, Integer> entry : bitMap.entrySet()) {
            Element maskBit = doc.createElement("maskBit");
            maskBit.setAttribute("physicalBitOffset", entry.getKey().toString());
            Text text = doc.createTextNode(entry.getValue().toString());
            maskBit.appendChild(text);
            e.appendChild(maskBit);
            e.appendChild(Configurations.newline(doc));
        }

        if (relay != null) {
            e.appendChild(relay.toNode(doc));
            e.appendChild(Configurations.newline(doc));
        }

        return e;
    }
    
    @Override
    public void check(Document doc) throws ConfigurationException {
        Configurations.iviCompliantRepCapName(getTagName(), name);

        if (relay != null) {
            for (Relay.Connection conn : relay.connections) {
                conn.check();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[Attenuator name:");
        b.append(name);
        b.append(",definition:");
        b.append(definition);
        b.append(",group:");
        b.append(group);
        b.append(",map:");
        b.append(map);
        b.append(",readBackAvailable:");
        b.append(readBackAvailable);
        b.append(",display:");
        b.append(display);
        b.append(",bits:");
        b.append(bits);
        b.append(",relay:");
        b.append(relay);
        b.append("]");
        return b.toString();
    }
    
}
