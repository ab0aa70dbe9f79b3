package ex.switchx.path;

import ex.util.IntegerBitSet;

import java.util.Arrays;
import java.util.List;

/**
 * One pole of a relay with its throws, and the drive lines that close each throw. The drive
 * lines are set in the bit set of the connection's group (the slot index).
 */
public class BaseConnection extends Connection {
	private boolean matrix = false;
	private int group = 0;
	private int[] lines;
	private int[] complements;
	private boolean[] closedLevels;
	private int[] closed;
	private int resetLine = -1;
	private boolean automaticReset = false;
	private BaseConnection[] dependents = { this };

	public BaseConnection(int throwCount) {
		super(throwCount);
		lines = new int[throwCount];
		complements = new int[throwCount];
		closedLevels = new boolean[throwCount];
		closed = new int[throwCount];
		Arrays.fill(lines,-1);
		Arrays.fill(complements,-1);
	}

	/** A matrix connection may join its pole to several throws at once. */
	public void setMatrix(boolean matrix) {
		this.matrix = matrix;
	}

	boolean isMatrix() {
		return matrix;
	}

	/** The index of the bit set that holds this connection's drive lines. */
	public void setGroup(int group) {
		this.group = group;
	}

	public void setPole(BaseChannel pole) {
		this.pole = pole;
	}

	public void setThrow(int index,BaseChannel channel) {
		thros[index] = channel;
	}

	/**
	 * The drive line of a throw. The throw is closed when the line is high for an active-high
	 * normally open throw or an active-low normally closed one, and low otherwise.
	 */
	public void setThrowBit(int index,int line,boolean activeHigh,boolean isNC) {
		lines[index] = line;
		closedLevels[index] = activeHigh ^ isNC;
	}

	/** A line that is always driven to the opposite level of the throw's line. */
	public void setThrowBitComplement(int index,int line) {
		complements[index] = line;
	}

	/**
	 * The relay's reset line: low while a throw of the relay is closed. When every throw of the
	 * relay is open again it is set high, unless the relay resets automatically.
	 */
	public void setResetBit(int line,boolean automaticReset) {
		resetLine = line;
		this.automaticReset = automaticReset;
	}

	public void setDependents(BaseConnection[] dependents) {
		this.dependents = dependents;
	}

	@Override
	public Connection[] getDependents() {
		return dependents;
	}

	@Override
	void addClosures(int thro,List<BaseConnection> connections,List<Integer> throwIndexes) {
		connections.add(this);
		throwIndexes.add(thro);
	}

	int getGroup() {
		return group;
	}

	/**
	 * A throw can be closed when it is closed already (by another path), or when the connection
	 * is a matrix or has no other throw closed.
	 */
	boolean canClose(int thro) {
		return closed[thro] > 0 || matrix || !isClosed();
	}

	void close(IntegerBitSet bitSet,int thro) {
		if(closed[thro]++ > 0) {
			return;
		}
		drive(bitSet,thro,closedLevels[thro]);
		if(resetLine >= 0) {
			bitSet.clear(resetLine);
		}
	}

	void open(IntegerBitSet bitSet,int thro) {
		if(closed[thro] <= 0 || --closed[thro] > 0) {
			return;
		}
		drive(bitSet,thro,!closedLevels[thro]);
		if(resetLine >= 0 && !automaticReset) {
			for(BaseConnection dependent : dependents) {
				if(dependent.isClosed()) {
					return;
				}
			}
			if(isClosed()) {
				return;
			}
			bitSet.set(resetLine);
		}
	}

	private void drive(IntegerBitSet bitSet,int thro,boolean level) {
		if(lines[thro] >= 0) {
			bitSet.set(lines[thro],level);
		}
		if(complements[thro] >= 0) {
			bitSet.set(complements[thro],!level);
		}
	}

	private boolean isClosed() {
		for(int count : closed) {
			if(count > 0) {
				return true;
			}
		}
		return false;
	}

	void reset() {
		Arrays.fill(closed,0);
	}
}
