package ex;

/**
 * Life cycle of a panel shown by the SFP, usually as one of its tabs.
 * The SFP starts every panel once it is connected, stops them on disconnect,
 * closes them on exit, and tells a tab when it is shown or hidden.
 */
public interface SfpPanel
{
   /**
    * Starts the panel: called once a connected client is available.
    */
   public void start();

   /**
    * Tells whether the panel has been started and not stopped since.
    * @return <code>true</code> if the panel is started; <code>false</code> otherwise.
    */
   public boolean isStarted();

   /**
    * Stops the panel: called on disconnect, only for a started panel.
    */
   public void stop();

   /**
    * Releases what the panel holds: called on exit, or when the panel is rebuilt.
    */
   public void close();

   /**
    * Tells the panel that its tab has been shown or hidden.
    * @param value <code>true</code> if the panel's tab became the visible one; <code>false</code> if it was left.
    */
   public void visible(final boolean value);

   /**
    * Tells the panel the lock state of the module.
    * @param value <code>true</code> if the module is locked; <code>false</code> otherwise.
    */
   public void locked(final boolean value);
}
