/*
 * Recovers the payload that MessageEncryptor produces and reads fields from it. The string is
 * decoded to bytes, then decrypted with AES-CBC under the caller's key and the same fixed IV. The
 * result is split into a leading four-byte big-endian CRC32 and the payload, which is kept only
 * when the CRC matches. readInt and readText then read from data by byte offset.
 */
package prirotor.server.impl;

import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts AES messages that carry a CRC32 checksum prefix.
 * 
 */
public final class MessageDecryptor {

	public final byte[]	data;

	public MessageDecryptor(final String encryptedMessage, final byte[] key) throws Exception {
		data = decrypt(encryptedMessage, key);
	}

	public MessageDecryptor(final byte[] messageData) {
		this.data = messageData.clone();
	}

	/**
	 * Big-endian: bytes 00 00 01 2C give 300. Each mask drops the sign extension of its byte, and
	 * index+3 must lie within data.
	 */
	public int readInt(final int index) {
		return ((data[index]) << 24 & 0xff000000) | ((data[index + 1]) << 16 & 0x00ff0000)
				| ((data[index + 2]) << 8 & 0x0000ff00) | ((data[index + 3]) & 0x000000ff);
	}

	public String readText(final int start, final int end) {
		// Takes every byte after the first 12 and widens each one to a char in the range 0–255.
		final char[] text = new char[data.length - 12];
		for (int i = 0; i < text.length; i++)
			text[i] = (char) (((char) data[i + 12]) & 0xff);

		return new String(text);
	}

	private static byte[] decrypt(final String encryptedMessage, final byte[] key) throws Exception {
		try {
			byte[] encoded = AuthEncoder.getInstance().decode(encryptedMessage);

			byte[] prefix = new byte[] { 0x11, 0x42, 0x52, 0x01, 0x65, (byte) 0xAA, 0x45, 0x39, 0x77, 0x1A, 0x7C,
					(byte) 0xCE, (byte) 0xFE, 0x23, 0x5D, (byte) 0xDF };
			IvParameterSpec instance = new IvParameterSpec(prefix);

			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, instance);
			byte[] message = cipher.doFinal(encoded);

			byte[] checksum = crc32Bytes(new byte[] { 1, 2 });
			byte[] checksum2 = new byte[4];
			// A decrypted message shorter than four bytes makes this length negative and throws,
			// and the catch below rewraps that failure.
			final byte[] message2 = new byte[message.length - 4];
			System.arraycopy(message, 0, checksum2, 0, 4);
			System.arraycopy(message, 4, message2, 0, message.length - 4);
			checksum = crc32Bytes(message2);

			if (!Arrays.equals(checksum, checksum2))
				throw new Exception("Checksum error while decrypting message.");

			return message2;

		} catch (Exception e) {
			throw new Exception("Error while decrypting message. " + e.getMessage());
		}
	}

	static byte[] crc32Bytes(final byte[] data) {
		CRC32 crc32 = new CRC32();
		crc32.update(data);

		final Long finalCrc = Long.valueOf(crc32.getValue());
		// The CRC fits in 32 bits, so Long.hashCode, which XORs the high and low halves, yields
		// exactly the low 32 bits; these are then stored big-endian.
		final int value = finalCrc.hashCode();
		final byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >> 24);
		bytes[1] = (byte) (value >> 16 & 0xFF);
		bytes[2] = (byte) (value >> 8 & 0xFF);
		bytes[3] = (byte) (value & 0xFF);

		return bytes;
	}
}
