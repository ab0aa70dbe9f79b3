/*
 * Static helpers that read, build and edit DOM configuration documents and library documents. Most
 * sections are found as direct children of the root element ("channels", "relays", "parallelios"
 * and so on), turned into model objects through their Node constructors, and looked up by a name
 * or id attribute, with the first match winning. New entries go through addToElement and add,
 * which create the section when it is missing and keep a newline layout around each child. The
 * create and update methods give out drive-line bits from the given set minus those that usedBits
 * finds already taken in the document, and they add hidden default channels for each new device.
 * findReferences, usedBits and findAndReplaceChannelName walk elements and text in document order
 * with a small TraversalState machine, where each node's state is either carried over or reset.
 */
package ex.switchx.configuration;

import ex.switchx.DriveLine;
import ex.switchx.configure.Pin;
import ex.util.Arrays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Holds only static members; all state lives in the DOM documents passed in, apart from the public
 * mutable defaults below.
 */
public class Configurations
{
/*********************************************************/
/*** Root ************************************************/
/*********************************************************/
	public static String defaultSchemaVersion = "0.0.0";
	/**
	 * These defaults are public and non-final, so any caller can change them for every later user
	 * in the same JVM.
	 */
	public static String defaultDocumentVersion = "0.0.0";
	public static String defaultManufacturer = "";
	public static String defaultModel = "";
	public static int defaultNumColumns = 0;
	public static int defaultNumRows = 0;
	public static String defaultDescription = "";
	public static String defaultLibraryName = "EX7000_library.dcf"; 
	public static String libVtexEnvironmentVariable = "VTEXLibs";

	/**
	 * Returns the root's documentVersion attribute only when the root's tag is Root.getTagName();
	 * a missing attribute reads as the empty string through DOM getAttribute, so that case and a
	 * foreign root both give "".
	 */
	public static String getVersion(Document document)
	{	
		Element element = document.getDocumentElement();
		
		if (element != null) {
			String name = element.getNodeName();
			
			// A root whose tag differs from Root's is treated as having no version rather than as
			// an error.
			if (name.equals(Root.getTagName())) {
				String version = element.getAttribute("documentVersion");
				
				if (! version.isEmpty()) {
					return version;
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Falls back to Root.Type.standard when the root tag differs or the type attribute is absent.
	 */
	public static Root.Type getType(Document document)
	{
		Element element = document.getDocumentElement();
		
		if (element != null) {
			String name = element.getNodeName();
			
			if (name.equals(Root.getTagName())) {
				String attr = element.getAttribute("type");
				
				if (! attr.isEmpty()) {
					// Enum valueOf is case-sensitive and throws IllegalArgumentException for text
					// that names no constant, so a bad type attribute is not mapped to the
					// default.
					return Root.Type.valueOf(attr);
				}
			}
		}
		return Root.Type.standard;
	}
	
/*********************************************************/
/*** System Info *****************************************/
/*********************************************************/
	public static SystemInfo compileSystemInfo(Node node)
	throws ConfigurationException
	{
		// A null node gives a null result, which lets the Document overload pass on "no system
		// info element" without throwing.
		if (node != null) {
			return new SystemInfo(node);
		} else {
			return null;
		}
	}
	
	public static SystemInfo compileSystemInfo(Document document)
	throws ConfigurationException
	{
		// When the document has no system info element the lookup yields null, and the result is
		// then null as well.
		return compileSystemInfo(findSystemInfo(document));
	}
	
	public static Node findSystemInfo(Document document)
	{
		// Searches the whole document, not only the root's children, and takes the first match in
		// document order.
		NodeList nodeList = document.getElementsByTagName(SystemInfo.getTagName());
		
		if (nodeList.getLength() > 0) {
			return nodeList.item(0);
		} else {
			return null;
		}
	}

/*********************************************************/
/*** Libraries *******************************************/
/*********************************************************/
	public static Library compileLibrary(Node node)
	throws ConfigurationException
	{
		return new Library(node);
	}

	/**
	 * Gathers the distinct non-empty library names; a document with no "libraries" section gives
	 * an empty set.
	 */
	public static Collection<String> compileAllLibraries(Document document)
	throws ConfigurationException
	{
		return compileAllLibraries(findAllLibraries(document));
	}
	
	public static Collection<String> compileAllLibraries(NodeList nodes)
	throws ConfigurationException
	{
		// A HashSet merges repeated names and keeps no document order.
		Collection<String> libraries = new HashSet<String>();
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					Element element = (Element)node;
					
					String location = element.getAttribute("name");
					
					// DOM getAttribute returns "" for a missing attribute, so library elements
					// without a name are skipped.
					if (! location.isEmpty()) {
						libraries.add(location);
					}
				}
			}

		}
		return libraries;
	}
	
	/**
	 * Returns the first library element whose Library.getName equals id, or null when there is no
	 * match or no libraries section.
	 */
	public static Node findLibrary(Document document, String id)
	{
		NodeList nodeList = findAllLibraries(document);
	    
		if (nodeList != null) {
			int length = nodeList.getLength();
			
		    for (int i = 0; i < length; i++) {
		    	Node node = nodeList.item(i);
		    	
		    	// Calling id.equals keeps a null name from Library.getName from throwing, though a
		    	// null id throws.
		    	if (id.equals(Library.getName(node))) {
		    		return node;
		    	}
		    }

			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Only direct children of the root are checked and the first "libraries" child wins; the list
	 * it returns is live and holds all descendants with the library tag.
	 */
	public static NodeList findAllLibraries(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("libraries")) {
				return ((Element) child).getElementsByTagName(Library.getTagName());
			}
		}

		// Callers must handle null, which stands for "no section", unlike an empty list.
		return null;
	}
	
	/**
	 * Passing a null target makes addToElement find or create the "libraries" section.
	 */
	public static Node addToLibraries(Document document, Node node)
	{
		return addToLibraries(document, null, node);
	}
	
	/**
	 * Returns the section node, so a caller adding many entries can pass it back as target and
	 * skip the lookup on each call.
	 */
	public static Node addToLibraries(Document document, Node target, Node node)
	{
		return addToElement(document, "libraries", target, node);
	}
	
/*********************************************************/
/*** Relay Definition Remap ******************************/
/*********************************************************/
	public static Map<Integer, String> compileRelayDefinitionRemap(Collection<Document> documents)
	throws ConfigurationException
	{
		// Merges remap entries from every document into one key-to-id map, and later documents
		// overwrite earlier ones for the same key.
		Map<Integer, String> remap = new HashMap<Integer, String>();

		for (Document document : documents) {
			// Searches whole documents, so remap elements count wherever they sit.
			NodeList nodes = document.getElementsByTagName(RelayDefinitionRemap.getTagName());
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node instanceof Element) {
						Element element = (Element)node;
						// Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal,
						// so key "0x10" maps to 16 and "010" to 8; an empty or malformed key
						// throws NumberFormatException, which goes up to the caller.
						remap.put(Integer.decode(element.getAttribute("key")),
								element.getAttribute("relayDefinitionID"));
					}
				}
			}
		}

		return remap;
	}
	
	public static Node addToRelayDefinitionRemap(Document document, Node node)
	{
		return addToRelayDefinitionRemap(document, null, node);
	}
	
	public static Node addToRelayDefinitionRemap(Document document, Node target, Node node)
	{
		return addToElement(document, "relayDefinitionRemaps", target, node);
	}
	
/*********************************************************/
/*** Port Remaps *****************************************/
/*********************************************************/
	public static Map<Integer, Integer> compilePortRemaps(Collection<Document> documents)
	throws ConfigurationException
	{
		// Builds a from-to port map from every "portRemap" element in all documents, with later
		// documents overriding duplicate from values.
		Map<Integer, Integer> remaps = new HashMap<Integer, Integer>();
		
		for (Document document : documents) {
			NodeList nodes = document.getElementsByTagName("portRemap");
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node instanceof Element) {
						Element element = (Element)node;
						// Both values use Integer.decode, so a "from" of "0x1F" becomes 31, and a
						// missing attribute ("") throws NumberFormatException.
						remaps.put(Integer.decode(element.getAttribute("from")),
								   Integer.decode(element.getAttribute("to")));
					}
				}
			}
		}
		
		return remaps;
	}
	
