/*
 * Runs a modal dialog for building a switch sweep step as a list of rows, each pairing a channel
 * from the left list with one from the right. showWizard builds the dialog and passes the current
 * step string to setState, which parses it into Row objects. It then shows the dialog and, after
 * OK, joins the rows back into a string through getString. Every add or remove edits the one rows
 * list and then calls updateRows, which rebuilds the rows panel from that list. When both sides
 * come from the same array, each row also gets a connect check and the separator is "->";
 * otherwise it is "=".
 */
package ex.scanner.configuration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

public class SwitchWizard extends JDialog {

	private static final long serialVersionUID = -1L;
	
	/*
	 * Enumeration for the user's button selection
	 */
	public static enum InputMode {
		/**
		 * Each constant's label is also the text of its button, so the OK and Cancel buttons are
		 * built from toString.
		 */
		OK("OK"),
		CANCEL("Cancel");
		private String string = null;
		InputMode(String string) {
			this.string = string;
		}
		@Override
		public String toString() {
			return this.string;
		}
	}
	/*
	 * Data output by the user.  Retrieved with getInputMode() and
	 * cleared with clearInputMode().
	 */
	private InputMode inputMode = null;
	
	/*
	 * GUI widgets
	 */
	private Container backPane = null;
	private JPanel buttonPanel = null;
	private JPanel rowsPanel = null;
	private JScrollPane scrollPane = null;
	private AbstractButton okButton = null;
	private AbstractButton cancelButton = null;
	private AbstractButton addFirstButton = null;
	
	/**
	 * Channel choices for combo A and combo B; the constructor sorts them in place. Whether they
	 * are the same array (left == right), not whether they hold equal items, decides the connect
	 * check and the separator.
	 */
	private Object[] left = null;
	private Object[] right = null;
	
	/**
	 * The order of this list is the order of the rows on screen and in the output string.
	 */
	private List<Row> rows = null;
	
	/**
	 * Starts empty so that getSeparator derives the value on first use.
	 */
	private String separator = "";
	
	/**
	 * Class to store a single row
	 */
	private class Row {
		/**
		 * Each widget of a row is built lazily by its getter and kept for the life of the row, so
		 * rebuilding the rows panel reuses them with their selections.
		 */
		private JComboBox channelA  = null;
		private JComboBox channelB  = null;
		private JPanel    panel     = null;
		private JCheckBox connectCheck = null;
		private JCheckBox waitCheck = null;
		private AbstractButton add    = null;
		private AbstractButton remove = null;
				
		public Row() {
		}
		
		/**
		 * Builds the row panel once. An optional connect check sits in column 0 spanning two grid
		 * rows, followed by combo A, the separator label and combo B. The + and - buttons are
		 * stacked in the next column, and the wait check goes on a third grid row starting at
		 * column 1 and spanning three columns.
		 */
		private JPanel getPanel() {
			if (panel == null) {
				panel = new JPanel();
				panel.setLayout( new GridBagLayout() );
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0.0;
				c.weighty = 0.0;
				c.gridwidth  = 1;
				c.gridheight = 2;
				c.fill = GridBagConstraints.BOTH;
				c.insets = new Insets(4, 4, 4, 4);
				// Identity check: true only when both sides were given the same array, as the
				// one-array constructor does.
				if (left == right) {
					c.weightx = 1.0;
					panel.add(getConnectCheck(), c);
					c.gridx++;
				}
				c.fill = GridBagConstraints.NONE;
				panel.add( getChannelA(), c );
				c.gridx++;
				c.weightx = 0.0;
				panel.add( new JLabel( " " + getSeparator() + " "), c);
				c.gridx++;
				c.weightx = 1.0;
				panel.add( getChannelB(), c);
				c.fill = GridBagConstraints.BOTH;
				c.gridheight = 1;
				c.gridy = 0;
				c.gridx++;
				panel.add( getAdd(), c);
				c.gridy++;
				panel.add( getRemove(), c);
				c.anchor = GridBagConstraints.CENTER;
				c.insets.top = 0;
				c.insets.bottom = 0;
				c.gridwidth = 3;
				// gridy was 1 after the - button, so this puts the wait check on grid row 2.
				c.gridx = 1;
				c.gridy++;
				panel.add( getWaitCheck(), c);
			}
			return panel;
		}
		
