package tds;

/**
 * Configuration keys of the encryption jobs.
 */
public final class TdsOptions {

	/** true selects homomorphic (ElGamal) encryption, otherwise symmetric encryption is used. */
	public static final String HOM_OPTION = "tds.hom";

	private TdsOptions() {
	}
}
