package com.fenvilia.printer.builder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

/**
 * Decrypts card track data that the reader encrypts with triple DES (ECB, whole 8-byte blocks)
 * under the key it shares with this class.
 */
public final class TripleDes {

	private static final byte[] KEY = {
			0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF,
			(byte) 0xFE, (byte) 0xDC, (byte) 0xBA, (byte) 0x98, 0x76, 0x54, 0x32, 0x10,
			0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};

	private TripleDes() {
	}

	@SneakyThrows
	public static byte[] decrypt(byte[] data) {
		final Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DESede"));
		return cipher.doFinal(data);
	}
}
