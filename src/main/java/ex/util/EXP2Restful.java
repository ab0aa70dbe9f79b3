/*
 * Turns card operations into HTTP calls on a server at the client's own address and port, and
 * wraps many fixed card endpoints. EXP_2_Rest maps an opcode, its arguments and the slot and
 * chassis numbers to a RestREQ of method, path and body; send_rest_req sends that request as a PUT
 * or GET and returns text or null. Most helpers first ask Card_Use_RestAPI whether the port
 * selects REST, then build a "/card/slot<chassis>_<slot>/..." path, while the image getters read
 * URLs directly through ImageIO. All methods are static and keep no state between calls.
 */
package ex.util;

import ex.Client;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONArray;

/**
 * Holds only static methods and the nested RestREQ value type, so each request is built and sent
 * from scratch with nothing carried over from earlier calls.
 */
public class EXP2Restful {
	/* Class used for REST API call */
	public static class RestREQ {
		/* Request type used for the server: GET, PUT */
		private String httpReq;
		/* URL path used for ex instruments */
		private String httpURLPath;
		/* Data used for PUT requests */
		private String httpData;

		/**
		 * Every field starts as an empty string, so a request built this way and never filled has
		 * no method, path or body; send_rest_req would pass the empty method to setRequestMethod,
		 * which rejects it with a ProtocolException.
		 */
		public RestREQ() {
			httpReq = "";
			httpURLPath = "";
			httpData = "";
		}

		/**
		 * Goes through the setters, so the fields take the given values exactly as passed,
		 * including null.
		 */
		public RestREQ(String req, String path, String data) {
			this.setReq(req);
			this.setPath(path);
			this.setData(data);
		}

		/**
		 * The method string is used as given: send_rest_req compares it case-sensitively with
		 * "PUT" and "GET", so only the exact upper-case names take the write and read branches.
		 */
		public void setReq(String req) {
			this.httpReq = req;
		}

		/**
		 * The path must begin with "/" because send_rest_req appends it straight after "host:port"
		 * with no separator of its own.
		 */
		public void setPath(String path) {
			this.httpURLPath = path;
		}

		/**
		 * Only written to the connection for PUT requests; on a successful PUT send_rest_req also
		 * returns this same text as its result.
		 */
		public void setData(String data) {
			this.httpData = data;
		}

		public String getReq() {
			return httpReq;
		}

		public String getPath() {
			return httpURLPath;
		}

		public String getData() {
			return httpData;
		}
	}

