/*
 * Shows the DMM configurations stored on one instrument slot as an editable table in a modal
 * dialog, and saves or restores them as JSON through the DmmConfigState chunk. getConfigs fetches
 * each slot's JSON strings with DmmCore.getJsonConfigs and flattens them into an ordered
 * name-to-settings cache, which ConfigTableModel reads for rows and cells. Every edit, add or
 * delete runs on a SwingWorker: the table and buttons are disabled first, the device is changed,
 * then updateTable drops the cache, refetches it and re-enables the controls. Edits go through
 * doSet, which loads the named config, changes one setting, deletes the old entry and saves under
 * the current or new name, recording renames in the renamed map that the Done button reports.
 * start() must be called to initialise DmmCore and show the dialog.
 */
package ex.scanner.configuration;

import ex.Client;
import ex.Client.RetvalException;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.DigitsEnumA;
import ex.dmm.DmmCore.DigitsEnumB;
import ex.dmm.DmmCore.DigitsEnumInterface;
import ex.dmm.DmmCore.TemperatureSettings;
import ex.platform.PlatformCore;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmMeasCompleteDestEnum;
import ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum;
import ex.spec.DmmConstants.VTEXDmmRtdTypeEnum;
import ex.spec.DmmConstants.VTEXDmmSampleLimitDestEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSlopeEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;
import ex.swing.ColumnTooltipTable;
import ex.util.Arrays;
import ex.util.NumberFormatRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The super call passes true, so the dialog is modal and setVisible(true) blocks its caller until
 * Done hides it.
 */
public class DmmConfigManager extends JDialog {
    private static final long serialVersionUID = -1L;

    // DMM config name duplicate
    private static final int VTEX_CORE_E_NAMEIN_USE = 0x8002806C;
    // DMM config name too long
    private static final int VTEX_CORE_E_NAME_TOO_LONG = 0x80028071;

    /**
     * Chunk registered under the "DmmConfigs" key. encode writes one JSON object keyed by config
     * name, and decode reads the same shape back onto the instrument.
     */
    public class DmmConfigState implements ScannerState.StateChunk {
        public String getID() { return "DmmConfigs"; }

        /**
         * For each named config in the JSON, any stored config with that name is loaded and then
         * deleted, so that properties missing from the JSON start from that config's values. Each
         * known property is then pushed to the slot through its Setter, and the result is saved
         * under the name. Input that is not a JSONObject is ignored.
         */
        public void decode(Object o) throws IOException, JSONException {
            Client client = parent.sfpCalls.getConnectedClient();
            int slot = parent.sfpCalls.getDmmSlot();

            if(o instanceof JSONObject) {
                JSONObject j = (JSONObject)o;

                configs = null; // ensure fresh get

                for(String name : j.keySet()) {
                    // The cache is refilled on the first call in this loop and reused for the
                    // later names.
                    if(getConfigs().containsKey(name)) {
                        // Loading before deleting matters: deleting first would leave nothing to
                        // load, and the new save would not start from the stored values.
                        DmmCore.loadConfiguration(client, slot, name);
                        DmmCore.deleteConfiguration(client, slot, name);
                    }
                    JSONObject config = j.getJSONObject(name);
                    Collection<String> props = new ArrayList<String>();

                    for(String p : JSONObject.getNames(config))
                        props.add(p);

                    // Properties are applied in the setters map's insertion order, not the JSON's
                    // order, so Function reaches the instrument before Option and Range, and so on
                    // down the map.
                    for(String prop : getSetters().keySet()) {
                        if(props.contains(prop)) {
                            // config.get returns whatever org.json parsed (String, Integer,
                            // Double, Boolean), and each Setter coerces or rejects that type.
                            getSetters().get(prop).set(config.get(prop));
                            props.remove(prop);
                        }
                    }

                    // Any property left here matched no setter. For example, leftovers Foo and Bar
                    // build ", Foo, Bar", and replaceFirst strips the leading separator to give
                    // "Foo, Bar". In that case the config is not saved under this name.
                    if(props.size() > 0) {
                        String unknown = "";
                        for(String p : props)
                            unknown += ", " + p;
                        unknown = unknown.replaceFirst(", ", "");
                        parent.sfpCalls.statusWarning(String.format("Unknown DMM Config options in config %s: %s", name, unknown));
                    }
                    else
                        DmmCore.saveConfiguration(client, slot, name);
                }
            }
        }

        /**
         * Merges every JSON string from the slot into one object. If two strings carry the same
         * config name, the later put overwrites the earlier one.
         */
        public JSONObject encode() throws IOException, JSONException {
            Client client = parent.sfpCalls.getConnectedClient();
            int slot = parent.sfpCalls.getDmmSlot();
            JSONObject j = new JSONObject();

            for(String c : DmmCore.getJsonConfigs(client, slot)) {
                JSONObject o = new JSONObject(c);

                for(String name : JSONObject.getNames(o))
                    j.put(name, o.get(name));
            }
            return j;
        }
    }

    /**
     * Values that Arrays.contains finds here are skipped when the editors' combo boxes are filled.
     * The same array is checked against functions, digits, auto-zero values, options and ranges.
     */
    private static final Object exclude[] = {
        DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCCurrent,
        DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunctionACPlusDCVolts
    };

    /**
     * Header tooltips, one per column and in the same order as ConfigTableModel.columnNames. Both
     * arrays have ten entries and must stay aligned.
     */
    private static final String columnTips[] = {
        "Configuration name; may only contain alphanumeric characters, dash (-), and underscore(_)",
        "Which measurement function to use",
        "The function-specific option",
        "Defines the minimum and maximum possible measurements",
        "The measurement accuracy",
        "The amount of time to measure for; set automatically by Digits, and vice-versa",
        "Whether or not to automatically take an internal zero reading for reference before each measurement",
        "The amount of time to wait before performing a measurement",
        "The measured value will have a linear scaling mx+b applied to it before being returned; this is that 'm'",
        "The measured value will have a linear scaling mx+b applied to it before being returned; this is that 'b'"
    };

