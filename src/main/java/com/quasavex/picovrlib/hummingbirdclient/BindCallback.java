/*
 * Callback pair that reports bind and unbind success to a listener.
 */
package com.quasavex.picovrlib.hummingbirdclient;

public interface BindCallback {

    void bindSuccess();

    void unbindSuccess();
}
