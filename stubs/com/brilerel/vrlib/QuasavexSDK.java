// Stand-in for the native VR runtime's config: GetIntConfig(key) returns the int Java system
// property GetIntConfig.<key>, 0 when it is unset.
package com.brilerel.vrlib;

public class QuasavexSDK {
    public static int GetIntConfig(int key) {
        return Integer.getInteger("GetIntConfig." + key, 0);
    }
}
