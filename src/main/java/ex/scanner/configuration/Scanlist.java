/*
 * Turns a table of scan rows into an ordered list of ScanStep objects and sends them, encoded per
 * slot, to the scanner hardware. initialize loads each switch slot's channels, multiwire channels
 * and relays into shared maps. parseScanlist then walks the table, tracking relay state in one
 * IntegerBitSet per switch slot and open paths by their text, and emits setup, DMM config,
 * measure, short, unshort and disconnect steps. applyScanlist folds repeatable substeps and
 * streams the result through ScanCore, so the calls must run in that order, and it refuses a list
 * whose last parse did not finish. DmmConfig maps saved DMM configurations to backplane channel
 * names, and the two wizard methods pass edited cell text back through StringUpdater.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.Slot;
import ex.dmm.DmmCore;
import ex.platform.PlatformCore;
import ex.scanner.ScanCore;
import ex.spec.DmmConstants;
import ex.spec.Switch;
import ex.switchx.SwitchCore;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Multiwire;
import ex.switchx.configuration.Relay;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.Channel;
import ex.switchx.path.ConnectionException;
import ex.switchx.path.Connections;
import ex.switchx.path.MetaChannel;
import ex.util.IntegerBitSet;

import java.awt.Component;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Parse state in the fields below carries over between calls to parseSetupSubstep and
 * parseSweepSubstep within one parseScanlist run, so the results of those methods depend on the
 * order in which they are called.
 */
public class Scanlist {
	private static final boolean PERSISTENT_SETUP_PHASE = true;
	private static final boolean DEBUG_OUT = false;
	private List<ScanStep> steps = null;
	private Client client = null;
	private Collection<Slot> slots = null;
	private Map<String, BaseChannel> channelMap = null;
	private Map<String, MetaChannel> multiwireChannelMap = null;
	private Map<Integer, Collection<Relay>> relays = null;
	/**
	 * Cleared at the start of parseScanlist and set only after its last row is parsed, so an
	 * exception part way through a parse leaves applyScanlist refusing to run.
	 */
	private boolean valid_scanlist = false;
	
	/**
	 * Must run before parsing: newSwitchBitSets and the disconnect rework read the relay map, and
	 * newPath resolves names only from the channel maps that initConfiguration fills. Resetting
	 * dmmslot makes getDmmSlot search the new slot collection.
	 */
	public void initialize(Client client, Collection<Slot> slots) throws ConfigurationException, IOException {
		this.client = client;
		this.slots = slots;
		dmmslot = -1;
		initConfiguration();
	}
	
	private int dmmslot = -1;
	/**
	 * Caches the index of the first DMM slot found; while none exists it returns -1 and searches
	 * again on every call. The callers in this class treat any index below 1 as having no DMM.
	 */
	public int getDmmSlot() {
		if (dmmslot < 0)
			for (Slot s : slots)
				if (s.getType() == Slot.Type.DMM) {
					dmmslot = s.getIndex();
					break;
				}
		
		return dmmslot;
	}
	
	/**
	 * Returns the live list that parseScanlist fills and parseSweepSubstep edits, not a copy.
	 */
	public List<ScanStep> getSteps() {
		if (steps == null)
			steps = new ArrayList<ScanStep>();
		return steps;
	}
	
	/**
	 * Open paths keyed by the exact substep text that connected them, such as "1!CH1->1!COM"; a
	 * disconnect must repeat that same text after the ~ to find its path.
	 */
	private Map<String, Connections.Path> paths = null;
	private Map<String, Connections.Path> getPaths() {
		if (paths == null)
			paths = new HashMap<String, Connections.Path>();
		return paths;
	}
	
	/**
	 * Each name between -> delimiters is looked up first among plain channels and then among
	 * multiwire channels, so "2!CH3->2!DCV" yields a two-channel path. An unknown name throws
	 * ConnectionException before anything is connected.
	 */
	private Connections.Path newPath(String substep) throws ConnectionException {
		String[] channelNames = substep.split(PATH_DELIM);
		Channel[] channels = new Channel[channelNames.length];
		
		for (int i = 0; i < channelNames.length; i++) {
			channels[i] = getChannelMap().get(channelNames[i]);
			if (channels[i] == null) {
				channels[i] = getMultiwireChannelMap().get(channelNames[i]);
				if (channels[i] == null)
					throw new ConnectionException("No connections found to channel '" + channelNames[i] + "'");
			}
		}
		
		return new Connections.Path(channels);
	}
	
