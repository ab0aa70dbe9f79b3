/*
 * Represents the root element of a switch configuration document, holding the schema and document
 * versions, a document type and optional system information. Reading takes these attributes from
 * an existing root node. Writing builds a new root and sets both versions through set, which
 * validates them first. The system information is then appended between newline nodes.
 */
package ex.switchx.configuration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// <vtiSwitch> tag
public class Root {
	public String schemaVersion = null;
	public String documentVersion = null;
	public Type type = null;
	public SystemInfo systemInfo = null;
	public enum Type {standard, template, library}
	/**
	 * Always starts as the standard type.
	 */
	public Root(String schemaVersion, String documentVersion, SystemInfo systemInfo) throws ConfigurationException {
		this.schemaVersion = schemaVersion;
		this.documentVersion = documentVersion;
		this.type = Type.standard;
		this.systemInfo = systemInfo;
	}
	public Root(Node tag) throws ConfigurationException {
		String name = tag.getNodeName();
		if (name.equals(getTagName())) {
			Element element = (Element)tag;
			schemaVersion = element.getAttribute("schemaVersion");
			documentVersion = element.getAttribute("documentVersion");
			String typeString = element.getAttribute("type");
			// A missing type means standard. Otherwise the text must match a constant name
			// exactly, or Type.valueOf throws IllegalArgumentException.
			if (typeString.isEmpty()) type = Type.standard;
			else type = Type.valueOf(typeString);
		} else throw new ConfigurationException("failed to compile the root from '" +
			tag.getNodeName() + "' node");
	}
	/**
	 * Validates before touching the node, so a missing version leaves the element unchanged.
	 */
	public static void set(Node tag, String schemaVersion, String documentVersion) throws ConfigurationException {
		check(schemaVersion, documentVersion);
		String name = tag.getNodeName();
		if (name.equals(getTagName())) {
			Element element = (Element)tag;
			element.setAttribute("schemaVersion", schemaVersion);
			element.setAttribute("documentVersion", documentVersion);
		} else throw new ConfigurationException("failed to compile the root from '" +
			tag.getNodeName() + "' node");
	}
	public static String getTagName() {return("vtiSwitch");}
	public void toDocument(Document document) throws ConfigurationException {
		// Fails before anything is added to the document when a version is missing. The root is
		// appended last, and the document must not already have a root element, since DOM allows
		// only one.
		Element root = document.createElement(getTagName());
		set(root, schemaVersion, documentVersion);
		if (systemInfo != null) {
			root.appendChild(Configurations.newline(document));
			root.appendChild(systemInfo.toNode(document));
			root.appendChild(Configurations.newline(document));
		}
		document.appendChild(root);
	}
	public static void check(String schemaVersion, String documentVersion) throws ConfigurationException {
		if (schemaVersion == null || schemaVersion.isEmpty()) throw new ConfigurationException("Schema version not specified");
		if (documentVersion == null || documentVersion.isEmpty()) throw new ConfigurationException("Document version not specified");
	}
	public String toString() {
		return("[Root schemaVersion:" + schemaVersion + ",documentVersion:" + documentVersion + ",systemInfo:" + systemInfo + "]");
	}
}
