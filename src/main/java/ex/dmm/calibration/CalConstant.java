/*
 * Holds one DMM calibration constant, keyed by function, option, item and range, with either a
 * float value or a year/month/day date, inclusive min/max bounds and three counts. get sends
 * getReq and getResp to the client's slot and decodes the filled response through set(Operation).
 * apply writes the fields back through DmmCore. verify and cells test the value against the
 * bounds, and the CSV helpers render rows using names from lazily built enum maps. Date and
 * due-date items use the date fields and their own requests; every other item uses the float
 * value.
 */
package ex.dmm.calibration;

import static ex.Client.opCreate;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum.*;
import static ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum.*;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

import ex.Client;
import ex.Client.Operation;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.spec.Dmm;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;

import java.io.IOException;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Map;

public class CalConstant {
	public VTEXDmmCalibrationFunctionEnum function;
	public VTEXDmmCalibrationFunctionOptionEnum option;
	public VTEXDmmCalibrationItemEnum item;
	/**
	 * Sent as the last argument of the data request and shown by formatRange with an engineering
	 * prefix.
	 */
	public double range;
	/**
	 * Only meaningful for items other than Date and DueDate.
	 */
	public float value;
	/**
	 * min and max are inclusive: verify and the Pass/Fail cell fail only when value is below min
	 * or above max.
	 */
	public double min;
	public double max;
	/**
	 * The three counts stay 0 under the seven-argument constructors and are reset to 0 by
	 * set(float).
	 */
	public int sigCnt;
	public int refCnt;
	public int zeroCnt;

	/**
	 * Filled only by set(Calendar); month is 1-based.
	 */
	public int year;
	public int month;
	public int day;

	/**
	 * Each map stays null until its getter first runs, then is reused by this instance.
	 */
	private Map<VTEXDmmCalibrationFunctionEnum, String> functionNames = null;
	private Map<VTEXDmmCalibrationFunctionOptionEnum, String> optionNames = null;
	private Map<VTEXDmmCalibrationItemEnum, String> itemNames = null;

	/**
	 * Column order matches cells(true), while csvHeadNoCheck matches cells(false).
	 */
	public static final String csvHeadCheck =
		"Function, Option, Item, Range, Min, Max, Value, Pass/Fail, refCnt, sigCnt, zeroCnt\n";
	public static final String csvHeadNoCheck =
		"Function, Option, Item, Range, Value, refCnt, sigCnt, zeroCnt\n";

	/**
	 * Enum constants not put here get null from the map, which csvRow prints as "null".
	 */
	public Map<VTEXDmmCalibrationFunctionEnum, String> getFunctionNames() {
		if(functionNames == null) {
			functionNames = new EnumMap<VTEXDmmCalibrationFunctionEnum, String>(VTEXDmmCalibrationFunctionEnum.class);
			functionNames.put(VTEXDmmCalibrationFunctionGMUX, "GMUX");
			functionNames.put(VTEXDmmCalibrationFunctionDCVolts, "DC Voltage");
			functionNames.put(VTEXDmmCalibrationFunctionDCCurrent, "DC Current");
			functionNames.put(VTEXDmmCalibrationFunction2WireRes, "2 Wire Resistance");
			functionNames.put(VTEXDmmCalibrationFunction4WireRes, "4 Wire Resistance");
			functionNames.put(VTEXDmmCalibrationFunctionACFilter, "AC Filter");
			functionNames.put(VTEXDmmCalibrationFunctionACVolts, "AC Voltage");
			functionNames.put(VTEXDmmCalibrationFunctionACCurrent, "AC Current");
			functionNames.put(VTEXDmmCalibrationFunctionInfo, "Information");
		}
		return functionNames;
	}