	/**
	 * Decide EXP opcode use RESTful API: Card_Use_RestAPI
	 * 
	 */
	public static boolean Card_Use_RestAPI(Client client) {
		// The port alone decides the protocol: a client on port 7117 gets false and every helper
		// that checks this then skips its call and returns its default, while any other port, for
		// example 8080, gets true.
		if (client.getPort() == 7117) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * translate EXP opcode into REST API: EXP_2_Rest
	 * 
	 */
	public static RestREQ EXP_2_Rest(Client.Operation Op, int slot, int chassis) {
		// These defaults stay in place when the switch below matches no case: an empty method, an
		// empty path and a body of "0".
		String rest_url = "";
		String req = "";
		// PUT cases that set no body of their own still send "0", so the wait_for_debounce, erase,
		// load and reset requests each carry that one character.
		String data = "0";
		String board = "";
		// The meaning of each argument depends on the opcode: index 0 is used as a board number
		// and index 1 or 2 as an int array or plain value, so a caller must pack them in the order
		// the matching case reads.
		Object[] objs = Op.getArgs();
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis);
		RestREQ retReq = new RestREQ();
		// With chassis 1 and slot 3 this yields "/card/slot1_3/switch_0_0/", the prefix for every
		// switch and parallel I/O case; the common cases build their own path instead.
		String base_url = "/card/slot" + chassisnum + "_" + slotnum
				+ "/switch_0_0/";
		// There is no default branch, so an unknown opcode returns a request with empty method and
		// path, which send_rest_req cannot send.
		switch (Op.getOpcode()) {
		// Start switch commands
		case 65540:
			rest_url = base_url + "wait_for_debounce";
			req = "PUT";
			break;
		case 65539:
			rest_url = base_url + "is_debounced";
			req = "GET";
			break;
		case 65536:
			rest_url = base_url;
			req = "GET";
			break;
		case 65570:
			// String.valueOf turns any argument into text, so an Integer 2 gives "states/2/erase",
			// and a null argument gives the segment "null" rather than an exception.
			board = String.valueOf(objs[0]);
			rest_url = base_url + "states/" + board + "/erase";
			req = "PUT";
			break;
		case 65575:
			board = String.valueOf(objs[0]);
			rest_url = base_url + "relay_ids";
			req = "GET";
			break;
		case 65580:
			board = String.valueOf(objs[0]);
			rest_url = base_url + "states/" + board + "/state";
			req = "PUT";
			// The second argument must be an int[]; anything else throws ClassCastException here.
			// For {1,0,1} the body becomes "[1,0,1]".
			data = IntArray2JSON((int[]) objs[1]).toString();
			break;
		case 65569:
			board = String.valueOf(objs[0]);
			rest_url = base_url + "states/" + board + "/state";
			req = "GET";
			break;
		case 65579:
			rest_url = base_url + "coil_states";
			req = "GET";
			break;
		case 65578:
			rest_url = base_url + "coil_states";
			req = "PUT";
			// This case reads the array from index 2, so the operation must carry at least three
			// arguments or the access throws ArrayIndexOutOfBoundsException.
			data = IntArray2JSON((int[]) objs[2]).toString();
			break;
		case 65567:
			board = String.valueOf(objs[0]);
			rest_url = base_url + "states/" + board + "/load";
			req = "PUT";
			break;
		case 65560:
			rest_url = base_url + "odometers/";
			req = "PUT";
			// objs[1] is the int[] of odometer values; it is sent as a JSON array.
			data = IntArray2JSON((int[]) objs[1]).toString();
			break;
		case 65559:
			rest_url = base_url + "odometers/";
			req = "GET";
			break;
		case 65583:
			rest_url = base_url + "odometers/";
			req = "PUT";
			// Sends the same kind of JSON array body as the odometer PUT above, and the GET case
			// that follows reads from the same "odometers/" path.
			data = IntArray2JSON((int[]) objs[1]).toString();
			break;
		case 65582:
			rest_url = base_url + "odometers/";
			req = "GET";
			break;
		// End switch commands

		// pio
		case 65561:
			board = String.valueOf(objs[0]);
			rest_url = base_url + "parallel_io/" + board + "/input";
			req = "GET";
			break;
		case 65562:
			board = String.valueOf(objs[0]);
			// The value is sent as its plain text form, not wrapped in JSON, so an Integer 255
			// becomes the body "255".
			data = String.valueOf(objs[1]);
			rest_url = base_url + "parallel_io/" + board + "/output";
			req = "PUT";
			break;
		case 65571:
			board = String.valueOf(objs[0]);
			rest_url = base_url + "parallel_io/" + board + "/output";
			req = "GET";
			break;
		case 65563:
			board = String.valueOf(objs[0]);
			rest_url = base_url + "parallel_io/" + board + "/output_mask";
			req = "GET";
			break;
		case 65564:
			board = String.valueOf(objs[0]);
			data = String.valueOf(objs[1]);
			rest_url = base_url + "parallel_io/" + board + "/output_mask";
			req = "PUT";
			break;

		// common
		case 2147418116:
			// The common endpoints sit beside the switch tree under the same slot, so these cases
			// ignore base_url and build "/card/slot<chassis>_<slot>/common/..." directly.
			req = "GET";
			rest_url = "/card/slot" + chassisnum + "_" + slotnum
					+ "/common/version";
			break;
		case 2147418117:
			req = "GET";
			rest_url = "/card/slot" + chassisnum + "_" + slotnum
					+ "/common/model";
			break;
		case 2147418127:
			req = "PUT";
			rest_url = "/card/slot" + chassisnum + "_" + slotnum
					+ "/common/reset";
			break;
		}
		// Each case only fills locals and the fields are set once here, so the result always
		// carries a method, path and body, even when they are still the empty defaults.
		retReq.setReq(req);
		retReq.setPath(rest_url);
		retReq.setData(data);
		return retReq;
	}

