// Stand-in for the DMM card of the EX instrument (see Device): measurement settings, readings of the
// simulated input, the reading FIFO, saved configurations as JSON, calibration constants, dates and datasets.
package stubs.device;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import stubs.vxi11.ReferenceInstruments;

class DmmCard extends Card {

	static final int NAME_IN_USE = 0x8002806C;
	static final int NAME_TOO_LONG = 0x80028071;
	static final int NO_CONFIGURATION = 0x8002806D;

	private static final int MAX_NAME = 31;
	private static final int FIFO_SIZE = 100000;
	/** Readings per FIFO read that fit in one frame. */
	private static final int MAX_READ = 2000;
	private static final int MAX_READ_EX = 600;

	private static final String FUNCTION = "DmmConstants$VTEXDmmFunctionEnum";
	private static final String OPTION = "DmmConstants$VTEXDmmFunctionOptionEnum";
	private static final String RANGE = "Dmm$VTEXDmmRangeEnum";

	/** Counts of a debug reading: zero and reference; the signal follows the input. */
	private static final int ZERO_COUNT = 1000;
	private static final int REF_COUNT = 1000000;

	/**
	 * Gains of the simulated front end, by function, as pairs of range and gain: a raw reading
	 * (counts normalised to the reference) is the input divided by the gain, the constant that a
	 * calibration finds. Each gain is the middle of its Rev B window in
	 * ex.dmm.calibration.CalConstantArray; resistance (2- and 4-wire) with the high test current.
	 */
	private static final Map<String, double[]> FRONT_END_GAINS = Map.of(
			"DCVolts", new double[] {0.1, 0.0695, 1, 0.0695, 10, 6.95, 100, 6.95, 300, 695},
			"ACVolts", new double[] {0.1, 0.389, 1, 3.89, 10, 35.75, 100, 357.5, 300, 715},
			"DCCurrent", new double[] {1e-3, 0.00102, 0.01, 0.017, 0.1, 0.017, 1, 0.695, 3, 0.695},
			"ACCurrent", new double[] {0.01, 0.0895, 0.1, 0.895, 1, 3.6, 3, 3.6},
			"Res", new double[] {10, 8.5714286, 100, 85.714286, 1e3, 85.714286, 1e4, 8571.4286, 1e5, 7500, 1e6, 7.5e5, 1e7, 7.5e6,
					1e8, 7.5e7});
	/** The 10 kOhm range's gain with the low test current. */
	private static final double LOW_CURRENT_10K_GAIN = 750;

	/**
	 * Low-frequency AC volts response constants of the simulated module, inside the K1, K2 and K4
	 * windows of ex.dmm.calibration.CalConstantArray.
	 */
	private static final double K1 = 1.25, K2 = 1.3, K4 = 0.45;