	/**
	 * Applies one connect or ~disconnect to bitSets and the paths map. If scanStep is given, it
	 * then adds a SwitchSubStep holding the whole slot bitset for each switch slot whose bits
	 * differ from the most recently recorded state. With a null scanStep only the tracked state
	 * changes, which is how unrecorded disconnects and the initial shorts are handled.
	 */
	private void parseSetupSubstep(IntegerBitSet[] bitSets, ScanStep scanStep, String substep, List<ScanStep> checkAlso) throws ConnectionException {
		substep = substep.trim();
		
		if (substep.length() < 1)
			return;
		
		if (substep.substring(0, 1).equals(DISCONNECT)) {
			substep = substep.substring(1);
			
			Connections.Path path = getPaths().get(substep);
			if (path == null)
				throw new ConnectionException("No handle to path '" + substep + "'");
			
			// The path is dropped from the map after disconnecting, so a second ~ with the same
			// text fails with "No handle to path".
			Connections.disconnect(bitSets, path);
			
			getPaths().remove(substep);
		} else {
			Connections.Path path = newPath(substep);
			Connections.connect(bitSets, path);
			// Connecting the same text twice replaces the stored path, so only the latest one can
			// be disconnected by that text.
			getPaths().put(substep, path);
		}

		if (scanStep == null)
			return;
		
		// only add switch substeps whose state differs from the latest known state of that slot
		for (int i = 0; i < bitSets.length; i++) {
			if (bitSets[i] == null) continue;
			boolean skip = false;
			boolean found = false;
			// Steps built in the current call (checkAlso) are searched newest first. A step
			// throwing NoDataException has nothing for slot i and is passed over, and the first
			// step that does have data decides: equal data means skip. The committed step list is
			// searched the same way only if none of them has data for the slot.
			if (checkAlso != null)
				for (int last = checkAlso.size() - 1; !skip && last >= 0; last--)
					try {
						if (checkAlso.get(last).dataIs(i, bitSets[i].toArray()))
							skip = true;
						found = true;
						break;
					} catch (ScanStep.NoDataException e) {}
			for (int last = getSteps().size() - 1; !found && !skip && last >= 0; last--)
				try {
					if (getSteps().get(last).dataIs(i, bitSets[i].toArray()))
						skip = true;
					break;
				} catch (ScanStep.NoDataException e) {}
			if (skip) continue;
			// Non-switch entries of bitSets are null and were skipped above, so i is always a
			// switch slot here.
			scanStep.getSteps().put(i, new ScanStep.SwitchSubStep(bitSets[i]));
		}
	}
	
	/**
	 * Builds an array indexed directly by slot number, so it has the highest switch index plus one
	 * entries, and non-switch positions stay null. For example, switch slots 2 and 5 give six
	 * entries with only 2 and 5 filled. With no switch slot it returns null.
	 */
	private IntegerBitSet[] newSwitchBitSets() {
		int max = -1;
		
		for (Slot s : slots) {
			if (s.getType() == Slot.Type.Switch && s.getIndex() > max)
				max = s.getIndex();
		}
		
		if (max < 0)
			return null;
		
		IntegerBitSet[] ret = new IntegerBitSet[max + 1];
		
		for (Slot s : slots) {
			if (s.getType() != Slot.Type.Switch) continue;
			
			ret[s.getIndex()] = SwitchCore.getClearBitSet(
					getRelays().get(s.getIndex()),
				null, null, null);
		}
		
		return ret;
	}

	private String lastConfig = "";
	private DmmConstants.VTEXDmmFunctionEnum lastConfigFunction;
	/**
	 * Puts the DMM part of a setup step on the DMM slot and returns the config's backplane channel
	 * suffix. configIndex is the config's position in getConfigs(), and that position is what the
	 * DmmConfigSubStep carries, so the array order must match the DMM's saved list.
	 */
	private String addDmmConfigStep(ScanStep step, String channel, String configname) throws IOException, ConnectionException, JSONException {
		int slot = getDmmSlot();
		if (slot < 1)
			throw new IOException("No DMM slot found.");
		
		int configIndex = 0;
		for (DmmConfig config : getConfigs())
			if (configname.equals(config.name)) {
				// A repeated config puts an empty SubStep in the DMM slot instead of
				// reconfiguring, and lastConfigFunction keeps the function from the earlier selection.
				if (lastConfig .equals(configname)) {
					step.getSteps().put(slot, new ScanStep.SubStep());
				} else {
					lastConfig = configname;
					lastConfigFunction = config.function;
					step.getSteps().put(slot, new ScanStep.DmmConfigSubStep(configIndex));
				}
				// The backplane suffix is returned for repeated configs too, because the connect
				// path is rebuilt for every sweep item.
				return config.bplChan();
			}else
				configIndex++;
		
		throw new ConnectionException("No matching backplane channel found for DMM config " + configname);
	}
	
	/**
	 * The returned step records the measured channel, which getLastChannel later searches for.
	 */
	private ScanStep dmmMeasureStep(String ch, String config) throws IOException {
		int slot = getDmmSlot();
		if (slot < 1)
			throw new IOException("No DMM slot found.");
	
		// Add DMM measure step
		ScanStep ss = new ScanStep(String.format("Measuring %s on %s", config, ch), slots);
		ss.setMeasuredChannel(ch);
		// lastConfigFunction holds the function (not the effective function) of the config last chosen by
		// addDmmConfigStep, so this must run after that call.
		ss.setFunction(lastConfigFunction);
		ss.getSteps().put(slot, new ScanStep.DmmMeasureSubStep());
		return ss;
	}
	
