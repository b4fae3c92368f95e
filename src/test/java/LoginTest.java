/*
 * One agent process serves every test in the class. startAgent writes two accounts to a temporary
 * file, launches the agent and waits until its port accepts connections, and stopAgent destroys it
 * afterwards. The agent keeps its state between tests, so the password change made in
 * administratorChangesAnAccountsPassword holds for later logins as operator. Each test checks the
 * prompt or the recorded showDocument calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Logins and password changes against the web agent stand-in, started as the README does
// (java stubs/WebAgent.java PORT USERS) on a free port with its own users file.
public class LoginTest {
	static int port;
	static Process agent;

	@BeforeClass
	public static void startAgent() throws Exception {
		// One name:password line per account: administrator starts with adminpw, operator with
		// oldpw.
		File users = File.createTempFile("users", "");
		users.deleteOnExit();
		FileWriter writer = new FileWriter(users);
		writer.write("administrator:adminpw\noperator:oldpw\n");
		writer.close();
		port = AppletHost.freePort();
		// Paths are relative, so the tests must run from the project root; the agent's output goes
		// to target/webagent.log.
		agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WebAgent.java",
			String.valueOf(port), users.getPath()).redirectErrorStream(true)
			.redirectOutput(new File("target/webagent.log")).start();
		// Retries every 100 ms; after 301 failed connects (about 30 s) or once the process has
		// exited, the last connection error is rethrown.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (java.io.IOException e) {
				if (i == 300 || !agent.isAlive())
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopAgent() {
		agent.destroy();
	}

	@Test
	public void rightPasswordShowsTheRedirectWithTheTrace() throws Exception {
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		PrintStream console = System.out;
		AppletHost host;
		// Output is captured only while the applet works, so the DebugAppletConsole trace lands in
		// the buffer; finally restores the console even on failure.
		System.setOut(new PrintStream(trace, true));
		try {
			host = new AppletHost(port, "RedirectQueryString", "a b", "DebugAppletConsole", "1");
			host.fill("administrator", "adminpw");
			host.press(host.applet.okButton);
		} finally {
			System.setOut(console);
		}
		// The RedirectQueryString a b comes back as a+b after a question mark.
		String redirect = "http://127.0.0.1:" + port + "/default.htm?a+b";
		assertEquals(Arrays.asList(redirect + " _self"), host.documents);
		assertTrue(trace.toString().contains("ProcessLogin: showDocument " + redirect));

		host = new AppletHost(port, "RedirectUrl", "cpqlogin.htm");
		host.fill("administrator", "adminpw");
		host.press(host.applet.okButton);
		// With RedirectUrl cpqlogin.htm the recorded redirect is the bare code base.
		assertEquals(Arrays.asList("http://127.0.0.1:" + port + "/ _self"), host.documents);
	}

	@Test
	public void wrongPasswordRebuildsTheFormWithTheName() throws Exception {
		AppletHost host = new AppletHost(port);
		host.fill("administrator", "wrong");
		host.press(host.applet.okButton);
		assertEquals("Incorrect, try again...", host.prompt());
		assertEquals("administrator", host.applet.usernameField.getText());
		assertEquals(Collections.emptyList(), host.documents);
	}

	@Test
	public void enterInPasswordSubmits() throws Exception {
		AppletHost host = new AppletHost(port);
		host.fill("administrator", "adminpw");
		// keyDown is the AWT 1.0 key handler; ENTER in the password field submits without the OK
		// button.
		host.applet.passwordField.keyDown(new Event(host.applet.passwordField, Event.KEY_PRESS, null), Event.ENTER);
		assertEquals(Arrays.asList("http://127.0.0.1:" + port + "/default.htm _self"), host.documents);
	}

	@Test
	public void administratorChangesAnAccountsPassword() throws Exception {
		AppletHost change = new AppletHost(port, "QueryString", "ChangePassword=yes");
		change.fill("administrator", "wrong");
		change.fillChange("operator", "newpw", "newpw");
		change.press(change.applet.okButton);
		assertEquals("Incorrect, try again...", change.prompt());
		assertEquals("operator", change.applet.userAccountField.getText());

		change.fill("administrator", "adminpw");
		change.fillChange("operator", "newpw", "newpw");
		change.press(change.applet.okButton);
		assertEquals(1, change.documents.size());

		// A new host confirms the stored password changed: oldpw is now refused and newpw
		// accepted.
		AppletHost login = new AppletHost(port);
		login.fill("operator", "oldpw");
		login.press(login.applet.okButton);
		assertEquals("Incorrect, try again...", login.prompt());
		login.fill("operator", "newpw");
		login.press(login.applet.okButton);
		assertEquals(1, login.documents.size());
	}
}
