/*
 * Turns a fixed-size buffer into the string that MessageDecryptor accepts. A big-endian CRC32 of
 * the whole buffer is placed in front, the result is encrypted with AES-CBC and PKCS5 padding
 * under the caller's key and a shared fixed IV, and the output is encoded through AuthEncoder.
 */
package prirotor.server.impl;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a message buffer with AES after prefixing a CRC32 checksum.
 * 
 */
public final class MessageEncryptor {

	public final byte[]	buffer;

	public MessageEncryptor(final int size) {
		buffer = new byte[size];
	}

	/**
	 * Big-endian, matching MessageDecryptor.readInt; writing 300 stores 00 00 01 2C.
	 */
	public void writeInt(final int index, final int value) {
		buffer[index] = (byte) (value >>> 24);
		buffer[index + 1] = (byte) (value >>> 16);
		buffer[index + 2] = (byte) (value >>> 8);
		buffer[index + 3] = (byte) value;
	}

	/**
	 * Keeps only the low byte of each char, so characters above 255 lose data.
	 */
	public void writeString(final int offset, final String value) {
		for (int i = 0; i < value.length(); i++)
			buffer[i + offset] = (byte) value.charAt(i);
	}

	public String encrypt(final byte[] key) throws Exception {
		byte[] unencrypted = buffer;

		byte[] prefix = new byte[] { 0x11, 0x42, 0x52, 0x01, 0x65, (byte) 0xAA, 0x45, 0x39, 0x77, 0x1A, 0x7C,
				(byte) 0xCE, (byte) 0xFE, 0x23, 0x5D, (byte) 0xDF };
		IvParameterSpec instance = new IvParameterSpec(prefix);
		SecretKeySpec skeyspec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, skeyspec, instance);

		// The checksum covers all of buffer, so any write must happen before encrypt is called.
		byte[] checksum = MessageDecryptor.crc32Bytes(unencrypted);

		byte[] message = new byte[unencrypted.length + 4];
		System.arraycopy(checksum, 0, message, 0, 4);
		System.arraycopy(unencrypted, 0, message, 4, unencrypted.length);

		byte[] message_a = cipher.doFinal(message);
		String ciphertext = AuthEncoder.getInstance().encode(message_a);

		return ciphertext;
	}

}