	/**
	 * Saved configuration properties as the code reads them: JSON name, setting, and the enum the
	 * JSON text comes from ("#" first: matched by its value in V/A/Ohm, not its code).
	 */
	private static final String[][] PROPERTIES = {
		{"Function", "Function", FUNCTION},
		{"Option", "FunctionOption", OPTION},
		{"Range", "Range", "#" + RANGE},
		{"Resolution", "Resolution", null},
		{"Aperture Time", "ApertureTime", null},
		{"Auto Zero", "AutoZeroMode", "DmmConstants$VTEXDmmAutoZeroEnum"},
		{"Range Delay", "RangeDelay", null},
		{"Power Line Frequency", "PowerLineFrequency", null},
		{"Trigger Source", "TriggerSource", "DmmConstants$VTEXDmmTriggerSourceEnum"},
		{"Trigger Slope", "TriggerSlope", "DmmConstants$VTEXDmmTriggerSlopeEnum"},
		{"Trigger Count", "TriggerCount", null},
		{"Trigger Delay", "TriggerDelay", null},
		{"Trigger Buffered", "TriggerBuffered", null},
		{"Sample Trigger Source", "SampleSource", "DmmConstants$VTEXDmmSampleTriggerEnum"},
		{"Sample Trigger Slope", "SampleSlope", "DmmConstants$VTEXDmmSampleTriggerSlopeEnum"},
		{"Sample Trigger Count", "SampleCount", null},
		{"Sample Trigger Delay", "SampleDelay", null},
		{"Sample Trigger Interval", "SampleInterval", null},
		{"Measurement Complete", "MeasComplete", "DmmConstants$VTEXDmmMeasCompleteDestEnum"},
		{"Sample Limit Dest", "SampleLimitDest", "DmmConstants$VTEXDmmSampleLimitDestEnum"},
		{"High Limit", "SampleHighLimit", null},
		{"Low Limit", "SampleLowLimit", null},
		{"Gain", "Gain", null},
		{"Offset", "Offset", null},
		{"Voltage Range", "VoltageRange", "#Dmm$VTEXDmmInternalFrequencyVoltageRangeEnum"},
		{"Transducer Type", "TransducerType", "DmmConstants$VTEXDmmTransducerTypeEnum"},
		{"Thermocouple Type", "ThermocoupleType", "DmmConstants$VTEXDmmThermocoupleTypeEnum"},
		{"Reference Junction Type", "RefJunctionType", "DmmConstants$VTEXDmmRefJunctionTypeEnum"},
		{"Fixed Reference Junction", "FixedRefJunction", null},
		{"RTD Resistance", "RTDResistance", null},
		{"RTD Alpha", "RTDAlpha", null},
		{"RTD Beta", "RTDBeta", null},
		{"RTD Delta", "RTDDelta", null},
		{"RTD Type", "RTDType", "DmmConstants$VTEXDmmRtdTypeEnum"},
		{"Thermistor A", "ThermistorA", null},
		{"Thermistor B", "ThermistorB", null},
		{"Thermistor C", "ThermistorC", null},
		{"Thermistor Resistance", "ThermistorResistance", "#Dmm$VTEXDmmThermistorResistanceEnum"},
		{"Is Reference Junction", "IsCJC", null},
	};

	/**
	 * One measurement.
	 */
	private static class Reading {
		double value;
		double range;
		int function;
		int option;
		byte limit;
		int secs;
		int nsecs;
		int sig;
	}

	private final ArrayDeque<Reading> fifo = new ArrayDeque<Reading>();
	/** Readings made so far (and input changes); eventWait reports a change of it. */
	private long readings = 0;
	/** Software triggers still awaited by a running measurement. */
	private int armed = 0;
	private final Map<String, Map<String, Object[]>> configurations = new LinkedHashMap<String, Map<String, Object[]>>();
	private final Map<Integer, Map<String, Object[]>> calDatasets = new HashMap<Integer, Map<String, Object[]>>();

	/**
	 * The card starts with two saved configurations (the scanner's sweep wizard needs one): the
	 * default settings, and 2-wire resistance.
	 */
	DmmCard(Device device, int slot) {
		super(device, slot, "DMM");
		configurations.put("DC Volts", new HashMap<String, Object[]>());
		Map<String, Object[]> ohms = new HashMap<String, Object[]>();
		ohms.put("Function", one(code(FUNCTION, "VTEXDmmFunction2WireRes")));
		configurations.put("2-Wire Ohms", ohms);
	}

	@Override
	String family() {
		return "Dmm";
	}

	@Override
	Integer pluginType() {
		return 2;
	}

	/**
	 * Calibration constants, dates and datasets outlive a reset and a configuration load.
	 */
	@Override
	boolean persistent(String key) {
		return key.startsWith("Cal");
	}

	/**
	 * Range and option are kept per function, as each function has its own set of them.
	 */
	@Override
	String stateKey(Map<String, Object[]> from, String key) {
		if (key.equals("Range") || key.equals("FunctionOption")) {
			return key + "@" + function(from);
		}
		return key;
	}

