package org.apache.mahout.common.distance.encrypt;

import tds.functions.IVectorFunction;

/**
 * The squared Euclidean measure of encrypted clusters; it keeps the vector crypto it works with.
 */
public class EncryptedSquaredEuclideanDistanceMeasure {

	private final IVectorFunction vectorFunction;

	public EncryptedSquaredEuclideanDistanceMeasure(IVectorFunction vectorFunction) {
		this.vectorFunction = vectorFunction;
	}
}
