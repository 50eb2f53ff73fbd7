/*
 * Runs a started Android service that keeps a Bluetooth LE controller connected, with
 * onStartCommand choosing an action from the intent's extras: AutoStart (or a null intent) binds
 * hbConnection to the controller service, AddDevice feeds one scan result into
 * mScannedHbDeviceList, StartScan starts or stops scanning and may connect a MAC, and AutoConnect
 * hands a timed scan to AutoConnectThread. Scan results merge by MAC with an averaged RSSI, and
 * autoConnectHbController picks a device from that list by last-connected MAC, then factory MAC,
 * then a lone strong device. Every controller call goes through hbService and is skipped with a
 * log message, or a -1 result, while it is null. gotoSleep and wakeUp pair up through the static
 * reconnectAfterSleep flag, and static flags in OnBootReceiver are set here to steer how it routes
 * later scan broadcasts.
 */
package com.quasavex.hummingbirdsvc;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AutoConnectService extends Service {

    // Status of auto connect process
    public static final int STATE_SCAN_STOPED = 0;
    /**
     * Scan and connection states share one numbering, so STATE_SCANING and STATE_CONNECTING are
     * both 1 and the stopped and disconnected states are both 0; gotoSleep compares hbService's
     * getScanState and getConnectionState results with these.
     */
    public static final int STATE_SCANING = 1;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 2;
    // Auto connect result, the values of HbStatusCb's AUTO_CONNECT_*
    public static final int STATE_NO_DEV_SCANNED = 0;
    public static final int STATE_CONNECTED_ONE_AVAILABLE_DEV = 1;
    public static final int STATE_MULTIPLE_DEV_SCANNED = 2;
    public static final int STATE_CONNECTED_LAST_DEVICE = 3;
    public static final int STATE_CONNECTED_FACTORY_MAC = 4;
    public static final String TAG = "AutoConnectService";
    /**
     * Intent action used with setPackage(HB_SERVICE_PACKAGE_NAME) in onStartCommand to bind the
     * external controller service when it is installed.
     */
    public static final String ACTION_HB_SERVICE = "com.quasavex.picovrlib.hummingbird.HummingBirdAIDLService";
    // Broadcast notify connection state
    public static final String ACTION_HB_NOTIFY_AUTO_CONNECT_STATE = "com.quasavex.hummingbird.notifyAutoConnectState";
    public static final String FACTORY_TEST_RUNNING = "1";
    public static final String FACTORY_TEST_NOT_RUNNING = "0";
    public static final String HB_SERVICE_PACKAGE_NAME = "com.quasavex.hummingbirdsvc";
    public static final String BT_SCAN_LIST_APP_PACKAGE_NAME = "com.quasavex.recenter";
    public static final String HB_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.hummingbird.HummingBirdControllerService";
    public static final String BT_SCAN_LIST_APP_CLASS_NAME = BT_SCAN_LIST_APP_PACKAGE_NAME + ".UnityActivity";
    public static final int GO_TO_SLEEP = 0;

    /**
     * Set by gotoSleep when the controller was connected or scanning, then read and cleared by
     * wakeUp; it is static, so every instance in the process shares it.
     */
    private static boolean reconnectAfterSleep = false;
    private static boolean disconnectedByUser = false;
    static int hbState;
    static boolean autoConnectOnBootFlag = true;

    static int noValue = -1;
    static int sequenceOne = 1;
    static int sequenceTwo = 2;
    static int sequenceThree = 3;
    static int sequenceFour = 4;

    private static int unusedCounter = 0;
    /**
     * Scan results for the current auto-connect run, one entry per MAC; filled through
     * addToDeviceList from AddDevice intents and cleared at the start of each
     * autoConnectHbController call.
     */
    public List<HbDeviceInfo> mScannedHbDeviceList = new ArrayList<HbDeviceInfo>();

    HummingBirdAIDLService hbService;
    /**
     * How long the no-argument autoConnectHbController blocks between starting and stopping the
     * scan: 15000 ms, i.e. 15 s. The two-argument overload takes its own duration parameter
     * instead.
     */
    private int scanDurationMs = 15000;
    /**
     * Reloaded from the HbServiceData preferences on each no-argument auto-connect run, where a
     * missing value becomes "NA" and then matches no scanned MAC.
     */
    String connectedMac = "NA:NA:NA:NA:NA:NA";
    String factoryDefaultMac = "NA:NA:NA:NA:NA:NA";
    int strongRssiThreshold = -50;
    /**
     * A single scanned device is connected only if its averaged RSSI is above this value: -60 dBm
     * qualifies, -65 or -70 does not.
     */
    int minConnectRssi = -65;

    /**
     * Context used for binding and unbinding the controller service; it is the service itself.
     */
    private Context appContext = this;
    /**
     * Created in onCreate as a SleepHandler given this service; onDestroy drops its pending
     * callbacks and messages.
     */
    Handler handler = null;

    //-------------------------------------------------------------------------
    // Receiver for screen on and off broadcast
    //-------------------------------------------------------------------------
    private BroadcastReceiver mScreenReceiver = new ScreenStateReceiver(this);

    private ServiceConnection hbConnection = new HbServiceConnection(this);
    /**
     * Set right after bindService is called in onStartCommand so onDestroy unbinds hbConnection
     * once and then clears it.
     */
    private boolean hbBound = false;

    /**
     * Merges one scan result into mScannedHbDeviceList and returns 0, or returns -1 without change
     * when the list or device is null or the RSSI is not negative. A new MAC starts with scanCount
     * 1 and its RSSI as the sum; a known MAC is averaged in, so readings -60 then -70 leave one
     * entry at -65.
     */
    public int addToDeviceList(HbDeviceInfo hbDevice) {

        if (mScannedHbDeviceList == null) {
            return -1;
        }

        // Real RSSI readings are negative; 0 is also what onStartCommand passes when the
        // DeviceRssi extra is missing, so such results are dropped.
        if (hbDevice == null || hbDevice.getDeviceRssi() >= 0) {
            return -1;
        }

        // when no data, add directly
        if (-1 == isContained(hbDevice, mScannedHbDeviceList)) {
            hbDevice.setScanCount(1);
            hbDevice.setSumDeviceRssi(hbDevice.getDeviceRssi());
            Log.d(TAG, "   Add device: MAC=" + hbDevice.getDeviceMacAddress() + ", RSSI=" + hbDevice.getDeviceRssi());
            mScannedHbDeviceList.add(hbDevice);
        } else {
            // The lookup is repeated here to get the index of the entry to update.
            int index = isContained(hbDevice, mScannedHbDeviceList);
            mScannedHbDeviceList.get(index).updateExistDeviceRssi(hbDevice);
            Log.d(TAG, "Update device: MAC=" +
                    mScannedHbDeviceList.get(index).getDeviceMacAddress() +
                    ", RSSI=" + mScannedHbDeviceList.get(index).getDeviceRssi());
        }
        return 0;
    }

    /**
     * Automatically connect to the scanned HB controller. Connect strategy:
     * 1, If the last connected MAC was scanned, connect to that one. 2, Otherwise, if the factory default MAC was scanned,
     * connect to that one. 3, Otherwise, if the list contains only one MAC with an RSSI above the minimum, connect to that one.
     * 4, Else do nothing.
     *
     * @return -1: no device was connected automatically 0: successfully kicked off connect process.
     */
    public int autoConnectHbController() {
        int connectResult = -1;

        if (mScannedHbDeviceList == null) {
            Log.d(TAG, "Device List is null");
            mScannedHbDeviceList = new ArrayList();
        }

        // Emptied before scanning so only devices reported through addToDeviceList during this run
        // are considered.
        mScannedHbDeviceList.clear();

        SharedPreferences hbServiceData = getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);
        connectedMac = hbServiceData.getString("ConnectedMacAddress", "NA");

        if (hbService != null) {
            try {
                // Start scan
                OnBootReceiver.connectSharedDevice = false;
                hbService.scanBleDevice(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            connectResult = -1;
            Log.d(TAG, "HbService is null");
            return connectResult;
        }

        // Wait for scan timeout
        SystemClock.sleep(scanDurationMs);
        try {
            hbService.scanBleDevice(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        String connectToDevice = null;
        String factoryDefaultDevice = null;
        // Scanned MACs are unique in the list, so each kind matches at most once; a MAC equal to
        // both connectedMac and factoryDefaultMac counts only as last-connected.
        for (int i = 0; i < mScannedHbDeviceList.size(); i++) {
            Log.d(TAG, "Scanned Device #" + i + ": Name=" + mScannedHbDeviceList.get(i).getDeviceName() + ",MAC="
                    + mScannedHbDeviceList.get(i).getDeviceMacAddress() + ",RSSI="
                    + mScannedHbDeviceList.get(i).getDeviceRssi());
            if (mScannedHbDeviceList.get(i).getDeviceMacAddress().equals(connectedMac)) {
                connectToDevice = mScannedHbDeviceList.get(i).getDeviceMacAddress();
            } else if (mScannedHbDeviceList.get(i).getDeviceMacAddress().equals(factoryDefaultMac)) {
                factoryDefaultDevice = mScannedHbDeviceList.get(i).getDeviceMacAddress();
            }
        }

        // Priority order: last-connected MAC, then factory MAC, then a lone device; a
        // RemoteException from the connect call turns the result back to -1 while the log line
        // still prints.
        if (connectToDevice != null) {
            connectResult = 0;
            // Connect to the last connected device
            try {
                hbService.connectHummingBird(connectToDevice);
            } catch (RemoteException e) {
                e.printStackTrace();
                connectResult = -1;
            }
            Log.d(TAG, "Connect the last connected device.");
        } else if (factoryDefaultDevice != null) {
            connectResult = 0;
            // Connect to the factory default device
            try {
                hbService.connectHummingBird(factoryDefaultDevice);
            } catch (RemoteException e) {
                e.printStackTrace();
                connectResult = -1;
            }
            Log.d(TAG, "Connect the factory default device.");
        } else if (mScannedHbDeviceList.size() == 1 && mScannedHbDeviceList.get(0).getDeviceRssi() > minConnectRssi
                && mScannedHbDeviceList.get(0).getDeviceRssi() < 0) {
            connectResult = 0;
            // Connect to the only one.
            try {
                hbService.connectHummingBird(mScannedHbDeviceList.get(0).getDeviceMacAddress());
            } catch (RemoteException e) {
                e.printStackTrace();
                connectResult = -1;
            }
            Log.d(TAG, "Only one device available, connect it.");
        } else {
            connectResult = -1;
            Log.d(TAG, "No device was connected automaticly.");
        }

        return connectResult;
    }

    /**
     * Clears the scanned device list and starts the auto connect thread.
     *
     * @param scanDurationMs
     * @param unityObjName
     */
    public void autoConnectHbController(int scanDurationMs, String unityObjName) {
        Log.d(TAG, "Auto connect Hb controller begin");

        if (mScannedHbDeviceList == null) {
            Log.d(TAG, "Device List is null");
            mScannedHbDeviceList = new ArrayList();
        }

        mScannedHbDeviceList.clear();

        // Returns at once; the scan, wait and result for this run are left to AutoConnectThread,
        // which receives this service, the duration and the name. The parameter shadows the
        // scanDurationMs field, which stays at 15000.
        new AutoConnectThread(this, scanDurationMs, unityObjName).start();
    }

    /**
     * Asks the bound controller service to connect the given MAC; when unbound it only logs, and a
     * RemoteException is printed and otherwise ignored.
     */
    public void connectHbDevice(String mac) {
        if (hbService != null) {
            try {
                hbService.connectHummingBird(mac);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Hb Service not binded.");
        }
    }

    /**
     * Runs the getprop shell command for the factory-test property and returns the first line of
     * its output; returns null if the command cannot start, prints nothing, or prints an empty
     * line.
     */
    public String getFactoryTestStatus() {
        String testStatus;
        BufferedReader reader;
        Process process;
        String sysProWithCMD = "getprop pvr.factorytest.running";

        try {
            process = Runtime.getRuntime().exec(sysProWithCMD);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            testStatus = reader.readLine();
            reader.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
            testStatus = null;
        }

        if (testStatus == null || testStatus.isEmpty()) {
            return null;
        }

        return testStatus;
    }

    /**
     * Same getprop pattern for the persist.pvrcon.config.status property: first output line, or
     * null on failure or empty output.
     */
    public String getHBSwitchStatus() {
        String switchStatus;
        BufferedReader reader;
        Process process;
        String sysProWithCMD = "getprop persist.pvrcon.config.status";

        try {
            process = Runtime.getRuntime().exec(sysProWithCMD);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            switchStatus = reader.readLine();
            reader.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
            switchStatus = null;
        }

        if (switchStatus == null || switchStatus.isEmpty()) {
            return null;
        }

        return switchStatus;
    }

    /**
     * Reads persist.psensor.sleep.delay through getprop as an int; returns -1 when the command
     * fails, the value is empty, or it does not parse, so "30" gives 30 and "abc" gives -1.
     */
    public int getPsensorSleepDelay() {
        BufferedReader reader;
        Process process;
        String sysProWithCMD = "getprop persist.psensor.sleep.delay";
        String delayStr = null;
        int sleepDelay = -1;

        try {
            process = Runtime.getRuntime().exec(sysProWithCMD);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            delayStr = reader.readLine();
            reader.close();
            process.destroy();
            Log.d(TAG, "persist.psensor.sleep.delay = " + delayStr);
        } catch (IOException e) {
            e.printStackTrace();
            return sleepDelay;
        }

        if (delayStr != null && !delayStr.isEmpty()) {
            Log.d(TAG, "persist.psensor.sleep.delay is not null");
            try {
                sleepDelay = Integer.parseInt(delayStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "persist.psensor.sleep.delay is null");
        }

        return sleepDelay;
    }

    /**
     * Prepares for sleep: if the service reports any state other than disconnected it disconnects
     * the controller, and if it is scanning it stops the scan, each time setting
     * reconnectAfterSleep so wakeUp scans again. Any state that could not be read, because
     * hbService is null or the query threw, stays 0 and reads as disconnected or not scanning, so
     * that step is skipped.
     */
    public void gotoSleep() {
        int connectState = 0;
        int scanState = 0;
        Log.i(TAG, "gotoSleep.");

        if (hbService != null) {
            try {
                connectState = hbService.getConnectionState();
                scanState = hbService.getScanState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "gotoSleep1, Hb Service not binded.");
        }

        // Connecting (1) counts as well as connected (2), since only 0 is excluded.
        if (connectState != STATE_DISCONNECTED) {
            reconnectAfterSleep = true;
            if (hbService != null) {
                try {
                    Log.i(TAG, "Go to sleep and disconnect Hb controller.");
                    hbService.disconnectHummingBird();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "gotoSleep2,Hb Service not binded.");
            }
        }

        if (scanState == STATE_SCANING) {
            reconnectAfterSleep = true;
            if (hbService != null) {
                try {
                    Log.i(TAG, "Go to sleep and disconnect Hb controller.");
                    hbService.scanBleDevice(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "Hb Service not binded.");
            }
        }
    }

    // Check if a device is already contained in a device list, compared by MAC address.
    public int isContained(HbDeviceInfo device, List devList) {
        int index = -1;

        if (devList == null || devList.size() == 0) {
            return index;
        }

        for (int i = 0; i < devList.size(); i++) {
            // Returns the first index whose MAC equals the device's, or -1; entries are cast to
            // HbDeviceInfo and need a non-null MAC because equals is called on them.
            if (((HbDeviceInfo) devList.get(i)).getDeviceMacAddress().equals(device.getDeviceMacAddress())) {
                index = i;
                break;
            }
        }

        return index;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate() executed");
        handler = new SleepHandler(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts can only be received by a receiver registered at runtime
        // like this one, not one declared in the manifest.
        this.registerReceiver(mScreenReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() executed");
        if (handler != null) {
            // Passing null removes every pending callback and message for this handler, so none
            // runs against the destroyed service.
            handler.removeCallbacksAndMessages(null);
        }

        // Must match the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mScreenReceiver);
        if (hbBound) {
            appContext.unbindService(hbConnection);
            hbBound = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service, and it is handled
        // like AutoStart so the controller service is bound again.
        if ((intent != null && intent.hasExtra("AutoStart")) || intent == null) {
            if (intent == null) {
                Log.i(TAG, "Null intent received.");
            }
            // Get Hummingbird service internal/external flag
            Intent serviceIntent;
            // Binds the controller service from the separate package when HbClientActivity reports
            // it installed, otherwise the HummingBirdControllerService class in this app.
            if (!HbClientActivity.isHbServiceExisted(appContext)) {
                Log.i(TAG, "Hb Service not exist, bind to INTERNAL service.");
                // Hb service not exist
                serviceIntent = new Intent(appContext, HummingBirdControllerService.class);
            } else {
                Log.i(TAG, "Hb Service exists, bind to EXTERNAL service.");
                // Hb Service exists,
                serviceIntent = new Intent(ACTION_HB_SERVICE);
                serviceIntent.setPackage(HB_SERVICE_PACKAGE_NAME);
            }
            // Bind to the service
            appContext.bindService(serviceIntent, hbConnection, Context.BIND_AUTO_CREATE);
            hbBound = true;
        } else if (intent != null && intent.hasExtra("AddDevice")) {
            String deviceName = intent.getStringExtra("DeviceName");
            String deviceMac = intent.getStringExtra("DeviceMac");
            // A missing DeviceRssi extra becomes 0, which addToDeviceList rejects.
            int deviceRssi = intent.getIntExtra("DeviceRssi", 0);

            HbDeviceInfo device = new HbDeviceInfo();
            device.setDeviceName(deviceName);
            device.setDeviceMacAddress(deviceMac);
            device.setDeviceRssi(deviceRssi);

            addToDeviceList(device);
        } else if (intent != null && intent.hasExtra("BluetoothEnabled")) {
            // Nothing to do when Bluetooth gets enabled.
        } else if (intent != null && intent.hasExtra("StartScan")) {
            // StartScan true starts a scan; false with Connect true stops scanning and connects
            // ConnectedMac; both false does nothing. OnBootReceiver sends both forms.
            boolean startScan = intent.getBooleanExtra("StartScan", false);
            boolean connect = intent.getBooleanExtra("Connect", false);
            String mac = intent.getStringExtra("ConnectedMac");
            if (startScan) {
                Log.d("HbDebug", "Scan Hb Device");
                scanHbDevice(true);
            } else if (connect) {
                Log.d("HbDebug", "Stop scan and try to connect the latest connected HB device.");
                scanHbDevice(false);
                connectHbDevice(mac);
            }
        } else if (intent != null && intent.hasExtra("AutoConnect")) {
            // Scan time defaults to 5000 ms here, unlike the 15000 ms field used by the
            // no-argument autoConnectHbController.
            int scanTime = intent.getIntExtra("ScanTimeMs", 5000);
            String unityObjName = intent.getStringExtra("UnityObjName");
            Log.d(TAG, "Auto connect, time=" + scanTime + "ms, UnityObjName=" + unityObjName);
            autoConnectHbController(scanTime, unityObjName);
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * Remove devices with invalid RSSI from the device List.
     *
     * @param devList
     * @param rssiThreshold
     */
    public void removeInvalidDevice(List devList, int rssiThreshold) {
        if (devList == null) {
            Log.d(TAG, "List is null");
            return;
        } else if (devList.size() == 0) {
            Log.d(TAG, "List size is 0");
            return;
        }

        int index = 0;
        while (index < devList.size()) {
            if (((HbDeviceInfo) devList.get(index)).getDeviceRssi() < rssiThreshold) {
                Log.d(TAG, "Remove device: " + ((HbDeviceInfo) devList.get(index)).getDeviceMacAddress() + " with invalid RSSI: "
                        + ((HbDeviceInfo) devList.get(index)).getDeviceRssi());
                devList.remove(index);
            } else {
                // increase index number only if no item is removed.
                index++;
            }
        }
    }

    /**
     * Starts or stops the controller scan through hbService; logs a warning when unbound and
     * prints any RemoteException.
     */
    public void scanHbDevice(boolean isEnable) {
        if (hbService != null) {
            try {
                hbService.scanBleDevice(isEnable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Hb Service not binded.");
        }
    }

    /**
     * Send a broadcast with the auto connect state.
     *
     * @param unityObjName Unity GameObject's name
     * @param autoConnectState auto connect state
     */
    public void sendAutoConnectStateBroadcast(String unityObjName, int autoConnectState) {
        Log.d(TAG, "Send AutoConnectState Broadcast.");
        Intent nIntent = new Intent(ACTION_HB_NOTIFY_AUTO_CONNECT_STATE);
        nIntent.putExtra("UnityObjName", unityObjName);
        nIntent.putExtra("AutoConnectState", autoConnectState);
        // Receivers read the extras named UnityObjName and AutoConnectState, the same object-name
        // key onStartCommand reads for an AutoConnect request.
        sendBroadcast(nIntent);
    }

    /**
     * Undoes gotoSleep: when reconnectAfterSleep is set, it clears the service's manual-disconnect
     * flag and starts a scan. The flag is cleared even when hbService is null, so a later wakeUp
     * will not retry.
     */
    public void wakeUp() {
        if (reconnectAfterSleep) {
            Log.i(TAG, "Wakeup and reconnect the controller.");
            if (hbService != null) {
                try {
                    // Set before the scan starts so OnBootReceiver sends the first scan broadcasts
                    // down its reconnect path, which connects only the stored MAC.
                    OnBootReceiver.needReconnect = true;
                    hbService.setDisconnectManuallyFlag(false);
                    hbService.scanBleDevice(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "Hb Service not binded.");
            }
            reconnectAfterSleep = false;
        } else {
            Log.w(TAG, "Wakeup and no need to reconnect the controller.");
        }
    }
}
