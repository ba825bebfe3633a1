/*
 * Decodes config.ini passwords: after skipping five characters, each pair of hex digits is XORed
 * with the next character of the repeating key, and the result must end in 13, which is removed.
 * With key HOST, hex 2B gives 43 XOR 72 = 99, 'c'.
 */
package prirotor.app;

import org.eclipse.jdt.annotation.NonNull;

public final class PasswordDecryptor
{
	public static @NonNull String decrypt(final @NonNull String encryptedPass, final @NonNull String decryptKey) throws Exception
	{
		if (!encryptedPass.startsWith(""))
		{
			return encryptedPass;
		}
		
		String enc = encryptedPass.substring(5);
		String key = decryptKey;
		
		// hex-decode each byte and XOR it with the repeating key
		@SuppressWarnings("null")
		@NonNull String decrypted = "";
		for (int i = 0; i < enc.length(); i += 2) 
		{
			final int v = Integer.parseInt(enc.substring(i, i + 2), 16);
			decrypted += Character.toString((char) (v ^ key.charAt((i/2) % key.length())));
		}

		if (decrypted.endsWith("13"))
		{
			decrypted = decrypted.substring(0, decrypted.length()-2);
		}
		else
		{
			throw new Exception("Could not decrypt key, was it encrypted on another machine?");
		}
		return decrypted;
	}
}