	public Map<VTEXDmmCalibrationFunctionOptionEnum, String> getOptionNames() {
		if(optionNames == null) {
			optionNames = new EnumMap<VTEXDmmCalibrationFunctionOptionEnum, String>(VTEXDmmCalibrationFunctionOptionEnum.class);
			optionNames.put(VTEXDmmCalibrationFunctionOptionNoProbe, "No Probe");
			optionNames.put(VTEXDmmCalibrationFunctionOptionExternalProbe, "External Probe");
			optionNames.put(VTEXDmmCalibrationFunctionOptionLowTestCurrent, "Low Test Current");
			optionNames.put(VTEXDmmCalibrationFunctionOptionHighTestCurrent, "High Test Current");
			optionNames.put(VTEXDmmCalibrationFunctionOptionSlowFilter, "Slow Filter");
			optionNames.put(VTEXDmmCalibrationFunctionOptionMediumFilter, "Medium Filter");
			optionNames.put(VTEXDmmCalibrationFunctionOptionFastFilter, "Fast Filter");
			optionNames.put(VTEXDmmCalibrationFunctionOptionNone, "No Option");
		}
		return optionNames;
	}

	public Map<VTEXDmmCalibrationItemEnum, String> getItemNames() {
		if(itemNames == null) {
			itemNames = new EnumMap<VTEXDmmCalibrationItemEnum, String>(VTEXDmmCalibrationItemEnum.class);
			itemNames.put(VTEXDmmCalibrationItemGain, "Gain");
			itemNames.put(VTEXDmmCalibrationItemPositiveGain, "Positive Gain");
			itemNames.put(VTEXDmmCalibrationItemNegativeGain, "Negative Gain");
			itemNames.put(VTEXDmmCalibrationItemOffset, "Offset");
			itemNames.put(VTEXDmmCalibrationItemDACCompensation, "DAC Compensation");
			itemNames.put(VTEXDmmCalibrationItemR10M, "R10M");
			itemNames.put(VTEXDmmCalibrationItemISRC, "ISRC");
			itemNames.put(VTEXDmmCalibrationItemK1, "K1");
			itemNames.put(VTEXDmmCalibrationItemK2, "K2");
			itemNames.put(VTEXDmmCalibrationItemK4, "K4");
			itemNames.put(VTEXDmmCalibrationItemInternalTemp, "Internal Temperature");
			itemNames.put(VTEXDmmCalibrationItemExternalTemp, "External Temperature");
			itemNames.put(VTEXDmmCalibrationItemDate, "Date");
			itemNames.put(VTEXDmmCalibrationItemDueDate, "Due Date");
			itemNames.put(VTEXDmmCalibrationItemNoItem, "No Item");
		}
		return itemNames;
	}

	/**
	 * The counts and the date fields stay 0.
	 */
	public CalConstant(VTEXDmmCalibrationFunctionEnum f, VTEXDmmCalibrationFunctionOptionEnum o, VTEXDmmCalibrationItemEnum i, double r, float v,
			double min, double max) {
		function = f;
		option = o;
		item = i;
		range = r;
		value = v;
		this.min = min;
		this.max = max;
	}

	public CalConstant(VTEXDmmCalibrationFunctionEnum f, VTEXDmmCalibrationFunctionOptionEnum o, VTEXDmmCalibrationItemEnum i, double r, float v,
			double min, double max, int sigCnt, int refCnt, int zeroCnt) {
		this(f, o, i, r, v, min, max);
		this.sigCnt = sigCnt;
		this.refCnt = refCnt;
		this.zeroCnt = zeroCnt;
	}

	/**
	 * Throws unless item is Date or DueDate, because set(Calendar) enforces that; value stays 0.
	 */
	public CalConstant(VTEXDmmCalibrationFunctionEnum f, VTEXDmmCalibrationFunctionOptionEnum o, VTEXDmmCalibrationItemEnum i, double r, Calendar date,
			double min, double max) throws Exception {
		function = f;
		option = o;
		item = i;
		range = r;
		this.min = min;
		this.max = max;
		set(date);
	}

	public void set(float v) {
		set(v, 0, 0, 0);
	}

