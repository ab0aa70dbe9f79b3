/*
 * Checks two kinds of rules in the ex.spec operation templates. Reflection walks the Req and Resp
 * enums of Switch, Common, Platform, Lxisync and Dmm and requires matching sizes, matching
 * constant names, complementary opcodes and no repeated opcode anywhere. A separate test runs
 * three Common requests through EXP2Restful and compares the HTTP method and path each produces.
 */
package ex.spec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ex.Client;
import ex.util.EXP2Restful;

/**
 * The rules every ex.spec operation template keeps, and the REST mapping of the pinned Common
 * opcodes.
 */
class SpecRulesTest {
	@Test
	void respIsComplementOfReqAndOpcodesAreUnique() throws Exception {
		// Every opcode and its complement are recorded with the constant that claimed them first,
		// so a clash between any two of the five classes names both owners.
		Map<Integer, String> seen = new HashMap<>();
		for (Class<?>[] pair : new Class<?>[][] { { Switch.Req.class, Switch.Resp.class }, { Common.Req.class, Common.Resp.class },
				{ Platform.Req.class, Platform.Resp.class }, { Lxisync.Req.class, Lxisync.Resp.class }, { Dmm.Req.class, Dmm.Resp.class } }) {
			Class<?> req = pair[0], resp = pair[1];
			String c = req.getEnclosingClass().getSimpleName();
			Object[] reqs = req.getEnumConstants(), resps = resp.getEnumConstants();
			assertEquals(reqs.length, resps.length, c + ": Req and Resp differ in size");
			for (Object r : reqs) {
				String name = ((Enum<?>) r).name();
				int op = ((Client.OperationTemplate) r).getOpcode();
				@SuppressWarnings({ "unchecked", "rawtypes" })
				Object p = Enum.valueOf((Class) resp, name);
				// A response opcode must be the bitwise complement of its request's, e.g. request
				// 5 pairs with ~5 = -6.
				assertEquals(~op, ((Client.OperationTemplate) p).getOpcode(), c + "." + name);
				// Both values enter the same map, so one request's opcode equal to another's
				// response opcode also fails.
				for (int o : new int[] { op, ~op }) {
					String before = seen.put(o, c + "." + name);
					assertNull(before, c + "." + name + " reuses opcode of " + before);
				}
			}
		}
		// Guards against the loop passing without having checked anything.
		assertTrue(seen.size() > 0);
	}

	@Test
	void pinnedCommonOpcodesMapToRestPaths() {
		String[][] expected = {
				{ "PUT", "/card/slot1_3/common/reset" },
				{ "GET", "/card/slot1_3/common/model" },
				{ "GET", "/card/slot1_3/common/version" } };
		Common.Req[] ops = { Common.Req.reset, Common.Req.moduleInfo, Common.Req.moduleVersion };
		for (int i = 0; i < ops.length; ++i) {
			// With arguments 3 and 1 the paths fall under /card/slot1_3, as the expected table
			// shows.
			EXP2Restful.RestREQ r = EXP2Restful.EXP_2_Rest(Client.opCreate(ops[i]), 3, 1);
			assertEquals(expected[i][0], r.getReq(), ops[i].name());
			assertEquals(expected[i][1], r.getPath(), ops[i].name());
		}
	}
}
