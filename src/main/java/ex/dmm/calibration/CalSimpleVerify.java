/*
 * A verification-only function that steps through a table of test cases with a calibrator driving
 * the DUT; it has no calibration step, report or constants. verify takes the cases from getTests,
 * prompts for new wiring when it changes, runs each case through a VerificationTester and then
 * puts the calibrator into standby.
 */
package ex.dmm.calibration;

import ex.DefaultSfp;
import ex.Sfp;
import ex.spec.DmmConstants;
import ex.util.vxi11Instruments.Calibrator;

import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/* Verification-only mode where everything is done with test tables. */

public class CalSimpleVerify extends CalFunction {
	private Calibrator calibrator = null;
	
	public CalSimpleVerify(Sfp sfpCalls, DebugLog debug, Calibrator c) {
		super(sfpCalls, debug);
		
		this.calibrator = c;
	}
	
	@Override
	public void calibrate() throws Exception {
	}
	
	@Override
	public String[][] report() throws Exception { 
		return null;
	}
	
	@Override
	public String describe() { return "Simple"; }
	@Override
	public CalConstantArray getConstants() { return null; }
	
	public static String setupStr =
		"Connect the output of the calibrator to the input of the DUT.\n" +
		"Disconnect all other test equipment.";
	@Override
	public String getSetupStr() { return setupStr; }
	public static String setupImage = "images/dmm/only-calibrator.png";
	private static final String setup4w =
		"Connect the calibrator's sense outputs to the DUT's sense inputs.";
	private static final String setup2w =
		"Connect the calibrator's sense outputs to the DUT's main inputs.";
	private static final String setupImage4w = "images/dmm/sense-sense.png";
	private static final String setupImage2w = "images/dmm/sense-main.png";
	@Override
	public String getSetupImage() { return setupImage; }
	@Override
	public String getVerifySetupStr() { return setupStr; }
	@Override
	public String getVerifySetupImage() { return setupImage; }
	
	private String lastSetupStr = "";
	/**
	 * Shows a modal dialog only when message is not the same as the last one shown, so a run of
	 * cases with the same wiring prompts once; lastSetupStr starts empty, so the first case always
	 * prompts.
	 */
	private void setupMessage(String message, String image) {
        if (message != lastSetupStr) {
            JOptionPane.showMessageDialog(null, message, "Calibration Setup", JOptionPane.INFORMATION_MESSAGE, new ImageIcon(DefaultSfp.class.getResource(image), "Setup Illustration"));
        }
        lastSetupStr = message;
	}
	
	@Override
	public List<VerificationTestCase> getDefaultTests() {
		// If the defaults cannot be read, a status warning is shown and null is returned instead
		// of a list.
		try { return VerificationTestCase.loadDefaults("Simple");
		} catch(IOException e) {
			sfpCalls.statusWarning(e.getMessage());
			return null;
		}
	}
	@Override
	public VerificationTestCase[] verify() throws Exception {
		if(calibrator == null) { throw new Exception("A calibrator must be specified"); }
		
        VerificationTester tester = new VerificationTester(sfpCalls, calibrator, null, debug, 5);

        List<VerificationTestCase> cases = getTests();
        // One progress step per test case.
        setLength(cases.size());
        for(VerificationTestCase c : cases) {
            // Only 2-wire resistance cases get the sense-to-main wiring prompt; every other
            // function gets the sense-to-sense prompt.
            if(c.function == DmmConstants.VTEXDmmFunctionEnum.VTEXDmmFunction2WireRes) {
                setupMessage(setup2w, setupImage2w);
            } else {
                setupMessage(setup4w, setupImage4w);
            }
            tester.test(c, false);
            increaseProgress();
        }

		// Standby runs only after all cases finish, and the same case objects are returned as an
		// array in test order.
		cleanup();
		return (cases.toArray(new VerificationTestCase[cases.size()]));
	}
	
	@Override
	public void cleanup() throws Exception {
		
		if(calibrator != null) {
			calibrator.standby();
		}
	}

}
