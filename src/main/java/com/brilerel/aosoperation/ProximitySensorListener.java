package com.brilerel.aosoperation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Copies the first value of each proximity-sensor event into SysActivity.proximityValue, and
 * getPsensorState returns that value when config 33 is not 1. Events from other sensor types are
 * ignored.
 */
final class ProximitySensorListener implements SensorEventListener {

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public final void onSensorChanged(SensorEvent sensorevent) {
        switch (sensorevent.sensor.getType()) {
            case Sensor.TYPE_PROXIMITY:
                // The float reading is truncated toward zero, so 5.0 becomes 5 and 0.8 becomes 0.
                SysActivity.proximityValue = (int) sensorevent.values[0];
                break;
        }
    }
}
