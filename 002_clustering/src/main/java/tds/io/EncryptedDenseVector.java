/*
 * Holds a fixed-length array of ciphertext byte arrays. Entries start as null, and setQuick stores
 * the given array by reference.
 */
package tds.io;

/**
 * A fixed-size array of ciphertexts.
 */
public class EncryptedDenseVector implements EncryptedVector {

	private final byte[][] values;

	public EncryptedDenseVector(int size) {
		values = new byte[size][];
	}

	public int size() {
		return values.length;
	}

	public byte[] getQuick(int index) {
		return values[index];
	}

	public void setQuick(int index, byte[] ciphertext) {
		values[index] = ciphertext;
	}
}
