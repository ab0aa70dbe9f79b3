/*
 * Shows a four-line text display in a black pane. update() writes a state/auto header, the
 * formatted reading and a limits line into a static array of lines; updateTemperature() writes the
 * temperature line there. The inner DisplayPane reads those lines on every paint.
 * updateTemperature does not repaint, so a new temperature appears at the next repaint.
 */
package ex.dmm.control;

import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * This is for the digital multimeter GUI.
 */
public class MeasurementPanel extends JPanel 
{
    public static final long serialVersionUID = -1;

	private static String DISPLAY_GROUP_NAME = "";
	
	private JTextPane displayBox = null;
	/**
	 * Static, so every instance shares it: 0 is the header, 1 the reading, 2 the temperature and 3
	 * the limits.
	 */
	private static String displayLines[] = {
		"----", "------", "----", ""
	};
	
	
	public MeasurementPanel(Sfp sfp) {
        super();

		this.setBorder(BorderFactory.createTitledBorder(DISPLAY_GROUP_NAME));

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 10; c.weighty = 10;
		add(getDisplayBox(), c);		
	}
	
	public void setAllEnabled(boolean value) {
	}
	
	public void update(DmmCore.Status status, DmmCore.BasicSettings basicSettings) {
		double reading = status.data;
		
		Dmm.VTEXDmmRangeEnum rangeVal = status.range;
		// When the status reports the internal auto-range value, the actual range from the basic
		// settings is used for formatting.
		if (rangeVal == Dmm.VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn)
			rangeVal = basicSettings.actualRange;
		displayLines[0] = "----";
		String state = "";
		if (status.state != null)
			state = status.state.toString();
		String auto = "    ";
		if (basicSettings.range == Dmm.VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn)
			auto = "AUTO";
		displayLines[0] = auto + " " + state.toUpperCase();
		
		displayLines[3] = DmmCore.decodeLimits(status.limit).toUpperCase();

		DmmCore.DigitsEnumInterface dig;
		// The digit count is computed by calling calculate on a default constant, chosen by
		// hardware revision, from aperture, power-line and option values; a null result falls back
		// to that same default.
		if (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
			dig = DmmCore.DigitsEnumB.Digits4_5.calculate(basicSettings.aperture, basicSettings.powerLine, status.option);
			if (dig == null)
				dig = DmmCore.DigitsEnumB.Digits4_5;
		} else {
			dig = DmmCore.DigitsEnumA.Digits3_5.calculate(basicSettings.aperture, basicSettings.powerLine, status.option);
			if (dig == null)
				dig = DmmCore.DigitsEnumA.Digits3_5;
		}		
		displayLines[1] = DmmCore.preciseMeasurement(reading, rangeVal, dig);
		displayBox.repaint();
	}
	
	
	public void updateTemperature(double temperature) {
		if (!Double.isNaN(temperature)) {
			String DEGREE = "\u00b0";
			// Width 4 with one decimal, so 23.456 becomes "23.5" and the line reads "23.5 °C".
			String internalTemp = String.format("%1$4.1f", temperature);		
			displayLines[2] = internalTemp+" "+DEGREE+"C";
		}
		else {
			displayLines[2] = "";
		}
	}
	
	
	private JTextPane getDisplayBox() {
		if (displayBox == null) {
			displayBox = new DisplayPane();
		}
		return displayBox;
	}
	
	
	public class DisplayPane extends JTextPane 
	{
	    public static final long serialVersionUID = -1;

		public DisplayPane() {
			super();

			setEditable(false);
			setBackground(Color.BLACK);
			setForeground(Color.WHITE);
			setMargin(new Insets(4,4,4,4));
			setBorder(null);
			setMinimumSize(new Dimension(60, 85));
			setPreferredSize(new Dimension(600, 85));
			setVisible(true);
			setName("DisplayBox");
		}

		
		/**
		 * Layout, with s = 1: the header baseline is at 5 plus the 15-point ascent. The reading is
		 * lower by the 50-point ascent plus s, and the last row is lower again by the small ascent
		 * plus s. The temperature sits at the left of that row and the limits at the right. At
		 * width 600, xm0 is 580 and the header starts at x1 = 21.
		 */
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			float lineSpacing = 1.0f;
			float leftIndent = 1.0f;
			float rightIndent = 1.0f;
			int m_scaleY = 1;
			int m_scaleX = 1;
			
			Font smallFont = new Font("Courier New", Font.PLAIN, 15);
			g.setFont(smallFont);
			FontMetrics fm_smallFont = g.getFontMetrics();
			
			int h = fm_smallFont.getAscent();
			int s = Math.max((int)(lineSpacing*m_scaleY), 1);
			int y = 5 + h;
			int xMarg = 20;

			int x1 = Math.max((int)(leftIndent*m_scaleX)+xMarg, 3);
			int x2 = Math.max((int)(rightIndent*m_scaleX)+xMarg, 3);
			int xm0 = this.getWidth() - xMarg;
			int xm1 = this.getWidth() - x2;
			
			g.setColor(new Color(0x97cd75));
			int x = xMarg;
			this.drawLine(g, displayLines[0], x1, y, xm0, xm0, fm_smallFont, 0);
			
			Font largeFont = new Font("Courier New", Font.PLAIN, 50);
			g.setFont(largeFont);
			FontMetrics fm_largeFont = g.getFontMetrics();
			
			h = fm_largeFont.getAscent();
			xm0 = this.getWidth() - xMarg;
			xm1 = this.getWidth() - x2;
			y += h + s;
			this.drawLine(g, displayLines[1], x, y, xm0, xm1, fm_largeFont, 1);
			
			g.setFont(smallFont);
			
			h = fm_smallFont.getAscent();
			xm0 = this.getWidth() - xMarg;
			xm1 = this.getWidth() - x2;
			y += h + s;
			this.drawLine(g, displayLines[2], x, y, xm0, xm0, fm_smallFont, 0);
			this.drawLine(g, displayLines[3], x, y, xm0, xm0, fm_smallFont, 2);
		}
		
		
		protected void drawLine(Graphics g, String displayStr, int x, int y, int xMax, int xLen, FontMetrics fm, 
			int alignment) 
		{
			// A line whose baseline falls within 3 px of the bottom is not drawn; because y only
			// grows, lines further down are skipped too.
			if (y > this.getHeight() - 3)
				return;
				
			int textX = displayStr.length();
			switch (alignment) {
			case 0:	
				g.drawString(displayStr, x, y);	// left justified.
				break;
			case 1:	
				// Midpoint of x..xMax minus half the text width; with x = 20, xMax = 580 and text
				// 300 px wide, the text starts at (580 + 20 - 300) / 2 = 150.
				textX = (xMax + x - fm.stringWidth(displayStr)) / 2;		// center justified.
				g.drawString(displayStr, textX, y);	
				break;
			case 2:	
				textX = xMax - fm.stringWidth(displayStr);		// right justified.
				g.drawString(displayStr, textX, y);	
				break;
			case 3:			
				while (x + fm.stringWidth(displayStr) < xMax) // fill: pad the line up to the maximum length
					displayStr += "a";
				g.drawString(displayStr, x, y);	
				break;
			default:
				break;
			}
		}
		
	}
}
