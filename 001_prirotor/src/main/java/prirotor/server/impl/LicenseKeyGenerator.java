package prirotor.server.impl;

import java.util.Random;

/**
 * This class creates new licence keys.
 *
 */
public final class LicenseKeyGenerator
{
    private final MessageEncryptor codec;

    private LicenseKeyGenerator (final MessageEncryptor codec)
        { this.codec = codec; }

    /**
     * Create a LicenseKeyGenerator for the given key parameters.
     *
     * @param customerNumber            the customer number to use for this key.
     * @param customerType              the type of client.
     * @param expiresDate               the expiry date for this licence, ms
     *                                  from epoch.
     */
    public static LicenseKeyGenerator create (final int customerNumber,
      final int customerType, final long expiresDate) throws Exception
    {
        // Twelve bytes must match the offsets LicenseKey reads: 0 random, 1-4 expiry, 5-8
        // customer, 9 zero, 10 type, 11 'y'.
        final MessageEncryptor codec = new MessageEncryptor(12);

        // Start with a random byte.
        codec.buffer[0] = (byte)(new Random().nextInt());

        // Expiry date rounded to units of 65535 ms, then customer number and
        // type.
        codec.writeInt(1, (int)((Math.min(expiresDate, 3276749934465L) +
            32767L)/ (65535L)));
        codec.writeInt(5, customerNumber);
        codec.buffer[10] = (byte)customerType;

        // Constant marker bytes.
        codec.buffer[9] = (byte)0;
        // LicenseKey.isValid rejects any key without this marker.
        codec.buffer[11] = (byte)'y';

        return new LicenseKeyGenerator(codec);
    }

    /**
     * Generate the key string for this licence key generator.
     *
     * @return the key.
     */
    public final String encode (final byte[] codec, final boolean keyArg)
      throws Exception
        { return (keyArg ? "S" : "U") + encodeBytes(codec); }

    // Encode a bytes into text.
    private String encodeBytes (final byte[] codec)
      throws Exception
    {
        try
        {
            return this.codec.encrypt(codec);
        }
        catch (final Exception ex)
        {
            throw new Exception("Bad database key");
        }
    }
}
