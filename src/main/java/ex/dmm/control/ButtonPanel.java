/*
 * Builds a Swing panel whose buttons drive a DMM instrument through the client and slot that the
 * Sfp callback supplies. The buttons load, save and delete stored configurations, start or abort a
 * measurement, and send a software trigger. Each button and Action is created lazily by a getter.
 * Each Action runs its instrument call in a SwingWorker, so blocking I/O stays off the event
 * thread, and reports failures through sfpCalls.statusWarning in done(). One shared initiate
 * button swaps between the Initiate and Abort actions, both after its own requests succeed and
 * whenever update() receives a status.
 */
package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants;
import ex.swing.TitledBorder;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

public class ButtonPanel extends JPanel
{
    public static final long serialVersionUID = -1L;

    private static String DISPLAY_GROUP_NAME = "";

    /**
     * One Dimension object is given to every button as its preferred, minimum and maximum size, so
     * the buttons stay 50 by 50 inside their FlowLayouts.
     */
    private static Dimension BUTTON_PREFERRED_SIZE = new Dimension(50, 50);

    /*
     * GUI elements
     */
    private JPanel savedConfigPanel = null;
    private JPanel measurePanel = null;
    private JPanel softwareTriggerPanel = null;
    private JButton loadConfigButton = null;
    private JButton saveConfigButton = null;
    private JButton deleteConfigButton = null;
    private JButton sendSoftwareTriggerButton = null;
    private JButton initiateButton = null;

    /**
     * Holds the last name picked in the load dialog, which is preselected the next time the dialog
     * opens; because it is static, all ButtonPanel instances share it.
     */
    private static Object lastSavedConfig = "";

    /**
     * Each action is created on first use by its getter; a button bound to an action follows the
     * action's enabled state, so most enabling and disabling is done on the actions.
     */
    private Action sendSoftwareTriggerAction = null;
    private Action initiateAction = null;
    private Action abortAction = null;
    private Action loadConfigurationAction = null;
    private Action saveConfigurationAction = null;
    private Action deleteConfigurationAction = null;

    /**
     * For sending software trigger.
     */
    Thread sendSoftwareTriggerThread = null;

    /**
     * Parent ControlPanel (for callback)
     */
    private ControlPanel parent = null;

    /**
     * Callback for access to SFP calls.
     */
    private Sfp sfpCalls = null;

    /**
     * Appended as the last choice of the delete dialog. doDeleteConfiguration compares the chosen
     * text with this string, so any selection equal to it deletes every stored configuration
     * instead of one.
     */
    private static final String DELETE_ALL = "Delete All Stored Configurations";

    /**
     * ButtonPanel constructor.
     */
    public ButtonPanel(final Sfp sfpCalls, final ControlPanel parent)
    {
        this.sfpCalls = sfpCalls;
        this.parent = parent;

        setLayout(new GridBagLayout());

        setBorder(BorderFactory.createTitledBorder(DISPLAY_GROUP_NAME));
        setMaximumSize(new Dimension(100, 500));

        // One constraints object is reused for every child and only gridy advances, stacking seven
        // rows in column zero: separators between and around the saved-configuration, measurement
        // and software-trigger groups.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(4, 4, 4, 4);

        c.gridwidth = 1;
        c.gridheight = 1;
        c.gridx = 0;
        c.gridy = 0;

        this.add(new JSeparator(JSeparator.HORIZONTAL), c);

        c.gridy++;
        this.add(getSavedConfigPanel(), c);
        c.gridy++;
        this.add(new JSeparator(JSeparator.HORIZONTAL), c);
        c.gridy++;

        this.add(getMeasurePanel(), c);
        c.gridy++;
        this.add(new JSeparator(JSeparator.HORIZONTAL), c);
        c.gridy++;

        this.add(getSoftwareTriggerPanel(), c);
        c.gridy++;

        this.add(new JSeparator(JSeparator.HORIZONTAL), c);
    }

    /**
     * Sets the three configuration buttons directly and also the load action; the save and delete
     * actions keep whatever state they already had.
     */
    public void setConfigButtonsEnabled(boolean value)
    {
        getLoadConfigButton().setEnabled(value);
        getLoadConfigurationAction().setEnabled(value);

        getSaveConfigButton().setEnabled(value);

        getDeleteConfigButton().setEnabled(value);
    }

