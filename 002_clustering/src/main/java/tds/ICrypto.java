package tds;

/**
 * An encryption scheme that encrypts single values given as text.
 */
public interface ICrypto {

	void initPublicParameters(String params);

	void initPrivateParameters(String params);

	byte[] encryptString(String plaintext);
}
