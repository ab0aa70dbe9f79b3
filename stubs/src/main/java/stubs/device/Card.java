// Stand-in for one slot of the EX instrument (see Device): the state and the Common operations that
// every card of the mainframe shares, and the generic set/get store of the card's own operations.
package stubs.device;

import ex.Client;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class Card {

	static final int LOCKED_BY_CALLER = 0xBAAD0028;
	static final int LOCKED_BY_OTHER = 0xBAAD0029;

	static final Object[] NONE = new Object[0];

	/**
	 * Splits an operation name into family prefix, Set/Get and the setting, e.g. dmmSetRange or
	 * getRouteAlarmPeriod.
	 */
	private static final Pattern SET_GET = Pattern.compile("^(.*?)(Set|Get|set|get)([A-Z].*)$");

	/**
	 * A failed operation: only its return code is sent.
	 */
	static class Fail extends Exception {
		private static final long serialVersionUID = -1L;
		final int code;

		Fail(int code) {
			super(null, null, false, false);
			this.code = code;
		}
	}

	final Device device;
	final int slot;
	final String model;

	/**
	 * Flash files of this module, by name.
	 */
	final Map<String, byte[]> flash = new HashMap<String, byte[]>();

	/**
	 * Settings by name (the operation name after Set/Get), plus keyed entries such as
	 * "CalData[1, 1, 2, 10.0]" for a set whose leading arguments select what is set.
	 */
	final Map<String, Object[]> values = new HashMap<String, Object[]>();

	private Device.Conn lockOwner = null;

	private final List<int[]> scanList = new ArrayList<int[]>();
	private final Map<Integer, Integer> scanTriggers = new HashMap<Integer, Integer>();
	private boolean scanActive = false;
	private String scanState = "ScanStateNull";
	private int scanStep = 0;
	private int scanIteration = 0;
	private int scanRepeat = 0;

	Card(Device device, int slot, String model) {
		this.device = device;
		this.slot = slot;
		this.model = model;
	}

	/**
	 * @return the ex.spec class of this card's own operations
	 */
	abstract String family();

	/**
	 * @return the Common.pluginType answer, or null when the card has none
	 */
	Integer pluginType() {
		return null;
	}

	boolean holds(String family) {
		return family.equals("Common") || family.equals(family());
	}

	/**
	 * Values that stay through a reset and a configuration load.
	 */
	boolean persistent(String key) {
		return false;
	}

	/**
	 * Runs an operation. A slot locked by another connection answers LOCKED_BY_OTHER.
	 *
	 * @return the reply's values after the return code
	 */
	Object[] handle(Device.Conn conn, Device.Op op, Object[] args) throws Fail {
		synchronized (this) {
			if (op.family.equals("Common") && op.name.equals("lock")) {
				if (lockOwner == conn) {
					throw new Fail(LOCKED_BY_CALLER);
				} else if (lockOwner != null) {
					throw new Fail(LOCKED_BY_OTHER);
				}
				lockOwner = conn;
				return NONE;
			}
			if (lockOwner != null && lockOwner != conn) {
				throw new Fail(LOCKED_BY_OTHER);
			}
			if (op.family.equals("Common")) {
				return common(op, args);
			}
		}
		return operate(conn, op, args);
	}

	/**
	 * Frees the lock of a closed connection.
	 */
	synchronized void release(Device.Conn conn) {
		if (lockOwner == conn) {
			lockOwner = null;
		}
	}

	/**
	 * The card's own operations: special ones first, then the generic set/get store.
	 */
	Object[] operate(Device.Conn conn, Device.Op op, Object[] args) throws Fail {
		synchronized (this) {
			Object[] r = own(conn, op, args);
			return (r != null) ? r : generic(op, args);
		}
	}

	/**
	 * @return the answer of an operation the card computes itself, or null for the generic store
	 */
	Object[] own(Device.Conn conn, Device.Op op, Object[] args) throws Fail {
		return null;
	}

	/**
	 * Puts the card back to its defaults (Common.reset).
	 */
	void reset() {
		values.keySet().removeIf(k -> !persistent(k));
	}

	private Object[] common(Device.Op op, Object[] args) throws Fail {
		String n = op.name;
		if (n.equals("unlock")) {
			lockOwner = null;
			return NONE;
		} else if (n.equals("pluginType")) {
			if (pluginType() == null) {
				throw new Fail(Device.NOT_SUPPORTED);
			}
			return new Object[] {pluginType()};
		} else if (n.equals("moduleVersion")) {
			return new Object[] {"1.0." + slot};
		} else if (n.equals("moduleInfo")) {
			return new Object[] {String.format("SN%06d", 100 + slot), model};
		} else if (n.equals("selfTest")) {
			return new Object[] {0, model + " in slot " + slot + " passed"};
		} else if (n.equals("reset")) {
			reset();
			return NONE;
		} else if (n.equals("scanAdd")) {
			scanList.add((int[]) args[0]);
		} else if (n.equals("scanClear")) {
			scanList.clear();
			scanActive = false;
			scanState = "ScanStateNull";
		} else if (n.equals("scanInit")) {
			scanRepeat = (Integer) args[0];
			scanStep = 0;
			scanIteration = 0;
			scanActive = true;
			scanState = "ScanStateWaitingForTrigger";
		} else if (n.equals("scanAbort")) {
			scanActive = false;
			scanState = "ScanStateNull";
		} else if (n.equals("scanSendSoftTrigger")) {
			if (scanActive && ++scanStep >= scanList.size()) {
				scanStep = 0;
				if (++scanIteration >= scanRepeat && scanRepeat > 0) {
					scanActive = false;
					scanState = "ScanStateComplete";
				}
			}
		} else if (n.equals("scanSetTrigger")) {
			scanTriggers.put((Integer) args[0], (Integer) args[1]);
		} else if (n.equals("scanGetTrigger")) {
			Integer value = scanTriggers.get(args[0]);
			return new Object[] {value != null ? value : code(first("CommonConstants$ScanTriggerEnum"))};
		} else if (n.equals("scanStatus")) {
			return new Object[] {scanActive, code("Common$ScanState", scanState), scanStep, scanIteration, 0, 0};
		}
		return NONE;
	}

	/**
	 * setX stores its arguments; getX gives back what setX stored, or the card's default. A set
	 * whose leading arguments match the get's arguments (e.g. a board or a calibration key) is
	 * stored under those too. Any other operation just succeeds.
	 */
	Object[] generic(Device.Op op, Object[] args) throws Fail {
		Matcher m = SET_GET.matcher(op.name);
		if (!m.matches()) {
			return NONE;
		}
		String key = m.group(3);
		if (m.group(2).equalsIgnoreCase("set")) {
			String k = stateKey(values, key);
			values.put(k, args.clone());
			for (int i = 1; i < args.length; ++i) {
				values.put(k + keyOf(args, i), Arrays.copyOfRange(args, i, args.length));
			}
			return NONE;
		}
		return get(values, key, args, op.resp.length - 1);
	}

	/**
	 * @param count the number of values the get answers
	 */
	Object[] get(Map<String, Object[]> from, String key, Object[] args, int count) throws Fail {
		Object[] stored = from.get(stateKey(from, key) + (args.length > 0 ? keyOf(args, args.length) : ""));
		if (stored != null && stored.length == count) {
			return stored;
		}
		return dflt(from, key, args);
	}

	/**
	 * @return the name under which a setting is kept (cards may keep a setting per mode)
	 */
	String stateKey(Map<String, Object[]> from, String key) {
		return key;
	}

	/**
	 * @return the default of a setting never set, or null for zeros of the reply's types
	 */
	Object[] dflt(Map<String, Object[]> from, String key, Object[] args) throws Fail {
		return null;
	}

	static String keyOf(Object[] args, int count) {
		return Arrays.deepToString(Arrays.copyOf(args, count));
	}

	/**
	 * Converts a value to the type a template lists; null gives that type's zero.
	 */
	static Object coerce(Object v, Class<?> t) {
		if (v != null && t.isInstance(v)) {
			return v;
		}
		if (v instanceof Number) {
			Number n = (Number) v;
			if (t == Integer.class) return n.intValue();
			if (t == Double.class) return n.doubleValue();
			if (t == Float.class) return n.floatValue();
			if (t == Long.class) return n.longValue();
			if (t == Short.class) return n.shortValue();
			if (t == Byte.class) return n.byteValue();
		}
		if (v != null && t == String.class) {
			return String.valueOf(v);
		}
		if (t == Integer.class) return 0;
		if (t == Double.class) return 0.0;
		if (t == Float.class) return 0.0f;
		if (t == Long.class) return 0L;
		if (t == Short.class) return (short) 0;
		if (t == Byte.class) return (byte) 0;
		if (t == Boolean.class) return Boolean.FALSE;
		if (t == String.class) return "";
		if (t.isArray()) return Array.newInstance(t.getComponentType(), 0);
		return 0;
	}

	/**
	 * @param cls an ex.spec enum by its binary name after "ex.spec.", e.g. "Dmm$VTEXDmmRangeEnum"
	 */
	static Object[] constants(String cls) {
		try {
			Object[] c = Class.forName("ex.spec." + cls).getEnumConstants();
			return c != null ? c : NONE;
		} catch (ClassNotFoundException e) {
			return NONE;
		}
	}

	static Object constant(String cls, String name) {
		for (Object o : constants(cls)) {
			if (((Enum<?>) o).name().equals(name)) {
				return o;
			}
		}
		return null;
	}

	static Object first(String cls) {
		Object[] c = constants(cls);
		return c.length > 0 ? c[0] : null;
	}

	/**
	 * @return the wire code of an ex.spec enum constant (0 for null)
	 */
	static int code(Object e) {
		if (e == null) {
			return 0;
		}
		if (e instanceof Client.IntValue) {
			return ((Client.IntValue) e).intValue();
		}
		try {
			return (Integer) ((Enum<?>) e).getDeclaringClass().getMethod("intValue").invoke(e);
		} catch (ReflectiveOperationException x) {
			return 0;
		}
	}

	static int code(String cls, String name) {
		return code(constant(cls, name));
	}

	static double number(Object e) {
		return (e instanceof Client.DoubleValue) ? ((Client.DoubleValue) e).doubleValue() : code(e);
	}

	static double number(String cls, String name) {
		return number(constant(cls, name));
	}

	/**
	 * @return the constant whose wire code is given, or null
	 */
	static Object byCode(String cls, int code) {
		for (Object o : constants(cls)) {
			if (code(o) == code) {
				return o;
			}
		}
		return null;
	}
}