    /**
     * Besides the configuration buttons, this switches the initiate, abort and send actions, which
     * in turn enable or disable the buttons bound to them.
     */
    public void setAllEnabled(boolean value)
    {
        setConfigButtonsEnabled(value);

        getInitiateAction().setEnabled(value);

        getAbortAction().setEnabled(value);

        getSendSoftwareTriggerAction().setEnabled(value);
    }

    /**
     * Keeps the shared initiate button in step with the instrument: the Idle state binds the
     * Initiate action, any other state binds Abort, and the bound action is then enabled.
     * setAction also copies the action's name and enabled state onto the button.
     */
    public void update(DmmCore.Status status)
    {
        if (status.state == DmmConstants.VTEXDmmStateEnum.VTEXDmmStateIdle) {
            getInitiateButton().setAction(getInitiateAction());
            getInitiateAction().setEnabled(true);
        } else {
            getInitiateButton().setAction(getAbortAction());
            getAbortAction().setEnabled(true);
        }
    }

    /**
     * Each getter from here down builds its component on the first call and returns that same
     * instance afterwards, so the constructor and the actions can call them in any order.
     */
    private JPanel getSavedConfigPanel()
    {
        if (savedConfigPanel == null) {
            savedConfigPanel = new JPanel();
            savedConfigPanel.setBorder(new TitledBorder("Saved Configurations"));
            savedConfigPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

            savedConfigPanel.add(getLoadConfigButton());
            savedConfigPanel.add(getSaveConfigButton());
            savedConfigPanel.add(getDeleteConfigButton());
        }
        return savedConfigPanel;
    }

    private JPanel getMeasurePanel()
    {
        if (measurePanel == null) {
            measurePanel = new JPanel();
            measurePanel.setBorder(new TitledBorder("Measurement"));
            measurePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            measurePanel.add(getInitiateButton());
        }

        return measurePanel;
    }

    private JPanel getSoftwareTriggerPanel()
    {
        if (softwareTriggerPanel == null) {
            softwareTriggerPanel = new JPanel();
            softwareTriggerPanel.setBorder(new TitledBorder("Software Trigger"));
            softwareTriggerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            softwareTriggerPanel.add(getSendSoftwareTriggerButton());
        }
        return softwareTriggerPanel;
    }

    private JButton getLoadConfigButton()
    {
        if (loadConfigButton == null) {
            loadConfigButton = new JButton();
            loadConfigButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
            loadConfigButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
            loadConfigButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
            loadConfigButton.setAction(getLoadConfigurationAction());
            // setAction copies the action's enabled state to the button, so this disable must come
            // after it; the button stays off until setConfigButtonsEnabled(true) turns it on.
            loadConfigButton.setEnabled(false);
            loadConfigButton.setName("CircleButton");
        }
        return loadConfigButton;
    }

    private JButton getSaveConfigButton()
    {
        if (saveConfigButton == null) {
            saveConfigButton = new JButton();
            saveConfigButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
            saveConfigButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
            saveConfigButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
            saveConfigButton.setAction(getSaveConfigurationAction());
            saveConfigButton.setEnabled(false);
            saveConfigButton.setName("CircleButton");
        }
        return saveConfigButton;
    }

    private JButton getDeleteConfigButton()
    {
        if (deleteConfigButton == null) {
            deleteConfigButton = new JButton();
            deleteConfigButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
            deleteConfigButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
            deleteConfigButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
            deleteConfigButton.setAction(getDeleteConfigurationAction());
            deleteConfigButton.setEnabled(false);
            deleteConfigButton.setName("CircleButton");
        }
        return deleteConfigButton;
    }

    private JButton getInitiateButton()
    {
        if (initiateButton == null) {
            initiateButton = new JButton("Initiate");
            initiateButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
            initiateButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
            initiateButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
            // No setEnabled call follows here: the button takes its enabled state from the
            // Initiate action, which is created disabled.
            initiateButton.setAction(getInitiateAction());
            initiateButton.setName("CircleButton");
        }

        return initiateButton;
    }

