/*
 * Shows device information as an HTML page in a read-only text pane inside a scroll pane. start
 * fetches the platform firmware version and each slot's module version on a SwingWorker background
 * thread, and done then rebuilds the page on the event thread. stop drops the worker, clears the
 * cached values and redraws. updateTextPane reads whatever fields are set at that moment, so
 * before start or after stop the page lists only the front panel version. The worker field marks
 * the current fetch so that results from a superseded worker are ignored.
 */
package ex.scanner;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.Slot;
import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Panel used for scanner device information.
 */
public class InfoPanel extends JPanel implements SfpPanel
{
   public static final long serialVersionUID = -1;

   private Sfp sfpCalls;
   private boolean isStarted;
   private URL logoUrl;
   private String firmwareVersion;
   private Map<Integer, String> hardwareVersions;
   private String manufacturer;
   private String model;
   private String description;
   private JScrollPane scrollPane;
   private JTextPane textPane;
   /**
    * Current fetch; replaced on start and nulled on stop, and compared in done to discard stale
    * results.
    */
   private SwingWorker<Void, Void> worker;

   /**
    * Information panel object class constructor.
    *
    * @param sfpCalls the SFP generic interface.
    */
   public InfoPanel(final Sfp sfpCalls)
   {
      this.sfpCalls = null;
      this.isStarted = false;
      this.logoUrl = null;
      this.firmwareVersion = null;
      this.hardwareVersions = null;
      this.manufacturer = null;
      this.model = null;
      this.description = null;
      this.scrollPane = null;
      this.textPane = null;

      this.sfpCalls = sfpCalls;

      initialize();
   }

   private void initialize()
   {
      setLayout(new BorderLayout());
      add(getScrollPane(), BorderLayout.CENTER);

      updateTextPane();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void start()
   {
      isStarted = true;

      sfpCalls.progressStart();
      worker = new SwingWorker<Void, Void>()
      {
         @Override
         public Void doInBackground() throws IOException
         {
            updateGlobals();

            return null;
         }

         @Override
         public void done()
         {
            // Called before the staleness check so each progressStart is balanced even when the
            // result is discarded.
            sfpCalls.progressFinish();

            // A worker from an earlier start, or one started before stop, no longer matches and
            // must not overwrite the page.
            if (worker != this)
               return;

            try
            {
               get(); // rethrows failures from doInBackground

               updateTextPane();
            }
            catch (final InterruptedException ie)
            {
            }
            catch (final ExecutionException ee)
            {
               // Failures from getConnectedClient or getFirmwareVersion arrive here wrapped in the
               // ExecutionException, and the page is left unchanged.
               sfpCalls.statusWarning("Failed to query device information: " + PlatformCore.getMessage(ee));
            }
         }
      };
      worker.execute();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isStarted()
   {
      return isStarted;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void stop()
   {
      isStarted = false;
      // Nulling the worker makes any fetch still running fall out at the staleness check in done.
      worker = null;

      firmwareVersion = null;

      hardwareVersions = null;

      manufacturer = null;
      model = null;
      description = null;

      // With hardwareVersions null, the slot section is left out of the redrawn page.
      updateTextPane();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void close()
   {
   }

   @Override
   public void visible(final boolean vis)
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void locked(final boolean locked)
   {
   }

   private JScrollPane getScrollPane()
   {
      if (scrollPane == null)
      {
         scrollPane = new JScrollPane();
         scrollPane.setViewportView(getTextPane());
      }

      return scrollPane;
   }

   private JTextPane getTextPane()
   {
      if (textPane == null)
      {
         @SuppressWarnings("unused")
         final ParserDelegator delegator = new ParserDelegator();

         textPane = new JTextPane();
         textPane.setEditable(false);
         textPane.setContentType("text/html");
      }

      return textPane;
   }

   private void updateGlobals() throws IOException
   {
      final Client client = sfpCalls.getConnectedClient();

      // Results are collected in locals and assigned only at the end, so an exception before then
      // leaves the previous values in place.
      final Map<Integer, String> versions = new HashMap<Integer, String>();

      final String version = PlatformCore.getFirmwareVersion(client, PlatformCore.PLATFORM_SLOT);

      // A slot whose version query fails with RetvalException is skipped and has no map entry;
      // other IOExceptions abort the whole fetch.
      for (Slot s : sfpCalls.getSlots())
         try
         {
            versions.put(s.getIndex(), PlatformCore.getModuleVersion(client, s.getIndex(), sfpCalls.getChassis()));
         }
         catch (final Client.RetvalException re)
         {
         }

      firmwareVersion = version;
      hardwareVersions = versions;
   }

   private void updateTextPane()
   {
      final StringBuilder builder = new StringBuilder();

      builder.append("<html>\n<head>\n<title>Device Info</title>\n</head>\n<body>\n");

      if (logoUrl != null)
         builder.append("<p><img src='" + logoUrl + "' alt='logo'></p>\n");

      String heading = null;
      String next = "";

      // The heading joins whichever of manufacturer and model are present with a line break, e.g.
      // manufacturer M and model X give M<br>X, only X gives X, and neither gives no heading.
      if (manufacturer != null && !manufacturer.isEmpty())
         next = (heading = next + manufacturer) + "<br>";

      if (model != null && !model.isEmpty())
         next = (heading = next + model) + "<br>";

      if (heading != null)
         builder.append("<h2>" + heading + "</h2>\n");

      if (description != null && !description.isEmpty())
         builder.append("<p>" + description + "</p>\n");

      builder.append("<p><b><u>Version Information</u></b></p>\n<ul>\n");
      builder.append("<li>Soft Front Panel Version: <tt>" + sfpCalls.getVersion() + "</tt></li>\n");

      if (firmwareVersion != null && !firmwareVersion.isEmpty())
         builder.append("<li>Firmware Version: <tt>" + firmwareVersion + "</tt></li>\n");

      // Slot details appear only once a fetch has filled hardwareVersions.
      if (sfpCalls.getSlots() != null && hardwareVersions != null)
         for (Slot slot : sfpCalls.getSlots())
         {
            builder.append("<li>Slot " + Integer.toString(slot.getIndex()) + "<ul>\n");
            builder.append("<li>Type: <tt>" + slot.getType().toString() + "</tt></li>\n");

            // DMM slots show no model line; other slots fall back to Unknown when the model is
            // null or empty.
            if (slot.getType() != Slot.Type.DMM)
            {
               String model = slot.getModel();

               if (model == null || model.equals(""))
                  model = "Unknown";

               builder.append("<li>Model: <tt>" + model + "</tt></li>\n");
            }

            // The hardware version is shown only for slots with a non-empty entry, so slots
            // skipped during the fetch show just type and model.
            if (hardwareVersions.containsKey(slot.getIndex()) && !hardwareVersions.get(slot.getIndex()).isEmpty())
               builder.append("<li>Hardware Version: <tt>" + hardwareVersions.get(slot.getIndex()) + "</tt></li>\n");

            builder.append("</ul></li>\n");
         }

      builder.append("</ul>\n");

      builder.append("</body>\n</html>\n");

      getTextPane().setText(builder.toString());
   }
}