/*********************************************************/
/*** Channel Definitions *********************************/
/*********************************************************/
	public static Node addToChannelDefinitions(Document document, Node node)
	{
		return addToChannelDefinitions(document, null, node);
	}
	
	/**
	 * Adds node under the "channelDefinitions" section and returns that section for reuse as
	 * target.
	 */
	public static Node addToChannelDefinitions(Document document, Node target, Node node)
	{
		return addToElement(document, "channelDefinitions", target, node);
	}
	
	/**
	 * Builds an id-keyed map of the document's own channel definitions; an absent section gives an
	 * empty map.
	 */
	public static Map<String, ChannelDefinition> compileAllChannelDefinitions(Document document)
	throws ConfigurationException
	{
		return compileAllChannelDefinitions(findAllChannelDefinitions(document));
	}
	
	/**
	 * Returns the smallest non-negative decimal string not yet used as a channel definition id in
	 * this document.
	 */
	public static String uniqueChannelDefinitionID(Document document)
	throws ConfigurationException
	{		
		String channelDefName = null;
		Map<String, ChannelDefinition> map = compileAllChannelDefinitions(document);
		
        boolean done = false;
        int c = 0;
        // Tries "0", "1", "2" in turn; with ids {"0","1","3"} the first pass fails on "0", the
        // second on "1", and "2" is returned. The loop ends because the map is finite.
        while (! done) {
        	done = true;
        	channelDefName = Integer.toString(c);
        	
        	for (String def : map.keySet()) {
        		if (def.equals(channelDefName)) {
        			done = false;
        		}
            }
        	
        	c++;
        }
		
		return channelDefName;
	}
	
	/**
	 * Each node is parsed by ChannelDefinition, and when two share an id the later one replaces
	 * the earlier in the map.
	 */
	public static Map<String, ChannelDefinition> compileAllChannelDefinitions(NodeList nodes)
	throws ConfigurationException
	{
		Map<String, ChannelDefinition> definitions = new HashMap<String, ChannelDefinition>();

		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				ChannelDefinition definition = new ChannelDefinition(nodes.item(i));
				definitions.put(definition.id, definition);
			}
		}
		
		return definitions;
	}
	
	/**
	 * Looks only among the root's direct children for the "channelDefinitions" section and returns
	 * null when there is none.
	 */
	public static NodeList findAllChannelDefinitions(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("channelDefinitions")) {
				return ((Element) child).getElementsByTagName(ChannelDefinition.getTagName());
			}
		}
		return null;
	}
	
	/**
	 * Searches libraries in the collection's iteration order and returns the first channel
	 * definition whose id attribute matches, or null.
	 */
	public static Node findChannelDefinition(Collection<Document> libraries, String id)
	{
		for (Document library : libraries) {
			NodeList channelDefs = findAllChannelDefinitions(library);
			if (channelDefs != null) {
				for (int i = 0; i < channelDefs.getLength(); i++) {
					if (id.equals(parseChannelDefinitionID(channelDefs.item(i)))) {
						// The channel definition was found
						return channelDefs.item(i);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the id attribute; the node must be an Element or the cast throws ClassCastException.
	 */
	public static String parseChannelDefinitionID(Node node)
	{
		return ((Element)node).getAttribute("id");
	}
	
	/**
	 * Validation only: throws ConfigurationException when name is already a channel definition id
	 * in this document, and otherwise returns with nothing changed.
	 */
	public static void duplicateChannelDefinition(Document document, String name)
	throws ConfigurationException
	{	
		NodeList nodes = findAllChannelDefinitions(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				if (name.equals(parseChannelDefinitionID(nodes.item(i)))) {
					throw new ConfigurationException("Duplicate channel type name");
				}
			}
		}
	}
	
/*********************************************************/
/*** Channels ********************************************/
/*********************************************************/
	public static Channel compileChannel(Node node)
	throws ConfigurationException
	{	
		return new Channel(node);	
	}
	
	/**
	 * Merges the channels of all documents into a name-keyed map, where a later channel with the
	 * same name replaces an earlier one.
	 */
	public static Map<String, Channel> compileChannelMap(Collection<Document> documents)
	throws ConfigurationException
	{
		Map<String, Channel> channelMap = new HashMap<String, Channel>();

		Collection<Channel> channels = compileAllChannels(documents);
		
		for (Channel channel : channels) {
			channelMap.put(channel.name, channel);
		}
		
		return channelMap;
	}
	
	/**
	 * Same as the collection overload but for a single document.
	 */
	public static Map<String, Channel> compileChannelMap(Document document)
	throws ConfigurationException
	{
		Map<String, Channel> channelMap = new HashMap<String, Channel>();
		
		Collection<Channel> channels = compileAllChannels(document);
		
		for (Channel channel : channels) {
			channelMap.put(channel.name, channel);
		}
		
		return channelMap;
	}

	/**
	 * Starts with the list from the first document and appends each later document's channels; an
	 * empty collection gives null, not an empty list.
	 */
	public static Collection<Channel> compileAllChannels(Collection<Document> documents)
	throws ConfigurationException
	{
		Collection<Channel> channels = null;

		for (Document document : documents) {
			if (channels == null) {
				channels = compileAllChannels(findAllChannels(document));
			} else {
				channels.addAll(compileAllChannels(findAllChannels(document)));
			}
		}
		return channels;
	}
	
	public static Collection<Channel> compileAllChannels(Document document)
	throws ConfigurationException
	{
		return compileAllChannels(findAllChannels(document));
	}
	
	/**
	 * A null list, meaning no channels section, gives an empty collection; each node goes through
	 * the Channel constructor, which may throw ConfigurationException.
	 */
	public static Collection<Channel> compileAllChannels(NodeList nodes)
	throws ConfigurationException
	{
		Collection<Channel> channels = new ArrayList<Channel>();

		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				channels.add(new Channel(nodes.item(i)));
			}
		}
		
		return channels;
	}
	
	/**
	 * Returns the channel elements under the root's first "channels" child, or null when that
	 * section is absent.
	 */
	public static NodeList findAllChannels(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("channels")) {
				return ((Element) child).getElementsByTagName(Channel.getTagName());
			}
		}
		return null;
	}
	
	/**
	 * Returns the "channels" section element itself, which callers can use as a parent or target.
	 */
	public static Node findChannels(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("channels")) {
				return child;
			}
		}
		return null;
	}
	
	public static Node addToChannels(Document document, Node node)
	{
		return addToChannels(document, null, node);
	}
	
	/**
	 * Adds under the "channels" section, creating it under the root when no element of that name
	 * exists yet.
	 */
	public static Node addToChannels(Document document, Node target, Node node)
	{	
		return addToElement(document, "channels", target, node);
	}
	
	/**
	 * A channel's name is its element text, not an attribute: the direct text children, joined and
	 * trimmed, so "<channel> W1 </channel>" gives "W1".
	 */
	public static String parseChannelName(Node node)
	{
		return processText(node.getChildNodes());
	}
	
	/**
	 * Throws ConfigurationException when some channel in the document already has this name;
	 * returns normally when there is no channels section.
	 */
	public static void duplicateChannel(Document document, String name)
	throws ConfigurationException
	{	
		NodeList nodes = findAllChannels(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				if (name.equals(parseChannelName(nodes.item(i)))) {
					throw new ConfigurationException("Duplicate channel name");
				}
			}
		}
	}
	
	/**
	 * Returns the first channel whose text name equals name, or null. The document needs a
	 * channels section, since the list is used directly.
	 */
	public static Node findChannel(Document document, String name)
	{
		NodeList nodes = Configurations.findAllChannels(document);
		
		for (int i = 0; i < nodes.getLength(); i++) {
			if (name.equals(parseChannelName(nodes.item(i)))) {
				return nodes.item(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Finds the channel by name and returns its channelDefinitionID as parsed by the Channel
	 * constructor.
	 */
	public static String parseChannelDefinition(Document document, String name)
	throws ConfigurationException
	{
		Node node = findChannel(document, name);
		Channel channel = new Channel(node);
		
		return channel.channelDefinitionID;
	}

/*********************************************************/
/*** Redundant Paths *************************************/
/*********************************************************/
	/**
	 * Remove multiple occurrences of a single reference in a collection of references to a channel
	 * @param references A collection of references to a channel
	 * @return A new collection without reference duplicates
	 */
	public static Set<String> removeMultipleReferences(Collection<String> references)
	{
		// A TreeSet both drops duplicates and sorts the result in natural String order.
		Set<String> referencesSet = new TreeSet<String>();
		
		for (String s : references) {
			referencesSet.add(s);
		}
		
		return referencesSet;
	}
	
/*********************************************************/
/*** Multiwires ******************************************/
/*********************************************************/
	public static Multiwire compileMultiwires(Node node) throws ConfigurationException {
		return new Multiwire(node);
	}
	
	/**
	 * Like compileAllChannels, appends each document's multiwires to the first document's list,
	 * and an empty collection gives null.
	 */
	public static Collection<Multiwire> compileAllMultiwires(Collection<Document> documents) throws ConfigurationException
	{
		Collection<Multiwire> multiwires = null;

		for (Document document : documents) {
			if (multiwires == null) {
				multiwires = compileAllMultiwires(findAllMultiwires(document));
			} else {
				multiwires.addAll(compileAllMultiwires(findAllMultiwires(document)));
			}
		}

		return multiwires;
	}
	
	public static Collection<Multiwire> compileAllMultiwires(Document document) throws ConfigurationException
	{
		return compileAllMultiwires(findAllMultiwires(document));
	}
	
	/**
	 * One Multiwire is built for each node, in list order; a null list gives an empty collection.
	 */
	public static Collection<Multiwire> compileAllMultiwires(NodeList nodes) throws ConfigurationException {
		Collection<Multiwire> multiwires = new ArrayList<Multiwire>();
		
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				multiwires.add(new Multiwire(nodes.item(i)));
			}
		}
		
		return multiwires;
	}
	
	/**
	 * Multiwires live under the root's "multiWireChannels" child; null means the section is
	 * absent.
	 */
	public static NodeList findAllMultiwires(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("multiWireChannels")) {
				return ((Element) child).getElementsByTagName(Multiwire.getTagName());
			}
		}

		return null;
	}
	
	public static Node addToMultiwires(Document document, Node node) {
		return addToMultiwires(document, null, node);
	}
	
	public static Node addToMultiwires(Document document, Node target, Node node) {
		return addToElement(document, "multiWireChannels", target, node);
	}
	
	/**
	 * Returns prefix plus name for each multiwire whose functions array contains function, in the
	 * order of the multiwires collection; the channels argument is not consulted.
	 */
	public static Collection<String> getMeasurementChannelNames(String function, Collection<Channel> channels,
			Collection<Multiwire> multiwires, String prefix) {
		Collection<String> measurementChannels = new ArrayList<String>();
		
		for (Multiwire multiwire : multiwires) {
			if (Arrays.contains(multiwire.functions, function)) {
				measurementChannels.add(prefix + multiwire.name);
			}
		}
		
		return measurementChannels;
	}

/*********************************************************/
/*** Relays **********************************************/
/*********************************************************/
	public static Relay compileRelay(Node node)
	throws ConfigurationException
	{
		return new Relay(node);
	}
	
	/**
	 * Collects plain relays first, then passive devices, then the relays embedded in attenuators,
	 * so one list covers every relay-like device in the document.
	 */
	public static Collection<Relay> compileAllRelays(Document document)
	throws ConfigurationException
	{
		Collection<Relay> relays = new ArrayList<Relay>();
		
		NodeList nodes = findAllRelays(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				relays.add(new Relay(nodes.item(i)));
			}
		}
		
		nodes = findAllPassiveDevices(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				// Passive devices go into the relay list, so PassiveDevice values are handled as
				// Relay here.
				relays.add(new PassiveDevice(nodes.item(i)));
			}
		}
		
		nodes = findAllAttenuators(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				// Attenuators without a relay are skipped, so the result holds only non-null
				// relays.
				Relay relay = new Attenuator(nodes.item(i)).relay;
				if (relay != null) {
					relays.add(relay);
				}
			}
		}
		
		return relays;
	}
	
	/**
	 * Matches the relay's name attribute; returns null when nothing matches or there is no relays
	 * section.
	 */
	public static Node findRelay(Document document, String id)
	{
		NodeList nodeList = findAllRelays(document);

		if (nodeList != null) {
			int length = nodeList.getLength();
			
		    for (int i = 0; i < length; i++) {
		    	Node node = nodeList.item(i);
		    	
		    	if (id.equals(getName((Element)node))) {
		    		return node;
		    	}
		    }

			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Searches the documents in iteration order and stops at the first one holding a relay with
	 * this name.
	 */
	public static Node findRelay(Collection<Document> documents, String id)
	{
		Node node = null;
		
		for (Document document : documents) {
			node = findRelay(document, id);
			
			if (node != null) {
				break;
			}
		}
		
		return node;
	}
	
	/**
	 * Relays are found only under the root's first "relays" child; other relay-tagged elements
	 * elsewhere are not returned.
	 */
	public static NodeList findAllRelays(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("relays")) {
				return ((Element) child).getElementsByTagName(Relay.getTagName());
			}
		}

		return null;
	}
	
	public static Node addToRelays(Document document, Node node)
	{
		return addToRelays(document, null, node);
	}
	
	/**
	 * Adds under "relays" and returns the section so repeated adds can reuse it as target.
	 */
	public static Node addToRelays(Document document, Node target, Node node)
	{	
		return addToElement(document, "relays", target, node);
	}
	
	/**
	 * Reads the name attribute and gives "" when it is absent; the node must be an Element.
	 */
	public static String parseRelayName(Node node)
	{
		return ((Element)node).getAttribute("name");
	}
	
	/**
	 * Throws ConfigurationException when a relay already uses this name, and otherwise does
	 * nothing.
	 */
	public static void duplicateRelay(Document document, String name)
	throws ConfigurationException
	{	
		NodeList nodes = findAllRelays(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				if (name.equals(parseRelayName(nodes.item(i)))) {
					throw new ConfigurationException("Duplicate relay name");
				}
			}
		}
	}
	
/*********************************************************/
/*** Components ******************************************/
/*********************************************************/

	@SuppressWarnings("unused")
	public static void duplicateComponent(Document document, String name)
    throws ConfigurationException
{	
}

	
/*********************************************************/
/*** Passive Devices *************************************/
/*********************************************************/
	public static void duplicatePassiveDevice(Document document, String name)
	throws ConfigurationException
	{	
		// Compares names through parseRelayName, so passive devices are keyed by the same name
		// attribute as relays.
		NodeList nodes = findAllPassiveDevices(document);
		// The null check sits in the loop condition, so a document with no passiveDevices section
		// passes.
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			if (name.equals(parseRelayName(nodes.item(i)))) {
				throw new ConfigurationException("Duplicate passive device name");
			}
		}
	}
	
