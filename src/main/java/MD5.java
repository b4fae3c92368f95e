/*
 * Wraps a JDK MessageDigest for MD5: feed bytes with update, then digest returns the hash and
 * resets it.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	MessageDigest digest;

	public MD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public void update(byte data[]) {
		digest.update(data);
	}

	public byte[] digest() {
		return digest.digest();
	}
}
