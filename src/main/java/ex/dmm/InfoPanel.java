package ex.dmm;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * SFP Information Panel for the VTI DMM module.
 * Shows the module's firmware and hardware versions along with model-specific
 * information.
 */

public class InfoPanel extends JPanel implements SfpPanel
{
	public static final long serialVersionUID = -1L;
	private Sfp sfpCalls = null;
	private boolean isStarted = false;

	// Module-specific information
	private URL logoUrl = null;
	private String firmwareVersion = null;
	private String hardwareVersion = null;
	private String manufacturer = null;
	private String model = null;
	private String description = null;
	private SwingWorker<Void, Void> worker = null;

	/**
	 * Creates an InfoPanel.
	 * @param sfpCalls The SFP interface callbacks
	 */
	public InfoPanel(Sfp sfpCalls) {
		this.sfpCalls = sfpCalls;
		initialize();
	}


	/**
	 * Initializes the InfoPanel component.
	 */
	private void initialize() {
		setLayout(new BorderLayout());
		add(getScrollPane(), BorderLayout.CENTER);
		updateTextPane();
	}


	@Override
	public void start() {
		// Marked started before the query completes. isStarted() reports true while the background
		// query is still running.
		isStarted = true;
		sfpCalls.progressStart();
		worker = new SwingWorker<Void, Void>() {
			@Override
			public Void doInBackground() throws IOException {
				// Runs off the event thread. done() calls get() before reading the fields this
				// writes, so their values are visible there.
				updateGlobals();
				return null;
			}


			@Override
			public void done() {
				// Called before get(), so the progress indicator ends whether the query succeeded
				// or failed.
				sfpCalls.progressFinish();
				if (worker != this)
					return;
				try {
					get();
					// Only refreshed on success. After a failure the pane keeps its previous
					// content.
					updateTextPane();
				} catch (InterruptedException e) {
				// Don't log error on users request to cancel task
				} catch (ExecutionException e) {
					// This wraps the IOException thrown by updateGlobals().
					sfpCalls.statusWarning("Failed to query device information: "
						+ PlatformCore.getMessage(e));
				}
			}
		};
		worker.execute();
	}


	@Override
	public boolean isStarted() {
		return isStarted;
	}


	@Override
	public void stop() {
		isStarted = false;
		worker = null;
		// Clearing the cached values leaves only the Soft Front Panel version in the refreshed
		// text.
		firmwareVersion = null;
		hardwareVersion = null;
		manufacturer = null;
		model = null;
		description = null;
		updateTextPane();
	}


	@Override
	public void close() {
		// This panel holds no resources; provide no-op close() method.
	}


	@Override
	public void visible(boolean value) {
		// This panel holds no data requiring updating; ignore (regardless).
	}


	@Override
	public void locked(boolean value) {
		// This panel is read-only; ignore.
	}


	/**
	 * The scroll pane component.
	 */
	private JScrollPane scrollPane = null;


	/**
	 * Get the scroll pane; create if necessary.
	 * @return The scroll pane component.
	 */
	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getTextPane());
		}

		return scrollPane;
	}


	/**
	 * The text pane component.
	 */
	private JTextPane textPane = null;


	/**
	 * Gets the text pane; creates if necessary.
	 * @return The text pane component.
	 */
	private JTextPane getTextPane() {
		if (textPane == null) {
			// Constructing a ParserDelegator loads the HTML parser's default DTD before the HTML
			// text pane is created. The instance itself is discarded.
			new ParserDelegator();
			textPane = new JTextPane();
			textPane.setEditable(false);
			textPane.setContentType("text/html");
		}

		return textPane;
	}


	/**
	 * Query and cache information of interest.
	 */
	private void updateGlobals() throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		int chassis = sfpCalls.getChassis();

		model = sfpCalls.getSlotModel();

		// A failure here propagates and fails the whole query, so no firmware or hardware version
		// is shown.
		firmwareVersion = PlatformCore.getFirmwareVersion(client, slot);
		try {
			// The hardware version is optional. A RetvalException leaves it null and its list
			// entry is omitted.
			hardwareVersion = PlatformCore.getModuleVersion(
				client, slot, chassis);
		} catch (Client.RetvalException e) {
			// Hardware version unavailable; leave it unset.
		}
	}


	/**
	 * Update text pane with appropriate content.
	 */
	private void updateTextPane() {
		StringBuilder html = new StringBuilder();
		html.append(
                "<html>\n" +
                "<head>\n" +
                "<title>Device Info</title>\n" +
                "</head>\n" +
                "<body>\n");
		if (logoUrl != null) {
			html.append("<p><img src='" + logoUrl + "' alt='logo'></p>\n");
		}
		// The heading is the non-empty values of manufacturer and model joined by <br>. For
		// example, "A" and "B" give "A<br>B", and a model of "B" alone gives "B". If both are
		// empty there is no heading.
		String name = null, tail = "";
		if (manufacturer != null && !manufacturer.isEmpty()) {
			tail = tail.concat(manufacturer);
			name = tail;
			tail = tail.concat("<br>");
		}
		if (model != null && !model.isEmpty()) {
			tail = tail.concat(model);
			name = tail;
			tail = tail.concat("<br>");
		}
		if (name != null) {
        	html.append("<h2>" + name + "</h2>\n");
        }
		if (description != null && !description.isEmpty()) {
			html.append("<p>" + description + "</p>\n");
		}
		html.append(
				"<p><b><u>Version Information</u></b></p>\n" +
				"<ul>\n");
		// The SFP version is always listed. Firmware and hardware appear only when they are
		// non-empty.
		html.append("<li>Soft Front Panel Version: <tt>" + sfpCalls.getVersion() + "</tt>\n");
		if (firmwareVersion != null && !firmwareVersion.isEmpty()) {
			html.append("<li>Firmware Version: <tt>" + firmwareVersion + "</tt>\n");
		}
		if (hardwareVersion != null && !hardwareVersion.isEmpty()) {
			html.append("<li>Hardware Version: <tt>" + hardwareVersion + "</tt>\n");
		}
		html.append("</ul>\n");
		html.append(
				"</body>\n" +
				"</html>\n");
		getTextPane().setText(html.toString());
	}
}
