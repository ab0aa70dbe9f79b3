package ex.switchx.path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * One wire of the switch: a relay pole or throw channel, a bus, or a connector pin. It counts
 * the paths that use it.
 */
public class BaseChannel extends Channel {
	private List<BaseConnection> connectionList = new ArrayList<BaseConnection>();
	private BaseConnection[] connections = new BaseConnection[0];
	private boolean neverInUse = false;
	private boolean external = false;
	private boolean source = false;
	int users = 0;

	public BaseChannel() {
	}

	public void addConnection(BaseConnection connection) {
		if(!connectionList.contains(connection)) {
			connectionList.add(connection);
		}
	}

	/**
	 * Fixes the connections added so far as those that getConnections returns, sorted by name
	 * when sort is set, so routes are searched in a stable order.
	 */
	public void finishConnections(BaseConnection[] dummy,boolean sort) {
		connections = connectionList.toArray(dummy);
		if(sort) {
			Arrays.sort(connections,new Comparator<BaseConnection>() {
				@Override
				public int compare(BaseConnection a,BaseConnection b) {
					return String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
				}
			});
		}
	}

	@Override
	public Connection[] getConnections() {
		return connections;
	}

	/** A channel that never counts as in use (a shared bus, for example). */
	public void setNeverInUse(boolean neverInUse) {
		this.neverInUse = neverInUse;
	}

	/** An external channel (a connector pin) is offered to the user and is never routed through. */
	public void setExternal(boolean external) {
		this.external = external;
	}

	public boolean isExternal() {
		return external;
	}

	/** A source channel is never routed through. */
	public void setSource(boolean source) {
		this.source = source;
	}

	@Override
	boolean isPassable() {
		return !external && !source && (neverInUse || users == 0);
	}

	@Override
	void addBaseChannels(Collection<BaseChannel> channels) {
		channels.add(this);
	}

	@Override
	void reset() {
		users = 0;
		for(BaseConnection connection : connections) {
			connection.reset();
		}
	}
}
