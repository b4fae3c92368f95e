/*
 * Each test drives fresh hosts with fill, fillChange and press, then checks the prompt, the field
 * texts and the recorded statuses and documents.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The forms, the field checks and Erase: none of these reaches the web agent (nothing listens on the port).
public class LoginFormTest {
	@Test
	public void showsTheLoginFormOrTheChangeForm() throws Exception {
		// Without ChangePassword=yes the account field is not placed in any container, so it has
		// no parent; an empty RedirectUrl gives default.htm.
		AppletHost host = new AppletHost(AppletHost.freePort());
		assertEquals("Enter Name and Password.", host.prompt());
		assertEquals("default.htm", host.applet.redirectUrl);
		assertNull(host.applet.userAccountField.getParent());

		host = new AppletHost(AppletHost.freePort(), "QueryString", "ChangePassword=yes");
		assertEquals("Complete change form.", host.prompt());
		assertNotNull(host.applet.userAccountField.getParent());
	}

	@Test
	public void fieldChecksStopBeforeTheAgent() throws Exception {
		AppletHost login = new AppletHost(AppletHost.freePort());
		// One empty field is enough for the incomplete-fields prompt.
		login.fill("operator", "");
		login.press(login.applet.okButton);
		assertEquals("Please complete all fields!", login.prompt());

		AppletHost change = new AppletHost(AppletHost.freePort(), "QueryString", "ChangePassword=yes");
		// Logging in as operator on the change form gets a re-type prompt and an emptied name
		// field.
		change.fill("operator", "secret");
		change.press(change.applet.okButton);
		assertEquals("Re-type Account Name...", change.prompt());
		assertEquals("", change.applet.usernameField.getText());

		change.fill("administrator", "secret");
		// Differing new passwords clear only the confirmation; the first new password is kept.
		change.fillChange("operator", "one", "two");
		change.press(change.applet.okButton);
		assertEquals("Passwords don't match!", change.prompt());
		assertEquals("", change.applet.confirmPasswordField.getText());
		assertEquals("one", change.applet.newPasswordField.getText());

		// Empty lists show that no check reported a status or navigated.
		assertTrue(login.statuses.isEmpty() && change.statuses.isEmpty());
		assertTrue(login.documents.isEmpty() && change.documents.isEmpty());
	}

	@Test
	public void eraseEmptiesAllFiveFields() throws Exception {
		AppletHost host = new AppletHost(AppletHost.freePort(), "QueryString", "ChangePassword=yes");
		host.fill("administrator", "secret");
		host.fillChange("operator", "one", "one");
		host.press(host.applet.eraseButton);
		// Joining all five texts checks them in one assertion: any leftover character makes the
		// result non-empty.
		assertEquals("", host.applet.usernameField.getText() + host.applet.passwordField.getText()
			+ host.applet.userAccountField.getText() + host.applet.newPasswordField.getText()
			+ host.applet.confirmPasswordField.getText());
		assertTrue(host.statuses.isEmpty());
	}
}
