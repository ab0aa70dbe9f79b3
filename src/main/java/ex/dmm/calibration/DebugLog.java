/*
 * Writes calibration debug lines to a UTF-8 file, keeps every line in memory and notifies
 * registered listeners of each line. copyTo can later save all of the accumulated text to another
 * file.
 */
package ex.dmm.calibration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

public class DebugLog {
	private Writer file = null;
	
	private String last = "";
	
	public interface DebugListener {
		/**
		 * Provides notification that the debug output has new contents
		 * 
		 * @param message the contents
		 */
		public void debugUpdate(String message);
	} private Vector<DebugListener> listeners = null;
	
	private String log = "";
	
	/**
	 * The file is opened for overwrite, so an existing log with that name is replaced.
	 */
	public DebugLog(String filename) throws IOException {
		File f = new File(filename);

		System.out.println("Debug log at: " + f.getAbsolutePath());
		
		file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
		
		log = "";
	}
	
	/**
	 * Listeners are called in registration order on the caller's thread before the line is stored,
	 * and the file is flushed after every line.
	 */
	public void writeln(String s) throws IOException {
		last = s;
		for(DebugListener listener : getListeners()) {
			listener.debugUpdate(s);
		}
		
		log += s + System.getProperty("line.separator");
		
		file.write(s + System.getProperty("line.separator"));
		file.flush();
	}
	
	public void close() throws IOException {
		file.close();
	}
	
	public String getLastMessage() { return last; }
	
	public void addListener(DebugListener l) { getListeners().add(l); }
	public void removeListener(DebugListener l) { getListeners().remove(l); }
	
	/**
	 * Writes everything logged since construction, overwriting the named file.
	 */
	public void copyTo(String filename) throws IOException {
		Writer f = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(filename)), "UTF8"));
		
		f.write(log);
		f.flush();
		f.close();
	}

	private Vector<DebugListener> getListeners() {
		if(listeners == null) {
			listeners = new Vector<DebugListener>();
		} return listeners;
	}
}
