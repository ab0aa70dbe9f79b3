/*
 * Drives a switch module through a Client in one of two ways: it sends binary request/response
 * operation pairs with opSendRecv, or, when EXP2Restful.Card_Use_RestAPI selects it, it turns each
 * request into a REST call with EXP_2_Rest and send_rest_req. It covers coil states, TTL/PIO
 * words, odometers, saved states, board images, configuration documents read from module flash,
 * and FRAM setup derived from relay and attenuator elements. Parsed documents and images are
 * cached in static maps of soft references keyed by slot and location and guarded by the class
 * lock. The remaining methods build relay, PIO and display models from relay-definition ids and
 * link them into BaseChannel/BaseConnection and MetaChannel/MetaConnection graphs.
 */
package ex.switchx;

import ex.Client;
import ex.Client.Operation;
import ex.Sfp;
import ex.Slot;
import ex.platform.FlashInputStream;
import ex.platform.FlashOutputStream;
import ex.platform.PlatformCore;
import ex.spec.Common;
import ex.spec.Platform;
import ex.spec.Switch;
import ex.switchx.configuration.Attenuator;
import ex.switchx.configuration.AttenuatorDefinition;
import ex.switchx.configuration.Channel;
import ex.switchx.configuration.ConfigurationException;
import ex.switchx.configuration.Configurations;
import ex.switchx.configuration.Display;
import ex.switchx.configuration.Multiwire;
import ex.switchx.configuration.Pio;
import ex.switchx.configuration.Relay;
import ex.switchx.configuration.RelayDefinition;
import ex.switchx.configuration.Root;
import ex.switchx.path.BaseChannel;
import ex.switchx.path.BaseConnection;
import ex.switchx.path.Connection;
import ex.switchx.path.MetaChannel;
import ex.switchx.path.MetaConnection;
import ex.dmm.calibration.DebugLog;
import ex.util.EXP2Restful;
import ex.util.EXP2Restful.RestREQ;
import ex.util.IntegerBitSet;
import ex.util.NamedInteger;

