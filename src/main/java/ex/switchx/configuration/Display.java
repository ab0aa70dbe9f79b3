package ex.switchx.configuration;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the model for a display: its images and the regions
 * mapped on them.
 */
public class Display {
	
	/**
	 * Region container.
	 * Maps an area of a display image.
	 * <br>
	 * The default constructor initializes the region with default values
	 * to be used when not specified.
	 */
	public static class Region {
		/** Default "no color" name */
		public static String NO_COLOR_NAME = "none";
		/** Mask of the alpha channel, stripped from parsed colors */
		public static int ALPHA_COLOR_MASK = 0xff000000;
		// general purposes
		/** x */
		public double x;
		/** y */
		public double y;
		/** width in display displacement */
		public double width;
		/** height in display displacement */
		public double height;
		/** size in display displacement */
		public double size;
		/** if should be flipped */
		public boolean flip;
		/** if should be occluded */
		public boolean occlude;
		/** Alignment of the region contents */
		public static enum Justify { 
			/** align left or top */
			start,
			/** align right or bottom */
		    end,
		    /** center */
		    center }; 
		/** Define how the region contents will be sized and
		 * aligned horizontally within the region 
		 * @see Justify */
		public Justify halign;
		/** Define how the region contents will be sized and
		 * aligned vertically within the region
		 * @see Justify */		
		public Justify valign;
		/** Shapes used on displays */
		public static enum Shape {
			/** ellipse */
			ellipse,
			/** rectangle */
			rectangle,
		    /** line */
		    line };
		/** Shape of this Region */  
		public Shape shape;
		// colors
		/** if should not be colored when activated */
		public boolean noActiveColor;
		/** color when the Region is activated */
		public int activeColor;
		/** if should not be colored when inactivated */
		public boolean noInactiveColor;		
		/** color when the Region is inactivated */ 
		public int inactiveColor;
		/** if should not be colored when indicated */
		public boolean noIndicatedColor;
		/** color when the Region is indicated */
		public int indicatedColor;
		/** if should not be colored when faulty */ 
	    public boolean noFaultyColor;	    
		/** color when the Region is faulty */
	    public int faultyColor;
		/** if should not be colored */
		public boolean noFillColor;
		/** Fill color when none of the color above are specified */
		public int fillColor;

		// constructors
		/** constructor - sets the default values */
		public Region() {
			x = 0.0;
			y = 0.0;
			width = 0.0;
			height = 0.0;
			size = 0.0;
			flip = false;
			occlude = false;
			halign = Justify.start;
			valign = Justify.start;
			shape = Shape.ellipse;
			noActiveColor = false;
			// As an int, 0xffffffff is -1, so toString shows these defaults as "-". Parsed colors
			// have the alpha byte cleared and are never negative.
			activeColor = 0xffffffff;
			noInactiveColor = false;
			inactiveColor = 0xffffffff;
			noIndicatedColor = false;
			indicatedColor = 0xffffffff;
			noFaultyColor = false;
			faultyColor = 0xffffffff;
			noFillColor = false;
			fillColor = 0xffffffff;
		}
		
		/** constructor - copies relevant fields */
		public Region(Region other) {
			// Note: should be kept in sync
			this(
				other.x,
				other.y,
				other.width,
				other.height,
				other.size,
				other.flip,
				other.occlude,
				other.halign,
				other.valign,
				other.shape,
				other.noActiveColor,
				other.activeColor,
				other.noInactiveColor,
				other.inactiveColor,
				other.noIndicatedColor,
				other.indicatedColor,
				other.noFaultyColor,
				other.faultyColor,
				other.noFillColor,
				other.fillColor);
		} // constructor

		/** constructor */
		public Region(double x, double y, double width, double height, 
			double size, boolean flip, boolean occlude, 
			Justify halign, Justify valign, Shape shape, 
			boolean noActiveColor, int activeColor, 
			boolean noInactiveColor, int inactiveColor, 
			boolean noIndicatedColor, int indicatedColor, 
			boolean noFaultyColor, int faultyColor, 
			boolean noFillColor, int fillColor) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.size = size;
			this.flip = flip;
			this.occlude = occlude;
			this.halign = halign;
			this.valign = valign;
			this.shape = shape;
			this.noActiveColor = noActiveColor;
			this.activeColor = activeColor;
			this.noInactiveColor = noInactiveColor;
			this.inactiveColor = inactiveColor;
			this.noIndicatedColor = noIndicatedColor;
			this.indicatedColor = indicatedColor;
			this.noFaultyColor = noFaultyColor;
			this.faultyColor = faultyColor;
			this.noFillColor = noFillColor;
			this.fillColor = fillColor;
		} // constructor
				
