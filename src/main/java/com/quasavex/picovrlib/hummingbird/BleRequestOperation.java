package com.quasavex.picovrlib.hummingbird;

/**
 * Kinds of queued GATT request: a plain write, and the blocking read, write and notify setting.
 */
enum BleRequestOperation {
    wr,
    rdBlocking,
    wrBlocking,
    nsBlocking
}