	/**
	 * Send request to the server and read the response: send_rest_req
	 * 
	 */
	public static String send_rest_req(Client client, RestREQ restReq,
			Client.Operation Op) throws IOException {

		String data = "";
		int port = client.getPort();
		InetAddress addr = client.getInetAddress();
		String urlpath = "http://" + addr.getHostAddress() + ":"
				+ Integer.toString(port) + restReq.getPath();
		URL url = new URL(urlpath);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Output is enabled for every request, but a body is written only in the PUT branch below.
		connection.setDoOutput(true);

		// application/json
		connection.setRequestMethod(restReq.getReq());
		// The JSON content type is declared on every request, even when the body is a bare number
		// such as "1".
		connection.setRequestProperty("Content-Type", "application/json");

		// The body is written and the stream closed before the response code is read, so the full
		// request is on the wire before the reply is awaited.
		if ("PUT".equals(restReq.getReq())) {
			data = restReq.getData();
			OutputStreamWriter out = new OutputStreamWriter(
					connection.getOutputStream());
			out.write(data);
			out.close();
		}
		// Any status other than 200 yields null, and callers that parse the result then fail in
		// their own way: Integer.parseInt(null) throws NumberFormatException, and String2IntAry
		// returns null.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			return null;
		}
		// Only GET reads the reply body; a successful PUT returns the body it sent, and any other
		// method returns an empty string.
		if ("GET".equals(restReq.getReq())) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks, so a reply spread over two lines as "[1," and "2]" comes
			// back as "[1,2]"; JSON and single-value replies survive this joining.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			data = sb.toString();
		}
		connection.disconnect();
		return data;
	}

	/**
	 * Get DCF from the server
	 * 
	 */
	public static String GetCardDcf(Client client, int slot, int chassis)
			throws IOException {
		// Unlike the self-test helpers it does not check Card_Use_RestAPI, so it always attempts
		// the call; the result is the raw reply text, or null on a non-200 status.
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis);
		String urlpath = "/card/slot" + chassisnum + "_" + slotnum
				+ "/switch/dcf";
		RestREQ restReq = new RestREQ();
		restReq.setReq("GET");
		restReq.setPath(urlpath);
		String dcf = send_rest_req(client, restReq, null);
		return dcf;
	}

	/**
	 * Get card image from the server: GetCardImage
	 * 
	 */
	public static Image GetCardImage(Client client, int slot, int chassis,
			String name) throws IOException {

		int port = client.getPort();
		InetAddress addr = client.getInetAddress();
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis);
		// Builds the full URL itself instead of going through send_rest_req, because ImageIO.read
		// fetches and decodes the stream in one step.
		String urlpath = "http://" + addr.getHostAddress() + ":"
				+ Integer.toString(port) + "/card/slot" + chassisnum + "_"
				+ slotnum + "/switch/";
		// Hyphens become underscores before matching, so "dual-spdt-1" is looked up as
		// "dual_spdt_1".
		name = name.replaceAll("-", "_");
		// Only these ten names have their own image under "display_images/"; every other name,
		// including one that differs only in letter case, falls back to the single "display"
		// image.
		if (name.equals("dual_spdt_2") || name.equals("sp4t_1")||name.equals("sp6t_1")||name.equals("transfer_2")
				|| name.equals("spdt_1") || name.equals("dual_spdt_1")
				|| name.equals("pio_corner") || name.equals("pio_edge")
				|| name.equals("pio_center") || name.equals("pio_button")) {
			urlpath += "display_images/" + name;
		} else {
			urlpath += "display";
		}
		URL url = new URL(urlpath);
		// ImageIO.read returns null when no installed reader can decode the reply and throws
		// IOException when the fetch itself fails.
		Image image = ImageIO.read(url);
		return image;
	}

	/**
	 * Get Card mainboard image from the server: GetMainBoardImage
	 * 
	 */
	public static Image GetMainBoardImage(Client client, int slot, int chassis)
			throws IOException {

		int port = client.getPort();
		InetAddress addr = client.getInetAddress();
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis);
		// Same scheme as the card image but with the fixed leaf "mainboard"; like the other image
		// getters it skips the protocol check.
		String urlpath = "http://" + addr.getHostAddress() + ":"
				+ Integer.toString(port) + "/card/slot" + chassisnum + "_"
				+ slotnum + "/switch/mainboard";
		URL url = new URL(urlpath);
		Image image = ImageIO.read(url);
		return image;
	}

	/**
	 * Get card daughter image from the server: GetDaughterBoardImage
	 * 
	 */
	public static Image GetDaughterBoardImage(Client client, int slot,
			int chassis) throws IOException {

		int port = client.getPort();
		InetAddress addr = client.getInetAddress();
		String slotnum = Integer.toString(slot);
		String chassisnum = Integer.toString(chassis);
		// Fixed leaf "daughterboard"; a reply that cannot be decoded gives null, as in
		// GetMainBoardImage.
		String urlpath = "http://" + addr.getHostAddress() + ":"
				+ Integer.toString(port) + "/card/slot" + chassisnum + "_"
				+ slotnum + "/switch/daughterboard";
		URL url = new URL(urlpath);
		Image image = ImageIO.read(url);
		return image;
	}

	/**
	 * EXP call function for new card, check support: *_SwitchGet
	 * SelfTestSupported
	 * 
	 */
	public static Boolean switchGetSelfTestSupported(Client client, int slot,
			int chassis) throws IOException {
		// False covers both non-REST clients and any reply other than exactly "True"; "true",
		// "TRUE" or a null from a failed request all leave it false.
		boolean supported = false;

		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);

			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/supported";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			if ("True".equals(resp))
				supported = true;
		}

		return supported;
	}

	public static void lock() throws IOException {

	}

	/**
	 * Start the card self test, using the production setup test when the
	 * card reports calibration
	 * 
	 */
	public static void switchSelfTestInitiate(Client client, int slot,
			int chassis) throws IOException {

		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);

			// check for production setup support
			// self_test/initiate for standard setup

			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/initiate";

			String urlpathProd = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/production_setup/calibrate";
			RestREQ restReqProd = new RestREQ();
			restReqProd.setReq("GET");
			restReqProd.setPath(urlpathProd);
			String resp = send_rest_req(client, restReqProd, null);
			// Only the exact text "True" selects the production run_test path; a null from a
			// failed GET or any other reply keeps the standard initiate path.
			if ("True".equals(resp)) {
				urlpath = "/card/slot" + chassisnum + "_" + slotnum
						+ "/switch/self_test/production_setup/run_test";
			}

			RestREQ restReq = new RestREQ();
			restReq.setReq("PUT");
			restReq.setPath(urlpath);
			// The start command carries the body "1", and the reply of this PUT is discarded, so a
			// rejected start is not reported to the caller.
			restReq.setData("1");
			send_rest_req(client, restReq, null);
		}
	}

	/**
	 * EXP call function for new card, wait card self test: *_WaitForSelfTest
	 * 
	 */
	public static Boolean switchWaitforSelfTestInProgress(Client client,
			int slot, int chassis) throws IOException {
		// Makes a single check and does not wait; any waiting must be done by calling it again.
		// Non-REST clients and failed requests both read as not in progress.
		boolean inProgress = false;
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);

			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/in_progress";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			if ("True".equals(resp))
				inProgress = true;

		}

		return inProgress;
	}

	/**
	 * EXP call function for new card, return Relay selftest overall result:
	 * *_SwitchGetSelfTestStatus
	 * 
	 */
	public static int switchGetSelfTestStatus(Client client, int slot,
			int chassis) throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/status";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// The reply must be a bare decimal integer; a null from a failed request or text such
			// as "1.0" throws NumberFormatException.
			return Integer.parseInt(resp);
		}
		// Non-REST clients always get 0, which callers cannot tell apart from a real status of 0.
		return 0;
	}

	/**
	 * EXP call function for new card, return Relay selftest detailed result:
	 * *_SwitchGetSelfTestRelayStatus
	 * 
	 */
	public static int[] switchGetSelfTestRelayStatus(Client client, int slot,
			int chassis) throws IOException {
		// Starts empty so non-REST clients get a zero-length array; for a REST client a failed
		// request or a non-array reply gives null from String2IntAry instead, so callers must
		// handle both.
		int respArry[] = {};
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/sft_result";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// A reply of "[0,1,0]" becomes {0,1,0}, one entry per element in reply order.
			respArry = String2IntAry(resp);

		}
		return respArry;
	}

	/**
	 * EXP call function for new card, *_SwitchGetSelfTestRelayPathResStatus
	 * 
	 */
	public static int[] switchGetSelfTestRelayPathResStatus(Client client,
			int slot, int chassis) throws IOException {
		// Follows the same empty-or-null rules as switchGetSelfTestRelayStatus, reading the
		// sat_result array.
		int respArry[] = {};
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/sat_result";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			respArry = String2IntAry(resp);

		}
		return respArry;
	}

	/**
	 * EXP call function for new card, *_SwitchGetSelfTestRelayOdometer
	 * 
	 */
	public static int[] switchGetSelfTestRelayOdometer(Client client, int slot,
			int chassis) throws IOException {
		// Same rules again, reading odo_result; the values must fit in int, or getInt fails and
		// the whole result becomes null.
		int respArry[] = {};
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/odo_result";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			respArry = String2IntAry(resp);

		}
		return respArry;
	}

	/**
	 * EXP call function for new card, *_SwitchGetSelfTestLowPathResVaration
	 * 
	 */
	public static int[] switchGetSelfTestLowPathResVariation(Client client,
			int slot, int chassis) throws IOException {
		// Same rules, reading sat_low_result.
		int respArry[] = {};
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/sat_low_result";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			respArry = String2IntAry(resp);

		}
		return respArry;
	}

	/**
	 * EXP call function for new card, *_SwitchGetSelfTestHighPathResVaration
	 * 
	 */
	public static int[] switchGetSelfTestHighPathResVariation(Client client,
			int slot, int chassis) throws IOException {
		// Same rules, reading sat_high_result, the counterpart of the low variation above.
		int respArry[] = {};
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/sat_high_result";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			respArry = String2IntAry(resp);

		}
		return respArry;
	}

	/**
	 * EXP call function for new card, *_SwitchGetSelfTestHighPathRes
	 * 
	 */
	public static int[] switchGetSelfTestHighPathRes(Client client, int slot,
			int chassis) throws IOException {
		// Same rules, reading scr_high_line.
		int respArry[] = {};
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/scr_high_line";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			respArry = String2IntAry(resp);

		}
		return respArry;
	}

	/**
	 * EXP call function for new card, *_SwitchGetSelfTestLowPathRes
	 * 
	 */
	public static int[] switchGetSelfTestLowPathRes(Client client, int slot,
			int chassis) throws IOException {
		// Same rules, reading scr_low_line.
		int respArry[] = {};
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/scr_low_line";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			respArry = String2IntAry(resp);

		}
		return respArry;
	}

	/**
	 * EXP call function for new card, *_SwitchPutSelfTestThreshold
	 * 
	 */
	public static void switchPutSelfTestThreshold(Client client, int slot,
			int chassis, int threshold) throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/cr_threshold";
			RestREQ restReq = new RestREQ();
			restReq.setReq("PUT");
			restReq.setPath(urlpath);
			// The threshold is sent as plain decimal text, so 50 becomes "50" and -5 becomes "-5";
			// the reply is discarded.
			restReq.setData(Integer.toString(threshold));
			send_rest_req(client, restReq, null);
		}
	}

	/**
	 * EXP call function for new card, *_SwitchGetSelfTestThreshold
	 * 
	 */
	public static int switchGetSelfTestThreshold(Client client, int slot,
			int chassis) throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/cr_threshold";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Reads back the cr_threshold path that switchPutSelfTestThreshold writes; the reply
			// must parse as a decimal int.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * EXP call function for new card, *_SwitchGetSerialNumber
	 * 
	 */
	public static String switchGetSerialNumber(Client client, int slot,
			int chassis) throws IOException {
		String serialNumber = "";
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/common/serial";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Returns the reply text unchanged, so the result is "" for non-REST clients and null
			// after a non-200 reply.
			serialNumber = resp;
		}
		return serialNumber;
	}

	/**
	 * EXP call function for new card, *_SwitchGetFPGAVersion
	 * 
	 */
	public static String switchGetFPGAVersion(Client client, int slot,
			int chassis) throws IOException {
		String fpgaVersion = "";
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/common/fpga_version";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same rules as the serial number: "" when not REST, null on a failed request.
			fpgaVersion = resp;
		}
		return fpgaVersion;
	}

	/**
	 * EXP call function for new card, *_SwitchGetCPLDVersion
	 * 
	 */
	public static String switchGetCPLDVersion(Client client, int slot,
			int chassis) throws IOException {
		String cpldVersion = "";
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/common/cpld_version";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same rules as the serial number: "" when not REST, null on a failed request.
			cpldVersion = resp;
		}
		return cpldVersion;
	}

	/**
	 * Total switch count from the self test statistics
	 * 
	 */
	public static int switchGetTotal_Switches(Client client, int slot,
			int chassis) throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/test_statistics/total_switches";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Each statistics getter parses one integer; a null reply or a value beyond int range
			// throws NumberFormatException.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * EXP call function for new card, *_SwitchGetTotal_Tested
	 * 
	 */
	public static int switchGetTotal_Tested(Client client, int slot, int chassis)
			throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/test_statistics/total_tested";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same parsing rules as the total switch count, reading total_tested.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * EXP call function for new card, *_SwitchGetTotal_Passed
	 * 
	 */
	public static int switchGetTotal_Passed(Client client, int slot, int chassis)
			throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/test_statistics/total_passed";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same parsing rules, reading total_passed.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * EXP call function for new card, *_SwitchGetTotal_Failed
	 * 
	 */
	public static int switchGetTotal_Failed(Client client, int slot, int chassis)
			throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/test_statistics/total_failed";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same parsing rules, reading total_failed.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * EXP call function for new card, *_SwitchGetTotal_Shorted
	 * 
	 */
	public static int switchGetTotal_Shorted(Client client, int slot, int chassis)
			throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/test_statistics//total_shorted";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same parsing rules, reading the shorted count.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * EXP call function for new card, *_SwitchGetTotal_Opened
	 * 
	 */
	public static int switchGetTotal_Opened(Client client, int slot, int chassis)
			throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/test_statistics/total_opened";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same parsing rules, reading total_opened.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * EXP call function for new card, *_SwitchGetTotal_HighVal
	 * 
	 */
	public static int switchGetTotal_HighVal(Client client, int slot, int chassis)
			throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/test_statistics/total_highval";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same parsing rules, reading total_highval.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * EXP call function for new card, *_SwitchGetTotal_NotDetermined
	 * 
	 */
	public static int switchGetTotal_NotDetermined(Client client, int slot,
			int chassis) throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/test_statistics/total_nodet";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same parsing rules, reading total_nodet.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * EXP call function for new card, *_SwitchGetTotal_Unknown
	 * 
	 */
	public static int switchGetTotal_Unknown(Client client, int slot,
			int chassis) throws IOException {
		if (Card_Use_RestAPI(client)) {
			String slotnum = Integer.toString(slot);
			String chassisnum = Integer.toString(chassis);
			String urlpath = "/card/slot" + chassisnum + "_" + slotnum
					+ "/switch/self_test/results/test_statistics/total_unknown";
			RestREQ restReq = new RestREQ();
			restReq.setReq("GET");
			restReq.setPath(urlpath);
			String resp = send_rest_req(client, restReq, null);
			// Same parsing rules, reading total_unknown.
			return Integer.parseInt(resp);
		}
		return 0;
	}

	/**
	 * Parses JSON array text such as "[3,0,7]" into {3,0,7}; any failure, including null input,
	 * non-array text or an element that getInt cannot read as a number, is caught and gives null,
	 * so this method never throws to its callers.
	 */
	public static int[] String2IntAry(String str) {
		try {
			JSONArray array;
			array = new JSONArray(str);
			int[] intAry = new int[array.length()];
			for (int i = 0; i < array.length(); i++) {
				intAry[i] = array.getInt(i);
			}
			return intAry;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds a JSON array of the ints in their original order, so {1,0,2} prints as "[1,0,2]" and
	 * an empty array as "[]"; a null array throws NullPointerException.
	 */
	public static JSONArray IntArray2JSON(int[] intArray) {
		JSONArray list = new JSONArray();
		for (int i = 0; i < intArray.length; i++) {
			list.put(intArray[i]);
		}
		return list;
	}
}