	@Override
	Object[] own(Device.Conn conn, Device.Op op, Object[] args) throws Fail {
		String n = op.name;
		if (n.equals("dmmGetState")) {
			return new Object[] {code("DmmConstants$VTEXDmmStateEnum",
					armed > 0 ? "VTEXDmmStateWaitingForTrigger" : "VTEXDmmStateIdle")};
		} else if (n.equals("dmmGetActualRange")) {
			return new Object[] {actualRange(values)};
		} else if (n.equals("dmmGetRecentReadingEx")) {
			Reading r = measure(System.currentTimeMillis());
			return new Object[] {r.value, r.secs, r.nsecs, r.function, r.option, r.limit, r.range};
		} else if (n.equals("dmmGetFifoCount")) {
			return new Object[] {fifo.size()};
		} else if (n.equals("dmmInitiate")) {
			int triggers = Math.max(1, (Integer) value(values, "TriggerCount"));
			if ((Integer) value(values, "TriggerSource")
					== code("DmmConstants$VTEXDmmTriggerSourceEnum", "VTEXDmmTriggerSourceSwTrigFunc")) {
				armed = triggers;
			} else {
				armed = 0;
				take(triggers * samples());
			}
			return NONE;
		} else if (n.equals("dmmSendSoftwareTrig")) {
			if (armed > 0) {
				--armed;
				take(samples());
			}
			return NONE;
		} else if (n.equals("dmmAbort")) {
			armed = 0;
			notifyAll();
			return NONE;
		} else if (n.equals("dmmClearFifo")) {
			fifo.clear();
			return NONE;
		} else if (n.equals("dmmReadFifo") || n.equals("dmmReadFifoEx")) {
			return readFifo(n.equals("dmmReadFifoEx"), (Integer) args[0], (Double) args[1]);
		} else if (n.equals("dmmSaveConfiguration")) {
			String name = (String) args[0];
			if (name.length() > MAX_NAME) {
				throw new Fail(NAME_TOO_LONG);
			}
			if (configurations.containsKey(name)) {
				throw new Fail(NAME_IN_USE);
			}
			Map<String, Object[]> saved = new HashMap<String, Object[]>(values);
			saved.keySet().removeIf(k -> persistent(k));
			configurations.put(name, saved);
			return NONE;
		} else if (n.equals("dmmLoadConfiguration")) {
			Map<String, Object[]> saved = configuration((String) args[0]);
			reset();
			values.putAll(saved);
			return NONE;
		} else if (n.equals("dmmDeleteConfiguration")) {
			configuration((String) args[0]);
			configurations.remove(args[0]);
			return NONE;
		} else if (n.equals("dmmDeleteAllConfigurations")) {
			configurations.clear();
			return NONE;
		} else if (n.equals("dmmGetListOfConfigurations")) {
			int[] indexes = new int[configurations.size()];
			for (int i = 0; i < indexes.length; ++i) {
				indexes[i] = i;
			}
			return new Object[] {configurations.size(), String.join(",", configurations.keySet()), indexes};
		} else if (n.equals("dmmGetJsonConfiguration")) {
			String name = (String) args[0];
			return new Object[] {new JSONObject().put(name, json(configuration(name))).toString()};
		} else if (n.equals("dmmSaveCalData")) {
			Map<String, Object[]> dataset = new HashMap<String, Object[]>(values);
			dataset.keySet().removeIf(k -> !persistent(k));
			calDatasets.put((Integer) args[0], dataset);
			return NONE;
		} else if (n.equals("dmmLoadCalData")) {
			Map<String, Object[]> dataset = calDatasets.get(args[0]);
			if (dataset == null) {
				throw new Fail(NO_CONFIGURATION);
			}
			values.keySet().removeIf(k -> persistent(k));
			values.putAll(dataset);
			return NONE;
		}
		return null;
	}