/*********************************************************/
/*** RDBs ************************************************/
/*********************************************************/
	public static void updateInternalRelays(Document document, int rdbCount, Collection<Integer> bits)
	throws ConfigurationException
	{
		// Makes the internal relay entries match rdbCount dummy RDB boards and the given bits.
		// Internal relays that are still wanted are kept, all others are removed, and entries for
		// any missing boards or bits are added last. bitsToAdd is a sorted copy, so the caller's
		// collection is left as it is.
		Collection<Integer> bitsToAdd = new TreeSet<Integer>(bits);
		Collection<Integer> rdbsToAdd = new TreeSet<Integer>();
		
		// Boards are numbered 0 to rdbCount-1; zero or a negative count means no dummy RDB entries
		// are wanted.
		for (int i = 0; i < rdbCount; i++) {
			rdbsToAdd.add(i);
		}
		
		NodeList nodes = findAllRelays(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					Element element = (Element)node;
					// Only relays with class="internal" take part; ordinary relays are never
					// removed here.
					if (isInternal(element)) {
						Integer bit = firstBit(node);
						// An internal relay whose first throw bit is still wanted is kept: it is
						// marked hidden, its mapID attribute is dropped, and the bit is taken off
						// the to-add list so it is not created twice.
						if (bit != null && bitsToAdd.contains(bit)) {
							bitsToAdd.remove(bit);
							
							if (! isHidden(element)) {
								setHidden(element, true);
							}
							element.removeAttribute("mapID");
						} else {
							Integer board;
							// Otherwise a dummy RDB entry for a board still wanted is kept, and
							// that board is taken off the to-add list; a second entry for the same
							// board is not in the set anymore and so is removed.
							if ((board = getDummyRdb(element)) != null && rdbsToAdd.contains(board)) {
								rdbsToAdd.remove(board);
							} else {
								// Anything else internal is removed from the tree, together with
								// the text that follows it.
								remove(node);
								// The NodeList from getElementsByTagName is live, so after a
								// removal the next relay moves into slot i; stepping back keeps it
								// from being skipped.
								i--;
							}
						}
					}
				}
			}
		}

		// Starts null so the first add finds or creates the relays section, and each later add
		// reuses the section it returns.
		Node target = null;
		
		// Template reused for every internal relay entry added below
		Relay relay = new Relay(
				null,
				null,
				null,
				"rdb",
				"internal",
				true,
				null,
				true,
				false,
				Collections.singleton(new Relay.Connection(
						Relay.NO_CHANNEL,
						null,
						Collections.singleton(new Relay.Throw(
								-1,
								-1,
								true,
								null,
								Relay.NO_CHANNEL,
								null,
								Relay.Throw.Type.NO,
								false,
								false,
								false
								))
						)),
				null);
		
		// Dummy RDB entries are named DUMMY_RDB plus the board number counted from one, with the
		// zero-based board in group; board 0 becomes DUMMY_RDB + "1" with group "0", and
		// getDummyRdb maps that back to 0.
		for (int rdb : rdbsToAdd) {
				relay.name = Relay.DUMMY_RDB + Integer.toString((rdb + 1));
				relay.group = Integer.toString(rdb);
				// The shared template carries values from earlier iterations, so each field that
				// differs between the two kinds of entry is set again before toNode.
				relay.definition = null;
				relay.map = "name";
				
				target = addToRelays(document, target, relay.toNode(document));
		}

		// Each bit still wanted becomes an SPST internal relay named by DriveLine.toString(bit),
		// except the bits DriveLine marks as don't-care or extra.
		for (int bit : bitsToAdd) {			
			if (! DriveLine.isDontCare(bit) && ! DriveLine.isExtra(bit)) {
				
				relay.name = DriveLine.toString(bit);
				// Group is the board index from integer division; a bit equal to 2 * BOARD_WIDTH +
				// 5 gets group "2".
				relay.group = Integer.toString(bit / DriveLine.BOARD_WIDTH);
				relay.definition = "SPST";
				relay.map = null;
				
				// The template was built with one connection holding one throw, so this points
				// that throw at the current bit and its map name.
				for (Relay.Connection connection : relay.connections) {
					for (Relay.Throw th : connection.thros) {
						th.index = bit;
						th.map = DriveLine.toString(bit, true);
					}
				}
				
				target = addToRelays(document, target, relay.toNode(document));
			}
		}
	}
	
	/**
	 * Gives null for non-internal elements so ordinary relays with matching names are never read
	 * as dummy boards.
	 */
	public static Integer getDummyRdb(Element element)
	{		
		return (isInternal(element) ? getDummyRdb(getName(element)) : null);
	}
	
	public static Integer getDummyRdb(Relay relay)
	{
		return (isInternal(relay) ? getDummyRdb(relay.name) : null);
	}	
	
	/**
	 * Parses the text after the first three characters, trimmed, and subtracts one to get a
	 * zero-based board. A name that starts with DUMMY_RDB but has no number after it gives null
	 * instead of throwing.
	 */
	public static Integer getDummyRdb(String name)
	{
		if (name.startsWith(Relay.DUMMY_RDB)) {
			try {
				return Integer.valueOf(name.substring(3).trim()) - 1;
			} catch (NumberFormatException e) {
				// Invalid dummy RDB name
			}
		}
		
		return null;
	}
	
/*********************************************************/
/*** DriveLines ******************************************/
/*********************************************************/
	public static int calculateLowDriveLine(Collection<Relay.Connection> connections)
	{
		// Returns the smallest throw index over all connections; 999999 acts as "none" and is
		// returned when there are no throws.
		int low = 999999;
		
		for (Relay.Connection connection : connections) {
			for (Relay.Throw thro : connection.thros) {
				if (thro.index < low) {
					low = thro.index;
				}
			}
		}
		
		return low;
	}

/*********************************************************/
/*** Relay Definitions ***********************************/
/*********************************************************/
	public static Collection<Relay> createRelays(Document document,
			Map<String, Document> libraries, Collection<Integer> allBits,
			String name, String relayDefinitionID, boolean nonlatching)
	throws ConfigurationException
	{		
		// Looks up the relay definition by id in the library documents, going through
		// libraries.values() in its iteration order.
		Node node = findRelayDefinition(libraries.values(), relayDefinitionID);
		if (node == null) {
			throw new ConfigurationException("Unknown relayDefinition ID '" +
					relayDefinitionID + "'");
		}
		
		RelayDefinition relayDefinition = compileRelayDefinition(node);
		
		// The bits free for this relay are the caller's set minus every bit the document already
		// uses through relays, pios and attenuators.
		Collection<Integer> availableBits = new TreeSet<Integer>(allBits);
		availableBits.removeAll(usedBits(document));
		
		// The block size covers the definition's whole span of drive lines, counted from bit 0
		// (see numBitsNecessary).
		int blockSize = numBitsNecessary(relayDefinition);
		ArrayList<Integer> bits = null;
		
		ArrayList<Integer> resetLines = new ArrayList<Integer>(
				DriveLine.resetLines(availableBits));
		Collections.sort(resetLines);
		
		// The name is checked only after the definition is found and the bits are computed, but
		// before anything is changed, so a duplicate name leaves the document as it was.
		duplicateRelay(document, name);
		
		Collection<Relay> relays = new ArrayList<Relay>();

		// A definition with several relays gives sub-relays named name_1, name_2 and so on, all
		// sharing group name; a single relay keeps name as it is, with no group set here.
		int subPort = (relayDefinition.relays.size() > 1) ? 0 : -1;
		
		for (Relay r : relayDefinition.relays) {
			Relay relay = new Relay(r);
			
			relay.definition = relayDefinition.id;
			relay.name = name;
			relay.amplifier = relayDefinition.amplifier;
			
			if (subPort >= 0) {
				relay.group = name;
				String baseName = relay.name;
				relay.name = baseName + "_" + (++subPort);
			}

			// Set the reset channel value (line)
			if ((relay.reset != null) && (relay.reset.index >= 0)) {
			    
				// Assign the first reset line above the drive line returned by
				// maxDriveLine, or the smallest reset line if there is none
				int maxThrowBit = maxDriveLine(relay);
				// Collections.min throws NoSuchElementException when no reset line is free, so a
				// definition with a reset fails without one.
				Integer reset = Collections.min(resetLines);
				
				boolean populated = false;
				// resetLines is sorted ascending, so the first line above maxThrowBit is the
				// smallest such line; with lines [5, 20, 40] and maxThrowBit 18 the reset is 20,
				// and with maxThrowBit 50 it falls back to 5.
				for (Integer line : resetLines) {
					if ((line > maxThrowBit) && !populated) {
						reset = line;
						populated = true;
					}
				}
				
				relay.reset.index = reset;
			}
			// The caller's nonlatching flag applies only to resets marked automaticCutoff.
			if ((relay.reset != null) && (relay.reset.automaticCutoff)) {
				relay.reset.nonlatching = nonlatching;
			}
			
			// maxDriveLine above read the definition-relative indexes; the concrete block is only
			// taken here, and each throw index is then turned into an actual bit.
			bits = new ArrayList<Integer>(DriveLine.getBlock(document, relay, availableBits, blockSize));
			Collections.sort(bits);
			
			for (Relay.Connection connection : relay.connections) {
				// The definition's channel name is kept as pinName, and the live channel becomes
				// relayName_pin, so "NO" on relay K1 turns into channel "K1_NO".
				connection.pinName = new String(connection.channel);
				connection.channel = defaultChannelName(relay.name, connection.channel);

				for (Relay.Throw thro : connection.thros) {
					thro.pinName = new String(thro.channel);
					thro.channel = defaultChannelName(relay.name, thro.channel);
					// Each definition-relative index picks a slot in the sorted block through
					// DriveLine.getDriveLineIndex; complement indexes below zero mean none and are
					// left unchanged.
					thro.index = bits.get(DriveLine.getDriveLineIndex(thro.index));
					
					if (thro.complementIndex >= 0) {
						thro.complementIndex = bits.get(
								DriveLine.getDriveLineIndex(thro.complementIndex));
					}
				}
			}
			
			relays.add(relay);
			
			// Each created relay gets its own hidden copies of the definition's channels, named
			// relay_channel and written straight into the document, while the relays themselves
			// are only returned.
			for (Channel c : relayDefinition.channels) {
				Channel channel = new Channel(c);
				channel.name = defaultChannelName(relay.name, c.name);
				channel.hidden = true;
				addToChannels(document, channel.toNode(document));
			}
		}

		return relays;
	}

/*********************************************************/
/*** Passive Device Definitions **************************/
/*********************************************************/
	public static Collection<PassiveDevice> createPassiveDevices(Document document,
			Map<String, Document> libraries, String name, String passiveDeviceDefinitionID)
	throws ConfigurationException
	{
		// Finds the passive device definition by id across the library documents and throws
		// ConfigurationException when it is unknown.
		Node node = findPassiveDeviceDefinition(libraries.values(), passiveDeviceDefinitionID);
		if (node == null) {
			throw new ConfigurationException("Unknown passiveDeviceDefinition ID '" +
					passiveDeviceDefinitionID + "'");
		}
		
		PassiveDeviceDefinition passiveDeviceDefinition = compilePassiveDeviceDefinition(node);
		
		Collection<PassiveDevice> passiveDevices = new ArrayList<PassiveDevice>();

		// Follows the createRelays naming: several relays in one definition give name_1, name_2
		// and so on, with group set to name.
		int subPort = (passiveDeviceDefinition.relays.size() > 1) ? 0 : -1;
		for (Relay r : passiveDeviceDefinition.relays) {
			// getRelayOutDevice renames the copy's channels with the base name passed in, before
			// any _n suffix is added.
			Relay relay = new Relay(getRelayOutDevice(r, name));
			
			PassiveDevice passiveDevice = new PassiveDevice();
			
			passiveDevice.definition = passiveDeviceDefinition.id;
			passiveDevice.name = name;
			
			if (subPort >= 0) {
				passiveDevice.group = name;
				String baseName = passiveDevice.name;
				passiveDevice.name = baseName + "_" + (++subPort);
			}
			// Only neverInUse, connections and throwsAreMutuallyExclusive are copied from the
			// prepared relay into the new PassiveDevice.
			passiveDevice.neverInUse = relay.neverInUse;
			passiveDevice.connections = relay.connections;
			passiveDevice.throwsAreMutuallyExclusive = relay.throwsAreMutuallyExclusive;
			passiveDevices.add(passiveDevice);
			
			// Hidden channels are added to the document for each device, named from the device's
			// possibly suffixed name.
			for (Channel c : passiveDeviceDefinition.channels) {
				Channel channel = new Channel(c);
				channel.name = defaultChannelName(passiveDevice.name, c.name);
				channel.hidden = true;
				addToChannels(document, channel.toNode(document));
			}
		}
		
		return passiveDevices;
	}
	
