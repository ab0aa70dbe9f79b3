package ex.switchx.path;

import ex.util.IntegerBitSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Routes paths over the channel model and sets or clears the relays' drive lines in the bit
 * sets, one per slot (a connection's group indexes the array).
 */
public class Connections {

	/**
	 * A path through the given channels in turn. Once connected it remembers the relay throws it
	 * closed and the wires it took, so that disconnect undoes exactly those.
	 */
	public static class Path {
		private Channel[] channels;
		private boolean connected = false;
		private List<BaseConnection> connections = new ArrayList<BaseConnection>();
		private List<Integer> thros = new ArrayList<Integer>();
		private Collection<BaseChannel> used = new ArrayList<BaseChannel>();

		public Path(Channel[] channels) {
			this.channels = channels;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for(Channel channel : channels) {
				if(builder.length() > 0) {
					builder.append("->");
				}
				builder.append(channel);
			}
			return builder.toString();
		}
	}

	/**
	 * Routes each hop of the path by the fewest connections, through channels that are neither
	 * external, sources nor in use by another path (the two ends of a hop may be in use), and
	 * closes the throws on the way. Nothing changes when a hop cannot be routed.
	 *
	 * @throws ConnectionException if the path is connected already, a hop has no route, or a
	 *         relay's slot has no bit set
	 */
	public static void connect(IntegerBitSet[] bitSets,Path path) throws ConnectionException {
		if(path.connected) {
			throw new ConnectionException("Path '" + path + "' is already connected");
		}
		List<BaseConnection> connections = new ArrayList<BaseConnection>();
		List<Integer> thros = new ArrayList<Integer>();
		Collection<BaseChannel> used = new LinkedHashSet<BaseChannel>();
		for(int i=0; i+1<path.channels.length; ++i) {
			route(path.channels[i],path.channels[i + 1],connections,thros,used);
		}
		checkBitSets(bitSets,connections,path);
		for(int i=0; i<connections.size(); ++i) {
			BaseConnection connection = connections.get(i);
			connection.close(bitSets[connection.getGroup()],thros.get(i));
		}
		for(BaseChannel channel : used) {
			++channel.users;
		}
		path.connections = connections;
		path.thros = thros;
		path.used = used;
		path.connected = true;
	}

	/**
	 * Opens the throws that connect closed for the path (a throw that another path also closed
	 * stays closed) and frees its channels.
	 *
	 * @throws ConnectionException if the path is not connected
	 */
	public static void disconnect(IntegerBitSet[] bitSets,Path path) throws ConnectionException {
		if(!path.connected) {
			throw new ConnectionException("Path '" + path + "' is not connected");
		}
		checkBitSets(bitSets,path.connections,path);
		for(int i=path.connections.size()-1; i>=0; --i) {
			BaseConnection connection = path.connections.get(i);
			connection.open(bitSets[connection.getGroup()],path.thros.get(i));
		}
		for(BaseChannel channel : path.used) {
			if(channel.users > 0) {
				--channel.users;
			}
		}
		path.connections = new ArrayList<BaseConnection>();
		path.thros = new ArrayList<Integer>();
		path.used = new ArrayList<BaseChannel>();
		path.connected = false;
	}

	/** Forgets every path through the given channels: all of them are free and all throws open. */
	public static void reset(Collection<? extends Channel> channels) {
		for(Channel channel : channels) {
			channel.reset();
		}
	}

	private static void checkBitSets(IntegerBitSet[] bitSets,
			List<BaseConnection> connections,Path path) throws ConnectionException {
		for(BaseConnection connection : connections) {
			int group = connection.getGroup();
			if(bitSets == null || group < 0 || group >= bitSets.length ||
					bitSets[group] == null) {
				throw new ConnectionException("No drive lines for slot " + group +
						" in path '" + path + "'");
			}
		}
	}

	/**
	 * Breadth-first search from one channel to the other, adding the throws to close and the
	 * wires taken. Channels taken by earlier hops of the same path are not passed through.
	 */
	private static void route(Channel from,Channel to,List<BaseConnection> connections,
			List<Integer> thros,Collection<BaseChannel> used) throws ConnectionException {
		if(from == to) {
			from.addBaseChannels(used);
			return;
		}
		if(from.getClass() != to.getClass()) {
			throw new ConnectionException("Cannot connect '" + from + "' to '" + to +
					"': one is a multi-wire channel and the other is not");
		}
		Map<Channel,Channel> previous = new HashMap<Channel,Channel>();
		Map<Channel,Connection> viaConnection = new HashMap<Channel,Connection>();
		Map<Channel,Integer> viaThrow = new HashMap<Channel,Integer>();
		Deque<Channel> queue = new ArrayDeque<Channel>();
		previous.put(from,null);
		queue.add(from);
		while(!queue.isEmpty()) {
			Channel channel = queue.poll();
			// the throws this path closes already: its earlier hops, and this hop up to channel
			List<BaseConnection> chosen = new ArrayList<BaseConnection>(connections);
			List<Integer> chosenThros = new ArrayList<Integer>(thros);
			for(Channel c = channel; c != from; c = previous.get(c)) {
				viaConnection.get(c).addClosures(viaThrow.get(c),chosen,chosenThros);
			}
			for(Connection connection : channel.getConnections()) {
				Channel pole = connection.getPole();
				if(pole == null) {
					continue;
				}
				for(int t=0; t<connection.getThrowCount(); ++t) {
					Channel thro = connection.getThrow(t);
					Channel next;
					if(pole == channel) {
						next = thro;
					} else if(thro == channel) {
						next = pole;
					} else {
						continue;
					}
					if(next == null || previous.containsKey(next)) {
						continue;
					}
					if(next != to && (!next.isPassable() || isTaken(next,used))) {
						continue;
					}
					if(!canClose(connection,t,chosen,chosenThros)) {
						continue;
					}
					previous.put(next,channel);
					viaConnection.put(next,connection);
					viaThrow.put(next,t);
					if(next == to) {
						for(Channel c = to; c != from; c = previous.get(c)) {
							viaConnection.get(c).addClosures(viaThrow.get(c),connections,thros);
							c.addBaseChannels(used);
						}
						from.addBaseChannels(used);
						return;
					}
					queue.add(next);
				}
			}
		}
		throw new ConnectionException("No connection found from '" + from + "' to '" + to + "'");
	}

	private static boolean isTaken(Channel channel,Collection<BaseChannel> used) {
		Collection<BaseChannel> wires = new ArrayList<BaseChannel>();
		channel.addBaseChannels(wires);
		for(BaseChannel wire : wires) {
			if(used.contains(wire)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A throw can be closed when the device state allows it and, on a connection that is not a
	 * matrix, the path closes no other throw of that connection.
	 */
	private static boolean canClose(Connection connection,int thro,
			List<BaseConnection> chosen,List<Integer> chosenThros) {
		List<BaseConnection> connections = new ArrayList<BaseConnection>();
		List<Integer> thros = new ArrayList<Integer>();
		connection.addClosures(thro,connections,thros);
		for(int i=0; i<connections.size(); ++i) {
			if(!connections.get(i).canClose(thros.get(i))) {
				return false;
			}
			for(int j=0; j<chosen.size(); ++j) {
				if(chosen.get(j) == connections.get(i) && !chosenThros.get(j).equals(thros.get(i))
						&& !connections.get(i).isMatrix()) {
					return false;
				}
			}
		}
		return true;
	}
}