	@Override
	Object[] dflt(Map<String, Object[]> from, String key, Object[] args) throws Fail {
		String fn = functionName(from);
		String c = "DmmConstants$VTEXDmm";
		switch (key) {
		case "HardwareRev": return one(code("Dmm$VTEXDmmHardwareRevisionEnum", "VTEXDmmHardwareRevisionB"));
		case "Temperature": return one(35.0);
		case "Function": return one(code(FUNCTION, "VTEXDmmFunctionDCVolts"));
		case "FunctionOption": return one(code(OPTION, defaultOption(fn)));
		case "Range": return one(defaultRange(fn));
		case "Resolution": return one(0.1);
		case "Input": return one(code(c + "InputSelectEnum", "VTEXDmmInputSelectFrontPanel"));
		case "ApertureTime": return one(1.0 / (Double) value(from, "PowerLineFrequency"));
		case "ApertureTimeUnits": return one(code(first(c + "ApertureTimeUnitsEnum")));
		case "RangeDelay": return one((double) code(c + "RangeDelayEnum", "VTEXDmmRangeAutoDelayOn"));
		case "AutoZeroMode": return one(code(c + "AutoZeroEnum", "VTEXDmmAutoZeroOn"));
		case "PowerLineFrequency": return one(50.0);
		case "Gain": return one(1.0);
		case "Offset": return one(0.0);
		case "VoltageRange": return one(number("Dmm$VTEXDmmInternalFrequencyVoltageRangeEnum", "VTEXDmmInternalFrequencyVoltageRange10V"));
		case "FrequencyMin": return one(3.0);
		case "FrequencyMax": return one(300.0e3);
		case "TransducerType": return one(code(c + "TransducerTypeEnum", "VTEXDmmTransducerTypeThermocouple"));
		case "ThermocoupleType": return one(code(c + "ThermocoupleTypeEnum", "VTEXDmmThermocoupleTypeK"));
		case "RefJunctionType": return one(code(c + "RefJunctionTypeEnum", "VTEXDmmRefJunctionTypeFixed"));
		case "FixedRefJunction": return one(23.0);
		case "ThermistorResistance": return one(number("Dmm$VTEXDmmThermistorResistanceEnum", "VTEXDmmThermistor10000"));
		case "ThermistorA": return one(1.129241e-3);
		case "ThermistorB": return one(2.341077e-4);
		case "ThermistorC": return one(8.775468e-8);
		case "RTDType": return one(code(c + "RtdTypeEnum", "VTEXDmmRtdTypePt385"));
		case "RTDResistance": return one(100.0);
		case "RTDAlpha": return one(0.00385);
		case "RTDBeta": return one(0.10863);
		case "RTDDelta": return one(1.4999);
		case "IsCJC": return one(Boolean.FALSE);
		case "TriggerSource": return one(code(c + "TriggerSourceEnum", "VTEXDmmTriggerSourceImmediate"));
		case "TriggerSlope": return one(code(c + "TriggerSlopeEnum", "VTEXDmmTriggerSlopePositive"));
		case "TriggerCount": return one(1);
		case "TriggerDelay": return one(number(c + "TriggerDelayEnum", "VTEXDmmTriggerDelayAutoDelayOn"));
		case "TriggerBuffered": return one(Boolean.FALSE);
		case "SampleSource": return one(code(c + "SampleTriggerEnum", "VTEXDmmSampleTriggerImmediate"));
		case "SampleSlope": return one(code(c + "SampleTriggerSlopeEnum", "VTEXDmmSampleTriggerSlopePositive"));
		case "SampleCount": return one(1);
		case "SampleDelay": return one(0.0);
		case "SampleInterval": return one(0.001);
		case "MeasComplete": return one(code(c + "MeasCompleteDestEnum", "VTEXDmmMeasCompleteDestNone"));
		case "SampleLimitDest": return one(code(c + "SampleLimitDestEnum", "VTEXDmmSampleLimitDestNone"));
		case "SampleHighLimit": return one(1.0e9f);
		case "SampleLowLimit": return one(-1.0e9f);
		case "DataType": return one(code(c + "DataTypeEnum", "VTEXDmmDataTypeDataAndTimestamp"));
		case "CalDate":
		case "CalDueDate": {
			Calendar now = Calendar.getInstance();
			if (key.equals("CalDueDate")) {
				now.add(Calendar.YEAR, 1);
			}
			return new Object[] {now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)};
		}
		case "CalData": return one(calDefault((Integer) args[2]));
		default: return null;
		}
	}

	/**
	 * Factory constants: gains 1, offsets 0, the AC DAC at mid scale, temperatures 23 deg C.
	 */
	private static float calDefault(int item) {
		Object e = byCode("DmmConstants$VTEXDmmCalibrationItemEnum", item);
		String name = (e == null) ? "" : ((Enum<?>) e).name();
		if (name.endsWith("Gain") || name.endsWith("K1") || name.endsWith("K2") || name.endsWith("K4")) {
			return 1.0f;
		} else if (name.endsWith("DACCompensation")) {
			return 8192.0f;
		} else if (name.endsWith("Temp")) {
			return 23.0f;
		} else if (name.endsWith("R10M")) {
			return 10.0e6f;
		}
		return 0.0f;
	}

	private static Object[] one(Object value) {
		return new Object[] {value};
	}

	/**
	 * @return a setting's single value: as set, else the default
	 */
	private Object value(Map<String, Object[]> from, String key) throws Fail {
		Object[] v = get(from, key, NONE, 1);
		return (v != null && v.length > 0) ? v[0] : 0;
	}

	private static int function(Map<String, Object[]> from) {
		Object[] v = from.get("Function");
		return (v != null && v[0] instanceof Integer) ? (Integer) v[0] : code(FUNCTION, "VTEXDmmFunctionDCVolts");
	}

	/**
	 * @return the function constant's name after "VTEXDmmFunction", e.g. "DCVolts"
	 */
	private static String functionName(Map<String, Object[]> from) {
		Object e = byCode(FUNCTION, function(from));
		return (e == null) ? "" : ((Enum<?>) e).name().replace("VTEXDmmFunction", "");
	}

	private static String defaultOption(String fn) {
		switch (fn) {
		case "DCVolts": return "VTEXDmmFunctionOptionDCExtProbeOff";
		case "ACVolts":
		case "ACCurrent": return "VTEXDmmFunctionOptionACFilterMedium";
		case "2WireRes":
		case "4WireRes": return "VTEXDmmFunctionOptionResTestCurrentHigh";
		case "Freq":
		case "Period": return "VTEXDmmFunctionOptionFreqMedium";
		default: return "VTEXDmmFunctionOptionNone";
		}
	}

	/**
	 * @return the prefix of the range constants of a function, or null when it has none
	 */
	private static String rangeFamily(String fn) {
		switch (fn) {
		case "DCVolts":
		case "ACVolts":
		case "DCCurrent":
		case "ACCurrent": return "VTEXDmm" + fn + "Range";
		case "2WireRes": return "VTEXDmm2WOhmsRange";
		case "4WireRes": return "VTEXDmm4WOhmsRange";
		case "Freq": return "VTEXDmmFrequencyMax";
		case "Period": return "VTEXDmmPeriodMax";
		default: return null;
		}
	}

	private static double defaultRange(String fn) {
		if (fn.equals("DCVolts")) {
			return number(RANGE, "VTEXDmmDCVoltsRange10V");
		} else if (fn.equals("Freq") || fn.equals("Period")) {
			return number(RANGE, rangeFamily(fn));
		}
		return number(RANGE, "VTEXDmmInternalAutoRangeOn");
	}

	private static boolean isAuto(double range) {
		for (Object o : constants(RANGE)) {
			if (((Enum<?>) o).name().startsWith("VTEXDmmInternalAutoRange") && Math.abs(number(o) - range) < 1e-9 * Math.max(1.0, Math.abs(range))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the range in use: the set one, or in auto mode the smallest range of the function
	 *         that holds the input
	 */
	private double actualRange(Map<String, Object[]> from) throws Fail {
		double range = (Double) value(from, "Range");
		String family = rangeFamily(functionName(from));
		if (!isAuto(range) || family == null) {
			return range;
		}
		double x = Math.abs(input(from));
		double best = Double.NaN;
		double largest = Double.NaN;
		for (Object o : constants(RANGE)) {
			if (((Enum<?>) o).name().startsWith(family)) {
				double r = number(o);
				if (Double.isNaN(largest) || r > largest) largest = r;
				if (r >= x && (Double.isNaN(best) || r < best)) best = r;
			}
		}
		return Double.isNaN(best) ? largest : best;
	}

	/**
	 * The simulated input in the function set: what the reference instruments' stand-in drives
	 * (its calibrator or function generator), else the value of Device.setInput.
	 */
	private static double input(Map<String, Object[]> from) {
		String[] names = {"DCVolts", "DCV", "ACVolts", "ACV", "DCCurrent", "DCI", "ACCurrent", "ACI",
				"2WireRes", "OHM", "4WireRes", "OHMF", "Freq", "FREQ", "Period", "PER"};
		String fn = functionName(from);
		for (int i = 0; i < names.length; i += 2) {
			double v = names[i].equals(fn) ? ReferenceInstruments.input(names[i + 1]) : Double.NaN;
			if (!Double.isNaN(v)) {
				return v;
			}
		}
		return Device.getInput();
	}

	/**
	 * A reading of the simulated input, with the math gain and offset and the limit flags (bit 0
	 * below the low limit, bit 1 above the high limit).
	 */
	private Reading measure(long millis) throws Fail {
		Reading r = new Reading();
		double x = input(values);
		r.value = x * (Double) value(values, "Gain") + (Double) value(values, "Offset");
		r.range = actualRange(values);
		r.function = function(values);
		r.option = (Integer) value(values, "FunctionOption");
		if (r.value < (Float) value(values, "SampleLowLimit")) r.limit |= 1;
		if (r.value > (Float) value(values, "SampleHighLimit")) r.limit |= 2;
		r.secs = (int) (millis / 1000);
		r.nsecs = (int) (millis % 1000) * 1000000;
		double fraction = x / frontEndGain(r.range, r.option) * lowFrequencyResponse();
		r.sig = ZERO_COUNT + (int) Math.round(fraction * (REF_COUNT - ZERO_COUNT));
		return r;
	}

	/**
	 * @return the simulated front end's gain in the function set and the given range and option;
	 *         the range itself in a function that has no gains
	 */
	private double frontEndGain(double range, int option) {
		String fn = functionName(values);
		if (fn.endsWith("WireRes") && range == 1e4 && option == code(OPTION, "VTEXDmmFunctionOptionResTestCurrentLow")) {
			return LOW_CURRENT_10K_GAIN;
		}
		double[] gains = FRONT_END_GAINS.get(fn.endsWith("WireRes") ? "Res" : fn);
		for (int i = 0; gains != null && i < gains.length; i += 2) {
			if (gains[i] == range) {
				return gains[i + 1];
			}
		}
		return (range > 0) ? range : Double.POSITIVE_INFINITY;
	}

	/**
	 * The simulated AC volts front end's response at the frequency the reference instruments drive,
	 * as ex.dmm.calibration.CalLfac's lf_error_sq models it: 1 / (c1(k1) c2(k4) c(k2)), without c(k2)
	 * while LowFreqACCalBypassK2 is set. 1 in other functions and with no known frequency.
	 */
	private double lowFrequencyResponse() throws Fail {
		double f = ReferenceInstruments.input("FREQ");
		if (!functionName(values).equals("ACVolts") || !(f > 0)) {
			return 1;
		}
		double c1 = Math.sqrt(K1 * K1 * f * f + 1) / (K1 * f);
		double c = Boolean.TRUE.equals(value(values, "LowFreqACCalBypassK2")) ? 1 : Math.sqrt(K2 * K2 * f * f + 1) / (K2 * f);
		double c2 = (16 + K4 * f * f) / (16 + K4 * f * f - 1);
		return 1 / (c1 * c2 * c);
	}

	private int samples() throws Fail {
		return Math.max(1, (Integer) value(values, "SampleCount"));
	}

	/**
	 * Takes readings into the FIFO, spaced by the sample interval, and wakes readers and eventWait.
	 */
	private void take(int count) throws Fail {
		long now = System.currentTimeMillis();
		double interval = Math.max(0.0, (Double) value(values, "SampleInterval"));
		for (int i = 0; i < count && fifo.size() < FIFO_SIZE; ++i) {
			fifo.add(measure(now + (long) (i * interval * 1000)));
		}
		++readings;
		notifyAll();
	}

	/**
	 * While a measurement awaits triggers, waits up to the timeout for count readings; then hands
	 * out what there is (at most count).
	 */
	private Object[] readFifo(boolean ex, int count, double timeout) throws Fail {
		long end = System.currentTimeMillis() + (long) (timeout * 1000);
		while (fifo.size() < count && armed > 0) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
		}
		int n = Math.min(Math.max(count, 0), Math.min(fifo.size(), ex ? MAX_READ_EX : MAX_READ));
		double[] data = new double[n];
		double[] ranges = new double[n];
		int[] functions = new int[n];
		byte[] limits = new byte[n];
		int[] options = new int[n];
		int[] secs = new int[n];
		int[] nsecs = new int[n];
		int[] sig = new int[n];
		int[] ref = new int[n];
		int[] zero = new int[n];
		for (int i = 0; i < n; ++i) {
			Reading r = fifo.poll();
			data[i] = r.value;
			ranges[i] = r.range;
			functions[i] = r.function;
			limits[i] = r.limit;
			options[i] = r.option;
			secs[i] = r.secs;
			nsecs[i] = r.nsecs;
			sig[i] = r.sig;
			ref[i] = REF_COUNT;
			zero[i] = ZERO_COUNT;
		}
		if (ex) {
			return new Object[] {n, data, ranges, functions, limits, options, secs, nsecs, sig, ref, zero, zero.clone()};
		}
		return new Object[] {n, data, secs, nsecs};
	}

	/**
	 * Waits until a reading newer than the last one this connection was told of, or the timeout.
	 *
	 * @return true when there is a new reading
	 */
	synchronized boolean awaitReading(Device.Conn conn, long millis) {
		Long seen = conn.seen.get(slot);
		if (seen == null) {
			seen = readings;
		}
		long end = System.currentTimeMillis() + millis;
		while (readings == seen) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
		}
		conn.seen.put(slot, readings);
		return readings != seen;
	}

	/**
	 * The input changed: that is a new reading for eventWait.
	 */
	synchronized void inputChanged() {
		++readings;
		notifyAll();
	}

	private Map<String, Object[]> configuration(String name) throws Fail {
		Map<String, Object[]> saved = configurations.get(name);
		if (saved == null) {
			throw new Fail(NO_CONFIGURATION);
		}
		return saved;
	}

	/**
	 * A saved configuration as the code parses it: enum settings as the enum's text.
	 */
	private JSONObject json(Map<String, Object[]> saved) throws Fail {
		JSONObject json = new JSONObject();
		String fn = functionName(saved);
		for (String[] p : PROPERTIES) {
			Object v = value(saved, p[1]);
			if (p[2] == null) {
				json.put(p[0], (v instanceof Float) ? Double.valueOf(v.toString()) : v);
				continue;
			}
			Object e;
			if (p[2].startsWith("#")) {
				String cls = p[2].substring(1);
				String family = p[1].equals("Range") ? rangeFamily(fn) : null;
				e = null;
				for (Object o : constants(cls)) {
					String name = ((Enum<?>) o).name();
					if (Math.abs(number(o) - ((Number) v).doubleValue()) < 1e-9 * Math.max(1.0, Math.abs(number(o)))
							&& (family == null || name.startsWith(family) || name.startsWith("VTEXDmmInternalAutoRange"))) {
						e = o;
						break;
					}
				}
			} else {
				e = byCode(p[2], (Integer) v);
			}
			json.put(p[0], (e == null) ? String.valueOf(v) : e.toString());
		}
		return json;
	}
}
