package tds.hom.vector;

import tds.functions.IVectorFunction;

/**
 * The vector crypto of homomorphic mode; it keeps the key material of its schemes.
 */
public class HOMVector implements IVectorFunction {

	private final String paillierPub;
	private final String paillierPriv;
	private final String elgamalPub;
	private final String elgamalPriv;
	private final String opeParams;
	private final int nSamples;

	public HOMVector(String paillierPub, String paillierPriv, String elgamalPub, String elgamalPriv,
			String opeParams, int nSamples) {
		this.paillierPub = paillierPub;
		this.paillierPriv = paillierPriv;
		this.elgamalPub = elgamalPub;
		this.elgamalPriv = elgamalPriv;
		this.opeParams = opeParams;
		this.nSamples = nSamples;
	}
}