	/**
	 * The argument order is ref, sig, zero, unlike the constructor, which takes sigCnt, refCnt,
	 * zeroCnt.
	 */
	public void set(float v, int ref, int sig, int zero) {
		value = v;
		refCnt = ref;
		sigCnt = sig;
		zeroCnt = zero;
	}

	/**
	 * A GregorianCalendar built with month index 2 reports MONTH 2, so it is stored as month 3.
	 */
	public void set(Calendar date) throws Exception {
		if(item != VTEXDmmCalibrationItemDate && item != VTEXDmmCalibrationItemDueDate) {
			throw new Exception("A date value is only valid for date and due date items.");
		}
		year = date.get(YEAR);
		month = date.get(MONTH) + 1;
		day = date.get(DAY_OF_MONTH);
	}

	/**
	 * Date items need no arguments; other items send the integer codes of function, option and
	 * item plus range.
	 */
	public Operation getReq() {
		switch(item) {
		case VTEXDmmCalibrationItemDate:
			return opCreate(Dmm.Req.dmmGetCalDate);
		case VTEXDmmCalibrationItemDueDate:
			return opCreate(Dmm.Req.dmmGetCalDueDate);
		default:
			return opCreate(Dmm.Req.dmmGetCalData, function.intValue(), option.intValue(), item.intValue(), range);
		}
	}

	/**
	 * The template must match getReq's branch so that set(Operation) finds the arguments it casts.
	 */
	public Operation getResp() {
		switch(item) {
		case VTEXDmmCalibrationItemDate:
			return opCreate(Dmm.Resp.dmmGetCalDate);
		case VTEXDmmCalibrationItemDueDate:
			return opCreate(Dmm.Resp.dmmGetCalDueDate);
		default:
			return opCreate(Dmm.Resp.dmmGetCalData);
		}
	}

	/**
	 * The response comes from this.item, and opSendRecv fills resp before it is decoded into the
	 * fields.
	 */
	public void get(Sfp sfpCalls, VTEXDmmCalibrationItemEnum i) throws Exception {
		Operation resp = getResp();
		sfpCalls.getConnectedClient().opSendRecv(sfpCalls.getSlot(), new Operation[] { getReq() }, new Operation[] { resp });
		set(resp);
	}

	/**
	 * For dates, arguments 1 to 3 are year, 1-based month and day; the month is reduced by one for
	 * GregorianCalendar and set(Calendar) adds it back, so 12 stays 12. Other items read a Float
	 * at argument 1 and clear the counts.
	 */
	public void set(Operation resp) throws Exception {
		switch(item) {
		case VTEXDmmCalibrationItemDate:
			set(new GregorianCalendar((Integer) resp.getArg(1), ((Integer) resp.getArg(2)) - 1, (Integer) resp.getArg(3)));
			break;
		case VTEXDmmCalibrationItemDueDate:
			set(new GregorianCalendar((Integer) resp.getArg(1), ((Integer) resp.getArg(2)) - 1, (Integer) resp.getArg(3)));
			break;
		default:
			set(((Float) resp.getArg(1)).floatValue());
		}
	}