/*********************************************************/
/*** Defaults ********************************************/
/*********************************************************/
	public static String defaultRelayName(int board, int port)
	{
		// Boards are taken as twelve ports wide and numbered from one: board 1, port 3 gives
		// "SW16".
		return "SW" + Integer.toString((board * 12) + port + 1);
	}
	
	/**
	 * Builds the channel name relayName_throwName, so ("K1", "COM") gives "K1_COM". "OC" keeps its
	 * name without a prefix, and a null part gives null.
	 */
	public static String defaultChannelName(String relayName, String throwName)
	{
		if ((relayName == null) || (throwName == null)) {
			return null;
		}
		
		if (throwName.equals("OC")) {
			return "OC"; 
		}
		
		return relayName + "_" + throwName;
	}
	
	/**
	 * Lowest throw index of one relay, with 999999 meaning no throws.
	 */
	public static int lowDriveLine(Relay relay)
	{
		int driveLine = 999999;
		for (Relay.Connection connection : relay.connections) {
			for (Relay.Throw thro : connection.thros) {
				if (thro.index < driveLine) {
					driveLine = thro.index;
				}
			}
		}
		
		return driveLine;
	}
	
	/**
	 * Lowest bit offset in the attenuator's bits, with the same 999999 value when there are none.
	 */
	public static int lowDriveLine(Attenuator atten)
	{
		int driveLine = 999999;
		
		for (int bitOffset : atten.bits) {
			if (bitOffset < driveLine) {
				driveLine = bitOffset;
			}
		}
		
		return driveLine;
	}
	
	/**
	 * Gathers the distinct common and throw channel names of a relay; a null channel is kept as
	 * one element of the set.
	 */
	public static Collection<String> channelList_(Relay relay)
	{
		Collection<String> channels = new HashSet<String>();
		
		for (Relay.Connection connection : relay.connections) {
			channels.add(connection.channel);
			
			for (Relay.Throw thro : connection.thros) {
				channels.add(thro.channel);
			}
		}
		
		return channels;
	}
	
	/**
	 * Returns the largest settling time among the channel definitions used by non-configuration
	 * channels, or 0 when there are none.
	 */
	public static double maxRelaySettlingTime(Document document, Collection<Document> libraries)
			throws ConfigurationException
	{
		double settlingTime = 0;
		
		try {		
			Collection<String> channelDefinitionIDs = new HashSet<String>();
			
			NodeList channels = Configurations.findAllChannels(document);
			for (int i = 0; i < channels.getLength(); i++) {
				Channel channel = new Channel(channels.item(i));
				// Configuration channels are left out, and a HashSet looks up each definition id
				// only once.
				if (! channel.isConfiguration) {
					channelDefinitionIDs.add(channel.channelDefinitionID);
				}
			}
			
			for (String id : channelDefinitionIDs) {
				ChannelDefinition channelDefinition = new ChannelDefinition(findChannelDefinition(libraries, id));
				// The settling time is stored as text, and parseDouble errors are not caught, so a
				// malformed value throws NumberFormatException to the caller.
				double val = Double.parseDouble(channelDefinition.characteristics.settlingTime);
				if (val > settlingTime) {
					settlingTime = val;
				}
			}
		} catch (NullPointerException e) {
			
		}
		
		return settlingTime;
	}
		
	
	/**
	 * Starts at 0, so a relay whose throws are all negative or missing gives 0.
	 */
	public static int maxDriveLine(Relay relay)
	{
		int driveLine = 0;
		for (Relay.Connection connection : relay.connections) {
			for (Relay.Throw thro : connection.thros) {
				if (thro.index > driveLine) {
					driveLine = thro.index;
				}
			}
		}
		
		return driveLine;
	}
	
	/**
	 * The block spans from the lowest to the highest drive-line index, both included; an empty
	 * bits set throws NoSuchElementException from first or last.
	 */
	public static int numBitsNecessary(Relay relay) {
		TreeSet<Integer> bits = new TreeSet<Integer>(relay.bits);
		int lastBit = DriveLine.getDriveLineIndex(bits.last());
		int firstBit = DriveLine.getDriveLineIndex(bits.first());
		
		return (lastBit - firstBit) + 1;
	}
	
	/**
	 * Same span calculation as for relays, applied to the pio's bits.
	 */
	public static int numBitsNecessaryForPio(Pio pio) {
		TreeSet<Integer> bits = new TreeSet<Integer>(pio.bits);
		int lastBit = DriveLine.getDriveLineIndex(bits.last());
		int firstBit = DriveLine.getDriveLineIndex(bits.first());
		
		return (lastBit - firstBit) + 1;
	}
	
	/**
	 * Deletes the default relay_pin channels made for each common and throw of the relay; names
	 * that match no channel give null, which remove ignores.
	 */
	public static void removeDefaultInternalChannels(Document document, Relay relay)
	{
		for (Relay.Connection connection : relay.connections) {
			remove(findChannel(document, defaultChannelName(relay.name,
					connection.channel)));
			
			for (Relay.Throw th : connection.thros) {
				remove(findChannel(document, defaultChannelName(relay.name,
						th.channel)));
			}
		}
		
	}
	
	/**
	 * Always returns three entries in this order: relays, attenuators, passive devices. An entry
	 * is null when its section is missing, so callers must check each one.
	 */
	public static List<NodeList> findAllDevicesWithChannels(Document document) {
		List<NodeList> list = new ArrayList<NodeList>();
		
		NodeList relayNodes = Configurations.findAllRelays(document);
		NodeList attenuatorNodes = Configurations.findAllAttenuators(document);
		NodeList passiveDevicesNodes = Configurations.findAllPassiveDevices(document);
		list.add(relayNodes);
		list.add(attenuatorNodes);
		list.add(passiveDevicesNodes);
		
		return list;
	}
	
	/**
	 * Seeds the map with every non-empty definition id that the relays reference, then fills in
	 * what the documents hold; ids found nowhere stay mapped to null.
	 */
	public static Map<String, RelayDefinition> compileRelayDefinitions(
			Collection<Document> documents, Collection<Relay> relays)
			throws ConfigurationException {
		Map<String, RelayDefinition> relayDefinitions = new HashMap<String, RelayDefinition>();

		for (Relay relay : relays) {
			if (!relay.definition.isEmpty()) {
				relayDefinitions.put(relay.definition, null);
			}
		}

		compileRelayDefinitions(documents, relayDefinitions);

		return relayDefinitions;

	}

	/**
	 * Adds the non-empty remap targets as ids to compile and updates the caller's map in place,
	 * keeping entries it already has.
	 */
	public static void compileRelayDefinitions(
			Collection<Document> documents,
			Map<Integer, String> relayDefinitionRemaps,
			Map<String, RelayDefinition> relayDefinitions)
			throws ConfigurationException {
		for (Map.Entry<Integer, String> entry : relayDefinitionRemaps.entrySet()) {

			String value = entry.getValue();

			if (!value.isEmpty()) {
				relayDefinitions.put(value, null);
			}
		}

		compileRelayDefinitions(documents, relayDefinitions);
	}

	/**
	 * Compiles only ids that are already keys, so the map decides what is parsed. Only direct
	 * children of each relayDefinitions section are seen, and a later document replaces an earlier
	 * one for the same id.
	 */
	private static void compileRelayDefinitions(
			Collection<Document> documents,
			Map<String, RelayDefinition> relayDefinitions)
			throws ConfigurationException {
		for (Document document : documents) {
			for (Node child = document.getDocumentElement()
					.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child.getNodeName().equals("relayDefinitions")) {
					for (Node grandchild = child.getFirstChild(); grandchild != null; grandchild = grandchild
							.getNextSibling()) {
						if (grandchild.getNodeName().equals(
								RelayDefinition.getTagName())) {
							if (grandchild instanceof Element) {
								String id = ((Element) grandchild)
										.getAttribute("id");

								if (relayDefinitions.containsKey(id)) {
									relayDefinitions.put(id,
											compileRelayDefinition(grandchild));
								}
							}
						}
					}
				}
			}
		}
	}

	public static RelayDefinition compileRelayDefinition(Node node)
			throws ConfigurationException {
		return new RelayDefinition(node);
	}

	/**
	 * Merges definitions whose amplifier flag equals amplifiers; later documents override
	 * duplicate ids, and an empty collection gives null.
	 */
	public static Map<String, RelayDefinition> compileAllRelayDefinitions(
			Collection<Document> documents, boolean amplifiers)
			throws ConfigurationException {

		Map<String, RelayDefinition> relayDefinitions = null;

		for (Document document : documents) {
			if (relayDefinitions == null) {
				relayDefinitions = compileAllRelayDefinitions(
						findAllRelayDefinitions(document), amplifiers);
			} else {
				relayDefinitions.putAll(compileAllRelayDefinitions(
						findAllRelayDefinitions(document), amplifiers));
			}
		}

		return relayDefinitions;
	}

	public static Map<String, RelayDefinition> compileAllRelayDefinitions(
			Document document, boolean amplifiers)
			throws ConfigurationException {
		return compileAllRelayDefinitions(findAllRelayDefinitions(document),
				amplifiers);
	}

	public static Map<String, RelayDefinition> compileAllRelayDefinitions(
			NodeList nodes, boolean amplifiers) throws ConfigurationException {
		Map<String, RelayDefinition> definitions = new HashMap<String, RelayDefinition>();

		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				RelayDefinition definition = new RelayDefinition(
						nodes.item(i));

				// The filter keeps exactly one kind per call, amplifier definitions or the others,
				// never both.
				if (definition.amplifier == amplifiers) {
					definitions.put(definition.id, definition);
				}
			}
		}

		return definitions;
	}

	public static NodeList findAllRelayDefinitions(Document document) {
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeName().equals("relayDefinitions")) {
				return ((Element) child).getElementsByTagName(RelayDefinition
						.getTagName());
			}
		}

		return null;
	}

	/**
	 * Returns the first relay definition with a matching id in one document, or null when there is
	 * none or no section.
	 */
	public static Node findRelayDefinition(Document document, String id) {
		NodeList nodeList = findAllRelayDefinitions(document);

		if (nodeList != null) {
			int length = nodeList.getLength();

			for (int i = 0; i < length; i++) {
				Node node = nodeList.item(i);

				if (id.equals(RelayDefinition.getId(node))) {
					return node;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Searches documents in iteration order and returns the first match.
	 */
	public static Node findRelayDefinition(
			Collection<Document> documents, String id) {
		Node node = null;

		for (Document document : documents) {
			node = findRelayDefinition(document, id);

			if (node != null) {
				break;
			}
		}

		return node;
	}
	
	/**
	 * Bit 0 is always in the set, so the span runs from bit 0: throws on 2 and 3 give {0, 2, 3},
	 * and the size counts from getDriveLineIndex(0) to getDriveLineIndex(3). Negative indexes mean
	 * unused and are skipped.
	 */
	public static int numBitsNecessary(RelayDefinition relayDef)
	{
		TreeSet<Integer> bits = new TreeSet<Integer>();
		
		bits.add(0); // Bit 0 is always included in the set
		
		for (Relay relay : relayDef.relays) {
			for (Relay.Connection connection : relay.connections) {
				for (Relay.Throw thro : connection.thros) {
					if (thro.index >= 0) {
						bits.add(thro.index);
					}
					if (thro.complementIndex >= 0) {
						bits.add(thro.complementIndex);
					}
				}
			}
		}
		
		int lastBit = DriveLine.getDriveLineIndex(bits.last());
		int firstBit = DriveLine.getDriveLineIndex(bits.first());
		
		return (lastBit - firstBit) + 1;
	}

	public static PassiveDeviceDefinition compilePassiveDeviceDefinition(Node node)
	throws ConfigurationException
	{
		return new PassiveDeviceDefinition(node);
	}
	
	public static Map<String, PassiveDeviceDefinition> compileAllPassiveDeviceDefinitions(
			Collection<Document> documents)
	throws ConfigurationException
	{
		// An empty collection gives null; later documents replace definitions with the same id.
		Map<String, PassiveDeviceDefinition> passiveDeviceDefinitions = null;
		
		for (Document document : documents) {
			if (passiveDeviceDefinitions == null) {
				passiveDeviceDefinitions = compileAllPassiveDeviceDefinitions(findAllPassiveDeviceDefinitions(document));
			} else {
				passiveDeviceDefinitions.putAll(compileAllPassiveDeviceDefinitions(findAllPassiveDeviceDefinitions(document)));
			}
		}
		
		return passiveDeviceDefinitions;
	}

	public static Map<String, PassiveDeviceDefinition> compileAllPassiveDeviceDefinitions(
			Document document)
	throws ConfigurationException
	{
		return compileAllPassiveDeviceDefinitions(findAllPassiveDeviceDefinitions(document));
	}
	
	/**
	 * No null check is needed, because findAllPassiveDeviceDefinitions never returns null.
	 */
	public static Map<String, PassiveDeviceDefinition> compileAllPassiveDeviceDefinitions(NodeList nodes)
	throws ConfigurationException
	{
		Map<String, PassiveDeviceDefinition> definitions = new HashMap<String, PassiveDeviceDefinition>();
		
		for (int i = 0; i < nodes.getLength(); i++) {
			PassiveDeviceDefinition definition = new PassiveDeviceDefinition(nodes.item(i));
			definitions.put(definition.id, definition);
		}
		
		return definitions;
	}
	
	/**
	 * Returns the first passive device definition whose id matches, or null.
	 */
	public static Node findPassiveDeviceDefinition(Document document, String id)
	{
		NodeList nodeList = findAllPassiveDeviceDefinitions(document);
		int length = nodeList.getLength();
		
	    for (int i = 0; i < length; i++) {
	    	Node node = nodeList.item(i);
	    	
	    	if (id.equals(PassiveDeviceDefinition.getId(node))) {
	    		return node;
	    	}
	    }

	    return null;
	}
	
	public static Node findPassiveDeviceDefinition(
			Collection<Document> documents, String id) {
		Node node = null;

		for (Document document : documents) {
			node = findPassiveDeviceDefinition(document, id);

			if (node != null) {
				break;
			}
		}

		return node;
	}
	
	public static NodeList findAllPassiveDeviceDefinitions(Document document)
	{
		// Unlike the other find methods this searches the whole document, not a root-level
		// section, and gives an empty list rather than null when nothing is found.
		return document.getElementsByTagName(PassiveDeviceDefinition.getTagName());
	}
	
	public static Collection<PassiveDevice> compileAllPassiveDevices(
			Collection<Document> documents)
	throws ConfigurationException
	{
		// Appends the passive devices of all documents to the first document's list; an empty
		// collection gives null.
		Collection<PassiveDevice> devices = null;
		
		for (Document document : documents) {
			if (devices == null) {
				devices = compileAllPassiveDevices(findAllPassiveDevices(document));
			} else {
				devices.addAll(compileAllPassiveDevices(findAllPassiveDevices(document)));
			}
		}
		
		return devices;
	}
	
	public static Collection<PassiveDevice> compileAllPassiveDevices(
			Document document)
	throws ConfigurationException
	{
		return compileAllPassiveDevices(findAllPassiveDevices(document));
	}
	
	public static Collection<PassiveDevice> compileAllPassiveDevices(NodeList nodes)
	throws ConfigurationException
	{
		Collection<PassiveDevice> devices = new ArrayList<PassiveDevice>();
		
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			devices.add(new PassiveDevice(nodes.item(i)));
		}
		
		return devices;
	}
	
	public static NodeList findAllPassiveDevices(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("passiveDevices")) {
				return ((Element) child).getElementsByTagName(PassiveDevice.getTagName());
			}
		}
		return null;
	}
	
	/**
	 * Looks a device up by its name attribute; the document needs a passiveDevices section, since
	 * the list is used directly.
	 */
	public static Node findPassiveDevice(Document document, String name)
	{
		NodeList nodeList = findAllPassiveDevices(document);
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			
			if (name.equals(getName((Element)node))) {
				return node;
			}
		}
		
		return null;
	}
	
	public static Node addToPassiveDevices(Document document, Node node)
	{
		return addToPassiveDevices(document, null, node);
	}
	
	public static Node addToPassiveDevices(
			Document document, Node target, Node node)
	{
		return addToElement(document, "passiveDevices", target, node);
	}
	
