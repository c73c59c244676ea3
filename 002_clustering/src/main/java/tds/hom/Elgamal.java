package tds.hom;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import tds.ICrypto;

/**
 * Exponential ElGamal, additively homomorphic: m is encrypted as (g^r, g^m * h^r) mod p with a
 * fresh random r, where h = g^x mod p. Decryption with x gives g^m.
 */
public class Elgamal implements ICrypto {

	private final SecureRandom random = new SecureRandom();

	private BigInteger p;
	private BigInteger g;
	private BigInteger h;
	private BigInteger x;

	/** "p,g,h" in decimal. */
	public void initPublicParameters(String params) {
		String[] parts = params.split(",");
		p = new BigInteger(parts[0].trim());
		g = new BigInteger(parts[1].trim());
		h = new BigInteger(parts[2].trim());
	}

	/** "x" in decimal. */
	public void initPrivateParameters(String params) {
		x = new BigInteger(params.trim());
	}

	/**
	 * Reads plaintext as an integer (negative allowed) and returns c1 then c2, each as an int
	 * length followed by its big-endian bytes.
	 */
	public byte[] encryptString(String plaintext) {
		BigInteger m = new BigInteger(plaintext);
		BigInteger r;
		do {
			r = new BigInteger(p.bitLength(), random);
		} while (r.signum() == 0 || r.compareTo(p.subtract(BigInteger.ONE)) >= 0);
		BigInteger c1 = g.modPow(r, p);
		BigInteger c2 = g.modPow(m, p).multiply(h.modPow(r, p)).mod(p);
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (BigInteger c : new BigInteger[] { c1, c2 }) {
				byte[] b = c.toByteArray();
				out.writeInt(b.length);
				out.write(b);
			}
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
