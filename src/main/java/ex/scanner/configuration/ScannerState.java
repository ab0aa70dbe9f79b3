package ex.scanner.configuration;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scanner setup file: one JSON object holding each registered chunk's JSON under the chunk's
 * ID.
 */
public class ScannerState {
	
	/**
	 * One part of the setup, saved and restored by its owner.
	 */
	public static interface StateChunk {
		public String getID();
		public void decode(Object o) throws IOException, JSONException;
		public Object encode() throws IOException, JSONException;
	}
	
	private Map<String, StateChunk> chunks = new LinkedHashMap<String, StateChunk>();
	
	/**
	 * A chunk registered again under the same ID replaces the earlier one.
	 */
	public void register(StateChunk chunk) {
		chunks.put(chunk.getID(), chunk);
	}
	
	public void write(File file) throws IOException, JSONException {
		JSONObject j = new JSONObject();
		for (StateChunk c : chunks.values())
			j.put(c.getID(), c.encode());
		Files.write(file.toPath(), j.toString(2).getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Every key of the file must name a registered chunk; otherwise nothing is restored.
	 */
	public void load(File file) throws IOException, JSONException {
		JSONObject j = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		String[] ids = JSONObject.getNames(j);
		if (ids == null)
			return;
		for (String id : ids)
			if (!chunks.containsKey(id))
				throw new IOException("Unknown part '" + id + "' in setup file " + file.getName());
		for (String id : ids)
			chunks.get(id).decode(doubles(j.get(id)));
	}
	
	/**
	 * org.json reads numbers with a fraction as BigDecimal; the chunks take them as Double.
	 */
	private static Object doubles(Object o) {
		if (o instanceof BigDecimal)
			return ((BigDecimal) o).doubleValue();
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			String[] keys = JSONObject.getNames(j);
			if (keys != null)
				for (String k : keys)
					j.put(k, doubles(j.get(k)));
		}
		return o;
	}
}
