/*
 * Builds the soft front panel for a scanner chassis whose slots can each hold a switch or a DMM
 * module. During discovery, query asks each slot for its plugin type and sorts it into Switch, DMM
 * or Unknown, remembering the slot of the DMM it finds. The info and configuration tabs are
 * created lazily and cached. start drops any per-slot panels it added before, then loads DMM
 * control, DMM calibration and switch control panels by class name. Each of those panels is given
 * a FakeSfp that reports its own slot and hands every other call to this front panel. stop clears
 * the remembered DMM slot.
 */
package ex.scanner;

import ex.Client;
import ex.DefaultSfp;
import ex.Sfp;
import ex.SfpPanel;
import ex.Slot;
import ex.scanner.configuration.ConfigPanel;
import ex.spec.Common;

import java.awt.Component;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ScannerSfp extends DefaultSfp implements Sfp {

    public static final long serialVersionUID = -1L;

    public static final String DMM_MODULE_TYPE_STRING = "DMM";

    public static void main(String[] args) {
        // Hands a new instance and the command-line arguments to the shared standalone startup in
        // DefaultSfp.
        DefaultSfp.initStandalone(new ScannerSfp(), args);
    }

    public String getVersion() {
        return "3.13.11";
    }

    public String getTitle() {
        return "VTI Scanner Soft Front Panel";
    }

    /**
     * Default constructor.
     */
    public ScannerSfp() {
        // Selects the MULTIPLE discovery type, so discovery covers several slots rather than a
        // single device.
        super(DiscoveryType.MULTIPLE);
    }

    /**
     * Classifies one slot from its plugin-type reply; any IOException from the exchange propagates
     * to the caller.
     */
    @Override
    protected Slot.Type query(Client client, int slot, int chassis) throws IOException {
        Client.Operation resp;
        // Sends a single pluginType request to the slot and receives into resp; resp is assigned
        // inside the array initializer so it can still be read after the call fills it.
        client.opSendRecv(slot,
                new Client.Operation[] { Client.opCreate(Common.Req.pluginType) },
                new Client.Operation[] { resp = Client.opCreate(Common.Resp.pluginType) }
        );

        // Argument 1 of the reply is the type code: 1 is Switch, 2 is DMM and any other value is
        // Unknown. For example, a reply of 2 from slot 5 sets dmmSlot to 5 and returns DMM.
        switch ((int) resp.getArg(1)) {
        case 1:
            return Slot.Type.Switch;
        case 2:
            // Each DMM found overwrites the earlier value, so with two DMMs only the slot queried
            // last is kept.
            dmmSlot = slot;
            return Slot.Type.DMM;
        default:
            return Slot.Type.Unknown;
        }
    }

    // *************************************************
    // SCANNER SOFT FRONT PANEL
    // *************************************************

    @Override
    protected Component[] getTabs() {
        // Info comes first and configuration second; both getters cache their panel, so repeated
        // calls return the same components.
        return new Component [] { getInfoPanel(), getConfigPanel() };
    }

    @Override
    protected Component getDefaultTab() {
        // Returns the same cached instance that getTabs lists, so the default tab matches one of
        // the tabs.
        return getConfigPanel();
    }

    private Component infoPanel = null;

    /**
     * Created on first use and named "Device Information"; later calls return the cached panel.
     */
    private Component getInfoPanel() {
        if (infoPanel == null) {
            infoPanel = new InfoPanel(this);
            infoPanel.setName("Device Information");
        }
        return infoPanel;
    }

    private Component configPanel = null;

    /**
     * Created on first use and named "Scanner"; getTabs and getDefaultTab share this one instance.
     */
    private Component getConfigPanel() {
        if (configPanel == null) {
            configPanel = new ConfigPanel(this);
            configPanel.setName("Scanner");
        }
        return configPanel;
    }

    // Fake front panel that passes nearly everything through to its parent
    private static class FakeSfp implements Sfp {

        private static final long serialVersionUID = -1L;

        /**
         * slot comes from the constructor, while chassis stays -1 and model stays empty because
         * nothing assigns them afterwards.
         */
        private int slot = -1;
        private int chassis = -1;
        private Sfp parent;
        private String model = "";

        /**
         * parent receives every delegated call; slot is the index that getSlot reports to the
         * hosted panel.
         */
        public FakeSfp(Sfp parent, int slot) {
            this.parent = parent;
            this.slot = slot;
        }

        @Override
        public String getSlotModel() {
            return model;
        }

        /**
         * Does nothing, so a hosted panel cannot change the carrier type through this object.
         */
        @Override
        public void setCarrierType() {
        }

        @Override
        public int getSlot() {
            return slot;
        }

        @Override
        public int getChassis() {
            return chassis;
        }

        @Override
        public void dupConnectedClient(Client dupClient) throws IOException {
            // Connection calls go to the parent, so every hosted panel uses the front panel's own
            // client rather than opening one per slot.
            parent.dupConnectedClient(dupClient);
        }

        @Override
        public Client getConnectedClient() throws IOException {
            return parent.getConnectedClient();
        }

        @Override
        public String getDeviceFamily() {
            return parent.getDeviceFamily();
        }

        @Override
        public int getHeight() {
            return parent.getHeight();
        }

        @Override
        public Collection<Slot> getSlots() {
            return parent.getSlots();
        }

        @Override
        public String getTitle() {
            return parent.getTitle();
        }

        @Override
        public String getVersion() {
            return parent.getVersion();
        }

        @Override
        public Component getVisibleTab() {
            return parent.getVisibleTab();
        }

        @Override
        public int getWidth() {
            return parent.getWidth();
        }

        @Override
        public boolean inProgress() {
            return parent.inProgress();
        }

        @Override
        public boolean isApplication() {
            return parent.isApplication();
        }

        @Override
        public boolean isDebug() {
            return parent.isDebug();
        }

        @Override
        public void onConnect(Runnable run) {
            parent.onConnect(run);
        }

        @Override
        public void onDisconnect(Runnable run) {
            parent.onDisconnect(run);
        }

        @Override
        public void progressFinish() {
            parent.progressFinish();
        }

        @Override
        public void progressStart() {
            parent.progressStart();
        }

        @Override
        public void setTitle(String title) {
            parent.setTitle(title);
        }

        @Override
        public void setVisibleTab(Component tab) {
            parent.setVisibleTab(tab);
        }

        @Override
        public void showDocument(URL url) {
            parent.showDocument(url);
        }

        @Override
        public void statusInfo(String message) {
            parent.statusInfo(message);
        }

        @Override
        public void statusWarning(String message) {
            parent.statusWarning(message);
        }
    }

    public void start() {
        // Rebuilds the slot panels only when a base client exists and slots have been discovered;
        // super.start() runs in either case.
        if (baseClient != null && getSlots() != null) {

            // Closes and removes every panel added by an earlier start before new ones are made,
            // so a second start does not duplicate tabs. i.remove() goes through the iterator,
            // which avoids a ConcurrentModificationException on the list being walked.
            Iterator<Component> i = getSlotPanels().iterator();

            while (i.hasNext()) {
                Component panel = i.next();
                if (panel instanceof SfpPanel)
                    ((SfpPanel) panel).close();
                removeTab(panel);
                i.remove();
            }

            // Panels are looked up by class name at run time, so a class that cannot be found
            // raises ClassNotFoundException and that tab is skipped.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            for (Slot s : getSlots()) {
                if (s.getType() == Slot.Type.DMM) {
                    try {
                        // Every panel gets its own FakeSfp bound to this slot's index, so getSlot
                        // points it at the right module while the rest of its calls reach this
                        // front panel.
                        Sfp fakeSfp = new FakeSfp(this, s.getIndex());
                        Component panel = (Component) loader
                                .loadClass("ex.dmm.control.ControlPanel")
                                .getConstructor(Sfp.class).newInstance(fakeSfp);
                        panel.setName(s.getType().toString());
                        addTab(panel);
                        getSlotPanels().add(panel);
                    } catch (InvocationTargetException
                            | NoSuchMethodException
                            | IllegalAccessException
                            | ClassNotFoundException
                            | InstantiationException e) {
                        // Panel unavailable; skip it.
                        if (e instanceof InvocationTargetException) {
                            // Only a failure thrown by the panel's constructor produces a status
                            // warning, together with its cause; the other reflection failures skip
                            // the tab without a message.
                            statusWarning("DMM control panel failed to load for " + s + ": "
                                    + ((InvocationTargetException) e).getCause());
                        }
                    }
                    // The calibration panel sits in a separate try, so it is still attempted when
                    // the control panel fails to load.
                    try {
                        Sfp fakeSfp = new FakeSfp(this, s.getIndex());
                        Component panel = (Component) loader
                                .loadClass("ex.dmm.calibration.CalibrationPanel")
                                .getConstructor(Sfp.class).newInstance(fakeSfp);
                        panel.setName(s.getType().toString() + " Calibration");
                        addTab(panel);
                        getSlotPanels().add(panel);
                    } catch (InvocationTargetException
                            | NoSuchMethodException
                            | IllegalAccessException
                            | ClassNotFoundException
                            | InstantiationException e) {
                        // Panel unavailable; skip it.
                        if (e instanceof InvocationTargetException) {
                            statusWarning("DMM calibration panel failed to load for " + s + ": "
                                    + ((InvocationTargetException) e).getCause());
                        }
                    }
                } else if (s.getType() == Slot.Type.Switch) {
                    try {
                        Sfp fakeSfp = new FakeSfp(this, s.getIndex());
                        // The switch panel's constructor takes an Sfp and a boolean, and false is
                        // passed for the boolean.
                        Component panel = (Component) loader
                                .loadClass("ex.switchx.control.ControlPanel")
                                .getConstructor(Sfp.class, boolean.class)
                                .newInstance(fakeSfp, false);
                        // Named from the slot's string form, whereas the DMM tabs are named from
                        // the slot type.
                        panel.setName(s.toString());
                        addTab(panel);
                        getSlotPanels().add(panel);
                    } catch (InvocationTargetException
                            | NoSuchMethodException
                            | IllegalAccessException
                            | ClassNotFoundException
                            | InstantiationException e) {
                        // Panel unavailable; skip it.
                        if (e instanceof InvocationTargetException) {
                            statusWarning("Switch control panel failed to load for " + s + ": "
                                    + ((InvocationTargetException) e).getCause());
                        }
                    }
                }
            }
        }

        super.start();
    }

    public void stop() {
        // Reset so getDmmSlot reports -1 until a later discovery finds a DMM again.
        dmmSlot = -1;

        super.stop();
    }

    /**
     * Holds only the per-slot tabs that start added, kept apart from the fixed info and config
     * tabs so that only these are torn down.
     */
    private Collection<Component> slotPanels = null;

    private Collection<Component> getSlotPanels() {
        if (slotPanels == null) {
            slotPanels = new ArrayList<Component>();
        }
        return slotPanels;
    }

    public void notifySubPanelsLocked(boolean value) {
        // Only panels that are SfpPanel instances receive the locked state; any other component is
        // skipped.
        for (Component panel : getSlotPanels()) {
            if (panel instanceof SfpPanel) {
                ((SfpPanel) panel).locked(value);
            }
        }
    }

    // Slot of the last DMM found during discovery; only one is tracked.
    private int dmmSlot = -1;

    public int getDmmSlot()
    {
        // Returns -1 when no DMM has been found since construction or since the last stop.
        return dmmSlot;
    }
}
