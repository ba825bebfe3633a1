package prirotor.server.impl;

/**
 * Small integer helpers.
 */
final class BitMath {

    private BitMath() {
    }

    /**
     * Returns a size in KiB limited so that shifting it left by 10 (to bytes) does not overflow;
     * negative sizes give 0.
     */
    static int scale(int kib) {
        if (kib < 0)
            return 0;
        // Integer.MAX_VALUE >> 10 is 2097151 KiB; times 1024 that is 2147482624 bytes, still below
        // 2^31.
        return Math.min(kib, Integer.MAX_VALUE >> 10);
    }
}