    /**
     * The UI fields below are built lazily by their getters, and each is created once per dialog.
     */
    private JScrollPane scrollPane = null;
    private ColumnTooltipTable table = null;
    private AbstractTableModel model = null;
    private AbstractButton doneButton = null, newButton = null, deleteButton = null;
    private JPanel buttonPanel = null;

    private Container backPane = null;

    /**
     * Source of sfpCalls, which supplies the connected client, the DMM slot number and the
     * status-bar warnings used throughout.
     */
    private ConfigPanel parent = null;

    /**
     * Created lazily by getState, so every caller gets the same chunk instance.
     */
    private DmmConfigState state = null;

    // Keyed by the original config name; the last entry in each list is the
    // final config name to map to
    // Access this through getRenamed()
    private Map<String, List<String>> renamed = null;

    /**
     * Cache of config name to settings JSON, in the order the device returned them. Null means
     * stale: getConfigs refills it on the next call, and getRowCount reports 0 while it is null.
     */
    private Map<String, JSONObject> configs = null;

    /**
     * Converts one raw JSON value to the type a DmmCore setter needs and applies it to the slot.
     * It throws IOException when the value has the wrong type.
     */
    private interface Setter {
        void set(Object t) throws IOException;
    }

    /**
     * Property name to Setter. The LinkedHashMap keeps insertion order, and decode relies on that
     * order.
     */
    private Map<String, Setter> setters = null;

