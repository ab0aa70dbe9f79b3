package ex.platform;

/**
 * Text for the return codes of the instrument's operations.
 */
public class Errors {

	private Errors() {
	}

	/**
	 * Gives the text for a return code. A code not listed here is given in
	 * hexadecimal, for example "error 0x80001234".
	 */
	public static String toString(int retval) {
		switch (retval) {
		case 0xBAADF00D:
			return "operation not supported";
		case 0xBAAD0028:
			return "module already locked by this client";
		case 0xBAAD0029:
			return "module locked by another client";
		case 0x80008004:
			return "event wait timed out";
		case 0x8002806C:
			return "name already in use";
		case 0x80028071:
			return "name too long";
		case 0x8001801B:
			return "saved state is empty";
		default:
			return String.format("error 0x%08X", retval);
		}
	}
}
