package prirotor.server.impl;

import java.util.Date;

/**
 * The License class represents a license key, providing readonly access to
 * the expiration date, customer number and customer type of the key.
 *
 */
public final class LicenseKey
{

    /**
     * The encrypted data we decode.
     */
    private final MessageDecryptor keyData;

    private LicenseKey (final MessageDecryptor keyData)
        { this.keyData = keyData; }

    private static final byte[] emptyData = new byte[] {0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Builds a key from zero bytes. The marker check in isValid expects 'y' at byte 11, so no
     * result about validity should be assumed here.
     */
    public static LicenseKey empty()
        { return new LicenseKey(new MessageDecryptor(emptyData)); }

    /**
     * Create a Licence object for the given string license by decoding it
     * with the given key.
     *
     * @param key                        the encrypted key to decode
     * @param codecKey                   the key used for decoding
     * @throws Exception when anything is wrong with the data or format.
     */
    public static LicenseKey parse (final String key, final byte[] codecKey)
      throws Exception
        { return new LicenseKey(new MessageDecryptor(key, codecKey)); }

    /**
     * Return whether the key provided by the user is valid or not.
     *
     * @return true if the key is valid
     */
    public final boolean isValid()
    {
        // Layout read here: an int at offset 1 holds the expiry in 65535 ms units, an int at
        // offset 5 the customer number, byte 10 the type and byte 11 the 'y' marker.
        final int expires = this.keyData.readInt(1);
        final int cust = this.keyData.readInt(5);
        // The customer number must be below 65536*128 = 8388608. The expiry must lie in
        // 0..50000000 units, which is about 3.28e12 ms.
        if (this.keyData.data[11] != 'y' ||
            expires < 0 || expires > 50000000 ||
            cust < 0 || cust >= 65536 * 128)
            return false;
        return true;
    }

    /**
     * Get the expiration date of this key in units of 65535 milliseconds
     * from the UNIX epoch.
     *
     * @return expiry date
     */
    public final long getExpiration()
        { return this.keyData.readInt(1); }

    /**
     * Get the customer number for the entity to which this key belongs.
     *
     * @return customer number for this key
     */
    public final int getCustomerNumber()
        { return this.keyData.readInt(5); }

    /**
     * Get the customer type for this key as a value.
     */
    public final byte getCustomerType()
        { return this.keyData.data[10]; }

    /**
     * Convert this licence key to a human-readable string.
     *
     * @return human-readable form of this licence key.
     */
    @Override
    public final String toString()
    {
        // Units are turned back into milliseconds; for example, 20000000 units × 65535 is
        // 1310700000000 ms.
        return "expiration: " + new Date(this.getExpiration() * 65535L) +
          ", customer number: " + this.getCustomerNumber() +
          ", customer type: " + switch (this.getCustomerType()) {
          case 0 -> "uninitialized";
          case 1 -> "standard";
          case 2 -> "evaluation";
          case 3 -> "demo";
          default -> "<unknown>";
        };
    }
}
