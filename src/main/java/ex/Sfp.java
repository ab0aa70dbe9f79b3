package ex;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;

/**
 * Container for global information and method calls, this class provides
 * a bridge between the panels and the host.
 */
public interface Sfp
{
   /**
    * Return the version of this application.
    * @return the version of the entire application
    */
   public String getVersion();

   /**
    * Gets the title of the main window.
    * @return The title of the main window.
    */
   public String getTitle();

   /**
    * Set the main window title.
    * @param title The new title of the main window.
    */
   public void setTitle(final String title);

   /**
    * Gets whether or not the SFP is running as an Application.
    * @return <code>true</code> if the SFP is running as an Application; <code>false</code> otherwise.
    */
   public boolean isApplication();

   /**
    * Gets whether or not the SFP is in debug mode.
    * @return <code>true</code> if the SFP is in debug mode; <code>false</code> otherwise.
    */
   public boolean isDebug();

   /**
    * Start a progress animation to show the user that the application is busy.
    */
   public void progressStart();

   /**
    * Finish a progress animation started by a call to {@link Sfp#progressStart() progressStart()}.
    */
   public void progressFinish();

   /**
    * Determine if the progress animation is running.
    * @return <code>true</code> if the progress animation is running; <code>false</code> otherwise.
    */
   public boolean inProgress();

   /**
    * Display status text to the end user.
    * @param text the status text to present to the end user
    */
   public void statusInfo(final String text);

   /**
    * Display a status warning to the end user.
    * @param text the status warning text to present to the end user
    */
   public void statusWarning(final String text);

   /**
    * Returns the slot number for the connected module.
    * @return the slot number for the connected module
    */
   public int getSlot();

   /**
    * Returns the chassis number for the connected module.
    * @return the chassis number for the connected module
    */
   public int getChassis();

   /**
    * Gets the list of available slot objects for the connected
    * tool.
    *
    * @return the collection of available slot objects.
    */
   public Collection<Slot> getSlots();

   /**
    * Returns the device family string.
    * @return the device family
    */
   public String getDeviceFamily();

   /**
    * Returns the connected client object.
    * @return the connected client object
    * @throws IOException if unable to query for a valid client
    */
   public Client getConnectedClient() throws IOException;

   /**
    * This tries to connect another client object to the instrument.
    * @param client A client reference to attempt to connect.
    * @throws IOException if unable to connect a dedicated client
    */
   public void dupConnectedClient(final Client client) throws IOException;

   /**
    * Registers a runnable object with the SFP to be called when a new client is connected to the end device.
    *
    * @param onConnect the runnable to be called on connect.
    */
   public void onConnect(final Runnable onConnect);

   /**
    * Registers a runnable object with the SFP to be called when the current client is disconnected from the end device.
    *
    * @param onDisconnect the runnable to be called on disconnect.
    */
   public void onDisconnect(final Runnable onDisconnect);

   /**
    * Sets the visible panel tab.
    *
    * @param tab the component to select as the visible tab.
    */
   public void setVisibleTab(final Component tab);

   /**
    * Gets the visible panel tab.
    *
    * @return the currently visible tab.
    */
   public Component getVisibleTab();

   /**
    * Shows a webpage in a browser.
    * @param url the webpage URL.
    */
   public void showDocument(final URL url);

   /**
    * Gets the pixel width of the SFP window.
    * These dimensions are used to allow the panels to know
    * how big the tab frame is.
    *
    * @return the width of the SFP window.
    */
   public int getWidth();

   /**
    * Gets the SFP Window height.
    * This is used by panels to determine the height available for tabs.
    * Refer to {@link Sfp#getWidth()} for more information.
    *
    * @return the height of the SFP.
    */
   public int getHeight();

   /**
    * Gets the model on the slot.
    * @return the model on the slot
    */
   public String getSlotModel();

   /**
    * Set the carrier type if it is mis-identified.
    */
   public void setCarrierType();
}