	/**
	 * Per-row sweep state: lastConnect and lastDisconnect are the most recently emitted setup and
	 * disconnect steps, used to rework that disconnect when the next connect arrives.
	 * parseScanlist resets all three at the start of each row's sweep.
	 */
	private ScanStep lastConnect = null;
	private ScanStep lastDisconnect = null;
	private String lastChannel = null;
	/**
	 * Expands one "channel=config" sweep item into a setup step, an optional unshort step, a
	 * measure step, an optional reshort step and a disconnect step, returned in order for the
	 * caller to append. separateDisconnect is true only for the last item of a comma group.
	 */
	private Collection<ScanStep> parseSweepSubstep(
			IntegerBitSet[] bitSets, String substep, boolean separateDisconnect
			) throws ConnectionException, IOException, JSONException {
		List<ScanStep> ret = new ArrayList<ScanStep>();
		
		substep = substep.trim();
		
		if (substep.length() < 1)
			return ret;
			
		String[] channels = substep.split(MEAS_DELIM);
		if (channels.length != 2)
			throw new ConnectionException("Invalid sweep substep '" + substep + "'");
		
		// Add a new setup step for switching, etc
		String chan = channels[0];
		String conf = channels[1];
		ScanStep setup = new ScanStep("Switching to channel " + chan + " and config " + conf, slots);
		// Read before addDmmConfigStep, which overwrites lastConfig.
		boolean newConf = !conf.equals(lastConfig);
		
		String bplChan = addDmmConfigStep(setup, chan, conf);
		
		// Routes the channel to the DMM backplane channel on the same slot: "3!CH5" with a DC
		// volts config gives "3!CH5->3!DCV". A name without "!" gets no prefix, because indexOf
		// returns -1 and the substring is then empty.
		String connectStep = chan + PATH_DELIM + chan.substring(0, chan.indexOf("!") + 1) + bplChan;
		// Removes whatever step was queued last. When the previous item used separateDisconnect,
		// that step is its disconnect step, so no disconnect is emitted between two uses of the
		// same channel.
		if (separateDisconnect && chan.equals(lastChannel)) {
			ScanStep lastQueued = getSteps().get(getSteps().size() - 1);
			getSteps().remove(lastQueued);
		}
		
		// ret is still empty here, so the duplicate check falls through to the committed steps.
		parseSetupSubstep(
				bitSets,
				setup,
				connectStep,
				ret);
		
		// Add the setup step only when the measured channel or the config changes
		if (!chan.equals(lastChannel) || newConf) {
			ret.add(setup);
			
			// Rework the previous disconnect step against this connect step
			if (separateDisconnect && lastConnect != null && lastDisconnect != null)
				for (Slot s : slots) {
					ScanStep.SubStep newConnect = setup.getSteps().get(s.getIndex());
					ScanStep.SubStep oldConnect = lastConnect.getSteps().get(s.getIndex());
					ScanStep.SubStep oldDisconnect = lastDisconnect.getSteps().get(s.getIndex());
					
					if (!(  newConnect  instanceof ScanStep.SwitchSubStep &&
							oldConnect  instanceof ScanStep.SwitchSubStep &&
							oldDisconnect instanceof ScanStep.SwitchSubStep
							)) continue;
					
					ScanStep.SwitchSubStep    
					nc = (ScanStep.SwitchSubStep)   newConnect,
					oc = (ScanStep.SwitchSubStep)   oldConnect,
				  od = (ScanStep.SwitchSubStep) oldDisconnect;
					
					IntegerBitSet newDisconnect = nc.getBitSet();
					
					// disconnect only old set bits which are not in the new set
					newDisconnect.andOr(oc.getBitSet(), SwitchCore.getInvertBitSet(getRelays().get(s.getIndex())));
					
					od.setBitSet(newDisconnect);
				}
			
			// lastConnect moves only when a setup step is actually emitted.
			lastConnect = setup;
		}

		// Disconnect the short between a current channel's inputs before measuring it
		Multiwire m = null;
		// If several current multiwires share this name, the last one in the list is used.
		for (Multiwire mw : getMultiwireChannels())
			if (mw.name.equals(chan) && mw.isCurrentChannel) {
				m = mw;
			}
		if (m != null) {
			ScanStep unshort = new ScanStep("Disconnecting short between channel " + chan + " inputs", slots);
			Multiwire.Channel[] chans = m.channels.toArray(new Multiwire.Channel[m.channels.size()]);
			// Disconnecting a path that was never stored throws, so in that case the short path is
			// connected first and then disconnected; either way bitSets ends with the short
			// disconnected.
			try {
				parseSetupSubstep(bitSets, unshort,
					DISCONNECT + (chans[0].name + PATH_DELIM + chans[chans.length - 1].name),
					ret);
			} catch (ConnectionException e) { // short not known yet: connect it, then disconnect it
				parseSetupSubstep(bitSets, unshort,
						chans[0].name + PATH_DELIM + chans[chans.length - 1].name,
						ret);
				parseSetupSubstep(bitSets, unshort,
						DISCONNECT + (chans[0].name + PATH_DELIM + chans[chans.length - 1].name),
						ret);
			}
			
			// Same channel again: drop the last queued step instead of adding the unshort step
			if (separateDisconnect && chan.equals(lastChannel)) {
				ScanStep lastQueued = getSteps().get(getSteps().size() - 1);
				getSteps().remove(lastQueued);
			} else
				ret.add(unshort);
		}
		
		// Make the measurement
		ret.add(dmmMeasureStep(chan, conf));
		
		// Reconnects the same first-to-last path that was disconnected above and stores it again
		// in the paths map, so the next unshort can find it.
		if (m != null) {
			ScanStep reshort = new ScanStep("Reconnecting short between channel " + chan + " inputs", slots);
			Multiwire.Channel[] chans = m.channels.toArray(new Multiwire.Channel[m.channels.size()]);
			parseSetupSubstep(bitSets, reshort,
				chans[0].name + PATH_DELIM + chans[chans.length - 1].name,
				ret);
			ret.add(reshort);
		}
		
		// Disconnect the channels we connected
		ScanStep disconnect = null;
		if (separateDisconnect)
			disconnect = new ScanStep("Disconnect channel " + chan, slots);
		// With disconnect null, parseSetupSubstep still updates bitSets and removes the path, so
		// the next item starts from the disconnected state; only the recorded step is left out.
		parseSetupSubstep(
				bitSets,
				disconnect,
				DISCONNECT + connectStep,
				ret);
	
		// Add the disconnect step if it's not going to be connected again
		if (separateDisconnect) {
			ret.add(disconnect);
			lastDisconnect = disconnect;
		}
		
		lastChannel = chan;
		
		return ret;
	}
	