import static ex.util.EXP2Restful.EXP_2_Rest;
import static ex.util.EXP2Restful.GetDaughterBoardImage;
import static ex.util.EXP2Restful.GetMainBoardImage;
import static ex.util.EXP2Restful.String2IntAry;
import static ex.util.EXP2Restful.send_rest_req;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SwitchCore {

	// General Module Information
	private static final int FRAM_SIGNATURE_REG = 0;
	/**
	 * setFram writes this value into register FRAM_SIGNATURE_REG of each relay board, just before
	 * it writes the settling-time and config registers.
	 */
	private static final int FRAM_SIGNATURE_REG_VALUE = 0xBEADBEAD;

	// Module Configuration Settings
	private static final int FRAM_RELAY_SETTLING_TIME_REG = 3;
	/**
	 * Register offsets used by setFram. The config register is also read back first through
	 * getFRAM, so that its top bit survives the rewrite.
	 */
	private static final int FRAM_RELAY_CONFIG_REG = 4;

	/**
	 * Passed as the argument of the switchWaitForDebounce request that ends the three-step coil
	 * write in setCoilStates.
	 */
	private static final int MAX_WAIT_TIMEOUT_MSEC = 5000;
	
	//self test status responses
	public static int SELFTEST_PASSED        = 1000;
	public static int SELFTEST_ERROR         = 1001;
	public static int SELFTEST_FAILED        = 1002;

	//self test result of a relay test
	public static int SELFTEST_RELAY_UNDEF     = 0;
	public static int SELFTEST_RELAY_PASS      = 1;
	public static int SELFTEST_RELAY_SHORT     = 2;
	public static int SELFTEST_RELAY_OPEN      = 3;
	public static int SELFTEST_RELAY_NODET     = 4;

	public static int SELFTEST_RELAY_RES_PATH_UNDEF = 0;
	public static int SELFTEST_RELAY_RES_PATH_PASS  = 1;
	public static int SELFTEST_RELAY_RES_PATH_HIGH  = 2;
	public static int SELFTEST_RELAY_RES_PATH_NODET = 3;

	/**
	 * getImage checks for these two location strings on the REST route. They fetch the main-board
	 * or mezzanine-board image instead of the card image for the given display name.
	 */
	public static String SELFTEST_MAINBOARD = "MainBoard";
	public static String SELFTEST_MEZZANINEBOARD = "MezzanineBoard";


	// Can't Make Instances of This...
	private SwitchCore () {
	}

	
	// Caches
	
	private static Map<String,Reference<Image>> unscaledImages =
			new HashMap<String,Reference<Image>>();
	/**
	 * Because the references are soft, the garbage collector may drop cached entries under memory
	 * pressure. A cleared reference then reads as null and the entry is fetched again.
	 */
	private static Map<String,Reference<Image>> scaledImages =
			new HashMap<String,Reference<Image>>();
	/**
	 * Holds parsed Documents. getConfiguration only ever hands out deep clones, so callers cannot
	 * change the cached copy.
	 */
	private static Map<String,Reference<Document>> configurations =
			new HashMap<String,Reference<Document>>();
	
	
	// Public Methods
	
	
	// Clear Caches
	
	public static synchronized void clearCaches () {
		// Shares the class lock with getImage and getConfiguration, so it cannot clear a map while
		// one of them is reading or filling it. It empties the entries of every slot at once.
		unscaledImages.clear();
		scaledImages.clear();
		configurations.clear();
	}

    // Get Error Message
	
    public static String getMessage (ConfigurationException e) {
        return e.getMessage();
    }
    
	
	// Board
	
	public static Slot.Type query (Client client,int slot,int chassis) throws IOException {
		// Port 80 alone picks the REST route here, while the other methods ask Card_Use_RestAPI.
		// On the binary route a switchNull round trip that returns reports Switch. On REST a null
		// reply reports Unknown.
		if(client.getPort() != 80){
			Client.Operation[] sendOps = { Client.opCreate(Switch.Req.switchNull) };
			Client.Operation[] recvOps = { Client.opCreate(Switch.Resp.switchNull) };
			// No catch surrounds this call, so a failed exchange propagates as IOException instead
			// of reporting Unknown.
			client.opSendRecv(slot,sendOps,recvOps);
			return Slot.Type.Switch;
		}
		else{
			RestREQ restReq;
			Operation Op = Client.opCreate(Switch.Req.switchNull);
			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp = send_rest_req(client, restReq, Op);
			if(resp != null)
				return Slot.Type.Switch;
			else return Slot.Type.Unknown;
		}
	}
	
	
	// Odometers
	
	public static int[] getOdometers (Client client,int slot,int[] coilNumbers, int chassis)
			throws IOException {
		
		// Only the binary branch assigns this, inside the response array initializer.
		Operation resp;
		if(EXP2Restful.Card_Use_RestAPI(client)){
			
			// The REST reply text is turned into an int array by String2IntAry. A null result,
			// meaning an unusable reply, becomes an IOException.
			Operation Op = Client.opCreate(Switch.Req.deprecatedSwitchGetOdometer,0,coilNumbers);
			RestREQ restReq;

			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp_str = send_rest_req(client, restReq, Op);

			int[] respArry = String2IntAry(resp_str);
			if(respArry == null)
				throw new IOException("Read coil state error");
			return respArry;
		}
		else{
			client.opSendRecv(slot,
					      new Operation[] {
				Client.opCreate(Switch.Req.deprecatedSwitchGetOdometer,0,coilNumbers)
		    },new Operation[] {
				resp = Client.opCreate(Switch.Resp.deprecatedSwitchGetOdometer)
		    });
		// After opSendRecv fills the response operation, argument 2 holds the odometer values for
		// the requested coils.
		return (int[])resp.getArg(2);
		}
	}
	
	public static void setOdometers (Client client,int slot,int[] coilNumbers,int[] values, int chassis)
			throws IOException {
		
		
		if(EXP2Restful.Card_Use_RestAPI(client)){
			
			Operation Op = Client.opCreate(Switch.Req.deprecatedSwitchSetOdometer,coilNumbers,values);
			RestREQ restReq;

			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp = send_rest_req(client, restReq, Op);			
		}
		else{
			client.opSendRecv(slot,
				      new Operation[] {
				Client.opCreate(Switch.Req.deprecatedSwitchSetOdometer,coilNumbers,values)
		    },new Operation[] {
				Client.opCreate(Switch.Resp.deprecatedSwitchSetOdometer)
		    });
		}
	}
	
	
	// Coil States
	
	public static void setCoilStates (Client client,int slot,boolean sync,
			IntegerBitSet bitSet,IntegerBitSet resetBitSet, int chassis,DebugLog log) throws IOException {
	    setCoilStates(client, slot, sync, bitSet, resetBitSet, 0, chassis,log);
	}
	
	/**
	 * When resetBitSet is non-empty, it writes three operations in order: all of bitSet, then
	 * bitSet minus the reset bits, then a debounce wait. For example, bitSet {1,4,7} with reset
	 * {4} writes {1,4,7} and then {1,7}. The caller's bitSet is changed in place by andNot and is
	 * left as {1,7}.
	 */
	public static void setCoilStates (Client client,int slot,boolean sync,
			IntegerBitSet bitSet,IntegerBitSet resetBitSet,int intStart, int chassis,DebugLog log) throws IOException {

		if(EXP2Restful.Card_Use_RestAPI(client)){
			int[] bits;
			int[] resetBits;
			RestREQ restReq;
			Operation[] array;
			// A null or empty reset set sends just one coil write of the whole bitSet, with no
			// debounce wait.
			if(resetBitSet != null && resetBitSet.cardinality() > 0) {
				bits = bitSet.toArray();
				bitSet.andNot(resetBitSet);
				resetBits = bitSet.toArray();
				Operation[] operations = {
						Client.opCreate(Switch.Req.switchSetCoilState,sync,intStart,bits),
		        Client.opCreate(Switch.Req.switchSetCoilState,sync,intStart,resetBits),
		        Client.opCreate(Switch.Req.switchWaitForDebounce,MAX_WAIT_TIMEOUT_MSEC)
		      }; 
		      
				// The REST route sends each of the three operations as its own request, in array
				// order, so the reset write still follows the full write.
				array = operations;
		    Operation[] opsToSend = array;
		    int length = array.length;
		    for (int i=0; i<length; i++) {
		    	Operation Op = opsToSend[i];

		    	restReq = EXP_2_Rest(Op, slot, chassis);
		    	String resp = send_rest_req(client, restReq, Op);
		    }
			}

			else {
				resetBits = bitSet.toArray();
				Operation Op = Client.opCreate(Switch.Req.switchSetCoilState,sync,intStart,resetBits);
		    restReq = EXP_2_Rest(Op, slot, chassis);
		    String resp = send_rest_req(client, restReq, Op);
			}
		}
		
		else{
		// Logging happens only on the binary route, and only when a log is supplied.
		if(log != null) {
		log.writeln(String.format("setCoilState, sync: %b, intStart: %d", sync, intStart));

		log.writeln(String.format("bitSet: %s", bitSet.toString()));
			
		}
		int[] bits, resetBits;
		if (resetBitSet != null && resetBitSet.cardinality() > 0) {
		    bits = bitSet.toArray();
			bitSet.andNot(resetBitSet);
		    resetBits = bitSet.toArray();

		    if(log != null) {
			   	log.writeln(String.format("resetBitSet: %s", resetBitSet.toString()));
			   }
		    client.opSendRecv(slot,
				      new Operation[] {
				Client.opCreate(Switch.Req.switchSetCoilState,sync,intStart,bits),
				Client.opCreate(Switch.Req.switchSetCoilState,sync,intStart,resetBits),
				Client.opCreate(Switch.Req.switchWaitForDebounce,MAX_WAIT_TIMEOUT_MSEC)
		    },new Operation[] {
				Client.opCreate(Switch.Resp.switchSetCoilState),
				Client.opCreate(Switch.Resp.switchSetCoilState),
				Client.opCreate(Switch.Resp.switchWaitForDebounce)
		    });
		} else {
		    // Same single-write case as on the REST route. The variable name resetBits here holds
		    // the whole bitSet.
		    resetBits = bitSet.toArray();
		    client.opSendRecv(slot,
				      new Operation[] {
				Client.opCreate(Switch.Req.switchSetCoilState,sync,intStart,resetBits)
		    },new Operation[] {
				Client.opCreate(Switch.Resp.switchSetCoilState)
		    });
		}
		}
	}
	
	public static void getCoilStates (Client client,int slot,boolean sync,
			IntegerBitSet bitSet, int chassis) throws IOException {
		getCoilStates(client,slot,sync,bitSet,null, chassis);
	}

	public static void getCoilStates (Client client,int slot,boolean sync,
			IntegerBitSet bitSet,IntegerBitSet confidenceBitSet, int chassis) throws IOException {
		// The word count is bitSet.length() divided by INT_BITS. Integer division drops any
		// trailing partial word from the read.
		getCoilStates(client,slot,sync,bitSet,confidenceBitSet,0,bitSet.length() / IntegerBitSet.INT_BITS, chassis);
	}
	
	public static void getCoilStates (Client client,int slot,boolean sync,
			IntegerBitSet bitSet,
		      int intStart, int intLength, int chassis) throws IOException {
		getCoilStates(client,slot,sync,bitSet,null,intStart,intLength, chassis);
	}

	public static void getCoilStates (Client client,int slot,boolean sync,
			IntegerBitSet bitSet,IntegerBitSet confidenceBitSet,
		      int intStart, int intLength, int chassis) throws IOException {
		// The last request argument tells the module whether to return confidence words. It is
		// true exactly when a confidenceBitSet is supplied.
		if(EXP2Restful.Card_Use_RestAPI(client)){
			RestREQ restReq;

			Operation Op = Client.opCreate(Switch.Req.switchGetCoilState,
		                        sync,
		                        intStart, intLength,
					(confidenceBitSet != null));
			restReq = EXP_2_Rest(Op, slot, chassis);
		    String resp = send_rest_req(client, restReq, Op);

		    int[] respArry = String2IntAry(resp);
			if(respArry == null)
				throw new IOException("Read coil state error");
		    bitSet.set(respArry);
		}
		else {  
		Operation resp;
		client.opSendRecv(slot,
				  new Operation[] {
				Client.opCreate(Switch.Req.switchGetCoilState,
						sync,intStart,intLength,
						(confidenceBitSet != null))
		    },new Operation[] {
				resp = Client.opCreate(Switch.Resp.switchGetCoilState)
		    });
		// Response argument 1 carries the coil words. Argument 2 carries the confidence words and
		// is read only when they were requested.
		bitSet.set((int[])resp.getArg(1));
		if(confidenceBitSet != null) {
		    confidenceBitSet.set((int[])resp.getArg(2));
		}
		}
	}
	
	
	// TTL
	
	public static void setTtlStates (Client client,int slot,
			IntegerBitSet ttlDrives,IntegerBitSet ttlMasks, int chassis)
			throws IOException {
		setTtlStates(client,slot,ttlDrives,ttlMasks,0, chassis);
	}
	
	public static void setTtlStates (Client client,int slot,
			IntegerBitSet ttlDrives,IntegerBitSet ttlMasks,int boardStart, int chassis)
			throws IOException {
		// Pairs drive and mask values and sends one board each, counting up from boardStart. It
		// stops at the shorter list, so with boardStart 2, three drives and two masks, only boards
		// 2 and 3 are written.
		int i = boardStart;
		Iterator<Integer> drives = ttlDrives.asList().iterator();
		Iterator<Integer> masks = ttlMasks.asList().iterator();
	    while(drives.hasNext() && masks.hasNext()) {
		setTtlState(client,slot,i,drives.next(),masks.next(), chassis);
		++i;
	    }
	}

	public static void setTtlState (Client client,int slot,int board,int value,int mask
			, int chassis)
			throws IOException {
		// On REST the value and the mask go as two separate requests. On the binary route they
		// share one exchange with two responses.
		if(EXP2Restful.Card_Use_RestAPI(client)){
			RestREQ restReq;
			Operation Op = Client.opCreate(Switch.Req.switchSetPIOOutput,board,value);
			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp = send_rest_req(client, restReq, Op);

			Op = Client.opCreate(Switch.Req.switchSetPIOOutputMask,board,mask);
			restReq = EXP_2_Rest(Op, slot, chassis);
			resp = send_rest_req(client, restReq, Op);	
		}
		else{
		client.opSendRecv(slot,
				  new Operation[] {
			Client.opCreate(Switch.Req.switchSetPIOOutput,board,value),
			Client.opCreate(Switch.Req.switchSetPIOOutputMask,board,mask)
		},new Operation[] {
			Client.opCreate(Switch.Resp.switchSetPIOOutput),
			Client.opCreate(Switch.Resp.switchSetPIOOutputMask)
		});
		}
	}
	
	public static int getTtlDrive (Client client,int slot,int board, int chassis)
			throws IOException {
		if(EXP2Restful.Card_Use_RestAPI(client)){
			RestREQ restReq;
			Operation Op = Client.opCreate(Switch.Req.switchGetPIOOutput,board);
			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp = send_rest_req(client, restReq, Op);
			// Integer.parseInt throws NumberFormatException for a null or non-numeric reply, and
			// the two getters below do the same.
			return Integer.parseInt(resp);
		}
		else{
		Operation resp;
		client.opSendRecv(slot,
				  new Operation[] {
			Client.opCreate(Switch.Req.switchGetPIOOutput,board)
		},new Operation[] {
			resp = Client.opCreate(Switch.Resp.switchGetPIOOutput)
		});
		// Argument 1 of the response holds the requested word as an Integer.
		return ((Integer)resp.getArg(1)).intValue();
		}
	}

	public static int getTtlInput (Client client,int slot,int board, int chassis)
			throws IOException {
		if(EXP2Restful.Card_Use_RestAPI(client)){
			RestREQ restReq;
			Operation Op = Client.opCreate(Switch.Req.switchGetPIOInput,board);
			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp = send_rest_req(client, restReq, Op);
			return Integer.parseInt(resp);
		}
		else{
		Operation resp;
		client.opSendRecv(slot,
				  new Operation[] {
			Client.opCreate(Switch.Req.switchGetPIOInput,board)
		},new Operation[] {
			resp = Client.opCreate(Switch.Resp.switchGetPIOInput)
		});
		return ((Integer)resp.getArg(1)).intValue();
		}
	}
	
	public static int getTtlMask (Client client,int slot,int board, int chassis)
			throws IOException {
		if(EXP2Restful.Card_Use_RestAPI(client)){
			RestREQ restReq;
			Operation Op = Client.opCreate(Switch.Req.switchGetPIOOutputMask,board);
			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp = send_rest_req(client, restReq, Op);
			return Integer.parseInt(resp);
		}
		else{
		Operation resp;
		client.opSendRecv(slot,
				  new Operation[] {
			Client.opCreate(Switch.Req.switchGetPIOOutputMask,board)
		},new Operation[] {
			resp = Client.opCreate(Switch.Resp.switchGetPIOOutputMask)
		});
		return ((Integer)resp.getArg(1)).intValue();
		}
	}
	
	
	// Nonvolatile States
	
	public static void setSavedState (Client client,int slot,int index,
			IntegerBitSet bitSet, int chassis) throws IOException {
		// The index picks the saved-state slot. The bits are sent as the word array produced by
		// toArray.
		if(EXP2Restful.Card_Use_RestAPI(client)){
			RestREQ restReq;
			Operation Op = Client.opCreate(Switch.Req.switchSaveState,index,bitSet.toArray());
			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp = send_rest_req(client, restReq, Op);	
		}
		else{
		client.opSendRecv(slot,
				  new Operation[] {
			Client.opCreate(Switch.Req.switchSaveState,index,bitSet.toArray())
		},new Operation[] {
			Client.opCreate(Switch.Resp.switchSaveState)
		});
		}
	}
	
	public static void loadState (Client client,int slot,int index, int chassis)
			throws IOException {
		if(EXP2Restful.Card_Use_RestAPI(client)){
			RestREQ restReq;
			Operation Op = Client.opCreate(Switch.Req.switchLoadState,index);
			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp = send_rest_req(client, restReq, Op);	
		}
		else{
		client.opSendRecv(slot,
				  new Operation[] {
			Client.opCreate(Switch.Req.switchLoadState,index)
		},new Operation[] {
			Client.opCreate(Switch.Resp.switchLoadState)
		});
		}
	}
	
	public static void eraseState (Client client,int slot,int index, int chassis)
			throws IOException {
		if(EXP2Restful.Card_Use_RestAPI(client)){
			RestREQ restReq;
			Operation Op = Client.opCreate(Switch.Req.switchEraseSavedState,index);
			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp = send_rest_req(client, restReq, Op);		
		}
		else{
		client.opSendRecv(slot,
				  new Operation[] {
			Client.opCreate(Switch.Req.switchEraseSavedState,index)
		},new Operation[] {
			Client.opCreate(Switch.Resp.switchEraseSavedState)
		});
		}
	}
	
	public static void getSavedState(Client client,int slot,int index,
			IntegerBitSet bitSet, int chassis) throws IOException, ConfigurationException {
		getSavedState(client,slot,index,bitSet,bitSet.length() / IntegerBitSet.INT_BITS, chassis);
	}
	
	/**
	 * On the REST route the whole reply is loaded into bitSet, whatever intLength says. The binary
	 * route copies only the first intLength words.
	 */
	public static void getSavedState (Client client,int slot,int index,
			IntegerBitSet bitSet,
			int intLength, int chassis) throws IOException, ConfigurationException {
		if(EXP2Restful.Card_Use_RestAPI(client)){
			RestREQ restReq;
			Operation Op = Client.opCreate(Switch.Req.switchGetSavedState,index);
			restReq = EXP_2_Rest(Op, slot, chassis);
			String resp_str = send_rest_req(client, restReq, Op);
			int[] resp = String2IntAry(resp_str);
			// A null response marks an empty state, reported with the module's empty-state code as
			// the binary protocol does.
			if(resp == null)
	    		throw new Client.RetvalException("Get saved state error", -2147385317);
		    bitSet.set(resp);  
		}
		else{
		Operation resp;
		client.opSendRecv(slot,
				  new Operation[] {
			Client.opCreate(Switch.Req.switchGetSavedState,index)
		},new Operation[] {
			resp = Client.opCreate(Switch.Resp.switchGetSavedState)
		});
		
		int[] data = (int[])resp.getArg(1);
		// Copies min(data.length, intLength) words and leaves any higher words of bitSet
		// untouched. For example, with 4 returned words and intLength 3, words 0 to 2 are set.
		for(int i=0; i<data.length && i<intLength; ++i)
		    bitSet.setValue(i,data[i]);
		}
	
	}

	/**
	 * Builds one existence byte per saved-state index and then reports only whether the
	 * RESET_SAVED_RELAY_STATE index is marked present.
	 */
	public static boolean getResetStateExists (Client client,int slot, int chassis) throws IOException {
		
		byte[] stateExists;
		RestREQ restReq;
		
		try {
			if(EXP2Restful.Card_Use_RestAPI(client)){
				// REST has no bulk check. Each index up to MAX_SAVED_STATE_SUPPORTED is fetched,
				// and a null reply marks that state as empty.
				stateExists = new byte[Switch.MAX_SAVED_STATE_SUPPORTED];
				for(int index = 0; index < stateExists.length; ++index) {
					Operation Op = Client.opCreate(Switch.Req.switchGetSavedState,index);
					restReq = EXP_2_Rest(Op, slot, chassis);
					String response = send_rest_req(client, restReq, Op);
					if(response == null)
						stateExists[index] = 0;
					else stateExists[index] = 1;
			    }
			}
			else{
				Operation resp;
				client.opSendRecv(slot,new Operation[] {
						Client.opCreate(Switch.Req.switchCheckSavedStates)
					},new Operation[] {
						resp = Client.opCreate(Switch.Resp.switchCheckSavedStates)
					});
				// On the binary route one switchCheckSavedStates exchange returns a byte array,
				// where a non-zero byte means the state at that index exists.
				stateExists = (byte[])resp.getArg(1);
			}
		}
		catch(Client.RetvalException e) {
			int retval = ((Integer)e.getRetval()).intValue();
			// Only this return code switches to the per-index probe below. Any other failure is
			// rethrown to the caller.
			if(retval != -1163005939) {
				throw e;
			}
			else{
				// Fall back to probing each saved state individually
				Operation[] reqs = {
						Client.opCreate(Switch.Req.switchGetSavedState)
					};
					Operation[] resps = {
						Client.opCreate(Switch.Resp.switchGetSavedState)
					};
					stateExists = new byte[Switch.MAX_SAVED_STATE_SUPPORTED];
					for(int i=0; i<stateExists.length; ++i) {
					    // Reuses one request, changing argument 0 to each index. A completed
					    // exchange marks the state present, the empty-state code marks it absent,
					    // and other codes abort the scan.
					    reqs[0].setArg(0,i);
					    try {
							client.opSendRecv(slot,reqs,resps);
							stateExists[i] = 1;
					    } catch(Client.RetvalException e2) {
							if(((Integer)e2.getRetval()).intValue() ==
							   -2147385317) {
							    stateExists[i] = 0;
							} else {
							    throw e2;
							}
					    }
					}
			}


		}
		// Returns true only at the reset index. If the array is shorter than that index, the
		// result is false.
		for(int i=0; i<stateExists.length; ++i) {
		    if(stateExists[i] != 0 && i == Switch.RESET_SAVED_RELAY_STATE) {
		    	return true;
		    }
		}
		return false;
	}

	/**
	 * Gathers existence flags exactly as getResetStateExists does, then names each index in
	 * ascending order. Present states always appear. Empty ones are listed only when all is true.
	 */
	public static NamedInteger[] getSavedStateNames (Client client,int slot,
			boolean all, int chassis) throws IOException {
		byte[] stateExists;
		RestREQ restReq;
		try {
			if(EXP2Restful.Card_Use_RestAPI(client)){
				stateExists = new byte[Switch.MAX_SAVED_STATE_SUPPORTED];
				for(int index = 0; index < stateExists.length; ++index) {
					Operation Op = Client.opCreate(Switch.Req.switchGetSavedState,index);
					restReq = EXP_2_Rest(Op, slot, chassis);
					String response = send_rest_req(client, restReq, Op);
					if(response == null)
						stateExists[index] = 0;
					else stateExists[index] = 1;
			    }
			}
			else{
				Operation resp;
				client.opSendRecv(slot,new Operation[] {
						Client.opCreate(Switch.Req.switchCheckSavedStates)
					},new Operation[] {
						resp = Client.opCreate(Switch.Resp.switchCheckSavedStates)
					});
					stateExists = (byte[])resp.getArg(1);
			}
			
		}
		catch(Client.RetvalException e) {
			int retval = ((Integer)e.getRetval()).intValue();
			if(retval != -1163005939) {
				throw e;
			}
			else{
				// Fall back to probing each saved state individually
				Operation[] reqs = {
						Client.opCreate(Switch.Req.switchGetSavedState)
					};
					Operation[] resps = {
						Client.opCreate(Switch.Resp.switchGetSavedState)
					};
					stateExists = new byte[Switch.MAX_SAVED_STATE_SUPPORTED];
					for(int i=0; i<stateExists.length; ++i) {
					    reqs[0].setArg(0,i);
					    try {
							client.opSendRecv(slot,reqs,resps);
							stateExists[i] = 1;
					    } catch(Client.RetvalException e2) {
							if(((Integer)e2.getRetval()).intValue() ==
							   -2147385317) {
							    stateExists[i] = 0;
							} else {
							    throw e2;
							}
					    }
					}
			}


		}
		// Labels follow the index. The power-on and reset indexes get "(Power-up state)" and
		// "(Reset state)", with ", empty" added when absent. Other empty indexes get "(empty)",
		// and present ones get the plain NamedInteger.
		Collection<NamedInteger> names = new ArrayList<NamedInteger>();
		for(int i=0; i<stateExists.length; ++i) {
		    if(stateExists[i] != 0) {
		    	if(i == Switch.POWER_ON_SAVED_RELAY_STATE ) {
                    names.add(new NamedInteger(i, String.valueOf(i) + " (Power-up state)"));
                }
                else if(i == Switch.RESET_SAVED_RELAY_STATE) {
                    names.add(new NamedInteger(i, String.valueOf(i) + " (Reset state)"));
                }
                else {
                    names.add(new NamedInteger(i));

                }
		    } else if(all) {
                if(i == Switch.POWER_ON_SAVED_RELAY_STATE ) {
                    names.add(new NamedInteger(i, String.valueOf(i) + " (Power-up state, empty)"));
                }
                else if(i == Switch.RESET_SAVED_RELAY_STATE) {
                    names.add(new NamedInteger(i, String.valueOf(i) + " (Reset state, empty)"));
                }
                else {
                    names.add(new NamedInteger(i, String.valueOf(i) + " (empty)"));

                }
		    }
		}
		return names.toArray(new NamedInteger[0]);
	}

	
	// Images
	
	public static synchronized Image getImage (Client client,int slot,String location, int chassis, String display_name)
			throws IOException {
		// The key combines slot and location, for example "3/MainBoard". chassis and display_name
		// are not part of it.
		String key = String.valueOf(slot) + "/" + location;
		Image image = null;
		Reference<Image> reference = unscaledImages.get(key);
		if(reference != null) {
			image = reference.get();
		}
		if(image == null) {
			String path = "images/" + location;
			if(EXP2Restful.Card_Use_RestAPI(client)){
				if (SELFTEST_MAINBOARD.equals(location)) {
					image = GetMainBoardImage(client, slot, chassis);					
				}
				else if (SELFTEST_MEZZANINEBOARD.equals(location)) {
					image = GetDaughterBoardImage(client, slot, chassis);
				}
				else {
					image = EXP2Restful.GetCardImage(client, slot, chassis, display_name);
				}
			}
			else{
				// The binary route reads "images/" plus the location from module flash. The stream
				// is closed in finally even when decoding fails.
				InputStream istream = new BufferedInputStream(new FlashInputStream(
						client,slot,path));
			    try {
			    	image = ImageIO.read(istream);
			    } finally {
			    	istream.close();
			    }
			}
			// ImageIO.read returns null when no reader recognises the data. The REST helpers' null
			// results end up here too, and nothing is cached.
			if(image == null) {
				throw new IOException("failed to read image '" + location + "'");
			}
			unscaledImages.put(key,new SoftReference<Image>(image));
		}
		return image;
	}
	
	public static synchronized Image getImage (Client client,int slot,String location,double scale, int chassis, String display_name)
			throws IOException {
		// A scale of exactly 1.0 skips the scaled cache and returns the unscaled, shared image.
		if(scale == 1.0) {
			return getImage(client,slot,location, chassis, display_name);
		}
		// The key includes the scale, for example "3/0.5/MainBoard". A different scale of the same
		// image is cached separately.
		String key = String.valueOf(slot) + "/" + scale + "/" + location;
		Image image = null;
		Reference<Image> reference = scaledImages.get(key);
		if(reference != null) {
			image = reference.get();
		}
		if(image == null) {
			// The nested call is also synchronized on the class, which Java allows because the
			// lock is reentrant. The unscaled image gets cached along the way.
			Image unscaledImage = getImage(client,slot,location, chassis, display_name);
			// The sizes are truncated, so 0.5 times 301 gives 150. A scale small enough to make
			// either size 0 makes the BufferedImage constructor throw IllegalArgumentException.
			int width = (int)(scale * unscaledImage.getWidth(null));
			int height = (int)(scale * unscaledImage.getHeight(null));
			Image scaledImage = unscaledImage.getScaledInstance(width,height,
					Image.SCALE_SMOOTH);
			// The smoothly scaled instance is drawn into a four-byte ABGR buffer, and that buffer,
			// not the scaled instance, is what gets cached.
			image = new BufferedImage(width,height,BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g2d = (Graphics2D)image.getGraphics();
			g2d.drawImage(scaledImage,null,null);
			scaledImages.put(key,new SoftReference<Image>(image));
		}
		return image;
	}
	
	/**
	 * Returns the highest board number among hard PIOs plus one, and 0 when there are none. For
	 * example, hard PIOs on boards 0 and 2 give 3.
	 */
	public static int getTtlCount (Collection<DisplayEntry> displays) {
		int boardMax = -1;
		for(DisplayEntry entry : displays) {
			if(entry.pio != null && entry.pio.type == Pio.Type.hard) {
				boardMax = Math.max(boardMax,entry.pio.board);
			}
		}
		return boardMax + 1;
	}
	
	
	// Bitsets
	
	public static IntegerBitSet getInvertBitSet (Collection<Relay> relays) {
		// For each throw of a non-internal relay, value is activeHigh XOR (type is not NC). The
		// drive index is marked when value is true, and the complement index when it is false. For
		// example, an active-low non-NC throw gives true, and an active-high NC throw also gives
		// true. A negative index is skipped.
		IntegerBitSet invertBitSet = new IntegerBitSet();
		for(Relay relay : relays) {
	    if(!Configurations.isInternal(relay)) {
		for(Relay.Connection connection : relay.connections) {
		    for(Relay.Throw thro : connection.thros) {
				boolean value =
				    thro.activeHigh ^ (thro.type != Relay.Throw.Type.NC);
				if(thro.index >= 0 && value) {
					invertBitSet.set(thro.index);
				}
				if(thro.complementIndex >= 0 && !value) {
				    invertBitSet.set(thro.complementIndex);
				}
		    }
		}
	    }
		}
		return invertBitSet;
	}
	
	public static IntegerBitSet getClearBitSet (Collection<Relay> relays,
			Collection<Pio> pios,Collection<Attenuator> attenuators,
			Map<String,AttenuatorDefinition> attenuatorDefinitions) {
		// Uses the same value rule as getInvertBitSet, but writes both states explicitly: index
		// bits get value and complement bits get !value. Internal relays add nothing except to
		// maxRelayBit.
		IntegerBitSet clearBitSet = new IntegerBitSet();
		int maxRelayBit = -1;
		if(relays != null) {
			for(Relay relay : relays) {
		    	boolean isInternal = Configurations.isInternal(relay);
		    	for(Relay.Connection connection : relay.connections) {
					for(Relay.Throw thro : connection.thros) {
					    boolean value = thro.activeHigh ^
					    		         (thro.type != Relay.Throw.Type.NC);
					    if(thro.index >= 0) {
					    		maxRelayBit = Math.max(thro.index,maxRelayBit);
					    	if(!isInternal) {
					    		
					    		clearBitSet.set(thro.index,value);
					    	}
					    }
					    if(thro.complementIndex >= 0) {
							maxRelayBit =
								Math.max(thro.complementIndex,maxRelayBit);
							if(!isInternal) {
								clearBitSet.set(thro.complementIndex,!value);
							}
					    }
					}
		    	}
		    	// A reset line, when present with a non-negative index, is always set in the clear
		    	// state.
		    	if(!isInternal && relay.reset != null && relay.reset.index >= 0) {
		    		clearBitSet.set(relay.reset.index);
		    	}
			}
		}
		if(pios != null) {
			for(Pio pio : pios) {
		    	// Every bit of a PIO is set to its invertOutput flag, so an inverted PIO clears
		    	// high.
		    	boolean value = pio.invertOutput;
		    	for(int index : pio.bits) {
		    		clearBitSet.set(index,value);
		    	}
			}
		}
		if(attenuators != null && attenuatorDefinitions != null) {
			for(Attenuator attenuator : attenuators) {
		    	AttenuatorDefinition attenuatorDefinition =
		    			attenuatorDefinitions.get(attenuator.definition);
		    	if(attenuatorDefinition != null) {
		    		// Picks the pair with the numerically smallest setting, keeping the first one
		    		// on ties, and decodes its second string as an IntegerBitSet. Each bitMap
		    		// entry then copies that pattern's bit at the value position into clear bit
		    		// key. Because every setting is parsed before anything is applied, one
		    		// unparsable setting leaves that attenuator out entirely.
		    		String value = null;
		    		Double min = Double.MAX_VALUE;
		    		try {
						for(Vector<String> vec : attenuatorDefinition.pairs) {
					    	Double setting = Double.parseDouble(vec.get(0));
						    if(setting < min) {
						    	min = setting;
						    	value = vec.get(1);
						    }
						}
						if(value != null) {
							IntegerBitSet bitSet = new IntegerBitSet(value);
							for(Entry<Integer,Integer> entry : attenuator.bitMap.entrySet()) {
						    	clearBitSet.set(entry.getKey(),bitSet.get(entry.getValue()));
							}
						}
		    		} catch(NumberFormatException e) {
		    			// don't set
		    		}
		    	}
			}
		}
		if(maxRelayBit >= 0 && maxRelayBit >= clearBitSet.length()) {
			clearBitSet.clear(maxRelayBit);
		}
		return clearBitSet;
	}
	
	
	// Displays
	
	public static Collection<DisplayEntry> getDisplays (
			Map<String,Display> displays,Collection<Relay> relays,
			Map<String,RelayDefinition> relayDefinitions,
			Collection<Attenuator> attenuators,
			Map<String,AttenuatorDefinition> attenuatorDefinitions,
			Collection<Pio> pios, Sfp sfpCalls) 
					throws IOException, ConfigurationException {
		// For the carrier model the carrier count is read from platform slot 0 with slotGet,
		// passing this slot number and offset 72. setCarrierType is called on the Sfp before that
		// read.
		boolean carrierCard = false;
		int noOfCarrierCards = 0;
		Client client = sfpCalls.getConnectedClient();
		Collection<DisplayEntry> displayEntries =
				new ArrayList<DisplayEntry>();
		String model = sfpCalls.getSlotModel();
		if(model.compareToIgnoreCase("ex1200-smp") == 0){
			int offSet = 72;
			int platformSlot = 0;
			int slotNo = sfpCalls.getSlot();
			carrierCard = true;
			sfpCalls.setCarrierType();
			Operation resp;
			client.opSendRecv(platformSlot,new Operation[] {
				   Client.opCreate(Platform.Req.slotGet,slotNo, offSet)
					  }, new Operation[] {
				   resp = Client.opCreate(Platform.Resp.slotGet)
					  });
			noOfCarrierCards = (Integer)resp.getArg(1);
		}
		for(
				Entry<String,Display> e : displays.entrySet()
		) {  
			Map<String,DisplayEntry> entryMap = new HashMap<String,DisplayEntry>();

			Display display = e.getValue();
			
			// For a carrier module, every display except the carrier's own is filtered by the last
			// character of its id. Character.getNumericValue is compared with the carrier count,
			// so with two cards an id ending in '3' is skipped.
			if(carrierCard &&
					display.id.compareToIgnoreCase("ex1200-smp-carrier") != 0){ 
				char c = display.id.charAt(display.id.length() -1);
				int no = Character.getNumericValue(c);
				if(no > noOfCarrierCards)
					continue;
			}
	    for(Relay relay : relays) {
	    	if(display != null && display.id.equals(relay.display)) {
				// An ungrouped relay gets an entry of its own. A grouped relay joins the entry of
				// the first relay seen with that group name. entryMap is rebuilt for each display,
				// so a group never spans two displays.
				if(relay.group.isEmpty()) {
				    displayEntries.add(new DisplayEntry(display,relay));
				} else {
				    DisplayEntry entry = entryMap.get(relay.group);
				    if(entry != null) {
				    	entry.relays.add(relay);
				    } else {
						entryMap.put(relay.group,
								new DisplayEntry(display,relay));
				    }
				}
	    	}
	    }
	    for(Attenuator attenuator : attenuators) {
	    	if(display != null && display.id.equalsIgnoreCase(attenuator.display)) {
				displayEntries.add(new DisplayEntry(display,attenuator,
					       attenuatorDefinitions.get(attenuator.definition)));
	    	}
	    }
	    for(Pio pio : pios) {
	    	if(display != null && display.id.equalsIgnoreCase(pio.display)) {
				displayEntries.add(new DisplayEntry(display,pio));
	    	}
	    }
    	// Group entries are added last, and the list gathered so far is re-sorted after each
    	// display, so the returned order is DisplayEntry's natural order. The cast holds because
    	// displayEntries is an ArrayList.
    	displayEntries.addAll(entryMap.values());
		Collections.sort((List<DisplayEntry>)displayEntries);
		}
		return displayEntries;
	}
	
	
	// Generate Configuration Elements from IDs
	
	public static Collection<Relay> getRelaysFromIds (
			List<List<RelayDefinition>> relayIds,Map<Integer,Integer> portRemaps, String model) {
		// Works in two passes per board. The first decides for each target port whether relay
		// names need a numeric suffix. The second copies each definition's relay templates, names
		// them, shifts their drive indexes by the port's first bit and records those bits. Null
		// definitions are skipped by both passes.
		Collection<Relay> relays = new ArrayList<Relay>();
		String prefix = "SW";
		String delimiter = DriveLine.WORD_DELIMITER;
		boolean multiboard = relayIds.size() > 1;
		int board = 0;
		for(Collection<RelayDefinition> definitions : relayIds) {
		    int[] subports = new int[definitions.size()];
		    // The -2 start means "unused". A single-relay definition moves the port to -1, which
		    // means no suffix. A second definition on the same port, or any multi-relay
		    // definition, moves it to 0, and numbering then starts at 1.
		    Arrays.fill(subports,-2);
		    int port = 0;
		    for(RelayDefinition definition : definitions) {
		    		if(definition != null) {
						Integer portRemap = portRemaps.get(port);
						if(portRemap == null) {
						    portRemap = port;
						}
						// Once a port reaches 0, the check against subports below 0 freezes it, so
						// later definitions mapped there keep the numbered naming.
						if(portRemap >= 0 && portRemap < subports.length &&
						   		subports[portRemap] < 0) {
					   		if(definition.relays.size() > 1) {
								subports[portRemap] = 0;
					    	} else {
					    		++subports[portRemap];
					    	}
						}
		    		}
		    	++port;
			}
	    port = 0;
		for(RelayDefinition definition : definitions) {
			if(definition != null) {
		    	// For the one model tested by name, ports are counted from the far end, so port p
		    	// of n uses firstBit(board, n - p - 1). A negative base index skips the
		    	// definition.
		    	int baseIndex = DriveLine.firstBit(board,port);
		    	if( model.equals("SMX-7200") ){
		     	   int val = definitions.size() - port - 1;
		    	   baseIndex = DriveLine.firstBit(board,val);
		       	}
		    	if(baseIndex >= 0) {
					Integer portRemap = portRemaps.get(port);
					if(portRemap == null) {
					    portRemap = port;
					}
					// Names take the form "SW", then (board+1) and the delimiter only on
					// multi-board modules, then portRemap+1. For example, port 2 of a single board
					// is "SW3", and its two relays become "SW3", delimiter, 1 and "SW3",
					// delimiter, 2.
					String name = prefix;
					if(multiboard) {
					    name += (board + 1) + delimiter;
					}
					name += (portRemap + 1);
					int subport = portRemap >= 0 && portRemap < subports.length ?
							subports[portRemap] : -1;
					for(Relay template : definition.relays) {
					    Relay relay = new Relay(template);
					    relay.definition = definition.id;
					    // The pre-increment means the first suffixed relay gets 1. The counter's
					    // last value is stored back below, so another definition remapped to the
					    // same port continues the numbering.
					    if(subport >= 0) {
							relay.name = name + delimiter + (++subport);
					    } else {
							relay.name = name;
					    }
					    relay.port = portRemap;
					    if(!relay.group.isEmpty()) {
							relay.group = name + delimiter + relay.group;
					    }
					    for(Relay.Connection connection : relay.connections) {
							connection.channel = relay.name + delimiter +
								connection.channel;
							for(Relay.Throw thro : connection.thros) {
							    thro.channel = relay.name + delimiter +
								thro.channel;
							    if(thro.index >= 0) {
							    	thro.index += baseIndex;
							    	relay.bits.add(thro.index);
							    }
							    if(thro.complementIndex >= 0) {
							    	thro.complementIndex += baseIndex;
									relay.bits.add(thro.complementIndex);
							    }
							}
			    		}
					    if(relay.reset != null && relay.reset.index >= 0) {
							relay.reset.index += baseIndex;
							relay.bits.add(relay.reset.index);
					    }
					    relays.add(relay);
					}
					// A portRemap outside the subports range keeps plain names and is not
					// recorded.
					if(portRemap >= 0 && portRemap < subports.length) {
					    subports[portRemap] = subport;
					}
			    }
			}
			++port;
	    }
	    ++board;
		}
		return relays;
	}
	
	/**
	 * Returns no PIOs whenever any port remap is configured. Otherwise each null definition,
	 * meaning a port with no relay definition, becomes a soft PIO over that port's trimmed drive
	 * bits, named like relays but with "PIO".
	 */
	public static Collection<Pio> getPiosFromIds (
			List<List<RelayDefinition>> relayIds,Map<Integer,Integer> portRemaps, String model) {
		Collection<Pio> pios = new ArrayList<Pio>();
		if(portRemaps.size() > 0){
			return pios;
		}
		String prefix = "PIO";
		String delimiter = DriveLine.WORD_DELIMITER;
		boolean multiboard = relayIds.size() > 1;
		int board = 0;
		for(Collection<RelayDefinition> definitions : relayIds) {
			int port = 0;
		for(RelayDefinition definition : definitions) {
			if(definition == null) {
					// Uses the same reversed port numbering as getRelaysFromIds for the model
					// tested by name. A port with no trimmed bits yields no PIO.
					Collection<Integer> bits = DriveLine.toTrimmedBits(board,port);
					if( model.equals("SMX-7200") ){
				     	   int val = definitions.size() - port - 1;
				    	   bits = DriveLine.toTrimmedBits(board,val);
				       	}
					if(bits.size() > 0) {
						String name = prefix;
						if(multiboard) {
						    name += (board + 1) + delimiter;
						}
						name += (port + 1);
						Pio pio = new Pio(name, Pio.Type.soft, "text", null, "pio", false, false, bits, -1);
						pio.port = port;
						pios.add(pio);
					}
	    	}
	    	++port;
		}
		++board;
		}
		return pios;
	}
	
	/**
	 * Returns one list of definitions per board, in port order. Each id is mapped through
	 * relayDefinitionRemaps and then relayDefinitions, and a null lookup leaves a null entry that
	 * the relay and PIO builders treat as an empty port.
	 */
	public static List<List<RelayDefinition>> getRelayIds (Client client,int slot,
			Map<Integer,String> relayDefinitionRemaps,
			Map<String,RelayDefinition> relayDefinitions, int chassis)
			throws IOException {
		Operation Op;
		RestREQ restReq;
		List<List<RelayDefinition>> allDefinitions =
				new ArrayList<List<RelayDefinition>>();
		if(EXP2Restful.Card_Use_RestAPI(client)){
			int[] respArry;
			String resp;
			Op = Client.opCreate(Common.Req.moduleInfo);
			restReq = EXP_2_Rest(Op, slot, chassis);
			resp = send_rest_req(client, restReq, Op);
			if(resp == null)
				throw new IOException("Read module info error");
			// For these two module-info strings the id list is fixed at the single id 1 instead of
			// being read from the module. The REST route always yields exactly one board.
			if(resp.equals("SMX-7121") || resp.equals("SMX-7122")) {
				respArry = new int[] {1};
			}
			else{
				Op = Client.opCreate(Switch.Req.switchGetRelayIDs);
				restReq = EXP_2_Rest(Op, slot, chassis);
		        resp = send_rest_req(client, restReq, Op);
		        respArry = EXP2Restful.String2IntAry(resp);
			}
			
			if(respArry == null)
	    		throw new IOException("Read relay ids error");
			List<RelayDefinition> boardDefinitions =
					new ArrayList<RelayDefinition>();
			allDefinitions.add(boardDefinitions);
			for(int id : respArry) {
				boardDefinitions.add(relayDefinitions.get(
						relayDefinitionRemaps.get(id)));
		    }
			return allDefinitions;		    
		}
		else{
		Operation[] reqs = {
				Client.opCreate(Switch.Req.switchGetRelayIDs)
		    };
		    Operation[] resps = {
				Client.opCreate(Switch.Resp.switchGetRelayIDs)
		    };
		    try {
				// Query boards until the module reports no more
				for(int i=0; ;++i) {
				    reqs[0].setArgs(i);
				    client.opSendRecv(slot,reqs,resps);
				    List<RelayDefinition> boardDefinitions =
				    		new ArrayList<RelayDefinition>();
				    // Adding at index i is the same as appending, because exactly one list is
				    // added per board in step with i.
				    allDefinitions.add(i,boardDefinitions);
				    int[] data = (int[])resps[0].getArg(1);
				    for(int id : data) {
				    	boardDefinitions.add(relayDefinitions.get(
				    			relayDefinitionRemaps.get(id)));
				    }
				}
		    } catch(Client.RetvalException e) {
			int status = ((Integer)e.getRetval()).intValue();
			if(status == -2147385316 ||
			   status == -2147385320) {
			} else {
			    throw e;
			}
		    }
		    return allDefinitions;
		}
	}

	
	// Configuration

		
	public static synchronized Document getConfiguration (Client client,
			int slot,String location, int chassis) throws ConfigurationException
			  {
		// The cache key is slot and location. On a miss the document is parsed from REST text or
		// from module flash. Parse and read failures are wrapped into ConfigurationException with
		// the location in the message.
		String key = String.valueOf(slot) + "/" + location;
		Document configuration = null;
		Reference<Document> reference = configurations.get(key);
		if(reference != null) {
			configuration = reference.get();
		}
		if(configuration == null) {
			try {
				InputStream istream;
				// The REST text is turned into bytes with the platform default charset before it
				// is parsed.
				if(EXP2Restful.Card_Use_RestAPI(client)){
					String dcf = EXP2Restful.GetCardDcf(client, slot, chassis);	
					if(dcf == null)
						throw new IOException("Read dcf error");
					istream = new ByteArrayInputStream(dcf.getBytes());
				}
				else{
					istream = new BufferedInputStream(new FlashInputStream(
							client,slot,location));
				}
				try {
					configuration = parseConfiguration(istream);
				} finally {
					istream.close();
				}
			} catch(SAXException e) {
				throw new ConfigurationException(
						"failed to parse configuration '" + location + "', " +
						e.getMessage());
			} catch(ParserConfigurationException e) {
				throw new ConfigurationException(
						"failed to parse configuration '" + location + "', " +
						e.getMessage());
			} catch(IOException e) {
				throw new ConfigurationException(
					"failed to get configuration '" + location + "', " +
						PlatformCore.getMessage(e));
			}
			// A library found under the main configuration file name is rejected before caching,
			// so it never enters the cache.
			if(location.equals(Switch.SWITCH_CONFIG_FILENAME)) {
				Root.Type type = Configurations.getType(configuration);
				if(type == Root.Type.library) {
					throw new ConfigurationException(
							"library found in place of configuration");
				}
			}
			configurations.put(key,new SoftReference<Document>(configuration));
		}
		// A deep clone is returned, so edits by the caller never reach the cached Document.
		return (Document)configuration.cloneNode(true);
	}

	
	/**
	 * Returns the main configuration under SWITCH_CONFIG_FILENAME plus every library it names,
	 * each fetched through the cached getConfiguration and so each an independent clone.
	 */
	public static Map<String,Document> getLibraries (Client client,int slot, int chassis)
			throws ConfigurationException {
		Map<String,Document> libraries = new HashMap<String,Document>();
		Document configuration = getConfiguration(client,slot,Switch.SWITCH_CONFIG_FILENAME, chassis);
		libraries.put(Switch.SWITCH_CONFIG_FILENAME,configuration);
		Collection<String> filenames = Configurations.compileAllLibraries(configuration);
		for(String filename : filenames) {
			libraries.put(filename,getConfiguration(client,slot,filename, chassis));
		}
		return libraries;
	}
	
	public static void checkConfiguration (Document configuration)
			throws ConfigurationException {
			
	}


	/**
	 * Writes every document in libraries, including the main configuration when the map came from
	 * getLibraries, to a flash file of the same name. Each stream is closed in finally. setFram
	 * runs only after every file has been written.
	 */
	public static synchronized void setConfiguration (Client client,int slot,
			Document configuration,Map<String,Document> libraries, int rdbCount)
			throws ConfigurationException {
		try {
		    for(Entry<String,Document> entry : libraries.entrySet()) {
				String filename = entry.getKey();
				Document library = entry.getValue();
				OutputStream ostream = new BufferedOutputStream(
						new FlashOutputStream(client,slot,filename));
				try {
					transformConfiguration(library,ostream);
				} finally {
					ostream.close();
				}
		    }
		    setFram(client,slot,configuration,libraries.values(), rdbCount);
		} catch(TransformerConfigurationException e) {
			throw new ConfigurationException(e);
		} catch(TransformerException e) {
			throw new ConfigurationException(e);
		} catch(IOException e) {
			// The original IOException message is dropped, and the caller sees only this fixed
			// text.
			throw new ConfigurationException(
					"failed to save configuration.");
		}
	}


	/**
	 * A new factory is built on each call. XInclude processing is also turned off.
	 */
	public static Document parseConfiguration (InputStream in) throws SAXException,
			ParserConfigurationException,IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(in);
	}
	
	/**
	 * Runs checkConfiguration first, then serialises the DOM with a default identity Transformer
	 * and flushes the Writer without closing it. Closing is left to the caller.
	 */
	public static void transformConfiguration (Document document,Writer out)
			 throws TransformerConfigurationException,TransformerException, ConfigurationException, IOException {
		checkConfiguration(document);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(out);
		transformer.transform(source,result);
		out.flush();
	}

	/**
	 * Same as the Writer overload, but targets a byte stream, which setConfiguration then closes.
	 */
	public static void transformConfiguration (Document document,OutputStream out)
			throws TransformerConfigurationException,TransformerException, ConfigurationException, IOException {
		checkConfiguration(document);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		DOMSource source = new DOMSource(document);
		StreamResult result = new StreamResult(out);
		transformer.transform(source,result);
		out.flush();
	}

	/**
	 * Returns an empty Document, and any parser setup failure is wrapped as
	 * ConfigurationException.
	 */
	public static Document newConfiguration () throws ConfigurationException {
		try {
			DocumentBuilderFactory factory =
					DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.newDocument();
		} catch(ParserConfigurationException e) {
			throw new ConfigurationException(e);
		}
	}


	/**
	 * Computes one configuration word per relay board from non-internal relays and attenuators,
	 * using bank bit masks placed by each element's lowest drive line. It then writes the
	 * signature, settling-time and config registers of every board in that order. A board number
	 * from DriveLine.board at or above rdbCount indexes past the arrays and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void setFram (Client client,int slot,
			Document configuration,Collection<Document> libraries, int rdbCount)
			throws IOException,ConfigurationException {

	    // Initialize
	    int[] configRegisters = new int[rdbCount];
	    int[] settlingTimeRegisters = new int[rdbCount];
		for(int rdb=0; rdb<rdbCount; ++rdb) { 
		    // Every board gets the same settling value, 20000, whatever the configuration holds.
		    settlingTimeRegisters[rdb] = 20000;
		    // Get Current Configuration (to Preserve Certain Modes)
		    configRegisters[rdb] =
		    		getFRAM(client,slot,rdb,FRAM_RELAY_CONFIG_REG,1)[0];
		    // Only bit 31 of the current register is kept, and all other fields are rebuilt from
		    // the configuration below.
		    configRegisters[rdb] &= 0x80000000;
	    }

	    
	    // Get Setup Information
	    int[] latching = new int[rdbCount];
	    int[] nonlatching = new int[rdbCount];
	    int[] reset = new int[rdbCount];
	    
	    NodeList nodes = Configurations.findAllRelays(configuration);
	    for(int i=0; i<nodes.getLength(); ++i) {
		Node node = nodes.item(i);
		if(node instanceof Element) {
		    if(!Configurations.isInternal((Element)node)) {
		    	Relay relay = new Relay(node);
		    	int index = Configurations.lowDriveLine(relay);
		    	int bank = DriveLine.bank(index);
		    	int board = DriveLine.board(index);
		    	// A relay with a reset line counts as latching or nonlatching according to its
		    	// flag, and it also marks the bank of its reset line. A relay without one always
		    	// counts as nonlatching.
		    	if(relay.reset != null) {
		    		if(relay.reset.nonlatching) {
		    			nonlatching[board] |= 1 << bank;
		    		} else {
		    			latching[board] |= 1 << bank;
		    		}
		    		if(relay.reset.index >= 0) {
		    			int resetBank = DriveLine.bank(relay.reset.index);
		    			reset[board] |= 1 << resetBank;
		    		}
		    	} else {
		    		nonlatching[board] |= 1 << bank;
		    	}
		    }
		}
		}  
	    
	    nodes = Configurations.findAllAttenuators(configuration);
	    if(nodes != null) {
			for(int i=0; i<nodes.getLength(); ++i) {
			    Node node = nodes.item(i);
			    if(node instanceof Element) {
					if(!Configurations.isInternal((Element)node)) {
			                Attenuator atten = new Attenuator(node);
						    int index = Configurations.lowDriveLine(atten);
						    int bank = DriveLine.bank(index);
						    int board = DriveLine.board(index);
						    // A latchable attenuator marks its bank as latching and the bank of
						    // its relay's reset line, when that index is non-negative. Otherwise
						    // the bank is nonlatching.
						    if(atten.latchable) {
								if(atten.relay.reset.index >= 0) {
							    	int resetBank = DriveLine.bank(atten.relay.reset.index);
							    	reset[board] |= 1 << resetBank;
								}
						    	latching[board] |= 1 << bank;
						    } else {
								nonlatching[board] |= 1 << bank;
						    }
					}
			    }
			}
	    }
	    
	    // Shifts bind tighter than bitwise OR, so each three-bank field is masked and shifted
	    // before being combined. Bits 22-24 hold latching and not nonlatching, bits 19-21 hold
	    // reset and not nonlatching, and bits 16-18 hold nonlatching or not reset. For example,
	    // latching 0b001, nonlatching 0b010 and reset 0b001 give 1<<22 | 1<<19 | 6<<16, which is
	    // 0x4E0000 plus the kept bit 31.
	    for(int rdb=0; rdb<rdbCount; ++rdb) {
		// Write Configuration
		configRegisters[rdb] |=
		    ((latching[rdb] & ~nonlatching[rdb])  & 0x7) << 22 |
		    ((~nonlatching[rdb] & reset[rdb])     & 0x7) << 19 |
		    ((nonlatching[rdb] | ~reset[rdb])    & 0x7) << 16;
		writeFRAMReg(client, slot, rdb, FRAM_SIGNATURE_REG,       FRAM_SIGNATURE_REG_VALUE);
	    writeFRAMReg(client, slot, rdb, FRAM_RELAY_SETTLING_TIME_REG,   settlingTimeRegisters[rdb]);
		writeFRAMReg(client, slot, rdb, FRAM_RELAY_CONFIG_REG,    configRegisters[rdb]); 
	    }
	}

	/**
	 * Reads length words starting at offset on the given relay board, which response argument 1
	 * returns as an int array. This call uses the binary protocol only.
	 */
	public static int[] getFRAM (Client client,int slot,int board,int offset,
			int length)
			throws IOException {
			Operation resp;
			client.opSendRecv(slot,new Operation[] {
				Client.opCreate(Switch.Req.switchFRAMRead,board,offset,
						                   length)
			},new Operation[] {
				resp = Client.opCreate(Switch.Resp.switchFRAMRead)
			});
		return (int[])resp.getArg(1);
	}

	/**
	 * On the binary route one word is written at the offset through a single-element array.
	 */
	private static void writeFRAMReg(Client client, int slot, int board,int offset, int data) throws IOException { 
		
		if(EXP2Restful.Card_Use_RestAPI(client)){;}
		else{
		client.opSendRecv(slot,new Operation[] {
				Client.opCreate(Switch.Req.switchFRAMWrite,board,offset,
						   new int[] { data })
		    },new Operation[] {
				Client.opCreate(Switch.Resp.switchFRAMWrite)
		    });
		}	
	}
	
	/**
	 * Uses an empty prefix and group 0, so channel names are used unchanged apart from COM
	 * stripping.
	 */
	public static void addChannels (Map<String,BaseChannel> baseChannels,
			Collection<Relay> relays,Collection<Channel> channels) {
		addChannels(baseChannels,relays,channels,"",0);
	}
	
	/**
	 * Each relay connection with at least one valid throw channel becomes a BaseConnection, linked
	 * to its pole channel and its throw channels, which are created on demand in baseChannels. All
	 * connections built from one relay are marked as dependents of each other.
	 */
	public static void addChannels (Map<String,BaseChannel> baseChannels,
			Collection<Relay> relays,Collection<Channel> channels,String prefix,
			int group) {
		Collection<BaseConnection> dependents =
				new ArrayList<BaseConnection>();
		Collection<Relay.Throw> thros = new ArrayList<Relay.Throw>();
		for(Relay relay : relays) {
	    dependents.clear();
	    for(Relay.Connection relayConnection : relay.connections) {
		// For mutually exclusive relays, a connection whose pole channel is invalid is skipped
		// entirely. Matrix-style relays keep it and simply leave the pole unset.
		if(relay.throwsAreMutuallyExclusive &&
				      !Relay.isValidChannel(relayConnection.channel)) {
		    continue;
		}
		thros.clear();
		for(Relay.Throw thro : relayConnection.thros) {
		    if(Relay.isValidChannel(thro.channel)) {
				thros.add(thro);
		    }
		}
		if(!thros.isEmpty()) {
		    BaseConnection connection =
			new BaseConnection(thros.size());
		    connection.setMatrix(!relay.throwsAreMutuallyExclusive);
		    connection.setGroup(group);
		    connection.setName(prefix + (relay.name.isEmpty() ?
						 "?" : relay.name));
		    if(Relay.isValidChannel(relayConnection.channel)) {
				BaseChannel channel = getBaseChannel(baseChannels,
						fixChannelName(prefix,relayConnection.channel));
				channel.addConnection(connection);
				connection.setPole(channel);
		    }
		    // Throw positions count only valid throws, so throws A (invalid), B and C give B
		    // position 0 and C position 1.
		    int i = 0;
		    for(Relay.Throw thro : thros) {
				BaseChannel channel = getBaseChannel(baseChannels,
						fixChannelName(prefix,thro.channel));
				channel.addConnection(connection);
				connection.setThrow(i,channel);
				connection.setThrowBit(i,thro.index,thro.activeHigh,
						thro.type == Relay.Throw.Type.NC);
				if(thro.complementIndex >= 0) {
				    connection.setThrowBitComplement(i,thro.complementIndex);
				}
				++i;
		    }
		    if(relay.reset != null) {
				connection.setResetBit(relay.reset.index,
						relay.reset.automaticReset);
		    }
		    dependents.add(connection);
		}
	    }
	    BaseConnection[] dependentsArray =
	    	dependents.toArray(new BaseConnection[0]);
	    // With more than one connection, names get "#i" added, for example "K1#0" and "K1#1".
	    // Every connection receives the same array, which includes itself, and
	    // createMetaConnection skips that self entry.
	    for(int i=0; i<dependentsArray.length; ++i) {
		BaseConnection connection = dependentsArray[i];
		if(dependentsArray.length > 1) {
		    connection.setName(
			connection.getName() + "#" + i);
		}
		connection.setDependents(dependentsArray);
	    }
		}
		// finishConnections runs over every channel in the map, including channels built by
		// earlier calls that share it.
		BaseConnection[] dummy = new BaseConnection[0];
		for(BaseChannel channel : baseChannels.values()) {
		    channel.finishConnections(dummy,true);
		}
		// Channel flags are applied after the graph is built. Configured channels with no matching
		// base channel are ignored.
		if(channels != null) {
		    for(Channel channel : channels) {
		    	BaseChannel baseChannel = baseChannels.get(
		    			fixChannelName(prefix,channel.name));
		    	if(baseChannel != null) {
		    		baseChannel.setNeverInUse(channel.neverIsInUse);
		    		baseChannel.setExternal(!channel.isConfiguration);
		    		baseChannel.setSource(channel.isSource);
		    	}
		    }
		}
	}
	
	/**
	 * Creates and registers a named channel on first use, so later lookups of the same name share
	 * one instance.
	 */
	private static BaseChannel getBaseChannel (
			Map<String,BaseChannel> channels,String name) {
		BaseChannel channel = channels.get(name);
		if(channel == null) {
			channel = new BaseChannel();
			channel.setName(name);
			channels.put(name,channel);
		}
		return channel;
	}

	
	public static void addMultiwireChannels (
			Map<String,BaseChannel> baseChannels,
			Map<String,MetaChannel> metaChannels,Collection<Multiwire> multiwires) {
		addMultiwireChannels(baseChannels, metaChannels, multiwires, "");
	}
	
	/**
	 * A new MetaChannel is linked to each meta channel already in the map before it is added
	 * itself, so every pair is considered once. Names already present are skipped, which keeps
	 * repeated calls from duplicating channels.
	 */
	public static void addMultiwireChannels (
			Map<String,BaseChannel> baseChannels,
			Map<String,MetaChannel> metaChannels,Collection<Multiwire> multiwires,
			String prefix) {
		for(Multiwire multiwire : multiwires) {
			String name = fixChannelName(prefix,multiwire.name);
			if(metaChannels.get(name) != null) {
				continue;
			}
	    MetaChannel channel = createMetaChannel(multiwire,baseChannels,prefix);
	    if(channel != null) {
		for(MetaChannel otherChannel : metaChannels.values()) {
		    MetaConnection connection = createMetaConnection(channel,
								     otherChannel);
		    if(connection != null) {
				channel.addConnection(connection);
				otherChannel.addConnection(connection);
		    }
		}
		channel.setName(name);
		metaChannels.put(name,channel);
	    }
		}
		MetaConnection[] dummy = new MetaConnection[0];
		for(MetaChannel channel : metaChannels.values()) {
			channel.finishConnections(dummy,true);
		}
	}
	
	/**
	 * Fills one slot per Multiwire channel type, indexed by ordinal. A type that is not listed, or
	 * a base channel that was never built, leaves a null slot. A null channel entry aborts with
	 * null.
	 */
	private static MetaChannel createMetaChannel (Multiwire multiwire,
					     Map<String,BaseChannel> baseChannels,
					     String prefix) {
	    int typeCount = Multiwire.Channel.Type.values().length;
	    BaseChannel[] tempChannels = new BaseChannel[typeCount];
		for(Multiwire.Channel channel : multiwire.channels) {
			if(channel == null) {
				return null;
			}
			tempChannels[channel.type.ordinal()] = baseChannels.get(
					fixChannelName(prefix,channel.name));
		}
		return new MetaChannel((ex.switchx.path.Channel[]) tempChannels);
	}
	
	/**
	 * For each position where the two meta channels use different base channels, it looks for a
	 * base connection that links them directly and records the throw index in remaps. Positions
	 * whose channels are identical stay null. If any differing position finds no link, the result
	 * is null.
	 */
	private static MetaConnection createMetaConnection (MetaChannel channel,
						MetaChannel otherChannel) {
		ex.switchx.path.Channel[] baseChannels = channel.getBaseChannels();
		ex.switchx.path.Channel[] otherBaseChannels = otherChannel.getBaseChannels();
		int count = MetaChannel.matches(baseChannels,otherBaseChannels);
		if(count <= 0) {
			return null;
		}
		Connection[] baseConnections = new Connection[count];
		int[] remaps = new int[count];

		for(int i=0; i<count; ++i) {
			ex.switchx.path.Channel baseChannel = baseChannels[i];
			ex.switchx.path.Channel otherBaseChannel = otherBaseChannels[i];
			if(baseChannel != otherBaseChannel) {
			    for(Connection connection : baseChannel.getConnections()) {
					int index = directlyConnects(connection,baseChannel,
									     otherBaseChannel);
					
						if(index >= 0 && baseConnections[i] == null) {
						    remaps[i] = index;
						    baseConnections[i] = connection;
						    	// Once one link is found, that connection's dependents fill the
						    	// other differing positions, so every position is taken from the
						    	// same relay wherever possible.
						    	for(int j=0; j<baseConnections.length; ++j) {
						
								baseChannel = baseChannels[j];
								otherBaseChannel = otherBaseChannels[j];
								if(baseChannel != otherBaseChannel) {
									for(Connection dependent :
						connection.getDependents()) {
									    if(dependent != connection) {
											index = directlyConnects(dependent,
							    			baseChannel,otherBaseChannel);
											if(index >= 0) {
									    		remaps[j] = index;
									    		baseConnections[j] = dependent;
											}
									    }
									}
								}
					    	}
						}
			    }
			    if(baseConnections[i] == null) {
					return null;
			    }
			}
		}	
		return createMetaConnection(channel,otherChannel,baseConnections,remaps);
    }

	/**
	 * Builds a one-throw MetaConnection with channel as pole and otherChannel as throw 0. Pole
	 * remaps are all -1, and throw remaps come from remaps. The name joins the base names with
	 * "/", using "-" for null positions, for example "K1#0/-/K2".
	 */
	private static MetaConnection createMetaConnection (MetaChannel channel,
			     					MetaChannel otherChannel,
			     					Connection[] baseConnections,int[] remaps) {
	    int[] poleRemaps = new int[remaps.length];
	    int[][] throwRemaps = new int[1][remaps.length];
	    for(int i=0; i<remaps.length; ++i) {
		poleRemaps[i] = -1;
		throwRemaps[0][i] = remaps[i];
	    }
	    MetaConnection connection = new MetaConnection(baseConnections,
							   poleRemaps,
							   throwRemaps,1);
	    connection.setPole(channel);
	    connection.setThrow(0,otherChannel);
	    StringBuilder builder = new StringBuilder();
		for(Connection baseConnection : baseConnections) {
			if(builder.length() > 0) {
				builder.append("/");
			}
			if(baseConnection != null) {
				builder.append(baseConnection.getName());
			} else {
				builder.append("-");
			}
		}
	    connection.setName(builder.toString());
	    return connection;
	}

	/**
	 * Returns the throw index when one channel is the connection's pole and the other is one of
	 * its throws, trying both orientations, and -1 otherwise. When the first channel is the pole,
	 * the reverse orientation is not tried.
	 */
	private static int directlyConnects (Connection connection,
						ex.switchx.path.Channel channel,
						ex.switchx.path.Channel otherChannel) {
		if(connection.hasPole(channel)) {
			int index = connection.hasThrow(otherChannel);
			if(index >= 0) {
				return index;
			}		
		} else if(connection.hasPole(otherChannel)) {
			int index = connection.hasThrow(channel);
			if(index >= 0) {
				return index;
			}		
		}
		return -1;
	}

	/**
	 * Maps a channel name under a numbered prefix. PREV and NEXT move the prefix's leading number
	 * by -1 or +1 and strip the marker, so prefix "2." with a NEXT channel becomes "3." plus the
	 * stripped name. COM drops the prefix entirely. Other names just get the prefix.
	 */
	private static String fixChannelName(String prefix, String name) {
		Channel.BackplaneType backplaneType =
				Channel.BackplaneType.valueOfChannel(name);
		switch(backplaneType) {
			case PREV:
				if(prefix.isEmpty()) {
					return name;
				}
				String newPrefix = incrementPrefix(prefix,-1);
				if(newPrefix.isEmpty()) {
					return prefix + name;
				}
				return newPrefix + Channel.BackplaneType.stripChannel(name,backplaneType);
			case NEXT:
				if(prefix.isEmpty()) {
					return name;
				}
				newPrefix = incrementPrefix(prefix,1);
				if(newPrefix.isEmpty()) {
					return prefix + name;
				}
				return newPrefix + Channel.BackplaneType.stripChannel(name,backplaneType);
			case COM:
				return Channel.BackplaneType.stripChannel(name,backplaneType);
			default:
				return prefix.isEmpty() ? name : prefix + name;
		}
	}

	/**
	 * Takes the leading run of digits, which split on non-digits returns as the first token. It
	 * replaces every occurrence of that run with the shifted number, so "12A" with -1 gives "11A".
	 * A prefix that does not start with a digit yields "".
	 */
	private static String incrementPrefix(String prefix,int value) {
		String[] split = prefix.split("\\D");
		if(split.length > 0) {
			String target = split[0];
			if(!target.isEmpty()) {
				try {
		  		return new String(prefix).replace(target,
		  				Integer.toString(Integer.valueOf(target) + value));
				} catch(NumberFormatException e) {
					// not using an incrementable prefix
				}
			}
		}
		return "";
	}
}
