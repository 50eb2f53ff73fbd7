package com.quasavex.picovrlib.hummingbird;

/**
 * Splits 16-bit values into bytes and joins them again, low byte first on the air.
 */
final class Conversion {
    static byte loUint16(long value) {
        return (byte) (value & 0xff);
    }

    static byte hiUint16(long value) {
        return (byte) ((value >> 8) & 0xff);
    }

    /**
     * Unsigned: 0x01 and 0xFF give 0x01FF.
     */
    static int buildUint16(byte hi, byte lo) {
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }
}
