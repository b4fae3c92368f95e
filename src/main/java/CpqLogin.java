/*
 * Shows a login form inside an applet and, on OK, logs the user in over a raw HTTP connection to
 * the applet's code-base host. init reads the page parameters, then PasswordLogin builds either a
 * plain name/password form or, when QueryString is exactly "ChangePassword=yes", a longer form
 * that also collects an account name and a new password. ProcessLogin checks the fields, hashes
 * the credentials, fetches a fresh session key with GetNewSessionKey, builds a cookie with
 * CreateSecurityCookie and sends it with LoginUser. A 200 status sends the browser to the redirect
 * page; any other status rebuilds the form with an error prompt. lastHash and lastChecksum carry
 * results from one hashing call to the next, so those calls must run in the order ProcessLogin
 * uses.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * The fields are shared by every method. PasswordLogin creates the widgets, ProcessLogin reads
 * them, and the hashing helpers leave results in lastHash and lastChecksum for the next call.
 */
public class CpqLogin extends Applet {
	/**
	 * Set to this in init; the code-base, document-base and applet-context lookups go through it.
	 */
	Applet javaApplet;
	String systemName;
	String redirectUrl;
	String redirectQueryString;
	String queryString;
	String sessionKey;
	String debugApplet;
	Frame appletFrame;

	/**
	 * Set to 1 in change-password mode and 0 otherwise. Each optional row and the
	 * administrator-name check in ProcessLogin test it.
	 */
	int changePassword;
	/**
	 * Set to 1 after a failed login, so the rebuilt form shows the retry prompt. PasswordLogin
	 * clears it once the prompt is shown.
	 */
	int badUserPassword;
	/**
	 * Running total left by CreateHashCheckSum. ProcessLogin uses it as the starting value of a
	 * second checksum.
	 */
	int lastChecksum;
	/**
	 * Digest bytes from the last MD5String call. ProcessLogin passes them back to MD5String as the
	 * XOR mask.
	 */
	byte lastHash[];

	TextField usernameField;
	TextField passwordField;
	TextField userAccountField;
	TextField newPasswordField;
	TextField confirmPasswordField;
	ButtonListener handleButton;

	Button okButton;
	Button eraseButton;
	Socket loginSocket;
    DataOutputStream loginOutput;
    DataInputStream loginInput;
    GridBagConstraints constraints;
    Insets noInsets;
    Insets fieldInsets;
	Color backgroundColor;
	Font plain12;
	Font bold12;
	Font plain14;
	Font bold14;
    /**
     * Status label in the button row. ProcessLogin changes its text to report validation errors.
     */
    LoginText userPrompt;

    /**
     * Label whose preferred size is the exact width and height of its text in its own font.
     * AddText always uses the three-argument constructor, which is the one that sets metrics.
     */
    static class LoginText extends Label {
		private CpqLogin applet;
		FontMetrics metrics;
		public LoginText (CpqLogin applet, String txt) {
			super(txt);
			this.applet = applet;
		}
		public LoginText (CpqLogin applet, String txt, Font f) {
			super(txt);
			this.applet = applet;
			this.setFont(f);
			metrics  = this.getFontMetrics(f);
		}
		/**
		 * Sizing from the text keeps GridBagLayout from padding the label beyond the string it
		 * shows.
		 */
		public Dimension getPreferredSize() { 
		return new Dimension(metrics.stringWidth(getText()), 
			(metrics.getHeight()));
		}
	}

    /**
     * Text field that tells the applet when ENTER is pressed. The id says where focus goes next or
     * whether to submit.
     */
    static class LoginField extends TextField {
    	private CpqLogin applet;
    	int id;