	/**
	 * Resets every channel's connection state and forgets stored paths, then returns fresh cleared
	 * bitsets with the shorts on current channels already closed.
	 */
	private IntegerBitSet[] resetSwitchState() {
		Connections.reset(getChannelMap().values());
		Connections.reset(getMultiwireChannelMap().values());
		getPaths().clear();
		IntegerBitSet[] bitSets = newSwitchBitSets();
		addCurrentShortPaths(bitSets);
		return bitSets;
	}

	/**
	 * The scratch step is discarded, so each short is recorded only in bitSets and the paths map.
	 * It reaches the hardware through the next switch substep emitted for that slot, which carries
	 * the whole slot bitset. A short that cannot be connected is ignored.
	 */
	private void addCurrentShortPaths(IntegerBitSet[] bitSets) {
		for (Multiwire mw : getMultiwireChannels())
			if (mw.isCurrentChannel) {
				ScanStep scratchStep = new ScanStep("dummy", slots);
				Multiwire.Channel[] chans = mw.channels.toArray(new Multiwire.Channel[mw.channels.size()]);
				try {
					parseSetupSubstep(bitSets, scratchStep,
						chans[0].name + PATH_DELIM + chans[chans.length - 1].name,
						null);
				} catch (ConnectionException e) {
				}
			}
	}
	
	// each row holds a setup column and a sweep column
	public synchronized void parseScanlist(Vector<Vector<Object>> table) throws ConnectionException, IOException, JSONException {
		// Clears everything a previous parse left, and setting configs to null makes getConfigs
		// reload the DMM configs. An empty or null table returns early with the list still
		// invalid.
		valid_scanlist = false;
		
		lastConfig = "";
		
		getSteps().clear();
		configs = null;
		
		if (table == null || table.size() < 1) return;
		
		IntegerBitSet[] bitSets = resetSwitchState();
		
		int step = 0;
		for (Vector<Object> row : table) {
			
			// The row counter step only labels error messages and step descriptions.
			if (row.size() != 2)
				throw new IOException(String.format("Got %d columns in row %d, expected 2", row.size(), step));
				
			String setup = row.get(0).toString();
			String sweep = row.get(1).toString();
			// Each ;-separated group becomes one setup step, and its ,-separated paths are applied
			// together. For example, "1!A->1!B,1!C->1!D;~1!A->1!B" gives one step closing both
			// paths and then one step opening the first. Spaces are stripped so that a later ~
			// matches the stored text.
			for (String substep : setup.split(SEQ_DELIM)) {
				substep = substep.replace(" ", "");
				
				ScanStep setupStep = new ScanStep(String.format("Step %d setup", step), slots);
				
				for (String subsubstep : substep.split(SIMUL_DELIM))
					parseSetupSubstep(bitSets, setupStep, subsubstep, null);
				
				getSteps().add(setupStep);
			}
			
			// Reset for each row, so disconnect rework and same-channel folding never reach across
			// rows. lastConfig is not reset here, so a config repeated from the previous row is
			// not sent again.
			lastDisconnect = null;
			lastConnect = null;
			lastChannel = "";
			
			for (String substep : sweep.split(SEQ_DELIM)) {
				substep = substep.replace(" ", "");
				String[] subsubsteps = substep.split(SIMUL_DELIM);
				// Only the last item of each comma group gets its own disconnect step.
				for (int k = 0; k < subsubsteps.length; k++)
					getSteps().addAll(parseSweepSubstep(bitSets, subsubsteps[k], (k==subsubsteps.length-1)));
			}
			
			ScanStep wait = new ScanStep("Wait for trigger", slots);
			wait.setTrigWait();
			getSteps().add(wait);
			step++;
		}
		
		// Last step
		ScanStep end = getSteps().get(getSteps().size() - 1);
		end.setDone();
		end.setDescription("Done");
		valid_scanlist = true;
	}
	
