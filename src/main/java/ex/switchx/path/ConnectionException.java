package ex.switchx.path;

/**
 * A path that cannot be routed, connected or disconnected.
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
