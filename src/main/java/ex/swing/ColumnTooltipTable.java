package ex.swing;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * A table whose column headers show a tool tip each.
 */
public class ColumnTooltipTable extends JTable {
	private static final long serialVersionUID = -1L;

	private String[] toolTips = null;

	/**
	 * Sets the tool tips of the columns, in model order. A column without an
	 * entry, or with a null one, has no tool tip.
	 */
	public void setToolTips(String[] toolTips) {
		this.toolTips = toolTips;
	}

	@Override
	protected JTableHeader createDefaultTableHeader() {
		return new JTableHeader(columnModel) {
			private static final long serialVersionUID = -1L;

			@Override
			public String getToolTipText(MouseEvent e) {
				int column = columnAtPoint(e.getPoint());
				if (toolTips == null || column < 0) {
					return null;
				}
				int modelColumn = convertColumnIndexToModel(column);
				return (modelColumn < toolTips.length) ? toolTips[modelColumn] : null;
			}
		};
	}
}
