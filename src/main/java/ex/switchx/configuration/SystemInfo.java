package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * System configuration for a switch that converts to and from a 'system' XML element. Its fields
 * are public and can be changed directly.
 */
public class SystemInfo {

    /**
     * Configuration information about RDBs.
     */
    public static class RDB {

        /**
         * The number of RDBs on the system.
         * 
         * This value must be greater than zero and less than or equal to 8.
         */
        public int count = 0;

        /**
         * Creates a new RDB configuration that can be modified in an XML document.
         * 
         * @param count
         *            the initial count value.
         */

        public RDB(int count) {
            // The count is not range-checked here. SystemInfo.check() enforces the 1..8 range only
            // when the enclosing system is serialized.
            this.count = count;
        }

        /**
         * Creates a new RDB configuration from a DOM tree.
         * 
         * @param node
         *            the root node of a tree whose fields will be used to populate the object.
         * 
         * @throws ConfigurationException
         *             thrown if the node has a tag other than 'rdb'.
         */

        public RDB(Node node) throws ConfigurationException {

            // check the tag and create the object
            String tagName = node.getNodeName();
            // The tag check is the only guard before the cast to Element.
            if (tagName.equals(RDB.getTagName())) {
                // get the attribute
                Element element = (Element) node;
                String value = element.getAttribute("count");
                // DOM returns an empty string for an absent attribute, so a missing 'count' leaves
                // count at 0.
                if (!value.isEmpty()) {
                    // Non-numeric text throws an unchecked NumberFormatException here.
                    count = Integer.parseInt(value);
                }
            } else {
                throw new ConfigurationException("failed to RDB info from '" + node.getNodeName() + "' node");
            }

        }

        /**
         * Gets the tag name to use in an XML document.
         * 
         * @return the tag name.
         */

        public static String getTagName() {
            return "rdb";
        }

        /**
         * Creates a new DOM node whose fields contain this object.
         * 
         * @param document
         *            the Document that will own the node but not parent it.
         * 
         * @return a new DOM node owned by the specified document.
         */

        public Node toNode(Document document) throws ConfigurationException {
            // create the element
            Element element = document.createElement(getTagName());
            // add the attribute
            element.setAttribute("count", Integer.toString(count));
            // The element belongs to the document but has no parent yet. The caller must append
            // it.
            return element;
        }

        @Override
        public String toString() {
            StringBuilder value = new StringBuilder();
            value.append("[count:").append(String.valueOf(count)).append("]");
            return value.toString();
        }

    }

    /**
     * The manufacturer of the switch.
     */
    public String manufacturer = null;

    /**
     * The model name of the switch.
     */
    public String model = null;

    /**
     * The description of the switch.
     */
    public String description = null;

    /**
     * The number of columns.
     */
    public int numColumns = 0;

    /**
     * The number of rows.
     */
    public int numRows = 0;

    /**
     * Configuration information for RDBs.
     */
    public RDB rdb = new RDB(0);

    /**
     * Creates new system configuration that can be modified in an XML document.
     * 
     * @param manufacturer the manufacturer of the switch.
     * @param model the model name of the switch.
     * @param description the description of the switch.
     * @param numColumns the number of columns.
     * @param numRows the number of rows.
     * @param rdb the RDB configuration.
     */

    public SystemInfo(String manufacturer, String model, String description, int numColumns, int numRows, RDB rdb) throws ConfigurationException {
        this.manufacturer = manufacturer;
        this.model = model;
        this.description = description;
        this.numColumns = numColumns;
        this.numRows = numRows;
        this.rdb = rdb;
    }

    /**
     * Creates a new system configuration from a DOM tree.
     * 
     * @param node
     *            the root node of a tree whose fields will be used to populate the object.
     * 
     * @throws ConfigurationException
     *             thrown if the node has a tag other than 'system', or if the RDB node cannot be read.
     */