	  	public LoginField (CpqLogin applet, int length, int id) {
			super(length);
			this.applet = applet;
			this.id = id;
		}
    	/**
    	 * ENTER moves name (1) to password and account (4) to new password, new password (5) to
    	 * confirm. The last field of each form submits: password (2) in the plain form, confirm
    	 * (6) in the change form. In the change form the password field has id 3, so ENTER moves
    	 * on to the account field instead of submitting.
    	 */
    	public boolean keyDown (Event e, int key) {
    		if (key == Event.ENTER) {
    			if (id==1) applet.passwordField.requestFocus();
     			if (id==2) applet.ProcessLogin("ok");
     			if (id==6) applet.ProcessLogin("ok");
    			if (id==3) applet.userAccountField.requestFocus();
    			if (id==4) applet.newPasswordField.requestFocus();
    			if (id==5) applet.confirmPasswordField.requestFocus();
			}
    		// Returning false lets normal key handling go on, so typed characters still reach the
    		// field.
    		return false;
  		}
    }

	/**
	 * Shared by the OK and Erase buttons; the action command set on each button picks the branch.
	 */
	class ButtonListener implements ActionListener {
		public void actionPerformed (ActionEvent e) {
			// Erase clears all five fields, including the hidden ones, and puts focus back on the
			// name field.
			if (e.getActionCommand().equals("erase")) {
				usernameField.setText("");
				passwordField.setText("");
				userAccountField.setText("");
				newPasswordField.setText("");
				confirmPasswordField.setText("");
				usernameField.requestFocus();
			}
			// For "erase" this reaches ProcessLogin only for its debug output; the "ok" branch is
			// skipped there and it returns true.
			if (e.getActionCommand().equals("ok") || e.getActionCommand().equals("erase"))
				ProcessLogin(e.getActionCommand());
		}
	}

	/**
	 * Reads the page parameters once. Any parameter that is absent stays null, and only
	 * redirectQueryString and debugApplet are null-checked later.
	 */
	public void init() {
		javaApplet = this;
		systemName = getParameter("SystemName");
		redirectUrl = getParameter("RedirectUrl");
		redirectQueryString = getParameter("RedirectQueryString");
		queryString = getParameter("QueryString");
		sessionKey = getParameter("SessionKey");
        debugApplet = getParameter("DebugAppletConsole");

		// An empty RedirectUrl falls back to "default.htm", relative to the code base in
		// ProcessLogin.
		redirectUrl = ((redirectUrl.length() == 0) ? "default.htm" : redirectUrl);
	
		Component cp;
		// Walks up the parent chain and stops at the first Frame ancestor.
		for (cp=javaApplet.getParent(); (cp instanceof Frame)==false; cp=cp.getParent());
		appletFrame = (Frame) cp;
		// Starts with empty name and account. The same method rebuilds the form after a failed
		// login.
		this.PasswordLogin ("", "");
	}

