/*
 * Drives HummingBirdControllerService directly through its lifecycle, its broadcast receivers and
 * its GATT callbacks. The areas covered are creation, BLE scanning, connecting with a timeout,
 * manual disconnection, and parsing of notifications from two controller types. Each test calls
 * create() from the base, acts through the binder, broadcasts or the GATT shadow, and then runs
 * the main looper before asserting. idle() runs only work that is due now. idleFor advances the
 * clock, which a delayed task such as the connect timeout needs. The simulated controller's type
 * is chosen by the data service UUID it offers: ffe0 gives type 1 and fff0 gives type 2.
 */
package com.quasavex.picovrlib.hummingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.pvr.PvrManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HummingBirdControllerServiceTest extends HummingBirdServiceTestBase {
    // Job 1
    @Test
    public void createRegistersAnnouncesAndStartCommandConnects() throws Exception {
        // The service reads its properties from the file named by GETPROP_FILE. With this switch
        // property at 0, the switch flag starts false and reads false again after startCommand.
        // The base deletes the file in setUp and tearDown, so other tests run without it.
        Files.write(new File(System.getenv("GETPROP_FILE")).toPath(), "persist.pvrcon.config.status=0\n".getBytes());
        create();
        assertNotNull(service.mBluetoothAdapter);
        assertFalse(HummingBirdControllerService.sHbSwitchEnabled);
        List<Intent> created = broadcasts(HummingBirdControllerService.ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
        assertEquals(1, created.size());
        // The creation broadcast carries ServiceState 1.
        assertEquals(1, created.get(0).getIntExtra("ServiceState", 0));
        // The service publishes the same binder it returns from onBind in PvrManager.services
        // under "hbservice".
        assertSame(service.onBind(new Intent()), PvrManager.services.get("hbservice"));

        // The switch broadcast sets the static flag from its "state" extra. The test checks both
        // directions, so the flag is not just set once.
        app.sendBroadcast(new Intent(HummingBirdControllerService.ACION_BLE_HUMMINGBIRD_SWICH_STATE).putExtra("state", 1));
        idle();
        assertTrue(HummingBirdControllerService.sHbSwitchEnabled);
        app.sendBroadcast(new Intent(HummingBirdControllerService.ACION_BLE_HUMMINGBIRD_SWICH_STATE).putExtra("state", 0));
        idle();
        assertFalse(HummingBirdControllerService.sHbSwitchEnabled);

        // A start command whose intent carries ble_mac_addr opens a GATT connection to that
        // address. The state stays CONNECTING because the shadow never reports the link.
        controller.withIntent(new Intent().putExtra("ble_mac_addr", MAC)).startCommand(0, 1);
        assertEquals(HummingBirdControllerService.STATE_CONNECTING, service.mConnectionState);
        assertEquals(MAC, service.mConnectedAddress);
        assertNotNull(service.mBluetoothGatt);
        assertFalse("the switch property still reads 0", HummingBirdControllerService.sHbSwitchEnabled);

        // The adapter going off closes the link
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The adapter-off broadcast is delivered on the main looper. Only after idle() are the
        // GATT object dropped, the state set to disconnected and one disconnect broadcast sent.
        idle();
        assertNull(service.mBluetoothGatt);
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, service.mConnectionState);
        assertEquals(1, broadcasts(HummingBirdControllerService.ACTION_BLEPICO_DISCONNECTED).size());
    }

    // Job 2
    @Test
    public void scanReportsControllersOnlyAndStops() throws Exception {
        create();
        BluetoothAdapter adapter = service.mBluetoothAdapter;
        BluetoothDevice controllerDevice = adapter.getRemoteDevice(MAC);
        shadowOf(controllerDevice).setName("Finch Controller");
        BluetoothDevice phone = adapter.getRemoteDevice("A4:C1:38:00:00:02");
        shadowOf(phone).setName("Phone");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Two scan results are queued on the shadow scanner, one named "Finch Controller" and one
        // named "Phone". Only the first must produce a device-info broadcast, carrying its name,
        // address and RSSI of -50.
        shadowOf(scanner).addScanResult(new ScanResult(controllerDevice, null, -50, 0));
        shadowOf(scanner).addScanResult(new ScanResult(phone, null, -40, 0));

        hb.scanBleDevice(true);
        idle();
        assertEquals(HummingBirdControllerService.STATE_SCANING, hb.getScanState());
        // While scanning, exactly one scan callback is registered with the scanner. Stopping
        // removes it again.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        List<Intent> info = broadcasts(HummingBirdControllerService.ACION_BLE_DEVICE_INFO);
        assertEquals(1, info.size());
        assertEquals("Finch Controller", info.get(0).getStringExtra("DeviceName"));
        assertEquals(MAC, info.get(0).getStringExtra("DeviceMac"));
        assertEquals(-50, info.get(0).getIntExtra("DeviceRssi", 0));

        hb.scanBleDevice(false);
        idle();
        assertEquals(HummingBirdControllerService.STATE_SCAN_STOPED, hb.getScanState());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    // Job 3
    @Test
    public void connectTimesOutThenConnectsAndDisconnectsManually() throws Exception {
        create();
        List<Integer> states = new ArrayList<>();
        hb.registerCallback(new IHBAIDLServiceCallback.Stub() {
            @Override
            public void feedbackConnectStatus(int status) {
                states.add(status);
            }

            @Override
            public void feedbackDeviceInfo(String name, String mac, int rssi) {
            }
        });
        // This address has only five groups. No GATT object is created for it, so nothing is left
        // to time out.
        hb.connectHummingBird("A4:C1:38:00:01");
        idle();
        assertNull(service.mBluetoothGatt);

        // This is a valid address, but the shadow never reports a connection. Advancing the clock
        // 10 s fires the connect timeout, which sends one ACTION_BLE_TIMEOUT and puts the state
        // back to disconnected.
        hb.connectHummingBird("A4:C1:38:00:00:09");
        idle();
        assertEquals(HummingBirdControllerService.STATE_CONNECTING, hb.getConnectionState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, broadcasts(HummingBirdControllerService.ACTION_BLE_TIMEOUT).size());
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, hb.getConnectionState());

        // A controller offering only the ffe0 data service is taken as type 1. The base's
        // connect() reports the connection, and the service discovers and accepts this service.
        connect("Pico Controller", new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertEquals(1, HummingBirdControllerService.deviceType);
        assertEquals(HummingBirdControllerService.STATE_CONNECTED, hb.getConnectionState());
        assertEquals(MAC, hb.getConnectDeviceMac());
        List<Intent> connected = broadcasts(HummingBirdControllerService.ACTION_BLEPICO_CONNECTED);
        assertEquals(1, connected.size());
        assertEquals(MAC, connected.get(0).getStringExtra("connected_device_mac"));
        assertTrue("services discovered", HummingBirdControllerService.isBleConnected);
        // The clock is advanced another 10 s, and the count of timeout broadcasts stays at 1. This
        // shows the pending timeout is cleared once the link is up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("no timeout once connected", 1, broadcasts(HummingBirdControllerService.ACTION_BLE_TIMEOUT).size());

        hb.disconnectHummingBird();
        idle();
        List<Intent> disconnected = broadcasts(HummingBirdControllerService.ACTION_BLEPICO_DISCONNECTED);
        assertEquals(1, disconnected.size());
        assertTrue(disconnected.get(0).getBooleanExtra("isDisconnectManually", false));
        assertEquals(HummingBirdControllerService.STATE_DISCONNECTED, hb.getConnectionState());
        assertEquals(0, HummingBirdControllerService.deviceType);
        // The callback heard 2 on connecting and 0 on the manual disconnect. The timed-out attempt
        // earlier added nothing to the list.
        assertEquals(Arrays.asList(2, 0), states);
    }

    // Job 4
    @Test
    public void typeOneReportsAreParsedOnceAndRepliesFillBuffers() throws Exception {
        create();
        BluetoothGattService data = dataService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        BluetoothGatt gatt = connect("Pico Controller", data, oadService());
        // The OAD characteristics are set from another thread, so the test waits up to 2 s (200
        // sleeps of 10 ms) for them.
        for (int i = 0; i < 200 && HummingBirdControllerService.mCharIdentify == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull("OAD service found", HummingBirdControllerService.mCharIdentify);
        BluetoothGattCharacteristic rx = data.getCharacteristic(RX);

        // A 20-byte report of zeros except bytes 17 and 18, sent on the RX characteristic.
        int[] report = new int[20];
        report[17] = 0x10;
        report[18] = 0x81;
        notify(gatt, rx, report);
        assertEquals(2, service.mKeyCount);
        assertEquals(272, service.mAnalogValue);
        assertEquals(1, service.packageCount);
        // mKeyCount is cleared and the identical report is sent again. mKeyCount stays 0 and
        // packageCount stays 1, which shows the repeated report is dropped before it is decoded or
        // counted.
        service.mKeyCount = 0;
        notify(gatt, rx, report);
        assertEquals("repeated report dropped", 0, service.mKeyCount);
        assertEquals(1, service.packageCount);
        // the reflected checksums shift zeros in from the top, also for a byte with its top bit set
        assertEquals((byte) 0x8C, service.crc8_xCal(new byte[] {(byte) 0x80}, 1));
        assertEquals(0x30, service.crc6_xCal(new byte[] {(byte) 0x80}, 1));

        // A reply starting with 0xA8 whose payload 1, 2, 3, 4 follows the third byte. That payload
        // is copied to the start of mReadBuffer.
        notify(gatt, rx, 0xA8, 6, 3, 1, 2, 3, 4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(service.mReadBuffer, 4));

        // The same version-reply form as in the binder test. Here it comes out, after the looper
        // runs, as one broadcast with version "3" and type "b".
        notify(gatt, rx, 0xA8, 4, 8, 7, 0);
        idle();
        List<Intent> version = broadcasts(HummingBirdControllerService.ACION_BLE_HUMMINGBIRD_VERSION_TYPE);
        assertEquals(1, version.size());
        assertEquals("3", version.get(0).getStringExtra("hummingbirdVersion"));
        assertEquals("b", version.get(0).getStringExtra("hummingbirdType"));
    }

    @Test
    public void typeTwoRepliesFillSerialAndVersionBuffers() throws Exception {
        create();
        BluetoothGattService data = dataService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        BluetoothGatt gatt = connect("Finch Controller", data);
        // Offering the fff0 data service under the name "Finch Controller" makes the connected
        // device type 2.
        assertEquals(2, HummingBirdControllerService.deviceType);
        BluetoothGattCharacteristic rx = data.getCharacteristic(RX);

        // Replies with third byte 14 fill mCmdBuffer from index 0, and those with 15 fill it from
        // index 16. So 0x51 and 0x52 land at 0 and 1, and 0x53 lands at 16.
        notify(gatt, rx, 0xA8, 4, 14, 0x51, 0x52);
        notify(gatt, rx, 0xA8, 3, 15, 0x53);
        assertEquals(0x51, service.mCmdBuffer[0]);
        assertEquals(0x52, service.mCmdBuffer[1]);
        assertEquals(0x53, service.mCmdBuffer[16]);

        // Two replies carry 16 bytes of text each. Third byte 18 writes text[0..15] to
        // mWriteBuffer[0..15], and third byte 19 writes text[16..31] to mWriteBuffer[16..31].
        int[] first = new int[20];
        int[] second = new int[20];
        first[0] = second[0] = 0xA8;
        first[1] = second[1] = 18;
        first[2] = 18;
        second[2] = 19;
        // The 32-character text puts "1.02" at indexes 18 to 21 and "3.04" at 25 to 28. Both lie
        // wholly in the second chunk.
        String text = "xxxxxxxxxxxxxxxxxx1.02xxx3.04xxx";
        for (int i = 0; i < 16; i++) {
            first[i + 3] = text.charAt(i);
            second[i + 3] = text.charAt(i + 16);
        }
        notify(gatt, rx, first);
        notify(gatt, rx, second);
        // Index 18 holding '1' confirms that the second chunk landed at offset 16. The two strings
        // are then read from those fixed positions.
        assertEquals('1', service.mWriteBuffer[18]);
        assertEquals("1.02", HummingBirdControllerService.stackVersion);
        assertEquals("3.04", HummingBirdControllerService.appVersion);
    }
}
