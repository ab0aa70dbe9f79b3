// Stand-in for the platform (slot 0) of the EX instrument's mainframe (see Device): device name,
// serial number, firmware, uptime, slot registers, the modules' flash files and the event wait.
package stubs.device;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

class PlatformCard extends Card {

	/** eventWait ran out of time. */
	static final int EVENT_TIMEOUT = 0x80008004;
	/** flashOpen of a file that does not exist, or flash access with no open file. */
	static final int NO_FILE = 0x80008002;

	/** Largest flashRead answer that fits in one frame. */
	private static final int MAX_READ = 32000;

	PlatformCard(Device device, int slot) {
		super(device, slot, "Mainframe");
	}

	@Override
	String family() {
		return "Platform";
	}

	/**
	 * eventWait blocks without holding this card, so other connections keep using slot 0.
	 */
	@Override
	Object[] operate(Device.Conn conn, Device.Op op, Object[] args) throws Fail {
		if (op.name.equals("eventWait")) {
			Card card = device.cards[((Integer) args[0]) & 0xFF];
			long millis = (Integer) args[1] * 1000L + (Integer) args[2] / 1000000;
			if (card instanceof DmmCard) {
				if (((DmmCard) card).awaitReading(conn, millis)) {
					return NONE;
				}
			} else {
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
				}
			}
			throw new Fail(EVENT_TIMEOUT);
		}
		return super.operate(conn, op, args);
	}

	@Override
	Object[] own(Device.Conn conn, Device.Op op, Object[] args) throws Fail {
		String n = op.name;
		if (n.equals("deviceName")) {
			return new Object[] {model + " (" + countCards() + " modules)"};
		} else if (n.equals("serialNumber")) {
			// The serial number is fixed in this stub, so every instance reports the same one,
			// while a real mainframe reports its own.
			return new Object[] {"SN000100"};
		} else if (n.equals("firmwareVersion")) {
			// The firmware version is a fixed string here, whereas a real mainframe reports the
			// firmware it actually runs.
			return new Object[] {"1.0.0"};
		} else if (n.equals("uptime")) {
			long millis = System.currentTimeMillis() - device.bootMillis;
			return new Object[] {millis / 1000, (millis % 1000) * 1000000};
		} else if (n.equals("flashOpen")) {
			Card card = device.cards[((Integer) args[0]) & 0xFF];
			String name = (String) args[1];
			String mode = (String) args[2];
			if (card == null) {
				throw new Fail(Device.NOT_SUPPORTED);
			}
			if (mode.startsWith("w")) {
				conn.flashWrite = new ByteArrayOutputStream();
			} else {
				synchronized (card) {
					if (!card.flash.containsKey(name)) {
						throw new Fail(NO_FILE);
					}
				}
				conn.flashWrite = null;
			}
			conn.flashSlot = card.slot;
			conn.flashName = name;
			conn.flashPosition = 0;
			return NONE;
		} else if (n.equals("flashRead")) {
			Card card = openCard(conn);
			byte[] data;
			synchronized (card) {
				data = card.flash.get(conn.flashName);
			}
			if (data == null) {
				throw new Fail(NO_FILE);
			}
			int from = Math.min(conn.flashPosition, data.length);
			int to = Math.min(data.length, from + Math.min(Math.max((Integer) args[0], 0), MAX_READ));
			conn.flashPosition = to;
			return new Object[] {Arrays.copyOfRange(data, from, to)};
		} else if (n.equals("flashWrite")) {
			openCard(conn);
			if (conn.flashWrite == null) {
				throw new Fail(NO_FILE);
			}
			byte[] data = (byte[]) args[0];
			conn.flashWrite.write(data, 0, data.length);
			return NONE;
		} else if (n.equals("flashClose")) {
			Card card = openCard(conn);
			if (conn.flashWrite != null) {
				synchronized (card) {
					card.flash.put(conn.flashName, conn.flashWrite.toByteArray());
				}
			}
			conn.flashSlot = -1;
			conn.flashName = null;
			conn.flashWrite = null;
			return NONE;
		}
		return null;
	}

	private Card openCard(Device.Conn conn) throws Fail {
		Card card = (conn.flashSlot >= 0) ? device.cards[conn.flashSlot] : null;
		if (card == null || conn.flashName == null) {
			throw new Fail(NO_FILE);
		}
		return card;
	}

	private int countCards() {
		int count = 0;
		for (Card card : device.cards) {
			if (card != null && card != this) {
				++count;
			}
		}
		return count;
	}
}