		/** constructor - uses the node attributes to set an
		 * instance of this type */
		public Region(Node regionNode) throws ConfigurationException {
			this();
			set(this, regionNode);
		} // constructor

		/** Sets the internal region with new regionNode data.
		 * Only the attributes included in the XML file 
		 * will be used to set. No child node data is used */
		public void set(Node regionNode) throws ConfigurationException {
			set(this, regionNode);
		} // set

		/** Sets the regions attributes specified in the regionNode. */
		public static void set(Region region, Node regionNode) throws ConfigurationException {
			// Only attributes that are present and non-empty are applied. The rest keep the
			// region's current values, which is how a copy of the default region is specialised.
			// When reached from Region(Node), the Region() defaults are applied first, so unset
			// fields keep those defaults.
			String nodeName = regionNode.getNodeName();
			if (nodeName.equals(getTagName())) {
				Element regionElement = (Element) regionNode;
	  			String keyValue = null;
	  			// set each parameter
	  			//
	  			// x - optional
				keyValue = regionElement.getAttribute("x");
				// Under DOM rules an absent attribute reads as an empty string. A malformed number
				// throws NumberFormatException, which leaves this method as is rather than as a
				// ConfigurationException.
				if ( !keyValue.isEmpty() ) {
					region.x = Double.parseDouble(keyValue);
				}
	  			// y - optional
				keyValue = regionElement.getAttribute("y");
				if ( !keyValue.isEmpty() ) {
					region.y = Double.parseDouble(keyValue);
				}
	  			// width - optional
				keyValue = regionElement.getAttribute("width");
				if ( !keyValue.isEmpty() ) {
					region.width = Double.parseDouble(keyValue);
				}
	  			// height - optional
				keyValue = regionElement.getAttribute("height");
				if ( !keyValue.isEmpty() ) {
					region.height = Double.parseDouble(keyValue);
				}
	  			// size - optional
				keyValue = regionElement.getAttribute("size");
				if ( !keyValue.isEmpty() ) {
					region.size = Double.parseDouble(keyValue);
				}
	  			// flip - optional
				keyValue = regionElement.getAttribute("flip");
				if ( !keyValue.isEmpty() ) {
					// Any text other than "true", in any letter case, gives false; for example
					// "yes" gives false.
					region.flip = Boolean.parseBoolean(keyValue);
				}
	  			// occlude - optional
				keyValue = regionElement.getAttribute("occlude");
				if ( !keyValue.isEmpty() ) {
					region.occlude = Boolean.parseBoolean(keyValue);
				}
	  			// halign - optional
				keyValue = regionElement.getAttribute("halign");
				if ( !keyValue.isEmpty() ) {
					// Enum names are matched case-sensitively. "center" works, but "Center" throws
					// IllegalArgumentException.
					region.halign = Justify.valueOf(keyValue); 
				}
	  			// valign - optional
				keyValue = regionElement.getAttribute("valign");
				if ( !keyValue.isEmpty() ) {
					region.valign = Justify.valueOf(keyValue); 
				}
	  			// shape - optional
				keyValue = regionElement.getAttribute("shape");
				if ( !keyValue.isEmpty() ) {
					region.shape = Shape.valueOf(keyValue); 
				}
				// activeColor - optional
				keyValue = regionElement.getAttribute("activeColor");
				if ( !keyValue.isEmpty() ) {
					// "none" sets the flag but leaves activeColor untouched, and nothing here ever
					// clears the flag. A region copied from a default that said "none" therefore
					// keeps the flag even when it gives a color. Integer.decode takes "0x", "#", a
					// leading 0 for octal, and a sign. For example, "#7fff0000" decodes to
					// 0x7fff0000, and the mask leaves 0x00ff0000. A value above 0x7fffffff, such
					// as "0xff00ff00", throws NumberFormatException.
					if ( keyValue.equals(NO_COLOR_NAME) )
						region.noActiveColor = true;
					else
						region.activeColor = (Integer.decode(keyValue) & ~ALPHA_COLOR_MASK);
				}
				// inactiveColor - optional
				keyValue = regionElement.getAttribute("inactiveColor");
				if ( !keyValue.isEmpty() ) {
					if ( keyValue.equals(NO_COLOR_NAME) )
						region.noInactiveColor = true;
					else
						region.inactiveColor = (Integer.decode(keyValue) & ~ALPHA_COLOR_MASK);
				}
				// indicatedColor - optional
				keyValue = regionElement.getAttribute("indicatedColor");
				if ( !keyValue.isEmpty() ) {
					if ( keyValue.equals(NO_COLOR_NAME) )
						region.noIndicatedColor = true;
					else
						region.indicatedColor = (Integer.decode(keyValue) & ~ALPHA_COLOR_MASK);
				}
				// faultyColor - optional
				keyValue = regionElement.getAttribute("faultyColor");
				if ( !keyValue.isEmpty() ) {
					if ( keyValue.equals(NO_COLOR_NAME) )
						region.noFaultyColor = true;
					else
						region.faultyColor = (Integer.decode(keyValue) & ~ALPHA_COLOR_MASK);
				}
				// fillColor - optional
				keyValue = regionElement.getAttribute("fillColor");
				if ( !keyValue.isEmpty() ) {
					if ( keyValue.equals(NO_COLOR_NAME) )
						region.noFillColor = true;
					else
						region.fillColor = (Integer.decode(keyValue) & ~ALPHA_COLOR_MASK);
				}
			}
			else {
				throw new ConfigurationException("failed to compile a region from '" + regionNode.getNodeName() + "' node");
			}
		} // set