    public SystemInfo(Node node) throws ConfigurationException {

        // check the tag and create the object
        String tagName = node.getNodeName();
        // Children whose names don't match a known tag are skipped. This includes the newline
        // nodes that toNode inserts, so its output can be read back.
        if (tagName.equals(SystemInfo.getTagName())) {
            // process the child tags
            Node child = node.getFirstChild();
            while (child != null) {
                tagName = child.getNodeName();
                // An element with no children leaves its field at the default. If a tag appears
                // more than once, the last one wins.
                if (tagName.equals("manufacturer") && child.hasChildNodes()) {
                    // get the manufacturer
                    manufacturer = Configurations.processText(child.getChildNodes());
                } else if (tagName.equals("model") && child.hasChildNodes()) {
                    // get the model
                    model = Configurations.processText(child.getChildNodes());
                } else if (tagName.equals("description") && child.hasChildNodes()) {
                    // get the description
                    description = Configurations.processText(child.getChildNodes());
                } else if (tagName.equals("numColumns") && child.hasChildNodes()) {
                    // get the number of columns
                    numColumns = Integer.parseInt(Configurations.processText(child.getChildNodes()));
                } else if (tagName.equals("numRows") && child.hasChildNodes()) {
                    // get the number of rows
                    numRows = Integer.parseInt(Configurations.processText(child.getChildNodes()));
                } else if (tagName.equals(RDB.getTagName())) {
                    // get the RDB information
                    rdb = new RDB(child);
                }
                // get the next child
                child = child.getNextSibling();
            }
        } else {
            throw new ConfigurationException("failed to compile system info from '" + node.getNodeName() + "' node");
        }

    }

    /**
     * Gets the tag name to use in an XML document.
     * 
     * @return the tag name.
     */

    public static String getTagName() {
        return "system";
    }

    /**
     * Creates a new DOM node whose fields contain this object.
     * 
     * @param document
     *            the Document that will own the node but not parent it.
     * 
     * @return a new DOM node owned by the specified document.
     * 
     * @throws ConfigurationException
     *             thrown if one of the fields is not valid.
     */

    public Node toNode(Document document) throws ConfigurationException {
        // Validation runs before any node is created, so an invalid RDB count throws without
        // leaving a half-built element in the document.
        check();
        // create the element
        Element element = document.createElement(getTagName());
        // Newline nodes are placed before each child element so the written XML has one field per
        // line.
        element.appendChild(Configurations.newline(document));
        // add the manufacturer
        Element child = document.createElement("manufacturer");
        Text text = document.createTextNode(manufacturer);
        child.appendChild(text);
        element.appendChild(child);
        element.appendChild(Configurations.newline(document));

        // add the model name
        child = document.createElement("model");
        text = document.createTextNode(model);
        child.appendChild(text);
        element.appendChild(child);
        element.appendChild(Configurations.newline(document));

        // add the description
        child = document.createElement("description");
        text = document.createTextNode(description);
        child.appendChild(text);
        element.appendChild(child);
        element.appendChild(Configurations.newline(document));

        // add the number of columns
        child = document.createElement("numColumns");
        text = document.createTextNode(Integer.toString(numColumns));
        child.appendChild(text);
        element.appendChild(child);
        element.appendChild(Configurations.newline(document));

        // add the number of rows
        child = document.createElement("numRows");
        text = document.createTextNode(Integer.toString(numRows));
        child.appendChild(text);
        element.appendChild(child);
        element.appendChild(Configurations.newline(document));

        // add the RDB
        if (rdb != null) {
            element.appendChild(rdb.toNode(document));
            element.appendChild(Configurations.newline(document));
        }
        return element;
    }

    /**
     * Only the RDB count is validated, when an RDB is set. It must lie in 1..8, so 1 and 8 pass
     * while 0 or 9 throw.
     * The other fields are written out as they are.
     */
    public void check() throws ConfigurationException {
        if ((rdb != null) && ((rdb.count <= 0) || (rdb.count > 8))) {
            throw new ConfigurationException("RDB count must be greater than zero and less than or equal to 8");
        }
    }

    @Override
    public String toString() {
        StringBuilder value = new StringBuilder();
        // add starting bracket
        value.append("[");
        // append the manufacturer
        value.append("Manufacturer:");
        // A null field prints as the text "null".
        value.append(manufacturer);
        // append the model name
        value.append(",");
        value.append("model:");
        value.append(model);
        // append the description
        value.append(",");
        value.append("description:");
        value.append(description);
        // append the number of columns
        value.append(",");
        value.append("numColumns:");
        value.append(Integer.toString(numColumns));
        // append the number of rows
        value.append(",");
        value.append("numRows:");
        value.append(Integer.toString(numRows));
        value.append(",");
        // append the RDB information
        value.append("RDB: ");
        // This uses RDB.toString(), giving for example "RDB: [count:4]". A null rdb prints "null".
        value.append(rdb);
        // add ending bracket
        value.append("]");
        return value.toString();
    }

}
