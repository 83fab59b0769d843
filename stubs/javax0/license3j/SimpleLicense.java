/*
 * Stand-in for javax0.license3j.SimpleLicense, which no released license3j contains.
 * Written from its only caller, admin/LicenseHandler: a code is accepted only when it equals the
 * SHA-256 digest (upper-case hex) of the licensed value followed by the secret. It has no member
 * that makes a code.
 */
package javax0.license3j;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class SimpleLicense {
	private final String secret;
	private final byte[] digest;

	private SimpleLicense(String secret, byte[] digest) {
		this.secret = secret;
		this.digest = digest;
	}

	public static SimpleLicense withSecret(String secret) {
		return new SimpleLicense(secret, null);
	}

	public SimpleLicense forValue(String value) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(value.getBytes(StandardCharsets.UTF_8));
		md.update(secret.getBytes(StandardCharsets.UTF_8));
		return new SimpleLicense(secret, md.digest());
	}

	public boolean isOK(String code) {
		if (digest == null || code == null)
			return false;
		byte[] given;
		try {
			given = HexFormat.of().parseHex(code);
		} catch (IllegalArgumentException e) {
			return false;
		}
		return MessageDigest.isEqual(digest, given);
	}
}
