package ex.switchx.path;

import java.util.List;

/**
 * A switchable joint between a pole channel and its throw channels.
 */
public abstract class Connection {
	String name = null;

	public abstract boolean hasPole(Channel channel);

	/** @return index of the throw to the given channel, or -1 when there is none */
	public abstract int hasThrow(Channel channel);

	/** The connections switched together with this one (those of the same relay). */
	public abstract Connection[] getDependents();

	public String getName() {
		return name;
	}

	abstract Channel getPole();

	abstract int getThrowCount();

	abstract Channel getThrow(int index);

	/**
	 * Adds the relay throws that join the pole to the given throw, as pairs of connection and
	 * throw index.
	 */
	abstract void addClosures(int thro,List<BaseConnection> connections,List<Integer> thros);

	@Override
	public String toString() {
		return name;
	}
}
