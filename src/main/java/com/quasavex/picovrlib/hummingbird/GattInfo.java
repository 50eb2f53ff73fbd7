package com.quasavex.picovrlib.hummingbird;

import java.util.UUID;

/**
 * UUIDs of the over-the-air update (OAD) service with its identify and block characteristics, and
 * the standard client characteristic configuration descriptor.
 */
final class GattInfo {
    static final UUID UUID_OTA_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    static final UUID UUID_IDENTFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    static final UUID UUID_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
