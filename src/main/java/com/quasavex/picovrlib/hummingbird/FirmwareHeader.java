package com.quasavex.picovrlib.hummingbird;

/**
 * Header of a firmware image: version code (its lowest bit picks image type 'a' or 'b'), data
 * length in 4-byte units, and the four signature bytes.
 */
final class FirmwareHeader {
    int mVersionCode;
    int mDataLength;
    Character mType;
    byte[] mSignature = new byte[4];
}