	// for rows in a table, rename sweep definitions' parameters
	public synchronized void replaceConfigs(Vector<Vector<Object>> table, Map<String,List<String>> renamed) throws IOException {
		// Each sweep item must be "channel=config"; a blank sweep cell is left as it is. A renamed
		// config takes the last name in its list, so "1!CH1 = V1" with V1 mapped to [V1a, V1b]
		// becomes "1!CH1=V1b". The output is rejoined without spaces.
		if (renamed.size() < 1) return;
		// Rows are changed in place, and the setup column is not touched.
		for (Vector<Object> row : table) {
			
			if (row.size() != 2)
				throw new IOException(String.format("Got %d columns, expected 2", row.size()));
				
			String sweep = row.get(1).toString();
			if (sweep.trim().isEmpty())
				continue;
			String newSweep = "";
			for (String substep : sweep.split(SEQ_DELIM)) {
				substep = substep.replace(" ", "");
				String[] subsubsteps = substep.split(SIMUL_DELIM);
				for (String item : subsubsteps) {
					String[] pair = item.split(MEAS_DELIM);
					if (pair.length != 2)
						throw new IOException(String.format("Got %d parts, expected 2", pair.length));
					for (String orig : renamed.keySet()) {
						// A name mapped to an empty list is left unchanged.
						if (orig.equals(pair[1]) && renamed.get(orig).size() > 0) {
							pair[1] = renamed.get(orig).get(renamed.get(orig).size() - 1);
							break;
						}
					}
					newSweep += pair[0] + "=" + pair[1] + ",";
				}
				// Each comma group is rejoined with commas and closed with ";", and the final ";"
				// is cut off after the loop.
				newSweep = newSweep.substring(0, newSweep.length() - 1) + ";";
			}
			newSweep = newSweep.substring(0, newSweep.length() - 1);
			row.set(1, newSweep);
		}
	}
	