	/**
	 * Builds the whole form on an empty applet. The caller must clear old components first, as
	 * ProcessLogin does with removeAll. Username and userAccount prefill the name and account
	 * fields.
	 */
	public void PasswordLogin (String username, String userAccount) {

		int passwordFieldId;

   		if (debugApplet!=null) {
			System.out.println("cpqlogin.jar: version 1.2");
			System.out.println("PasswordLogin: systemName "+systemName);
			System.out.println("               redirectUrl "+redirectUrl);
			System.out.println("               redirectQueryString "+redirectQueryString);
			System.out.println("               queryString "+queryString);
			System.out.println("               sessionKey "+sessionKey);
		}
		// Only this exact query string turns on the change form. Any other value gives the plain
		// login form.
		if (this.queryString.equals("ChangePassword=yes")) {
			this.changePassword = 1;
			passwordFieldId = 3;
		} else {
			this.changePassword = 0;
			passwordFieldId = 2;
		}

		// Two layouts: panel1 holds the label/field grid in the centre, and panel2 holds the
		// buttons and prompt at the bottom.
		GridBagLayout userLayout = new GridBagLayout();
		GridBagLayout okLayout = new GridBagLayout();
		// One constraints object is reused for every component. This works because
		// GridBagLayout.setConstraints keeps its own copy, so each row resets every value it
		// depends on.
		constraints = new GridBagConstraints();
		noInsets = new Insets (0,0,0,0);
		fieldInsets = new Insets (3,0,0,4);
		Insets rightInsets = new Insets (8,2,4,4);
		Insets leftInsets = new Insets (8,8,4,2);
		backgroundColor = Color.lightGray;
		Panel panel1 = new Panel();
		Panel panel2 = new Panel();
		panel1.setLayout(userLayout);
		panel2.setLayout(okLayout);
		this.setLayout(new BorderLayout());
		this.add("Center", panel1);
		this.add("South", panel2);
		
		plain12 = new Font("Arial", Font.PLAIN, 12);
		bold12 = new Font("Arial", Font.BOLD, 12);
		plain14 = new Font("Arial", Font.PLAIN, 14);
		bold14 = new Font("Arial", Font.BOLD, 14);
		
		this.setBackground(backgroundColor);
		this.setFont(plain12);
		panel1.setBackground(backgroundColor);
		panel1.setFont(plain12);
		panel2.setBackground(backgroundColor);
		panel2.setFont(plain12);

/*  -- Row 1 -- */
		constraints.anchor = GridBagConstraints.EAST;
		// BOTH fill with REMAINDER width makes a heading span the whole row. In the plain form
		// nothing is added here.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = noInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		if (this.changePassword != 0) AddText (userLayout, panel1, constraints, bold12, " Account Administrator");
/*  -- Row 2 -- */
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridwidth = 1;
		constraints.insets = noInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		AddText (userLayout, panel1, constraints, plain12, " Name: ");

		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = fieldInsets ;
		constraints.weightx = 3.0;
		constraints.weighty = 1.0;
		constraints.gridx = 1;
		// Labels go in column 0 with gridwidth 1, and fields go in column 1 with REMAINDER, which
		// ends the row after each field.
		usernameField = new LoginField(this, 16, 1);
		userLayout.setConstraints(usernameField, constraints);
   		usernameField.setText(username);
		panel1.add(usernameField);
/*  -- Row 3 -- */
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridwidth = 1;
		constraints.insets = noInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;

		AddText (userLayout, panel1, constraints, plain12, " Password: ");

		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = fieldInsets;
		constraints.weightx = 3.0;
		constraints.weighty = 0.0;
		constraints.gridx = 1;
		// In change mode the id is 3, so ENTER moves on to the account field rather than
		// submitting.
		passwordField = new LoginField(this, 16, passwordFieldId);
		passwordField.setEchoChar('*'); 
		userLayout.setConstraints(passwordField, constraints);
		panel1.add(passwordField);
/*  -- Row 4 -- */
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = noInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		if (changePassword != 0) AddText (userLayout, panel1, constraints, bold12, " Change Account");
/*  -- Row 5 -- */
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridwidth = 1;
		constraints.insets = noInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		if (changePassword != 0) AddText (userLayout, panel1, constraints, plain12, " Name: ");

		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = fieldInsets;
		constraints.weightx = 3.0;
		constraints.weighty = 1.0;
		constraints.gridx = 1;
		// The change-form fields are always created but added only in change mode. ProcessLogin
		// can then read their text without null checks, and in the plain form their text is empty.
		userAccountField = new LoginField(this, 16, 4);
		if (changePassword != 0) {
   			userAccountField.setText(userAccount);
			userLayout.setConstraints(userAccountField, constraints);
			panel1.add(userAccountField);
		}
/*  -- Row 6 -- */
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridwidth = 1;
		constraints.insets = noInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		if (changePassword != 0) AddText (userLayout, panel1, constraints, plain12, " New Password: ");

		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = fieldInsets;
		constraints.weightx = 3.0;
		constraints.weighty = 1.0;
		constraints.gridx = 1;
		newPasswordField = new LoginField(this, 16, 5);
		newPasswordField.setEchoChar('*'); 
		if (changePassword != 0) {
			userLayout.setConstraints(newPasswordField, constraints);
			panel1.add(newPasswordField);
		}
/*  -- Row 7 -- */
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridwidth = 1;
		constraints.insets = noInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		if (changePassword != 0) AddText (userLayout, panel1, constraints, plain12, " Confirm Password: ");

		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = fieldInsets;
		constraints.weightx = 3.0;
		constraints.weighty = 1.0;
		constraints.gridx = 1;
		confirmPasswordField = new LoginField(this, 16, 6);
		confirmPasswordField.setEchoChar('*'); 
		if (changePassword != 0) {
			userLayout.setConstraints(confirmPasswordField, constraints);
			panel1.add(confirmPasswordField);
		}

		// One listener serves both buttons.
		handleButton = new ButtonListener ();
/*  -- Row 8-- */
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = 1;
		// gridheight REMAINDER is set here and never reset, so it applies to the OK and Erase
		// buttons and the prompt, all in panel2.
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.insets = leftInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		okButton = new Button ("  OK  ");
		okButton.setActionCommand("ok");
		okButton.addActionListener(handleButton);
		okLayout.setConstraints(okButton, constraints);
		panel2.add(okButton);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = rightInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 1;
		eraseButton = new Button (" Erase ");
		eraseButton.setActionCommand("erase");
		eraseButton.addActionListener(handleButton);
		okLayout.setConstraints(eraseButton, constraints);
		panel2.add(eraseButton);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth =  GridBagConstraints.REMAINDER;
		constraints.gridheight = GridBagConstraints.REMAINDER;
		constraints.insets = rightInsets;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 2;
		// The failure prompt wins over the change-form prompt. The flag is cleared right away, so
		// a later rebuild shows the normal prompt again.
		if (this.badUserPassword != 0) {
			userPrompt = AddText (okLayout, panel2, constraints, bold12, " Incorrect, try again...");
			this.badUserPassword = 0;
		} else if (this.changePassword != 0) {
			userPrompt = AddText (okLayout, panel2, constraints, bold12, " Complete change form.");
		} else {
			userPrompt = AddText (okLayout, panel2, constraints, bold12, "Enter Name and Password.");
		}

		// invalidate then validate lays out the new components right away, because they were added
		// after the applet was first shown.
		this.invalidate();
		this.validate();

  		// After a failed login the name is prefilled, so focus goes straight to the password.
  		if (username.length() > 0)
    		passwordField.requestFocus();
  		else
    		usernameField.requestFocus();
	}

