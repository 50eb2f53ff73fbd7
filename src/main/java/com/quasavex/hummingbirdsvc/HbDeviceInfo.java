/*
 * Holds one scanned controller's name, MAC and RSSI, with a running sum and count of readings so
 * that repeated sightings of the same MAC are averaged into deviceRssi by updateExistDeviceRssi.
 */
package com.quasavex.hummingbirdsvc;

import android.util.Log;

public class HbDeviceInfo {

    private String logTag = "HbDeviceInfo";

    private String deviceName;
    private int sumDeviceRssi;
    private String deviceMacAddress;
    private int deviceRssi;
    private int scanCount;

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceRssi() {
        return deviceRssi;
    }

    public int getScanCount() {
        return scanCount;
    }

    public int getSumDeviceRssi() {
        return sumDeviceRssi;
    }

    public void setDeviceMacAddress(String mac) {
        deviceMacAddress = mac;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public void setDeviceRssi(int rssi) {
        deviceRssi = rssi;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    public void setSumDeviceRssi(int sumDeviceRssi) {
        this.sumDeviceRssi = sumDeviceRssi;
    }

    /**
     * Adds another reading for the same MAC and recomputes the average with integer division,
     * which truncates toward zero: -60 then -71 gives sum -131 over 2, so -65. The caller must
     * seed scanCount and sumDeviceRssi first, as addToDeviceList does; a different MAC is only
     * logged.
     */
    public void updateExistDeviceRssi(HbDeviceInfo device) {
        if (device.getDeviceMacAddress().equals(this.deviceMacAddress)) {
            scanCount++;
            sumDeviceRssi = sumDeviceRssi + device.getDeviceRssi();
            if (scanCount != 0) {
                deviceRssi = sumDeviceRssi / scanCount;
            }
        } else {
            Log.w(logTag, "Not the same MAC address.");
        }
    }
}