	/**
	 * One saved DMM configuration. For temperature configs, the transducer rather than the
	 * function decides the backplane channel and the measuring function.
	 */
	public static class DmmConfig {
		public final String name;
		public final DmmConstants.VTEXDmmFunctionEnum function;
		public final DmmConstants.VTEXDmmTransducerTypeEnum transducer;
		public DmmConfig(String n, DmmConstants.VTEXDmmFunctionEnum f, DmmConstants.VTEXDmmTransducerTypeEnum t) {
			name = n; function = f; transducer = t;
		}
		/**
		 * Reads the "Function" and "Transducer Type" strings from the saved config JSON and maps
		 * them to enum values through PlatformCore.valueOf. A missing key makes getString throw
		 * JSONException.
		 */
		public DmmConfig(String n, JSONObject json) throws JSONException {
			name = n;
			function = (DmmConstants.VTEXDmmFunctionEnum) PlatformCore.valueOf(
					DmmConstants.VTEXDmmFunctionEnum.values(),
					json.getString("Function"));
			transducer = (DmmConstants.VTEXDmmTransducerTypeEnum) PlatformCore.valueOf(
					DmmConstants.VTEXDmmTransducerTypeEnum.values(),
					json.getString("Transducer Type"));
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		/**
		 * A temperature config with a 4-wire RTD yields 4-wire resistance, while any other
		 * function is returned unchanged.
		 */
		public DmmConstants.VTEXDmmFunctionEnum getEffectiveFunction() {
			if (function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature)
				return functionForTransducer(transducer);
			else
				return function;
		}
		
		/**
		 * Transducers not listed give null, which bplChanForFunc turns into an empty channel name.
		 */
		public static DmmConstants.VTEXDmmFunctionEnum functionForTransducer(DmmConstants.VTEXDmmTransducerTypeEnum t) {
			switch (t) {
				case VTEXDmmTransducerTypeThermocouple:
					return DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts;
				case VTEXDmmTransducerTypeThermistor:   return DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes;
				case VTEXDmmTransducerType2WireRtd:     return DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes;
				case VTEXDmmTransducerType3WireRtd:     return DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes;
				case VTEXDmmTransducerType4WireRtd:     return DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction4WireRes;
				default:
					return null;
			}
		}

		/**
		 * Frequency and period are measured through the AC volts channel; null or any unlisted
		 * function gives an empty string.
		 */
		public static String bplChanForFunc(DmmConstants.VTEXDmmFunctionEnum func) {
			if (func == null) return "";
			switch (func) {
				case VTEXDmmFunctionDCVolts:        return "DCV";
				case VTEXDmmFunctionACVolts:        return "ACV";
				case VTEXDmmFunctionDCCurrent:      return "DCI";
				case VTEXDmmFunctionACCurrent:      return "ACI";
				case VTEXDmmFunction2WireRes:       return "2WOHM";
				case VTEXDmmFunction4WireRes:       return "4WOHM";
				case VTEXDmmFunctionFreq:
				case VTEXDmmFunctionPeriod:       return "ACV";
				default:
					return "";
				}
		}
		/**
		 * Accepts either enum type so that results of getFuncOrTrans can be passed directly;
		 * anything else gives an empty string.
		 */
		public static String bplChanForFunc(Object o) {
			if (o instanceof DmmConstants.VTEXDmmTransducerTypeEnum)
				o = functionForTransducer((DmmConstants.VTEXDmmTransducerTypeEnum)o);
			if (o instanceof DmmConstants.VTEXDmmFunctionEnum)
				return bplChanForFunc((DmmConstants.VTEXDmmFunctionEnum)o);
			return "";
		}
		
		/**
		 * Temperature with a thermocouple goes from transducer to DC volts to "DCV", while a plain
		 * 2-wire resistance config gives "2WOHM".
		 */
		public String bplChan() {
			return bplChanForFunc(getFuncOrTrans());
		}
		
		public Object getFuncOrTrans() {
			if (function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature)
				return transducer;
			else
				return function;
		}
	}
	private DmmConfig[] configs = null;
	/**
	 * Lazily loads the saved configs from the DMM slot. configList is a comma-separated name list,
	 * and each non-empty name is looked up in saved.configs. The array order fixes the indices
	 * that addDmmConfigStep sends. With no DMM slot above 0 it returns null, and with an empty
	 * list it returns an empty array.
	 */
	public DmmConfig[] getConfigs() throws IOException, JSONException {
		if (configs == null) {
			int slot = getDmmSlot();
			if (slot > 0) {
				DmmCore.SavedConfigurations saved = new DmmCore.SavedConfigurations();
				saved.get(client, getDmmSlot());
				if (saved.configList.length() > 0) {
					configs = new DmmConfig[saved.numOfConfigs];
					int i=0;
					for (String c : saved.configList.split(","))
						if (!c.equals("")) {
							configs[i] = new DmmConfig(c, saved.configs.get(c));
							i++;
						}
				} else configs = new DmmConfig[0];
			}
		}
		
		return configs;
	}
	