	/**
	 * Creates a label in the given font, registers it with the layout under the current
	 * constraints and adds it. The label is returned so the caller can change its text later.
	 */
	LoginText AddText (GridBagLayout layout, Container panel, GridBagConstraints gc, Font font, String tag) {
		LoginText label;
		label = new LoginText(this, tag, font);
		layout.setConstraints(label, gc);
		panel.add(label);
		return label;
	}

	/**
	 * Plain hash with no XOR mask.
	 */
	String MD5String ( String text ) {
	   return (MD5String(text, null));
	}

	/**
	 * Returns the digest of text as upper-case hex. When xor is given, each digest byte is XORed
	 * with the matching xor byte before it is encoded, so xor must be at least as long as the
	 * digest.
	 */
	String MD5String ( String text, byte xor[]) {

		StringBuffer asciiResult = new StringBuffer();
		StringBuffer outputResult = new StringBuffer();
		StringBuffer lastHashHex = new StringBuffer();
		MD5 md5 = new MD5();
		md5.update (text.getBytes());

		// The digest comes from the MD5 helper after a single update with the platform-default
		// bytes of text.
		byte result[] = md5.digest();
		// lastHash is the same array as result, so the in-place XOR below also changes lastHash.
		lastHash = result;

   		for (int i=0; i<result.length; i++) {
     		// toHexString drops leading zeros, so a zero is added whenever the high nibble is 0.
     		// For example, byte 0x0A becomes "0a" rather than "a", and every byte gives two
     		// digits.
     		if ( (result[i] & 0xf0) == 0)
     			outputResult.append("0");
   			outputResult.append(Integer.toHexString(result[i] & 0xFF));
			// lastHashHex and outputResult only feed the debug output; the returned string is
			// built from asciiResult.
			if (xor != null) {
     			if ( (xor[i] & 0xf0) == 0)
    				lastHashHex.append("0");
   				lastHashHex.append(Integer.toHexString(xor[i] & 0xFF));
       			// The mask is applied after the unmasked byte has been added to outputResult and
       			// before it is added to asciiResult.
       			result[i] = (byte) (result[i] ^ xor[i]);
			}
     		// Same two-digit padding, now on the masked byte.
     		if ( (result[i] & 0xf0) == 0)
    			asciiResult.append("0");
   			asciiResult.append(Integer.toHexString(result[i] & 0xFF));
   		}
   		
   		if (debugApplet!=null) {
   			if (xor != null) {
   				System.out.println("MD5String: LastHash     "+lastHashHex.toString().toUpperCase());
   				System.out.println("           outputResult "+outputResult.toString().toUpperCase());
			}
   			System.out.println("MD5String: asciiResult  "+asciiResult.toString().toUpperCase());
		}

		return asciiResult.toString().toUpperCase();
	}

