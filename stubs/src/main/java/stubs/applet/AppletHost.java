/*
 * Stand-in for a web browser's applet plug-in, the host of DefaultSfp's applet mode. No browser
 * runs applets here: this host gives the page parameters from its command line through an
 * AppletStub, calls init() and start() and shows the SFP in a frame, and no more.
 *
 * Usage: java -cp <jar> stubs.applet.AppletHost ex.dmm.DmmSfp address=127.0.0.1 port=7117 slot=1 [chassis=..] [deviceFamily=..] [debug=true]
 */
package stubs.applet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import ex.DefaultSfp;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub {
	private final Map<String, String> parameters = new HashMap<String, String>();

	public AppletHost(String[] pageParameters) {
		for (String parameter : pageParameters) {
			String[] pair = parameter.split("=", 2);
			parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
	}

	/** Loads the SFP class, hands it this stub, then runs init() and start() and shows it in a frame. */
	public static DefaultSfp show(String className, String[] pageParameters) throws Exception {
		DefaultSfp sfp = (DefaultSfp) Class.forName(className).getDeclaredConstructor().newInstance();
		sfp.setStub(new AppletHost(pageParameters));
		EventQueue.invokeAndWait(() -> {
			sfp.init();
			sfp.start();
			JFrame frame = new JFrame(className);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().add(sfp);
			frame.setSize(718, 580);
			frame.setVisible(true);
		});
		return sfp;
	}

	public static void main(String[] args) throws Exception {
		String[] pageParameters = new String[args.length - 1];
		System.arraycopy(args, 1, pageParameters, 0, pageParameters.length);
		show(args[0], pageParameters);
	}

	@Override
	public String getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public URL getDocumentBase() {
		try {
			// A page with no host: DefaultSfp then takes the address parameter.
			return new URL("file:/");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public URL getCodeBase() {
		return getDocumentBase();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public AppletContext getAppletContext() {
		return null;
	}

	@Override
	public void appletResize(int width, int height) {
	}
}