    private JButton getSendSoftwareTriggerButton()
    {
        if (sendSoftwareTriggerButton == null) {
            sendSoftwareTriggerButton = new JButton("Send");
            sendSoftwareTriggerButton.setPreferredSize(BUTTON_PREFERRED_SIZE);
            sendSoftwareTriggerButton.setMaximumSize(BUTTON_PREFERRED_SIZE);
            sendSoftwareTriggerButton.setMinimumSize(BUTTON_PREFERRED_SIZE);
            sendSoftwareTriggerButton.setAction(getSendSoftwareTriggerAction());
            sendSoftwareTriggerButton.setName("CircleButton");
        }

        return sendSoftwareTriggerButton;
    }

    /**
     * Init measurement
     */
    private Action getInitiateAction()
    {
        if (initiateAction == null) {
            initiateAction = new AbstractAction("Initiate") {
                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // Disabling first stops a second click from starting another request while
                    // this one runs. The worker's failure path does not re-enable the action; only
                    // setAllEnabled, update() or a successful abort turns it back on.
                    this.setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void, Void>() {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();
                            // The data type is set to data plus timestamp before initiating, so
                            // each measurement started here uses that format.
                            DmmCore.setDataType(client, slot, DmmConstants.VTEXDmmDataTypeEnum.VTEXDmmDataTypeDataAndTimestamp);
                            DmmCore.initiate(client, slot);
                            return null;
                        }
                        @Override
                        public void done()
                        {
                            // progressFinish runs before get(), so the progress indicator stops on
                            // success, failure and interruption alike.
                            sfpCalls.progressFinish();
                            try {
                                get();

                                // get() rethrows a background failure as ExecutionException, so
                                // these lines run only when the initiate call succeeded: the
                                // button becomes Abort and the parent's controls are locked while
                                // the measurement runs.
                                initiateButton.setAction(getAbortAction());
                                getAbortAction().setEnabled(true);
                                parent.setControlsEnabled(false);
                            } catch (InterruptedException e) {
                                // No action
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to initaite measurement: " + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                };
            };
            // Created disabled; it becomes usable only through setAllEnabled, update() or a
            // successful abort.
            initiateAction.setEnabled(false);
        }
        return initiateAction;
    }

    /**
     * Abort measurement
     */
    private Action getAbortAction()
    {
        if (abortAction == null) {
            abortAction = new AbstractAction("Abort") {
                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // As with Initiate, this click disables the action, and it stays off after a
                    // failed abort until update() or setAllEnabled turns it on.
                    this.setEnabled(false);
                    sfpCalls.progressStart();
                    new SwingWorker<Void, Void>() {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();
                            DmmCore.abort(client, slot);
                            return null;
                        }
                        @Override
                        public void done()
                        {
                            sfpCalls.progressFinish();
                            try {
                                get();

                                // Only a successful abort switches the button back to Initiate and
                                // unlocks the parent's controls.
                                initiateButton.setAction(getInitiateAction());
                                getInitiateAction().setEnabled(true);
                                parent.setControlsEnabled(true);
                            } catch (InterruptedException e) {
                                // No action
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to abort measurement: " + PlatformCore.getMessage(e));
                            }
                        }
                    }.execute();
                };
            };
            abortAction.setEnabled(false);
        }
        return abortAction;
    }

    private Action getSendSoftwareTriggerAction()
    {
        if (sendSoftwareTriggerAction == null) {
            sendSoftwareTriggerAction = new AbstractAction("Send") {

                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event)
                {
                    /*
                     * Only send when the trigger setting is Software.
                     */
                    if (!TriggerSettingsPanel.isTriggerSettingSoftware()) {
                        sfpCalls.statusWarning("SW Trigger is not selected in Trigger configuration");
                        return;
                    }

                    // No progress indicator is started for a trigger, and unlike initiate and
                    // abort, this action re-enables itself in done() whatever the outcome.
                    this.setEnabled(false);
                    new SwingWorker<Void, Void>() {
                        @Override
                        public Void doInBackground() throws IOException
                        {
                            DmmCore.sendSoftwareTrig(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                            return null;
                        }
                        @Override
                        public void done()
                        {
                            try {
                                get();
                            } catch (InterruptedException e) {
                                sfpCalls.statusWarning("Interrupted while sending Software Trigger: " + e.getMessage());
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to send Software Trigger: " + PlatformCore.getMessage(e));
                            }
                            // SwingWorker has no setEnabled, so this call resolves to the
                            // enclosing AbstractAction and re-enables the Send action.
                            setEnabled(true);
                        }
                    }.execute();
                };
            };
            // Created disabled; setAllEnabled(true) is the call in this class that first turns it
            // on.
            sendSoftwareTriggerAction.setEnabled(false);
        }
        return sendSoftwareTriggerAction;
    }

