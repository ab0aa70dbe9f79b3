/*
 * Keeps the DMM calibration constants in static tables, one per measurement function and, for five
 * functions, one per hardware revision, and moves their values between this program and the
 * instrument. init() points five static aliases at the tables for DmmCore.hwrev. getAllConstants()
 * then joins every table into one cached list that callers handle as a whole. Values reach an
 * entry through the set overloads after a lookup by key, or from the device through get(), which
 * batches one request per entry. apply() hands entries to the device one at a time, verify() runs
 * each entry's own check, and report() and reportCells() render the entries for output.
 */
package ex.dmm.calibration;

import ex.Client.Operation;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.dmm.calibration.CalConstant.CalToleranceException;
import ex.spec.Dmm.VTEXDmmHardwareRevisionEnum;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmCalibrationItemEnum;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * A list of calibration constants keyed by function, option, item and range. Arrays share
 * CalConstant objects rather than copying them, so a value set through one array shows in every
 * array that holds the same entry. apply, verify, report, reportCells and get all walk the entries
 * in the order they were added.
 */
public class CalConstantArray {
	/**
	 * Starts null but is replaced in every constructor, so it is never null on a constructed
	 * instance. Each instance owns its own Vector even when the CalConstant objects in it are
	 * shared. Vector locks each single call, but the for-each loops in this class walk the list
	 * without holding that lock. No thread may add entries while another thread runs find, apply,
	 * verify, report or get on the same instance, or the walk throws
	 * ConcurrentModificationException.
	 */
	private Vector<CalConstant> constants = null;
	
	/**
	 * Copies the references out of consts in order. Later changes to the consts array itself do
	 * not reach this list, but changes to the CalConstant objects do. An empty array gives an
	 * empty list, on which find always throws.
	 */
	public CalConstantArray(CalConstant[] consts) {
		// A new Vector is created for each instance, so adding to one array never changes the
		// length of another. This is why the cached full list and the individual tables can hold
		// the same objects and still differ in size.
		constants = new Vector<CalConstant>();
		// A null consts array throws NullPointerException here, before any entry is added. A null
		// element is stored as is and only fails later: find, apply, verify, report and get all
		// dereference each entry, so a null at index 3 throws when the walk reaches index 3.
		for(CalConstant c : consts)
			constants.add(c);
	}
	
	/**
	 * Appends other's entries after the existing ones, sharing the same objects rather than
	 * copying them. Passing this array itself would add to the Vector while iterating it and throw
	 * ConcurrentModificationException. A null other throws NullPointerException.
	 */
	public void extend(CalConstantArray other) {
		// The references are copied at the time of the call. Entries added to other afterwards do
		// not follow into this array, and entries added here do not reach other. Extending twice
		// with the same table puts each of its objects in the list twice. For example, two extends
		// with temperatureConstants give four entries, and get would then request and overwrite
		// each temperature entry twice.
		for(CalConstant c : other.constants)
			constants.add(c);
	}
	
	/**
	 * There is no duplicate check. A second entry with the same key is kept in the list, but find
	 * never returns it because find stops at the first match.
	 */
	public void add(CalConstant c) {
		// The entry goes to the end of the list, so it is the last one apply, verify, report and
		// get handle. A null c is accepted here and only fails when a later walk reaches it.
		// Adding to one of the static tables after getAllConstants has built its cache does not
		// reach the cached list, because that list holds its own copy of the references.
		constants.add(c);
	}
	
	/**
	 * Linear search that returns the first entry whose four keys all match. Enums are compared by
	 * identity and range by exact double equality. The range should therefore come from the same
	 * doubleValue() call used in the tables; a computed value can miss, for example 0.1 * 3 is not
	 * equal to 0.3. Info items use range 0.0, and the ACFilter items use 1.0, 2.0 and 4.0 as keys.
	 */
	public CalConstant find(
			VTEXDmmCalibrationFunctionEnum function,
			VTEXDmmCalibrationFunctionOptionEnum option,
			VTEXDmmCalibrationItemEnum item,
			double range)
		throws Exception {
		// The cost grows with the list length and position. A key that sits last in the full RevA
		// list is found after 105 comparisons, and one on RevB after 125. Two edge cases follow
		// from double equality. A NaN range never matches, because NaN == NaN is false, so such a
		// lookup always throws. A range of -0.0 matches the info entries keyed 0.0, because -0.0
		// == 0.0 is true. A K4 lookup with option None also throws, because every K4 entry carries
		// Slow, Medium or Fast.
		for(CalConstant c : constants)
			if(function == c.function && option == c.option && item == c.item && range == c.range)
				return c;
		// Reached when no entry matches, and always reached on an empty list. The message does not
		// name the key, so a caller that only logs it cannot tell which constant was missing. The
		// key sets differ between revisions: the 10 Ohm and 100 MOhm ranges exist only in
		// ohmConstantsRevB, and R10M and ISRC exist only in ohmConstantsRevA. A lookup that works
		// on one revision can therefore throw here on the other.
		throw new Exception("No such cal constant");
	}
	
