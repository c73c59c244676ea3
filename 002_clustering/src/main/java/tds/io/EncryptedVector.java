package tds.io;

/**
 * A vector of ciphertexts; an entry never set is empty (null).
 */
public interface EncryptedVector {

	int size();

	byte[] getQuick(int index);

	void setQuick(int index, byte[] ciphertext);
}
