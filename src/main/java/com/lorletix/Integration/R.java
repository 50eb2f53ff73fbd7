package com.lorletix.Integration;

/**
 * Wrapper class for the resources.
 */
public final class R {

    public static final class string {
        public static final int lib_name = 0x7f040001;
    }
}
