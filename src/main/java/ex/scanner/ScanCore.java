package ex.scanner;

import ex.Client;
import ex.Slot;
import ex.platform.PlatformCore;
import ex.spec.Common;
import ex.spec.CommonConstants;

import java.io.IOException;
import java.util.Collection;

/**
 * Core class for scanner modules.
 */
public class ScanCore
{
   /**
    * Indicates the scan trigger representations are not
    * consistent with each other. This occurs when one or more
    * slots do not report the same value for a scanning trigger.
    */
   public static class InconsistentStateException extends IOException
   {
      public static final long serialVersionUID = -1;

      /**
       * Class constructor. Creates a new inconsistent state
       * exception message based upon the supplied string.
       *
       * @param msg the message body.
       */
      public InconsistentStateException(final String msg)
      {
         super(msg);
      }
   }

   /**
    * Adds a scan list to the scanner.
    *
    * @param client the client to use.
    * @param slot   the slot number.
    * @param data   the list of channels.
    * @throws IOException if unable to add the list.
    */
   public static void scanAdd(Client client, final int slot, final int[] data) throws IOException
   {
      // Each helper sends one request to the given slot and waits for its matching response; any
      // failure surfaces as an IOException.
      client.opSendRecv(
         slot,
         new Client.Operation[]{ Client.opCreate(Common.Req.scanAdd, (Object)data) },
         new Client.Operation[]{ Client.opCreate(Common.Resp.scanAdd) });
   }

   /**
    * Clears the scan list on the scanner.
    *
    * @param client the client to use.
    * @param slot   the slot number.
    * @throws IOException if unable to clear the list.
    */
   public static void scanClear(Client client, final int slot) throws IOException
   {
      client.opSendRecv(
         slot,
         new Client.Operation[]{ Client.opCreate(Common.Req.scanClear) },
         new Client.Operation[]{ Client.opCreate(Common.Resp.scanClear) });
   }

   /**
    * Initiate a scan cycle.
    *
    * @param client      the client to use.
    * @param slot        the slot number.
    * @param repeatCount the iteration count.
    * @param delaySec    the delay, seconds part.
    * @param delayNsec   the delay, nanoseconds part.
    * @param triggerMask the trigger mask.
    * @throws IOException if unable to initiate the scan.
    */
   public static void scanInitiate(
      Client client,
      final int slot,
      final int repeatCount,
      final int delaySec,
      final int delayNsec,
      final int triggerMask) throws IOException
   {
      // The delay is split into two parts: 1.5 seconds is delaySec 1 and delayNsec 500000000.
      // Arguments go out in this order.
      client.opSendRecv(
         slot,
         new Client.Operation[]{ Client.opCreate(Common.Req.scanInit, repeatCount, delaySec, delayNsec, triggerMask) },
         new Client.Operation[]{ Client.opCreate(Common.Resp.scanInit) });
   }

   /**
    * Aborts the current scan cycle.
    *
    * @param client   the client to use.
    * @param slot     the slot number.
    * @throws IOException is unable to abort the scan.
    */
   public static void scanAbort(Client client, final int slot) throws IOException
   {
      client.opSendRecv(
         slot,
         new Client.Operation[]{ Client.opCreate(Common.Req.scanAbort) },
         new Client.Operation[]{ Client.opCreate(Common.Resp.scanAbort) });
   }

   /**
    * Sends a soft scan trigger.
    *
    * @param client   the client to use.
    * @param slot     the slot number.
    * @throws IOException if unable to send the soft scan trigger.
    */
   public static void scanSendSoftTrigger(Client client, final int slot) throws IOException
   {
      client.opSendRecv(
         slot,
         new Client.Operation[]{ Client.opCreate(Common.Req.scanSendSoftTrigger) },
         new Client.Operation[]{ Client.opCreate(Common.Resp.scanSendSoftTrigger) });
   }