/*********************************************************/
/*** Parallel IOs ****************************************/
/*********************************************************/
	public static Pio compilePio(Node node)
	throws ConfigurationException
	{
		return new Pio(node);
	}
	
	/**
	 * Appends the pios of every document to the first document's list, and an empty collection
	 * gives null.
	 */
	public static Collection<Pio> compileAllPios(Collection<Document> documents)
	throws ConfigurationException
	{
		Collection<Pio> pios = null;
		
		for (Document document : documents) {
			if (pios == null) {
				pios = compileAllPios(findAllPios(document));
			} else {
				pios.addAll(compileAllPios(findAllPios(document)));
			}
		}
		
		return pios;
	}
	
	public static Collection<Pio> compileAllPios(Document document)
	throws ConfigurationException
	{
		return compileAllPios(findAllPios(document));
	}
	
	public static Collection<Pio> compileAllPios(NodeList nodes)
	throws ConfigurationException
	{
		Collection<Pio> pios = new ArrayList<Pio>();

		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				pios.add(new Pio(nodes.item(i)));
			}
		}
		
		return pios;
	}
	
	/**
	 * Parallel IOs sit under the root's "parallelios" child; null means that section is absent.
	 */
	public static NodeList findAllPios(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("parallelios")) {
				return ((Element) child).getElementsByTagName(Pio.getTagName());
			}
		}
		return null;
	}
	
	public static Node findPios(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("parallelios")) {
				return child;
			}
		}
		return null;
	}
	
	public static Node addToPios(Document document, Node node)
	{
		return addToPios(document, null, node);
	}
	
	public static Node addToPios(Document document, Node target, Node node)
	{	
		return addToElement(document, "parallelios", target, node);
	}
	
	/**
	 * Returns the smallest decimal string, starting at "0", that no pio in the document uses as
	 * its name.
	 */
	public static String uniquePio(Document document)
	throws ConfigurationException
	{		
		String pioName = null;
		Collection<Pio> pio = compileAllPios(document);
		
        boolean done = false;
        int c = 0;
        while (! done) {
        	done = true;
        	pioName = Integer.toString(c);
        	
        	for (Pio p : pio) {
        		if (p.name.equals(pioName)) {
        			done = false;
        		}
            }
        	
        	c++;
        }
		
		return pioName;
	}
	
	/**
	 * Throws ConfigurationException when a pio already has this name attribute; a missing section
	 * passes.
	 */
	public static void duplicatePio(Document document, String name)
	throws ConfigurationException
	{	
		NodeList nodes = findAllPios(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				if (name.equals(parsePioName(nodes.item(i)))) {
					throw new ConfigurationException(
							"Duplicate parallel port name");
				}
			}
		}
	}
	
	public static String parsePioName(Node node)
	{
		return ((Element)node).getAttribute("name");
	}
	
	/**
	 * Keeps exactly one hard pio for each board from 0 to count-1, removes the rest, and adds the
	 * missing ones as "TTL" plus the board number counted from one.
	 */
	public static void updateInternalPios(Document document, int count)
	throws ConfigurationException
	{
		Collection<Integer> internalBoards = new HashSet<Integer>();
		for (int i = 0; i < count; i++) {
			internalBoards.add(i);
		}
		
		NodeList nodes = findAllPios(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element) {
					Element element = (Element)node;
					// Enum valueOf throws IllegalArgumentException when the type attribute is
					// missing ("") or unknown, so every pio must have a valid type.
					if (Pio.Type.valueOf(element.getAttribute("type")) == Pio.Type.hard) {
						Pio pio = new Pio(node);
						
						// The first hard pio found for a board keeps it and takes the board off
						// the set, so a later hard pio on the same board, or one on a board at or
						// above count, is removed.
						if (internalBoards.contains(pio.board)) {
							internalBoards.remove(pio.board);
						} else {
							remove(node);
							// Steps back because the live NodeList shifts down after a removal.
							i--;
						}
					}
				}
			}
		}
		
		Node target = null;
		
		Collection<Integer> bits = Collections.emptySet();
		// One template is reused and only name and board change for each board still missing.
		Pio pio = new Pio(null, Pio.Type.hard, "text", null, "pio", false, false, bits, -1);
        // The boards come from a HashSet, so new pios are not added in a guaranteed board order;
        // with count 2 and a hard pio on board 0 only, this adds "TTL2" for board 1.
        for (int board : internalBoards) {
        	pio.name = "TTL" + Integer.toString(board + 1);
        	pio.board = board;
        	
        	target = addToPios(document, target, pio.toNode(document));
        }
	}
	