	/**
	 * Looks up the entry of this array that has c's four keys and copies c's date (for the date and
	 * due date items) or c.value into it; c itself need not belong to this array. ref, sig and zero
	 * are not passed on. A missing key is printed to standard output and swallowed, so the caller
	 * cannot tell whether anything changed.
	 */
	public void set(CalConstant c) {
		// The try covers the key test on the next line as well. So set(null) fails with a
		// NullPointerException on c.item inside the try, which is printed and swallowed like a
		// missing key, and the method returns normally.
		try {
			// Only the date and due date items take the calendar branch. Every other item,
			// including the temperature info items that share range 0.0, goes through the float
			// overload. c.month is treated as one-based and converted to the zero-based month
			// GregorianCalendar expects, so month 3 becomes 2, which is March. The three-argument
			// constructor leaves the time of day at midnight and is lenient. A month of 13 becomes
			// 12 and rolls into January of the next year, and day 0 becomes the last day of the
			// month before.
			if (c.item == VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate || c.item == VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate)
				set(c.function, c.option, c.item, c.range, new GregorianCalendar(c.year, c.month - 1, c.day));
			else
				set(c.function, c.option, c.item, c.range, c.value);
		} catch(Exception e) {
			// toString gives the exception class and its message, for example java.lang.Exception:
			// No such cal constant. This goes to standard output, not standard error or a logger.
			// The printed text carries neither the key that was searched nor the value that was
			// dropped.
			System.out.println(e.toString());
		}
	}
	
	/**
	 * The value arrives as a float, so a double computed by the caller must be narrowed first.
	 * That narrowing can change it: 0.1 as a float is about 0.100000001. Only value is forwarded
	 * here. The entry's own set(float) decides what happens to any ref, sig or zero it already
	 * holds. This overload, like the others, does not check the item, so any key that find
	 * resolves accepts a plain value.
	 */
	public void set(
			VTEXDmmCalibrationFunctionEnum function,
			VTEXDmmCalibrationFunctionOptionEnum option,
			VTEXDmmCalibrationItemEnum item,
			double range,
			float value
		) throws Exception {
		// find throws before anything is set, so a missing key leaves every entry unchanged.
		find(function, option, item, range).set(value);
	}
	
	/**
	 * Same lookup as the value-only form; value, ref, sig and zero are forwarded together to the
	 * matching entry, and a missing key throws before any of them is applied.
	 */
	public void set(
			VTEXDmmCalibrationFunctionEnum function,
			VTEXDmmCalibrationFunctionOptionEnum option,
			VTEXDmmCalibrationItemEnum item,
			double range,
			float value,
			int ref,
			int sig,
			int zero
		) throws Exception {
		// All four arguments go to the entry in one call after a single lookup. ref, sig and zero
		// are all int, so swapping two of them at a call site compiles and silently stores them in
		// the wrong order. set(CalConstant) never reaches this overload, so these three values
		// only reach an entry through a direct call here or through get().
		find(function, option, item, range).set(value, ref, sig, zero);
	}
	
	/**
	 * Same lookup; the date goes to the matching entry, and a missing key throws without changing
	 * anything.
	 */
	public void set(
			VTEXDmmCalibrationFunctionEnum function,
			VTEXDmmCalibrationFunctionOptionEnum option,
			VTEXDmmCalibrationItemEnum item,
			double range,
			Calendar date)
		throws Exception {
		// This overload does not check the item either. A Calendar given for a gain or offset key
		// is passed to that entry just as it would be for a date key. set(CalConstant) is the only
		// method in this class that chooses between the date and value forms by item. A direct
		// caller picks the time of day and the time zone of the Calendar they pass, where
		// set(CalConstant) always builds local midnight.
		find(function, option, item, range).set(date);
	}
	