		/** returns the tag name associated to this node */
		public static String getTagName() {
			return "map";
		} // getTagName		

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Negative colors print as "-". Only values not parsed from XML can be negative, such
			// as the 0xffffffff defaults or values set through the fields or constructors.
			return "[Region x:" + x + ",y:" + y + ",width:" + width + ",height:" + height + ",size:" + size + ",flip:" + flip + 
				",halign:" + halign + ",valign:" + valign + ",shape:" + shape +
				",noActiveColor: " + noActiveColor + ",activeColor: " + (activeColor < 0 ? "-" : Integer.toHexString(activeColor)) +
				",noInactiveColor: " + noInactiveColor + ",inactiveColor:" + (inactiveColor < 0 ? "-" : Integer.toHexString(inactiveColor)) +
				",noIndicatedColor: " + noIndicatedColor + ",indicatedColor:" + (indicatedColor < 0 ? "-" : Integer.toHexString(indicatedColor)) +
				",noFaultyColor: " + noFaultyColor + ",faultyColor:" + (faultyColor < 0 ? "-" : Integer.toHexString(faultyColor)) +
				",noFillColor: " + noFillColor + ",fillColor:" + (fillColor < 0 ? "-" : Integer.toHexString(fillColor)) +
				"]";
		} // toString	
	} // Region
	
	/** Display identifier */
	public String id = null;

	/** rdb identifier */
	public static String RDB_ID = "rdb";
	/** diagram identifier */
	public static String DIAGRAM_ID = "diagram";

	/** Each image has an identifier and a file */
	public Map<String,String> images = new HashMap<String,String>();

	/** Each display region is mapped to its own identifier */
	public Map<String, Region> regions = new HashMap<String, Region>();

	// The default region: a map element without id updates it, and every
	// region defined with an id starts as a copy of it.
	private Region region = new Region();
	
	/** constructor */
	public Display(Node displayNode) throws ConfigurationException {
		String nodeName = displayNode.getNodeName();
		// Only a node named display is accepted. Any other name throws ConfigurationException.
		if (nodeName.equals(getTagName())) {
			Element displayElement = (Element) displayNode;
			
			// set the general attributes
			String keyValue;
			// id
			id = displayElement.getAttribute("id");
			// assign the child nodes			
			for (Node node = displayNode.getFirstChild(); (node != null); node = node.getNextSibling()) {
				String name = node.getNodeName();
				// Only elements can match these names, because text and comment nodes are named
				// "#text" and "#comment"; other children are skipped. An image id repeated later
				// replaces the earlier source, and a missing id is stored under "".
				if (name.equals("image")) {
					displayElement = (Element) node;
					// The Image ID (from <image id=""/>)
					keyValue = displayElement.getAttribute("id");
					// The Image file (from <image source=""/>)
					String imageFile = displayElement.getAttribute("source");
					images.put(keyValue, imageFile);
				} else if (name.equals(Region.getTagName())) {
					displayElement = (Element) node;
					// The Region ID (from <map id=""/>)
					String regionID = displayElement.getAttribute("id");
					// A map with an id copies the default region as it stands at this point in the
					// document. A default map placed later has no effect on it.
					if ( !regionID.isEmpty() ) {
						// start from a copy of the default region
						Region newGroup = new Region(region);
						newGroup.set(node);
						// A repeated region id replaces the earlier region outright. Its
						// attributes are not merged.
						regions.put(regionID, newGroup);						
					}
					else {
						// update the default region
						region.set(node);
					}
				} // region group				
			} // for each child node
		} // for displayNode
		else {
			throw new ConfigurationException("failed to compile a display from '" + displayNode.getNodeName() + "' node");
		}
	} // constructor
	
	/** returns the tag name attributed to this class */
	public static String getTagName() {
		return "display";
	} 
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "[Display id:" + id + ",images:" + images + ",regions:" + regions + "]";
	}
}
