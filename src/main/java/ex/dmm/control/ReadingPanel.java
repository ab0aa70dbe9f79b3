/*
 * Shows buffered multimeter readings in an eight-column table on top of AbstractReadingPanel.
 * retrieveData reads up to a requested count of readings into bufferReadings over the connected
 * client. addReadings turns that buffer into table rows and selects the last one, and doClearFifo
 * clears the module's buffer.
 */
package ex.dmm.control;

import ex.Client;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.swing.AbstractReadingPanel;

import java.io.IOException;

/**
 * This is for the digital multimeter GUI.
 */
public class ReadingPanel extends AbstractReadingPanel
{
    private static final long serialVersionUID = -1;

    private DmmCore.BufferReadingsEx bufferReadings = new DmmCore.BufferReadingsEx();    
    
	public ReadingPanel(Sfp sfp) {
        super(sfp, 
            new String[] {"No.", "Time", "Value", "Unit", "Function", "Option", "Range", "Limits"}, "Dmm");
		FIFO_READ_COUNT_MAX = 500;
		getTable().getColumnModel().getColumn(0).setMaxWidth(50);
	}


	@Override 
	protected int addReadings() {
        // The row count is the longest of the data, times and functions arrays; cells whose array
        // is shorter stay null. For example, with 3 values, 3 times and 2 functions, the third row
        // has no unit or function.
        int sampleCount = Math.max(bufferReadings.data.length, 
            Math.max(bufferReadings.times.length, bufferReadings.functions.length));
		for (int i=0; i<sampleCount; i++) {
			Object entry[] = new Object[columnNames.length];
	        // Column 0 takes whatever tableDataTopElementIndex holds when each row is built.
	        entry[0] = tableDataTopElementIndex;
            if (bufferReadings.times.length > i)
                entry[1] = bufferReadings.times[i];
            if (bufferReadings.data.length > i)
                entry[2] = bufferReadings.data[i];
            if (bufferReadings.functions.length > i) {
                entry[3] = DmmCore.getUnits(bufferReadings.functions[i]);
                entry[4] = bufferReadings.functions[i];
            }
            if (bufferReadings.options.length > i)
                entry[5] = bufferReadings.options[i];
            if (bufferReadings.ranges.length > i)
                entry[6] = bufferReadings.ranges[i];
            if (bufferReadings.limits.length > i)
                entry[7] = DmmCore.decodeLimits(bufferReadings.limits[i]);
			addTableElement(entry);
		}
        getModel().fireTableDataChanged();
        
        // After the model is refreshed, selects the row at tableDataTopElementIndex - 1 and
        // scrolls it into view.
        int lastRow = tableDataTopElementIndex-1;
        getTable().getSelectionModel().setSelectionInterval(lastRow, lastRow);
        getTable().scrollRectToVisible(getTable().getCellRect(lastRow, 0, true));
        return sampleCount;
	}
	
	@Override 
    protected void doClearFifo() throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
        DmmCore.clearFifo(client, slot);
	}

	@Override 
    protected int retrieveData(int count) throws IOException {
        Client client = sfpCalls.getConnectedClient();
        int slot = sfpCalls.getSlot();
        // Reads with the base class's FIFO_READ_TIMEOUT and returns the count that get reports.
        return bufferReadings.get(client, slot, count, FIFO_READ_TIMEOUT);
	}
}