	/**
	 * Adds each character's low byte times its 1-based position to initValue. For example, "AB"
	 * from 0 gives 65*1 + 66*2 = 197. The total goes to lastChecksum and comes back as 8 hex
	 * digits, here "000000c5".
	 */
	String CreateHashCheckSum (int initValue,  String data) {
		int checksum = initValue;

		for (int i = 0; i < data.length(); i++)
		    checksum = checksum + (data.charAt(i) & 0xff) * (i + 1);

		lastChecksum = checksum;
		String hex =  Integer.toHexString(checksum);
		// Left-pads with zeros to 8 characters. toHexString of a negative int is already 8 digits.
		while (hex.length() < 8) {
			hex = "0".concat(hex);
		}

		hex.toUpperCase();
	 	return(hex);
	}

	/**
	 * Builds the cookie value from the session key. Characters 32 to 35 of the key are replaced by
	 * the 4-character passwordType, and a token is appended to the end. The session key must be at
	 * least 36 characters long, or substring throws.
	 */
	String CreateSecurityCookie ( String sessionKey,
		String userName,  String passwordHash,  String passwordType, String checkSum ) {

		String keyStart = sessionKey.substring(0,32);
		String keyEnd = sessionKey.substring(36);
		// For example, type "0002" replaces key characters 32..35 with "0002", and the rest of the
		// key from index 36 follows unchanged.
		String newSessionKey =  keyStart.concat(passwordType);
		newSessionKey = newSessionKey.concat(keyEnd);
		// For the normal type, the token is the hash of the rebuilt key, the user name and the
		// password hash joined together.
		String buffer = newSessionKey.concat(userName).concat(passwordHash);
		String token = MD5String (buffer);

		// For type "0004", the change-password case, the token is the password hash followed by
		// the checksum, and the buffer hash is not used.
		if (passwordType.equals("0004"))
			token = passwordHash.concat(checkSum);

    	if (debugApplet!=null) {
		    System.out.println("CreateSecurityCookie: newSessionKey "+newSessionKey);
		    if (passwordType.equals("0004") == false)
		    	System.out.println("                      buffer "+buffer);
		    System.out.println("                      token "+token);
		}
   	
		newSessionKey = newSessionKey.concat(token);
		return (newSessionKey);
	}
	
	/**
	 * Reads header lines from loginInput and returns the number that follows an "HTTP/1.0" first
	 * token. It returns 0 if a blank line comes first or on an IO error. The stream is left just
	 * after the status line.
	 */
	int GetHttpStatus( ) {
		String in=null;
		String token;
		int loginStatus = 0;

		try {
			while (true) {
				in = loginInput.readLine();
				
		    	if (debugApplet!=null) {
		    		System.out.println("GetHttpStatus: "+in);
		    	}

				// An empty line, or one starting with CR or LF, marks the end of the header block.
				if (in.length() == 0) {
					break;
				} else if (in.charAt(0) == 0x0d || in.charAt(0) == 0x0a) {
					break;
				}
	
	      		StringTokenizer st = new StringTokenizer(in);
       			token = st.nextToken();

      			if (debugApplet!=null)  System.out.println("GetHttpStatus: token '"+token+"'");
				
       			// The match ignores case but only accepts 1.0. A line with any other first token
       			// is skipped.
       			if (token.equalsIgnoreCase("HTTP/1.0")) {
       				token = st.nextToken();
       				
	      			if (debugApplet!=null)  System.out.println("GetHttpStatus: token '"+token+"'");

					// The second token is unboxed to int, so "HTTP/1.0 200 OK" gives 200.
					loginStatus = new Integer(token);
					break;
				}
			}
		} catch (IOException e) {
			if (debugApplet != null) System.out.println ("GetHttpStatus: io exception");
		}
	
		return (loginStatus);
	}
		
