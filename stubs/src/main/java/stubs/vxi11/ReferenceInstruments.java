// Stand-in for the reference instruments used by DMM calibration (calibrator, external DMM, function generator, and the
// DC source the KH522 driver talks to), served over VXI-11 by CoreChannelServer. Each answers the commands its driver in
// ex.util.vxi11Instruments sends.
package stubs.vxi11;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The instruments on the gateway's GPIB bus, by address. Each runs the commands of a write, split at
 * ';', in order, and keeps the replies for reading until the next write. The calibrator (or the DC
 * source) and the function generator drive one input, wired to the external DMM and, through
 * {@link #input(String)}, to the DMM under calibration. All state is shared by every link and kept
 * until the JVM ends.
 */
public class ReferenceInstruments {

	public static final String ADDRESSES = "gpib0,1 calibrator, gpib0,2 external DMM, gpib0,3 function generator, gpib0,4 DC source";

	/**
	 * Date the stand-in's instruments report as their calibration date: the day it started.
	 */
	private static final String CAL_DATE = LocalDate.now().toString();
	/**
	 * Reading of the external DMM when its input is over range or, for resistance, open.
	 */
	private static final double OVERLOAD = 1e38;
	private static final Pattern NUMBER_UNIT = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*([A-Za-z]*)");

	private static final Map<Integer, Device> DEVICES = Map.of(1, new Calibrator(), 2, new ExternalDmm(), 3, new FunctionGenerator(),
			4, new DcSource());

	// calibrator output: unit "V", "A" or "OHM"; frequency 0 for DC; operate or standby
	private static String unit = "V";
	private static double value = 0;
	private static double frequency = 0;
	private static boolean operate = false;

	// function generator sine: amplitude peak to peak, frequency (0 until the first APPLY), offset
	private static double sineVpp = 0;
	private static double sineFrequency = 0;
	private static double sineOffset = 0;

	static Device device(int address) {
		return DEVICES.get(address);
	}

	/**
	 * What a meter at the shared input reads in a function, or NaN when nothing drives the input in
	 * that function. While the calibrator operates its output drives the input; otherwise the function
	 * generator's sine does, once it has been applied.
	 *
	 * @param function "DCV", "ACV" (rms), "DCI", "ACI" (rms), "OHM", "OHMF" (2- and 4-wire ohms), "FREQ"
	 *            (Hz) or "PER" (s)
	 */
	public static synchronized double input(String function) {
		if (operate) {
			String out = unit.equals("OHM") ? "OHM" : (frequency > 0 ? "AC" : "DC") + (unit.equals("A") ? "I" : "V");
			if (function.equals(out) || out.equals("OHM") && function.equals("OHMF")) {
				return value;
			}
			if (out.equals("ACV") && function.equals("FREQ")) {
				return frequency;
			}
			if (out.equals("ACV") && function.equals("PER")) {
				return 1 / frequency;
			}
			return Double.NaN;
		}
		// the calibrator driver sources zero current as "OUT 0A; STBY": the meter then reads 0 A
		if (unit.equals("A") && value == 0 && function.equals(frequency > 0 ? "ACI" : "DCI")) {
			return 0;
		}
		if (sineFrequency > 0) {
			switch (function) {
			case "ACV":
				return sineVpp / (2 * Math.sqrt(2));
			case "DCV":
				return sineOffset;
			case "FREQ":
				return sineFrequency;
			case "PER":
				return 1 / sineFrequency;
			}
		}
		return Double.NaN;
	}

	/**
	 * One instrument: runs commands, keeps the replies of the last write.
	 */
	abstract static class Device {
		private String output = "";

		/**
		 * Runs the ';'-separated commands of one write; the replies, joined by ';' and ended by a
		 * line feed, replace any not yet read.
		 */
		void write(String message) {
			synchronized (ReferenceInstruments.class) {
				List<String> replies = new ArrayList<>();
				for (String command : message.split(";")) {
					command = command.trim();
					if (command.length() > 0) {
						String[] words = command.split("\\s+", 2);
						String reply = command(words[0].toUpperCase(Locale.US), words.length > 1 ? words[1].trim() : "", command);
						if (reply != null) {
							replies.add(reply);
						}
					}
				}
				output = replies.isEmpty() ? "" : String.join(";", replies) + "\n";
			}
		}

		/**
		 * @return up to size bytes of the replies, or null when there are none
		 */
		String read(int size) {
			synchronized (ReferenceInstruments.class) {
				if (output.isEmpty()) {
					return null;
				}
				String data = output.substring(0, Math.min(size, output.length()));
				output = output.substring(data.length());
				return data;
			}
		}

		boolean hasOutput() {
			synchronized (ReferenceInstruments.class) {
				return !output.isEmpty();
			}
		}

		/**
		 * @param header first word, upper case
		 * @param arg the rest
		 * @param command the whole command
		 * @return the reply, or null for none
		 */
		abstract String command(String header, String arg, String command);
	}

	/**
	 * Calibrator answering as a 5700A with a 5725 boost amplifier. Its output is ideal and settles at
	 * once. Out-of-range settings and unknown commands leave their fault number (this stand-in's
	 * own) in a queue that FAULT? reads oldest first, 0 when empty; the output is then unchanged.
	 */
	static class Calibrator extends Device {
		private static final Map<Integer, String> FAULTS = Map.of(1300, "Output magnitude out of range", 1301,
				"Frequency out of range", 1302, "Unknown command");
		private final Deque<Integer> faults = new ArrayDeque<>();

		@Override
		String command(String header, String arg, String command) {
			switch (header) {
			case "*IDN?":
				return "FLUKE,5700A,5700001,1.0";
			case "*OPT?":
				return "\"5725 Attached\"";
			case "*OPC?":
				return "1";
			case "ISR?":
				// output settled
				return Integer.toString(0x1000);
			case "FAULT?":
				return Integer.toString(faults.isEmpty() ? 0 : faults.poll());
			case "EXPLAIN?":
				return FAULTS.getOrDefault(Integer.valueOf(arg), "No such fault");
			case "CAL_DATE?":
				return CAL_DATE;
			case "CAL_INTV?":
				return "90";
			case "OUT?":
				return String.format(Locale.US, "%.6E,%s,%.6E", value, unit, frequency);
			case "OUT":
				out(arg);
				return null;
			case "OPER":
				operate = true;
				return null;
			case "STBY":
				operate = false;
				return null;
			case "*RST":
				unit = "V";
				value = 0;
				frequency = 0;
				operate = false;
				return null;
			case "CUR_POST":
			case "RCOMP":
			case "EXTSENSE":
			case "BOOST":
				// the ideal output does not depend on terminals, lead compensation or sensing
				return null;
			default:
				faults.add(1302);
				return null;
			}
		}

		/**
		 * OUT magnitude unit[, frequency Hz]: V up to 1100 (AC 10 Hz to 1.2 MHz), A up to 11 (AC 10 Hz
		 * to 10 kHz), OHM 0 to 100e6 (DC only).
		 */
		private void out(String arg) {
			String[] parts = arg.split(",");
			Matcher m = NUMBER_UNIT.matcher(parts[0].trim());
			Matcher f = parts.length > 1 ? NUMBER_UNIT.matcher(parts[1].trim()) : null;
			if (!m.matches() || f != null && !f.matches()) {
				faults.add(1302);
				return;
			}
			String u = m.group(2).toUpperCase(Locale.US);
			double v = Double.parseDouble(m.group(1));
			double hz = f == null ? 0 : Double.parseDouble(f.group(1));
			double limit = u.equals("V") ? 1100 : u.equals("A") ? 11 : u.equals("OHM") ? 100e6 : -1;
			double maxHz = u.equals("V") ? 1.2e6 : u.equals("A") ? 10e3 : 0;
			if (limit < 0) {
				faults.add(1302);
			} else if (Math.abs(v) > limit || v < 0 && (hz > 0 || u.equals("OHM"))) {
				faults.add(1300);
			} else if (hz != 0 && (hz < 10 || hz > maxHz)) {
				faults.add(1301);
			} else {
				unit = u;
				value = v;
				frequency = hz;
			}
		}
	}

	/**
	 * External DMM answering as a 3458A: reads the shared input in its function. An undriven input
	 * reads 0, or overload for resistance; with a fixed range, more than 120% of it reads overload.
	 */
	static class ExternalDmm extends Device {
		private String function = "DCV";
		/**
		 * 0 for autorange
		 */
		private double range = 0;

		@Override
		String command(String header, String arg, String command) {
			switch (header) {
			case "ID?":
				return "HP3458A";
			case "REV?":
				return "1,1";
			case "CALSTR?":
				return "\"CAL " + CAL_DATE + "\"";
			case "RESET":
				function = "DCV";
				range = 0;
				return null;
			case "DCV":
			case "ACV":
			case "DCI":
			case "ACI":
			case "OHM":
			case "OHMF":
			case "FREQ":
			case "PER":
				function = header;
				range = 0;
				return null;
			case "RANGE":
				range = Double.parseDouble(arg);
				return null;
			case "TRIG":
				return String.format(Locale.US, "%+.9E", reading());
			default:
				// INBUF, END, AZERO, NPLC, NRDGS, SETACV, LFILTER: no effect on an ideal reading
				return null;
			}
		}

		private double reading() {
			double v = input(function);
			if (Double.isNaN(v)) {
				return function.startsWith("OHM") ? OVERLOAD : 0;
			}
			// for FREQ and PER the range is that of the input voltage
			if (range > 0 && Math.abs(v) > 1.2 * range && !function.equals("FREQ") && !function.equals("PER")) {
				return OVERLOAD;
			}
			return v;
		}
	}

	/**
	 * Function generator answering as a 33120A: APPLY:SIN frequency, amplitude (peak to peak), offset.
	 */
	static class FunctionGenerator extends Device {
		@Override
		String command(String header, String arg, String command) {
			switch (header) {
			case "*IDN?":
				return "HEWLETT-PACKARD,33120A,3312001,1.0";
			case "*OPC?":
				return "1";
			case "CAL:STR?":
				return "\"CAL " + CAL_DATE + "\"";
			case "APPLY:SIN":
				String[] values = arg.split(",");
				sineFrequency = Double.parseDouble(values[0].trim());
				sineVpp = Double.parseDouble(values[1].trim());
				sineOffset = Double.parseDouble(values[2].trim());
				return null;
			default:
				return null;
			}
		}
	}

	/**
	 * DC voltage source driven as the KH522 driver does: a setting is a sign, six digits ("J" for
	 * ten) from 10^-2, 10^0 or 10^1 down, and that range digit (0, 1 or 2); eight zeros is 0 V. It
	 * is always operating.
	 */
	static class DcSource extends Device {
		private static final int[] START_POWER = { -2, 0, 1 };

		@Override
		String command(String header, String arg, String command) {
			if (command.equals("*IDN?")) {
				// the driver takes a reply starting "*IDN" as this source
				return "*IDN";
			}
			double v = 0;
			if (command.matches("[+-][0-9J]{6}[012]")) {
				int startPower = START_POWER[command.charAt(7) - '0'];
				for (int i = 0; i < 6; i++) {
					char d = command.charAt(1 + i);
					v += (d == 'J' ? 10 : d - '0') * Math.pow(10, startPower - i);
				}
				if (command.charAt(0) == '-') {
					v = -v;
				}
			} else if (!command.equals("00000000")) {
				return null;
			}
			unit = "V";
			value = v;
			frequency = 0;
			operate = true;
			return null;
		}
	}
}
