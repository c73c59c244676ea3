/*
 * Holds a k-means cluster whose centre is a vector of ciphertexts, together with its id, distance
 * measure and vector crypto. Only the id and centre are serialized. After readFields, the measure
 * and vectorFunction stay as the instance had them, which is null for the no-argument constructor.
 */
package org.apache.mahout.clustering.kmeans.encrypt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.mahout.common.distance.encrypt.EncryptedSquaredEuclideanDistanceMeasure;

import tds.functions.IVectorFunction;
import tds.io.EncryptedDenseVector;
import tds.io.EncryptedVectorWritable;

/**
 * A k-means cluster with an encrypted centre. Written as the id, then the centre as
 * EncryptedVectorWritable writes it.
 */
public class EncryptedKluster implements Writable {

	private EncryptedDenseVector center;
	private int id;
	private EncryptedSquaredEuclideanDistanceMeasure measure;
	private IVectorFunction vectorFunction;

	/**
	 * Hadoop creates instances through this constructor when reading, then fills them with
	 * readFields.
	 */
	public EncryptedKluster() {
	}

	public EncryptedKluster(EncryptedDenseVector center, int id, EncryptedSquaredEuclideanDistanceMeasure measure,
			IVectorFunction vectorFunction) {
		this.center = center;
		this.id = id;
		this.measure = measure;
		this.vectorFunction = vectorFunction;
	}

	public int getId() {
		return id;
	}

	public EncryptedDenseVector getCenter() {
		return center;
	}

	public void write(DataOutput out) throws IOException {
		// The id comes first; readFields must read in exactly this order.
		out.writeInt(id);
		new EncryptedVectorWritable(center).write(out);
	}

	public void readFields(DataInput in) throws IOException {
		id = in.readInt();
		EncryptedVectorWritable centerWritable = new EncryptedVectorWritable();
		centerWritable.readFields(in);
		// This replaces the centre object, so a reused instance never shares a vector with an
		// earlier record.
		center = centerWritable.get();
	}
}