	/**
	 * Opens a new socket to the code-base host and port and sends the login request with the
	 * cookie. It returns the HTTP status, or 0 when the host can't be reached or IO fails.
	 */
	public int LoginUser( URL hostCodeBase, String redirectUrl, String username,
		String newSessionKey, String securityCookie, String userAccount) {
	
		int loginStatus = 0;
				
		try {
      		String host = hostCodeBase.getHost();
      		int port = hostCodeBase.getPort();
			// getPort returns -1 when the code-base URL has no explicit port.
			this.loginSocket = new Socket(host, port);
	        this.loginOutput = new DataOutputStream(this.loginSocket.getOutputStream());
	        this.loginInput = new DataInputStream(this.loginSocket.getInputStream());
			
			// userAccount goes straight after the user name on the same header line. In change
			// mode it starts with CRLF, so it adds a separate account-name header. In the plain
			// form it is empty.
			this.loginOutput.writeBytes("GET /Proxy/LoginResponse HTTP/1.0\r\n" +
                                    	"Accept: */*\r\n" +
                        	        	"Cookie: " + securityCookie + "\r\n" +
                        	        	"Compaq-WBEM-UserName: " + username +
                        	        	 userAccount +
                        	        	"\r\n\r\n"); 

			// Only the status is used; the response body is ignored.
			loginStatus = GetHttpStatus( );
 
   			if (debugApplet!=null) System.out.println("LoginUser: status = "+loginStatus);
				
   	   		
			// Reads to end of stream so the whole response is consumed before the method returns.
			while (this.loginInput.read() != -1)
   					; // loop to read entire stream
		} catch (UnknownHostException e) {
			if (debugApplet != null) System.out.println ("LoginUser: unknown host exception");
		} catch (IOException e) {
			if (debugApplet != null) System.out.println ("LoginUser: io exception");
		}
		return loginStatus;
			
	}
	
	/**
	 * Requests the login page with the current session key as cookie and replaces sessionKey with
	 * the value found in a matching Set-Cookie header. When no header matches, or on an IO error,
	 * sessionKey stays as it was.
	 */
	public void GetNewSessionKey(URL hostCodeBase) {
		
		String in = null;
		int loginStatus = 0;
				
		try {
      		String host = hostCodeBase.getHost();
      		int port = hostCodeBase.getPort();
			this.loginSocket = new Socket(host, port);
	        this.loginOutput = new DataOutputStream(this.loginSocket.getOutputStream());
	        this.loginInput = new DataInputStream(this.loginSocket.getInputStream());
			
			// Sent over a new socket, so this.loginSocket and its streams are replaced by this
			// connection.
			this.loginOutput.writeBytes("GET /cpqlogin.htm HTTP/1.0\r\n" +
                                    	"Accept: */*\r\n" +
                        	        	"Cookie: " + this.sessionKey + "\r\n\r\n"); 

			// The status is only logged, and the header scan below runs whatever its value.
			loginStatus = GetHttpStatus( );
				
   			if (debugApplet!=null) System.out.println("Get new session key: status = "+loginStatus);
  			
			// Reads the rest of the headers up to the blank line. If more than one cookie matches,
			// the last one wins.
			while (true) {
				in = this.loginInput.readLine();

				if (in.length() == 0) {
					break;
				} else if (in.charAt(0) == 0x0d || in.charAt(0) == 0x0a) {
					break;
				}
	
	      		StringTokenizer st = new StringTokenizer(in);
       			String token = st.nextToken();
       			
       			// StringTokenizer splits on whitespace, so only the first word after "Set-Cookie:"
       			// is examined.
       			if (token.equalsIgnoreCase("Set-Cookie:")) {
       				token = st.nextToken();

	      			if (debugApplet!=null)  System.out.println("GetNewSessionKey: new cookie is '"+token+"'");
                	
	      			int pos = token.indexOf("Compaq-HMMD");
	      			if (pos >= 0) {
		      			// The key is taken from the marker onward and cut at the first ';'. For
		      			// example, "M=abc;" with marker "M" gives "M=abc".
		      			String newSessionKey = token.substring(pos);
		      			pos = newSessionKey.indexOf(";");
		      			if (pos >= 0) {
		      				newSessionKey = newSessionKey.substring(0, pos);
		      			}
		      			if (debugApplet!=null)  System.out.println("GetNewSessionKey: old session key is '"+this.sessionKey+"'");
		      			this.sessionKey = newSessionKey;
		      			if (debugApplet!=null)  System.out.println("GetNewSessionKey: new session key is '"+this.sessionKey+"'");
	      			}
				}
   	   		}
   	   		
			// Drains the response body so the server finishes sending before the method returns.
			while (this.loginInput.read() != -1)
   					; // loop to read entire stream
		} catch (UnknownHostException e) {
			if (debugApplet != null) System.out.println ("LoginUser: unknown host exception");
		} catch (IOException e) {
			if (debugApplet != null) System.out.println ("LoginUser: io exception");
		}
		
	}

