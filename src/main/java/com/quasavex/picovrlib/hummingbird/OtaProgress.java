package com.quasavex.picovrlib.hummingbird;

/**
 * Progress of the first controller type's update: bytes and blocks sent, blocks in the image, and
 * milliseconds since it started.
 */
final class OtaProgress {
    long byteOffset;
    long blockIndex;
    short blockCount;
    int elapsedMs;
}
