/*
 * Turns controller and system broadcasts into work for AutoConnectService: boot starts the
 * controller service and loads the stored MAC, the controller service's created broadcast starts
 * AutoConnectService with AutoStart, an unexpected disconnect or timeout starts a scan, and a
 * connected broadcast stores the MAC in the HbServiceData preferences under ConnectedMacAddress.
 * Scan result broadcasts are routed by static flags shared with AutoConnectService: needReconnect
 * connects only the stored MAC, connectSharedDevice connects only the MAC loaded at boot, and
 * otherwise each result is forwarded as an AddDevice intent for the scan list. The connected
 * broadcast clears those flags, ending any reconnect.
 */
package com.quasavex.hummingbirdsvc;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;

public class OnBootReceiver extends BroadcastReceiver {

    /**
     * Set after an unexpected disconnect or connect timeout here and by AutoConnectService.wakeUp;
     * cleared when a connected broadcast arrives.
     */
    static boolean needReconnect = false;
    /**
     * Last MAC a reconnect request was sent for; a repeated scan result for the same MAC sends no
     * second request while this still holds it.
     */
    static String lastReconnectMac = "";

    /**
     * Bluetooth-on broadcasts are acted on only after this process has seen the boot broadcast;
     * being static, it lasts as long as the process.
     */
    private static boolean mBootCompleted = false;

    /**
     * Set by the boot reconnect broadcast when a MAC was stored at boot, cleared by a connected
     * broadcast and by AutoConnectService before its no-argument auto-connect scan.
     */
    static boolean connectSharedDevice = false;
    /**
     * Hold the stored MAC read at boot, if any; hasSharedMac is cleared on connect while sharedMac
     * keeps its value.
     */
    private static boolean hasSharedMac = false;
    private static String sharedMac = null;

