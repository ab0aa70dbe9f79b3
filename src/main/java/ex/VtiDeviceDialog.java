package ex;

/**
 * The standalone start: puts the SFP into application mode and brings up its main window with the
 * connect bar, where the device address is entered.
 */
class VtiDeviceDialog
   {
   VtiDeviceDialog(DefaultSfp sfp)
      {
      sfp.isApplication = true;
      DefaultSfp.initStandalone(sfp, new String[0]);
      }
   }