		/**
		 * Inserts a fresh row just below this one; indexOf finds this row by identity, since Row
		 * does not override equals. Example: with rows [a, b], pressing + on a gives [a, new, b].
		 */
		private void addAfter() {
			int row = SwitchWizard.this.getRows().indexOf(this);
			SwitchWizard.this.getRows().add(row + 1, new Row());
			SwitchWizard.this.updateRows();
		}
		
		/*
		 * Return Add button, which adds a new row after this one
		 */
		public AbstractButton getAdd() {
			if (add == null) {
				add = new JButton("+" );
				add.setFont( new Font("Arial", Font.BOLD, 20));
				add.setPreferredSize(new Dimension(50, 22));
				add.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						addAfter();
					}
				});
			}
			return add;
		}
			
		/**
		 * Removing the only row leaves the list empty, and updateRows then shows the add-first
		 * button instead.
		 */
		private void removeThis() {
			SwitchWizard.this.getRows().remove(this);
			SwitchWizard.this.updateRows();
		}
		
		/*
		 * Return Remove button, which removes this row
		 */
		public AbstractButton getRemove() {
			if (remove == null) {
				remove = new JButton("-" );
				remove.setFont( new Font("Arial", Font.BOLD, 20));
				remove.setPreferredSize(new Dimension(50, 22));
				remove.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						removeThis();
					}
				});
			}
			return remove;
		}
		
		public JComboBox getChannelA() {
			if (channelA == null) {
				channelA = new JComboBox(left);
			}
			return channelA;
		}
		
		public JComboBox getChannelB() {
			if (channelB == null) {
				channelB = new JComboBox(right);
			}
			return channelB;
		}
		
		/**
		 * Selected by default, so a row counts as connected unless unchecked. When the check is
		 * not shown it stays selected unless setState cleared it.
		 */
		public JCheckBox getConnectCheck() {
			if ( connectCheck == null) {
				connectCheck = new JCheckBox();
				connectCheck.setName("ConnectSlider");
				connectCheck.setSelected(true);
			}
			return connectCheck;
		}
		
		/**
		 * Marks the end of a group: the outer getString puts ; after a row with this selected and
		 * , otherwise.
		 */
		public JCheckBox getWaitCheck() {
			if (waitCheck == null) {
				waitCheck = new JCheckBox("Wait before next");
				waitCheck.setSelected(false);
			}
			return waitCheck;
		}
		
		/**
		 * Example with a shared list: connect checked, A = x, B = y gives "x->y"; with connect
		 * unchecked it gives "~x->y".
		 */
		public String getString() {
			return (getConnectCheck().isSelected() ? "" : "~") +
					getChannelA().getSelectedItem().toString() +
					getSeparator() +
					getChannelB().getSelectedItem().toString();
		}
	}
	
	/**
	 * Construct a switch wizard using the given channel list for both left and right
	 * side
	 * @param frame Parent frame
	 * @param left  List of channels in left column
	 */
	public SwitchWizard( Frame frame, Object[] left) {
		// Passing the same array twice is what turns on the connect checks and the "->" separator.
		this( frame, left, left );
	}
	
	/**
	 * Construct a switch wizard using the given channel lists.
	 * @param frame Parent frame
	 * @param left  List of channels in left column
	 * @param right List of channels in right column
	 */
	public SwitchWizard( Frame frame, Object[] left, Object[] right) {
		super( frame, "Switch Wizard", true);
		this.left = left;
		this.right = right;
		// Sorted in place before any row exists, so every combo lists the channels in comparator
		// order; the caller's arrays are reordered as well.
		Arrays.sort(left, new Scanlist.ChannelComparator());
		Arrays.sort(right, new Scanlist.ChannelComparator());
		// Builds the whole widget tree. The rows list is still empty here, so the rows panel shows
		// only the add-first button until setState runs.
		this.setContentPane( getBackPane() );
		this.setResizable(false);
		this.pack();
		this.setLocationRelativeTo(frame);
	}
	
	/*
	 * Return input mode or null if the dialog was closed without a button
	 */
	public InputMode getInputMode() {
		return this.inputMode;
	}
	
	public void clearInputMode() {
		// Lets a reused dialog report null again if it is next closed without a button.
		this.inputMode = null;
	}
	
	public JPanel getRowsPanel() {
		if (this.rowsPanel == null) {
			this.rowsPanel = new JPanel();
			this.rowsPanel.setLayout( new GridBagLayout() );
			this.rowsPanel.setName("GradientOnlyPanel");
			// Fills the new panel from the rows list at once. The field is already set, so the
			// getRowsPanel calls inside updateRows do not recurse.
			this.updateRows();
		}
		return this.rowsPanel;
	}
	
	private JScrollPane getScrollPane() {
		if (this.scrollPane == null) {
			this.scrollPane = new JScrollPane(this.getRowsPanel());
		}
		return this.scrollPane;
	}
	
	private Container getBackPane() {
		if (this.backPane == null) {
			this.backPane = Box.createVerticalBox();
			this.backPane.add( this.getScrollPane() );
			this.backPane.add( new JSeparator() );
			this.backPane.add( this.getButtonPanel() );
		}
		return this.backPane;
	}
	
	private List<Row> getRows() {
		if (this.rows == null) {
			this.rows = new ArrayList<Row>();
		}
		return this.rows;
	}
	
	/**
	 * Rebuilds the rows panel from scratch in list order, one grid row per Row, then repacks the
	 * dialog. It must follow every change to the rows list, because nothing else updates the
	 * panel.
	 */
	private void updateRows() {
		this.getRowsPanel().removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.insets.set(0, 4, 0, 4);
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		Row last = null;
		for (Row r: this.getRows()) {
			this.getRowsPanel().add( r.getPanel(), c );
			c.gridy++;
			// Every wait check is made visible again, because a row that was last before may now
			// have rows after it.
			r.getWaitCheck().setVisible(true);
			last = r;
		}
		if (last != null) {
			// The last row's wait check is hidden: getString writes no delimiter after the last
			// row, so the check would have no effect.
			last.getWaitCheck().setVisible(false);
		}
		// Above five rows the scroll pane gets a fixed 450 by 400 size and scrolls; with five or
		// fewer, null lets it follow the rows' own preferred size. Example: six rows gives the
		// fixed size.
		this.getScrollPane().setPreferredSize(
				this.getRows().size() > 5 ? new Dimension(450, 400) : null);
		if (this.getRows().isEmpty()) {
			// With no rows, a lone + button lets the user create the first one.
			this.getRowsPanel().add( getAddFirstButton(), c );
		}
		this.pack();
	}
	
	public AbstractButton getAddFirstButton() {
		if (this.addFirstButton == null) {
			addFirstButton = new JButton("+" );
			addFirstButton.setFont( new Font("Arial", Font.BOLD, 20));
			addFirstButton.setPreferredSize(new Dimension(50, 22));
			addFirstButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Appends to the list, which is empty whenever this button is shown.
					SwitchWizard.this.getRows().add(new Row());
					SwitchWizard.this.updateRows();
				}
			});
		}
		return addFirstButton;
	}
	
	/*
	 * Get panel with OK and Cancel buttons
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
			buttonPanel.setName("GradientOnlyPanel");
		}
		return buttonPanel;
	}
	
	/*
	 * Get OK button
	 */
	private AbstractButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton( InputMode.OK.toString() );
			okButton.setName("GreenButton");
			okButton.setPreferredSize(new Dimension(100, 20));
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Hiding the modal dialog ends the blocking setVisible(true) call in
					// showWizard, which then reads inputMode.
					inputMode = InputMode.OK;
					setVisible(false);
				}
			});
		}
		return okButton;
	}
	
	/*
	 * Get Cancel button
	 */
	private AbstractButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton( InputMode.CANCEL.toString() );
			cancelButton.setName("RedButton");
			cancelButton.setPreferredSize(new Dimension(100, 20));
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					inputMode = InputMode.CANCEL;
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}
	
	public String getSeparator() {
		if (this.separator == null || this.separator == "") {
			// Derived once from the identity of the two arrays: "->" when they are the same array,
			// "=" when they differ.
			this.separator = (left == right ? "->" : "=");
		}
		return this.separator;
	}

	/**
	 * Set state from the given setup string
	 * @param setup Setup string, which is in the Scan Editor format
	 * @throws Exception If an error occurs when setting the value
	 */
	public void setState(String setup) throws Exception {
		// Rows are cleared first. If parsing then throws, updateRows is skipped and the list keeps
		// only the rows parsed so far; showWizard then replaces them by calling setState with an
		// empty string.
		this.getRows().clear();
		// Groups are split on ; and the items within a group on ,; an item is an optional ~
		// (connect off) followed by two channel names joined by the separator. Example with a
		// shared list: "~a->b,c->d;e->f" gives three rows, with a-b unconnected and wait set on
		// c-d and e-f, the last row of each group.
		if ( ! setup.isEmpty() ) {
			Row r = null;
			for( String s : setup.split(";")) {
				for (String sub : s.split(",")) {
					boolean connect = true;
					if (sub.startsWith("~")) {
						connect = false;
						sub = sub.substring(1);
					}
					// An empty item, as in "a->b,,c->d", or a lone ~ is rejected.
					if (sub.length() < 1)   throw new Exception("SwitchWizard: Invalid initial state");
					// split treats the separator as a regular expression; any item that does not
					// give exactly two parts, such as "a->b->c", fails.
					String[] chans = sub.split(getSeparator());
					if (chans.length != 2) throw new Exception("SwitchWizard: Invalid initial state");
					// Each name must equal an entry of its side's array, compared as a String.
					if (! Arrays.asList(left).contains(chans[0])) throw new Exception("SwitchWizard: Channel " + chans[0] + " is invalid");
					if (! Arrays.asList(right).contains(chans[1])) throw new Exception("SwitchWizard: Channel " + chans[1] + " is invalid");
					r = new Row();
					r.getChannelA().setSelectedItem(chans[0]);
					r.getChannelB().setSelectedItem(chans[1]);
					r.getConnectCheck().setSelected(connect);
					this.getRows().add(r);
					// Wait is cleared on every new row; only the last row of the group gets it
					// back below.
					r.getWaitCheck().setSelected(false);
				}
				if (r != null) {
					// Marks the group's last row so that getString ends the group with ;.
					r.getWaitCheck().setSelected(true);
				}
			}
		} else {
			// An empty setup still gives one row to edit, with each combo on its default
			// selection.
			this.getRows().add(new Row());
		}
		this.updateRows();
	}
	
	public String getString() {
		// Works as the inverse of setState: each row's text is joined by a delimiter chosen from
		// the previous row's wait check. Example: rows x->y (wait on) and z->w give "x->y;z->w";
		// no rows give an empty string.
		String result = "";
		String delim = "";
		for (Row r: this.getRows()) {
			result += delim + r.getString();
			delim = ( r.getWaitCheck().isSelected() ? ";" : "," );
		}
		return result;
	}
	
	public static String showWizard( Component parent, Object[] left, String current) {
		// Same-array form: both columns use left, which turns on the connect checks.
		return showWizard( parent, left, left, current);
	}
	
	/**
	 * Pop up a modal dialog asking the user to specify the sweep step
	 * @param parent Parent component
	 * @param left List of channels for left column
	 * @param right List of channels for right column
	 * @param current Current sweep step string
	 * @return Sweep step string in Scan Editor format or null if Cancelled
	 */
	public static String showWizard( Component parent, Object[] left, Object[] right, String current) {
		Frame f = null;
		// The dialog needs a Frame owner, so a non-Frame parent is mapped to the Frame that holds
		// it.
		if (parent instanceof Frame) {
			f = (Frame) parent;
		} else {
			f = JOptionPane.getFrameForComponent(parent);
		}
		SwitchWizard wiz = new SwitchWizard(f, left, right);
		try {
			wiz.setState(current);
		} catch(Exception e) {
			// Option type 0 is the yes/no choice and a result of 0 is yes. Yes drops the bad step
			// and opens the wizard with one blank row; no returns null without ever showing the
			// wizard.
			if ( JOptionPane.showConfirmDialog(parent, "The selected sweep step cannot be parsed.\nWould you like to delete it and continue to the wizard?", "Invalid Sweep Step", 0) == 0 ) {
				try {
					// An empty setup takes the branch that parses nothing, so no parse error can
					// arise here.
					wiz.setState("");
				} catch(Exception e1) {}
			} else {
				return null;
			}
		}
		// Blocks until OK or Cancel hides the dialog or the window is closed, because the dialog
		// is modal.
		wiz.setVisible(true);
		InputMode im = wiz.getInputMode();
		// Only OK returns a string; Cancel and a window close (inputMode null) both give null.
		if (im != null && im == InputMode.OK) {
			if (left != null && right != null) {
				return wiz.getString();
			}
		}
		return null;
	}
}
