package com.weldario.mark.common.security;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/NoPadding for the encrypted ".sec" copies of mails (MailManager). The callers pass the
 * text bytes as they are and keep the result in a String, so encrypt pads the data with zero
 * bytes to whole 16-byte blocks and returns the cipher text Base64-encoded (ASCII bytes), and
 * desEncrypt takes those Base64 bytes, decrypts them and drops the trailing zero bytes. The key is
 * used as given (16, 24 or 32 bytes); the IV has 16 bytes.
 */
public class NoPaddingAES {

	private static final String TRANSFORMATION = "AES/CBC/NoPadding";

	public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		int blockSize = cipher.getBlockSize();
		int length = data.length;
		// Pads up to the next whole block: 20 bytes become 32, 16 stay 16, and empty input stays
		// empty.
		if (length % blockSize != 0) {
			length += blockSize - length % blockSize;
		}
		// copyOf fills the added bytes with zeros.
		byte[] plain = Arrays.copyOf(data, length);

		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return Base64.encode(cipher.doFinal(plain), Base64.NO_WRAP);
	}

	public static byte[] desEncrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		// DEFAULT decoding also accepts the NO_WRAP output of encrypt. Input whose decoded length
		// is not a multiple of 16 makes doFinal throw.
		byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));

		int length = plain.length;
		// Text whose own bytes end in zeros comes back without them.
		while (length > 0 && plain[length - 1] == 0) {
			length--;
		}
		return Arrays.copyOf(plain, length);
	}
}