   /**
    * Sets a scanner trigger.
    *
    * @param client   the client to use.
    * @param slot     the slot number.
    * @param which    the trigger to set.
    * @param value    the trigger setting.
    * @param high     the trigger level flag.
    * @throws IOException if unable to set the specified scanner trigger.
    */
   public static void scanSetTrigger(
      Client client,
      final int slot,
      final CommonConstants.ScanWhichEnum which,
      final CommonConstants.ScanTriggerEnum value,
      final boolean high) throws IOException
   {
      // The enums go out as their int values, followed by the level flag.
      client.opSendRecv(
         slot,
         new Client.Operation[]{ Client.opCreate(Common.Req.scanSetTrigger, which.intValue(), value.intValue(), high) },
         new Client.Operation[]{ Client.opCreate(Common.Resp.scanSetTrigger) });
   }

   /**
    * Collection of trigger settings, this maintains the trigger values
    * read from the scanner slots.
    */
   public static class Triggers
   {
      /**
       * Trigger setting read from the scanner.
       * <code>null</code> until read.
       */
      public CommonConstants.ScanTriggerEnum initIn;

      /**
       * Trigger setting read from the scanner.
       * <code>null</code> until read.
       */
      public CommonConstants.ScanTriggerEnum completeOut;

      /**
       * Trigger setting read from the scanner.
       * <code>null</code> until read.
       */
      public CommonConstants.ScanTriggerEnum primaryIn;

      /**
       * Trigger setting read from the scanner.
       * <code>null</code> until read.
       */
      public CommonConstants.ScanTriggerEnum primaryOut;

      /**
       * Trigger setting read from the scanner.
       * <code>null</code> until read.
       */
      public CommonConstants.ScanTriggerEnum secondaryIn;

      /**
       * Trigger setting read from the scanner.
       * <code>null</code> until read.
       */
      public CommonConstants.ScanTriggerEnum secondaryOut;

      /**
       * Class constructor.
       * The trigger settings are initially set to <code>null</code> prior to the first valid read.
       */
      public Triggers()
      {
         initIn = null;
         completeOut = null;
         primaryIn = null;
         primaryOut = null;
         secondaryIn = null;
         secondaryOut = null;
      }