/*********************************************************/
/*** Attenuators *****************************************/
/*********************************************************/
	public static Attenuator compileAttenuator(Node node)
	throws ConfigurationException
	{	
		return new Attenuator(node);	
	}
	
	/**
	 * Appends each document's attenuators to the first document's list; an empty collection gives
	 * null.
	 */
	public static Collection<Attenuator> compileAllAttenuators(Collection<Document> documents)
	throws ConfigurationException
	{
		Collection<Attenuator> attenuators = null;

		for (Document document : documents) {
			if (attenuators == null) {
				attenuators = compileAllAttenuators(findAllAttenuators(document));
			} else {
				attenuators.addAll(compileAllAttenuators(findAllAttenuators(document)));
			}
		}
		
		return attenuators;
	}
	
	public static Collection<Attenuator> compileAllAttenuators(Document document)
	throws ConfigurationException
	{
		return compileAllAttenuators(findAllAttenuators(document));
	}
	
	public static Collection<Attenuator> compileAllAttenuators(NodeList nodes)
	throws ConfigurationException
	{
		Collection<Attenuator> attenuators = new ArrayList<Attenuator>();

		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				attenuators.add(new Attenuator(nodes.item(i)));
			}
		}
		
		return attenuators;
	}
	
	/**
	 * Matches Attenuator.getName against id and returns null when nothing matches or there is no
	 * section.
	 */
	public static Node findAttenuator(Document document, String id)
	{
		NodeList nodeList = Configurations.findAllAttenuators(document);

		if (nodeList != null) {
			int length = nodeList.getLength();
			
		    for (int i = 0; i < length; i++) {
		    	Node node = nodeList.item(i);
		    	
		    	if (id.equals(Attenuator.getName(node))) {
		    		return node;
		    	}
		    }

			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Attenuators sit under the root's "attenuators" child; null when absent.
	 */
	public static NodeList findAllAttenuators(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("attenuators")) {
				return ((Element) child).getElementsByTagName(Attenuator.getTagName());
			}
		}

		return null;
	}
	
	public static Node addToAttenuators(Document document, Node node)
	{
		return addToAttenuators(document, null, node);
	}
	
	public static Node addToAttenuators(Document document, Node target, Node node)
	{	
		return addToElement(document, "attenuators", target, node);
	}
	
	public static String parseAttenuatorName(Node node)
	{
		return ((Element)node).getAttribute("name");
	}
	
	/**
	 * Throws ConfigurationException when an attenuator already has this name attribute.
	 */
	public static void duplicateAttenuator(Document document, String name)
	throws ConfigurationException
	{	
		NodeList nodes = findAllAttenuators(document);
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				if (name.equals(parseAttenuatorName(nodes.item(i)))) {
					throw new ConfigurationException("Duplicate attenuator name");
				}
			}
		}
	}
	
	/**
	 * Returns the smallest decimal string not used as an attenuator name. The document needs an
	 * attenuators section, since the list is read directly.
	 */
	public static String uniqueAttenuatorName(Document document)
	throws ConfigurationException
	{
		String name = null;
		
		NodeList nodes = findAllAttenuators(document);
		
        boolean done = false;
        int c = 0;
        while (! done) {
        	done = true;
        	name = Integer.toString(c);
        	
        	 for (int i = 0; i < nodes.getLength(); i++) {
 				if (name.equals(parseAttenuatorName(nodes.item(i)))) {
					done = false;
 				}
 			}
        	
        	c++;
        }
		
		return name;
	}
	
	/**
	 * With step 0 the width is the highest bit position across all masks plus one; otherwise the
	 * definition's width is used as it is.
	 */
	public static int numBitsNecessary(AttenuatorDefinition attenuatorDefinition)
	throws ConfigurationException
	{
		int numBitsNecessary = 0;
		
		if (attenuatorDefinition.step == 0) {
			try {
				for (Vector<String> v : attenuatorDefinition.pairs) {
					// The second element of each pair is read as hex, so "1C" gives 28. Non-hex
					// text becomes ConfigurationException("Library invalid").
					int mask = Integer.valueOf(v.elementAt(1), 16);
					// floor(log2(mask)) + 1 is the count of bits up to the highest set bit: for
					// 28, log2 is about 4.81, which gives 5. A zero mask gives a large negative
					// count, which never raises the maximum.
					int bits = (int)Math.floor(Math.log(mask)/Math.log(2.0)) + 1;
					if (bits > numBitsNecessary) {
						numBitsNecessary = bits;
					}
				}
			} catch (NumberFormatException e) {
				throw new ConfigurationException("Library invalid");
			}
		} else {
			numBitsNecessary = attenuatorDefinition.width;
		}
		
		return numBitsNecessary;
	}
	
	/**
	 * Builds, but does not insert, an attenuator: it takes a free bit block, maps each physical
	 * bit to its logical position, adds an output relay if the definition has one, and writes the
	 * definition's channels into the document.
	 */
	public static Attenuator createAttenuator(Document document,
			Map<String, Document> libraries, Collection<Integer> allBits,
			String name, String attenuatorDefinitionID)
	throws ConfigurationException
	{	
		Node node = findAttenuatorDefinition(libraries.values(),
				attenuatorDefinitionID);
		if (node == null) {
			throw new ConfigurationException("Unknown attenuatorDefinition ID '" +
					attenuatorDefinitionID + "'");
		}
		
		AttenuatorDefinition attenuatorDefinition = new AttenuatorDefinition(
				node);

		Collection<Integer> availableBits = new TreeSet<Integer>(allBits);
		availableBits.removeAll(usedBits(document));
		
		// A TreeMap from physical bit to logical offset, filled in the block's iteration order;
		// the block {40, 41, 42} gives 40→0, 41→1, 42→2.
		Map<Integer, Integer> bitMap = new TreeMap<Integer, Integer>();
		
		Collection<Integer> bits = DriveLine.getBlock(availableBits, 
				numBitsNecessary(attenuatorDefinition));
		
		int i = 0;
		for (Integer b : bits) {
			bitMap.put(b, i++);
		}
		
		Relay relay = null;
		
		if (attenuatorDefinition.relay != null) {
			relay = new Relay(getRelayOutDevice(attenuatorDefinition.relay,
					name));
		}
		
		Attenuator attenuator = new Attenuator(name, attenuatorDefinitionID,
				"text", "", "pio", bitMap, relay);
		
		// Changes the freshly parsed definition's own Channel objects, renaming each one
		// name_channel and hiding it, before writing them into the channels section.
		for (Channel channel : attenuatorDefinition.channels) {
			channel.name = defaultChannelName(name, channel.name);
			channel.hidden = true;
			addToChannels(document, channel.toNode(document));
		}
		
		return attenuator;
	}

	/**
	 * Only definitions that the given attenuators reference get compiled, and ids not found in any
	 * document stay mapped to null; only direct children of attenuatorDefinitions sections are
	 * seen.
	 */
	public static Map<String, AttenuatorDefinition> compileAttenuatorDefinitions(
			Collection<Document> documents, Collection<Attenuator> attenuators)
			throws ConfigurationException {
		Map<String, AttenuatorDefinition> attenuatorDefinitions = new HashMap<String, AttenuatorDefinition>();

		for (Attenuator attenuator : attenuators) {
			if (!attenuator.definition.isEmpty()) {
				attenuatorDefinitions.put(attenuator.definition, null);
			}
		}

		for (Document document : documents) {
			for (Node child = document.getDocumentElement()
					.getFirstChild(); child != null; child = child
					.getNextSibling()) {
				if (child.getNodeName().equals("attenuatorDefinitions")) {
					for (Node grandchild = child.getFirstChild(); grandchild != null; grandchild = grandchild
							.getNextSibling()) {
						if (grandchild.getNodeName().equals(
								AttenuatorDefinition.getTagName())) {
							if (grandchild instanceof Element) {
								String id = ((Element) grandchild)
										.getAttribute("id");

								if (attenuatorDefinitions.containsKey(id)) {
									attenuatorDefinitions.put(id, 
											compileAttenuatorDefinition(grandchild));
								}
							}
						}
					}
				}
			}
		}

		return attenuatorDefinitions;
	}
	
	public static AttenuatorDefinition compileAttenuatorDefinition(Node node)
	throws ConfigurationException
	{
		return new AttenuatorDefinition(node);
	}
	
	/**
	 * Merges the attenuator definitions of all documents, with later ones replacing the same id;
	 * an empty collection gives null.
	 */
	public static Map<String, AttenuatorDefinition> compileAllAttenuatorDefinitions(
			Collection<Document> documents) throws ConfigurationException {
		Map<String, AttenuatorDefinition> attenuatorDefinitions = null;

		for (Document document : documents) {
			if (attenuatorDefinitions == null) {
				attenuatorDefinitions = compileAllAttenuatorDefinitions(findAllAttenuatorDefinitions(document));
			} else {
				attenuatorDefinitions.putAll(compileAllAttenuatorDefinitions(findAllAttenuatorDefinitions(document)));
			}
		}

		return attenuatorDefinitions;
	}
	
	public static Map<String, AttenuatorDefinition> compileAllAttenuatorDefinitions(
			Document document) throws ConfigurationException {
		return compileAllAttenuatorDefinitions(
				findAllAttenuatorDefinitions(document));
	}
	
	public static Map<String, AttenuatorDefinition> compileAllAttenuatorDefinitions(
			NodeList nodes) throws ConfigurationException {
		Map<String, AttenuatorDefinition> definitions = new HashMap<String, AttenuatorDefinition>();

		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				AttenuatorDefinition definition = new AttenuatorDefinition(nodes.item(i));
				
				definitions.put(definition.id, definition);
			}
		}

		return definitions;
	}
	
	public static NodeList findAllAttenuatorDefinitions(Document document) {
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeName().equals("attenuatorDefinitions")) {
				return ((Element) child)
						.getElementsByTagName(AttenuatorDefinition.getTagName());
			}
		}

		return null;
	}
	
	/**
	 * Treats a missing section as an empty list and returns null when no id matches.
	 */
	public static Node findAttenuatorDefinition(Document document, String id) {
		NodeList nodeList = findAllAttenuatorDefinitions(document);
		int length = (nodeList != null) ? nodeList.getLength() : 0;

		for (int i = 0; i < length; i++) {
			Node node = nodeList.item(i);

			if (id.equals(AttenuatorDefinition.getId(node))) {
				return node;
			}
		}

		return null;
	}

	/**
	 * Returns the first match in document iteration order.
	 */
	public static Node findAttenuatorDefinition(
			Collection<Document> documents, String id) {
		Node node = null;

		for (Document document : documents) {
			node = findAttenuatorDefinition(document, id);

			if (node != null) {
				break;
			}
		}

		return node;
	}

/*********************************************************/
/*** Displays ********************************************/
/*********************************************************/
	public static Display compileDisplay(Node node)
	throws ConfigurationException
	{	
		return new Display(node);	
	}
	
	/**
	 * Merges displays keyed by id, with later documents winning; an empty collection gives null.
	 */
	public static Map<String, Display> compileAllDisplays(Collection<Document> documents)
	throws ConfigurationException
	{
		Map<String, Display> displays = null;

		for (Document document : documents) {
			if (displays == null) {
				displays = compileAllDisplays(findAllDisplays(document));
			} else {
				displays.putAll(compileAllDisplays(findAllDisplays(document)));
			}
		}
		
		return displays;
	}
	
	public static Map<String, Display> compileAllDisplays(Document document)
	throws ConfigurationException
	{
		return compileAllDisplays(findAllDisplays(document));
	}
	
	/**
	 * Keys each parsed Display by its id; a repeated id keeps the last one.
	 */
	public static Map<String, Display> compileAllDisplays(NodeList nodes)
	throws ConfigurationException
	{
		Map<String, Display> displays = new HashMap<String, Display>();

		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Display display = new Display(nodes.item(i));
				
				displays.put(display.id, display);
			}
		}
		
		return displays;
	}
	
	/**
	 * Displays sit under the root's "displays" child; null when absent.
	 */
	public static NodeList findAllDisplays(Document document)
	{
		for (Node child = document.getDocumentElement()
				.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeName().equals("displays")) {
				return ((Element) child).getElementsByTagName(Display.getTagName());
			}
		}

		return null;
	}

