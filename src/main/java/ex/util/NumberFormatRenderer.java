package ex.util;

import java.text.NumberFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer that shows numbers through a number format, aligned
 * to the right. Other values are shown as they are.
 */
public class NumberFormatRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = -1L;

	private final NumberFormat format;

	public NumberFormatRenderer(NumberFormat format) {
		this.format = format;
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	protected void setValue(Object value) {
		if (value instanceof Number) {
			setText(format.format(value));
		} else {
			super.setValue(value);
		}
	}
}
