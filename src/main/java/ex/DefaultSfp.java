/*
 * Base Swing applet that talks to a networked device through a Client, and runs either inside a
 * page or in its own window built by initStandalone. Subclasses supply the title, version, tabs
 * and slot query. This class builds the connect bar, the center tabs and the status bar, and
 * manages the connection. In application mode the connect button or the address field starts
 * doQuery, which scans slots on a worker thread and lets the user pick according to the discovery
 * type; doConnect then opens the shared baseClient and starts the panels. In applet mode init
 * connects at once from page parameters, and disconnecting runs stop then destroy, which fires the
 * disconnect callbacks and closes the base and duplicated clients.
 */
package ex;

import ex.platform.PlatformCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.synth.SynthLookAndFeel;

public abstract class DefaultSfp extends JApplet implements Sfp
   {
   //{{{ Member Data
   public static final long serialVersionUID = -1l;
   /**
    * Names of the page parameters read in applet mode: the debug flag, the device address and
    * port, the chassis number, the slot number for single discovery, and the device family.
    */
   private static final String debugParameter = "debug";
   private static final String addressParameter = "address";
   private static final String portParameter = "port";
   private static final String chassisParameter = "chassis";
   private static final String slotParameter = "slot";
   private static final String deviceFamilyParameter = "deviceFamily";
   /**
    * Separator inside the application's address field, which takes host, port and chassis, as in
    * box:8000:3.
    */
   private static final String addressPortDelimiter = ":";

   /**
    * Timeout set on the client only while slots are scanned, so an empty slot cannot stall the
    * loop for long; afterwards the default is restored or the client is closed.
    */
   private static final int QUERY_TIMEOUT = 2500;
   /**
    * Milliseconds, as the Swing Timer uses them, before a status message is replaced by the
    * Connected or Disconnected text.
    */
   private static final int STATUS_CLEAR_DELAY = 15000;

   /**
    * Number of progressStart calls not yet matched by progressFinish; the progress bar animates
    * while it is above zero.
    */
   private int progressCount = 0;
   /**
    * True when running in a JFrame, false when hosted as an applet, and it chooses between the
    * address field and page parameters throughout. Nothing in this class sets it, so it stays
    * false unless a subclass changes it.
    */
   protected boolean isApplication = false;
   private boolean debug = false;
   /**
    * Cached connection values. Applet mode reads them once from the page; application mode
    * re-parses them from the address field on each call.
    */
   private String address = null;
   private String port = null;
   private String chassis = null;
   /**
    * Slot chosen for single discovery, or the slot kept from the previous query; null when there
    * is none.
    */
   private Slot selectedSlot = null;
   private String deviceFamily = null;
   /**
    * Shared connection the panels reach through getConnectedClient; it is set only after a
    * successful connect and cleared by destroy.
    */
   protected Client baseClient = null;
   /**
    * Clients reconnected to the base client's endpoint by dupConnectedClient, kept here so destroy
    * can close them.
    */
   private Collection<Client> dupClients = null;
   /**
    * Callbacks registered by onConnect and onDisconnect; they run after each connect and before
    * the base client is closed.
    */
   private Collection<Runnable> runOnConnect = null;
   private Collection<Runnable> runOnDisconnect = null;

   /**
    * Window hosting the applet in application mode. It is null in applet mode, and then getWidth,
    * getHeight and setTitle fall back to the applet.
    */
   JFrame frame = null;
   private JPanel backPanel = null;
   private JPanel centerPanel = null;
   private JPanel connectBar = null;
   private JToggleButton connectButton = null;
   private JLabel addressLabel = null;
   private JTextField addressField = null;
   private JProgressBar progressBar = null;
   private JPanel statusBar = null;
   private JTextField statusField = null;
   private Timer statusClearTimer = null;
   private Component tabbedPanel = null;
   /**
    * currentTab is the tab last reported as shown to the change listener; it starts null.
    */
   private ChangeListener tabChangeListener = null;
   private Component currentTab = null;
      /**
       * SINGLE ends with one selected slot, MULTIPLE lets the user tick several slots in a dialog,
       * and ALL keeps every slot that was detected.
       */
      protected enum DiscoveryType {SINGLE, MULTIPLE, ALL};
      private DiscoveryType discoveryType = null;
      /**
       * Detected or chosen slots, filled by init's scan and by doQuery's done; see getSlots.
       */
      private Collection<Slot> selectedSlots = null;
   //}}}

   //{{{ Constructor
   public DefaultSfp()
      {
      // Single-slot discovery is the default.
      discoveryType = DiscoveryType.SINGLE;
      }
   //}}}

   //{{{ DefaultSfp(DiscoveryType)
   public DefaultSfp(DiscoveryType discoveryType)
      {
      this.discoveryType = discoveryType;
      }
   //}}}

   //{{{ initStandalone
   public static void initStandalone(final DefaultSfp sfp, String[] args)
      {
      // Command-line flags are read before the UI is built, so debug is already known during init.
      sfp.parseArgs(args);
      EventQueue.invokeLater(new Runnable()
         {
         public void run()
            {
                              // Outside application mode a device dialog is opened instead of a
                              // frame.
                              if (!sfp.isApplication())
                     {
               new VtiDeviceDialog(sfp);
                     }
                  else
                     {
                     // init runs on the event thread here and builds the content pane before the
                     // frame takes the applet.
                     sfp.init();
                     sfp.frame = new JFrame();
                     sfp.frame.setName(sfp.getTitle());
                     sfp.frame.setPreferredSize(new Dimension(718, 580));
                     try
                        {
                        boolean pastFirstPart = false;
                        int version = 0;
                        // The version is split on dots and double quotes, and each part is
                        // appended to the name, with a space before the first and a dot before the
                        // rest: version 1.2.3 and title X give the name X 1.2.3.
                        for (String s : sfp.getVersion().split("[\\.\"]"))
                           {
                           version = (version * 100) + Integer.parseInt(s);
                           if (pastFirstPart) sfp.frame.setName(sfp.frame.getName() + "." + s);
                           else sfp.frame.setName(sfp.frame.getName() + " " + s);
                           pastFirstPart = true;
                           }
                        // The title is set from the name. A part that is not numeric, including an
                        // empty one left by a leading quote or dot, lands in the catch below, which
                        // also sets the title.
                        sfp.frame.setTitle(sfp.frame.getName());
                        }
                     catch (NumberFormatException e)
                        {
                        sfp.frame.setTitle(sfp.frame.getName());
                        }
                     // The applet itself is the frame's content, and pack sizes the frame from the
                     // preferred size set above.
                     sfp.frame.getContentPane().add(sfp);
                     sfp.frame.pack();
                  
                     // A null reference centers the frame on the screen.
                     sfp.frame.setLocationRelativeTo(null);
                     sfp.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                  
                     sfp.frame.addWindowListener(new WindowAdapter()
                        {
                        // EXIT_ON_CLOSE ends the JVM right after this listener, before any
                        // windowClosed, so the panels are closed here.
                        public void windowClosing(WindowEvent event)
                           {
                           sfp.close();
                           }

                        // A frame disposed by code gets no closing event and is closed here.
                        public void windowClosed(WindowEvent event)
                           {
                           sfp.close();
                           }
                        });
                  
                     sfp.frame.setVisible(true);
                     // Dispatching WINDOW_CLOSING runs the closing listener, then the frame's
                     // EXIT_ON_CLOSE ends the JVM.
                     if (!sfp.initStandaloneCheck()) sfp.frame.dispatchEvent(new WindowEvent(sfp.frame, WindowEvent.WINDOW_CLOSING));
                     }
                              }
         });
      }
   //}}}

   //{{{ parseArgs
   public void parseArgs(String[] args)
      {
      // Only the -debug flag is recognised; any other argument is ignored.
      for (String arg : args)
         {
         if (arg.equals("-debug")) debug = true;
         }
      }
   //}}}

   //{{{ initParameters
   public void initParameters()
      {
      try
         {
         // A missing parameter gives null, which parseBoolean reads as false; any text other than
         // true, in any case, is false as well.
         debug = Boolean.parseBoolean(getParameter(debugParameter));
         }
      catch (NumberFormatException e)
         {
         }
      }
   //}}}

   //{{{ initStandaloneCheck
   public boolean initStandaloneCheck()
      {
      // Hook for subclasses. When it returns false, init exits the JVM and initStandalone closes
      // the frame.
      return true;
      }

   //}}}

      //{{{ setCustomLookAndFeel
      private static boolean setCustomLookAndFeel()
         {
         try
            {
            // The Synth style is a resource next to this class; without it the caller falls back
            // to the system look and feel.
            URL url = DefaultSfp.class.getResource("VTIStyle.xml");
            if (url == null) return false;

            SynthLookAndFeel synth = new SynthLookAndFeel();
            synth.load(url);

            UIManager.setLookAndFeel(synth);
      
            return true;
            }
         catch (UnsupportedLookAndFeelException e) {}
         catch (IOException e) {}
         catch (ParseException e) {}

         // Any load or install failure reports false, so init tries the system look and feel next.
         return false;
         }
      //}}}

      //{{{ setSystemLookAndFeel
      private static boolean setSystemLookAndFeel()
         {
         try
            {
            String name = UIManager.getSystemLookAndFeelClassName();
            UIManager.setLookAndFeel(name);
            return true;
            }
         catch (ClassNotFoundException e) {}
         catch (InstantiationException e) {}
         catch (IllegalAccessException e) {}
         catch (UnsupportedLookAndFeelException e) {}
      
         // On failure the current look and feel stays in place.
         return false;
         }
      //}}}

      //{{{ init
      public void init()
         {
      
         // The look and feel is set before any component is created, so every component picks it
         // up.
         if(!setCustomLookAndFeel())setSystemLookAndFeel();
         
         
                  // An applet takes its settings from page parameters. An application checks
                  // initStandaloneCheck and exits the JVM when it fails.
                  if (!isApplication())
                     {
                     initParameters();
               
            } else {
                     
               if (!initStandaloneCheck()) System.exit(0);
                     }
         
               // Building the back panel builds the tabs, the connect bar and the status bar.
               // statusClear then shows Disconnected, because no client is set yet.
               setContentPane(getBackPanel());
               statusClear();
         
                  // Only applets connect here, at once and on this thread; applications wait for
                  // the connect button.
                  if (!isApplication())
                     {
                     Client client = new Client();
                     try
                        {
                        client.connect(getAddress(), getPort());
                        // For ALL and MULTIPLE, every slot that answers goes into getSlots with no
                        // prompt. The scan uses the short timeout, and the default timeout is
                        // restored after it.
                        if ((discoveryType == DiscoveryType.ALL)||(discoveryType == DiscoveryType.MULTIPLE))
                           {
                           getSlots().clear();
                           client.setTimeout(QUERY_TIMEOUT);
                           // Each slot from 0 to Slot.MAX-1 is queried. Unknown means empty, a
                           // RetvalException skips the slot, and any other IOException ends the
                           // scan but keeps what was already found.
                           for (int i = 0; i < Slot.MAX; i++)
                              {
                              try
                                 {
                                 Slot.Type type = query(client, i, getChassis());
                                 if (type != Slot.Type.Unknown)
                                    {
                                    String model = null;
                                    try
                                       {
                                       // The model is optional, so a RetvalException only leaves
                                       // it null.
                                       model = PlatformCore.getModuleModel(client, i, getChassis());
                                       }
                                    catch (Client.RetvalException e)
                                    {
                                       //Model is optional
                                       }
                              
                                    getSlots().add(new Slot(i, type, model));
                                    }
                                 }
                              catch (Client.RetvalException e)
                              {
                                 //Continue looking
                                 }
                              catch (IOException e)
                                 {
                                 //Abort looking
                                 break;
                                 }
                              }
                           client.setDefaultTimeout();
                        } else if (discoveryType == DiscoveryType.SINGLE) 
                           {
                           // Integer.decode accepts decimal, hex with a 0x or # prefix, and octal
                           // with a leading 0, so 0x10 selects slot 16 and 010 selects slot 8.
                           int i     = Integer.decode(getParameter(slotParameter));
                           Slot.Type type = query(client, i, getChassis());
                           // An Unknown slot leaves selectedSlot null, but the client is still
                           // kept as baseClient.
                           if (type != Slot.Type.Unknown)
                              {
                              String model = null;
                              try
                                 {
                                 model = PlatformCore.getModuleModel(client, i, getChassis());
                                 }
                              catch (Client.RetvalException e)
                              {
                                 //Model is optional
                                 }
                              selectedSlot = new Slot(i, type, model);
                              }
                           }
                  
                        // The client becomes the shared connection only after discovery has
                        // succeeded.
                        baseClient = client;
                           
                        statusClear();
                        runOnConnect();
                        }
                     catch (IOException e)
                        {
                        client.close();
                        // A RetvalException whose retval differs from the value tested here is
                        // reported as an incompatible device. Any other failure shows
                        // PlatformCore's message.
                        if ((e instanceof Client.RetvalException) && ((Integer) ((Client.RetvalException) e).getRetval() != 0xBAADF00D))
                           statusWarning("Connect failed: incompatible device type");
                        else
                           statusWarning("Connect failed: " + PlatformCore.getMessage(e));
                        }
                  catch (NumberFormatException e)
                     {
                     // A slot parameter that does not parse closes the client and reports the
                     // error without setting baseClient.
                     client.close();
                     statusWarning("Connect failed: unable to parse slot number");
                     }
                     }
               }
      //}}}
   
   //{{{ start
      public void start()
         {
               // Panels are started only while connected. With a tab pane its child components are
               // walked; otherwise the getTabs array is used.
               if (baseClient != null)
                  {
                  //start all the tabs we have:
            Component[] components = (getTabbedPanel() instanceof JTabbedPane) ? ((JTabbedPane) getTabbedPanel()).getComponents() : getTabs();
                  for (Component component : components)
                     {
                     if (component instanceof SfpPanel) ((SfpPanel) component).start();
                     }
         
                  //start extra panel, if default getExtraPanel isn't overridden:
                  if (getExtraPanel() instanceof SfpPanel) ((SfpPanel) getExtraPanel()).start();
                           }
         }
         //}}}


   //{{{ stop
      public void stop()
         {
         //stop all the tabs we have:
      Component[] components = (getTabbedPanel() instanceof JTabbedPane) ? ((JTabbedPane) getTabbedPanel()).getComponents() : getTabs();
         // Only panels that report isStarted are stopped, so stop can be called when nothing is
         // running, as doDisconnect and close do.
         for (Component component : components)
            {
            if (component instanceof SfpPanel)
               {
               SfpPanel panel = (SfpPanel) component;
               if (panel.isStarted()) panel.stop();
               }
            }

         //stop extra panel, if default getExtraPanel isn't overridden:
         if (getExtraPanel() instanceof SfpPanel)
            {
            // The extra panel is reached only when getExtraPanel is overridden to return an
            // SfpPanel. Such an override should return the same instance on every call, because
            // start, stop and close each call it again.
            SfpPanel panel = (SfpPanel) getExtraPanel();
            if (panel.isStarted()) panel.stop();
            }
         }
         //}}}

   //{{{ close
   /**
   * Stops all threads and disconnects from the target device.
   */
   public void close()
      {
      // Panels are stopped before they are closed, and destroy comes last, so the panels close
      // while the base client is still open.
      stop();
      
      //close the tabs we have:
      for (Component component : getTabs())
         {
         // close walks getTabs rather than the tab pane, so a component added only through addTab
         // is closed only if getTabs also returns it.
         if (component instanceof SfpPanel) ((SfpPanel) component).close();
         }

      //close extra panel, if default getExtraPanel isn't overridden:
      if (getExtraPanel() instanceof SfpPanel) ((SfpPanel) getExtraPanel()).close();

      destroy();
      }
   //}}}

      //{{{ destroy
      public void destroy()
         {
                  // The disconnect callbacks run while the base client is still open. It is then
                  // closed and cleared, so statusClear and getConnectedClient see no connection.
                  if (baseClient != null)
                     {
            runOnDisconnect();
                     baseClient.close();
                     baseClient = null;
                     }

                  // Duplicated clients are closed and removed one at a time through the iterator,
                  // which leaves the list empty for the next connection.
                  Iterator<Client> it = getDupClients().iterator();
         while (it.hasNext())
            {
                     Client client = it.next();
                     client.close();
                     it.remove();
                     }
         }
      //}}}

   //{{{ getVersion
   /** 
   * Retrieves SFP version.
   * @return SFP version.
   */
   public abstract String getVersion();
   //}}}
   
   //{{{ getTitle
      /**
   * Retrieves SFP title.
   * @return SFP title.
      */
   public abstract String getTitle();
   //}}}

   //{{{ setTitle
      /**
   * Sets SFP title.
   * @param title SFP title.
      */
      public void setTitle(String title)
         {
         // Only the application frame has a title to change; in applet mode this does nothing.
         if (frame != null) frame.setTitle(title);
         }
   //}}}
   
   //{{{ query
   /**
   * Performs a platform specific query to determine the module type.
   * @param client Client.
   * @param slot Slot number.
   * @param chassis Chassis number.
   * @return Slot type.
   * @throws IOException
   */
   protected Slot.Type query(Client client, int slot, int chassis) throws IOException
      {
      // Subclasses override this to identify a module. The scans treat Slot.Type.Unknown as an
      // empty slot, a RetvalException as a slot to skip, and any other IOException as the end of
      // the scan.
      return null;
      }
   //}}}

   //{{{ getBackPanel
   private JPanel getBackPanel()
      {
      // Built once. An application gets the connect bar on top, while an applet gets an etched
      // border instead; the tabs go in the center and the status bar at the bottom.
      if (backPanel == null)
         {
         backPanel = new JPanel();
         backPanel.setLayout(new BorderLayout());
               if (isApplication()) backPanel.add(getConnectBar(), BorderLayout.NORTH);
         else backPanel.setBorder(BorderFactory.createEtchedBorder());
         backPanel.add(getCenterPanel(), BorderLayout.CENTER);
         backPanel.add(getStatusBar(), BorderLayout.SOUTH);
         }

      return backPanel;
      }
   //}}}

   //{{{ getCenterPanel
   private JPanel getCenterPanel()
      {
      if (centerPanel == null)
         {
         centerPanel = new JPanel();
         centerPanel.setLayout(new BorderLayout());
               // A separator goes under the connect bar only when there is no tab pane, that is,
               // with one tab or none.
               if (isApplication() && !(getTabbedPanel() instanceof JTabbedPane)) centerPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.NORTH);
         if (getTabbedPanel() != null) centerPanel.add(getTabbedPanel(), BorderLayout.CENTER);
         // By default the extra panel is a separator under the tabs; an override that returns null
         // leaves the south area empty.
         if (getExtraPanel() != null) centerPanel.add(getExtraPanel(), BorderLayout.SOUTH);
         }

      return centerPanel;
      }
   //}}}

   //{{{ getConnectBar
   private JPanel getConnectBar()
      {
      if (connectBar == null)
         {
         connectBar = new JPanel();
         connectBar.setLayout(new GridBagLayout());
         // x moves one grid column per component: button, then label, then field.
         int x = 0;

         GridBagConstraints gridBagConstraints = new GridBagConstraints();
         gridBagConstraints.gridy = 0;
         // One constraints object is reused. GridBagLayout copies it on add, so later changes
         // affect only the components added later.
         gridBagConstraints.insets = new Insets(5, 5, 5, 5);

         gridBagConstraints.gridx = x++;
         connectBar.add(getConnectButton(), gridBagConstraints);

         gridBagConstraints.gridx = x++;
         connectBar.add(getAddressLabel(), gridBagConstraints);

         // Only the address field gets horizontal fill and all of the extra width.
         gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
         gridBagConstraints.gridx = x++;
         gridBagConstraints.weightx = 1.0;
         connectBar.add(getAddressField(), gridBagConstraints);
         }

      return connectBar;
      }
   //}}}

   //{{{ getConnectButton
   private JToggleButton getConnectButton()
      {
      if (connectButton == null)
         {
         connectButton = new JToggleButton();
         connectButton.setText("Connect");
         connectButton.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
               {
               // The toggle state after the click picks the action: pressed starts a query,
               // released disconnects.
               if (getConnectButton().isSelected()) doQuery();
               else doDisconnect();
               }
            });
         }

      return connectButton;
      }
   //}}}

   //{{{ getAddressLabel
   private JLabel getAddressLabel()
      {
      if (addressLabel == null)
         {
         addressLabel = new JLabel("Address:");
         }
          
      return addressLabel;
      }
   //}}}

   //{{{ getAddressField
   private JTextField getAddressField()
      {
      if (addressField == null)
         {
         addressField = new JTextField();
         addressField.addActionListener(new ActionListener()
            {
            // Pressing Enter in the field starts a query without pressing the toggle button first;
            // done sets the button's state once the connect succeeds.
            public void actionPerformed(ActionEvent e) {doQuery();}
            });
         }

      return addressField;
      }
   //}}}

   //{{{ doQuery
   private void doQuery()
      {
      // Both controls stay disabled until the query fails or is cancelled, or until doConnect
      // finishes. Focus moves off the field because it is about to be disabled.
      getConnectButton().setEnabled(false);
      getAddressField().setEnabled(false);

      getAddressField().transferFocus();

      // The owner frame is fetched here, on the event thread, for the slot dialog that done may
      // show.
      final Frame parentFrame = JOptionPane.getFrameForComponent(this);

      // Each progressStart here is matched by the progressFinish at the top of done.
      progressStart(); 
      new SwingWorker<ArrayList<Slot>, Void>()
         {
         //{{{ doInBackground
         public ArrayList<Slot> doInBackground() throws IOException
            {
                  // A temporary client does the scan and is closed in the finally block; doConnect
                  // opens the lasting connection.
                  ArrayList<Slot> slots = new ArrayList<Slot>();
            Client client = new Client();

                  client.connect(getAddress(), getPort());
            client.setTimeout(QUERY_TIMEOUT);
            try
               {

            // Previously found slots are dropped. The new ones are returned to done instead of
            // being stored here, and done fills getSlots according to the discovery type.
            getSlots().clear();
                  
                  // Look for a selectedSlot in the new list of slots and maintain it if found
                  Slot previousSlot = selectedSlot;   // Last selectedSlot
                  // previousSlot keeps the old choice. It is restored only if contains, which uses
                  // Slot equality, finds it in the new list.
                  selectedSlot = null;

            // Same scan rules as in init: Unknown is skipped, a RetvalException moves on to the
            // next slot, and another IOException stops the scan.
            for (int i = 0; i < Slot.MAX; i++)
               {
               try
                  {
                  Slot.Type type = query(client, i, getChassis());
                  if (type != Slot.Type.Unknown)
                     {
                     String model = null;
                     try
                        {
                        model = PlatformCore.getModuleModel(client, i, getChassis());
                        }
                     catch (Client.RetvalException e)
                        {
                        //Model is optional
                        }
   
                     slots.add(new Slot(i, type, model));
                     }
                  }
               catch (Client.RetvalException e)
                  {
                  //Continue looking
                  }
               catch (IOException e)
                  {
                  //Abort looking
                  break;
                  }
               }

            // See if we had selected the same slot in the past and still are found
            if (slots.contains(previousSlot))
               {
               selectedSlot = previousSlot;  // Reselect it
               }

               }
            finally
               {
               // The scan client is closed whether the scan finished or threw.
               client.close();
               }

                  return slots;
                  }
         //}}}

         //{{{ done
         public void done()
            {
            // done runs on the event thread, so the dialogs and controls below can be used
            // directly.
            progressFinish();

            try
               {
                        // ALL keeps every detected slot without a prompt; selectedSlot is then
                        // only what was restored from the previous query.
                        if (discoveryType == DiscoveryType.ALL)
                           {
                           getSlots().addAll(get());
                           }
                        else if (discoveryType == DiscoveryType.MULTIPLE) 
                           {
                           ArrayList<Slot> slots = get();
                           Slot[] slotarray = slots.toArray(new Slot[0]);
                           // The user picks any subset of the slots; anything but OK resets the
                           // controls and ends without connecting.
                           MultislotDialog dialog = new MultislotDialog(parentFrame, "Choose your slots", slotarray);
                           dialog.setVisible(true);
                     
                           if (dialog.getInputMode() != MultislotDialog.InputMode.OK)
                              {
                              getConnectButton().setSelected(false);
                              getConnectButton().setEnabled(true);
                              getAddressField().setEnabled(true);
                              return;
                              }
                  
                           for (Object obj : dialog.getSelected())
                              {
                              // Only Slot objects from the dialog's selection are kept.
                              if (obj instanceof Slot) getSlots().add((Slot) obj);
                              }
                           } 
                  else if (discoveryType == DiscoveryType.SINGLE) 
                           {
               // In SINGLE mode several slots bring up a choice dialog, preselecting the previous
               // slot if it was kept and otherwise the first. No slots give a warning, and exactly
               // one slot is taken as it is.
               ArrayList<Slot> slots = get();
                     if (slots.size() > 1)
                        {
                        Object[] choices = slots.toArray();
                        Component root   = getConnectButton().getRootPane();
                        Slot choice = (Slot) JOptionPane.showInputDialog(root, "Please select a slot:\n", "Slot", 
                                                JOptionPane.PLAIN_MESSAGE, null, choices, 
                                                (selectedSlot != null ? selectedSlot : choices[0]));

                        // A cancelled dialog returns null, and the controls are restored.
                        if (choice == null)
                           {
                           getConnectButton().setSelected(false);
                           getConnectButton().setEnabled(true);
                           getAddressField().setEnabled(true);
                           return;
                           }

                        selectedSlot = choice;
                        }
               else if (slots.size() <= 0)
                  {
                  //Nothing to connect to
                        getConnectButton().setSelected(false);
                        getConnectButton().setEnabled(true);
                        getAddressField().setEnabled(true);
                  statusWarning("Query failed: no devices recognized");
                  return;
                  }
                     else
                  {
                        //Just the one - keep it
                        for (Slot slot : slots) selectedSlot = slot;
                  }
                           }
               
               // Every path that reaches here connects, including ALL or MULTIPLE with no slots
               // found or chosen.
               doConnect();
               }
            catch (InterruptedException e) {}
            catch (ExecutionException e)
               {
               getConnectButton().setSelected(false);
                     getConnectButton().setEnabled(true);
                     getAddressField().setEnabled(true);
               // The worker's IOException arrives wrapped. Its own message is preferred, with the
               // wrapper's message as the fallback.
               Throwable cause = e.getCause();
                     String message;
               if (cause != null && cause.getMessage() != null) message = cause.getMessage();
               else message = e.getMessage();
                     statusWarning("Query failed: " + message);
               }
            }
         //}}}
         }.execute();
      }
   //}}}
   
   //{{{ doConnect
   private void doConnect()
      {
      // The controls stay disabled; when doQuery has already disabled them, this changes nothing.
      getConnectButton().setEnabled(false);
      getAddressField().setEnabled(false);

      getAddressField().transferFocus();

      progressStart();
      new SwingWorker<Void, Void>()
         {
         //{{{ doInBackground
         public Void doInBackground() throws IOException
            {
            // A fresh connection, separate from the scan client and with no timeout set here. It
            // is published as baseClient from the worker thread.
            Client client = new Client();
            client.connect(getAddress(), getPort());
            baseClient = client;               
            return null;
            }
         //}}}
         
         //{{{ done
         public void done()
            {
            progressFinish();

            try
               {
               get();
               // On success the toggle turns into Disconnect and stays pressed. statusClear then
               // shows Connected, the callbacks run, and the panels start.
               getConnectButton().setText("Disconnect");
                     getConnectButton().setEnabled(true);
               getConnectButton().setSelected(true);
               statusClear();
                     runOnConnect();
               start();
               }
            catch (InterruptedException e) {}
            catch (ExecutionException e)
               {
               // On failure the controls are restored and the cause's message is shown, as in
               // doQuery.
               getConnectButton().setSelected(false);
                     getConnectButton().setEnabled(true);
                     getAddressField().setEnabled(true);
               Throwable cause = e.getCause();
                     String message;
               if (cause != null && cause.getMessage() != null) message = cause.getMessage();
               else message = e.getMessage();
                     statusWarning("Connect failed: " + message);
               }
            }
         //}}}
         }.execute();
      }
   //}}}
   
   //{{{ doDisconnect
   private void doDisconnect()
      {
            // Panels stop before destroy closes the client they use. Only the field needs
            // re-enabling, since the button stayed enabled while connected.
            stop();
            destroy();
      getConnectButton().setText("Connect");
            getAddressField().setEnabled(true);
      }
   //}}}
   
   //{{{ getStatusBar
   private JPanel getStatusBar()
      {
      if (statusBar == null)
         {
         statusBar = new JPanel();
         statusBar.setName("Status");
         int x = 0;

         statusBar.setLayout(new GridBagLayout());

         GridBagConstraints gridBagConstraints = new GridBagConstraints();
         // The status field stretches across the row. The progress bar, in the next column with
         // fresh constraints, keeps its natural width.
         gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
         gridBagConstraints.gridx = x++;
         gridBagConstraints.gridy = 0;
         gridBagConstraints.weightx = 1.0d;
         gridBagConstraints.insets = new Insets(2, 2, 2, 2);
         statusBar.add(getStatusField(), gridBagConstraints);
 
 
         gridBagConstraints = new GridBagConstraints();
         gridBagConstraints.gridx = x++;
         gridBagConstraints.gridy = 0;
         gridBagConstraints.insets = new Insets(2, 2, 2, 2);
         statusBar.add(getProgressBar(), gridBagConstraints);
 
         }

      return statusBar;
      }
   //}}}
   
   //{{{ getStatusField
   private JTextField getStatusField()
      {
      if (statusField == null)
         {
         statusField = new JTextField();
         // Read-only; only the status methods write to it.
         statusField.setEditable(false);
         statusField.setName("Status");
         }

      return statusField;
      }
   //}}}

   //{{{ getProgressBar
   private JProgressBar getProgressBar()
      {
      if (progressBar == null)
         {
         progressBar = new JProgressBar();
         }


      return progressBar;
      }
   //}}}
   
   
   /**
   * Retrieves SFP implementation specific info about the tabbed panel.
   * @return Tabbed panel.
   */
   private Component getTabbedPanel()
   {
      // Only a tab pane is cached in tabbedPanel.
      if (tabbedPanel == null)
         {
         // Count the non-null tabs, stopping once there are more than one
         int visible = 0;
         // visible counts non-null tabs, and the loop quits once the count passes two, which is
         // enough to decide: tabs A, null, B give 2 and a tab pane, while A alone gives 1.
         for (Component component : getTabs()) if (component != null && visible++ > 1) break;

         if (visible > 1)
            {
            // The pane is stored before the tabs are added, so a call made while it is being set
            // up returns this pane instead of building another.
            JTabbedPane tabPane = new JTabbedPane();
            tabbedPanel = tabPane;
            // Each tab takes its title from its component's name.
            for (Component component : getTabs()) if (component != null) tabPane.addTab(component.getName(), component);

            //attach the tab listener to notify all the SfpPanels when their tab has taken or lost focus
            tabPane.addChangeListener(getTabChangeListener());

            // The listener is already attached, so a default tab other than the first is reported
            // to the panels. With no default, the first tab stays selected and currentTab stays
            // null until the user switches tabs.
            if (getDefaultTab() != null) tabPane.setSelectedComponent(getDefaultTab());

            } 
         else if (visible > 0)
            {
            // A single tab is returned as it is and not cached, so each call scans getTabs again;
            // with no tabs the result is null.
            for (Component component : getTabs()) if (component != null) return component;
            }
         }

   return tabbedPanel;
   }

   /**
   * Retrieves the ChangeListener that gets notified when the user selects a different tab
   */
   protected ChangeListener getTabChangeListener()
   {
      if (tabChangeListener == null)
         {
         tabChangeListener = new ChangeListener()
            {
            public void stateChanged(ChangeEvent e)
               {
               // On each selection change, the previously shown SfpPanel is told it is hidden and
               // the new one that it is shown. An event for the tab already current is ignored.
               Component newTab = ((JTabbedPane) getTabbedPanel()).getSelectedComponent();
               if (currentTab != newTab)
                  {
                  if (currentTab instanceof SfpPanel) ((SfpPanel)currentTab).visible(false);
                  if (newTab instanceof SfpPanel) ((SfpPanel)newTab).visible(true);
                  currentTab = newTab;
                  }
               }
            };
         }
   
   return tabChangeListener;
   }

   //{{{ getTabs
   /**
   * Retrieves the tabbed panel components for SFP panel that should be displayed.
   * @return Tabbed panel.
   */
   protected abstract Component[] getTabs();
   //}}}

   //{{{ getDefaultTab
   /**
   * Retrieves the tabbed panel component for SFP panel that should be displayed first.
   * @return First tab in tabbed panels.
   */
   protected Component getDefaultTab()
      {
      // Null keeps the tab pane's own first selection.
      return null;
      }
   //}}}

   //{{{ setVisibleTab
   public void setVisibleTab(Component tab)
      {
      // These tab helpers act only when there is a tab pane. With one tab or none, setVisibleTab,
      // addTab and removeTab do nothing and getVisibleTab returns null.
      if (getTabbedPanel() instanceof JTabbedPane)
         ((JTabbedPane) getTabbedPanel()).setSelectedComponent(tab);
      }
   //}}}

   //{{{ getVisibleTab
   public Component getVisibleTab()
      {
      if (getTabbedPanel() instanceof JTabbedPane)
         return ((JTabbedPane) getTabbedPanel()).getSelectedComponent();
      else
         return null;
      }
   //}}}

      //{{{ addTab
         
      protected void addTab(Component component)
         {
         // An added tab takes its title from its component name, like the first tabs.
         if (getTabbedPanel() instanceof JTabbedPane)
            ((JTabbedPane) getTabbedPanel()).addTab(component.getName(), component);
            }
      //}}}
      
      //{{{ removeTab
         
      protected void removeTab(Component component)
         {
         if (getTabbedPanel() instanceof JTabbedPane)
            ((JTabbedPane) getTabbedPanel()).remove(component);
         }
      //}}}

   //{{{ getExtraPanel
   /**
   * Retrieves SFP implementation specific info about the extra (lower) panel (default is a horizontal separator).
   * @return lower panel.
   */
   protected Component getExtraPanel()
      {
      // A new separator is made on each call, so the instance placed by getCenterPanel is not the
      // one that later checks receive. A separator is never an SfpPanel, so those checks skip it.
      return new JSeparator(SwingConstants.HORIZONTAL);
      }
   //}}}

   //{{{ isApplication
   public boolean isApplication()
      {
      return isApplication;
      }
   //}}}
   
   //{{{ progressStart
   public synchronized void progressStart()
      {
      // Only the outermost of nested starts turns the bar on.
      progressCount++;
      if (progressCount == 1) getProgressBar().setIndeterminate(true);
      }
   //}}}
   
   //{{{ progressFinish
   public synchronized void progressFinish()
      {
      progressCount--;
      // The count is floored at zero, so an extra finish cannot leave it negative and keep a later
      // start from showing.
      if (progressCount <= 0)
         {
         progressCount = 0;
         getProgressBar().setIndeterminate(false);
         }
      }
   //}}}
   
   //{{{ inProgress
   public synchronized boolean inProgress()
      {
      if (progressCount > 0) return true;
      return false;
      }
   //}}}

   //{{{ statusInfo
   public void statusInfo(final String message)
      {
      // Posted to the event thread, so worker threads may call it. Restarting the timer gives each
      // message a full delay before statusClear replaces it.
      EventQueue.invokeLater(new Runnable()
         {
         public void run()
            {
            getStatusField().setForeground(Color.BLACK);
            getStatusField().setText(message);
            getStatusClearTimer().restart();
            }
         });
      }
   //}}}
   
   //{{{ statusWarning
   public void statusWarning(final String message)
      {
      EventQueue.invokeLater(new Runnable()
         {
         public void run()
            {
            // Warnings are shown in red; everything else matches statusInfo.
            getStatusField().setForeground(Color.RED);
            getStatusField().setText(message);
            getStatusClearTimer().restart();
            }
         });
      }
   //}}}
   
   //{{{ statusClear
   protected void statusClear()
      {
            // Shows the connection state as an info message, which restarts the timer. When the
            // timer fires it calls this method again, so the text is rewritten after every delay.
            statusInfo((baseClient != null && baseClient.isConnected()) ? "Connected" : "Disconnected");
      }
   //}}}

   //{{{ getStatusClearTimer
   public Timer getStatusClearTimer()
      {
      if (statusClearTimer == null)
         {
         statusClearTimer = new Timer(STATUS_CLEAR_DELAY, new ActionListener()
            {
            public void actionPerformed(ActionEvent event) {statusClear();}
                  });
         // The timer does not repeat on its own, but statusClear restarts it through statusInfo.
         statusClearTimer.setRepeats(false);
         }

      return statusClearTimer;
      }
   //}}}

   //{{{ isDebug()
      
   public boolean isDebug()
      {
      // True when the -debug argument or the debug page parameter was given.
      return debug;
      }
   //}}}

   //{{{ getAddress
   private String getAddress()
      {
      if (isApplication())
         {
         // Application mode re-parses the field on every call: box:8000:3 gives address box, and
         // text with no colon is all address.
         String[] params = getAddressField().getText().split(addressPortDelimiter);
         
         if (params.length > 0) address = params[0];
         else address = "";
         }
      else //may be either
         {
         if (address == null)
            {
            // Applet mode caches the first answer: the host the page came from, or else the
            // address parameter.
            address = getDocumentBase().getHost();
            if (address == null || address.isEmpty()) address = getParameter(addressParameter);
            }
         }

      return address;
      }
   //}}}

   //{{{ getPort
   private String getPort()
      {
               if (isApplication())
                     {
         String[] params = getAddressField().getText().split(addressPortDelimiter);
         
         // box:8000 gives port 8000; without a second part the port is empty.
         if (params.length > 1) port = params[1];
         else port = "";
         }
      else //may be either
         {
         // The port parameter is read once and then cached.
         if (port == null) port = getParameter(portParameter);
         }

      return port;
      }
   //}}}

   //{{{ getChassis
   public int getChassis()
      {
      if (isApplication())
         {
         String[] params = getAddressField().getText().split(addressPortDelimiter);
         
         // A third part gives the chassis, as 3 in box:8000:3; otherwise the chassis is -1.
         if (params.length > 2) chassis = params[2];
         else chassis = "-1";
         }
      else //may be either
         {
         if (chassis == null)
            {
            // In applet mode the chassis parameter is used only when the port is 80, and any other
            // port gives -1. The string is cached but parsed again on every call.
            if (Integer.parseInt(port) == 80) chassis = getParameter(chassisParameter);
            else chassis = "-1";
            }
         }
      return Integer.parseInt(chassis);
      }
   //}}}

   /**
   * Sets the CarrierType based on the selected slot
   */
   public void setCarrierType()
   {
      // Requires a selected slot, since selectedSlot is used without a null check.
      selectedSlot.setCarrierType();
   }

   /**
   * Retrieves the model string of the selected slot
   * @return the model string of the selected slot or 
   * an empty string if no slot is selected.
   */
   public String getSlotModel()
   {
      if (selectedSlot == null) return "";

      return selectedSlot.getModel();
   }

   /**
   * Retrieves the index number of the selected slot
   * @return the selected slot number or -1 if no slot is selected.
   */
   public int getSlot()
   {
      if (selectedSlot == null) return -1;

      return selectedSlot.getIndex();
   }

   /**
   * Retrieves the currently known list of detected slots
   * @return Collection of Slots
   */
   public Collection<Slot> getSlots()
   {
      // Created on first use and then reused; the scans clear and refill this same list.
      if (selectedSlots == null)
      {
         selectedSlots = new ArrayList<Slot>();
      }
      return selectedSlots;
   }
   
   //{{{ getConnectedClient
   public Client getConnectedClient() throws IOException
      {
      // A closed base client and an absent one both count as not connected.
      if (baseClient == null || !baseClient.isConnected()) throw new IOException("Not connected.");
      return baseClient;
      }
   //}}}
   
   //{{{ dupConnectedClient
   public void dupConnectedClient(Client dupClient) throws IOException
      {
      Client client = getConnectedClient();
      // Null and the base client itself are ignored. Otherwise the client is closed if open,
      // reconnected to the base client's address and port, and recorded once so that destroy
      // closes it.
      if (dupClient == null || dupClient == client) return;
      Collection<Client> dupClients = getDupClients();

      if (dupClient.isConnected()) dupClient.close();
      dupClient.connect(client.getInetAddress(), client.getPort());
      if (!dupClients.contains(dupClient)) getDupClients().add(dupClient);
      }
   //}}}

   //{{{ getDupClients
   private synchronized Collection<Client> getDupClients()
      {
      // Synchronized so that two first calls cannot create two lists; the list itself is
      // synchronized for adds from other threads.
      if (dupClients == null) dupClients = Collections.synchronizedList(new ArrayList<Client>());
      return dupClients;
         }
   //}}}

   //{{{ runOnConnect
   private void runOnConnect()
      {
      // Callbacks run on the caller's thread in the set's order, which is unspecified.
      for (Runnable runnable : getRunOnConnect()) runnable.run();
      }
   //}}}

   //{{{ onConnect
   public void onConnect(Runnable run)
      {
      // A set holds each Runnable only once, so registering the same one twice still runs it once
      // per connect.
      getRunOnConnect().add(run);
      }
   //}}}

   //{{{ getRunOnConnect
   private synchronized Collection<Runnable> getRunOnConnect()
      {
      if (runOnConnect == null) runOnConnect = Collections.synchronizedSet(new HashSet<Runnable>());
      return runOnConnect;
      }
   //}}}

   //{{{ runOnDisconnect
   private void runOnDisconnect()
      {
      // Runs before baseClient is closed, in the set's unspecified order.
      for (Runnable runnable : getRunOnDisconnect()) runnable.run();
      }
   //}}}

   //{{{ onDisconnect
   public void onDisconnect(Runnable run)
      {
      getRunOnDisconnect().add(run);
      }
   //}}}

   //{{{ getRunOnDisconnect
   private synchronized Collection<Runnable> getRunOnDisconnect()
      {
      // Unlike the connect set, this one is a plain HashSet.
      if (runOnDisconnect == null) runOnDisconnect = new HashSet<Runnable>();
      return runOnDisconnect;
      }
   //}}}

   //{{{ showDocument
   public void showDocument(URL url)
      {
      if (!isApplication())
         {
         // An applet asks the browser to open the page in a new window.
         getAppletContext().showDocument(url, "_blank");
         }
      else
         {
         String os = System.getProperty("os.name");
         if (os.contains("Windows"))
            {
            // On Windows the URL is handed to the rundll32 URL handler, and launch errors go to
            // the status bar; other systems only get a warning.
            try {Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);}
            catch (IOException e) {statusWarning("Failed to open a browser: " + e.getMessage());}
            }
         else
            {
            statusWarning("Opening an external browser is not implemented for " + os);
            }
         }
      }
   //}}}

   //{{{ getDeviceFamily
   public String getDeviceFamily()
      {
      // Only applets read the parameter. An application, or a missing parameter, gives an empty
      // string, which is then cached.
      if (deviceFamily == null && !isApplication()) deviceFamily = getParameter(deviceFamilyParameter);
      if (deviceFamily == null) deviceFamily = "";
      return deviceFamily;
      }
   //}}}
   
   //{{{ getWidth
   public int getWidth()
      {
      // In application mode this reports the frame's size, which includes its border and title
      // bar, instead of the applet's own size.
      if (isApplication() && frame != null) return frame.getWidth();
      else return super.getWidth();
      }
   //}}}
         
   //{{{ getHeight
   public int getHeight()
      {
      if (isApplication() && frame != null) return frame.getHeight();
      else return super.getHeight();
      }
   //}}}
   }
