// Stand-in for the EX instrument's HTTP REST cards (see Device): the /card/slot<chassis>_<slot>/... paths
// that ex.util.EXP2Restful and ex.switchx.SwitchCore call, answered from the same card state as the
// binary protocol (each path runs the matching ex.spec operation on the card).
package stubs.device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;

import ex.switchx.SwitchCore;

class Rest {

	private static final Pattern CARD = Pattern.compile("^/card/slot(-?\\d+)_(\\d+)/(.*)$");
	private static final Pattern STATE = Pattern.compile("^switch_0_0/states/(\\d+)/(state|load|erase)$");
	private static final Pattern PIO = Pattern.compile("^switch_0_0/parallel_io/(\\d+)/(input|output|output_mask)$");

	/** How long a REST self test runs. */
	private static final long SELF_TEST_MILLIS = 1000;

	private final Device device;
	private final Device.Conn conn;

	/**
	 * An HTTP answer.
	 */
	private static class Answer {
		final int status;
		final String type;
		final byte[] body;

		Answer(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Answer(String text) {
			this(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static final Answer NOT_FOUND = new Answer(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));

	Rest(Device device, Device.Conn conn) {
		this.device = device;
		this.conn = conn;
	}

	/**
	 * Answers one request, then closes.
	 */
	void serve(InputStream in, OutputStream out) throws IOException {
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return;
		}
		String[] request = line.split(" ");
		int length = 0;
		String header;
		// Only a Content-Length header sets how many body bytes are read. HTTP/1.1 servers must
		// accept a body sent with Transfer-Encoding: chunked, but this stub does not decode one
		// and treats such a body as zero bytes long.
		while ((header = readLine(in)) != null && !header.isEmpty()) {
			int colon = header.indexOf(':');
			if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(header.substring(colon + 1).trim());
			}
		}
		byte[] body = Device.readN(in, length);
		String path = request.length > 1 ? request[1] : "";
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		Answer answer;
		try {
			answer = answer(request[0], path, new String(body, StandardCharsets.UTF_8).trim());
		} catch (RuntimeException e) {
			answer = new Answer(400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		String head = "HTTP/1.1 " + answer.status + (answer.status == 200 ? " OK" : answer.status == 404 ? " Not Found" : " Bad Request") + "\r\n"
				+ "Content-Type: " + answer.type + "\r\n"
				+ "Content-Length: " + answer.body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(answer.body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return (c < 0 && line.length() == 0) ? null : line.toString();
	}

	private Answer answer(String method, String path, String body) throws IOException {
		Matcher m = CARD.matcher(path);
		if (!m.matches()) {
			return NOT_FOUND;
		}
		int slot = Integer.parseInt(m.group(2));
		Card card = (slot < device.cards.length) ? device.cards[slot] : null;
		if (card == null) {
			return NOT_FOUND;
		}
		String p = m.group(3);
		boolean put = method.equals("PUT");

		if (p.equals("common/model")) {
			return text(run(card, "Common", "moduleInfo"), 2);
		} else if (p.equals("common/serial")) {
			return text(run(card, "Common", "moduleInfo"), 1);
		} else if (p.equals("common/version") || p.equals("common/fpga_version") || p.equals("common/cpld_version")) {
			return text(run(card, "Common", "moduleVersion"), 1);
		} else if (p.equals("common/reset") && put) {
			return text(run(card, "Common", "reset"), 0);
		}

		if (!(card instanceof SwitchCard)) {
			return NOT_FOUND;
		}
		SwitchCard sw = (SwitchCard) card;
		Matcher state = STATE.matcher(p);
		Matcher pio = PIO.matcher(p);
		if (p.equals("switch_0_0/") || p.equals("switch_0_0")) {
			return text(run(card, "Switch", "switchNull"), 0);
		} else if (p.equals("switch_0_0/is_debounced")) {
			return text(run(card, "Switch", "switchGetIsDebounced"), 1);
		} else if (p.equals("switch_0_0/wait_for_debounce") && put) {
			return text(run(card, "Switch", "switchWaitForDebounce", parseInt(body)), 1);
		} else if (p.equals("switch/dcf")) {
			byte[] dcf;
			synchronized (card) {
				dcf = card.flash.get("moduleDefinition.dcf");
			}
			return dcf == null ? NOT_FOUND : new Answer(200, "application/xml", dcf);
		} else if (p.equals("switch_0_0/relay_ids")) {
			// The relay IDs of every board, up to the first board that has none.
			JSONArray ids = new JSONArray();
			Object[] reply;
			for (int board = 0; (Integer) (reply = run(card, "Switch", "switchGetRelayIDs", board))[0] == 0; ++board) {
				for (int id : (int[]) reply[1]) {
					ids.put(id);
				}
			}
			return new Answer(200, "application/json", ids.toString().getBytes(StandardCharsets.UTF_8));
		} else if (p.equals("switch_0_0/coil_states")) {
			if (put) {
				return text(run(card, "Switch", "switchSetCoilState", Boolean.FALSE, 0, array(body)), 0);
			}
			return json(run(card, "Switch", "switchGetCoilState", Boolean.FALSE, 0, sw.coilWords(), Boolean.FALSE), 1);
		} else if (state.matches()) {
			int index = Integer.parseInt(state.group(1));
			if (state.group(2).equals("state")) {
				if (put) {
					return text(run(card, "Switch", "switchSaveState", index, array(body)), 0);
				}
				return json(run(card, "Switch", "switchGetSavedState", index), 1);
			} else if (state.group(2).equals("load") && put) {
				return text(run(card, "Switch", "switchLoadState", index), 0);
			} else if (put) {
				return text(run(card, "Switch", "switchEraseSavedState", index), 0);
			}
		} else if (p.equals("switch_0_0/odometers/") || p.equals("switch_0_0/odometers")) {
			if (put) {
				return text(run(card, "Switch", "switchSetOdometer", 0, array(body)), 0);
			}
			return json(run(card, "Switch", "switchGetOdometer", 0, sw.odometerCount()), 1);
		} else if (pio.matches()) {
			int board = Integer.parseInt(pio.group(1));
			String what = pio.group(2);
			if (what.equals("input")) {
				return text(run(card, "Switch", "switchGetPIOInput", board), 1);
			} else if (what.equals("output")) {
				return put ? text(run(card, "Switch", "switchSetPIOOutput", board, parseInt(body)), 0)
						: text(run(card, "Switch", "switchGetPIOOutput", board), 1);
			}
			return put ? text(run(card, "Switch", "switchSetPIOOutputMask", board, parseInt(body)), 0)
					: text(run(card, "Switch", "switchGetPIOOutputMask", board), 1);
		} else if (p.startsWith("switch/display_images/") || p.equals("switch/display")
				|| p.equals("switch/mainboard") || p.equals("switch/daughterboard")) {
			return image(card, p.substring(p.lastIndexOf('/') + 1));
		} else if (p.startsWith("switch/self_test/")) {
			return selfTest(sw, p.substring("switch/self_test/".length()), put, body);
		}
		return NOT_FOUND;
	}

	/**
	 * The self test: it runs for a second after initiate. A finished run has passed: it reports
	 * SwitchCore's passed status and, for each relay of the module definition, a passed relay and
	 * path, the relay's odometer and ideal (zero) path resistances and variations; the totals count
	 * those results. Before the first run has finished there is no status (0) and no result.
	 */
	private Answer selfTest(SwitchCard card, String p, boolean put, String body) {
		synchronized (card) {
			Object[] end = card.values.get("SelfTestEnd");
			boolean finished = end != null && System.currentTimeMillis() >= (Long) end[0];
			List<int[]> relays = finished ? card.relayLines() : List.of();
			int[] results = new int[relays.size()];
			int[] paths = new int[relays.size()];
			int[] odometers = new int[relays.size()];
			Arrays.fill(results, SwitchCore.SELFTEST_RELAY_PASS);
			Arrays.fill(paths, SwitchCore.SELFTEST_RELAY_RES_PATH_PASS);
			for (int i = 0; i < odometers.length; ++i) {
				odometers[i] = card.odometer(relays.get(i));
			}
			if (p.equals("supported")) {
				return new Answer("True");
			} else if (p.equals("production_setup/calibrate")) {
				return new Answer("False");
			} else if ((p.equals("initiate") || p.equals("production_setup/run_test")) && put) {
				card.values.put("SelfTestEnd", new Object[] {System.currentTimeMillis() + SELF_TEST_MILLIS});
				return new Answer(body);
			} else if (p.equals("in_progress")) {
				return new Answer(end != null && !finished ? "True" : "False");
			} else if (p.equals("status")) {
				return new Answer(String.valueOf(finished ? SwitchCore.SELFTEST_PASSED : 0));
			} else if (p.equals("cr_threshold")) {
				if (put) {
					card.values.put("SelfTestThreshold", new Object[] {parseInt(body)});
					return new Answer(body);
				}
				Object[] threshold = card.values.get("SelfTestThreshold");
				return new Answer(String.valueOf(threshold != null ? threshold[0] : 100));
			} else if (p.startsWith("results/test_statistics/")) {
				String what = p.substring(p.lastIndexOf('/') + 1);
				int passed = count(results, SwitchCore.SELFTEST_RELAY_PASS);
				switch (what) {
				case "total_switches":
				case "total_tested": return new Answer(String.valueOf(results.length));
				case "total_passed": return new Answer(String.valueOf(passed));
				case "total_failed": return new Answer(String.valueOf(results.length - passed));
				case "total_shorted": return new Answer(String.valueOf(count(results, SwitchCore.SELFTEST_RELAY_SHORT)));
				case "total_opened": return new Answer(String.valueOf(count(results, SwitchCore.SELFTEST_RELAY_OPEN)));
				case "total_highval": return new Answer(String.valueOf(count(paths, SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH)));
				case "total_nodet": return new Answer(String.valueOf(count(results, SwitchCore.SELFTEST_RELAY_NODET)));
				case "total_unknown": return new Answer(String.valueOf(count(results, SwitchCore.SELFTEST_RELAY_UNDEF)));
				default: return NOT_FOUND;
				}
			} else if (p.equals("results/sft_result")) {
				return new Answer(new JSONArray(results).toString());
			} else if (p.equals("results/sat_result")) {
				return new Answer(new JSONArray(paths).toString());
			} else if (p.equals("results/odo_result")) {
				return new Answer(new JSONArray(odometers).toString());
			} else if (p.startsWith("results/")) {
				return new Answer(new JSONArray(new int[relays.size()]).toString());
			}
		}
		return NOT_FOUND;
	}

	private static int count(int[] values, int value) {
		return (int) Arrays.stream(values).filter(v -> v == value).count();
	}

	/**
	 * Runs an operation on the card as the binary protocol would.
	 */
	private Object[] run(Card card, String family, String name, Object... args) {
		Device.Op op = Device.op(family, name);
		if (op == null || !card.holds(family)) {
			return new Object[] {Device.NOT_SUPPORTED};
		}
		return device.call(conn, card, op, args);
	}

	/**
	 * @return the reply value at index as text, or 404 when the operation failed
	 */
	private static Answer text(Object[] reply, int index) {
		if ((Integer) reply[0] != 0) {
			return NOT_FOUND;
		}
		return new Answer(index == 0 ? "0" : String.valueOf(reply[index]));
	}

	private static Answer json(Object[] reply, int index) {
		if ((Integer) reply[0] != 0) {
			return NOT_FOUND;
		}
		return new Answer(200, "application/json",
				new JSONArray(reply[index]).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static int[] array(String body) {
		JSONArray json = new JSONArray(body);
		int[] values = new int[json.length()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = json.getInt(i);
		}
		return values;
	}

	private static Integer parseInt(String body) {
		return body.isEmpty() ? 0 : Integer.valueOf(body);
	}

	/**
	 * A card picture: the card's model and the picture's name on a plain board.
	 */
	private static Answer image(Card card, String name) throws IOException {
		BufferedImage image = new BufferedImage(160, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x2E7D32));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.WHITE);
		g.drawString(card.model + " " + name, 4, 28);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return new Answer(200, "image/png", png.toByteArray());
	}
}
