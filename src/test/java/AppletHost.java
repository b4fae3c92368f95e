/*
 * Each test builds its own host. The constructor sets default parameters, lets name and value
 * pairs override them, attaches itself as the applet's stub and calls init, so the form exists
 * before any fill or press. The helpers then write the applet's fields and fire its buttons
 * directly, and prompt reads the message the applet shows. Whatever the applet reports back
 * through the context collects in statuses and documents for the tests to inspect.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Plays the browser's Java host for CpqLogin: gives it its parameters and the code base
// http://127.0.0.1:PORT/, puts it into a Frame, starts it, and records showStatus and showDocument.
public class AppletHost implements AppletStub, AppletContext {
	Map<String, String> parameters = new HashMap<String, String>();
	URL codeBase;
	List<String> statuses = new ArrayList<String>();
	List<String> documents = new ArrayList<String>();
	Frame frame = new Frame();
	CpqLogin applet = new CpqLogin();

	/**
	 * Arguments alternate name and value, so ("QueryString", "ChangePassword=yes") replaces the
	 * empty default; an odd count throws ArrayIndexOutOfBoundsException at the last name.
	 */
	AppletHost(int port, String... namesAndValues) throws MalformedURLException {
		codeBase = new URL("http://127.0.0.1:" + port + "/");
		parameters.put("SystemName", "localhost");
		parameters.put("RedirectUrl", "");
		parameters.put("RedirectQueryString", "");
		parameters.put("QueryString", "");
		parameters.put("SessionKey", "Compaq-HMMD=00000000000000000000000000000000000000000000000");
		for (int i = 0; i < namesAndValues.length; i += 2)
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
		// The stub must be set before init, because Applet.getParameter and getCodeBase read
		// through it.
		applet.setStub(this);
		frame.add(applet);
		applet.init();
	}

	/**
	 * Port 0 makes the system pick an unused port, and getLocalPort still reports it after close.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	void fill(String username, String password) {
		applet.usernameField.setText(username);
		applet.passwordField.setText(password);
	}

	void fillChange(String account, String newPassword, String confirmPassword) {
		applet.userAccountField.setText(account);
		applet.newPasswordField.setText(newPassword);
		applet.confirmPasswordField.setText(confirmPassword);
	}

	/**
	 * dispatchEvent runs the handling on the calling thread, so its effects are visible as soon as
	 * press returns.
	 */
	void press(Button button) {
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
	}

	String prompt() {
		return applet.userPrompt.getText().trim();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() {
		try {
			return new URL(codeBase, "cpqlogin.htm");
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return parameters.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(applet)); }
	/**
	 * A call without a target is recorded as _self, so every entry reads URL, space, target.
	 */
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { documents.add(url + " " + target); }
	public void showStatus(String status) { statuses.add(status); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyList().iterator(); }
}