	// find the last channel measured in or before the given step, wrapping around to the end
	public String getLastChannel(int step) {
		// Walks backwards from step, wrapping from index 0 to the end, until it finds a step with
		// a measured channel or comes back to step. With 10 steps and step 2, it checks 2, 1, 0, 9
		// and so on down to 3. An out-of-range step, including any step on an empty list, returns
		// null.
		String ret = null;
		int i = step;
		do {
			try {
				ret = getSteps().get(i).getMeasuredChannel();
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
			if (ret != null)
				return ret;
			
			if (--i < 0)
				i += getSteps().size();
		} while (i != step);
		return null;
	}
	
	// get setup channel names
	public String[] getSetupChannels() {
		// Collects the names of external channels from both maps, in the maps' iteration order
		// rather than sorted.
		String[] dummy = new String[0];
		
		Collection<String> names = new ArrayList<String>();
		for (Map.Entry<String, BaseChannel> e : getChannelMap().entrySet())
			if (e.getValue().isExternal())
				names.add(e.getKey());
		for (Map.Entry<String, MetaChannel> e : getMultiwireChannelMap().entrySet())
			if (e.getValue().isExternal())
				names.add(e.getKey());
		
		return names.toArray(dummy);
	}
	
	/**
	 * Callback for the wizards: update receives the edited cell text, and error receives a message
	 * to show.
	 */
	public static interface StringUpdater {
		public void update(String s);
		public void error(String msg);
	}
	
	// do the DMM config wizard magic (using sweeplist format for the backplane route)
	public void showSweepWizard(final Component parent, final String initial, final StringUpdater after) {
		// Reloads the DMM configs on a SwingWorker background thread. Then, in done, which
		// SwingWorker runs on the event dispatch thread, it either reports why the wizard cannot
		// open or shows the wizard and passes its result to after.update.
		new SwingWorker<DmmConfig[], Void>(){
			@Override
			protected DmmConfig[] doInBackground() throws IOException, JSONException {
				// Clears the enclosing Scanlist's configs field, so getConfigs fetches from the
				// slot again.
				configs = null; // force reload
				return getConfigs();
			}
			
			@Override
			public void done() {
				DmmConfig[] configs = new DmmConfig[0];
				try {
					configs = get();
					if (configs == null || configs.length < 1)
						after.error("Didn't find any DMM configs");
					else if (getMultiwireChannels().size() < 1)
						after.error("Didn't find any measurable channels");
					else
						after.update(SweepWizard.showWizard(
								parent,
								getMultiwireChannels(),
								configs,
								initial));
				} catch (InterruptedException e) {
					after.error("Interrupted while getting DMM configs: " + e.getMessage());
				} catch (ExecutionException e) {
					after.error("Could not get DMM configs: " + PlatformCore.getMessage(e));
				}
			}
		}.execute();
	}
	
	// do the initial scanlist item 'switch configuration' wizard magic
	public void showSetupWizard(Component parent, String initial, StringUpdater after) {
		// Runs on the calling thread; any exception from gathering channels or from the wizard is
		// passed to after.error as its message.
		try {
			after.update(SwitchWizard.showWizard(
				parent,
				getSetupChannels(),
				initial));
		} catch (Exception e) {
			after.error(e.getMessage());
		}
	}
	
	/**
	 * Scanlist cell syntax: setup cells are ;-separated steps of ,-separated paths, and each path
	 * is a -> chain of channel names, optionally prefixed by ~. Sweep cells use the same ; and ,
	 * with channel=config items. These strings are also passed to String.split as regular
	 * expressions.
	 */
	public static final String
		PATH_DELIM  = "->",   // connect to this channel
		MEAS_DELIM  = "=",    // channel and DMM configuration to measure with
		SEQ_DELIM   = ";",
	  SIMUL_DELIM = ",",
	  PHASE_DELIM = "|",
	  STEP_DELIM  = "/",
	  DISCONNECT  = "~";    // this phase should disconnect, not connect, the path
	
	/**
	 * Orders channel names so that single-digit numbers sort before two-digit ones; non-String
	 * arguments compare as equal.
	 */
	public static class ChannelComparator implements Comparator<Object> {
		@Override
		public int compare(Object a, Object b) {
			if (!(a instanceof String && b instanceof String))
				return 0;
			String
				textA = (String)a,
				textB = (String)b;
			
			// zero-pad single digits until nothing changes, then compare
			while (true) {
				// A separator consumed by one match cannot start the next, so "1!2" becomes "01!2"
				// on the first pass and "01!02" on the second; the loop repeats until neither
				// string changes. "1!CH2" and "1!CH10" end up as "01!CH02" and "01!CH10" before
				// the default-locale Collator compares them.
				String
					nextA = textA.replaceAll("(\\D|^)(\\d)(\\D|$)","$10$2$3"),
					nextB = textB.replaceAll("(\\D|^)(\\d)(\\D|$)","$10$2$3");
				
				if (textA.equals(nextA) && textB.equals(nextB)) {
					return Collator.getInstance().compare(textA, textB);
				}
				textA = nextA;
				textB = nextB;
			}
		}
	}
	
	private List<Multiwire> multiwires = null;
	private List<Multiwire> getMultiwireChannels() {
		if (multiwires == null)
			multiwires = new ArrayList<Multiwire>();
		return multiwires;
	}
	
	private Map<String, BaseChannel> getChannelMap() {
		if (channelMap == null)
			channelMap = new HashMap<String, BaseChannel>();
		return channelMap;
	}
	private Map<String, MetaChannel> getMultiwireChannelMap() {
		if (multiwireChannelMap == null)
			multiwireChannelMap = new HashMap<String, MetaChannel>();
		return multiwireChannelMap;
	}
	
	private Map<Integer, Collection<Relay>> getRelays() {
		if (relays == null)
			relays = new HashMap<Integer, Collection<Relay>>();
		return relays;
	}
	/**
	 * Rebuilds all switch-derived state from scratch. For each switch slot it reads the switch
	 * configuration document, compiles its multiwires, channels and relays, and registers channel
	 * names under the slot prefix, so slot 3 gives "3!". A ConfigurationException is rethrown with
	 * the slot index added, and slots loaded before it stay loaded.
	 */
	private void initConfiguration() throws ConfigurationException, IOException {
		
		getChannelMap().clear();
		getMultiwireChannelMap().clear();
		getRelays().clear();
		getMultiwireChannels().clear();
		SwitchCore.clearCaches();
		
		for (Slot slot : slots) {
			if (slot.getType() != Slot.Type.Switch)
				continue;
			
			String prefix = String.format("%d!", slot.getIndex());
			
			try {
				Map<String, Document> libraryMap = SwitchCore.getLibraries(client, slot.getIndex(), -1);

				Document configuration = libraryMap.get(Switch.SWITCH_CONFIG_FILENAME);
				
				Collection<Multiwire> multiwires = Configurations.compileAllMultiwires(configuration);
				Collection<ex.switchx.configuration.Channel> channels = Configurations.compileAllChannels(configuration);
				
				// Scan configuration channels are also flagged as configuration channels before
				// they are registered.
				for (ex.switchx.configuration.Channel c : channels)
					if (c.isScanConfiguration)
						c.isConfiguration = true;
				
				Collection<Relay> slotRelays = Configurations.compileAllRelays(configuration);
				
				SwitchCore.addChannels(getChannelMap(), slotRelays, channels, prefix, slot.getIndex());
				SwitchCore.addMultiwireChannels(getChannelMap(), getMultiwireChannelMap(), multiwires, prefix);
				
				// Relays are stored by slot for newSwitchBitSets and for the invert bitset in
				// parseSweepSubstep.
				getRelays().put(slot.getIndex(), slotRelays);
				for (Multiwire m : multiwires)
					getMultiwireChannels().add(new Multiwire(m, slot.getIndex()));
				
				multiwires = null;
			} catch (ConfigurationException e) {
				throw new ConfigurationException("Failed to load configuration for slot " + slot.getIndex() + ": " + e.getMessage(), e);
			}
		}

		Collections.sort(getMultiwireChannels(), new ChannelComparator());
	}
	/**
	 * Clears the scan memory on every slot and then streams the parsed steps to it in two passes:
	 * the first folds substeps together, and the second encodes them in order.
	 */
	public void applyScanlist() throws IOException {
		
		if (!valid_scanlist)
			throw new IOException("Invalid scanlist.");
	
		// start from scratch
		for (Slot s : slots)
			ScanCore.scanClear(client, s.getIndex());
		
		IntegerBitSet[] lastBitSets = new IntegerBitSet[newSwitchBitSets().length];
		for (int i=0; i < lastBitSets.length; i++) lastBitSets[i] = null;
	
		int index = 0;
		ScanStep.MagicMap magic = new ScanStep.MagicMap();
		Map<Integer, List<Integer>> 
			list = new HashMap<Integer, List<Integer>>();
			// for debugging/logging
		
		// drop skippable steps and fold repeated skippable substeps into the previous one's repeat count
		List<ScanStep> realsteps = new ArrayList<ScanStep>();
		for (ScanStep scanStep : getSteps()) {
			if (scanStep.skippable())
				continue;
			
			// Slots to drop are collected and removed after the keySet loop, because removing them
			// during that iteration would break it.
			List<Integer> toRemove = new ArrayList<Integer>();
			for (int slot : scanStep.getSteps().keySet()) {
				// Only the nearest earlier kept step with a substep on this slot is considered. If
				// both substeps are skippable and that one's offset_repeat is below 0xFF, its
				// count goes up by one and this substep is dropped. Once a count reaches 0xFF, the
				// next skippable substep is kept and later ones fold into it.
				for (int j = realsteps.size() - 1; j >= 0; j--) {
					ScanStep last = realsteps.get(j);
					if (last.getSteps().get(slot) == null) continue;
					
					if (scanStep.getSteps().get(slot).header.skippable() &&
							last.getSteps().get(slot).header.skippable() &&
							last.getSteps().get(slot).header.offset_repeat < 0xFF)
					{
						toRemove.add(slot);
						last.getSteps().get(slot).header.offset_repeat++;
					}
					break;
				}
			}
			for (Integer slot : toRemove)
				scanStep.getSteps().remove(slot);
			
			realsteps.add(scanStep);
		}
		
		for (ScanStep scanStep : realsteps) {
			if (scanStep.skippable() && index == 0) {
				continue;
			}
		
			for (int slot : scanStep.getSteps().keySet()) {
				ScanStep.SubStep subStep = scanStep.getSteps().get(slot);
				
				// Switch substeps are encoded against the previous switch substep of the same
				// slot, starting from null. The bitset fetched before offsetBitSet becomes the
				// reference for the next one.
				if (subStep instanceof ScanStep.SwitchSubStep) {
					ScanStep.SwitchSubStep switchSubStep = (ScanStep.SwitchSubStep)subStep;
					IntegerBitSet bits = switchSubStep.getBitSet();
					switchSubStep.offsetBitSet(lastBitSets[slot]);
					lastBitSets[slot] = bits;
				}
				// Each substep takes the next magic value for its slot from the shared MagicMap
				// before encoding, and the encoded words are sent to that slot in step order.
				subStep.header.magic = magic.next(slot);
				int[] encoded = subStep.encode();
						
				if (!list.containsKey(slot))
					list.put(slot, new ArrayList<Integer>());
				for (int value : encoded)
					list.get(slot).add(value);
				
				ScanCore.scanAdd(client, slot, encoded);
					
			}
		}
	}
}