      /**
       * Shared by all instances. The index order is fixed: 0 initIn, 1 completeOut, 2 primaryIn, 3
       * primaryOut, 4 secondaryIn, 5 secondaryOut; get reads results by these indexes.
       */
      private static Client.Operation[] opSend = new Client.Operation[]
      {
         Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichInitIn.intValue()),
         Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichCompleteOut.intValue()),
         Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichPrimaryIn.intValue()),
         Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichPrimaryOut.intValue()),
         Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn.intValue()),
         Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichSecondaryOut.intValue())
      };

      /**
       * One response per request, in the same order. The exchange fills these shared objects, so
       * each slot's answers are read before the next slot's exchange overwrites them.
       */
      private static Client.Operation[] opRecv = new Client.Operation[]
      {
         Client.opCreate(Common.Resp.scanGetTrigger),
         Client.opCreate(Common.Resp.scanGetTrigger),
         Client.opCreate(Common.Resp.scanGetTrigger),
         Client.opCreate(Common.Resp.scanGetTrigger),
         Client.opCreate(Common.Resp.scanGetTrigger),
         Client.opCreate(Common.Resp.scanGetTrigger)
      };

      /**
       * Information is read for each slot and verified against all other slots.
       * The calling routine needs to catch both {@link IOException} exceptions
       * and {@link ScanCore.InconsistentStateException InconsistentStateException} exceptions
       * and handle them appropriately.
       *
       * @param client the client to use.
       * @param slots the list of slots to collect trigger information from.
       * @throws IOException if unable to verify the trigger states.
       */
      public void get(Client client, final Collection<Slot> slots) throws IOException
      {
         // The first slot's readings become the reference; every later slot must match them
         // exactly.
         boolean first = true;

         // With no slots nothing is sent and the fields keep their previous values. A failure
         // partway through leaves the first slot's values in place.
         for (Slot s : slots)
         {
            // All six triggers are queried in one exchange per slot.
            client.opSendRecv(s.getIndex(), opSend, opRecv);

            if (first)
            {
               // Argument 1 of each response holds the trigger value. A value matching no constant
               // leaves that field unchanged, which is null on a fresh instance.
               for (CommonConstants.ScanTriggerEnum t : CommonConstants.ScanTriggerEnum.values())
               {
                  if (t.intValue() == ((Integer)opRecv[0].getArg(1)))
                     initIn = t;

                  if (t.intValue() == ((Integer)opRecv[2].getArg(1)))
                     primaryIn = t;

                  if (t.intValue() == ((Integer)opRecv[4].getArg(1)))
                     secondaryIn = t;

                  if (t.intValue() == ((Integer)opRecv[1].getArg(1)))
                     completeOut = t;

                  if (t.intValue() == ((Integer)opRecv[3].getArg(1)))
                     primaryOut = t;

                  if (t.intValue() == ((Integer)opRecv[5].getArg(1)))
                     secondaryOut = t;
               }

               first = false;
            }
            else
            {
               // A field still null here means the first slot reported an unknown value, so any
               // further slot fails. The Integer is unboxed, so this compares numbers, not
               // references.
               if (initIn == null || (Integer)opRecv[0].getArg(1) != initIn.intValue())
                  throw new InconsistentStateException("Inconsistent Init In Trigger.");

               if (completeOut == null || (Integer)opRecv[1].getArg(1) != completeOut.intValue())
                  throw new InconsistentStateException("Inconsistent Complete Out Trigger.");

               if (primaryIn == null || (Integer)opRecv[2].getArg(1) != primaryIn.intValue())
                  throw new InconsistentStateException("Inconsistent Primary In Trigger.");

               if (primaryOut == null || (Integer)opRecv[3].getArg(1) != primaryOut.intValue())
                  throw new InconsistentStateException("Inconsistent Primary Out Trigger.");

               if (secondaryIn == null || (Integer)opRecv[4].getArg(1) != secondaryIn.intValue())
                  throw new InconsistentStateException("Inconsistent Secondary In Trigger.");

               if (secondaryOut == null || (Integer)opRecv[5].getArg(1) != secondaryOut.intValue())
                  throw new InconsistentStateException("Inconsistent Secondary Out Trigger.");
            }
         }
      }
   }

   /**
    * Status information used to provide general information about
    * the state of the scanner.
    */
   public static class Status
   {
      /** Flag indicating it is actively scanning **/
      public boolean active;

      /** Scanner state **/
      public Common.ScanState state;

      /** Step number of the scan **/
      public int step;

      /** Scan iteration **/
      public int iteration;

      /** Error code **/
      public int error;

      /** Error related state information **/
      public int errorState;

      /**
       * Built once per instance and reused by each get; resp is filled in place by the exchange.
       */
      private Client.Operation[] opSend;
      private Client.Operation resp;

      /**
       * Class constructor.
       */
      public Status()
      {
         active = false;
         // These defaults remain until the first successful get.
         state = Common.ScanState.ScanStateNull;
         step = 0;
         iteration = 0;
         error = 0;
         errorState = 0;

         opSend = new Client.Operation[] { Client.opCreate(Common.Req.scanStatus) };
         resp = Client.opCreate(Common.Resp.scanStatus);
      }

      /**
       * Gets the scanner status information.
       *
       * @param client   the client to use.
       * @param slot     the slot number.
       * @throws IOException if unable to get the scanner status.
       */
      public void get(Client client, final int slot) throws IOException
      {
         client.opSendRecv(slot, opSend, new Client.Operation[] { resp });

         // Arguments 1 to 6 of the response map to the fields in declaration order; a failed
         // exchange throws before any field changes.
         active = (Boolean)resp.getArg(1);
         state = (Common.ScanState)PlatformCore.valueOf(Common.ScanState.values(), (Integer)resp.getArg(2));
         step = (Integer)resp.getArg(3);
         iteration = (Integer)resp.getArg(4);
         error = (Integer)resp.getArg(5);
         errorState = (Integer)resp.getArg(6);
      }
   }
}
