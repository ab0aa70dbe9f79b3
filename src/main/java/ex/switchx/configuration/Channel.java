/*
 * Describes one named channel of the switch configuration with its definition id and flags. A
 * channel is read from a channel XML element, built from values or copied, and written back by
 * toNode after check passes. Instances are plain mutable holders with public fields, and Node
 * construction keeps each field's default whenever its attribute is absent. The nested
 * BackplaneType classifies a channel name by a leading _com_, _prev_ or _next_ marker and can
 * strip that marker off.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Channel {
    
    public static enum BackplaneType {

        NONE(""), PREV("_prev_"), NEXT("_next_"), COM("_com_");

        private final String prefix;

        private BackplaneType(String prefix) {
            this.prefix = prefix;
        }

        /**
         * The isEmpty test guards charAt(0), and a name not starting with an underscore returns
         * NONE at once; for example _prev_A3 matches PREV, while _other falls through to NONE.
         */
        public static BackplaneType valueOfChannel(String channel) {
            if (channel.isEmpty() || channel.charAt(0) != '_') {
                return BackplaneType.NONE;
            }

            if (channel.startsWith(COM.prefix)) {
                return BackplaneType.COM;
            }
            else if (channel.startsWith(PREV.prefix)) {
                return BackplaneType.PREV;
            }
            else if (channel.startsWith(NEXT.prefix)) {
                return BackplaneType.NEXT;
            }
            else {
                return BackplaneType.NONE;
            }
        }

        /**
         * Removes every occurrence of the type's prefix, not only the leading one; for example
         * (_prev_A3, PREV) gives A3, while NONE returns the name as is.
         */
        public static String stripChannel(String channel, BackplaneType type) {
            if (type != BackplaneType.NONE) {
                return channel.replace(type.prefix, "");
            }
            else {
                return channel;
            }
        }

    }

    public String name;

    public String channelDefinitionID;

    /**
     * Defaults differ: isConfiguration starts true and every other flag false.
     */
    public boolean isConfiguration = true;

    public boolean isScanConfiguration = false;

    public boolean isSource = false;

    public boolean hidden = false;

    public boolean neverIsInUse = false;
    
    /**
     * isScanConfiguration is not a parameter and stays false.
     */
    public Channel(String name, String channelDefinitionID, boolean isConfiguration,
            boolean isSource, boolean hidden, boolean neverIsInUse) {
        this.name = name;
        this.channelDefinitionID = channelDefinitionID;
        this.isConfiguration = isConfiguration;
        this.isSource = isSource;
        this.hidden = hidden;
        this.neverIsInUse = neverIsInUse;
    }

    /**
     * Copies all seven fields, which are Strings and booleans, so the copy can be changed without
     * touching the source.
     */
    public Channel(Channel channel) {
        this.name = channel.name;
        this.channelDefinitionID = channel.channelDefinitionID;
        this.isConfiguration = channel.isConfiguration;
        this.isScanConfiguration = channel.isScanConfiguration;
        this.isSource = channel.isSource;
        this.hidden = channel.hidden;
        this.neverIsInUse = channel.neverIsInUse;
    }
    
    public Channel(Node node) throws ConfigurationException {
        String nodeName = node.getNodeName();
        if (nodeName.equals(getTagName())) {
            Element e = (Element) node;

            // The name is the element's text content, not an attribute.
            name = Configurations.processText(node.getChildNodes());
            channelDefinitionID = e.getAttribute("channelDefinitionID");

            String attr = e.getAttribute("isConfiguration");
            if (!attr.isEmpty()) {
                // parseBoolean treats any text other than true, ignoring case, as false.
                isConfiguration = Boolean.parseBoolean(attr);
            }

            attr = e.getAttribute("isScanConfiguration");
            if (!attr.isEmpty()) {
                isScanConfiguration = Boolean.parseBoolean(attr);
            }

            attr = e.getAttribute("isSource");
            if (!attr.isEmpty()) {
                isSource = Boolean.parseBoolean(attr);
            }

            attr = e.getAttribute("neverIsInUse");
            if (!attr.isEmpty()) {
                neverIsInUse = Boolean.parseBoolean(attr);
            }

            attr = e.getAttribute("hidden");
            if (!attr.isEmpty()) {
                hidden = Boolean.parseBoolean(attr);
            }
        }
        else {
            throw new ConfigurationException("failed to compile a channel from \'"
                    + node.getNodeName() + "\' node");
        }
    }
    
    public Node toNode(Document doc) throws ConfigurationException {
        check(doc);

        Element e = doc.createElement(getTagName());
        Text text = doc.createTextNode(name);
        e.appendChild(text);
        e.setAttribute("channelDefinitionID", channelDefinitionID);
        // These three flags are always written. isScanConfiguration and hidden are written only
        // when true, which matches their false defaults when reading.
        e.setAttribute("isConfiguration", Boolean.toString(isConfiguration));
        if (isScanConfiguration) {
            e.setAttribute("isScanConfiguration", Boolean.toString(isScanConfiguration));
        }
        e.setAttribute("isSource", Boolean.toString(isSource));
        e.setAttribute("neverIsInUse", Boolean.toString(neverIsInUse));
        if (hidden) {
            e.setAttribute("hidden", Boolean.toString(hidden));
        }

        return e;
    }
    
    /**
     * Passes the name to Configurations.iviCompliantRepCapName, then throws for a null or empty
     * channelDefinitionID; toNode runs it before creating the element.
     */
    public void check(Document doc) throws ConfigurationException {
        Configurations.iviCompliantRepCapName(getTagName(), this.name);

        if (channelDefinitionID == null || channelDefinitionID.isEmpty()) {
            throw new ConfigurationException("No channel type specified");
        }
    }
    
    public static String getTagName() {
        return "channel";
    }
    
    @Override
    public String toString() {
        // Omits isScanConfiguration and hidden.
        StringBuilder b = new StringBuilder();
        b.append("[Name: ");
        b.append(name);
        b.append(", ");
        b.append("channelDefinitionID: ");
        b.append(channelDefinitionID);
        b.append(", ");
        b.append("isConfiguration: ");
        b.append(isConfiguration);
        b.append(", ");
        b.append("isSource: ");
        b.append(isSource);
        b.append(", ");
        b.append("neverIsInUse: ");
        b.append(neverIsInUse);
        b.append("]");
        return b.toString();
    }
}
