/*
 * Static helpers drive a digital multimeter in a numbered slot through a Client. Nearly every
 * method builds a request Operation and its matching response with opCreate, exchanges them in one
 * opSendRecv call, and reads results from the response arguments afterwards. init must finish
 * first: it asks the device for its hardware revision on a SwingWorker, and only after that builds
 * the per-function option and range tables that optionsFor, rangesFor, BasicSettings and Status
 * rely on. The nested settings classes batch many get requests into one exchange and copy the
 * replies into public fields, decoding integer codes into enums. Formatting helpers turn a reading
 * and its range into a scaled string with units, and the two digits enums convert between a digits
 * choice and the aperture or speed option that produces it.
 */
package ex.dmm;

import ex.Client;
import ex.Client.Operation;
import ex.Client.RetvalException;
import ex.Sfp;
import ex.Slot;
import ex.Slot.Type;
import ex.platform.PlatformCore;
import ex.spec.Dmm;
import ex.spec.Dmm.Req;
import ex.spec.Dmm.Resp;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.VTEXDmmApertureTimeUnitsEnum;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;
import ex.spec.DmmConstants.VTEXDmmDataTypeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.spec.DmmConstants.VTEXDmmMeasCompleteDestEnum;
import ex.spec.DmmConstants.VTEXDmmOptionalMeasurementUnitsEnum;
import ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum;
import ex.spec.DmmConstants.VTEXDmmRtdTypeEnum;
import ex.spec.DmmConstants.VTEXDmmSampleLimitDestEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmStateEnum;
import ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;
import ex.util.Timestamp;

import static ex.Client.opCreate;
import static ex.platform.PlatformCore.lock;
import static ex.platform.PlatformCore.unlock;
import static ex.spec.Dmm.VTEXDmmRangeEnum.*;
import static ex.spec.DmmConstants.VTEXDmmFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and works on whatever Client and slot it is given; the only shared state
 * is the two lookup tables and hwrev, which init writes.
 */
public class DmmCore {
	
	/**
	 * Allowed function options per function; null until init's done callback calls initOptionMap,
	 * so optionsFor cannot be used before then.
	 */
	private static Map<VTEXDmmFunctionEnum, Set<VTEXDmmFunctionOptionEnum>> optionMap = null;
	/**
	 * Allowed ranges per function, including the three auto-range entries; also null until init
	 * finishes, and its resistance rows depend on hwrev at the moment initRangeMap runs.
	 */
	private static Map<VTEXDmmFunctionEnum, Set<VTEXDmmRangeEnum>> rangeMap = null;
	
	/**
	 * Revision A until init replaces it; initRangeMap reads this value, so changing it after init
	 * has run does not rebuild the resistance ranges.
	 */
	public static Dmm.VTEXDmmHardwareRevisionEnum hwrev = Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionA;
	
	/**
	 * Greek capital omega, Greek small mu and the degree sign, used to build unit labels and SI
	 * prefixes.
	 */
	private static final String omega = "\u03A9";
	private static final String mu = "\u03BC";
	private static final String degree = "\u00B0";
	
	/**
	 * Power-line-cycle counts per digits setting: setDigitsA and setDigitsB divide the chosen
	 * count by the power line frequency to get an aperture, and calculate compares aperture times
	 * power line frequency against them. DigitsEnumB uses these same four counts one digits step
	 * higher, so 1 cycle means 5.5 digits on A but 6.5 on B.
	 */
	private static final double DMM_FPGA_PLCS_6_5_DIGITS = 10;
    private static final double DMM_FPGA_PLCS_5_5_DIGITS = 1;
    private static final double DMM_FPGA_PLCS_4_5_DIGITS = 0.1;
    private static final double DMM_FPGA_PLCS_3_5_DIGITS = 0.01;
    /**
     * Aperture thresholds for the user frequency option; calculate picks digits by comparing the
     * aperture with them, and DigitsEnumB also tests ten times the slow value, 1.4, for its top
     * setting.
     */
    private static final double DMM_FPGA_APERTURE_FREQ_SLOW = 0.14;
    private static final double DMM_FPGA_APERTURE_FREQ_MED = 0.014;
    private static final double DMM_FPGA_APERTURE_FREQ_FAST = 0.0014;

	private DmmCore() {
		// empty constructor
	}
	
