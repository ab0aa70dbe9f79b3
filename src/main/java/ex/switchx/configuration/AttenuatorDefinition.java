/*
 * Reads an attenuatorDefinition XML element into its settings and writes the same form back. The
 * constructor checks the tag and takes the id, then hands each child to processNode. processNode
 * fills either the linear fields step, offset, width and units, or the pairs table from dbSetting
 * children. It also collects channel, relay and displaySetting children and ignores names it does
 * not know, such as whitespace text. toNode calls check first, so a missing id aborts before any
 * element is built.
 */
package ex.switchx.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class AttenuatorDefinition {
    
    public String id = null;
    
    public double step = 0;
    
    public double offset = 0;
    
    public int width = 0;
    
    public String units = "dB";
    
    /**
     * Each inner Vector is [attenuation text, normalized value], in that order; toNode writes
     * index 1 as the value attribute and index 0 as the element text.
     */
    public Vector<Vector<String>> pairs = new Vector<Vector<String>>();
    
    public Relay relay = null;
    
    public Collection<Channel> channels = new ArrayList<Channel>();
    
    public Boolean displayControls = true;
    
    public AttenuatorDefinition(Node attenuatorDefinitionNode) throws ConfigurationException {
        String nodeName = attenuatorDefinitionNode.getNodeName();
        if (nodeName.equals(getTagName())) {
            Element e = (Element) attenuatorDefinitionNode;
            id = e.getAttribute("id");
            AttenuatorDefinition.processNodes(this, attenuatorDefinitionNode.getChildNodes());
        }
        else {
            throw new ConfigurationException("failed to compile an attenuator definition from \'"
                    + attenuatorDefinitionNode.getNodeName() + "\' node");
        }
    }
    
    public static String getTagName() {
        return "attenuatorDefinition";
    }
    
    public static String getId(Node attenuatorDefinitionNode) {
        Element e = (Element) attenuatorDefinitionNode;
        return e.getAttribute("id");
    }
    
    private static void processNodes(AttenuatorDefinition definition, NodeList nodes) throws ConfigurationException {
        for (int i = 0; i < nodes.getLength(); i++) {
            processNode(definition, nodes.item(i));
        }
    }
    
    private static void processNode(AttenuatorDefinition definition, Node node)
            throws ConfigurationException {
        String nodeName = node.getNodeName();
        if (nodeName.equals("linearSetting")) {
            Element e = (Element) node;

            String attr = e.getAttribute("step");
            if (!attr.isEmpty()) {
                definition.step = Double.parseDouble(attr);
            }

            attr = e.getAttribute("offset");
            if (!attr.isEmpty()) {
                definition.offset = Double.parseDouble(attr);
            }

            attr = e.getAttribute("width");
            if (!attr.isEmpty()) {
                // Integer.decode accepts hex and octal prefixes, so width="0x10" gives 16 and
                // width="010" gives 8.
                definition.width = Integer.decode(attr);
            }

            attr = e.getAttribute("units");
            if (!attr.isEmpty()) {
                definition.units = attr;
            }
        }
        else if (nodeName.equals("dbSetting")) {
            Element e = (Element) node;
            // Stored in normalized form, so values written as 0x0A or as a both become the string
            // a.
            String value = normalizeSetting(e.getAttribute("value"));
            String attenuation = Configurations.processText(node.getChildNodes());

            Vector<String> pair = new Vector<String>();
            pair.add(attenuation);
            pair.add(value);
            definition.pairs.add(pair);
        }
        else if (nodeName.equals(Channel.getTagName())) {
            definition.channels.add(new Channel(node));
        }
        else if (nodeName.equals(Relay.getTagName())) {
            // A later relay child replaces an earlier one, while channels accumulate.
            definition.relay = new Relay(node);
        }
        else if(nodeName.equals("displaySetting")) {
            Element e = (Element) node;
            String attr = e.getAttribute("displayControls");
            if(!attr.isEmpty()) {
                // parseBoolean returns true only for "true" in any case, so any other non-empty
                // text turns displayControls off.
                definition.displayControls = Boolean.parseBoolean(attr);
            }
        }
    }
    
    /**
     * Strips every 0x, then leading zeros, then lowercases, and returns 0 when nothing is left;
     * for example 0x00FF becomes FF and then ff, while 0x000 becomes empty and so 0.
     */
    public static String normalizeSetting(String setting) {
        String tempString = setting.replace("0x", "");
        tempString = tempString.replaceFirst("^0+", "");
        tempString = tempString.toLowerCase();
        if(tempString.isEmpty()) {
            tempString = "0";
        }
        return tempString;
    }
    
    public Node toNode(Document doc) throws ConfigurationException {
        check();

        Element e = doc.createElement(getTagName());
        // One newline node precedes the first child element, and each one is followed by
        // another.
        e.appendChild(Configurations.newline(doc));

        e.setAttribute("id", id);
        for (Vector<String> pair : pairs) {
            Element dbSetting = doc.createElement("dbSetting");
            dbSetting.setAttribute("value", pair.get(1));
            Text text = doc.createTextNode(pair.get(0));
            dbSetting.appendChild(text);
            e.appendChild(dbSetting);
            e.appendChild(Configurations.newline(doc));
        }
        // Written only for a linear attenuator; a dbSetting table leaves step at 0.
        if (step != 0) {
            Element linearSetting = doc.createElement("linearSetting");
            linearSetting.setAttribute("step", Double.toString(step));
            linearSetting.setAttribute("offset", Double.toString(offset));
            linearSetting.setAttribute("width", Integer.toString(width));
            linearSetting.setAttribute("units", units);
            e.appendChild(linearSetting);
            e.appendChild(Configurations.newline(doc));
        }
        // Channel.toNode runs the channel's own check, so a nameless or untyped channel aborts the
        // whole definition.
        for (Channel channel : channels) {
            e.appendChild(channel.toNode(doc));
            e.appendChild(Configurations.newline(doc));
        }
        if (relay != null) {
            e.appendChild(relay.toNode(doc));
            e.appendChild(Configurations.newline(doc));
        }
        // Written only when false, since reading keeps the default true.
        if (!displayControls) {
            Element displaySetting = doc.createElement("displaySetting");
            displaySetting.setAttribute("displayControls", Boolean.toString(displayControls));
            e.appendChild(displaySetting);
            e.appendChild(Configurations.newline(doc));
        }

        return e;
    }
    
    /**
     * Only the id is validated here; channels are checked as toNode writes them.
     */
    public void check() throws ConfigurationException {
        if (id == null || id.isEmpty()) {
            throw new ConfigurationException("Bad id value");
        }
    }

    @Override
    public String toString() {
        // Lists only the id and the pairs table, not the linear settings, channels or relay.
        StringBuilder b = new StringBuilder();
        b.append("[AttenuatorDefinition id:");
        b.append(id);
        b.append(",pairs:");
        b.append(pairs);
        b.append("]");
        return b.toString();
    }
    
}
