package ex.switchx.path;

import java.util.List;

/**
 * A switchable joint between a pole channel and its throw channels.
 */
public abstract class Connection {
	String name = null;
	Channel pole = null;
	Channel[] thros;

	Connection(int throwCount) {
		thros = new Channel[throwCount];
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean hasPole(Channel channel) {
		return pole != null && pole == channel;
	}

	/** @return index of the throw to the given channel, or -1 when there is none */
	public int hasThrow(Channel channel) {
		for(int i=0; i<thros.length; ++i) {
			if(thros[i] != null && thros[i] == channel) {
				return i;
			}
		}
		return -1;
	}

	/** The connections switched together with this one (those of the same relay). */
	public abstract Connection[] getDependents();

	public String getName() {
		return name;
	}

	Channel getPole() {
		return pole;
	}

	int getThrowCount() {
		return thros.length;
	}

	Channel getThrow(int index) {
		return thros[index];
	}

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
