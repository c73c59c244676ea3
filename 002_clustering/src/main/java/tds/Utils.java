package tds;

import org.apache.hadoop.conf.Configuration;

/**
 * Reads the key material of the encryption schemes from the job configuration.
 */
public final class Utils {

	private Utils() {
	}

	/** ElGamal public parameters "p,g,h". */
	public static String getElgamalPub(Configuration conf) {
		return conf.get("tds.elgamal.pub");
	}

	/** ElGamal private key "x". */
	public static String getElgamalPriv(Configuration conf) {
		return conf.get("tds.elgamal.priv");
	}

	public static String getPaillierPub(Configuration conf) {
		return conf.get("tds.paillier.pub");
	}

	public static String getPaillierPriv(Configuration conf) {
		return conf.get("tds.paillier.priv");
	}

	public static String getOpeParams(Configuration conf) {
		return conf.get("tds.ope.params");
	}

	/** Symmetric AES key in hex. */
	public static String getSymParams(Configuration conf) {
		return conf.get("tds.sym.key");
	}
}
