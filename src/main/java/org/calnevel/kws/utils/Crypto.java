package org.calnevel.kws.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Crypto utility
 * 
 */
public class Crypto {
	public static final String MD5 = "MD5";
	public static final String SHA = "SHA";

	/**
	 * Returns the digest as lowercase hex; a bad algorithm name or encoding is only printed, and
	 * md then stays null.
	 */
	public static String digest(String algo, String val) {
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance(algo);

		}catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		md.reset();

		try {
			md.update(val.getBytes("UTF-8"));
		}catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] digest = md.digest();
		// Signum 1 reads the bytes as positive, so no minus sign; leading zero bytes are dropped,
		// hence the padding to two hex digits per digest byte.
		BigInteger bigInt = new BigInteger(1, digest);
		String hashtext = bigInt.toString(16);
		// Now we need to zero pad it if you actually want the full length.
		while(hashtext.length() < digest.length * 2) {
			hashtext = "0" + hashtext;
		}

		return hashtext;
	}
}
