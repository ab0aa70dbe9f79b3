package ex.swing;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * A table with column tool tips whose cells can have editors of their own.
 * A cell without one is edited by its column's editor.
 */
public class CellEditTable extends ColumnTooltipTable {
	private static final long serialVersionUID = -1L;

	/**
	 * The editors of single cells, by row and column of the model.
	 */
	public static class CellEditorModel {
		private final Map<Long, TableCellEditor> editors = new HashMap<Long, TableCellEditor>();

		public void addEditor(int row, int column, TableCellEditor editor) {
			editors.put(key(row, column), editor);
		}

		/**
		 * Gives the editor of a cell, or null if the cell has none.
		 */
		TableCellEditor getEditor(int row, int column) {
			return editors.get(key(row, column));
		}

		private static Long key(int row, int column) {
			return ((long) row << 32) | (column & 0xFFFFFFFFL);
		}
	}

	private CellEditorModel rowEditorModel = null;

	public CellEditTable(TableModel model) {
		super();
		setModel(model);
	}

	/**
	 * Sets the editors of single cells; null leaves every cell to its column's
	 * editor.
	 */
	public void setRowEditorModel(CellEditorModel model) {
		rowEditorModel = model;
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		if (rowEditorModel != null) {
			TableCellEditor editor = rowEditorModel.getEditor(convertRowIndexToModel(row),
					convertColumnIndexToModel(column));
			if (editor != null) {
				return editor;
			}
		}
		return super.getCellEditor(row, column);
	}
}