/*********************************************************/
/*** Utilities *******************************************/
/*********************************************************/
	public static Integer firstBit(Node node)
	{
		if (node instanceof Element) {
			Element element = (Element)node;
			String name = node.getNodeName();
			
			if (name.equals(Relay.getTagName())) {
				for (Node child = node.getFirstChild();
						child != null; child = child.getNextSibling()) {
					if ((child instanceof Element) && (child.getNodeName().equals("connection"))) {
						for (Node grandChild = child.getFirstChild();
								grandChild != null; grandChild = grandChild.getNextSibling()) {
							if (grandChild.getNodeName().equals("throw")) {
								// A missing bitOffset attribute reads as "" and makes parseInt
								// throw NumberFormatException.
								return Integer.parseInt(((Element)grandChild).getAttribute("bitOffset"));
							}
						}
					}
				}
				
				return null;
			} else if (name.equals(Pio.getTagName()) && ! isInternal(element)) {
				for (Node child = node.getFirstChild();
						child != null; child = child.getNextSibling()) {
					if ((child instanceof Element) && (child.getNodeName().equals("bitOffset"))) {
						if (child.hasChildNodes()) {
							return Integer.parseInt(processText(child.getChildNodes()));
						}
					}
				}
				
				return null;
			} else if (name.equals(Attenuator.getTagName())) {
				for (Node child = node.getFirstChild();
						child != null; child = child.getNextSibling()) {
					if ((child instanceof Element) && (child.getNodeName().equals("maskBit"))) {
						return Integer.parseInt(((Element)child).getAttribute("physicalBitOffset"));
					}
				}
				
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns "" when the element has no name attribute.
	 */
	public static String getName(Element element)
	{
		return element.getAttribute("name");
	}
	
	/**
	 * Non-element nodes are never internal.
	 */
	public static boolean isInternal(Node node)
	{
		if ((node instanceof Element) && isInternal((Element)node)) {
			return true;
		}
		return false;
	}
	
	public static boolean isInternal(Element element)
	{
		// Exact, case-sensitive match on class="internal".
		return element.getAttribute("class").equals("internal");
	}
	
	public static boolean isInternal(Relay relay)
	{
		if ((relay.clas != null) && relay.clas.equals("internal")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case and never throws, so a
	 * missing or other value reads as not hidden.
	 */
	public static boolean isHidden(Element element)
	{
		String attr = element.getAttribute("hidden");

		boolean hidden = false;

		try {
			hidden = Boolean.parseBoolean(attr);
		} catch (NumberFormatException e) {
			
		}
		
		return hidden;
	}
	
	public static void setHidden(Element element, boolean value)
	{
		element.setAttribute("hidden", Boolean.toString(value));
	}
	
	public static boolean isConfiguration(Node node) {
		return isConfiguration((Element)node);	
	}
	
	/**
	 * Unlike isHidden this needs exactly "true" in lower case; "True" reads as false.
	 */
	public static boolean isConfiguration(Element element) {
		return element.getAttribute("isConfiguration").equals("true");
	}
	
	/**
	 * Joins only the direct TEXT_NODE children and trims the result, so nested elements and CDATA
	 * sections are ignored and an empty list gives "".
	 */
	public static String processText(NodeList nodeList)
	{
		StringBuilder builder = new StringBuilder();
		
		int length = nodeList.getLength();
		
		for (int i = 0; i < length; i++) {
			Node node = nodeList.item(i);
			
			if (node.getNodeType() == Node.TEXT_NODE) {
				builder.append(node.getNodeValue());
			}
		}
		
		return builder.toString().trim();
	}
	
	/**
	 * Does nothing when both nodes are the same or oldNode has no parent. newNode must come from
	 * the same document, which callers ensure by building it with toNode(document).
	 */
	public static void replaceNode(Node newNode, Node oldNode)
	{
        if (oldNode != newNode) {
            Node parent = oldNode.getParentNode();
            
            if (parent != null) {
            	parent.replaceChild(newNode, oldNode);
            }
        }
	}
	
	/**
	 * With a null target, looks for the first element with this tag anywhere in the document, not
	 * only among the root's children, and creates it under the root when there is none. The node
	 * is then added under that section, which is returned.
	 */
	public static Node addToElement(Document document, String name,
			Node target, Node node)
	{
		if (target == null) {
			NodeList nodeList = document.getElementsByTagName(name);
			
			if (nodeList.getLength() > 0) {
				target = nodeList.item(0);
			} else {
				target = document.createElement(name);
				
				Element element = document.getDocumentElement();
				
				add(document, element, target);  
			}
		}
		
		add(document, target, node);
		
		return target;
	}
	
	/**
	 * Keeps one element per block: a new section receives "\n", the node and "\n"; on the next add
	 * the trailing "\n" becomes "\n\n", so the children are separated by a blank line.
	 */
	public static void add(Document document, Node target, Node node)
	{
		Node child = target.getLastChild();
		
		// Whatever text was last, including any indentation, is replaced by exactly two newlines.
		if (child instanceof Text) {
			((Text)child).setData("\n\n");
		} else {
			target.appendChild(newline(document));
		}
		
		target.appendChild(node);
		target.appendChild(newline(document));
	}
	
	/**
	 * Removes every text sibling right after the node before the node itself, so the newline that
	 * add placed after it goes as well; a null node does nothing.
	 */
	public static void remove(Node node)
	{
		if (node != null) {
			Node parent = node.getParentNode();
			Node sibling;
			
			while ((sibling = node.getNextSibling()) instanceof Text) {
				parent.removeChild(sibling);
			}
			
			parent.removeChild(node);
		}
	}
	
	public static Text newline(Document document)
	{
		return document.createTextNode("\n");
	}
	
	/**
	 * States of the document-order walks: which device, pio or channel context the last element
	 * opened, and whether the next text node is a throw, common, bit or channel value.
	 */
	private enum TraversalState {
		IN_CHANNEL,
		IN_RELAY,
		IN_RELAY_THROW,
		IN_RELAY_COMMON,
		IN_PIO,
		IN_PIO_BIT,
		IN_ATTENUATOR,
	}
	
	/**
	 * Lists the names of items in the document that refer to the given channel definition,
	 * channel, relay definition, attenuator definition or display; any other kind of node gives
	 * null.
	 */
	public static Collection<String> findReferences(Document document, Node referenced)
	throws ConfigurationException
	{
		ChannelDefinition channelDefinition = null;
		Channel channel = null;
		RelayDefinition relayDefinition = null;
		AttenuatorDefinition attenuatorDefinition = null;
		Display display = null;
		
		if (referenced.getNodeName().equals(ChannelDefinition.getTagName())) {
			channelDefinition = new ChannelDefinition(referenced);
		} else if (referenced.getNodeName().equals(Channel.getTagName())) {
			channel = new Channel(referenced);
		} else if (referenced.getNodeName().equals(RelayDefinition.getTagName())) {
			relayDefinition = new RelayDefinition(referenced);
		} else if (referenced.getNodeName().equals(AttenuatorDefinition.getTagName())) {
			attenuatorDefinition = new AttenuatorDefinition(referenced);
		} else if (referenced.getNodeName().equals(Display.getTagName())) {
			display = new Display(referenced);
		} else {
			return null;
		}
		
		String currentKey = null;
		Collection<String> references = new ArrayList<String>();		
		TraversalState state = null;
		
		// SHOW_ELEMENT | SHOW_TEXT visits elements and text nodes in document order and skips
		// comments; the cast needs a DOM that supports the Traversal module.
		NodeIterator iterator = ((DocumentTraversal)document).createNodeIterator(
				document.getDocumentElement(), NodeFilter.SHOW_ELEMENT
						| NodeFilter.SHOW_TEXT, null, true);
		
		for (Node node = iterator.nextNode(); node != null; node = iterator.nextNode()) {
			// State defaults to null for each node, so an element that matches no rule ends the
			// current context unless a branch carries the state on.
			TraversalState nextState = null;

			if (node instanceof Element) {
				Element element = (Element)node;
				String name = element.getTagName();

				// For a channel, the key becomes its channelDefinitionID; the channel's own text,
				// its name, follows and is recorded when the key matches the wanted definition.
				if (name.equals(Channel.getTagName())) {
					currentKey = element.getAttribute("channelDefinitionID");
					nextState = TraversalState.IN_CHANNEL;
				} else if ((name.equals(Relay.getTagName()) && ! isInternal(element)) || name.equals(PassiveDevice.getTagName())) {
					currentKey = element.getAttribute("name");
					
					if (relayDefinition != null) {
						if (element.getAttribute("relayDefinitionID").equals(relayDefinition.id)) {
							references.add(currentKey);
						}
					}
					
					if (display != null) {
						if (element.getAttribute("displayID").equals(display.id)) {
							references.add(currentKey);
						}
					}
					
					nextState = TraversalState.IN_RELAY;
				} else if ((name.equals(Pio.getTagName())) && ! isInternal(element)){
					
					if (display != null) {
						if (element.getAttribute("displayID").equals(display.id)) {
							references.add(element.getAttribute("name"));
						}
					}
				} else if (name.equals(Attenuator.getTagName())) {
					currentKey = element.getAttribute("name");
					
					if (attenuatorDefinition != null) {
						if (element.getAttribute("attenuatorDefinitionID").equals(attenuatorDefinition.id)) {
							references.add(element.getAttribute("name"));
						}
					}
					
					if (display != null) {
						if (element.getAttribute("displayID").equals(display.id)) {
							references.add(element.getAttribute("name"));
						}
					}
					
					// Attenuators use the relay state too, so a channel named inside their throw
					// or common text is found the same way.
					nextState = TraversalState.IN_RELAY;
				} else if (state == TraversalState.IN_RELAY) {
					if (name.equals("throw")) {
						nextState = TraversalState.IN_RELAY_THROW;
					} else if (name.equals("common")) {
						nextState = TraversalState.IN_RELAY_COMMON;
					} else {
						nextState = state;
					}
				}
			} else if (node instanceof Text) {
				String text = node.getNodeValue().trim();
				
				if (text.isEmpty()) {
					nextState = state;
				}
				
				if (state == TraversalState.IN_CHANNEL) {
					if (channelDefinition != null) {
						if (currentKey.equals(channelDefinition.id)) {
							references.add(text);
						}
					}
				} else if (state == TraversalState.IN_RELAY_THROW) {
					// After one throw or common value, control goes back to the device, so a
					// device that uses the channel in several throws is listed once per throw;
					// removeMultipleReferences can remove the repeats.
					nextState = TraversalState.IN_RELAY;
					
					if (channel != null) {
						if (text.equals(channel.name)) {
						   references.add(currentKey);
						}
					}
				} else if (state == TraversalState.IN_RELAY_COMMON) {
					nextState = TraversalState.IN_RELAY;
					
					if (channel != null) {
						if (text.equals(channel.name)) {
						   references.add(currentKey);
						}
					}
				} else {
					nextState = state;
				}
			}
			
			state = nextState;
		}
		
		return references;
		
	}
	
	/**
	 * Returns a hidden copy named name, in which each common and throw keeps its original channel
	 * as pinName and points at name_pin; a null relay gives null.
	 */
	public static Relay getRelayOutDevice(Relay relay, String name) {
		Relay newrelay = null;
		if (relay != null) {
			newrelay = new Relay(relay);
			
			newrelay.name = new String(name);
			newrelay.hidden = true;
			// New ArrayLists replace the copy's connection and throw collections.
			Collection<Relay.Connection> connections = new ArrayList<Relay.Connection>(); 
			for (Relay.Connection connection : newrelay.connections) {
				connection.pinName = connection.channel;
				connection.channel = defaultChannelName(name, connection.pinName);
				Collection<Relay.Throw> thros = new ArrayList<Relay.Throw>();
				for (Relay.Throw thro : connection.thros) {
					thro.pinName = thro.channel;
					thro.channel = defaultChannelName(name, thro.pinName);
					thros.add(thro);
				}
				connection.thros = thros;
				connections.add(connection);
			}
			newrelay.connections = connections;
		}
		return newrelay;
	}

	/**
	 * Returns the sorted set of channel text names. The document needs a channels section, since
	 * the list is used directly.
	 */
	public static Set<String> getListOfChannels(Document doc)
			throws ConfigurationException {
		Set<String> c = new TreeSet<String>();

		NodeList channels = Configurations.findAllChannels(doc);
		for (int i = 0; i < channels.getLength(); i++) {
			Node channel = channels.item(i);
			c.add(Configurations.parseChannelName(channel));
		}

		return c;
	}

	/**
	 * Lists, as device_pin names, each pin of a relay, attenuator relay or passive device whose
	 * common or throw is wired to this channel's name.
	 */
	public static Set<String> getChannelConnections(Document document,
			Channel channel) {
		HashSet<String> channelConnections = new HashSet<String>();
		try {
			List<NodeList> nodes = Configurations
					.findAllDevicesWithChannels(document);

			for (NodeList nodeList : nodes) {
				if (nodeList != null) {
					for (int j = 0; j < nodeList.getLength(); j++) {
						// The tag of each element decides how it is parsed, whichever list it came
						// from.
						if (((Element) nodeList.item(j)).getTagName().equals(
								Relay.getTagName())) {
							Node node = nodeList.item(j);
							// Internal relays are skipped, so generated drive-line relays never
							// count as connections.
							if ((node instanceof Element)
									&& !isInternal((Element) node)) {
								Relay relay = new Relay(node);
								for (Relay.Connection connection : relay.connections) {
									String common = connection.channel;
									for (Relay.Throw thro : connection.thros) {
										String th = thro.channel;
										// For plain relays any common/throw pair that involves
										// "OC" is ignored; attenuator and passive device pairs
										// have no such filter.
										if (!common.equals("OC") && !th.equals("OC")) {
											// The checks run inside the throw loop, so a
											// connection with no throws adds nothing, even for its
											// common.
											if (common.equals(channel.name)) {
												channelConnections
														.add(Configurations
																.defaultChannelName(
																		relay.name,
																		connection.pinName));
											}
											if (th.equals(channel.name)) {
												channelConnections
														.add(Configurations
																.defaultChannelName(
																		relay.name,
																		thro.pinName));
											}
										}

									}
								}
							}
						} else if (((Element) nodeList.item(j)).getTagName()
								.equals(Attenuator.getTagName())) {
							Attenuator attenuator = new Attenuator(
									nodeList.item(j));
							if (attenuator.relay != null) {
								for (Relay.Connection connection : attenuator.relay.connections) {
									String common = connection.channel;
									for (Relay.Throw thro : connection.thros) {
										String th = thro.channel;
										if (common.equals(channel.name)) {
											channelConnections
													.add(Configurations
															.defaultChannelName(
																	attenuator.name,
																	connection.pinName));
										}
										if (th.equals(channel.name)) {
											channelConnections
													.add(Configurations
															.defaultChannelName(
																	attenuator.name,
																	thro.pinName));
										}

									}
								}
							}
						} else if (((Element) nodeList.item(j)).getTagName()
								.equals(PassiveDevice.getTagName())) {
							PassiveDevice passiveDevice = new PassiveDevice(
									nodeList.item(j));
							for (Relay.Connection connection : passiveDevice.connections) {
								String common = connection.channel;
								for (Relay.Throw thro : connection.thros) {
									String th = thro.channel;
									if (common.equals(channel.name)) {
										channelConnections
												.add(Configurations
														.defaultChannelName(
																passiveDevice.name,
																connection.pinName));
									}
									if (th.equals(channel.name)) {
										channelConnections
												.add(Configurations
														.defaultChannelName(
																passiveDevice.name,
																thro.pinName));
									}

								}
							}
						}
					}
				}

			}

		} catch (ConfigurationException e) {
		}
		return channelConnections;
	}

	/**
	 * For each channel, weighs the device pins being edited that select it (wireCounter) against
	 * its existing connections elsewhere (size), rejects overuse, and marks the channel as a
	 * configuration channel when the total comes to exactly two endpoints.
	 */
	public static void checkDeviceConnections(String name,
			TreeMap<String, Pin> pins, Document document)
			throws ConfigurationException {
		Set<String> channels = Configurations.getListOfChannels(document);

		for (String channel : channels) {
			int wireCounter = 0;
			Node oldNode = Configurations.findChannel(document, channel);
			Channel channelObject = new Channel(oldNode);
			Set<String> channelConnections = Configurations
					.getChannelConnections(document, channelObject);
			int size = channelConnections.size();
			for (Pin pin : pins.values()) {
				// Counts the pins whose channel combo box currently selects this channel.
				if (channel.equals(pin.getChannelsComboBox()
						.getSelectedItem())) {
					wireCounter++;
				}
				// Connections named after this device's own pins (name_pin) are subtracted, so
				// size counts only connections from other devices.
				for (String channelConnection : channelConnections) {
					if (channelConnection.equals(Configurations
							.defaultChannelName(name, pin.getPinName()))) {
						size--;
					}
				}

			}
			// A channel chosen by two or more pins here, while also wired elsewhere, is rejected.
			if (wireCounter > 1 && size > 0) {
				throw new ConfigurationException("Wire " + channel
						+ " is being used by " + channelConnections
						+ "\n and more than once in this device");
			}
			if (wireCounter > 2) {
				throw new ConfigurationException("Wire " + channel
						+ " has been chosen more than twice");
			}
			// Exactly two endpoints in total, 1+1, 2+0 or 0+2, make the channel a configuration
			// channel; with W1 wired to K2_NO elsewhere and one pin here selecting it, W1 is
			// marked. The node is only rewritten when the flag changes.
			if ((wireCounter == 1 && size == 1)
					|| (wireCounter == 2 && size == 0)
					|| (wireCounter == 0 && size == 2)) {
				if (channelObject.isConfiguration == false) {
					channelObject.isConfiguration = true;
					replaceNode(channelObject.toNode(document), oldNode);
				}
			} else {
				// Any other count clears the flag and always rewrites the channel node. A channel
				// earlier in the loop stays updated if a later one throws.
				channelObject.isConfiguration = false;
				replaceNode(channelObject.toNode(document), oldNode);
			}
		}
	}

	/**
	 * Selects channelName in the pin's combo box. If the box then holds some other item, the
	 * default deviceName_pinName is selected instead. pinName must be a key in pins.
	 */
	public static void setName(TreeMap<String, Pin> pins, String pinName,
			String channelName, String deviceName) {
		pins.get(pinName).getChannelsComboBox().setSelectedItem(channelName);
		if (!channelName.equals((String) pins.get(pinName).getChannelsComboBox()
				.getSelectedItem())) {
			
			pins.get(pinName)
					.getChannelsComboBox()
					.setSelectedItem(
							Configurations.defaultChannelName(deviceName,
									pinName));
		}
	}

	/**
	 * Returns new Pin objects for the common pin and each visible throw pin not already in pins;
	 * the map itself is not changed.
	 */
	public static List<Pin> addPins(TreeMap<String, Pin> pins,
			Relay.Connection connection) {
		List<Pin> newPins = new ArrayList<Pin>();

		if (!pins.containsKey(connection.pinName)) {
			newPins.add(new Pin(connection.pinName));
		}
		for (Relay.Throw thro : connection.thros) {
			if (!thro.hidden && !pins.containsKey(thro.pinName)) {
				newPins.add(new Pin(thro.pinName, thro.type));
			}
		}

		return newPins;
	}
	
	/**
	 * Collects every bit the document already uses: throw bitOffset and complementOffset and
	 * latchingReset bitOffset in external relays, each pio's bitOffset text, and each attenuator
	 * maskBit's physicalBitOffset.
	 */
	public static Collection<Integer> usedBits(Document document) {
		TraversalState state = null;
		Set<Integer> usedBits = new HashSet<Integer>();

		NodeIterator iterator = ((DocumentTraversal) document)
				.createNodeIterator(document.getDocumentElement(),
						NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, null,
						true);

		for (Node node = iterator.nextNode(); node != null; node = iterator
				.nextNode()) {
			String bit = null;
			String complementBit = null;
			TraversalState nextState = null;

			if (node instanceof Element) {
				Element element = (Element) node;
				String name = element.getTagName();

				if (name.equals(Relay.getTagName())) {
					// Internal relays start no state, so their throws are not read.
					if (!isInternal(element)) {
						nextState = TraversalState.IN_RELAY;
					}
				} else if (name.equals(Pio.getTagName())) {
					nextState = TraversalState.IN_PIO;
				} else if (name.equals(Attenuator.getTagName())) {
					nextState = TraversalState.IN_ATTENUATOR;
				} else if (state == TraversalState.IN_RELAY) {
					// Inside a relay only throw, latchingReset, throwsAreMutuallyExclusive,
					// connection and common keep the context; any other element ends it.
					if (name.equals("throw")) {
						nextState = state;
						bit = element.getAttribute("bitOffset");
						complementBit = element.getAttribute("complementOffset");
					} else if (name.equals("latchingReset")) {
						nextState = state;
						bit = element.getAttribute("bitOffset");
					} else if (name.equals("throwsAreMutuallyExclusive")
							|| name.equals("connection")
							|| name.equals("common")) {
						nextState = state;
					}
				} else if (state == TraversalState.IN_PIO) {
					// A pio's bitOffset element marks the next non-blank text as the bit value,
					// and the state then goes back to the pio.
					if (name.equals("bitOffset")) {
						nextState = TraversalState.IN_PIO_BIT;
					}
				} else if (state == TraversalState.IN_ATTENUATOR) {
					if (name.equals("maskBit")) {
						nextState = state;

						bit = element.getAttribute("physicalBitOffset");
					}
				}
			} else if (node instanceof Text) {
				String text = node.getNodeValue().trim();

				if (text.isEmpty()) {
					nextState = state;
				} else if (state == TraversalState.IN_PIO_BIT) {
					nextState = TraversalState.IN_PIO;
					bit = text;
				} else {
					nextState = state;
				}
			}

			if (bit != null) {
				// bitOffset is added before the complement is parsed, so a missing
				// complementOffset ("" which fails parseInt) still records the main bit; text that
				// is not a number is ignored.
				try {
					usedBits.add(Integer.parseInt(bit));

					if (complementBit != null) {
						usedBits.add(Integer.parseInt(complementBit));
					}
				} catch (NumberFormatException e) {
				}
			}

			state = nextState;
		}

		return usedBits;
	}
	
	/**
	 * Replaces in place every channel text and every relay throw or common text that equals find
	 * after trimming; the whole node value becomes replace, which drops any spaces around it.
	 */
	public static void findAndReplaceChannelName(Document document,
			String find, String replace) {
		TraversalState state = null;

		NodeIterator iterator = ((DocumentTraversal) document)
				.createNodeIterator(document.getDocumentElement(),
						NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT, null,
						true);

		for (Node node = iterator.nextNode(); node != null; node = iterator
				.nextNode()) {
			TraversalState nextState = null;

			if (node instanceof Element) {
				Element element = (Element) node;
				String name = element.getTagName();

				if (name.equals(Channel.getTagName())) {
					nextState = TraversalState.IN_CHANNEL;
				} else if (name.equals(Relay.getTagName())) {
					nextState = TraversalState.IN_RELAY;
				} else if (state == TraversalState.IN_RELAY) {
					if (name.equals("throw")) {
						nextState = TraversalState.IN_RELAY_THROW;
					} else if (name.equals("common")) {
						nextState = TraversalState.IN_RELAY_COMMON;
					} else if (name.equals("latchingReset")
							|| name.equals("throwsAreMutuallyExclusive")
							|| name.equals("connection")) {
						nextState = state;
					}
				}
			} else if (node instanceof Text) {
				String text = node.getNodeValue().trim();

				if (text.isEmpty()) {
					nextState = state;
				} else if ((state == TraversalState.IN_CHANNEL)
						|| (state == TraversalState.IN_RELAY_THROW)
						|| (state == TraversalState.IN_RELAY_COMMON)) {
					// After a match the state moves to the relay context, which lets text of later
					// throw or common elements in the same relay be checked.
					nextState = TraversalState.IN_RELAY;

					if (text.equals(find)) {
						node.setNodeValue(replace);
					}
				} else {
					nextState = state;
				}
			}

			state = nextState;
		}
	}

	/**
	 * Throws ConfigurationException with a message that names the element kind when name is null,
	 * empty, or not a letter followed by letters, digits or underscores; "CH_1" passes, while
	 * "1CH" and "CH-1" fail.
	 */
	public static void iviCompliantRepCapName(
			String element, String name
	)throws ConfigurationException
	{
		String desc = "Valid identifiers may contain only the following characters: "
				+ "a-z, A-Z, 0-9, and _ (underscore).";

		if (name == null) {
			throw new ConfigurationException("Identifier for a '"
					+ element + "' element is null. " + desc);
		}
		
		if (name.isEmpty()) {
			throw new ConfigurationException("Identifier for a '"
					+ element + "' element is empty. " + desc);
		}

		// A letter first, followed by letters, digits or underscores
		Pattern pattern = Pattern.compile("[a-zA-Z][a-zA-Z_0-9]*");
		// this next line uses the pattern to confirm whether the name
		// matches the pattern
		if (!pattern.matcher(name).matches()) {
			throw new ConfigurationException("Identifier '"
					+ name + "' for a '" + element
					+ "' element is not valid. " + desc);
		}
	}
	
}
