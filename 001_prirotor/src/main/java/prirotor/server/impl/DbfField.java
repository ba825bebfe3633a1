package prirotor.server.impl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * One field descriptor of a dBase (.dbf) file header, and the readers of the values in a record.
 * Values are stored as ASCII text; blank numbers read as 0 (or null where the reader gives an
 * object).
 */
public final class DbfField implements Serializable
{
	/**
	 * Up to 11 bytes, cut at the first zero byte and trimmed.
	 */
	public String name;
	/** C character, N number, F float, D date, L logical. */
	public byte type;
	public int length;
	public int decimalCount;

	/**
	 * Reads the 32-byte descriptor of the next field.
	 *
	 * @return the field, or null at the end of the descriptors (0x0D)
	 */
	public static DbfField read(DataInputStream input) throws IOException
	{
		final byte first = input.readByte();
		// 0x0D ends the descriptors; only that one byte is consumed then.
		if (first == 0x0D)
			return null;
		final byte[] descriptor = new byte[32];
		descriptor[0] = first;
		input.readFully(descriptor, 1, 31);
		int nameLength = 0;
		while (nameLength < 11 && descriptor[nameLength] != 0)
			nameLength++;
		final DbfField field = new DbfField();
		field.name = new String(descriptor, 0, nameLength, StandardCharsets.ISO_8859_1).trim();
		field.type = descriptor[11];
		// Length and decimal count are single unsigned bytes, 0 to 255.
		field.length = descriptor[16] & 0xFF;
		field.decimalCount = descriptor[17] & 0xFF;
		return field;
	}

	private static String text(byte[] value)
	{
		return new String(value, StandardCharsets.ISO_8859_1).trim();
	}

	public static short parseShort(byte[] value)
	{
		final String s = text(value);
		// Only blank text reads as 0; any other text that is not a number throws
		// NumberFormatException.
		return s.isEmpty() ? 0 : Short.parseShort(s);
	}

	public static int parseInt(byte[] value)
	{
		final String s = text(value);
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	public static long parseLong(byte[] value)
	{
		final String s = text(value);
		return s.isEmpty() ? 0 : Long.parseLong(s);
	}

	/** @return null for a blank or unreadable (*****) value */
	public static Double parseDouble(byte[] value)
	{
		final String s = text(value);
		try {
			// Text that is not a number, such as the ***** of an overflowing value, reads as null
			// instead of throwing.
			return s.isEmpty() ? null : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return null for a blank or unreadable value */
	public static Double parseFloat(byte[] value)
	{
		return parseDouble(value);
	}

	/** @return the date YYYYMMDD as YYYY-MM-DD, null when blank */
	public static String parseDate(byte[] value)
	{
		final String s = text(value);
		// Only "00000000" counts as blank; any other 8 characters are split without checks, so
		// "12345678" gives "1234-56-78".
		if (s.length() != 8 || s.equals("00000000"))
			return null;
		return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8);
	}

	/** @return true for Y or T, false for N or F, null when unknown (? or blank) */
	public static Boolean parseLogical(byte[] value)
	{
		// Only the first character counts, with case ignored, so "yes" reads as true.
		final String s = text(value).toUpperCase();
		if (s.isEmpty())
			return null;
		switch (s.charAt(0)) {
		case 'Y':
		case 'T':
			return Boolean.TRUE;
		case 'N':
		case 'F':
			return Boolean.FALSE;
		default:
			return null;
		}
	}
}
