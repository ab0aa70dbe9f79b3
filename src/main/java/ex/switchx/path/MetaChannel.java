package ex.switchx.path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A multi-wire channel: one base channel for each wire type, in the order of
 * Multiwire.Channel.Type, with null where the wire is absent.
 */
public class MetaChannel extends Channel {
	private Channel[] baseChannels;
	private List<MetaConnection> connectionList = new ArrayList<MetaConnection>();
	private MetaConnection[] connections = new MetaConnection[0];

	public MetaChannel(Channel[] baseChannelsByWireType) {
		baseChannels = baseChannelsByWireType;
	}

	/**
	 * Counts the leading wire positions that both channels have, so that positions 0 to the
	 * count less one are present on both sides.
	 */
	public static int matches(Channel[] channels,Channel[] otherChannels) {
		int count = 0;
		while(count < channels.length && count < otherChannels.length &&
				channels[count] != null && otherChannels[count] != null) {
			++count;
		}
		return count;
	}

	public Channel[] getBaseChannels() {
		return baseChannels;
	}

	public void addConnection(MetaConnection connection) {
		if(!connectionList.contains(connection)) {
			connectionList.add(connection);
		}
	}

	/** As BaseChannel.finishConnections. */
	public void finishConnections(MetaConnection[] dummy,boolean sort) {
		connections = connectionList.toArray(dummy);
		if(sort) {
			Arrays.sort(connections,new Comparator<MetaConnection>() {
				@Override
				public int compare(MetaConnection a,MetaConnection b) {
					return String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
				}
			});
		}
	}

	@Override
	public Connection[] getConnections() {
		return connections;
	}

	/** External when any of its wires is. */
	public boolean isExternal() {
		for(Channel channel : baseChannels) {
			if(channel instanceof BaseChannel && ((BaseChannel)channel).isExternal()) {
				return true;
			}
		}
		return false;
	}

	@Override
	boolean isPassable() {
		for(Channel channel : baseChannels) {
			if(channel != null && !channel.isPassable()) {
				return false;
			}
		}
		return true;
	}

	@Override
	void addBaseChannels(Collection<BaseChannel> channels) {
		for(Channel channel : baseChannels) {
			if(channel != null) {
				channel.addBaseChannels(channels);
			}
		}
	}

	@Override
	void reset() {
		for(Channel channel : baseChannels) {
			if(channel != null) {
				channel.reset();
			}
		}
	}
}
