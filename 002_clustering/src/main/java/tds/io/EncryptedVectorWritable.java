/*
 * Serializes an EncryptedDenseVector as a length-prefixed sequence of length-prefixed byte arrays.
 */
package tds.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * Writes the size, then each entry as an int length and its bytes (-1 for an empty entry).
 */
public class EncryptedVectorWritable implements Writable {

	private EncryptedDenseVector vector;

	public EncryptedVectorWritable() {
	}

	public EncryptedVectorWritable(EncryptedDenseVector vector) {
		this.vector = vector;
	}

	public EncryptedDenseVector get() {
		return vector;
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(vector.size());
		for (int i = 0; i < vector.size(); i++) {
			byte[] ct = vector.getQuick(i);
			// -1 marks a null entry, which differs from a zero-length ciphertext; length 0
			// round-trips as an empty array, not null.
			out.writeInt(ct == null ? -1 : ct.length);
			if (ct != null) {
				out.write(ct);
			}
		}
	}

	public void readFields(DataInput in) throws IOException {
		// A fresh vector is built here, and entries written as -1 are never set, so they stay
		// null.
		vector = new EncryptedDenseVector(in.readInt());
		for (int i = 0; i < vector.size(); i++) {
			int length = in.readInt();
			if (length >= 0) {
				byte[] ct = new byte[length];
				// readFully throws EOFException if the stream holds fewer bytes than the recorded
				// length.
				in.readFully(ct);
				vector.setQuick(i, ct);
			}
		}
	}
}