	/**
	 * Builds a new EnumMap each call, so calling it again replaces every set; each set is wrapped
	 * unmodifiable so callers of optionsFor cannot alter the shared table, and a function never
	 * put here gets null from optionsFor.
	 */
	private static void initOptionMap() {
		optionMap = new EnumMap<VTEXDmmFunctionEnum, Set<VTEXDmmFunctionOptionEnum>>(VTEXDmmFunctionEnum.class);
		Set<VTEXDmmFunctionOptionEnum> options;
		options = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmFunctionOptionDCExtProbeOff,
				VTEXDmmFunctionOptionDCExtProbeOn));
		optionMap.put(VTEXDmmFunctionDCVolts, options);
		options = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmFunctionOptionNone));
		optionMap.put(VTEXDmmFunctionDCCurrent, options);
		options = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmFunctionOptionACFilterLow,
				VTEXDmmFunctionOptionACFilterMedium,
				VTEXDmmFunctionOptionACFilterHigh));
		// AC volts and AC current share one set instance, as do the two resistance functions and
		// frequency and period below; since the sets are unmodifiable, the sharing cannot carry a
		// change from one function to another.
		optionMap.put(VTEXDmmFunctionACVolts, options);
		optionMap.put(VTEXDmmFunctionACCurrent, options);
		options = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmFunctionOptionResTestCurrentLow,
				VTEXDmmFunctionOptionResTestCurrentHigh));
		optionMap.put(VTEXDmmFunction2WireRes, options);
		optionMap.put(VTEXDmmFunction4WireRes, options);
		options = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmFunctionOptionFreqFast,
				VTEXDmmFunctionOptionFreqMedium,
				VTEXDmmFunctionOptionFreqSlow,
				VTEXDmmFunctionOptionFreqUser));
		optionMap.put(VTEXDmmFunctionFreq, options);
		optionMap.put(VTEXDmmFunctionPeriod, options);
		// Temperature has no options, so it maps to an empty set instead of being absent, and
		// optionsFor returns an empty set rather than null for it.
		options = Collections.emptySet();
		optionMap.put(VTEXDmmFunctionTemperature, options);
	}
	
	/**
	 * Rebuilds the range table from hwrev; the resistance rows differ by revision, so this must
	 * run after hwrev is final, which init ensures by calling it from done once the revision is
	 * resolved.
	 */
	private static void initRangeMap() {
		rangeMap = new EnumMap<VTEXDmmFunctionEnum, Set<VTEXDmmRangeEnum>>(VTEXDmmFunctionEnum.class);
		Set<VTEXDmmRangeEnum> ranges;
		ranges = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmDCVoltsRange100mV,
				VTEXDmmDCVoltsRange1V,
				VTEXDmmDCVoltsRange10V,
				VTEXDmmDCVoltsRange100V,
				VTEXDmmDCVoltsRange300V,
				VTEXDmmInternalAutoRangeOn,
				VTEXDmmInternalAutoRangeOnce,
				VTEXDmmInternalAutoRangeOff));
		rangeMap.put(VTEXDmmFunctionDCVolts, ranges);
		ranges = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmDCCurrentRange1mA,
				VTEXDmmDCCurrentRange10mA,
				VTEXDmmDCCurrentRange100mA,
				VTEXDmmDCCurrentRange1A,
				VTEXDmmDCCurrentRange3A,
				VTEXDmmInternalAutoRangeOn,
				VTEXDmmInternalAutoRangeOnce,
				VTEXDmmInternalAutoRangeOff));
		rangeMap.put(VTEXDmmFunctionDCCurrent, ranges);
		ranges = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmACVoltsRange100mV,
				VTEXDmmACVoltsRange1V,
				VTEXDmmACVoltsRange10V,
				VTEXDmmACVoltsRange100V,
				VTEXDmmACVoltsRange300V,
				VTEXDmmInternalAutoRangeOn,
				VTEXDmmInternalAutoRangeOnce,
				VTEXDmmInternalAutoRangeOff));
		rangeMap.put(VTEXDmmFunctionACVolts, ranges);
		ranges = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmACCurrentRange10mA,
				VTEXDmmACCurrentRange100mA,
				VTEXDmmACCurrentRange1A,
				VTEXDmmACCurrentRange3A,
				VTEXDmmInternalAutoRangeOn,
				VTEXDmmInternalAutoRangeOnce,
				VTEXDmmInternalAutoRangeOff));
		rangeMap.put(VTEXDmmFunctionACCurrent, ranges);
		
		// Only revision B gets the 10 ohm ranges and, for four-wire, the 1 M to 100 M ranges;
		// every other revision, including an unmatched code that init has turned into A, takes the
		// default branch.
		switch (hwrev) {
			case VTEXDmmHardwareRevisionB:
			{
				ranges = Collections.unmodifiableSet(EnumSet.of(
						VTEXDmm2WOhmsRange10Ohms,
						VTEXDmm2WOhmsRange100Ohms,
						VTEXDmm2WOhmsRange1KOhms,
						VTEXDmm2WOhmsRange10KOhms,
						VTEXDmm2WOhmsRange100KOhms,
						VTEXDmm2WOhmsRange1MOhms,
						VTEXDmm2WOhmsRange10MOhms,
						VTEXDmm2WOhmsRange100MOhms,
						VTEXDmmInternalAutoRangeOn,
						VTEXDmmInternalAutoRangeOnce,
						VTEXDmmInternalAutoRangeOff));
				rangeMap.put(VTEXDmmFunction2WireRes, ranges);
				ranges = Collections.unmodifiableSet(EnumSet.of(
						VTEXDmm4WOhmsRange10Ohms,
						VTEXDmm4WOhmsRange100Ohms,
						VTEXDmm4WOhmsRange1KOhms,
						VTEXDmm4WOhmsRange10KOhms,
						VTEXDmm4WOhmsRange100KOhms,
						VTEXDmm4WOhmsRange1MOhms,
						VTEXDmm4WOhmsRange10MOhms,
						VTEXDmm4WOhmsRange100MOhms,
						VTEXDmmInternalAutoRangeOn,
						VTEXDmmInternalAutoRangeOnce,
						VTEXDmmInternalAutoRangeOff));
				rangeMap.put(VTEXDmmFunction4WireRes, ranges);
				break;
			}
			// Default rows offer two-wire 100 ohm to 100 M but four-wire only 100 ohm to 100 k,
			// each plus the three auto-range entries.
			default:
			{
				ranges = Collections.unmodifiableSet(EnumSet.of(
						VTEXDmm2WOhmsRange100Ohms,
						VTEXDmm2WOhmsRange1KOhms,
						VTEXDmm2WOhmsRange10KOhms,
						VTEXDmm2WOhmsRange100KOhms,
						VTEXDmm2WOhmsRange1MOhms,
						VTEXDmm2WOhmsRange10MOhms,
						VTEXDmm2WOhmsRange100MOhms,
						VTEXDmmInternalAutoRangeOn,
						VTEXDmmInternalAutoRangeOnce,
						VTEXDmmInternalAutoRangeOff));
				rangeMap.put(VTEXDmmFunction2WireRes, ranges);
				ranges = Collections.unmodifiableSet(EnumSet.of(
						VTEXDmm4WOhmsRange100Ohms,
						VTEXDmm4WOhmsRange1KOhms,
						VTEXDmm4WOhmsRange10KOhms,
						VTEXDmm4WOhmsRange100KOhms,
						VTEXDmmInternalAutoRangeOn,
						VTEXDmmInternalAutoRangeOnce,
						VTEXDmmInternalAutoRangeOff));
				rangeMap.put(VTEXDmmFunction4WireRes, ranges);
				break;
			}
		}
		// Frequency and period each allow a single range entry and no auto-range entries.
		ranges = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmFrequencyMax));
		rangeMap.put(VTEXDmmFunctionFreq, ranges);
		ranges = Collections.unmodifiableSet(EnumSet.of(
				VTEXDmmPeriodMax));
		rangeMap.put(VTEXDmmFunctionPeriod, ranges);
		// Temperature keeps an empty range set; the formatting helpers treat a null range as a
		// temperature in degrees C.
		ranges = Collections.emptySet();
		rangeMap.put(VTEXDmmFunctionTemperature, ranges);
	}
	
	/**
	 * On the first call, while a table is still null, starts a SwingWorker and returns at once;
	 * after then runs later on the Swing event thread from done. Once both tables exist, later
	 * calls run after immediately on the calling thread with no device query. after may be null.
	 */
	public static void init(final Sfp sfpCalls, final Client client, final int slot, final Runnable after) {
		if (rangeMap == null || optionMap == null) {
			new SwingWorker<Integer, Void>() {		
				@Override
				protected Integer doInBackground() throws Exception {
					// The exchange runs on the worker thread, off the event thread that later runs
					// done; argument 1 of the reply carries the revision code.
					Operation resp = opCreate(Resp.dmmGetHardwareRev);
					client.opSendRecv(slot, new Operation[] {
							opCreate(Req.dmmGetHardwareRev)
					}, new Operation[] {
							resp
					});
					return (Integer)resp.getArg(1);
				}
				
				@Override
				protected void done() {
					try {
						// get rethrows anything doInBackground threw wrapped in an
						// ExecutionException, so device errors land in the catch below rather than
						// here.
						int r = get();
						// Maps the integer code to an enum constant; a code with no match yields
						// null, which falls back to revision A on the next line.
						hwrev = PlatformCore.valueOf(
								Dmm.VTEXDmmHardwareRevisionEnum.values(), r);
						if (hwrev == null) {
							hwrev = Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionA;
						}
					}
					catch (InterruptedException e) {
						// An interrupted wait still leaves revision A set and goes on to build the
						// tables, so after still runs.
						sfpCalls.statusWarning(
								"Interrupted while getting DMM version: " + e.getMessage()
								+ " -- Using Rev A options only");
						e.printStackTrace();
						hwrev = Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionA;
					}
					catch (ExecutionException e) {
						// A device error reply arrives as a RetvalException inside the
						// ExecutionException; one specific return value is accepted silently, and
						// any other error, or a non-device failure, is shown as a status warning
						// and printed.
						if (e.getCause() instanceof RetvalException) {
							int r = (Integer)((RetvalException)e.getCause()).getRetval();
							if (r == -1163005939) {
								// this is the correct option for Rev A
								// don't warn or print anything
							}
							else {
								sfpCalls.statusWarning(
										"Error while getting DMM version: "
										+ PlatformCore.getMessage(e)
										+ " -- Using Rev A options only");
								e.printStackTrace();
							}
						}
						else {
							sfpCalls.statusWarning(
									"Error while getting DMM version: "
									+ PlatformCore.getMessage(e)
									+ " -- Using Rev A options only");
							e.printStackTrace();
						}
						// Each failure path ends on revision A, which takes the default branch
						// with fewer resistance ranges, before the tables are built.
						hwrev = Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionA;
					}
					// Options first, then ranges; both are built before after runs, so the
					// callback can already use optionsFor and rangesFor.
					initOptionMap();
					initRangeMap();
					if (after != null) {
						after.run();
					}
				}
			}.execute();
		}
		else if (after != null) {
			after.run();
		}
	}
	
	/**
	 * Returns the shared unmodifiable set for the function, an empty set for temperature, or null
	 * for a function not in the table; throws NullPointerException before init finishes because
	 * the map itself is still null.
	 */
	public static Set<VTEXDmmFunctionOptionEnum> optionsFor(VTEXDmmFunctionEnum function) {
		return optionMap.get(function);
	}		

	/**
	 * Same lookup for ranges; BasicSettings and Status pass the result to PlatformCore.valueOf to
	 * turn a numeric range reading back into an enum constant.
	 */
	public static Set<VTEXDmmRangeEnum> rangesFor(VTEXDmmFunctionEnum function) {
		return rangeMap.get(function);
	}
	
	/**
	 * Probes the slot with a request that carries no settings; when the exchange returns, the
	 * answer is always DMM, and any failure propagates from opSendRecv instead.
	 */
	public static Type query(Client client, int slot) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmNull)
		}, new Operation[] {
				opCreate(Resp.dmmNull)
		});
		return Slot.Type.DMM;
	}
	
	/**
	 * The reply operation is captured by the assignment inside the array initializer so that
	 * argument 1, the temperature, can be read once the exchange is done.
	 */
	public static double getTemperature(Client client, int slot) throws IOException {
		Operation resp;
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmGetTemperature)
		}, new Operation[] {
				resp = opCreate(Resp.dmmGetTemperature)
		});			
		return (Double)resp.getArg(1);
	}
	
	/**
	 * This and the setters that follow share one shape: a single request carrying the value, enums
	 * converted with intValue, paired with an empty response of the same command; any error reply
	 * or transport failure propagates out of the call and nothing is retried.
	 */
	public static void setFunction(Client client, int slot, VTEXDmmFunctionEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetFunction, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetFunction)
		});
	}
	
	public static void setFunctionOption(Client client, int slot, VTEXDmmFunctionOptionEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetFunctionOption, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetFunctionOption)
		});
	}
	
	/**
	 * Sends the enum's numeric value, the same double form that BasicSettings later matches back
	 * to an enum within 1e-4; the auto-range entries go out through this same path.
	 */
	public static void setRange(Client client, int slot, VTEXDmmRangeEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetRange, setting.doubleValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetRange)
		});
	}
	
	/**
	 * Raw-value overload for ranges with no enum constant; the number is sent unchanged.
	 */
	public static void setRange(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetRange, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetRange)
		});
	}
	
	public static void setResolution(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetResolution, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetResolution)
		});
	}
	
	public static void setInput(Client client, int slot, VTEXDmmInputSelectEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetInput, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetInput)
		});
	}
	
	/**
	 * setDigitsA and setDigitsB divide by this value to compute an aperture, and it is used
	 * exactly as returned.
	 */
	public static double getPowerLineFrequency(Client client, int slot) throws IOException {
		Operation resp = opCreate(Resp.dmmGetPowerLineFrequency);
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmGetPowerLineFrequency)
		}, new Operation[] {
				resp
		});
		return (Double)resp.getArg(1);
	}

	public static void setAperture(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetApertureTime, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetApertureTime)
		});
	}

	public static void setRangeDelay(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetRangeDelay, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetRangeDelay)
		});
	}

	public static void setAutoZero(Client client, int slot, VTEXDmmAutoZeroEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetAutoZeroMode, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetAutoZeroMode)
		});
	}

	public static void setPowerLine(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetPowerLineFrequency, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetPowerLineFrequency)
		});
	}

	public static void setMeasurementUnits(Client client, int slot, VTEXDmmOptionalMeasurementUnitsEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetMeasUnits, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetMeasUnits)
		});
	}

	/**
	 * Carries the unit code and the reference value together in one request.
	 */
	public static void setMeasurementReference(Client client, int slot,
			VTEXDmmOptionalMeasurementUnitsEnum units, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetMeasReference, units.intValue(), setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetMeasReference)
		});
	}

	public static void setGain(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetGain, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetGain)
		});
	}

	public static void setOffset(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetOffset, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetOffset)
		});
	}

	public static void setVoltageRange(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetVoltageRange, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetVoltageRange)
		});
	}

	/**
	 * Sends the enum's double value through the raw overload, so both forms reach the device
	 * identically.
	 */
	public static void setVoltageRange(Client client, int slot, VTEXDmmInternalFrequencyVoltageRangeEnum setting) throws IOException {
		double value = setting.doubleValue();
		setVoltageRange(client, slot, value);
	}
	
	public static void setMinFrequency(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetFrequencyMin, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetFrequencyMin)
		});
	}
	
	public static void setMaxFrequency(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetFrequencyMax, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetFrequencyMax)
		});
	}

	public static void setTransducer(Client client, int slot, VTEXDmmTransducerTypeEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetTransducerType, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetTransducerType)
		});
	}
	
	public static void setThermocouple(Client client, int slot, VTEXDmmThermocoupleTypeEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetThermocoupleType, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetThermocoupleType)
		});
	}
	
	public static void setReferenceJunction(Client client, int slot, VTEXDmmRefJunctionTypeEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetRefJunctionType, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetRefJunctionType)
		});
	}
	
	public static void setFixedReference(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetFixedRefJunction, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetFixedRefJunction)
		});
	}
	
	public static void setThermistorResistance(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetThermistorResistance, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetThermistorResistance)
		});
	}

	public static void setThermistorA(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetThermistorA, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetThermistorA)
		});
	}
	
	public static void setThermistorB(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetThermistorB, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetThermistorB)
		});
	}
	
	public static void setThermistorC(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetThermistorC, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetThermistorC)
		});
	}
	
	public static void setRtdType(Client client, int slot, VTEXDmmRtdTypeEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetRTDType, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetRTDType)
		});
	}
	
	public static void setRtdResistance(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetRTDResistance, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetRTDResistance)
		});
	}
	
	public static void setRtdAlpha(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetRTDAlpha, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetRTDAlpha)
		});
	}
	
	public static void setRtdBeta(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetRTDBeta, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetRTDBeta)
		});
	}
	
	public static void setRtdDelta(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetRTDDelta, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetRTDDelta)
		});
	}
	
	public static void setIsCJC(Client client, int slot, boolean setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetIsCJC, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetIsCJC)
		});
	}

	public static void setTriggerSource(Client client, int slot, VTEXDmmTriggerSourceEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetTriggerSource, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetTriggerSource)
		});
	}

	public static void setTriggerSlope(Client client, int slot, VTEXDmmTriggerSlopeEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetTriggerSlope, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetTriggerSlope)
		});
	}

	public static void setTriggerCount(Client client, int slot, int setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetTriggerCount, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetTriggerCount)
		});
	}

	public static void setTriggerDelay(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetTriggerDelay, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetTriggerDelay)
		});
	}
	
	public static void setTriggerBuffered(Client client, int slot, boolean setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetTriggerBuffered, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetTriggerBuffered)
		});
	}
	
	public static void setSampleTriggerSource(Client client, int slot, VTEXDmmSampleTriggerEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetSampleSource, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetSampleSource)
		});
	}

	public static void setSampleTriggerSlope(Client client, int slot, VTEXDmmSampleTriggerSlopeEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetSampleSlope, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetSampleSlope)
		});
	}

	public static void setSampleCount(Client client, int slot, int setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetSampleCount, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetSampleCount)
		});
	}

	public static void setSampleDelay(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetSampleDelay, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetSampleDelay)
		});
	}
	
	public static void setSampleInterval(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetSampleInterval, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetSampleInterval)
		});
	}

	public static void setMeasurementCompleteDestination(Client client, int slot, VTEXDmmMeasCompleteDestEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetMeasComplete, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetMeasComplete)
		});
	}
	
	public static void setLimitExceededDestination(Client client, int slot, VTEXDmmSampleLimitDestEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetSampleLimitDest, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetSampleLimitDest)
		});
	}
	
	/**
	 * The limit is narrowed to float before sending, losing digits beyond float precision: 0.1
	 * goes out as the nearest float, and TriggerSettings later reads it back as
	 * 0.10000000149011612.
	 */
	public static void setHighLimit(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetSampleHighLimit, (float)setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetSampleHighLimit)
		});
	}
	
	/**
	 * Same float narrowing as the high limit.
	 */
	public static void setLowLimit(Client client, int slot, double setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetSampleLowLimit, (float)setting)
		}, new Operation[] {
				opCreate(Resp.dmmSetSampleLowLimit)
		});
	}
	
	/**
	 * abort, initiate, sendSoftwareTrig and clearFifo carry no arguments; each waits for the
	 * device's reply before returning, and the order they are called in is left to the caller.
	 */
	public static void abort(Client client, int slot) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmAbort)
		}, new Operation[] {
				opCreate(Resp.dmmAbort)
		});
	}
	
	public static void initiate(Client client, int slot) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmInitiate)
		}, new Operation[] {
				opCreate(Resp.dmmInitiate)
		});
	}
		
	public static void sendSoftwareTrig(Client client, int slot) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSendSoftwareTrig)
		}, new Operation[] {
				opCreate(Resp.dmmSendSoftwareTrig)
		});
	}
	
	public static void clearFifo(Client client, int slot) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmClearFifo)
		}, new Operation[] {
				opCreate(Resp.dmmClearFifo)
		});
	}

	/**
	 * The configuration name goes as a plain string; the list request's reply is split on commas
	 * by getJsonConfigs and SavedConfigurations, so these names are what those methods request.
	 */
	public static void saveConfiguration(Client client, int slot, String setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSaveConfiguration, setting)
		}, new Operation[] {
				opCreate(Resp.dmmSaveConfiguration)
		});
	}

	public static void loadConfiguration(Client client, int slot, String setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmLoadConfiguration, setting)
		}, new Operation[] {
				opCreate(Resp.dmmLoadConfiguration)
		});
	}

	public static void deleteConfiguration(Client client, int slot, String setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmDeleteConfiguration, setting)
		}, new Operation[] {
				opCreate(Resp.dmmDeleteConfiguration)
		});
	}

	public static void deleteAllConfigurations(Client client, int slot) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmDeleteAllConfigurations)
		}, new Operation[] {
				opCreate(Resp.dmmDeleteAllConfigurations)
		});
	}
	
	/**
	 * Two round trips: the first returns a count and a comma-separated name list, the second asks
	 * for every named configuration's JSON in one batch. Results keep the list order and stay raw
	 * strings, unlike SavedConfigurations, which parses them.
	 */
	public static List<String> getJsonConfigs(Client client, int slot) throws IOException {
		List<String> configs = new ArrayList<String> ();
		Operation resp;
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmGetListOfConfigurations)
		}, new Operation[] {
				resp = opCreate(Resp.dmmGetListOfConfigurations)
		});
		int numOfConfigs = (Integer)resp.getArg(1);
		String configList = (String)resp.getArg(2);
		String[] configNames = configList.split(",");
		// Takes the smaller of the reported count and the number of parsed names so neither index
		// runs past its array: a count of 5 with 3 names gives 3 requests, and a count of 0 gives
		// an empty batch.
		int count = Math.min(numOfConfigs, configNames.length);
		Operation reqs[] = new Operation[count];
		Operation resps[] = new Operation[count];
		for (int i = 0; i < count; ++i) {
			reqs[i] = opCreate(Req.dmmGetJsonConfiguration, configNames[i]);
			resps[i] = opCreate(Resp.dmmGetJsonConfiguration);
		}
		// The responses are filled in place, so afterwards resps[i] holds the answer to reqs[i]
		// and the loop below reads them in list order.
		client.opSendRecv(slot,	reqs, resps);
		for (Operation confresp : resps) {
			configs.add((String)confresp.getArg(1));
		}
		return configs;
	}
	
	/**
	 * Year, month and day go as three separate ints in one request; no range check is made here.
	 */
	public static void setCalibrationDate(Client client, int slot, int year, int month, int day) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetCalDate, year, month, day)
		}, new Operation[] {
				opCreate(Resp.dmmSetCalDate)
		});
	}
		
	public static void setCalibrationDueDate(Client client, int slot, int year, int month, int day) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetCalDueDate, year, month, day)
		}, new Operation[] {
				opCreate(Resp.dmmSetCalDueDate)
		});
	}
		
	/**
	 * One calibration value is addressed by function, option, item and numeric range, and data is
	 * sent as a float.
	 */
	public static void setCalibrationData(Client client, int slot,
			VTEXDmmCalibrationFunctionEnum function, 
			VTEXDmmCalibrationFunctionOptionEnum option, 
			VTEXDmmCalibrationItemEnum item, double range, float data) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetCalData, function.intValue(), option.intValue(),	item.intValue(), range, data)
		}, new Operation[] {
				opCreate(Resp.dmmSetCalData)
		});
	}
	
	public static double getCalibrationData(Client client, int slot,
			VTEXDmmCalibrationFunctionEnum function, 
			VTEXDmmCalibrationFunctionOptionEnum option, 
			VTEXDmmCalibrationItemEnum item, double range) throws IOException {
		Operation resp;
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmGetCalData, function.intValue(), option.intValue(), item.intValue(), range)
		}, new Operation[] {
				resp = opCreate(Resp.dmmGetCalData)
		});
		// The reply holds a Float widened to double, so the result carries float precision only.
		return (Float)resp.getArg(1);
	}
	
	public static void setLowFreqACCalBypassK2(Client client, int slot, boolean bypass) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetLowFreqACCalBypassK2, bypass)
		}, new Operation[] {
				opCreate(Resp.dmmSetLowFreqACCalBypassK2)
		});
	}
	
	public static void setDataType(Client client, int slot, VTEXDmmDataTypeEnum setting) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSetDataType, setting.intValue())
		}, new Operation[] {
				opCreate(Resp.dmmSetDataType)
		});
	}
	
	public static void loadCalibrationData(Client client, int slot, int dataset) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmLoadCalData, dataset)
		}, new Operation[] {
				opCreate(Resp.dmmLoadCalData)
		});
	}
	
	public static void saveCalibrationData(Client client, int slot, int dataset) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmSaveCalData, dataset)
		}, new Operation[] {
				opCreate(Resp.dmmSaveCalData)
		});
	}
	
	public static void enterCalMode(Client client, int slot) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmEnterCalMode)
		}, new Operation[] {
				opCreate(Resp.dmmEnterCalMode)
		});
	}
	
	public static void exitCalMode(Client client, int slot) throws IOException {
		client.opSendRecv(slot, new Operation[] {
				opCreate(Req.dmmExitCalMode)
		}, new Operation[] {
				opCreate(Resp.dmmExitCalMode)
		});
	}
	
	/**
	 * Tests the lock by taking it and releasing it again: success means no one held it, and the
	 * slot ends unlocked. Either of the two listed return codes means true, and any other error is
	 * rethrown unchanged.
	 */
	public static boolean checkIsLocked(Client client, int slot) throws IOException {
		boolean locked;
		try {
			// If lock succeeds but unlock throws, the exception reaches the same catch, so the
			// codes are checked for unlock too.
			lock(client, slot);
			unlock(client, slot);
			locked = false;
		}
		catch (RetvalException e) {
			int ret = (Integer)e.getRetval();
			// slot already locked, by this client or by another one
			if (ret == -1163067352
					|| ret == -1163067351) {
				locked = true;
			}
			else throw e;
		}
		return locked;
	}
	
	/**
	 * Same take-and-release probe as checkIsLocked, but it splits the two codes: true only for the
	 * first, false for the second or for a slot that could be locked.
	 */
	public static boolean checkMyLock(Client client, int slot) throws IOException {
		boolean myLock;
		try {
			lock(client, slot);
			unlock(client, slot);
			myLock = false;
		}
		catch (RetvalException e) {
			int ret = (Integer)e.getRetval();
			if (ret == -1163067352) {
				myLock = true;
			}
			else if (ret == -1163067351) {
				myLock = false;
			}
			else throw e;
		}
		return myLock;
	}
	
	/**
	 * Picks the divisor that puts a reading in the unit chosen by units: 0.001 for millivolt and
	 * milliamp ranges, 1000 or 1000000 for kilo and mega ohm ranges, 1.0 for the rest and for a
	 * null range. Example: 0.0523 on the 100 mV DC range divides to 52.3, shown as mV DC.
	 */
	private static double scale(VTEXDmmRangeEnum r, double d) {
		if (r == null) {
			return 1.0;
		}
		switch (r) {
		case VTEXDmmDCVoltsRange100mV:
			return 0.001;
		case VTEXDmmDCVoltsRange1V:
		case VTEXDmmDCVoltsRange10V:
		case VTEXDmmDCVoltsRange100V:
		case VTEXDmmDCVoltsRange300V:
			return 1.0;
		case VTEXDmmACVoltsRange100mV:
			return 0.001;
		case VTEXDmmACVoltsRange1V:
		case VTEXDmmACVoltsRange10V:
		case VTEXDmmACVoltsRange100V:
		case VTEXDmmACVoltsRange300V:
			return 1.0;
		case VTEXDmmDCCurrentRange1mA:
		case VTEXDmmDCCurrentRange10mA:
		case VTEXDmmDCCurrentRange100mA:
			return 0.001;
		case VTEXDmmDCCurrentRange1A:
		case VTEXDmmDCCurrentRange3A:
			return 1.0;
		case VTEXDmmACCurrentRange10mA:
		case VTEXDmmACCurrentRange100mA:
			return 0.001;
		case VTEXDmmACCurrentRange1A:
		case VTEXDmmACCurrentRange3A:
			return 1.0;
		case VTEXDmm2WOhmsRange10Ohms:
		case VTEXDmm2WOhmsRange100Ohms:
			return 1.0;
		case VTEXDmm2WOhmsRange1KOhms:
		case VTEXDmm2WOhmsRange10KOhms:
		case VTEXDmm2WOhmsRange100KOhms:
			return 1000.0;
		case VTEXDmm2WOhmsRange1MOhms:
		case VTEXDmm2WOhmsRange10MOhms:
		case VTEXDmm2WOhmsRange100MOhms:
			return 1000000.0;
		case VTEXDmm4WOhmsRange10Ohms:
		case VTEXDmm4WOhmsRange100Ohms:
			return 1.0;
		case VTEXDmm4WOhmsRange1KOhms:
		case VTEXDmm4WOhmsRange10KOhms:
		case VTEXDmm4WOhmsRange100KOhms:
			return 1000.0;
		case VTEXDmm4WOhmsRange1MOhms:
		case VTEXDmm4WOhmsRange10MOhms:
		case VTEXDmm4WOhmsRange100MOhms:
			return 1000000.0;
		case VTEXDmmFrequencyMax:
		default:
			// Frequency, period and any unlisted range, including the auto-range entries, use the
			// reading's own power of 1000: 12345 gives log10 4.09, divided by 3 is 1.36, floor 1,
			// so 10^3; 0.0005 gives floor(-1.1) = -2, so 10^-6. A reading of 0 gives log10 minus
			// infinity and a scale of 0, which preciseMeasurement guards.
			return Math.pow(10.0, 3.0*Math.floor(Math.log10(d)/3.0));
		}
	}

	/**
	 * The label matches the divisor from scale: fixed labels for voltage, current and resistance
	 * ranges, an SI-prefixed Hz or s for frequency and period, degrees C for a null range, and an
	 * empty label for anything else, such as the auto-range entries.
	 */
	private static String units(VTEXDmmRangeEnum r, double scale) {
		if (r == null) {
			return degree+"C";
		}
		switch (r) {
		case VTEXDmmDCVoltsRange100mV:
			return "mV DC";
		case VTEXDmmDCVoltsRange1V:
		case VTEXDmmDCVoltsRange10V:
		case VTEXDmmDCVoltsRange100V:
		case VTEXDmmDCVoltsRange300V:
			return "V DC";
		case VTEXDmmACVoltsRange100mV:
			return "mV AC";
		case VTEXDmmACVoltsRange1V:
		case VTEXDmmACVoltsRange10V:
		case VTEXDmmACVoltsRange100V:
		case VTEXDmmACVoltsRange300V:
			return "V AC";
		case VTEXDmmDCCurrentRange1mA:
		case VTEXDmmDCCurrentRange10mA:
		case VTEXDmmDCCurrentRange100mA:
			return "mA DC";
		case VTEXDmmDCCurrentRange1A:
		case VTEXDmmDCCurrentRange3A:
			return "A DC";
		case VTEXDmmACCurrentRange10mA:
		case VTEXDmmACCurrentRange100mA:
			return "mA AC";
		case VTEXDmmACCurrentRange1A:
		case VTEXDmmACCurrentRange3A:
			return "A AC";
		case VTEXDmm2WOhmsRange10Ohms:
		case VTEXDmm2WOhmsRange100Ohms:
			return omega+" 2W";
		case VTEXDmm2WOhmsRange1KOhms:
		case VTEXDmm2WOhmsRange10KOhms:
		case VTEXDmm2WOhmsRange100KOhms:
			return "k"+omega+" 2W";
		case VTEXDmm2WOhmsRange1MOhms:
		case VTEXDmm2WOhmsRange10MOhms:
		case VTEXDmm2WOhmsRange100MOhms:
			return "M"+omega+" 2W";
		case VTEXDmm4WOhmsRange10Ohms:
		case VTEXDmm4WOhmsRange100Ohms:
			return omega+" 4W";
		case VTEXDmm4WOhmsRange1KOhms:
		case VTEXDmm4WOhmsRange10KOhms:
		case VTEXDmm4WOhmsRange100KOhms:
			return "k"+omega+" 4W";
		case VTEXDmm4WOhmsRange1MOhms:
		case VTEXDmm4WOhmsRange10MOhms:
		case VTEXDmm4WOhmsRange100MOhms:
			return "M"+omega+" 4W";
		case VTEXDmmFrequencyMax:
			return prefixSI(scale)+"Hz";
		case VTEXDmmPeriodMax:
			return prefixSI(scale)+"s";
		default:
			return "";
		}
	}
	
	/**
	 * Only these four exact scales get a prefix; 1.0 and every other value, including 0, get none.
	 */
	private static String prefixSI(double scale) {
		if (scale == 0.000001) {
			return mu;
		}
		if (scale == 0.001) {
			return "m";
		}
		if (scale == 1000) {
			return "k";
		}
		if (scale == 1000000) {
			return "M";
		}
		return "";
	}
	
	/**
	 * Decimals equal total display digits minus the integer digits of the scaled magnitude, which
	 * is the reading itself for frequency and period and the range's full-scale value otherwise.
	 * Example: 12345 Hz at scale 1000 is 12.345, floor(log10) is 1, so two integer digits and 7 -
	 * 2 = 5 decimals for a 7-digit display. r must not be null.
	 */
	public static int precision(double d, VTEXDmmRangeEnum r, int digits, double scale) {
		switch (r) {
		case VTEXDmmFrequencyMax:
		case VTEXDmmPeriodMax:
			return digits - (1 + (int) Math.floor(Math.log10(d/scale)));
		default:
			return digits - (1 + (int) Math.floor(Math.log10(r.doubleValue()/scale)));
		}
	}
		
	public static String preciseMeasurement(double d, VTEXDmmRangeEnum r, DigitsEnumInterface digits) {	
		String s;
		// NaN and infinite readings print as OVERFLOW with the range's units, or degrees C when
		// the range is null.
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			s = String.format("OVERFLOW %s", units(r, 1.0));
		}
		else {
			// A null range marks a temperature, printed with one decimal and no scaling.
			if (r == null) {
				s = String.format("%.1f%s", d, degree+"C");
			}
			else {
				double scale = scale(r, d);
				int precision = precision(d, r, digits.displayDigits(), scale);
				// Builds a format such as % 09.5f %s for 7 display digits and 5 decimals: the
				// width is display digits plus 2, with a space for the sign and zero padding, so
				// 12345 Hz prints as " 12.34500 kHz".
				String fmt = String.format("%% 0%d.%df %%s", 2+digits.displayDigits(), precision);
				String units = units(r, scale);
				// guard against divide by 0
				s = String.format(fmt, (scale == 0.0) ? d : d / scale, units);
			}
		}
		return s;
	}
	
	/**
	 * Resistance gets the bare ohm sign without the 2W or 4W suffix that units adds, and an
	 * unlisted function gets an empty label.
	 */
	public static String getUnits(VTEXDmmFunctionEnum function) {
		// default unit for each function if range has not been changed
		switch (function) {
		case VTEXDmmFunctionDCVolts:
			return "V DC";
		case VTEXDmmFunctionACVolts:
			return "V AC";
		case VTEXDmmFunctionDCCurrent:
			return "A DC";
		case VTEXDmmFunctionACCurrent:
			return "A AC";
		case VTEXDmmFunction2WireRes:
		case VTEXDmmFunction4WireRes:
			return omega;
		case VTEXDmmFunctionFreq:
			return "Hz";
		case VTEXDmmFunctionPeriod:
			return "s";
		case VTEXDmmFunctionTemperature:
			return degree+"C";
		default:
			return "";
		}
	}
	
	/**
	 * Dispatches on the concrete digits enum, since the A and B tables map the same labels to
	 * different cycle counts; any other implementation, or null, fails with an IOException naming
	 * it.
	 */
	public static void setDigits(Client client, int slot, DigitsEnumInterface digits, VTEXDmmFunctionEnum function) throws IOException {
		if (digits instanceof DigitsEnumA) {
			setDigitsA(client, slot, (DigitsEnumA)digits, function);
		}
		else if (digits instanceof DigitsEnumB) {
			setDigitsB(client, slot, (DigitsEnumB)digits, function);
		}
		else {
			throw new IOException(String.format("Unknown digits type: %s", digits));
		}
	}
	
	/**
	 * Shared face of DigitsEnumA and DigitsEnumB: doubleValue is a power-line-cycle count,
	 * displayDigits the width used by precision, valueOf a lookup by label number, and calculate
	 * maps device settings back to a digits choice.
	 */
	public interface DigitsEnumInterface {
		public double doubleValue();
		public String toString();
		public DigitsEnumInterface valueOf(double d);
		public int displayDigits();
		public DigitsEnumInterface calculate(double aperture, double powerLine, VTEXDmmFunctionOptionEnum opt);
	}
		
	/**
	 * Frequency and period need no device read here; other functions cost an extra exchange to
	 * fetch the power line frequency before the aperture is sent.
	 */
	public static void setDigitsA(Client client, int slot, DigitsEnumA digits, VTEXDmmFunctionEnum function) throws IOException {		
		// frequency and period select a speed option; other functions set the aperture from the power line cycles
		if (function == VTEXDmmFunctionEnum.VTEXDmmFunctionFreq || function == VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod) {
			switch(digits) 
			{
				case Digits3_5:
					// The user option with a 0.00014 aperture sits below the fast threshold
					// 0.0014, so calculate maps these settings back to Digits3_5.
					setFunctionOption(client, slot, VTEXDmmFunctionOptionFreqUser);
					setAperture(client, slot, 0.00014);
					break;
				case Digits4_5:
					setFunctionOption(client, slot, VTEXDmmFunctionOptionFreqFast);
					break;
				case Digits5_5:
					setFunctionOption(client, slot, VTEXDmmFunctionOptionFreqMedium);
					break;
				case Digits6_5:
				default:
					setFunctionOption(client, slot, VTEXDmmFunctionOptionFreqSlow); 
					break;
			}
		}
		else {
			// Aperture is cycles over line frequency: Digits6_5 at 60 gives 10 / 60, about 0.167,
			// and Digits5_5 at 50 gives 1 / 50 = 0.02.
			setAperture(client, slot, digits.doubleValue() / getPowerLineFrequency(client, slot));
		}
	}
	
	/**
	 * B counterpart of setDigitsA: its slowest choice, 7.5 digits, uses the user option with a 2.0
	 * aperture, which calculate maps back to Digits7_5 because 2.0 is at least 1.4.
	 */
	public static void setDigitsB(Client client, int slot, DigitsEnumB digits, VTEXDmmFunctionEnum function) throws IOException {
		// frequency and period select a speed option; other functions set the aperture from the power line cycles
		if (function == VTEXDmmFunctionEnum.VTEXDmmFunctionFreq || function == VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod) {
			switch(digits) 
			{
				case Digits7_5:
					setFunctionOption(client, slot, VTEXDmmFunctionOptionFreqUser); 
					setAperture(client, slot, 2.0); 
					break;
				case Digits4_5:
					setFunctionOption(client, slot, VTEXDmmFunctionOptionFreqFast);
					break;
				case Digits5_5:
					setFunctionOption(client, slot, VTEXDmmFunctionOptionFreqMedium);
					break;
				case Digits6_5:
				default:
					setFunctionOption(client, slot, VTEXDmmFunctionOptionFreqSlow); 
			}
		}
		else {
			// Same cycle-based aperture, but B's counts sit one step higher: Digits6_5 here is 1
			// cycle, so a reply of 60 gives 1 / 60, about 0.0167.
			setAperture(client, slot, digits.doubleValue() / getPowerLineFrequency(client, slot));
		}
	}

	/**
	 * Reports only the first limit pair: both bits give the combined message, then low alone, then
	 * high alone. Example: 3 sets bits 1 and 2, so both are reported; 4, with only LIMIT_LO2 set,
	 * gives an empty string.
	 */
	public static String decodeLimits(int limit) {
		if ((limit & (LIMIT_LO1 | LIMIT_HI1)) == (LIMIT_LO1 | LIMIT_HI1)) {
			return "Minimum and Maximum exceeded";
		}
		if ((limit & LIMIT_LO1) != 0) {
			return "Minimum exceeded";
		}
		if ((limit & LIMIT_HI1) != 0) {
			return "Maximum exceeded";
		}
		return "";
	}
	
	/**
	 * Bit flags in the limit byte read by Status and BufferReadingsEx; decodeLimits tests only the
	 * first two.
	 */
	public static final int LIMIT_LO1 = 1;
	public static final int LIMIT_HI1 = 2;
	public static final int LIMIT_LO2 = 4;
	public static final int LIMIT_HI2 = 8;
	
	/**
	 * A-table digits choices, each holding a cycle count, a label and a display width.
	 */
	public enum DigitsEnumA implements DigitsEnumInterface {
		Digits3_5(DMM_FPGA_PLCS_3_5_DIGITS, "3.5", 4),
		Digits4_5(DMM_FPGA_PLCS_4_5_DIGITS, "4.5", 5),
		Digits5_5(DMM_FPGA_PLCS_5_5_DIGITS, "5.5", 6),
		Digits6_5(DMM_FPGA_PLCS_6_5_DIGITS, "6.5", 7);
		
		private final double doubleValue; 
		private final String stringValue;
		private final int displayDigits;
		
		/**
		 * Assigns each argument by its runtime type, so their order does not matter: the double
		 * constant boxes to Double, the label is a String, the width an Integer. A missing type
		 * keeps 0 or an empty string, and a repeated type keeps the last one.
		 */
		DigitsEnumA(Object... args) {
			Double doubleValue = new Double(0);
			String stringValue = new String();
			Integer intValue = new Integer(0);
			for (Object object : args) {
				if (object instanceof Double) {
					doubleValue = (Double) object;
				}
				else if (object instanceof String) {
					stringValue = (String) object;
				}
				else if (object instanceof Integer) {
					intValue = (Integer) object;
				}
			}
			this.doubleValue = doubleValue;
			this.stringValue = stringValue;
			this.displayDigits = intValue;
		}
		
		public double doubleValue() {
			return doubleValue;
		}
		
		public String toString() {
			return stringValue;
		}
		
		/**
		 * Looks up by label number, not by cycle count: valueOf(6.5) returns Digits6_5, whose
		 * doubleValue is 10. Matching is exact, so any other value, including 10, gives null; it
		 * can be called on any constant.
		 */
		public DigitsEnumA valueOf(double d) {
			if (d == 3.5) {
				return Digits3_5;
			}
			else if (d == 4.5) {
				return Digits4_5;
			}
			else if (d == 5.5) {
				return Digits5_5;
			}
			else if (d == 6.5) {
				return Digits6_5;
			}
			else return null;
		}

		@Override
		public int displayDigits() {
			return displayDigits;
		}
		
		/**
		 * Inverse of setDigitsA: from the device's aperture, power line frequency and option it
		 * picks the digits that produce them. opt must not be null, since the switch dereferences
		 * it; the high AC filter, the None option and every non-frequency option fall through to
		 * the cycle test.
		 */
		@Override
		public DigitsEnumA calculate(double aperture, double powerLine, VTEXDmmFunctionOptionEnum opt) {
			switch (opt) {
			case VTEXDmmFunctionOptionACFilterLow:
			case VTEXDmmFunctionOptionACFilterMedium:
				return Digits6_5;
			case VTEXDmmFunctionOptionFreqSlow:
				return Digits6_5;
			case VTEXDmmFunctionOptionFreqMedium:
				return Digits5_5; 
			case VTEXDmmFunctionOptionFreqFast:
				return Digits4_5; 
			// Compares the raw aperture with the frequency thresholds: 0.05 is below 0.14 but at
			// least 0.014, giving Digits5_5.
			case VTEXDmmFunctionOptionFreqUser:
				if (aperture >= DMM_FPGA_APERTURE_FREQ_SLOW) {
					return Digits6_5; 
				}
				else if (aperture >= DMM_FPGA_APERTURE_FREQ_MED) {
					return Digits5_5; 
				}
				else if (aperture >= DMM_FPGA_APERTURE_FREQ_FAST) {
					return Digits4_5;
				}
				else {
					return Digits3_5; //aperture is < DMM_FPGA_APERTURE_FREQ_FAST
				}
			// Aperture times power line frequency gives the cycle count: 0.02 at 50 is 1.0, which
			// reaches Digits5_5's 1 but not Digits6_5's 10.
			default: 
				// all other modes multiply digits by number of power line cycles
				if (aperture * powerLine >= Digits6_5.doubleValue()) {
					return Digits6_5;
				}
				else if (aperture * powerLine >= Digits5_5.doubleValue()) {
					return Digits5_5;
				}
				else if (aperture * powerLine >= Digits4_5.doubleValue()) {
					return Digits4_5;
				}
				else {
					return Digits3_5; // assume the worst otherwise
				}
			}
		}
	}
	
	/**
	 * B table, one digits step above A: 4.5 digits uses 0.01 cycles and 7.5 uses 10, with display
	 * widths 5 to 8.
	 */
	public enum DigitsEnumB implements DigitsEnumInterface {
		Digits4_5(DMM_FPGA_PLCS_3_5_DIGITS, "4.5", 5),
		Digits5_5(DMM_FPGA_PLCS_4_5_DIGITS, "5.5", 6),
		Digits6_5(DMM_FPGA_PLCS_5_5_DIGITS, "6.5", 7),
		Digits7_5(DMM_FPGA_PLCS_6_5_DIGITS, "7.5", 8);
		
		private final double doubleValue; 
		private final String stringValue;
		private final int displayDigits;
		
		DigitsEnumB(Object... args) {
			Double doubleValue = new Double(0);
			String stringValue = new String();
			Integer intValue = new Integer(0);
			for (Object object : args) {
				if (object instanceof Double) {
					doubleValue = (Double) object;
				}
				else if (object instanceof String) {
					stringValue = (String) object;
				}
				else if (object instanceof Integer) {
					intValue = (Integer) object;
				}
			}
			this.doubleValue = doubleValue;
			this.stringValue = stringValue;
			this.displayDigits = intValue;
		}
		
		public double doubleValue() {
			return doubleValue;
		}
		
		public String toString() {
			return stringValue;
		}
		
		public DigitsEnumB valueOf(double d) {
			if (d == 4.5) {
				return Digits4_5;
			}
			else if (d == 5.5) {
				return Digits5_5;
			}
			else if (d == 6.5) {
				return Digits6_5;
			}
			else if (d == 7.5) {
				return Digits7_5;
			}
			else return null;
		}

		@Override
		public int displayDigits() {
			return displayDigits;
		}
		
		/**
		 * Low and medium AC filters report 7.5 digits here; unlike DigitsEnumA, the user-frequency
		 * branch can return null, so callers must handle a null result.
		 */
		@Override
		public DigitsEnumB calculate(double aperture, double powerLine, VTEXDmmFunctionOptionEnum opt) {
			switch (opt) {
			case VTEXDmmFunctionOptionACFilterLow:
			case VTEXDmmFunctionOptionACFilterMedium:
				return Digits7_5;
			case VTEXDmmFunctionOptionFreqSlow:
				return Digits6_5; 
			case VTEXDmmFunctionOptionFreqMedium:
				return Digits5_5; 
			case VTEXDmmFunctionOptionFreqFast:
				return Digits4_5; 
			case VTEXDmmFunctionOptionFreqUser:
				// Ten times the slow threshold, 1.4, marks 7.5 digits, so the 2.0 aperture set by
				// setDigitsB maps back to Digits7_5, while 0.5 gives Digits6_5.
				if (aperture >= DMM_FPGA_APERTURE_FREQ_SLOW*10) {
					return Digits7_5; 
				}
				else if (aperture >= DMM_FPGA_APERTURE_FREQ_SLOW) {
					return Digits6_5; 
				}
				else if (aperture >= DMM_FPGA_APERTURE_FREQ_MED) {
					return Digits5_5; 
				}
				else if (aperture >= DMM_FPGA_APERTURE_FREQ_FAST) {
					return Digits4_5;
				}
				else {
					// Apertures below 0.0014 have no B digits setting, so null is returned where
					// DigitsEnumA would give Digits3_5.
					return null;
				}
			// Cycle test with B's counts: 0.02 at 50 gives 1.0, which reaches Digits6_5's 1 cycle;
			// anything below 0.1 cycles falls to Digits4_5.
			default: 
				// all other modes multiply digits by number of power line cycles
				if (aperture * powerLine >= Digits7_5.doubleValue()) {
					return Digits7_5;
				}
				else if (aperture * powerLine >= Digits6_5.doubleValue()) {
					return Digits6_5;
				}
				else if (aperture * powerLine >= Digits5_5.doubleValue()) {
					return Digits5_5;
				}
				else {
					return Digits4_5; // assume the worst otherwise
				}
			}
		}
	}

	/**
	 * Snapshot of aperture, line frequency, range delay, auto-zero, gain and offset; NaN or null
	 * marks a value not yet read by get.
	 */
	public static class AdvancedSettings {
		public double aperture = Double.NaN;
		public VTEXDmmApertureTimeUnitsEnum integrationUnits = null;
		public VTEXDmmOptionalMeasurementUnitsEnum measurementUnits = null;
		public double rangeDelay = Double.NaN;
		public VTEXDmmAutoZeroEnum autoZero = null;
		public double powerLine = Double.NaN;
		public double gain = Double.NaN;
		public double offset = Double.NaN;

		/**
		 * Built once per instance and reused on every get; get reads resps by position, so these
		 * two lists and the indexes in get must stay in the same order.
		 */
		private Operation[] reqs = {
				opCreate(Req.dmmGetApertureTimeUnits),
				opCreate(Req.dmmGetApertureTime),
				opCreate(Req.dmmGetRangeDelay),
				opCreate(Req.dmmGetAutoZeroMode),
				opCreate(Req.dmmGetPowerLineFrequency),
				opCreate(Req.dmmGetGain),
				opCreate(Req.dmmGetOffset)
		};
		private Operation[] resps = {
				opCreate(Resp.dmmGetApertureTimeUnits),
				opCreate(Resp.dmmGetApertureTime),
				opCreate(Resp.dmmGetRangeDelay),
				opCreate(Resp.dmmGetAutoZeroMode),
				opCreate(Resp.dmmGetPowerLineFrequency),
				opCreate(Resp.dmmGetGain),
				opCreate(Resp.dmmGetOffset)
		};

		/**
		 * One exchange fetches all seven values; integer codes for units and auto-zero go through
		 * PlatformCore.valueOf, so a code with no matching constant leaves the field null.
		 */
		public void get(Client client, int slot) throws IOException {
			client.opSendRecv(slot, reqs, resps);

			int intValue;
			intValue = (Integer)resps[0].getArg(1);
			integrationUnits = PlatformCore.valueOf(VTEXDmmApertureTimeUnitsEnum.values(), intValue);

			aperture = (Double)resps[1].getArg(1);

			rangeDelay = (Double)resps[2].getArg(1);

			intValue = (Integer)resps[3].getArg(1);
			autoZero = PlatformCore.valueOf(VTEXDmmAutoZeroEnum.values(), intValue);

			powerLine = (Double)resps[4].getArg(1);
			
			gain = (Double)resps[5].getArg(1);
			
			offset = (Double)resps[6].getArg(1);
		}
	}

	/**
	 * Temperature resolution choices in degrees C, built with the same type-sorted constructor as
	 * the digits enums.
	 */
	public static enum TemperatureResolutionEnum {
		C_10_0(10.0, "10.0 " + degree+"C"),
		C_1_0(1.0, "1.0 " + degree+"C"),
		C_0_1(0.1, "0.1 " + degree+"C"),
		C_0_01(0.01, "0.01 " + degree+"C"),
		C_0_001(0.001, "0.001 " + degree+"C");
		
		private final double doubleValue; 
		private final String stringValue;
		
		TemperatureResolutionEnum(Object... args) {
			Double doubleValue = new Double(0);
			String stringValue = new String();
			for (Object object : args) {
				if (object instanceof Double) {
					doubleValue = (Double) object;
				}
				else if (object instanceof String) {
					stringValue = (String) object;
				}
			}
			this.doubleValue = doubleValue;
			this.stringValue = stringValue;
		}

		public double doubleValue() {
			return doubleValue;
		}

		public String toString() {
			return stringValue;
		}

		/**
		 * Static lookup by exact value: a literal 0.1 matches C_0_1, but a value such as 0.1000001
		 * returns null.
		 */
		public static TemperatureResolutionEnum valueOf(double d) {
			if (d == 10.0) {
				return C_10_0;
			}
			else if (d == 1.0) {
				return C_1_0;
			}
			else if (d == 0.1) {
				return C_0_1;
			}
			else if (d == 0.01) {
				return C_0_01;
			}
			else if (d == 0.001) {
				return C_0_001;
			}
			else return null;
		}
	}

	/**
	 * Thermocouple, thermistor and RTD parameters that can be read from the device, written back
	 * in one batch, or filled from a saved JSON configuration.
	 */
	public static class TemperatureSettings {
		public VTEXDmmTransducerTypeEnum transducer = null;
		public VTEXDmmThermocoupleTypeEnum thermocouple = null;
		public VTEXDmmRefJunctionTypeEnum referenceJunction = null;
		public double fixedReference = Double.NaN;

		public VTEXDmmThermistorResistanceEnum thermistorResistance = null;
		public double thermistorA = Double.NaN;
		public double thermistorB = Double.NaN;
		public double thermistorC = Double.NaN;

		public VTEXDmmRtdTypeEnum rtdType = null;
		public double rtdResistance = Double.NaN;
		public double rtdAlpha = Double.NaN;
		public double rtdBeta = Double.NaN;
		public double rtdDelta = Double.NaN;

		public boolean isCJC = false;

		private Operation[] getReqs = {
				opCreate(Req.dmmGetTransducerType),
				opCreate(Req.dmmGetThermocoupleType),
				opCreate(Req.dmmGetRefJunctionType),
				opCreate(Req.dmmGetFixedRefJunction),
				opCreate(Req.dmmGetThermistorResistance),
				opCreate(Req.dmmGetThermistorA),
				opCreate(Req.dmmGetThermistorB),
				opCreate(Req.dmmGetThermistorC),
				opCreate(Req.dmmGetRTDType),
				opCreate(Req.dmmGetRTDResistance),
				opCreate(Req.dmmGetRTDAlpha),
				opCreate(Req.dmmGetRTDBeta),
				opCreate(Req.dmmGetRTDDelta),
				opCreate(Req.dmmGetIsCJC)
		};
		private Operation[] getResps = {
				opCreate(Resp.dmmGetTransducerType),
				opCreate(Resp.dmmGetThermocoupleType),
				opCreate(Resp.dmmGetRefJunctionType),
				opCreate(Resp.dmmGetFixedRefJunction),
				opCreate(Resp.dmmGetThermistorResistance),
				opCreate(Resp.dmmGetThermistorA),
				opCreate(Resp.dmmGetThermistorB),
				opCreate(Resp.dmmGetThermistorC),
				opCreate(Resp.dmmGetRTDType),
				opCreate(Resp.dmmGetRTDResistance),
				opCreate(Resp.dmmGetRTDAlpha),
				opCreate(Resp.dmmGetRTDBeta),
				opCreate(Resp.dmmGetRTDDelta),
				opCreate(Resp.dmmGetIsCJC)
		};
		/**
		 * Response placeholders for set, in the same order as the requests built there; the
		 * exchange pairs them by position, so reordering one list means reordering the other.
		 */
		private Operation[] setResps = {
				opCreate(Resp.dmmSetTransducerType),
				opCreate(Resp.dmmSetThermocoupleType),
				opCreate(Resp.dmmSetRefJunctionType),
				opCreate(Resp.dmmSetFixedRefJunction),
				opCreate(Resp.dmmSetThermistorA),
				opCreate(Resp.dmmSetThermistorB),
				opCreate(Resp.dmmSetThermistorC),
				opCreate(Resp.dmmSetThermistorResistance),
				opCreate(Resp.dmmSetRTDResistance),
				opCreate(Resp.dmmSetRTDAlpha),
				opCreate(Resp.dmmSetRTDBeta),
				opCreate(Resp.dmmSetRTDDelta),
				opCreate(Resp.dmmSetRTDType),
				opCreate(Resp.dmmSetIsCJC),
		};
		
		/**
		 * Sends all fourteen settings in one exchange, so every enum field must be non-null first,
		 * since intValue or doubleValue is called on each; NaN doubles are sent as they are.
		 */
		public void set(Client client, int slot) throws IOException {
			client.opSendRecv(slot, new Operation[] {
					opCreate(Req.dmmSetTransducerType, transducer.intValue()),
					opCreate(Req.dmmSetThermocoupleType, thermocouple.intValue()),
					opCreate(Req.dmmSetRefJunctionType, referenceJunction.intValue()),
					opCreate(Req.dmmSetFixedRefJunction, fixedReference),
					opCreate(Req.dmmSetThermistorA, thermistorA),
					opCreate(Req.dmmSetThermistorB, thermistorB),
					opCreate(Req.dmmSetThermistorC, thermistorC),
					opCreate(Req.dmmSetThermistorResistance, thermistorResistance.doubleValue()),
					opCreate(Req.dmmSetRTDResistance, rtdResistance),
					opCreate(Req.dmmSetRTDAlpha, rtdAlpha),
					opCreate(Req.dmmSetRTDBeta, rtdBeta),
					opCreate(Req.dmmSetRTDDelta, rtdDelta),
					opCreate(Req.dmmSetRTDType, rtdType.intValue()),
					opCreate(Req.dmmSetIsCJC, isCJC)
			}, setResps);
		}

		/**
		 * Fourteen reads in one exchange; the thermistor resistance comes back as a double and is
		 * matched to its enum by value, while the other enum fields arrive as int codes.
		 */
		public void get(Client client, int slot) throws IOException {
			client.opSendRecv(slot, getReqs, getResps);

			int intValue;
			intValue = (Integer)getResps[0].getArg(1);
			transducer = PlatformCore.valueOf(VTEXDmmTransducerTypeEnum.values(), intValue);

			intValue = (Integer)getResps[1].getArg(1);
			thermocouple = PlatformCore.valueOf(VTEXDmmThermocoupleTypeEnum.values(), intValue);

			intValue = (Integer)getResps[2].getArg(1);
			referenceJunction = PlatformCore.valueOf(VTEXDmmRefJunctionTypeEnum.values(), intValue);

			fixedReference = (Double)getResps[3].getArg(1);
			
			double doubleValue;
			doubleValue = (Double)getResps[4].getArg(1);
			thermistorResistance = PlatformCore.valueOf(VTEXDmmThermistorResistanceEnum.values(), doubleValue);

			thermistorA = (Double)getResps[5].getArg(1);
			thermistorB = (Double)getResps[6].getArg(1);
			thermistorC = (Double)getResps[7].getArg(1);
			
			intValue = (Integer)getResps[8].getArg(1);
			rtdType = PlatformCore.valueOf(VTEXDmmRtdTypeEnum.values(), intValue);
			
			rtdResistance = (Double)getResps[9].getArg(1);
			rtdAlpha = (Double)getResps[10].getArg(1);
			rtdBeta = (Double)getResps[11].getArg(1);
			rtdDelta = (Double)getResps[12].getArg(1);
			
			isCJC = (Boolean)getResps[13].getArg(1);
		}
		
		/**
		 * Names only the transducer type, or gives an empty string before one is known.
		 */
		public String toString() {
			if (transducer != null) {
				return transducer.toString();
			}
			else return "";
		}
		
		/**
		 * Fills every field from a configuration object keyed by display names; enum fields are
		 * matched by their string form. A missing key throws JSONException and leaves the fields
		 * assigned before it already overwritten, and nothing reaches the device until set is
		 * called.
		 */
		public void fromJSON(JSONObject config) throws JSONException {
			String s = null;
			s = config.getString("Transducer Type");
			transducer = PlatformCore.valueOf(VTEXDmmTransducerTypeEnum.values(), s);
			s = config.getString("Thermocouple Type");
			thermocouple = PlatformCore.valueOf(VTEXDmmThermocoupleTypeEnum.values(), s);
			s = config.getString("Reference Junction Type");
			referenceJunction = PlatformCore.valueOf(VTEXDmmRefJunctionTypeEnum.values(), s);
			fixedReference = config.getDouble("Fixed Reference Junction");
			s = config.getString("Thermistor Resistance");
			thermistorResistance = PlatformCore.valueOf(VTEXDmmThermistorResistanceEnum.values(), s);
			thermistorA = config.getDouble("Thermistor A");
			thermistorB = config.getDouble("Thermistor B");
			thermistorC = config.getDouble("Thermistor C");
			s = config.getString("RTD Type");
			rtdType = PlatformCore.valueOf(VTEXDmmRtdTypeEnum.values(), s);
			rtdResistance = config.getDouble("RTD Resistance");
			rtdAlpha = config.getDouble("RTD Alpha");
			rtdBeta = config.getDouble("RTD Beta");
			rtdDelta = config.getDouble("RTD Delta");
			isCJC = config.getBoolean("Is Reference Junction");
		}
	}

	/**
	 * The measurement function and the settings that depend on it; range and actualRange are
	 * decoded against the ranges allowed for the function read in the same exchange.
	 */
	public static class BasicSettings {
		public VTEXDmmFunctionEnum function = null;
		public VTEXDmmFunctionOptionEnum functionOption = null;
		public VTEXDmmRangeEnum range = null;
		public VTEXDmmRangeEnum actualRange = null;
		public double resolution = Double.NaN;
		public VTEXDmmInputSelectEnum input = null;
		public double aperture = Double.NaN;
		/**
		 * Unlike the other doubles here, it starts at 0.0, not NaN.
		 */
		public double powerLine;

		private Operation[] reqs = {
				opCreate(Req.dmmGetFunction),
				opCreate(Req.dmmGetFunctionOption),
				opCreate(Req.dmmGetRange),
				opCreate(Req.dmmGetResolution),
				opCreate(Req.dmmGetActualRange),
				opCreate(Req.dmmGetInput),
				opCreate(Req.dmmGetApertureTime),
				opCreate(Req.dmmGetPowerLineFrequency)
		};
		private Operation[] resps = {
				opCreate(Resp.dmmGetFunction),
				opCreate(Resp.dmmGetFunctionOption),
				opCreate(Resp.dmmGetRange),
				opCreate(Resp.dmmGetResolution),
				opCreate(Resp.dmmGetActualRange),
				opCreate(Resp.dmmGetInput),
				opCreate(Resp.dmmGetApertureTime),
				opCreate(Resp.dmmGetPowerLineFrequency)
		};

		/**
		 * Walks the responses with a running index, so the decode order below must match reqs
		 * exactly; function comes first because both range lookups need rangesFor(function), which
		 * in turn needs init to have finished.
		 */
		public void get(Client client, int slot) throws IOException {
			client.opSendRecv(slot, reqs, resps);

			int i = 0;
			int intValue;
			double doubleValue;

			intValue = (Integer)resps[i++].getArg(1);
			function = PlatformCore.valueOf(VTEXDmmFunctionEnum.values(), intValue);

			intValue = (Integer)resps[i++].getArg(1);
			functionOption = PlatformCore.valueOf(VTEXDmmFunctionOptionEnum.values(), intValue);

			doubleValue = (Double)resps[i++].getArg(1);
			// Matches the numeric range within 1e-4 against only this function's allowed ranges,
			// so a reading is matched only to a range valid for that function.
			range = PlatformCore.valueOf(DmmCore.rangesFor(function), doubleValue, 1e-4);

			resolution = (Double)resps[i++].getArg(1);

			doubleValue = (Double)resps[i++].getArg(1);
			actualRange = PlatformCore.valueOf(DmmCore.rangesFor(function), doubleValue, 1e-4);

			intValue = (Integer)resps[i++].getArg(1);
			input = PlatformCore.valueOf(VTEXDmmInputSelectEnum.values(), intValue);

			aperture = (Double)resps[i++].getArg(1);

			powerLine = (Double)resps[i++].getArg(1);
		}
	}

	/**
	 * Lists saved configurations by name and fetches each one as parsed JSON; fields keep their
	 * defaults until get runs.
	 */
	public static class SavedConfigurations {
		public int numOfConfigs = 0;
		public String configList = null;
		public int[] configIndexes = null;
		public Map<String, JSONObject> configs;

		private Operation[] reqs = {
				opCreate(Req.dmmGetListOfConfigurations)
		};
		private Operation[] resps = {
				opCreate(Resp.dmmGetListOfConfigurations),
		};

		/**
		 * Two exchanges: the list reply gives a count, comma-separated names and an index array,
		 * then one batched request per name returns its JSON text.
		 */
		public void get(Client client, int slot) throws IOException {
			client.opSendRecv(slot, reqs, resps);
			Operation resp = resps[0];
			numOfConfigs = (Integer)resp.getArg(1);
			configList = (String)resp.getArg(2);
			configIndexes = (int[])resp.getArg(3);
			String[] configNames = configList.split(",");
			// Same guard as getJsonConfigs: only names that both the count and the list account
			// for are requested.
			int count = Math.min(numOfConfigs, configNames.length);
			Operation[] confreqs = new Operation[count];
			Operation[] confresps = new Operation[count];
			for (int i = 0; i < count; ++i) {
				confreqs[i] = opCreate(Req.dmmGetJsonConfiguration, configNames[i]); 
				confresps[i] = opCreate(Resp.dmmGetJsonConfiguration);
			}
			client.opSendRecv(slot, confreqs, confresps);
			configs = new HashMap<String, JSONObject>();
			for (int i = 0; i < count; ++i) {
				String name = configNames[i];
				try {
					String data = (String)confresps[i].getArg(1);
					// Each reply wraps the settings in an object keyed by the configuration name,
					// and only that inner object is kept; a reply that fails to parse or lacks the
					// key is stored as an empty object, and a name listed twice keeps the later
					// reply.
					configs.put(name, new JSONObject(data).getJSONObject(name)); 
				} catch (JSONException e) {
					configs.put(name, new JSONObject()); 
				}
			}
		}
	}

	/**
	 * Live snapshot: device state, the most recent reading with its timestamp, function, option,
	 * range and limit flags, plus how many readings wait in the FIFO.
	 */
	public static class Status {
		public VTEXDmmStateEnum state = null;
		public double data = Double.NaN;
		public int secs = 0;
		public int nsecs = 0;
		public VTEXDmmFunctionEnum function = null;
		public VTEXDmmFunctionOptionEnum option = null;
		public VTEXDmmRangeEnum range = null;
		/**
		 * Bit flags from the latest reading; decodeLimits turns them into text.
		 */
		public int limit;
		public int fifoCount = 0;

		private Operation[] reqs = {
				opCreate(Req.dmmGetState),
				opCreate(Req.dmmGetRecentReadingEx),
				opCreate(Req.dmmGetFifoCount)
		};
		private Operation[] resps = {
				opCreate(Resp.dmmGetState),
				opCreate(Resp.dmmGetRecentReadingEx),
				opCreate(Resp.dmmGetFifoCount)
		};

		/**
		 * The recent-reading reply packs several values: 1 reading, 2 and 3 seconds and
		 * nanoseconds, 4 function, 5 option, 6 limit byte, 7 range. The range is decoded after the
		 * function because the lookup is limited to that function's ranges.
		 */
		public void get(Client client, int slot) throws IOException {
			client.opSendRecv(slot, reqs, resps);

			int intValue;
			intValue = (Integer)resps[0].getArg(1);
			state = PlatformCore.valueOf(VTEXDmmStateEnum.values(), intValue);

			data = (Double)resps[1].getArg(1);

			secs = (Integer)resps[1].getArg(2);
			nsecs = (Integer)resps[1].getArg(3);

			// Arrives as a Byte and widens to int; a byte with the top bit set becomes negative,
			// but the low flag bits test the same.
			limit = (Byte)resps[1].getArg(6);

			intValue = (Integer)resps[1].getArg(4);
			function = PlatformCore.valueOf(VTEXDmmFunctionEnum.values(), intValue);

			intValue = (Integer)resps[1].getArg(5);
			option   = PlatformCore.valueOf(VTEXDmmFunctionOptionEnum.values(), intValue);

			double doubleValue = (Double)resps[1].getArg(7);
			range = PlatformCore.valueOf(DmmCore.rangesFor(function), doubleValue, 1e-4);

			fifoCount = (Integer)resps[2].getArg(1);
		}
	}

	/**
	 * Trigger and sample settings; get fills all fourteen fields from one exchange in request
	 * order.
	 */
	public static class TriggerSettings {
		public VTEXDmmTriggerSourceEnum triggerSource = null;
		public VTEXDmmTriggerSlopeEnum triggerSlope = null;
		public int triggerCount = 0;
		public double triggerDelay = Double.NaN;
		public boolean triggerBufferedFlag = false;
		public double highLimit = Double.NaN;
		public double lowLimit = Double.NaN;
		public VTEXDmmSampleTriggerEnum sampleTriggerSource = null;
		public VTEXDmmSampleTriggerSlopeEnum sampleTriggerSlope = null;
		public int sampleCount = 0;
		public double sampleDelay = Double.NaN;
		public double sampleInterval = Double.NaN;
		public VTEXDmmMeasCompleteDestEnum measCompleteDest = null;
		public VTEXDmmSampleLimitDestEnum limitExceededDest = null;
		private Operation[] reqs = {
				opCreate(Req.dmmGetTriggerSource),
				opCreate(Req.dmmGetTriggerSlope),
				opCreate(Req.dmmGetTriggerCount),
				opCreate(Req.dmmGetTriggerDelay),
				opCreate(Req.dmmGetTriggerBuffered),
				opCreate(Req.dmmGetSampleHighLimit),
				opCreate(Req.dmmGetSampleLowLimit),
				opCreate(Req.dmmGetSampleSource),
				opCreate(Req.dmmGetSampleSlope),
				opCreate(Req.dmmGetSampleCount),
				opCreate(Req.dmmGetSampleDelay),
				opCreate(Req.dmmGetSampleInterval),
				opCreate(Req.dmmGetMeasComplete),
				opCreate(Req.dmmGetSampleLimitDest)
		};
		private Operation[] resps = {
				opCreate(Resp.dmmGetTriggerSource),
				opCreate(Resp.dmmGetTriggerSlope),
				opCreate(Resp.dmmGetTriggerCount),
				opCreate(Resp.dmmGetTriggerDelay),
				opCreate(Resp.dmmGetTriggerBuffered),
				opCreate(Resp.dmmGetSampleHighLimit),
				opCreate(Resp.dmmGetSampleLowLimit),
				opCreate(Resp.dmmGetSampleSource),
				opCreate(Resp.dmmGetSampleSlope),
				opCreate(Resp.dmmGetSampleCount),
				opCreate(Resp.dmmGetSampleDelay),
				opCreate(Resp.dmmGetSampleInterval),
				opCreate(Resp.dmmGetMeasComplete),
				opCreate(Resp.dmmGetSampleLimitDest)
		};

		public void get(Client client, int slot) throws IOException {
			client.opSendRecv(slot, reqs, resps);

			int intValue;
			intValue = (Integer)resps[0].getArg(1);
			triggerSource = PlatformCore.valueOf(VTEXDmmTriggerSourceEnum.values(), intValue);

			intValue = (Integer)resps[1].getArg(1);
			triggerSlope = PlatformCore.valueOf(VTEXDmmTriggerSlopeEnum.values(), intValue);

			triggerCount = (Integer)resps[2].getArg(1);

			triggerDelay = (Double)resps[3].getArg(1);

			triggerBufferedFlag = (Boolean)resps[4].getArg(1);

			// Limits come back as Float, matching setHighLimit and setLowLimit, which narrow to
			// float before sending.
			highLimit = (Float)resps[5].getArg(1);

			lowLimit = (Float)resps[6].getArg(1);

			intValue = (Integer)resps[7].getArg(1);
			sampleTriggerSource = PlatformCore.valueOf(VTEXDmmSampleTriggerEnum.values(), intValue);

			intValue = (Integer)resps[8].getArg(1);
			sampleTriggerSlope = PlatformCore.valueOf(VTEXDmmSampleTriggerSlopeEnum.values(), intValue);

			sampleCount = (Integer)resps[9].getArg(1);

			sampleDelay = (Double)resps[10].getArg(1);

			sampleInterval = (Double)resps[11].getArg(1);

			intValue = (Integer)resps[12].getArg(1);
			measCompleteDest = PlatformCore.valueOf(VTEXDmmMeasCompleteDestEnum.values(), intValue);

			intValue = (Integer)resps[13].getArg(1);
			limitExceededDest = PlatformCore.valueOf(VTEXDmmSampleLimitDestEnum.values(), intValue);
		}
	}

	/**
	 * Reads a batch of buffered readings with timestamps and returns how many remain, reusing its
	 * request and response operations on every call.
	 */
	public static class BufferReadings {
		private static final int DEFAULT_SAMPLE_COUNT = 64;

		public double[] data = null;
		public Timestamp[] times = null;

		private Operation[] reqs = {
				opCreate(Req.dmmReadFifo),
				opCreate(Req.dmmGetFifoCount)
		};
		private Operation[] resps = {
				opCreate(Resp.dmmReadFifo),
				opCreate(Resp.dmmGetFifoCount)
		};
		
		/**
		 * Asks for 64 readings; in BufferReadingsEx this reaches the overriding four-argument get
		 * by normal dispatch.
		 */
		public int get(Client client, int slot, double timeout) throws IOException {
			return get(client, slot, DEFAULT_SAMPLE_COUNT, timeout);
		}

		/**
		 * Changes the shared request's arguments, then raises the client timeout for this exchange
		 * only; finally restores the default even when the exchange throws.
		 */
		public int get(Client client, int slot, int count, double timeout) throws IOException {
			reqs[0].setArgs(count, timeout);
			// The client timeout is 1500 times the requested value: 2.0 becomes 3000.
			client.setTimeout((int)(timeout*1500));
			try {
				client.opSendRecv(slot, reqs, resps);
			} finally {
				client.setDefaultTimeout();
			}

			// Argument 2 holds the readings and 3 and 4 the matching seconds and nanoseconds;
			// times gets one entry per seconds value, paired with the nanoseconds at the same
			// index.
			data = (double[])resps[0].getArg(2);

			int[] secs = (int[])resps[0].getArg(3);
			int[] nsecs = (int[])resps[0].getArg(4);
			times = new Timestamp[secs.length];
			for (int i=0; i<secs.length; ++i) {
				times[i] = new Timestamp(secs[i], nsecs[i]);
			}

			// The FIFO count comes from the second request of the same batch.
			int fifoCount = (Integer)resps[1].getArg(1);
			return fifoCount;
		}
	}
	
	/**
	 * Extended read that also returns per-reading range, function, limit flags, option and raw
	 * count arrays.
	 */
	public static class BufferReadingsEx extends BufferReadings {
		public double[] ranges = null;
		public VTEXDmmFunctionEnum[] functions = null;
		public byte[] limits = null;
		public VTEXDmmFunctionOptionEnum[] options = null;
		public int[] sigCnts = null;
		public int[] refCnts = null;
		public int[] zeroCnts = null;
		public int[] senseLoCnts = null;

		/**
		 * These hide the parent's private arrays, so the override below sends ReadFifoEx instead
		 * of the parent's request.
		 */
		private Operation[] reqs = {
				opCreate(Req.dmmReadFifoEx),
				opCreate(Req.dmmGetFifoCount)
		};
		private Operation[] resps = {
				opCreate(Resp.dmmReadFifoEx),
				opCreate(Resp.dmmGetFifoCount)
		};

		/**
		 * Same timeout handling as the parent, but a different argument layout: readings at 2,
		 * then ranges, functions, limits and options at 3 to 6, timestamps at 7 and 8, and raw
		 * counts at 9 to 12.
		 */
		public int get(Client client, int slot, int count, double timeout) throws IOException {
			reqs[0].setArgs(count, timeout);
			client.setTimeout((int)(timeout*1500));
			try {
				client.opSendRecv(slot, reqs, resps);
			} finally {
				client.setDefaultTimeout();
			}

			data = (double[])resps[0].getArg(2);

			int[] secs = (int[])resps[0].getArg(7);
			int[] nsecs = (int[])resps[0].getArg(8);
			times = new Timestamp[secs.length];
			for (int i=0; i<secs.length; ++i) {
				times[i] = new Timestamp(secs[i], nsecs[i]);
			}

			// Ranges stay raw doubles, one per reading, not decoded to enums.
			ranges = (double[])resps[0].getArg(3);
			
			int[] intValues = (int[])resps[0].getArg(4);
			functions = new VTEXDmmFunctionEnum[intValues.length];
			for (int i=0; i<intValues.length; ++i) {
				// Function codes with no matching constant become null entries.
				functions[i] = PlatformCore.valueOf(VTEXDmmFunctionEnum.values(), intValues[i]);
			}

			limits = (byte[])resps[0].getArg(5);
			
			intValues = (int[])resps[0].getArg(6);
			options = new VTEXDmmFunctionOptionEnum[intValues.length];
			for (int i=0; i<intValues.length; ++i) {
				VTEXDmmFunctionOptionEnum option =
						PlatformCore.valueOf(VTEXDmmFunctionOptionEnum.values(), intValues[i]);
				// Option codes with no match become VTEXDmmFunctionOptionNone instead of null,
				// unlike functions above, so options holds no null entries.
				options[i] = (option != null)
						? option : VTEXDmmFunctionOptionNone;
			}
			
			// Four raw count arrays, one entry per reading, kept as returned.
			sigCnts = (int[])resps[0].getArg(9);
			refCnts = (int[])resps[0].getArg(10);
			zeroCnts = (int[])resps[0].getArg(11);
			senseLoCnts = (int[])resps[0].getArg(12);

			int fifoCount = (Integer)resps[1].getArg(1);
			return fifoCount;
		}
	}
	
	/**
	 * Frequency-mode voltage range and minimum and maximum frequency, read in one exchange.
	 */
	public static class ModalSettings {
		public VTEXDmmInternalFrequencyVoltageRangeEnum voltageRange = null;
		public double minFrequency = Double.NaN;
		public double maxFrequency = Double.NaN;

		private Operation[] reqs = {
				opCreate(Req.dmmGetVoltageRange),
				opCreate(Req.dmmGetFrequencyMin),
				opCreate(Req.dmmGetFrequencyMax)
		};
		private Operation[] resps = {
				opCreate(Resp.dmmGetVoltageRange),
				opCreate(Resp.dmmGetFrequencyMin),
				opCreate(Resp.dmmGetFrequencyMax)
		};
		

		public void get(Client client, int slot) throws IOException {
			client.opSendRecv(slot, reqs, resps);
			double doubleValue;

			doubleValue = (Double)resps[0].getArg(1);
			// Uses the two-argument valueOf, without the 1e-4 tolerance that BasicSettings passes
			// for measurement ranges.
			voltageRange = PlatformCore.valueOf(VTEXDmmInternalFrequencyVoltageRangeEnum.values(), doubleValue);
			
			minFrequency = (Double)resps[1].getArg(1);
			maxFrequency = (Double)resps[2].getArg(1);
		}
	}
}
