package ex.switchx.path;

/**
 * A node of the relay path model: a base channel (one wire) or a meta channel (a multi-wire
 * channel). Connections join channels; Connections routes paths over them.
 */
public abstract class Channel {
	String name = null;

	public void setName(String name) {
		this.name = name;
	}

	public abstract Connection[] getConnections();

	/** Whether a route may pass through this channel on its way to another one. */
	abstract boolean isPassable();

	/** Adds the wires that a path through this channel takes into use. */
	abstract void addBaseChannels(java.util.Collection<BaseChannel> channels);

	/** Forgets every path through this channel. */
	abstract void reset();

	@Override
	public String toString() {
		return name;
	}
}
