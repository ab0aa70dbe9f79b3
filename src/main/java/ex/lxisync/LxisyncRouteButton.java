/*
 * A button labelled Route that connects one backplane trigger line, named by a combo box's
 * selected item, to external triggers on an LxiSync device. A click runs showLxiDialog. On a
 * worker thread it finds the device's slot, reads the candidate trigger names and the current
 * routing into the shared dests object, and preselects the current route. The user's choice goes
 * to doSet, which writes source lists and drive modes on a second worker, using the routing that
 * dests holds. Both workers lock dests, so a fetch and a write do not interleave, and both report
 * errors through statusWarning.
 */
package ex.lxisync;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;
import ex.spec.Lxisync;
import ex.spec.LxisyncConstants;
import ex.util.Arrays;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class LxisyncRouteButton extends JButton {

    public enum Direction {
        IN, OUT
    }

    private static final long serialVersionUID = -1L;    // unique number used in serialization

    private Sfp sfpCalls;

    /**
     * Slot of the LxiSync device, or -1 until getLxiSyncSlot has found it.
     */
    private int lxiSyncSlot = -1;
    /**
     * Routing state shared by the dialog worker and doSet; doSet walks the destinations that the
     * last dialog loaded into it.
     */
    LxiSyncCore.Destinations dests = new LxiSyncCore.Destinations();

    public LxisyncRouteButton(Sfp sfp, final JComboBox selector, final Direction d) {
        super("Route");
        this.sfpCalls = sfp;
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The combo box's item is read at click time, so the dialog routes whichever line
                // is selected at that moment.
                showLxiDialog(d, selector.getSelectedItem().toString());
            }
        });
    }

    /**
     * Probes slots 0 to 1023 in order with LxiSyncCore.query and caches the first slot where the
     * query does not throw an IOException. If no slot answers, nothing is cached, so the next call
     * scans again before throwing again.
     */
    public int getLxiSyncSlot() throws IOException {
        if (lxiSyncSlot < 0) {
            // Search through all slots to see if the LxiSync device exists in a slot.
            // this way, this application can be expected to work
            // with an LxiSync in any slot.
            for (int i = 0; i < 1024; i++) {
                try {
                    LxiSyncCore.query(sfpCalls.getConnectedClient(), i);
                    lxiSyncSlot = i;
                    return i;
                } catch (IOException ioe) {
                    // swallow, this surely was not the LxiSync yet
                }
            }
            throw new IOException("No LxiSync slot found.");
        }
        return lxiSyncSlot;
    }

    /**
     * Both requests go out in one opSendRecv call, and resps holds the answers in the same order,
     * each with a comma-separated list as argument 1. Every alarm name is kept, but source names
     * starting with BPL are dropped, so an alarm list a,b and a source list c,BPL2 give [a, b, c].
     */
    private List<String> getLxiInputs() throws IOException {
        List<String> inputs = new ArrayList<>();
        final Client.Operation[] reqs = {
                Client.opCreate(Lxisync.Req.getRouteAlarmList),
                Client.opCreate(Lxisync.Req.getRouteSourceList)
        };
        final Client.Operation[] resps = {
                Client.opCreate(Lxisync.Resp.getRouteAlarmList),
                Client.opCreate(Lxisync.Resp.getRouteSourceList)
        };

        Client client = sfpCalls.getConnectedClient();
        int slot = getLxiSyncSlot();
        client.opSendRecv(slot, reqs, resps);
        for (String s : ((String) resps[0].getArg(1)).split(","))
            inputs.add(s);
        for (String s : ((String) resps[1].getArg(1)).split(","))
            if (!s.startsWith("BPL"))
                inputs.add(s);
        return inputs;

    }

    /**
     * Same pattern with a single request: a destination list x,BPL0,y gives [x, y].
     */
    private List<String> getLxiOutputs() throws IOException {
        List<String> outputs = new ArrayList<>();
        // Ask for the list of available destinations.
        final Client.Operation[] reqs = {Client.opCreate(Lxisync.Req.getRouteDestinationList)};
        final Client.Operation[] resps = {Client.opCreate(Lxisync.Resp.getRouteDestinationList)};

        Client client = sfpCalls.getConnectedClient();
        int slot = getLxiSyncSlot();
        client.opSendRecv(slot, reqs, resps);
        // backplane lines are left out of the destinations
        String list = (String) resps[0].getArg(1);
        String[] destinations = list.split(",");
        for (String s : destinations) {
            if (!s.startsWith("BPL"))
                outputs.add(s);
        }
        return outputs;
    }

    // dir:  the direction of the signal into or out of this bpl
    // bpl:  the name of this signal
    public void showLxiDialog(Direction dir, String bpl) {
        final String msg;
        switch (dir) {
            case IN:
                msg = String.format("Choose an external trigger to route to %s", bpl);
                break;
            case OUT:
                msg = String.format("Choose an external trigger to route %s to", bpl);
                break;
            default:
                return;
        }
        // The device reads run off the event thread. initial holds the choice to preselect and
        // stays None when no current route is found.
        new SwingWorker<List<String>, Void>() {
            String initial = "None";

            @Override
            protected List<String> doInBackground() throws Exception {
                synchronized (dests) {

                switch (dir) {
                    case IN:
                        // Now find out what the currently set destination is,
                        // so we can place it as the default choice.
                        dests.setDests(new String[]{bpl});
                        // Loads the current routing for this line alone; the test below reads its
                        // sourcesList and driveMode, so a list such as a,b or an undriven line
                        // leaves None preselected.
                        dests.get(sfpCalls.getConnectedClient(), getLxiSyncSlot());
                        if (dests.destinations.get(bpl).sourcesList.length() > 0 && // Don't display default if it is more than 1 line, or it is not driven.
                                !dests.destinations.get(bpl).sourcesList.contains(",") &&
                                dests.destinations.get(bpl).driveMode == LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven) {
                            this.initial = dests.destinations.get(bpl).sourcesList;
                        }
                        return getLxiInputs();
                    case OUT:
                        List<String> outs = getLxiOutputs();
                        // For the outward direction, find out which destination
                        // this bpl might currently be driving, so get the destinations
                        // and their source lists.
                        if (dir == Direction.OUT) {
                            // Every output destination is loaded, not only one, because doSet
                            // later needs each destination's current source lists to release the
                            // ones this line drives.
                            dests.setDests(outs.toArray(new String[outs.size()]));
                            dests.get(sfpCalls.getConnectedClient(), getLxiSyncSlot());
                            for (String d : dests.destinations.keySet()) {
                                // The first one we match wins.
                                if (dests.destinations.get(d).sourcesList.equals(bpl) &&
                                        dests.destinations.get(d).driveMode == LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven) {
                                    this.initial = d;
                                    break;
                                }
                            }
                        }
                        return outs;
                    default:
                        return null;
                }
                }
            }

            @Override
            protected void done() {
                try {
                    List<String> choices = get();
                    // None goes first so the user can clear the route; choosing it becomes an
                    // empty array for doSet.
                    choices.add(0, "None");
                    if (!choices.isEmpty()) {
                        Object res = JOptionPane.showInputDialog(null, msg, "Route Backplane Triggers", JOptionPane.QUESTION_MESSAGE, null, choices.toArray(), this.initial);
                        // A null result means the dialog was cancelled, and nothing is written.
                        if (res != null) {
                            String s = res.toString();
                            doSet(dir, bpl, s.equals("None") ? new String[]{} : new String[]{s});
                        }
                    }
                } catch (InterruptedException ie) {
                    sfpCalls.statusWarning("Interrupted while getting list of external triggers: " + ie.getMessage());
                } catch (ExecutionException ee) {
                    sfpCalls.statusWarning("Error while getting list of external triggers: " + PlatformCore.getMessage(ee));
                }
            }
        }.execute();
    }

    /**
     * ext holds the chosen trigger names and is empty to clear the route. The writes loop over
     * every destination in dests as the last dialog loaded them, comparing against the lists
     * fetched then.
     */
    public void doSet(final Direction dir, final String bpl, final String[] ext) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                synchronized (dests) {
                Client c = sfpCalls.getConnectedClient();
                int s = getLxiSyncSlot();
                for (String d : dests.destinations.keySet()) {
                    switch (dir) {
                        case IN:
                            // just set the inputs.
                            String sourcesList = "";
                            // Joins ext with commas, so [a] gives a and an empty array gives an
                            // empty list; an empty list sets drive mode Off instead of Driven.
                            for (String e : ext) {
                                if (sourcesList.length() != 0) {
                                    sourcesList += ",";
                                }
                                sourcesList += e;
                            }
                            LxiSyncCore.setRouteDestinationInvertedSourcesList(c, s, bpl, ""); // clear any inverted lists
                            LxiSyncCore.setRouteDestinationSourcesList(c, s, bpl, sourcesList);       // set the new list
                            LxiSyncCore.setRouteDestinationDriveMode(c, s, bpl, sourcesList.length() > 0 ? LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven : LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff);
                            break;
                        case OUT:
                            // If the list contains the destination, drive it from this bpl.
                            // Otherwise, release it if this bpl was driving it.
                            if (Arrays.contains(ext, d)) {
                                LxiSyncCore.setRouteDestinationInvertedSourcesList(c, s, d, "");
                                // The destination is driven from this line alone; its inverted
                                // list is cleared first so only the plain source remains.
                                LxiSyncCore.setRouteDestinationSourcesList(c, s, d, bpl);
                                LxiSyncCore.setRouteDestinationDriveMode(c, s, d, LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeDriven);
                            } else {
                                // Don't clear anything else, just the thing I might be changing here if it's this source.
                                if (dests.destinations.get(d).sourcesList.equals(bpl)) {
                                    LxiSyncCore.setRouteDestinationSourcesList(c, s, d, "");
                                    LxiSyncCore.setRouteDestinationDriveMode(c, s, d, LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff);
                                }
                                if (dests.destinations.get(d).invertedSourcesList.equals(bpl)) {
                                    LxiSyncCore.setRouteDestinationInvertedSourcesList(c, s, d, "");
                                    LxiSyncCore.setRouteDestinationDriveMode(c, s, d, LxisyncConstants.VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff);
                                }
                            }
                            break;
                        default:
                    }
                }
                }
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows a failure from doInBackground as an ExecutionException, which is
                // shown through statusWarning.
                try {
                    get();
                } catch (InterruptedException ex) {
                    sfpCalls.statusWarning("Interrupted while applying route: " + ex.getMessage());
                } catch (ExecutionException ex) {
                    sfpCalls.statusWarning("Error while applying route: " + PlatformCore.getMessage(ex));
                }
            }
        }.execute();
    }
}