	/**
	 * Handles a button or ENTER command. Only "ok" does work; any other command returns true. For
	 * "ok", a validation failure updates the prompt and returns false. A login attempt returns
	 * true whether it succeeds or fails.
	 */
	public boolean ProcessLogin(String command) {

		int loginStatus = 0;
		boolean status = false; 
		URL hostCodeBase = javaApplet.getCodeBase();
		URL hostDocumentBase = javaApplet.getDocumentBase();
		// The redirect target is resolved against the code base by string joining, so redirectUrl
		// must be relative to it.
		String fullRedirectUrl = hostCodeBase.toString() + redirectUrl;
		String targetFrame = "_self";

    	if (debugApplet!=null) {
			System.out.println("ProcessLogin: Command "+command);
			System.out.println("              hostCodeBase "+hostCodeBase);
			System.out.println("              hostDocumentBase "+hostDocumentBase);
			System.out.println("              fullRedirectUrl: "+fullRedirectUrl);
			System.out.println("              username "+usernameField.getText());
			System.out.println("              password "+(passwordField.getText().length() > 0 ? "****" : ""));
			System.out.println("              userAccount "+userAccountField.getText());
			System.out.println("              newPassword "+(newPasswordField.getText().length() > 0 ? "****" : ""));
			System.out.println("              confirmPassword "+(confirmPasswordField.getText().length() > 0 ? "****" : ""));
		}

      	// Every login request uses type "0002" unless the change branch below switches it to
      	// "0004".
      	if (command.equals("ok")) {
         	String passwordType = "0002";
         	String userAccount = "";

			// The checks fail when the name is empty, or in change mode the name is not
			// "administrator", or the password is empty, or in change mode either new-password
			// field is empty, or the two new-password fields differ. In the plain form both
			// new-password fields are empty and so match.
			if (usernameField.getText().length() == 0 ||
				(usernameField.getText().equals("administrator") == false && this.changePassword == 1) ||
				passwordField.getText().length() == 0 ||
				(this.changePassword != 0 && (newPasswordField.getText().length() == 0 ||
				confirmPasswordField.getText().length() == 0)) ||
				newPasswordField.getText().equals(confirmPasswordField.getText()) == false) {
					// Error messages are chosen in order: wrong administrator name first, then
					// mismatched new passwords, then any empty field.
					if ((usernameField.getText().equals("administrator") == false && this.changePassword == 1)) {
						if (debugApplet!=null) System.out.println("           Account Administrator (administrator) !=  "+usernameField.getText());
						usernameField.setText("");
         				userPrompt.setText("Re-type Account Name...");
						this.invalidate();
					this.validate();
						usernameField.requestFocus();
		            } else
					if (newPasswordField.getText().equals(confirmPasswordField.getText()) == false ) {
						if (debugApplet!=null) System.out.println("              New & Confirm Passwords don't match: Command= "+command);
						confirmPasswordField.setText("");
         				userPrompt.setText("Passwords don't match!");
		    	    	if (debugApplet!=null) System.out.println("              userPrompt.setText="+userPrompt.getText());
						this.invalidate();
					this.validate();
						newPasswordField.requestFocus();
           			} else {
						if (debugApplet!=null) System.out.println("              All fields are not complete: Command= "+command);
         				userPrompt.setText("Please complete all fields!");
						this.invalidate();
					this.validate();
	    				if (usernameField.getText().length() == 0)
     	            		usernameField.requestFocus();
		            	else
     	            		passwordField.requestFocus();
              	
        			}
			} else {
				status = true;
				// Hashes "name:password", so the same password gives a different hash for each
				// user.
				String passwordVal = usernameField.getText().concat(":").concat(passwordField.getText());
				String checksumVal = "";

				javaApplet.getAppletContext().showStatus("processing login!");
				String passwordHash = MD5String (passwordVal);

				if (debugApplet!=null) {
					System.out.println("ProcessLogin: passwordHash "+passwordHash);
				}
        
				// Change mode: the first hash seeds the checksum, and the "account:newPassword"
				// hash is XORed with the first digest. The checksum is then continued over that
				// XORed hex, and all of this goes into a type-"0004" cookie.
				if (this.changePassword != 0) {
					// The returned string is ignored; this call is made only to leave lastChecksum
					// set for the second call.
					CreateHashCheckSum (0, passwordHash);
            		passwordVal = userAccountField.getText();
            		passwordVal = passwordVal.concat(":").concat(newPasswordField.getText());
					// lastHash still holds the "name:password" digest here. MD5String reassigns
					// lastHash before it reads the mask, so it keeps using the old array.
					passwordHash = MD5String(passwordVal, lastHash );
					checksumVal = CreateHashCheckSum (lastChecksum, passwordHash);
            		// Leading CRLF makes this an extra header line when LoginUser appends it after
            		// the user name.
            		userAccount = "\r\nCompaq-WBEM-AccountName: " + userAccountField.getText();
            		passwordType = "0004";
					if (debugApplet!=null) {
						System.out.println("ProcessLogin: passwordHash(XOR) "+passwordHash);
					}
				}

				// Must run before CreateSecurityCookie, because the cookie is built from the
				// sessionKey this call may replace.
				GetNewSessionKey(hostCodeBase);
        		String securityCookie = CreateSecurityCookie(this.sessionKey, usernameField.getText(),
					passwordHash, passwordType, checksumVal );
				if (debugApplet!=null) {
					System.out.println("ProcessLogin: securityCookie "+securityCookie);
				}

        		// Only status 200 counts as success. A status of 0 from a connection error goes to
        		// the failure branch as well.
        		if (LoginUser(hostCodeBase, redirectUrl, usernameField.getText(), this.sessionKey, securityCookie, userAccount) == 200) {
           			if (fullRedirectUrl.regionMatches(0, hostDocumentBase.toString(), 0, fullRedirectUrl.length())) {
               			fullRedirectUrl = hostCodeBase.toString();
           			}
					try {
     					// Spaces in the query become '+'; no other characters are encoded.
     					if (redirectQueryString!=null && redirectQueryString.equals("") == false) {
     		 				fullRedirectUrl = fullRedirectUrl + "?" + redirectQueryString.replace(' ','+');
     		 			}
						if (debugApplet!=null) System.out.println("ProcessLogin: showDocument "+fullRedirectUrl);
													
           				// "_self" replaces the page that holds the applet.
           				javaApplet.getAppletContext().showDocument(new URL(fullRedirectUrl), targetFrame);
					}
					catch (MalformedURLException e) {
						if (debugApplet!=null) System.out.println ("ProcessLogin: bad url exception");
					}
         		} else {
         			// The flag makes the rebuilt form show the retry prompt.
         			this.badUserPassword = 1;	
         			String tempUsername = usernameField.getText();
         			String tempAccount = userAccountField.getText();
         			// Name and account are saved first because removeAll discards the fields that
         			// hold them; PasswordLogin then builds new fields prefilled with those values.
         			this.removeAll();
           			PasswordLogin(tempUsername, tempAccount);
           			status = true;
         		}
      		}
      	} else
      		status = true;
   	
   		// Only a failed validation in the "ok" branch returns false.
   		return status;
	}
}