    /**
     * Built once. String values become enums by matching toString through the xFromString helpers.
     * Integer values are widened to double, because org.json parses a whole number such as 2 as an
     * Integer, so "Gain": 2 is applied as 2.0. Count properties accept only Integer, and flags
     * accept only Boolean.
     */
    private Map<String, Setter> getSetters() {
        if(setters == null) {
            setters = new LinkedHashMap<String, Setter>();
            setters.put("Function", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = funcFromString((String) o);
                    if(!(o instanceof VTEXDmmFunctionEnum))
                        throw new IOException("Cannot set function to " + o.toString());
                    // Each setter reads the client and slot afresh from sfpCalls rather than
                    // caching them, so it acts on whatever slot is current when decode runs.
                    DmmCore.setFunction(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmFunctionEnum) o);
                }
            });
            setters.put("Option", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = optFromString((String) o);
                    if(!(o instanceof VTEXDmmFunctionOptionEnum))
                        throw new IOException("Cannot set option to " + o.toString());
                    DmmCore.setFunctionOption(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (VTEXDmmFunctionOptionEnum) o);
                }
            });
            setters.put("Range", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = rangeFromString((String) o);
                    if(!(o instanceof Dmm.VTEXDmmRangeEnum))
                        throw new IOException("Cannot set range to " + o.toString());
                    DmmCore.setRange(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Dmm.VTEXDmmRangeEnum) o);
                }
            });
            setters.put("Resolution", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set resolution to " + o.toString());
                    DmmCore.setResolution(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Aperture Time", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set aperture time to " + o.toString());
                    DmmCore.setAperture(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Auto Zero", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = autozeroFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmAutoZeroEnum))
                        throw new IOException("Cannot set auto zero to " + o.toString());
                    DmmCore.setAutoZero(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmAutoZeroEnum) o);
                }
            });
            setters.put("Range Delay", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set range delay to " + o.toString());
                    DmmCore.setRangeDelay(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Power Line Frequency", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set power line frequency to " + o.toString());
                    DmmCore.setPowerLine(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Trigger Source", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = triggerSourceFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmTriggerSourceEnum))
                        throw new IOException("Cannot set trigger source to " + o.toString());
                    DmmCore.setTriggerSource(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmTriggerSourceEnum) o);
                }
            });
            setters.put("Trigger Slope", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = triggerSlopeFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmTriggerSlopeEnum))
                        throw new IOException("Cannot set trigger slope to " + o.toString());
                    DmmCore.setTriggerSlope(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmTriggerSlopeEnum) o);
                }
            });
            // No widening here: a Double such as 3.0 is rejected, and only an Integer is sent.
            setters.put("Trigger Count", new Setter() {
                public void set(Object o) throws IOException {
                    if(!(o instanceof Integer))
                        throw new IOException("Cannot set trigger count to " + o.toString());
                    DmmCore.setTriggerCount(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Integer) o);
                }
            });
            setters.put("Trigger Delay", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set trigger delay to " + o.toString());
                    DmmCore.setTriggerDelay(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Trigger Buffered", new Setter() {
                public void set(Object o) throws IOException {
                    if(!(o instanceof Boolean))
                        throw new IOException("Cannot set trigger buffered to " + o.toString());
                    DmmCore.setTriggerBuffered(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Boolean) o);
                }
            });
            setters.put("Sample Trigger Source", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = sampleSourceFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmSampleTriggerEnum))
                        throw new IOException("Cannot set sample trigger source to " + o.toString());
                    DmmCore.setSampleTriggerSource(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmSampleTriggerEnum) o);
                }
            });
            setters.put("Sample Trigger Slope", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = sampleSlopeFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmSampleTriggerSlopeEnum))
                        throw new IOException("Cannot set sample trigger slope to " + o.toString());
                    DmmCore.setSampleTriggerSlope(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmSampleTriggerSlopeEnum) o);
                }
            });
            setters.put("Sample Trigger Count", new Setter() {
                public void set(Object o) throws IOException {
                    if(!(o instanceof Integer))
                        throw new IOException("Cannot set sample trigger count to " + o.toString());
                    DmmCore.setSampleCount(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Integer) o);
                }
            });
            setters.put("Sample Trigger Delay", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set sample trigger delay to " + o.toString());
                    DmmCore.setSampleDelay(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Sample Trigger Interval", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set sample trigger interval to " + o.toString());
                    DmmCore.setSampleInterval(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Measurement Complete", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = measCompleteDestFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmMeasCompleteDestEnum))
                        throw new IOException("Cannot set measurement complete destination to " + o.toString());
                    DmmCore.setMeasurementCompleteDestination(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmMeasCompleteDestEnum) o);
                }
            });
            setters.put("Sample Limit Dest", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = limitDestFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmSampleLimitDestEnum))
                        throw new IOException("Cannot set sample limit destination to " + o.toString());
                    DmmCore.setLimitExceededDestination(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmSampleLimitDestEnum) o);
                }
            });
            setters.put("High Limit", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set high limit to " + o.toString());
                    DmmCore.setHighLimit(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Low Limit", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set low limit to " + o.toString());
                    DmmCore.setLowLimit(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Gain", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set gain to " + o.toString());
                    DmmCore.setGain(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Offset", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set offset to " + o.toString());
                    DmmCore.setOffset(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Voltage Range", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = voltageRangeFromString((String) o);
                    if(!(o instanceof Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum))
                        throw new IOException("Cannot set voltage range to " + o.toString());
                    // The enum is not sent directly; its doubleValue() is, so the device receives
                    // a plain number for the voltage range.
                    DmmCore.setVoltageRange(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), ((Dmm.VTEXDmmInternalFrequencyVoltageRangeEnum) o).doubleValue());
                }
            });
            setters.put("Transducer Type", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = transducerFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmTransducerTypeEnum))
                        throw new IOException("Cannot set transducer type to " + o.toString());
                    DmmCore.setTransducer(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmTransducerTypeEnum) o);
                }
            });
            setters.put("Thermocouple Type", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = thermocoupleFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmThermocoupleTypeEnum))
                        throw new IOException("Cannot set thermocouple type to " + o.toString());
                    DmmCore.setThermocouple(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmThermocoupleTypeEnum) o);
                }
            });
            setters.put("Reference Junction Type", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = refJunctionFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmRefJunctionTypeEnum))
                        throw new IOException("Cannot set reference junction type to " + o.toString());
                    DmmCore.setReferenceJunction(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmRefJunctionTypeEnum) o);
                }
            });
            setters.put("Fixed Reference Junction", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set fixed reference junction to " + o.toString());
                    DmmCore.setFixedReference(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("RTD Resistance", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set rtd resistance to " + o.toString());
                    DmmCore.setRtdResistance(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("RTD Alpha", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set rtd alpha to " + o.toString());
                    DmmCore.setRtdAlpha(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("RTD Beta", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set rtd beta to " + o.toString());
                    DmmCore.setRtdBeta(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("RTD Delta", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set rtd delta to " + o.toString());
                    DmmCore.setRtdDelta(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("RTD Type", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = rtdFromString((String) o);
                    if(!(o instanceof DmmConstants.VTEXDmmRtdTypeEnum))
                        throw new IOException("Cannot set rtd type to " + o.toString());
                    DmmCore.setRtdType(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (DmmConstants.VTEXDmmRtdTypeEnum) o);
                }
            });
            setters.put("Thermistor A", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set thermistor A to " + o.toString());
                    DmmCore.setThermistorA(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Thermistor B", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set thermistor B to " + o.toString());
                    DmmCore.setThermistorB(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Thermistor C", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof Integer)
                        o = ((Integer)o).doubleValue();
                    if(!(o instanceof Double))
                        throw new IOException("Cannot set thermistor C to " + o.toString());
                    DmmCore.setThermistorC(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Double) o);
                }
            });
            setters.put("Thermistor Resistance", new Setter() {
                public void set(Object o) throws IOException {
                    if(o instanceof String)
                        o = thermistorResistanceFromString((String) o);
                    if(!(o instanceof Dmm.VTEXDmmThermistorResistanceEnum))
                        throw new IOException("Cannot set thermistor resistance to " + o.toString());
                    // As with voltage range, the matched enum is reduced to its doubleValue()
                    // before it is sent.
                    DmmCore.setThermistorResistance(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), ((Dmm.VTEXDmmThermistorResistanceEnum) o).doubleValue());
                }
            });
            setters.put("Is Reference Junction", new Setter() {
                public void set(Object o) throws IOException {
                    if(!(o instanceof Boolean))
                        throw new IOException("Cannot set is reference junction to " + o.toString());
                    DmmCore.setIsCJC(parent.sfpCalls.getConnectedClient(), parent.sfpCalls.getDmmSlot(), (Boolean) o);
                }
            });
        }

        return setters;
    }

    /**
     * Lazily creates the single state chunk that the owning scanner state registers and calls
     * encode/decode on.
     */
    public DmmConfigState getState() {
        if(state == null)
            state = new DmmConfigState();
        return state;
    }

    /**
     * Building the content pane calls getTable, which itself calls DmmCore.init to fill the digits
     * editor, so construction already talks to the instrument. pack() sizes the dialog from the
     * 800x200 preferred size of the scroll pane.
     */
    public DmmConfigManager(ConfigPanel parent) {
        super(JOptionPane.getFrameForComponent(parent), "DMM Configuration Manager", true);
        this.parent = parent;
        setContentPane(getBackPane());
        setResizable(true);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * A vertical box with the table's scroll pane above the row of buttons.
     */
    private Container getBackPane() {
        if(backPane == null) {
            backPane = Box.createVerticalBox();
            backPane.add(getScrollPane());
            backPane.add(getButtonPanel());
        }
        return backPane;
    }

    /**
     * The three buttons are centred in one row, in the order New, Delete, Done.
     */
    private JPanel getButtonPanel() {
        if(buttonPanel == null) {
            buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(getNewButton());
            buttonPanel.add(getDeleteButton());
            buttonPanel.add(getDoneButton());
        }
        return buttonPanel;
    }

    /**
     * Done lists every original name whose rename chain ends on a different name. For example,
     * {"A": ["B", "C"]} yields "A -> C", while an empty chain or one ending back at "A" is
     * skipped. If there are changes, a Yes/No/Cancel prompt decides their fate. Yes keeps the
     * renamed map for readers of getRenamed, No clears it, and Cancel or closing the prompt leaves
     * the dialog open. With no changes the map is cleared. In every case except Cancel the dialog
     * is then hidden.
     */
    private AbstractButton getDoneButton() {
        if(doneButton == null) {
            doneButton = new JButton("Done");
            doneButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String changes = "";
                    for(String orig : getRenamed().keySet()) {
                        List<String> names = getRenamed().get(orig);
                        if(names.size() > 0 && !names.get(names.size() - 1).equals(orig))
                            changes += orig + " -> " + names.get(names.size() - 1) + "\n";
                    }
                    int choice = JOptionPane.YES_OPTION;
                    if(changes.length() > 0)
                        choice = JOptionPane.showConfirmDialog(DmmConfigManager.this,
                            "The following configurations have been renamed:\n" +
                            changes + "Would you like to automatically apply these name changes to the current scanlist?",
                            "Configuraion Name Changes",
                            JOptionPane.YES_NO_CANCEL_OPTION);
                    else
                        getRenamed().clear();

                    // Only YES and NO fall through to hide the dialog; any other result returns
                    // first.
                    switch(choice) {
                    case JOptionPane.YES_OPTION:
                        break;
                    case JOptionPane.NO_OPTION:
                        getRenamed().clear();
                        break;
                    default:
                        return; /* CANCEL_OPTION, CLOSED_OPTION */
                    }

                    DmmConfigManager.this.setVisible(false);
                }
            });
        }
        return doneButton;
    }

    private AbstractButton getNewButton() {
        if(newButton == null) {
            newButton = new JButton("New");
            newButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    addNewConfig();
                }
            });
        }
        return newButton;
    }

    private AbstractButton getDeleteButton() {
        if(deleteButton == null) {
            deleteButton = new JButton("Delete");
            deleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    deleteSelectedConfig();
                }
            });
        }
        return deleteButton;
    }

    /**
     * Maps each config name seen at the first table load to the chain of names it was later given.
     * updateTable(true) fills it with empty lists, and doSet appends to a chain on each rename.
     */
    public Map<String, List<String>> getRenamed() {
        if(renamed == null)
            renamed = new HashMap<String, List<String>>();
        return renamed;
    }

    // Call this to start everything
    public void start() {
        try {
            DmmCore.init(parent.sfpCalls,
                    parent.sfpCalls.getConnectedClient(),
                    parent.sfpCalls.getDmmSlot(),
                    new Runnable() {
                public void run() {
                    updateTable(true);
                    getRenamed().clear();
                    setVisible(true);
                }
            });
        } catch (IOException e) {
            // If init throws, the stack trace is printed and the dialog is not shown.
            e.printStackTrace();
        }
    }

    /**
     * Saves a new config under the first free name among "New", "New1", ..., "New99". For example,
     * if "New" and "New1" are in use, it is saved as "New2".
     */
    private void addNewConfig() {
        // The dialog stays disabled while the worker runs. updateTable's done() turns it back on,
        // or done() here when the add fails.
        setEnabled(false);

        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
                // A RetvalException whose code is the name-in-use code moves on to the next
                // suffix, and any other error ends the worker. If all 100 names are in use, the
                // loop ends and the worker returns without saving anything.
                for(int i = 0 ; i < 100 ; ++i) {
                    try {
                        String name = "New";
                        if(i > 0) name += ((Integer) i).toString();
                        DmmCore.saveConfiguration(
                            parent.sfpCalls.getConnectedClient(),
                            parent.sfpCalls.getDmmSlot(), name);
                        return null;
                    } catch(RetvalException e) {
                        if((Integer) e.getRetval() == VTEX_CORE_E_NAMEIN_USE)
                            continue;
                        throw e;
                    }
                }

                return null;
            }

            public void done() {
                try {
                    get();
                    updateTable();
                } catch (InterruptedException e) {
                    parent.sfpCalls.statusWarning("Interrupted while adding config: " + e.getMessage());
                    setEnabled(true);
                } catch (ExecutionException e) {
                    parent.sfpCalls.statusWarning("Error while adding config: " + PlatformCore.getMessage(e));
                    setEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * Deletes the config in the selected row and does nothing when no row is selected (index -1).
     * The name is read from column 0 on the event thread before the worker starts, so the worker
     * does not touch the table model.
     */
    private void deleteSelectedConfig() {
        int selected = getTable().getSelectedRow();
        if(selected < 0)
            return;

        final String config = (String) getTable().getValueAt(selected, 0);

        setEnabled(false);

        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
                DmmCore.deleteConfiguration(
                        parent.sfpCalls.getConnectedClient(),
                        parent.sfpCalls.getDmmSlot(), config);
                return null;
            }

            public void done() {
                try {
                    get();
                    updateTable();
                } catch (InterruptedException e) {
                    parent.sfpCalls.statusWarning("Interrupted while deleting config: " + e.getMessage());
                    setEnabled(true);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    parent.sfpCalls.statusWarning("Error while deleting config: " + PlatformCore.getMessage(e));
                    setEnabled(true);
                }
            }
        }.execute();
    }

    // N.B. Doesn't cause refresh; use updateTable() afterward
    private Map<String, JSONObject> getConfigs() throws IOException, JSONException {
        if(configs == null) {
            configs = new LinkedHashMap<String, JSONObject>();
            for(String s : DmmCore.getJsonConfigs(
                    parent.sfpCalls.getConnectedClient(),
                    parent.sfpCalls.getDmmSlot())) {

                JSONObject j = new JSONObject(s);

                for(String name : JSONObject.getNames(j)) {
                    configs.put(name, j.getJSONObject(name));
                }
            }
        }
        return configs;
    }

    // Refresh the table contents, e.g. after adding or deleting a row
    // Equivalent to updateTable(false)
    private void updateTable() {
        updateTable(false);
    }

    // Call when the DMM's configurations are changed outside of this dialog, to
    // update the table model
    // N.B. first should ONLY be true the first time the table is updated, e.g.
    // after showing this dialog
    // N.B. Also note new DMM configs from outside this dialog will not have the
    // proper entries in the Renamed map
    private void updateTable(boolean first) {
        new SwingWorker<Void, Void>() {
            protected Void doInBackground() throws Exception {
                configs = null;
                getConfigs();
                return null;
            }
            public void done() {
                try {
                    get();
                    if(first) {
                        // Each config present at first load maps to an empty chain, which means
                        // "not renamed". Configs added later get no entry here.
                        getRenamed().clear();
                        for(String c : getConfigs().keySet())
                            getRenamed().put(c, new ArrayList<String>());
                    }
                    // Refreshes the table's look and layout so that the new row count and cell
                    // values are read from the model after the cache was replaced.
                    getTable().updateUI();
                } catch (InterruptedException e) {
                    parent.sfpCalls.statusWarning("Interrupted while updating table: " + e.getMessage());
                } catch (ExecutionException e) {
                    parent.sfpCalls.statusWarning("Error while updating table: " + PlatformCore.getMessage(e));
                } catch (IOException e) {
                    parent.sfpCalls.statusWarning("Error while updating table: " + PlatformCore.getMessage(e));
                } catch (JSONException e) {
                    parent.sfpCalls.statusWarning("Error while updating table: " + e.getMessage());
                }
                setEnabled(true);
            }
        }.execute();
    }

    /**
     * The same 800x200 size is used as both minimum and preferred, and pack() takes the preferred
     * size for the dialog.
     */
    public JScrollPane getScrollPane() {
        if(scrollPane == null) {
            scrollPane = new JScrollPane(getTable());
            scrollPane.setMinimumSize(new Dimension(800, 200));
            scrollPane.setPreferredSize(new Dimension(800, 200));
        }
        return scrollPane;
    }

    /**
     * Only the table and the three buttons are toggled; the dialog window itself stays enabled.
     * Because isCellEditable follows the table's enabled flag, this also blocks cell edits while a
     * worker runs.
     */
    public void setEnabled(boolean b) {
        getTable().setEnabled(b);
        getNewButton().setEnabled(b);
        getDeleteButton().setEnabled(b);
        getDoneButton().setEnabled(b);
    }

    /**
     * Column editors by index follow columnNames: 1 Function, 2 Option, 3 Range, 4 Digits, 6 Auto
     * Zero, 7 Trigger Delay. Columns 5 and 7 also get six-decimal renderers. The function and
     * auto-zero boxes are filled once here. The digits box is filled in the DmmCore.init callback,
     * and the option and range boxes are refilled for each edit from the row's current function.
     */
    public JTable getTable() {
        if(table == null) {
            table = new ColumnTooltipTable();

            table.setModel(getModel());
            table.setToolTips(columnTips);

            // Set up cell editors
            JComboBox functionBox = new JComboBox(); // col 1
            JComboBox optionBox = new JComboBox(); // col 2
            JComboBox rangeBox = new JComboBox(); // col 3
            JComboBox digitsBox = new JComboBox(); // col 4
            JComboBox autozeroBox = new JComboBox(); // col 6
            for(VTEXDmmFunctionEnum f : VTEXDmmFunctionEnum.values())
                if(!Arrays.contains(exclude,  f))
                    functionBox.addItem(f);
            try {
                DmmCore.init(parent.sfpCalls,
                        parent.sfpCalls.getConnectedClient(),
                        parent.sfpCalls.getDmmSlot(), new Runnable() {
                    public void run() {
                        // Hardware revision B offers DigitsEnumB values, and every other revision
                        // offers DigitsEnumA. getValueAt and digitsFromString make the same
                        // choice.
                        if(DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB) {
                            for(DigitsEnumB d : DigitsEnumB.values()) {
                                if(!Arrays.contains(exclude, d))
                                    digitsBox.addItem(d);
                            }
                        } else {
                            for(DigitsEnumA d : DigitsEnumA.values()) {
                                if(!Arrays.contains(exclude, d))
                                    digitsBox.addItem(d);
                            }
                        }
                    }
                });
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            for(VTEXDmmAutoZeroEnum az : VTEXDmmAutoZeroEnum.values())
                if(!Arrays.contains(exclude,  az))
                    autozeroBox.addItem(az);
            (table.getColumnModel().getColumn(1)).setCellEditor(new DefaultCellEditor(functionBox));

            (table.getColumnModel().getColumn(2)).setCellEditor(new DefaultCellEditor(optionBox) {
                // For a temperature row, the editor is a button labelled with the row's transducer
                // type. The button opens TemperatureDialog prefilled from the stored config JSON
                // and then stops editing, so getCellEditorValue returns the dialog's settings and
                // doSet applies them. For other functions, the option box is refilled with
                // DmmCore.optionsFor the row's function.
                private static final long serialVersionUID = -1L;

                TemperatureDialog td = null;

                public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, int column) {
                    if(table.getValueAt(row, 1) == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature) {
                        JButton b = new JButton(value.toString());
                        b.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent arg0) {
                                TemperatureSettings settings = new TemperatureSettings();
                                try {
                                    // The settings come from the cached JSON for the row's name.
                                    // On a parse or fetch error the message is shown, and the
                                    // dialog still opens with a fresh TemperatureSettings.
                                    settings.fromJSON(getConfigs().get((String) table.getValueAt(row, 0)));
                                } catch (JSONException e) {
                                    JOptionPane.showMessageDialog(parent,
                                        "Failed to parse temperature configuration from stored DMM config",
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
                                } catch (IOException e) {
                                    JOptionPane.showMessageDialog(parent,
                                        "Failed to get the stored DMM configs: " + PlatformCore.getMessage(e),
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
                                }

                                td = new TemperatureDialog(JOptionPane.getFrameForComponent(DmmConfigManager.this), settings);
                                td.setVisible(true);

                                fireEditingStopped();
                            }
                        });
                        return b;
                    }
                    // Cleared here so that a temperature edit on an earlier row cannot make
                    // getCellEditorValue return stale settings for a normal option edit.
                    td = null;

                    optionBox.removeAllItems();
                    for(VTEXDmmFunctionOptionEnum opt : DmmCore.optionsFor((VTEXDmmFunctionEnum) getTable().getValueAt(row, 1)))
                        if(!Arrays.contains(exclude, opt))
                            optionBox.addItem(opt);
                    return optionBox;
                };
                public Object getCellEditorValue() {
                    if(td != null) return td.theSettings;
                    return optionBox.getSelectedItem();
                }
            });

            (table.getColumnModel().getColumn(3)).setCellEditor(new DefaultCellEditor(rangeBox) {
                private static final long serialVersionUID = -1L;

                // The range choices depend on the row's function, so the box is emptied and
                // refilled from DmmCore.rangesFor on every edit.
                public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                    rangeBox.removeAllItems();
                    for(Dmm.VTEXDmmRangeEnum r : DmmCore.rangesFor((VTEXDmmFunctionEnum) getTable().getValueAt(row, 1)))
                        if(!Arrays.contains(exclude, r))
                            rangeBox.addItem(r);
                    return rangeBox;
                }
            });
            (table.getColumnModel().getColumn(4)).setCellEditor(new DefaultCellEditor(digitsBox));
            (table.getColumnModel().getColumn(5)).setCellRenderer(new NumberFormatRenderer(new DecimalFormat("0.000000")));
            (table.getColumnModel().getColumn(6)).setCellEditor(new DefaultCellEditor(autozeroBox));
            (table.getColumnModel().getColumn(7)).setCellEditor(new AutoEditor());
            (table.getColumnModel().getColumn(7)).setCellRenderer(new NumberFormatRenderer(new DecimalFormat("0.000000")));

            // Set up column widths
            table.getColumn("Name").setPreferredWidth(40);
            table.getColumn("Function").setPreferredWidth(60);
            table.getColumn("Option").setPreferredWidth(75);
            table.getColumn("Range").setPreferredWidth(100);
            table.getColumn("Digits").setPreferredWidth(40);
            table.getColumn("Aperture Time").setPreferredWidth(60);
            table.getColumn("Auto Zero").setPreferredWidth(50);
            table.getColumn("Gain").setPreferredWidth(40);
            table.getColumn("Offset").setPreferredWidth(40);
        }
        return table;
    }

    /**
     * A Double passes straight through, and anything else is parsed from its string form. For
     * example, "1e-3" becomes 0.001, while "abc" throws NumberFormatException, which setValueAt
     * reports as "Invalid floating-point input".
     */
    private double toDouble(Object o) throws NumberFormatException {
        if(o instanceof Double) return (Double) o;
        return Double.valueOf(o.toString());
    }

    /**
     * The Auto marker is sent as a delay of -1.0, and getValueAt turns any negative stored delay
     * back into "Auto". The == compares references, so it matches the AUTO constant object itself,
     * which AutoField.getValue returns when the box is checked.
     */
    private double delayToDouble(Object o) throws NumberFormatException {
        if(o.toString() == AutoField.AUTO) return -1.0;
        return toDouble(o);
    }

    @SuppressWarnings("serial")
    private class ConfigTableModel extends AbstractTableModel {
        private static final long serialVersionUID = -1L;

        public final String[] columnNames = {"Name", "Function", "Option", "Range", "Digits", "Aperture Time", "Auto Zero", "Trigger Delay", "Gain", "Offset"};
        /**
         * Digits is typed as plain Enum because its enum type depends on the hardware revision.
         * Trigger Delay is String because a cell holds either "Auto" or number text.
         */
        @SuppressWarnings("rawtypes")
        private final Class[] columnClasses = {String.class,
                DmmConstants.VTEXDmmFunctionEnum.class,
                DmmConstants.VTEXDmmFunctionOptionEnum.class,
                Dmm.VTEXDmmRangeEnum.class,
                Enum.class,
                Double.class,
                DmmConstants.VTEXDmmAutoZeroEnum.class,
                String.class,
                Double.class,
                Double.class};

        public String getColumnName(int col) { return columnNames[col].toString(); }

        /**
         * While the cache is null this returns 0 instead of fetching, so repaints never trigger a
         * device read. A fetch error also yields 0 rows.
         */
        public int getRowCount() {
            if(configs != null) {
                try {
                    return getConfigs().size();
                } catch (IOException e) {
                } catch (JSONException e) {
                }
            }
            return 0;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        @SuppressWarnings("rawtypes")
        public Class getColumnClass(int col) {
            return columnClasses[col];
        }

        /**
         * Every cell, including the name, is editable exactly when the table is enabled, which
         * setEnabled toggles around each worker.
         */
        public boolean isCellEditable(int row, int col) {
            return getTable().isEnabled();
        }

        /**
         * The row's key is found by walking the ordered map to position row. For example, with
         * keys [A, B, C], row 1 gives B. Any fetch or JSON error returns null for the cell.
         */
        public Object getValueAt(int row, int col) {
            try {
                Map<String, JSONObject> c = getConfigs();
                if(row >= c.size())
                    return null;

                int i = 0;
                String key = null;
                for(String name : c.keySet()) {
                    if(i++ == row)
                        key = name;
                }

                switch(col) {
                case 0: return key;
                case 1: return funcFromString(c.get(key).getString(columnNames[col]));
                case 2:
                    // Temperature rows show the stored transducer type string in the Option column
                    // instead of an option enum, and the column-2 editor uses that string as its
                    // button label.
                    if(getValueAt(row, 1) == VTEXDmmFunctionEnum.VTEXDmmFunctionTemperature)
                        return c.get(key).getString("Transducer Type");
                    return optFromString(c.get(key).getString(columnNames[col]));
                case 3: return rangeFromString(c.get(key).getString(columnNames[col]));
                // Digits are not stored. They are computed by calling calculate on a fixed
                // constant of the current revision's digits enum, with the config's aperture time,
                // power line frequency and option.
                case 4: return (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB ? DigitsEnumB.Digits4_5 : DigitsEnumA.Digits3_5).calculate(
                        c.get(key).getDouble("Aperture Time"),
                        c.get(key).getDouble("Power Line Frequency"),
                        optFromString(c.get(key).getString("Option")));
                case 5:
                case 8:
                case 9: return c.get(key).getDouble(columnNames[col]);
                case 6: return autozeroFromString(c.get(key).getString(columnNames[col]));
                case 7:
                    double d = c.get(key).getDouble(columnNames[col]);
                    // Any negative stored delay shows as "Auto". Otherwise the number is shown as
                    // Double.toString text, so 0.25 shows as "0.25".
                    if(d < 0) return AutoField.AUTO;
                    return Double.toString(d);
                default: return null;
                }
            } catch (IOException e) {
                return null;
            } catch (JSONException e) {
                return null;
            }
        }

        /**
         * The edit runs off the event thread through doSet, with the controls disabled. On success
         * updateTable refetches and re-enables on its own, and this done() re-enables immediately
         * in every case.
         */
        public void setValueAt(final Object value, final int row, final int col) {
            setEnabled(false);
            new SwingWorker<Void, Void>() {
                protected Void doInBackground() throws Exception {
                    doSet(value, row, col);
                    return null;
                }

                public void done() {
                    try {
                        get();
                        updateTable();
                    } catch (InterruptedException e) {
                        parent.sfpCalls.statusWarning("Interrupted while setting config value: " + e.getMessage());
                    } catch (ExecutionException e) {
                        // A NumberFormatException from toDouble reaches here as the cause of the
                        // ExecutionException.
                        if(e.getCause() != null && e.getCause() instanceof NumberFormatException)
                            parent.sfpCalls.statusWarning("Invalid floating-point input");
                        else
                            parent.sfpCalls.statusWarning("Error while setting config value: " + PlatformCore.getMessage(e));
                    }
                    setEnabled(true);
                }
            }.execute();
        }
    }

    /**
     * Returns the constant whose toString exactly matches s (case-sensitive), or null when none
     * does. The other xFromString helpers below follow the same linear scan.
     */
    private VTEXDmmFunctionEnum funcFromString(String s) {
        for(VTEXDmmFunctionEnum e : VTEXDmmFunctionEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmFunctionOptionEnum optFromString(String s) {
        for(VTEXDmmFunctionOptionEnum e : VTEXDmmFunctionOptionEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private Dmm.VTEXDmmRangeEnum rangeFromString(String s) {
        for(Dmm.VTEXDmmRangeEnum e : Dmm.VTEXDmmRangeEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    /**
     * Chooses the enum type by hardware revision, as the digits editor does, so a string is
     * matched only against the digits offered for the current hardware.
     */
    private DigitsEnumInterface digitsFromString(String s) {
        for(DigitsEnumInterface e : (DmmCore.hwrev == Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB ? DigitsEnumB.values() : DigitsEnumA.values()))
            if(s.equals(e.toString())) return e;
        return null;
    }

    private DmmConstants.VTEXDmmAutoZeroEnum autozeroFromString(String s) {
        for(DmmConstants.VTEXDmmAutoZeroEnum e : DmmConstants.VTEXDmmAutoZeroEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmTriggerSourceEnum triggerSourceFromString(String s) {
        for(VTEXDmmTriggerSourceEnum e : VTEXDmmTriggerSourceEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmTriggerSlopeEnum triggerSlopeFromString(String s) {
        for(VTEXDmmTriggerSlopeEnum e : VTEXDmmTriggerSlopeEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmSampleTriggerEnum sampleSourceFromString(String s) {
        for(VTEXDmmSampleTriggerEnum e : VTEXDmmSampleTriggerEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmSampleTriggerSlopeEnum sampleSlopeFromString(String s) {
        for(VTEXDmmSampleTriggerSlopeEnum e : VTEXDmmSampleTriggerSlopeEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmMeasCompleteDestEnum measCompleteDestFromString(String s) {
        for(VTEXDmmMeasCompleteDestEnum e : VTEXDmmMeasCompleteDestEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmSampleLimitDestEnum limitDestFromString(String s) {
        for(VTEXDmmSampleLimitDestEnum e : VTEXDmmSampleLimitDestEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmInternalFrequencyVoltageRangeEnum voltageRangeFromString(String s) {
        for(VTEXDmmInternalFrequencyVoltageRangeEnum e : VTEXDmmInternalFrequencyVoltageRangeEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmTransducerTypeEnum transducerFromString(String s) {
        for(VTEXDmmTransducerTypeEnum e : VTEXDmmTransducerTypeEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmThermocoupleTypeEnum thermocoupleFromString(String s) {
        for(VTEXDmmThermocoupleTypeEnum e : VTEXDmmThermocoupleTypeEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmRefJunctionTypeEnum refJunctionFromString(String s) {
        for(VTEXDmmRefJunctionTypeEnum e : VTEXDmmRefJunctionTypeEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmRtdTypeEnum rtdFromString(String s) {
        for(VTEXDmmRtdTypeEnum e : VTEXDmmRtdTypeEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    private VTEXDmmThermistorResistanceEnum thermistorResistanceFromString(String s) {
        for(VTEXDmmThermistorResistanceEnum e : VTEXDmmThermistorResistanceEnum.values())
            if(s.equals(e.toString())) return e;
        return null;
    }

    // Called from SwingWorker.doInBackground()
    public void doSet(Object value, int row, int col) throws IOException, NumberFormatException {
        // Editors can hand back null, for example an empty combo box, and that leaves the config
        // untouched.
        if(value == null) return; // Ignore null

        // The current name comes from the cached model, so the cache must still match the device
        // when the worker runs.
        final String curname = (String) getModel().getValueAt(row, 0);
        String newname = curname;
        Client client = parent.sfpCalls.getConnectedClient();
        int slot = parent.sfpCalls.getDmmSlot();
        DmmCore.loadConfiguration(client, slot, newname);

        switch(col) {
        // A rename changes no settings; the same loaded settings are simply saved under the new
        // name below.
        case 0: newname = (String) value; break;
        case 1:
            if(value instanceof String) value = funcFromString((String) value);
            DmmCore.setFunction(client, slot, (VTEXDmmFunctionEnum) value);
            break;
        case 2:
            // Temperature settings bundle several properties, so TemperatureSettings.set applies
            // them itself instead of setting one option.
            if(value instanceof TemperatureSettings) {
                ((TemperatureSettings) value).set(client, slot);
                break;
            }
            if(value instanceof String) value = optFromString((String) value);
            DmmCore.setFunctionOption(client, slot, (VTEXDmmFunctionOptionEnum) value);
            break;
        case 3:
            if(value instanceof String) value = rangeFromString((String) value);
            DmmCore.setRange(client, slot, (Dmm.VTEXDmmRangeEnum) value);
            break;
        case 4:
            if(value instanceof String) value = digitsFromString((String) value);
            // Setting digits also needs the row's function, which is read from the table model.
            DmmCore.setDigits(client, slot, (DigitsEnumInterface) value, (VTEXDmmFunctionEnum) getTable().getValueAt(row, 1));
            break;
        case 5:
            DmmCore.setAperture(client, slot, toDouble(value));
            break;
        case 6:
            if(value instanceof String) value = autozeroFromString((String) value);
            DmmCore.setAutoZero(client, slot, (VTEXDmmAutoZeroEnum) value);
            break;
        case 7: DmmCore.setTriggerDelay(client, slot, delayToDouble(value)); break;
        case 8:
            DmmCore.setGain(client, slot, toDouble(value));
            break;
        case 9:
            DmmCore.setOffset(client, slot, toDouble(value));
            break;
        default:
            throw new IOException(String.format("Weird error: invalid column %d", col));
        }

        // The old entry is removed first, so saving under the same name is not rejected as already
        // in use. addNewConfig treats that same in-use code as a collision.
        DmmCore.deleteConfiguration(client, slot, curname);
        try {
            DmmCore.saveConfiguration(client, slot, newname);
            // The rename is recorded on the chain that currently ends at curname, or on the chain
            // keyed by curname. For example, with {"A": []}, renaming A to B gives {"A": ["B"]},
            // and then renaming B to C gives {"A": ["B", "C"]}, which Done reports as "A -> C".
            if(!curname.equals(newname)) {
                for(String orig : getRenamed().keySet()) {
                    List<String> names = getRenamed().get(orig);
                    if((names.size() > 0 && names.get(names.size() - 1).equals(curname))
                            || orig.equals(curname)) {
                        names.add(newname);
                        break;
                    }
                }
            }
        } catch(RetvalException e) {
            // On a name that is too long or already in use, the old entry is already gone, so the
            // loaded settings are saved back under curname. The exception is still rethrown so
            // that setValueAt reports it.
            if((Integer) e.getRetval() == VTEX_CORE_E_NAME_TOO_LONG
                    || (Integer) e.getRetval() == VTEX_CORE_E_NAMEIN_USE)
                DmmCore.saveConfiguration(client, slot, curname); // restore
            throw e;
        }
    }

    /**
     * The single table model, created lazily. getTable installs it, and doSet reads names through
     * it.
     */
    public AbstractTableModel getModel() {
        if(model == null)
            model = new ConfigTableModel();
        return model;
    }

    /**
     * Editor panel for Trigger Delay: a text field plus an "Auto" checkbox, where checking the box
     * disables the field. The GridBag weights let the field take all extra width while the
     * checkbox keeps its natural size.
     */
    private class AutoField extends JPanel {
        private static final long serialVersionUID = -1L;

        public static final String AUTO = "Auto";

        private JTextField field = null;
        private JCheckBox autoCheck = null;
        public AutoField() {
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridx = 0; c.gridy = 0;
            c.weightx = 1.0;
            add(getField(), c);
            c.gridx++;
            c.weightx = 0.0;
            add(getAutoCheck(), c);
        }

        private JTextField getField() {
            if(field == null) {
                // The field starts at "0.0", which is what a first edit of an "Auto" cell shows
                // once the box is unchecked.
                field = new JTextField("0.0");
                field.setName("InvisibleBox");
            }
            return field;
        }

        private JCheckBox getAutoCheck() {
            if(autoCheck == null) {
                autoCheck = new JCheckBox(AUTO);
                autoCheck.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent arg0) {
                        getField().setEnabled(!autoCheck.isSelected());
                    }
                });
            }
            return autoCheck;
        }

        /**
         * For "Auto", the box is checked and the field keeps its previous text. Any other value is
         * put in the field and the box is cleared, so "0.25" gives field "0.25", unchecked.
         */
        public void setValue(String value) {
            getAutoCheck().setSelected(value.equals(AUTO));
            if(!value.equals(AUTO))
                getField().setText(value);
        }

        public String getValue() {
            if(getAutoCheck().isSelected())
                return AUTO;
            return getField().getText();
        }
    }

    /**
     * One AutoField is shared by every row of column 7. The cell value ("Auto" or number text from
     * getValueAt) sets it up, and getCellEditorValue hands the resulting string to setValueAt and
     * then doSet.
     */
    @SuppressWarnings("serial")
    private class AutoEditor extends AbstractCellEditor implements TableCellEditor {
        private static final long serialVersionUID = -1L;
        private AutoField af;

        private AutoEditor() {
            af = new AutoField();
        }

        public Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {

            af.setValue(value.toString());

            return af;
        }

        public Object getCellEditorValue() {
            return af.getValue();
        }
    }
}
