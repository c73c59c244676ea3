package tds.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import tds.ICrypto;

/**
 * Randomized symmetric encryption: AES/CBC/PKCS5Padding under a fresh random IV, so two
 * encryptions of one value differ.
 */
public class Rand implements ICrypto {

	private final SecureRandom random = new SecureRandom();

	private SecretKeySpec key;

	/** There are no public parameters. */
	public void initPublicParameters(String params) {
	}

	/** The AES key in hex: 16, 24 or 32 bytes. */
	public void initPrivateParameters(String params) {
		try {
			key = new SecretKeySpec(Hex.decodeHex(params.toCharArray()), "AES");
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Returns the 16-byte IV followed by the ciphertext of the UTF-8 text. */
	public byte[] encryptString(String plaintext) {
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + ct.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(ct, 0, out, iv.length, ct.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
