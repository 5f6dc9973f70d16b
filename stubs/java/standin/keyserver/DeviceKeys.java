package standin.keyserver;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the key material of the vendor's devices: the key every device and radio module carries from the
 * factory and the key server knows (derived here from the SGTIN), the cipher (AES in counter mode, the nonce as
 * counter start) and the 4-byte MIC (truncated HMAC-SHA256) with which the radio module, the key server and a
 * joining device protect the network key. Used by {@link KeyServer} and the radio module stand-in.
 */
public final class DeviceKeys {

	private DeviceKeys() {
	}

	/**
	 * @return the 16-byte key of the device or radio module with this SGTIN
	 */
	public static byte[] key(byte[] sgtin) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest(("device key " + ByteArrayUtils.getHexString(sgtin)).getBytes(StandardCharsets.US_ASCII));
			return Arrays.copyOf(hash, 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts or decrypts (the same in counter mode).
	 */
	public static byte[] crypt(byte[] key, byte[] nonce, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(nonce, 16)));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the 4-byte MIC of the parts under the key
	 */
	public static byte[] mic(byte[] key, byte[]... parts) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			for (byte[] part : parts) {
				mac.update(part);
			}
			return Arrays.copyOf(mac.doFinal(), 4);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