    /**
     * Same getprop read as AutoConnectService.getHBSwitchStatus: first output line, or null on
     * failure or empty output.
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

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i("HbServiceReceiver", "BOOT_COMPLETED received, start HummingBirdControllerService....");
            Log.i("HbServiceReceiver", "HB Service Version = 2.6.2.0");
            mBootCompleted = true;

            Intent hbServiceIntent = new Intent(context, HummingBirdControllerService.class);
            context.startService(hbServiceIntent);

            SharedPreferences hbServiceData = context.getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);
            // The "NA" default means no controller has connected yet, so nothing is remembered for
            // the boot reconnect.
            String mac = hbServiceData.getString("ConnectedMacAddress", "NA");
            if (!mac.equals("NA")) {
                Log.d("HbServiceReceiver", "SharedPreferences  mac = " + mac);
                sharedMac = mac;
                hasSharedMac = true;
            }
        } else if (intent.getAction().equals("com.quasavex.hummingbird.service.picobroadcast.created")) {
            Log.i("HbServiceReceiver", "HB Service created, start AutoConnect Service.");
            // Start AutoConnectService
            Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
            // The AutoStart extra makes AutoConnectService bind to the controller service.
            autoConnectIntent.putExtra("AutoStart", true);
            context.startService(autoConnectIntent);
        } else if (intent.getAction().equals("com.quasavex.wing.ble.lark2.broadcast.device.info")) {
            Log.i("HbServiceReceiver", "HB Controller scanned.needReconnect = " + needReconnect);
            if (!needReconnect) {
                String deviceMac = intent.getStringExtra("DeviceMac");
                String deviceName = intent.getStringExtra("DeviceName");
                // A missing RSSI becomes 0, which AutoConnectService.addToDeviceList drops.
                int deviceRssi = intent.getIntExtra("DeviceRssi", 0);

                if (connectSharedDevice) {
                    Log.d("HbServiceReceiver", "connect  mShared device ");
                    if (deviceMac.equals(sharedMac)) {

                        Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
                        // StartScan false with Connect true makes AutoConnectService stop scanning
                        // and connect the given MAC.
                        autoConnectIntent.putExtra("StartScan", false);
                        autoConnectIntent.putExtra("Connect", true);
                        autoConnectIntent.putExtra("ConnectedMac", sharedMac);

                        context.startService(autoConnectIntent);
                    }
                } else {
                    Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
                    autoConnectIntent.putExtra("AddDevice", true);
                    autoConnectIntent.putExtra("DeviceName", deviceName);
                    autoConnectIntent.putExtra("DeviceMac", deviceMac);
                    autoConnectIntent.putExtra("DeviceRssi", deviceRssi);
                    context.startService(autoConnectIntent);
                }
            } else {
                String deviceMac = intent.getStringExtra("DeviceMac");
                SharedPreferences hbServiceData = context.getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);
                // Read from preferences on every result, so it reflects the latest connected
                // broadcast rather than the MAC loaded at boot.
                String mac = hbServiceData.getString("ConnectedMacAddress", "NA");
                if (deviceMac.equals(mac)) {
                    Log.d("HbServiceReceiver", "Last connected MAC address is " + mac);

                    // Keeps several scan results for the same MAC from each sending a connect
                    // request.
                    if (!lastReconnectMac.equals(deviceMac)) {
                        lastReconnectMac = deviceMac;

                        Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
                        autoConnectIntent.putExtra("StartScan", false);
                        autoConnectIntent.putExtra("Connect", true);
                        autoConnectIntent.putExtra("ConnectedMac", mac);

                        context.startService(autoConnectIntent);

                        Timer timer = new Timer();
                        // BootReconnectTask runs once on a Timer thread 500 ms after the connect
                        // request, given this receiver.
                        timer.schedule(new BootReconnectTask(this), 500L);
                    }

                }
            }
        } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                && BluetoothAdapter.STATE_ON == intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                && mBootCompleted) {
            Log.i("HbServiceReceiver", "BluetoothAdapter enabled.");

            // This intent is used to start AutoConnectService after BluetoothAdapter on.
            Intent autoConnectIntent = new Intent(context, AutoConnectService.class);

            // AutoConnectService does nothing for this extra beyond being started, so the effect
            // is that the service is running once Bluetooth is on.
            autoConnectIntent.putExtra("BluetoothEnabled", true);

            context.startService(autoConnectIntent);
        } else if ((intent.getAction().equals("com.quasavex.wing.ble.picobroadcast.disconnected")
                && !intent.getBooleanExtra("isDisconnectManually", false))
                || intent.getAction().equals("com.quasavex.wing.bluetooth.ble.broadcast.timeout")) {
            if (intent.getAction().equals("com.quasavex.wing.ble.picobroadcast.disconnected")) {
                Log.d("HbServiceReceiver", "Controller disconnected, begin to scan...");
            } else if (intent.getAction().equals("com.quasavex.wing.bluetooth.ble.broadcast.timeout")) {
                Log.d("HbServiceReceiver", "Controller connect timeout, begin to scan...");
            }
            // Controller disconnected unexpected, start scan controller
            needReconnect = true;
            Intent autoConnectIntent = new Intent(context, AutoConnectService.class);

            autoConnectIntent.putExtra("StartScan", true);

            context.startService(autoConnectIntent);
        } else if (intent.getAction().equals("com.quasavex.wing.ble.picobroadcast.connected")) {
            String connectedMac = intent.getStringExtra("connected_device_mac");
            SharedPreferences hbServiceData = context.getSharedPreferences("HbServiceData", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = hbServiceData.edit();
            editor.putString("ConnectedMacAddress", connectedMac);
            // commit writes synchronously, so the reconnect branch and AutoConnectService read the
            // new MAC right after.
            editor.commit();

            Log.d("HbServiceReceiver", "Connected mac address stored, " + connectedMac);
            // A connection ends every reconnect mode, so later scan results go back to the
            // AddDevice path.
            needReconnect = false;
            connectSharedDevice = false;
            hasSharedMac = false;
        } else if (intent.getAction().equals("com.quasavex.wing.ble.lark2.broadcast.boot.reconnect")) {
            Log.d("HbServiceReceiver", " receiver  ACION_BLE_BOOT_RECONNECT");
            // Works only if a MAC was stored at boot and no connection has happened since; the
            // scan results are then handled by the shared-device branch above.
            if (hasSharedMac) {
                connectSharedDevice = true;
                Intent autoConnectIntent = new Intent(context, AutoConnectService.class);
                autoConnectIntent.putExtra("StartScan", true);
                context.startService(autoConnectIntent);
            } else {
                Log.d("HbServiceReceiver", "has not shared mac address ");
            }
        }
    }

}
