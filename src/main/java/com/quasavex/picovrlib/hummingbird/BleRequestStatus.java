package com.quasavex.picovrlib.hummingbird;

/**
 * Where a queued GATT request stands; no_such_request tells a waiter that its request is not the
 * current one yet.
 */
enum BleRequestStatus {
    not_queued,
    processing,
    done,
    timeout,
    failed,
    no_such_request
}
