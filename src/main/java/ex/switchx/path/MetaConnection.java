package ex.switchx.path;

import java.util.List;

/**
 * A connection between multi-wire channels, made of one base connection per wire position (null
 * where both sides share the wire). A remap names the base connection's terminal that stands for
 * the meta pole or a meta throw at that position: -1 is the base pole, i is base throw i.
 */
public class MetaConnection extends Connection {
	private Connection[] baseConnections;
	private int[] poleRemaps;
	private int[][] throwRemaps;

	public MetaConnection(Connection[] baseConnections,int[] poleRemaps,int[][] throwRemaps,int throwCount) {
		super(throwCount);
		this.baseConnections = baseConnections;
		this.poleRemaps = poleRemaps;
		this.throwRemaps = throwRemaps;
	}

	public void setPole(MetaChannel pole) {
		this.pole = pole;
	}

	public void setThrow(int index,MetaChannel channel) {
		thros[index] = channel;
	}

	@Override
	public Connection[] getDependents() {
		return new Connection[] { this };
	}

	@Override
	void addClosures(int thro,List<BaseConnection> connections,List<Integer> throwIndexes) {
		for(int i=0; i<baseConnections.length; ++i) {
			if(baseConnections[i] == null) {
				continue;
			}
			int from = poleRemaps[i];
			int to = throwRemaps[thro][i];
			if(from >= 0) {
				baseConnections[i].addClosures(from,connections,throwIndexes);
			}
			if(to >= 0) {
				baseConnections[i].addClosures(to,connections,throwIndexes);
			}
		}
	}
}