	/**
	 * Entries are applied one at a time in list order. An IOException stops the loop part way,
	 * leaving earlier entries applied and later ones not, so a retry repeats the entries already
	 * applied.
	 */
	public void apply(Sfp sfpCalls) throws IOException {
		// Each entry is handed the same Sfp in turn, with no batching here, unlike get(). An empty
		// list sends nothing and returns at once. A RuntimeException thrown by one entry's apply
		// also ends the loop and leaves the same partly applied state as an IOException. On the
		// full list the temperature and date entries come first, so they are handed over before
		// any gain or offset.
		for(CalConstant c : constants)
			c.apply(sfpCalls);
	}
	
	/**
	 * Stops at the first entry that throws CalToleranceException. Entries after it are not
	 * checked, so one failure can hide others.
	 */
	public void verify() throws CalToleranceException {
		// An empty list returns normally, so a passing verify() on an empty array says nothing
		// about any value. In the full list the entries are checked in getAllConstants order. For
		// example, an external temperature outside 18.0 to 28.0 stops the walk at index 1, before
		// any ACFilter, gain or offset entry is checked.
		for(CalConstant c : constants)
			c.verify();
	}
	
	/**
	 * The header and every row receive the same check flag, so their columns agree. An empty list
	 * yields the header alone.
	 */
	public String report(boolean check) {
		// No separator is added between the header and the rows or between rows. Any line breaks
		// in the output must already be part of the strings csvHead and csvRow return. Each +=
		// builds a new String from the text so far plus one row, so the work grows with the square
		// of the report length. For 105 or 125 rows this stays small.
		String report = CalConstant.csvHead(check);
		// The rows follow list order, so on the full list the temperature rows come first and the
		// resistance rows come last. That matches reportCells() row for row, because both walk the
		// same Vector in the same order.
		for(CalConstant c : constants)
			report += c.csvRow(check);
		// The result always begins with the header, even when the list is empty. A caller that
		// counts lines or rows must allow for it.
		return report;
	}
	
	/**
	 * One row per entry, in list order, and each row is the array returned by cells(check). An
	 * empty list gives a zero-length outer array.
	 */
	public String[][] reportCells(boolean check) {
		// The outer length is fixed here from the list size at this moment: 105 rows for the full
		// RevA list and 125 for RevB. The nine-element rows allocated here are each replaced in
		// the loop below. The final width of row i is therefore the length of the array cells
		// returns for entry i, not 9.
		String report[][] = new String[constants.size()][9];
		// Row i always describes list entry i, the same pairing get() relies on. The bound is read
		// again on each pass, so the list must not change size while this runs. A shrink would
		// leave trailing null rows, and a growth would index past the outer array.
		for(int i = 0; i < constants.size(); i++)
			report[i] = constants.get(i).cells(check);
		// The rows are the arrays cells produced, placed without copying here. A caller that edits
		// a row edits that array and not the entry.
		return report;
	}
	
	/**
	 * Reads every entry from the device in one exchange, then overwrites each entry from its own
	 * response.
	 */
	public void get(Sfp sfpCalls) throws Exception {
		// Sized from the current list: 105 requests for the full RevA list and 125 for RevB. With
		// an empty list both arrays are zero-length, and opSendRecv is still called with them.
		Operation reqs[] = new Operation[constants.size()];
		// A parallel array of the same length as reqs. Each slot is filled before the exchange so
		// opSendRecv has one response object per request.
		Operation resps[] = new Operation[constants.size()];
		// reqs[i] and resps[i] must belong to the same entry, because the copy-back loop pairs
		// them by index alone.
		for(int i = 0; i < constants.size(); i++) {
			// getReq is called once per entry per get(). The request for entry i goes into slot i,
			// so on the full list reqs[0] belongs to the internal temperature entry and reqs[2] to
			// the date entry.
			reqs[i] = constants.get(i).getReq();
			// The response object obtained here is the one given to opSendRecv. After the
			// exchange, that same object is given back to the entry that produced it, through
			// set(Operation) at the same index.
			resps[i] = constants.get(i).getResp();
		}
		// One batched round trip for the whole list on this slot. If it throws, the copy-back loop
		// is never reached and no entry is updated, so all values stay as they were.
		sfpCalls.getConnectedClient().opSendRecv(sfpCalls.getSlot(), reqs, resps);
		// Each response is stored into the entry at the same index. Reordering the list between
		// building the arrays and this loop would hand responses to the wrong constants.
		for(int i = 0; i < constants.size(); i++)
			constants.get(i).set(resps[i]);
	}
	
