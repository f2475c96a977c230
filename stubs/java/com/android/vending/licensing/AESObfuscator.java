/*
 * Stand-in for the Android Market licensing library (com.android.vending.licensing), which
 * cannot be had here: obfuscates values stored on the device with AES (GCM) under a key derived
 * from the salt, the package name and the device id, and refuses (ValidationException) anything
 * it did not make with the same salt, package and device.
 */
package com.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
	private static final int IV_LENGTH = 12;
	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		try {
			PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
			byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			key = new SecretKeySpec(bytes, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("no AES key", e);
		}
	}

	public String obfuscate(String original) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV makes each call give different text for the same value, unlike the
			// library, whose fixed IV gives the same text each time.
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			// A null value throws NullPointerException here; the library returns null.
			byte[] sealed = cipher.doFinal(original.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("cannot obfuscate", e);
		}
	}

	public String unobfuscate(String obfuscated) throws ValidationException {
		try {
			byte[] in = Base64.getDecoder().decode(obfuscated);
			if (in.length <= IV_LENGTH) {
				throw new ValidationException("too short to be obfuscated: " + obfuscated);
			}
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			throw new ValidationException("not obfuscated here: " + e);
		}
	}
}
