// Stand-in for the Compaq web agent (HTTP on port 2301), which can't be had here: a small working
// replacement that answers the login applet CpqLogin. It serves the JNLP page that starts the applet,
// cpqlogin.jar, fresh session keys, and really checks logins (type 0002) and the administrator's
// password changes (type 0004) against the MD5 hashes of the accounts in a users file (name:password).
// Run from the project's root after the build: java stubs/WebAgent.java [port] [users file]
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WebAgent {
	static final int KEY_LENGTH = 60;
	static Map<String, String> hashes = new HashMap<>();	// name -> upper-case hex MD5 of "name:password"
	static Set<String> keys = new HashSet<>();	// issued, unused session keys without their characters 32..35
	static SecureRandom random = new SecureRandom();
	static int port;

	public static void main(String[] args) throws Exception {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 2301;
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/users"))) {
			int colon = line.indexOf(':');
			if (colon > 0)
				hashes.put(line.substring(0, colon), md5(line));
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("WebAgent: listening on http://127.0.0.1:" + port + "/");
		while (true) {
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(10000);
				serve(socket);
			} catch (IOException e) {
				System.out.println("WebAgent: " + e);
			}
		}
	}

	static void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String request = in.readLine();
		if (request == null)
			return;
		System.out.println(request);
		Map<String, String> headers = new HashMap<>();
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		String[] parts = request.split(" ");
		String target = parts.length > 1 ? parts[1] : "/";
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String query = q < 0 ? "" : target.substring(q + 1);
		boolean head = parts[0].equals("HEAD");
		OutputStream out = socket.getOutputStream();
		Path jar = Paths.get("target/cpqlogin.jar");

		if (path.equals("/cpqlogin.htm")) {
			answer(out, head, "200 OK", "text/html", "Set-Cookie: " + newKey() + "; path=/\r\n",
				"<html><body>Compaq Web Agent</body></html>\n".getBytes());
		} else if (path.equals("/cpqlogin.jnlp")) {
			answer(out, head, "200 OK", "application/x-java-jnlp-file", "", jnlp(query).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/cpqlogin.jar") && Files.exists(jar)) {
			answer(out, head, "200 OK", "application/java-archive", "", Files.readAllBytes(jar));
		} else if (path.equals("/default.htm")) {
			answer(out, head, "200 OK", "text/html", "", "<html><body>Logged in.</body></html>\n".getBytes());
		} else if (path.equals("/Proxy/LoginResponse")) {
			answer(out, head, login(headers) == 200 ? "200 OK" : "401 Unauthorized", "text/html", "", new byte[0]);
		} else {
			answer(out, head, "404 Not Found", "text/html", "", "Not found\n".getBytes());
		}
	}

	static void answer(OutputStream out, boolean head, String status, String type, String headers, byte body[]) throws IOException {
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
			+ headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		if (!head)
			out.write(body);
		out.flush();
	}

	static String newKey() {
		StringBuilder key = new StringBuilder("Compaq-HMMD=");
		while (key.length() < KEY_LENGTH)
			key.append(Integer.toHexString(random.nextInt(16)).toUpperCase());
		keys.add(key.substring(0, 32) + key.substring(36));
		return key.toString();
	}

	static String jnlp(String query) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<jnlp spec=\"1.0+\" codebase=\"http://127.0.0.1:" + port + "/\">\n"
			+ "\t<information><title>Compaq Web Agent Login</title><vendor>Compaq</vendor></information>\n"
			+ "\t<resources><j2se version=\"1.8+\"/><jar href=\"cpqlogin.jar\" main=\"true\"/></resources>\n"
			+ "\t<applet-desc name=\"CpqLogin\" main-class=\"CpqLogin\" width=\"320\" height=\"240\">\n"
			+ "\t\t<param name=\"SystemName\" value=\"" + InetAddress.getLoopbackAddress().getHostName() + "\"/>\n"
			+ "\t\t<param name=\"RedirectUrl\" value=\"\"/>\n"
			+ "\t\t<param name=\"RedirectQueryString\" value=\"\"/>\n"
			+ "\t\t<param name=\"QueryString\" value=\"" + query + "\"/>\n"
			+ "\t\t<param name=\"SessionKey\" value=\"" + newKey() + "\"/>\n"
			+ "\t</applet-desc>\n</jnlp>\n";
	}

	// The cookie is an issued key, its characters 32..35 replaced by the password type, then the token.
	static int login(Map<String, String> headers) {
		String cookie = headers.getOrDefault("cookie", "");
		String user = headers.getOrDefault("compaq-wbem-username", "");
		String account = headers.get("compaq-wbem-accountname");
		String type = cookie.length() > KEY_LENGTH ? cookie.substring(32, 36) : "";
		boolean issued = !type.isEmpty() && keys.remove(cookie.substring(0, 32) + cookie.substring(36, KEY_LENGTH));
		String hash = hashes.get(user);
		int status = 401;

		if (issued && hash != null) {
			String token = cookie.substring(KEY_LENGTH);
			if (type.equals("0002") && token.equals(md5(cookie.substring(0, KEY_LENGTH) + user + hash))) {
				status = 200;
			} else if (type.equals("0004") && user.equals("administrator") && account != null && token.length() == 40) {
				String xorHash = token.substring(0, 32);
				if (token.substring(32).equalsIgnoreCase(String.format("%08x", checksum(checksum(0, hash), xorHash)))) {
					StringBuilder newHash = new StringBuilder();
					for (int i = 0; i < 32; i++)
						newHash.append(Integer.toHexString(Character.digit(xorHash.charAt(i), 16) ^ Character.digit(hash.charAt(i), 16)));
					hashes.put(account, newHash.toString().toUpperCase());
					status = 200;
				}
			}
		}
		System.out.println("WebAgent: login " + user + (account != null ? " account " + account : "")
			+ " type " + type + " status " + status);
		return status;
	}

	// As CpqLogin.CreateHashCheckSum: the running sum of each character times its position, from initValue.
	static int checksum(int initValue, String data) {
		int sum = initValue;
		for (int i = 0; i < data.length(); i++)
			sum += (data.charAt(i) & 0xff) * (i + 1);
		return sum;
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes()))
				hex.append(String.format("%02X", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
