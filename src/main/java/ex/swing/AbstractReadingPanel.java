package ex.swing;

import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

/**
 * A table of the readings taken from a module's FIFO. Whenever update tells of
 * readings in the FIFO, up to FIFO_READ_COUNT_MAX of them are fetched on a
 * worker thread and added as rows; the Clear button empties the FIFO and the
 * table.
 */
public abstract class AbstractReadingPanel extends JPanel {
	private static final long serialVersionUID = -1L;

	/**
	 * The most readings fetched by one retrieveData call.
	 */
	protected int FIFO_READ_COUNT_MAX = 100;

	/**
	 * How long, in seconds, the module may take to deliver the readings asked for.
	 */
	protected static final double FIFO_READ_TIMEOUT = 1.0;

	protected String[] columnNames;

	/**
	 * The number of rows in the table, which is also the index the next row takes.
	 */
	protected int tableDataTopElementIndex = 0;

	protected Sfp sfpCalls;

	private JTable table = null;
	private DefaultTableModel model = null;
	private JButton clearButton = null;

	/**
	 * Set while a fetch runs, so that updates meanwhile start no second one.
	 */
	private boolean reading = false;

	/**
	 * @param sfp the SFP that gives the client and shows failures
	 * @param columnNames the table's columns
	 * @param name the module's name, shown in the title
	 */
	public AbstractReadingPanel(Sfp sfp, String[] columnNames, String name) {
		super(new BorderLayout());
		this.sfpCalls = sfp;
		this.columnNames = columnNames;
		setBorder(new TitledBorder(name + " Readings"));
		JScrollPane scrollPane = new JScrollPane(getTable());
		scrollPane.setPreferredSize(new Dimension(400, 150));
		add(scrollPane, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(getClearButton());
		add(buttonPanel, BorderLayout.EAST);
		setAllEnabled(false);
	}

	/**
	 * Adds the readings of the last retrieveData to the table.
	 * Runs on the event thread.
	 *
	 * @return the number of rows added
	 */
	protected abstract int addReadings();

	/**
	 * Empties the module's FIFO. Runs off the event thread.
	 */
	protected abstract void doClearFifo() throws IOException;

	/**
	 * Fetches up to count readings from the module's FIFO, for addReadings.
	 * Runs off the event thread.
	 *
	 * @return the number of readings left in the FIFO
	 */
	protected abstract int retrieveData(int count) throws IOException;

	public JTable getTable() {
		if (table == null) {
			table = new JTable(getModel());
		}
		return table;
	}

	public DefaultTableModel getModel() {
		if (model == null) {
			model = new DefaultTableModel(columnNames, 0) {
				private static final long serialVersionUID = -1L;

				@Override
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
		}
		return model;
	}

	/**
	 * Appends one row at the end of the table.
	 */
	protected void addTableElement(Object[] row) {
		getModel().addRow(row);
		tableDataTopElementIndex++;
	}

	public void setAllEnabled(boolean value) {
		getClearButton().setEnabled(value);
	}

	/**
	 * Fetches readings when the FIFO holds some and no fetch is running yet.
	 * While readings are left after a fetch, the next one follows.
	 *
	 * @param fifoCount the number of readings in the FIFO
	 */
	public void update(int fifoCount) {
		if (fifoCount <= 0 || reading) {
			return;
		}
		reading = true;
		final int count = Math.min(fifoCount, FIFO_READ_COUNT_MAX);
		new SwingWorker<Integer, Void>() {
			@Override
			public Integer doInBackground() throws IOException {
				return retrieveData(count);
			}

			@Override
			public void done() {
				reading = false;
				try {
					int left = get();
					addReadings();
					update(left);
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Failed to read readings: " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}

	private JButton getClearButton() {
		if (clearButton == null) {
			clearButton = new JButton("Clear");
			clearButton.setToolTipText("Clear the FIFO and the table");
			clearButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() throws IOException {
							doClearFifo();
							return null;
						}

						@Override
						public void done() {
							sfpCalls.progressFinish();
							try {
								get();
								getModel().setRowCount(0);
								tableDataTopElementIndex = 0;
							} catch (InterruptedException e) {
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Failed to clear FIFO: " + PlatformCore.getMessage(e));
							}
						}
					}.execute();
				}
			});
		}
		return clearButton;
	}
}