    private Action getLoadConfigurationAction()
    {
        if (loadConfigurationAction == null) {
            loadConfigurationAction = new AbstractAction("Load") {
                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // The root pane is read on the event thread before the worker starts and is
                    // later used as the dialog's parent in done().
                    final Component root = loadConfigButton.getRootPane();
                    new SwingWorker<Object[], Void>() {
                        @Override
                        protected Object[] doInBackground() throws Exception
                        {
                            return getConfigurationList();
                        }
                        @Override
                        protected void done()
                        {
                            try {
                                // The list comes from getConfigurationList and can end in null
                                // entries when the instrument reports more configurations than
                                // names.
                                Object configs[] = get();

                                final Object savedConfigName = JOptionPane.showInputDialog(root, null, "Load Configuration:",
                                        JOptionPane.PLAIN_MESSAGE, null, configs, lastSavedConfig);

                                // Any non-null pick, even an empty one, is remembered for the next
                                // dialog, while only a non-empty name is loaded; cancel returns
                                // null and changes nothing.
                                if (savedConfigName != null) {
                                    lastSavedConfig = savedConfigName;
                                }

                                if (savedConfigName != null && !savedConfigName.toString().isEmpty()) {
                                    // doLoadConfiguration starts its own worker for the load, so the
                                    // list fetch and the load are separate background steps. The
                                    // dialog shown between them runs on the event thread.
                                    doLoadConfiguration(savedConfigName.toString());
                                }
                            } catch (InterruptedException e1) {
                                // On interruption the stack trace is only printed; no warning and
                                // no dialog appear.
                                e1.printStackTrace();
                            } catch (ExecutionException e1) {
                                sfpCalls.statusWarning("Failed to get stored configurations: " + PlatformCore.getMessage(e1));
                            }
                        }
                    }.execute();
                }
            };

            // Here this refers to the ButtonPanel, not the new action, because the call sits
            // outside the anonymous class body.
            this.setEnabled(false);
        }
        return loadConfigurationAction;
    }

    private Action getSaveConfigurationAction()
    {
        if (saveConfigurationAction == null) {
            saveConfigurationAction = new AbstractAction("Save") {
                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // The one-argument showInputDialog has no parent component and returns null on
                    // cancel; cancel and an empty name both leave the configuration unsaved.
                    final String savedConfigName = JOptionPane.showInputDialog("Save Configuration as:");
                    if (savedConfigName == null || savedConfigName.isEmpty()) {
                        return;
                    }
                    doSaveConfiguration(savedConfigName);
                }
            };

            this.setEnabled(false);
        }
        return saveConfigurationAction;
    }

    private Action getDeleteConfigurationAction()
    {
        if (deleteConfigurationAction == null) {
            deleteConfigurationAction = new AbstractAction("Delete") {
                public static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent event)
                {
                    final Component root = deleteConfigButton.getRootPane();
                    new SwingWorker<Object[], Void>() {
                        @Override
                        protected Object[] doInBackground() throws Exception
                        {
                            return getConfigurationList();
                        }
                        @Override
                        protected void done()
                        {
                            /*
                             * Offer a choice of names
                             */
                            Object[] savedConfigNames = {};
                            // If the list cannot be fetched, the array stays empty and the dialog
                            // still opens, offering only the delete-all choice.
                            try {
                                savedConfigNames = get();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to get stored configurations: " + PlatformCore.getMessage(e));
                            }

                            // One extra slot holds DELETE_ALL after the names: with names
                            // {"a","b"}, options becomes {"a","b",DELETE_ALL}.
                            Object[] options = new Object[savedConfigNames.length + 1];
                            int optionIndex = 0;
                            for (Object name : savedConfigNames) {
                                options[optionIndex++] = name;
                            }
                            options[optionIndex] = DELETE_ALL;

                            Object savedConfigName = JOptionPane.showInputDialog(root, null, "Delete Configuration:", JOptionPane.PLAIN_MESSAGE, null,
                                    options, 0);

                            if (savedConfigName != null && !savedConfigName.toString().isEmpty()) {
                                doDeleteConfiguration(savedConfigName.toString());
                            }
                        }
                    }.execute();
                }
            };

            this.setEnabled(false);
        }

        return deleteConfigurationAction;
    }

    private void doLoadConfiguration(final String configuration)
    {
        final String configName = configuration;
        // Inside the worker, setEnabled resolves to this ButtonPanel, so done() reverses this
        // call; progressStart is paired with progressFinish in done() in the same way.
        this.setEnabled(false);
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException
            {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                // Runs off the event thread; an IOException thrown here reaches done(), where
                // get() rethrows it wrapped in an ExecutionException.
                DmmCore.loadConfiguration(client, slot, configName);
                return null;
            }
            @Override
            public void done()
            {
                setEnabled(true);
                sfpCalls.progressFinish();
                try {
                    get();
                } catch (InterruptedException e) {
                    // No action
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Failed to load Configuration: " + configName + "  " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    private void doSaveConfiguration(final String configuration)
    {
        final String configName = configuration;
        this.setEnabled(false);
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException
            {
               Client client = sfpCalls.getConnectedClient();
               int slot = sfpCalls.getSlot();
               DmmCore.saveConfiguration(client, slot, configName);
               return null;
            }
            @Override
            public void done()
            {
               // The panel and the progress indicator are restored before get(), so they recover
               // even when the save fails.
               setEnabled(true);
               sfpCalls.progressFinish();
               try {
                   get();
               } catch (InterruptedException e) {
                   // No action
               } catch (ExecutionException e) {
                   sfpCalls.statusWarning("Failed to save Configuration: " + configName + "  " + PlatformCore.getMessage(e));
               }
            }
        }.execute();
    }

    private void doDeleteConfiguration(final String configuration)
    {
        final String configName = configuration;
        this.setEnabled(false);
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException
            {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();

                // Choosing the delete-all text runs a single call that removes every stored
                // configuration for this slot; any other name deletes just that entry.
                if (configName.equals(DELETE_ALL)) {
                    DmmCore.deleteAllConfigurations(client, slot);
                } else {
                    DmmCore.deleteConfiguration(client, slot, configName);
                }
                return null;
            }
            @Override
            public void done()
            {
                setEnabled(true);
                sfpCalls.progressFinish();
                try {
                    get();
                } catch (InterruptedException e) {
                    // No action
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Failed to delete Configuration: " + configName + "  " + PlatformCore.getMessage(e));
                }
            }
        }.execute();
    }

    /**
     * This blocks on the instrument query, so it is called from a background worker.
     */
    private Object[] getConfigurationList() throws IOException
    {
        DmmCore.SavedConfigurations configs = new DmmCore.SavedConfigurations();

        Client client = sfpCalls.getConnectedClient();
        int slot = sfpCalls.getSlot();
        // After configs.get, numOfConfigs and configList are read as the reported count and the
        // comma-separated names.
        configs.get(client, slot);

        // The array is sized by the reported count, not by the tokens found. With numOfConfigs 3
        // and configList "a,b", the result is {"a","b",null}; names beyond the count are dropped.
        Object[] configList = new Object[configs.numOfConfigs];

        // Tokenize the comma separated list of config names
        StringTokenizer configNames = new StringTokenizer(configs.configList, ",", false);

        int index = 0;
        // StringTokenizer skips empty fields, so "a,,b" gives two names, and each token keeps any
        // spaces around it.
        while (configNames.hasMoreTokens() && index < configs.numOfConfigs) {
            configList[index++] = configNames.nextToken();
        }

        return configList;
    }

}