	// The actual cal constants
	public static CalConstantArray temperatureConstants = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemInternalTemp,
				0.0,
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemExternalTemp,
				0.0,
				0.0f,
				18.0,
				28.0),
	});
	
	/**
	 * Each table entry is built from function, option, item, range key, starting value, and a
	 * low/high pair. Entries whose pair is negative and positive infinity put no limit on the
	 * value. In the temperature table above, only the external temperature is bounded, to 18.0
	 * through 28.0.
	 */
	public static CalConstantArray dateConstants = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDate,
				0.0,
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionInfo,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDueDate,
				0.0,
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
	});
	
	/**
	 * Range keys 1.0, 2.0 and 4.0 go with items K1, K2 and K4. The three K4 entries share range
	 * 4.0 and differ only by filter option, so find needs the option to tell them apart. Every
	 * entry here starts at 1e6f, where the other tables start at 0.0f. The windows are K1 0.5 to
	 * 2.0, K2 1.1 to 1.5, and K4 0.3 to 0.6 for all three filters.
	 */
	public static CalConstantArray lfacConstants = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK1,
				1.0,
				1e6f,
				0.5,
				2.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK2,
				2.0,
				1e6f,
				1.1,
				1.5),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionSlowFilter,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4,
				4.0,
				1e6f,
				0.3,
				0.6),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionMediumFilter,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4,
				4.0,
				1e6f,
				0.3,
				0.6),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACFilter,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionFastFilter,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemK4,
				4.0,
				1e6f,
				0.3,
				0.6),
	});
	
	/**
	 * Each range has a positive gain, a negative gain and an offset, first for the external probe
	 * option and then for no probe. Both options use identical windows, and positive and negative
	 * gain always share one window. Gain windows are 6.95 ± 0.30 scaled by powers of ten: 6.65 to
	 * 7.25 on 100 mV and 10 V, 0.665 to 0.725 on 1 V, 66.5 to 72.5 on 100 V, and 665 to 725 on 300
	 * V. Offsets are ±0.00003 up to 10 V and ±0.003 on 100 V and 300 V.
	 */
	public static CalConstantArray dcvConstantsRevA = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				0.665,
				0.725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				0.665,
				0.725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				66.5,
				72.5),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				66.5,
				72.5),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				-0.003,
				0.003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				665.0,
				725.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				665.0,
				725.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				-0.003,
				0.003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				0.665,
				0.725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				0.665,
				0.725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				66.5,
				72.5),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				66.5,
				72.5),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				-0.003,
				0.003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				665.0,
				725.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				665.0,
				725.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				-0.003,
				0.003),
	});
	
	/**
	 * Each range has a positive gain, a negative gain and an offset, all with option None. Gain
	 * windows are 0.097 to 0.107 on 1 mA, 1.6 to 1.8 on 10 mA, 0.16 to 0.18 on 100 mA, 66.5 to
	 * 72.5 on 1 A, and 6.65 to 7.25 on 3 A, so they do not grow steadily with range. Offsets widen
	 * tenfold in steps: ±0.000001 on 1 mA, ±0.00001 on 10 mA and 100 mA, and ±0.0001 on 1 A and 3
	 * A.
	 */
	public static CalConstantArray dciConstantsRevA = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA.doubleValue(),
				0.0f,
				0.097,
				0.107),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA.doubleValue(),
				0.0f,
				0.097,
				0.107),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA.doubleValue(),
				0.0f,
				-0.000001,
				0.000001),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA.doubleValue(),
				0.0f,
				1.6,
				1.8),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA.doubleValue(),
				0.0f,
				1.6,
				1.8),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA.doubleValue(),
				0.0f,
				-0.00001,
				0.00001),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange100mA.doubleValue(),
				0.0f,
				0.16,
				0.18),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange100mA.doubleValue(),
				0.0f,
				0.16,
				0.18),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange100mA.doubleValue(),
				0.0f,
				-0.00001,
				0.00001),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A.doubleValue(),
				0.0f,
				66.5,
				72.5),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A.doubleValue(),
				0.0f,
				66.5,
				72.5),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A.doubleValue(),
				0.0f,
				-0.0001,
				0.0001),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A.doubleValue(),
				0.0f,
				-0.0001,
				0.0001),
	});
	
	/**
	 * This table has no revision split, so getAllConstants includes it whichever tables init
	 * picked. All five AC volts ranges share one window, 1000 to 16383, unlike the gain windows,
	 * which scale with range.
	 */
	public static CalConstantArray acvDacConstants = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV.doubleValue(),
				0.0f,
				1000,
				16383),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V.doubleValue(),
				0.0f,
				1000,
				16383),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V.doubleValue(),
				0.0f,
				1000,
				16383),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V.doubleValue(),
				0.0f,
				1000,
				16383),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemDACCompensation,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V.doubleValue(),
				0.0f,
				1000,
				16383),
	});
	
	/**
	 * One gain and one offset per AC volts range. Gains scale tenfold from 0.366 to 0.412 on 100
	 * mV to 3.66 to 4.12 on 1 V. After that come 33.6 to 37.9 on 10 V and 336 to 379 on 100 V. The
	 * 300 V window is exactly twice the 100 V one: 2 × 336 = 672 and 2 × 379 = 758. Offsets are
	 * ±0.010, ±0.1, ±1.0 and ±10.0, then ±3.0 on 300 V.
	 */
	public static CalConstantArray acvConstantsRevA = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV.doubleValue(),
				0.0f,
				0.366,
				0.412),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV.doubleValue(),
				0.0f,
				-0.010,
				0.010),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V.doubleValue(),
				0.0f,
				3.66,
				4.12),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V.doubleValue(),
				0.0f,
				-0.1,
				0.1),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V.doubleValue(),
				0.0f,
				33.6,
				37.9),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V.doubleValue(),
				0.0f,
				-1.0,
				1.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V.doubleValue(),
				0.0f,
				336.0,
				379.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V.doubleValue(),
				0.0f,
				-10.0,
				10.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V.doubleValue(),
				0.0f,
				672.0,
				758.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V.doubleValue(),
				0.0f,
				-3.0,
				3.0),
	});
	
	/**
	 * On every range the gain is bounded and the offset is unbounded. Gains are 0.075 to 0.104 on
	 * 10 mA and 0.75 to 1.04 on 100 mA, and both 1 A and 3 A share 3.2 to 4.0.
	 */
	public static CalConstantArray aciConstantsRevA = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange10mA.doubleValue(),
				0.0f,
				0.075,
				0.104),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange10mA.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange100mA.doubleValue(),
				0.0f,
				0.75,
				1.04),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange100mA.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange1A.doubleValue(),
				0.0f,
				3.2,
				4.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange1A.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange3A.doubleValue(),
				0.0f,
				3.2,
				4.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange3A.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
	});
	
	/**
	 * Gain/offset pairs for 4-wire and then 2-wire resistance, with every offset unbounded. Low
	 * test current gain windows are 7500 ± 700 scaled by powers of ten: 6800 to 8200 on 100 Ohm
	 * and 10 kOhm, 680 to 820 on 1 kOhm, and 68000 to 82000 on 100 kOhm. High test current appears
	 * only on 10 kOhm and 100 kOhm, at 15000 ± 1500 and 150000 ± 15000. The 2-wire part adds 1
	 * MOhm low current at 1350000 to 1650000. It also adds two unbounded items, R10M and ISRC, on
	 * the 10 MOhm range.
	 */
	public static CalConstantArray ohmConstantsRevA = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms.doubleValue(),
				0.0f,
				6800,
				8200),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1KOhms.doubleValue(),
				0.0f,
				680,
				820),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms.doubleValue(),
				0.0f,
				6800,
				8200),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms.doubleValue(),
				0.0f,
				13500,
				16500),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms.doubleValue(),
				0.0f,
				68000,
				82000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms.doubleValue(),
				0.0f,
				135000,
				165000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms.doubleValue(),
				0.0f,
				6800,
				8200),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1KOhms.doubleValue(),
				0.0f,
				680,
				820),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue(),
				0.0f,
				6800,
				8200),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue(),
				0.0f,
				13500,
				16500),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms.doubleValue(),
				0.0f,
				68000,
				82000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms.doubleValue(),
				0.0f,
				135000,
				165000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms.doubleValue(),
				0.0f,
				1350000,
				1650000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemR10M,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemISRC,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
	});
	
	/**
	 * Same layout and offsets as dcvConstantsRevA. The gain windows differ on three ranges: 100 mV
	 * and 1 V both use 0.0665 to 0.0725, and 100 V uses 6.65 to 7.25 like 10 V. Only 10 V and 300
	 * V keep the RevA windows.
	 */
	public static CalConstantArray dcvConstantsRevB = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				0.0665,
				0.0725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				0.0665,
				0.0725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				0.0665,
				0.0725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				0.0665,
				0.0725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				-0.003,
				0.003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				665.0,
				725.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				665.0,
				725.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionExternalProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				-0.003,
				0.003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				0.0665,
				0.0725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				0.0665,
				0.0725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100mV.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				0.0665,
				0.0725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				0.0665,
				0.0725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange1V.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange10V.doubleValue(),
				0.0f,
				-0.00003,
				0.00003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				6.65,
				7.25),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange100V.doubleValue(),
				0.0f,
				-0.003,
				0.003),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				665.0,
				725.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				665.0,
				725.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNoProbe,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCVoltsRange300V.doubleValue(),
				0.0f,
				-0.003,
				0.003),
	});
	
	/**
	 * Same layout and offset windows as dciConstantsRevA. The gain windows are 0.016 to 0.018 on
	 * both 10 mA and 100 mA, and 0.665 to 0.725 on both 1 A and 3 A.
	 */
	public static CalConstantArray dciConstantsRevB = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA.doubleValue(),
				0.0f,
				0.00097,
				0.00107),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA.doubleValue(),
				0.0f,
				0.00097,
				0.00107),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1mA.doubleValue(),
				0.0f,
				-0.000001,
				0.000001),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA.doubleValue(),
				0.0f,
				0.016,
				0.018),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA.doubleValue(),
				0.0f,
				0.016,
				0.018),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange10mA.doubleValue(),
				0.0f,
				-0.00001,
				0.00001),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange100mA.doubleValue(),
				0.0f,
				0.016,
				0.018),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange100mA.doubleValue(),
				0.0f,
				0.016,
				0.018),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange100mA.doubleValue(),
				0.0f,
				-0.00001,
				0.00001),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A.doubleValue(),
				0.0f,
				0.665,
				0.725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A.doubleValue(),
				0.0f,
				0.665,
				0.725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange1A.doubleValue(),
				0.0f,
				-0.0001,
				0.0001),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemPositiveGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A.doubleValue(),
				0.0f,
				0.665,
				0.725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemNegativeGain,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A.doubleValue(),
				0.0f,
				0.665,
				0.725),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionDCCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmDCCurrentRange3A.doubleValue(),
				0.0f,
				-0.0001,
				0.0001),
	});
	
	/**
	 * Identical in every entry to acvConstantsRevA. init() still switches between the two, so an
	 * edit meant for both revisions has to be made in both.
	 */
	public static CalConstantArray acvConstantsRevB = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV.doubleValue(),
				0.0f,
				0.366,
				0.412),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100mV.doubleValue(),
				0.0f,
				-0.010,
				0.010),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V.doubleValue(),
				0.0f,
				3.66,
				4.12),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange1V.doubleValue(),
				0.0f,
				-0.1,
				0.1),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V.doubleValue(),
				0.0f,
				33.6,
				37.9),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange10V.doubleValue(),
				0.0f,
				-1.0,
				1.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V.doubleValue(),
				0.0f,
				336.0,
				379.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange100V.doubleValue(),
				0.0f,
				-10.0,
				10.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V.doubleValue(),
				0.0f,
				672.0,
				758.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACVolts,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACVoltsRange300V.doubleValue(),
				0.0f,
				-3.0,
				3.0),
	});
	
	/**
	 * Same values as aciConstantsRevA; 0.0750 and 0.1040 are just 0.075 and 0.104 written with
	 * trailing zeros.
	 */
	public static CalConstantArray aciConstantsRevB = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange10mA.doubleValue(),
				0.0f,
				0.0750,
				0.1040),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange10mA.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange100mA.doubleValue(),
				0.0f,
				0.750,
				1.040),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange100mA.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange1A.doubleValue(),
				0.0f,
				3.2,
				4.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange1A.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange3A.doubleValue(),
				0.0f,
				3.2,
				4.0),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunctionACCurrent,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionNone,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmmACCurrentRange3A.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
	});
	
	/**
	 * Every gain window is a centre ± 10%. 7.7142857 and 9.4285714 are 54/7 and 66/7, that is 60/7
	 * ≈ 8.5714 ± 10%. Ten times that window, 77.142857 to 94.285714, is used on 100 Ohm at both
	 * currents and on 1 kOhm low current. A thousand times it is used on 10 kOhm high current. The
	 * other ranges use 750 ± 10% scaled by powers of ten, from 675 to 825 on 10 kOhm low current
	 * up to 67500000 to 82500000 on 100 MOhm. The 2-wire entries repeat the 4-wire ranges,
	 * currents and windows one for one.
	 */
	public static CalConstantArray ohmConstantsRevB = new CalConstantArray(new CalConstant[] {
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10Ohms.doubleValue(),
				0.0f,
				7.7142857,
				9.4285714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10Ohms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms.doubleValue(),
				0.0f,
				77.142857,
				94.285714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms.doubleValue(),
				0.0f,
				77.142857,
				94.285714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100Ohms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1KOhms.doubleValue(),
				0.0f,
				77.142857,
				94.285714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms.doubleValue(),
				0.0f,
				675,
				825),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms.doubleValue(),
				0.0f,
				7714.2857,
				9428.5714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms.doubleValue(),
				0.0f,
				6750,
				8250),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1MOhms.doubleValue(),
				0.0f,
				675000,
				825000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1MOhms.doubleValue(),
				0.0f,
				675000,
				825000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange1MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10MOhms.doubleValue(),
				0.0f,
				6750000,
				8250000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10MOhms.doubleValue(),
				0.0f,
				6750000,
				8250000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange10MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100MOhms.doubleValue(),
				0.0f,
				67500000,
				82500000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction4WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm4WOhmsRange100MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10Ohms.doubleValue(),
				0.0f,
				7.7142857,
				9.4285714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10Ohms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms.doubleValue(),
				0.0f,
				77.142857,
				94.285714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms.doubleValue(),
				0.0f,
				77.142857,
				94.285714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100Ohms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1KOhms.doubleValue(),
				0.0f,
				77.142857,
				94.285714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue(),
				0.0f,
				675,
				825),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue(),
				0.0f,
				7714.2857,
				9428.5714),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms.doubleValue(),
				0.0f,
				6750,
				8250),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100KOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms.doubleValue(),
				0.0f,
				675000,
				825000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms.doubleValue(),
				0.0f,
				675000,
				825000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange1MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),

		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms.doubleValue(),
				0.0f,
				6750000,
				8250000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms.doubleValue(),
				0.0f,
				6750000,
				8250000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionHighTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange10MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
		
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemGain,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100MOhms.doubleValue(),
				0.0f,
				67500000,
				82500000),
		new CalConstant(
				VTEXDmmCalibrationFunctionEnum.VTEXDmmCalibrationFunction2WireRes,
				VTEXDmmCalibrationFunctionOptionEnum.VTEXDmmCalibrationFunctionOptionLowTestCurrent,
				VTEXDmmCalibrationItemEnum.VTEXDmmCalibrationItemOffset,
				VTEXDmmRangeEnum.VTEXDmm2WOhmsRange100MOhms.doubleValue(),
				0.0f,
				Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY),
	});
	
	/**
	 * Filled by init() with either the RevA or the RevB tables, and null until then. These are
	 * aliases of the static tables, not copies, so changes made through them reach the chosen
	 * table.
	 */
	public static CalConstantArray dcvConstants = null;
	/**
	 * DC current alias. Both revision tables hold 15 entries, a positive gain, negative gain and
	 * offset for each of five ranges. Code that only uses find therefore sees the same keys on
	 * both revisions, but different gain windows.
	 */
	public static CalConstantArray dciConstants = null;
	/**
	 * AC volts alias. The RevA and RevB tables hold equal numbers but are separate objects. A
	 * value set through acvConstantsRevA is not seen through acvConstantsRevB, so after a revision
	 * switch this alias shows the other table's values.
	 */
	public static CalConstantArray acvConstants = null;
	/**
	 * AC current alias. There are 8 entries on both revisions, with the offsets unbounded and the
	 * gains bounded.
	 */
	public static CalConstantArray aciConstants = null;
	/**
	 * Resistance alias, and the only one whose size depends on the revision: 28 entries for RevA
	 * and 48 for RevB. Its entries come last in the full list, at indices 77 to 104 on RevA and 77
	 * to 124 on RevB.
	 */
	public static CalConstantArray ohmConstants = null;
	
	/**
	 * Any revision other than B, including a null hwrev, selects the RevA tables. It has to run
	 * after DmmCore.hwrev is known and before the first getAllConstants call. Running it again
	 * later changes these five fields but not the cached list.
	 */
	public static void init() {
		// hwrev is read only at this moment. A later change to DmmCore.hwrev has no effect until
		// init() runs again. The comparison is by identity, which is exact for an enum constant.
		if(DmmCore.hwrev == VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
			// The five fields are assigned one after another with no locking. Another thread
			// calling getAllConstants while this block runs could see some aliases still null or
			// still pointing at the other revision's tables.
			dcvConstants = dcvConstantsRevB;
			dciConstants = dciConstantsRevB;
			acvConstants = acvConstantsRevB;
			aciConstants = aciConstantsRevB;
			// After this line all five aliases point at RevB tables. acvDacConstants,
			// temperatureConstants, dateConstants and lfacConstants are not aliased because they
			// have one table each.
			ohmConstants = ohmConstantsRevB;
		} else {
			// Switching from B to A with a second init() does not carry values across. Anything
			// set through the aliases while RevB was chosen stays in the RevB tables, and the RevA
			// tables keep their own values.
			dcvConstants = dcvConstantsRevA;
			dciConstants = dciConstantsRevA;
			acvConstants = acvConstantsRevA;
			aciConstants = aciConstantsRevA;
			// After either branch none of the five aliases is null, which getAllConstants relies
			// on when it extends with them.
			ohmConstants = ohmConstantsRevA;
		}
	}
	
	/**
	 * Built once on first use and then kept for the life of the class.
	 */
	private static CalConstantArray allConstants = null;
	
	/**
	 * Concatenation order here fixes the row order in report() and reportCells() and the request
	 * order in get(). The order is temperature, date, ACFilter, DC volts, DC current, AC volts
	 * DAC, AC volts, AC current, then resistance. The cached list holds the same CalConstant
	 * objects as the individual tables, so a value set through it is visible through those tables,
	 * and the reverse.
	 */
	public static CalConstantArray getAllConstants() {
		// Only the first call builds the list. If init() later runs with a different hwrev, this
		// list still holds the entries of the revision chosen before the first call.
		if(allConstants == null) {
			// allConstants is assigned before the extends run. If one of them throws, the cache
			// stays non-null but partly filled, and every later call returns that partial list.
			allConstants = new CalConstantArray(new CalConstant[0]);
			// The first two entries, indices 0 and 1, are the internal and external temperature
			// items, keyed Info, None and range 0.0.
			allConstants.extend(temperatureConstants);
			// The date and due date entries land at indices 2 and 3. These are the only entries in
			// the full list that set(CalConstant) routes through the Calendar overload.
			allConstants.extend(dateConstants);
			// The five ACFilter entries take indices 4 to 8. This completes the 9 entries that are
			// the same on every revision, so indices 0 to 8 never shift with hwrev.
			allConstants.extend(lfacConstants);
			// dcvConstants through ohmConstants are null until init() runs. Extending with a null
			// table throws NullPointerException, and only the temperature, date and ACFilter
			// entries are left in the cache.
			allConstants.extend(dcvConstants);
			// The DC volts table has just filled indices 9 to 38 with 30 entries, and the 15 DC
			// current entries follow at indices 39 to 53.
			allConstants.extend(dciConstants);
			// The single AC volts DAC table, 5 entries at indices 54 to 58, is added directly
			// rather than through an alias, because it has no revision variant.
			allConstants.extend(acvDacConstants);
			// The 10 AC volts entries take indices 59 to 68. Their keys differ from the DAC
			// entries only by item, since both use function ACVolts, option None and the same
			// range values.
			allConstants.extend(acvConstants);
			// The 8 AC current entries take indices 69 to 76. Every list index before this point
			// is the same on both revisions.
			allConstants.extend(aciConstants);
			// The resistance entries come last, so only the tail of the list differs between
			// revisions: 28 entries bring the total to 105 on RevA, and 48 bring it to 125 on
			// RevB.
			allConstants.extend(ohmConstants);
		}
		// Each call returns the same object. An add or extend made on the returned list by one
		// caller is seen by every later caller, and it also changes the order and count that
		// report(), reportCells() and get() use from then on.
		return allConstants;
	}
}
