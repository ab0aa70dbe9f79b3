/*
 * Runs a background loop that repeatedly waits for a remote update and passes it to the Swing
 * event thread through a MonitorCalls callback. The constructor takes the connected client from
 * Sfp and duplicates it into a second Client. The blocking wait calls use that duplicate, while
 * start and getUpdate use the shared client. stopMonitor interrupts the thread and closes the
 * duplicate, which is how the loop is made to end.
 */
package ex.util;

import ex.Client;
import ex.Sfp;
import ex.platform.PlatformCore;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.SocketException;

public class MonitorThread extends Thread {
    Sfp sfpCalls = null;
    Client monitorClient = null;
    Client client = null;

    int slot;
    /**
     * Reads the calls field only when it runs, so it sees the value set later in the constructor;
     * invokeLater makes runUpdate execute on the event dispatch thread.
     */
    Runnable update = new Runnable() {
        @Override
		public void run() {
            calls.runUpdate();
        }
    };
    private MonitorCalls calls = null;

    /**
     * One loop cycle calls these in this order: start, startWait, getUpdate, runUpdate on the
     * event thread, finishWait.
     */
    public static interface MonitorCalls {
        abstract void runUpdate();

        abstract void getUpdate(Client client, int slot) throws IOException;

        abstract void start(Client client, int slot) throws IOException;

        abstract void startWait(Client client, int slot) throws IOException;

        abstract void finishWait(Client client, int slot) throws IOException,
                InterruptedException;
    }

    public MonitorThread(Sfp sfpCalls, MonitorCalls calls) throws IOException {
        this.sfpCalls = sfpCalls;
        this.client = sfpCalls.getConnectedClient();
        monitorClient = new Client();
        sfpCalls.dupConnectedClient(monitorClient);
        slot = sfpCalls.getSlot();
        this.calls = calls;
    }

    /**
     * Closing monitorClient after the interrupt breaks a blocked wait; the join gives up after
     * five seconds and swallows its own interruption.
     */
    public void stopMonitor() {
    	interrupt();
        monitorClient.close();
        try {
            join(5000);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                calls.start(client, slot);
                calls.startWait(monitorClient, slot);
                try {
                    calls.getUpdate(client, slot);
                    EventQueue.invokeLater(update);
                } catch (Client.RetvalException e) {
                    // A RetvalException skips runUpdate for this cycle; any code other than the
                    // excluded one becomes a status warning, and the loop still goes on to
                    // finishWait.
                    Integer code = (Integer) e.getRetval();
                    // this return value is not reported to the user
                    if (code != -1163067351) {
                        sfpCalls.statusWarning("Monitor error: "
                                + PlatformCore.getMessage(e));
                        e.printStackTrace();
                    }
                }
                try {
                    calls.finishWait(monitorClient, slot);
                } catch (InterruptedException e) {
                    // An interruption while monitorClient is still connected is ignored, and the
                    // next cycle starts.
                    if (!monitorClient.isConnected()) {
                        // The monitorClient has been closed. Assume the
                        // monitoring should stop.
                        break;
                    }
                }
            }
        } catch (SocketException ignored) {
        	// The monitorClient has been closed. Assume the monitoring should stop.
        } catch (IOException e) {
            sfpCalls.statusWarning("Monitor failed: "
                    + PlatformCore.getMessage(e));
            e.printStackTrace();
        }
    }
}