	/**
	 * Sends the date fields for date items and value for the rest, so get or set must run first.
	 */
	public void apply(Sfp sfpCalls) throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		switch(item) {
		case VTEXDmmCalibrationItemDate:
			DmmCore.setCalibrationDate(client, slot, year, month, day);
			break;
		case VTEXDmmCalibrationItemDueDate:
			DmmCore.setCalibrationDueDate(client, slot, year, month, day);
			break;
		default:
			DmmCore.setCalibrationData(client, slot, function, option, item, range, value);
		}
	}

	/**
	 * With min 1.0 and max 1.5, a value of 1.5 passes and 1.6 throws.
	 */
	public void verify() throws CalToleranceException {
		if(value < min || value > max) throw new CalToleranceException(this);
	}

	@SuppressWarnings("unused")
	public class CalToleranceException extends Exception {
		private static final long serialVersionUID = -1L;

		CalConstant constant;

		public CalToleranceException(CalConstant c) {
			// Prints the item, function, range and option names, then the value and bounds with
			// six decimals.
			super(String.format("%s (function %s, range %f, option %s) %.6f is not in range %.6f - %.6f",
					getItemNames().get(c.item), getFunctionNames().get(c.function), c.range, getOptionNames().get(c.option), c.value, c.min, c.max));
			constant = c;
		}
	}

	public static String csvHead(boolean check) {
		if(check) return csvHeadCheck;
		else return csvHeadNoCheck;
	}

	/**
	 * Each cell, including the last, is followed by ", ", so a row ends in ", \n" where the header
	 * ends in "\n".
	 */
	public String csvRow(boolean check) {
		String row = "";
		for(String c : cells(check)) row += c + ", ";
		return row + "\n";
	}

	/**
	 * Range 0.1 for DC Voltage becomes 100 at order -3, giving "100mV". A 2 Wire Resistance range
	 * of 1e7 becomes 10 at order 6, giving "10MOhm".
	 */
	private String formatRange() {
		String units = "";
		int order = 0;
		double r = range;

		switch(function) {
		case VTEXDmmCalibrationFunctionDCVolts:
		case VTEXDmmCalibrationFunctionACVolts:
			units = "V";
			break;
		case VTEXDmmCalibrationFunctionDCCurrent:
		case VTEXDmmCalibrationFunctionACCurrent:
			units = "A";
			break;
		case VTEXDmmCalibrationFunction2WireRes:
		case VTEXDmmCalibrationFunction4WireRes:
			units = "Ohm";
			break;
		default:
			units = "";
		}

		// Scale the range into [1, 1000) and track the engineering exponent
		while(r < 1 && r > 0) {
			order -= 3;
			r *= 1000;
		}

		// A zero or negative range passes both loops unchanged and keeps order 0.
		while(r >= 1000) {
			order += 3;
			r /= 1000;
		}

		// Other orders get no prefix: a range of 1e-9 reaches order -9 and prints as "1V".
		switch(order) {
		case -6:
			units = "u" + units;
			break;
		case -3:
			units = "m" + units;
			break;
		case 3:
			units = "k" + units;
			break;
		case 6:
			units = "M" + units;
			break;
		default:
		}
		// %.0f rounds, so a scaled 1.5 prints as "2".
		return String.format("%.0f%s", r, units);
	}

	/**
	 * DAC compensation is cast to int, which truncates toward zero. Dates print unpadded
	 * year-month-day. Every other value uses eight fraction digits in scientific form, so 1.5
	 * becomes "1.50000000e+00".
	 */
	private String formatValue() {
		String valStr;
		switch(item) {
		case VTEXDmmCalibrationItemDACCompensation:
			valStr = String.format("%d", (int) value);
			break;
		case VTEXDmmCalibrationItemDate:
		case VTEXDmmCalibrationItemDueDate:
			try {
				valStr = String.format("%d-%d-%d", year, month, day);
			} catch(Exception e) {
				valStr = String.format("Unparseable date value 0x%08x", Float.floatToIntBits(value));
			}
			break;
		default:
			valStr = String.format("%.08e", value);
		}
		return valStr;
	}

	/**
	 * With check set, min and max get three fraction digits, and Pass/Fail uses the same inclusive
	 * test as verify without throwing.
	 */
	public String[] cells(boolean check) {
		if(check) return new String[] { getFunctionNames().get(function), getOptionNames().get(option), getItemNames().get(item), formatRange(),
				String.format("%.03e", min), String.format("%.03e", max), formatValue(), (value >= min && value <= max ? "Pass" : "Fail"),
				String.format("%d", refCnt), String.format("%d", sigCnt), String.format("%d", zeroCnt) };
		else return new String[] { getFunctionNames().get(function), getOptionNames().get(option), getItemNames().get(item), formatRange(),
				formatValue(), String.format("%d", refCnt), String.format("%d", sigCnt), String.format("%d", zeroCnt) };
	}
}
