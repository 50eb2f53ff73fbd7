/*
 * Runs an Android service that keeps one Bluetooth LE link to a handheld controller: it scans,
 * connects through a GATT callback, passes GATT operations through a request queue, parses key
 * reports, and pushes firmware blocks for an over-the-air update. Callers of writeCharacteristic
 * or setCharacteristicNotification append a request to mPendingRequests and spin in
 * waitForRequest, while each call to executeQueue dequeues one request, issues the GATT call and
 * busy-waits on mGattBlocked until setRequestResult clears it. mRequestLock guards the pending
 * list and mCurrentRequest, and mGattBlocked keeps at most one blocking GATT operation
 * outstanding. A firmware update runs loadFirmware, then prepareProgramming, then
 * startProgramming, and then programBlock once per 20-byte block, and every state change goes out
 * as a broadcast intent.
 */
package com.quasavex.picovrlib.hummingbird;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.pvr.PvrManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Started or bound service: onBind hands out mBinder, onStartCommand accepts connect requests by
 * intent, and all results go back to other components as broadcasts rather than return values.
 */
public class HummingBirdControllerService extends Service
{
  public static final int CONNECTE_FAILED = 3;

  public static final int CONNECTE_SUCCESS = 1;

  public static final int DISCONNECTE = 2;

  /**
   * Counted in loop iterations, not milliseconds. In the blocking send loops each iteration waits
   * at least 1 ms, so they give up after about 500 ms; executeQueue sleeps 10 ms per tick, so a
   * request left current is marked timeout after 501 ticks.
   */
  public static final int GATT_TIMEOUT = 500;

  public static final int NO_DEVICE = 4;

  public static final int SERVICE_NOT_READY = 0;

  public static final int SERVICE_READY = 1;

  public static final int SERVICE_STARTED = 0;

  /**
   * Values kept in mConnectionState; STATE_CONNECTING shares the value 1 with STATE_SCANING and
   * SERVICE_READY, so the field a value came from decides its meaning.
   */
  public static final int STATE_CONNECTED = 2;

  public static final int STATE_CONNECTING = 1;

  public static final int STATE_DISCONNECTED = 0;

  /**
   * Values kept in mScanState; scanBleDevice uses them to choose between starting, restarting and
   * stopping a scan.
   */
  public static final int STATE_SCANING = 1;

  public static final int STATE_SCAN_STOPED = 0;

  static {
      // Runs once, at class initialisation, before any native method of this class can be called;
      // if either library is missing, class loading fails with an UnsatisfiedLinkError.
      Log.d("HummingBirdControllerService", "LoadLibrary");
      System.loadLibrary("HummingBird");
      System.loadLibrary("decode-jni");
  }

  /**
   * Intent actions this service broadcasts or listens for; receivers match on the exact strings,
   * so renaming one breaks every component that filters on it.
   */
  public static final String ACTION_BLEPICO_CONNECTED = "com.quasavex.wing.ble.picobroadcast.connected";
  public static final String ACTION_BLEPICO_DISCONNECTED = "com.quasavex.wing.ble.picobroadcast.disconnected";

  public static final String ACTION_BLE_DEVICEREADY = "com.quasavex.picovrlib.ble.broadcast.deviceready";
  public static final String ACTION_BLE_WING_DEVICE = "com.quasavex.picovrlib.ble.wing.device";
  public static final String ACION_BLE_HUMMINGBIRD_SWICH_STATE = "quasavex.intent.action.hummingbirdState";

  public static final String ACTION_BLE_TIMEOUT = "com.quasavex.wing.bluetooth.ble.broadcast.timeout";

  public static final String ACTION_DATA_NOTIFY = "com.quasavex.wing.ble.common.ACTION_DATA_NOTIFY";
  public static final String ACTION_DATA_READ = "com.quasavex.wing.ble.common.ACTION_DATA_READ";

  public static final String ACTION_DATA_WRITE = "com.quasavex.wing.ble.common.ACTION_DATA_WRITE";
  public static final String ACTION_GATT_CONNECTED = "com.quasavex.wing.ble.common.ACTION_GATT_CONNECTED";

  public static final String ACTION_GATT_DISCONNECTED = "com.quasavex.wing.ble.common.ACTION_GATT_DISCONNECTED";
  public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.quasavex.wing.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
  public static final String ACTION_GATT_SERVICES_DISCOVERED_DEVICE = "com.quasavex.wing.ble.common.ACTION_GATT_SERVICES_DISCOVERED_DEVICE";
  public static final String ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED = "com.quasavex.hummingbird.service.picobroadcast.created";
  public static final String ACION_BLE_BOOT_RECONNECT = "com.quasavex.wing.ble.lark2.broadcast.boot.reconnect";
  public static final String ACION_BLE_DEVICE_INFO = "com.quasavex.wing.ble.lark2.broadcast.device.info";

  public static final String ACION_BLE_HUMMINGBIRD_VERSION_TYPE = "com.quasavex.hummingbird.ble.device.version";
  public static final String ACION_LARK_BLE_DEVICE_VERSION = "com.quasavex.wing.ble.broadcast.lark.ble.device.version";

  public static final String ACION_BLE_LARK2_OTA_FAILED = "com.quasavex.wing.ble.updatefailed";
  public static final String ACION_BLE_OTA_FAILED = "com.quasavex.wing.ble.broadcast.ota.fail";

  public static final String ACION_BLE_OTA_SUCCESS = "com.quasavex.wing.ble.broadcast.ota.success";
  public static final String ACION_BLE_OTA_VERSIONORTYPE = "com.quasavex.wing.ble.versionortype.same";
  public static final String ACION_BLE_OTA_LOW_BATTERY = "com.quasavex.wing.ble.broadcast.ota.low.battery";
  public static final String ACION_BLE_OTA_NOT_RESPONSE = "com.quasavex.wing.ble.broadcast.ota.notresponse";
  public static final String ACION_BLE_OTA_UPGRADE_PROGRES = "com.quasavex.wing.ble.broadcast.otaupgrade.progress";

  public static final String ACION_BLE_STOP_FAILED = "com.quasavex.wing.ble.broadcast.stop.a2dp.fail";

  /**
   * Intent extra keys defined for listeners; the broadcasts built in this class use their own
   * literal keys instead, such as connected_device_mac and progress.
   */
  public static final String EXTRA_ADDRESS = "com.quasavex.wing.ble.common.EXTRA_ADDRESS";
  public static final String EXTRA_ADDRESS_DEVICE = "com.quasavex.wing.ble.common.EXTRA_ADDRESS_DEVICE";
  public static final String EXTRA_DATA = "com.quasavex.wing.ble.common.EXTRA_DATA";

  public static final String EXTRA_STATUS = "com.quasavex.wing.ble.common.EXTRA_STATUS";

  public static final String EXTRA_UUID = "com.quasavex.wing.ble.common.EXTRA_UUID";

  static int sFlag = 0;

  static String sPicoControllerName = "Pico Controller";
  static String sFinchControllerName = "Finch Controller";
  static String sPicoController2Name = "Pico Controller2";
  public static String stackVersion = null;

  public static String appVersion = null;

  public static int CONNECT_STATUS = -1;

  static long currentReceiveTime = 0;
  static long lastReceiveTime = 0;
  static long lastReportTime = 0;
  static long minInterval = 100;
  static long maxInterval = 0;
  static long minNum = 0;
  static long normalNum = 0;
  /**
   * Read and then reset to false by sendStateBroadcast when it sends the disconnected action, so a
   * manual-disconnect mark reaches exactly one broadcast.
   */
  static boolean sDisconnectManually = false;

  /**
   * Static, so shared by every instance; onCreate and onStartCommand set it true unless the switch
   * property reads as a non-null value other than "1".
   */
  static boolean sHbSwitchEnabled = false;// lark2 switch

  public static boolean isBleConnected = false;

  /**
   * 1 for a Pico Controller, 2 for a Finch Controller or Pico Controller2, 0 while none is known;
   * set by the GATT callback when the link comes up.
   */
  static int deviceType = 0;

  static boolean scanPending = false;

  /**
   * Static flag raised by prepareProgramming just before the poll task thread starts, and lowered
   * by onDestroy.
   */
  public static boolean QueueThread = true;
  /**
   * Dereferenced without null checks by startProgramming and programBlock, so both must already
   * point at the OTA characteristics before an update starts.
   */
  public static BluetoothGattCharacteristic mCharIdentify = null;
  public static BluetoothGattCharacteristic mCharBlock = null;
  /**
   * Set in onCreate and cleared in onDestroy; onStartCommand ignores its intent while this is
   * null.
   */
  public static Context mContext;

  float mAcceleration[];
  float mAngularVelocity[];
  float mSensorState[];
  // GATT notification buffer
  byte[] mCmdBuffer;
  /**
   * Filled by parseKeyData from byte 18 of a key report: mKeyCount packs the two top bits into
   * 0..3, and each mKeyBit field holds 0 or 1.
   */
  int mKeyCount;
  int mKeyBit2;
  int mKeyBit3;
  int mKeyBit4;
  int mKeyBit5;
  int mKeyBit6;
  // Read characteristics buffers
  byte[] mKeyBuffer;
  int mKeyFlags;
  int mKeyStates[];
  // Device name
  String mDeviceName;
  /**
   * Nine-bit values from parseKeyData, each in the range 0..511.
   */
  int mAnalogValue;
  int mAnalogRaw;
  // GATT write buffer
  byte[] mWriteBuffer;
  /**
   * Broadcast as a decimal string under hummingbirdVersion by sendStateBroadcast.
   */
  int mHardwareVersion = 0x0000;
  String mConnectedAddress = null;
  /**
   * connect sets this to STATE_CONNECTING, and prepareProgramming only starts an update while it
   * is STATE_CONNECTED.
   */
  int mConnectionState = STATE_DISCONNECTED;
  int mScanState = STATE_SCAN_STOPED;
  String mDeviceType;
  // Status text
  String mStatusText = "";
  /**
   * True while one GATT operation waits for its callback. The blocking senders and
   * writeCharacteristicNonBlock raise it, and setRequestResult or a timeout lowers it. checkGatt
   * refuses new work while it is set, and it is volatile so the spinning threads see the change
   * made on the callback thread.
   */
  volatile boolean mGattBlocked = false;
  /**
   * Written by setRequestResult before it clears mGattBlocked, so a waiter that sees the flag drop
   * reads the result of its own operation.
   */
  volatile int mRequestResult = 0;
  boolean mConnParamsPending = false;
  /**
   * Guarded by mRequestLock. executeQueue sets it when it dispatches a blocking request, and
   * waitForRequest clears it once the owner sees done or timeout, which lets executeQueue start
   * the next one.
   */
  volatile BleRequest mCurrentRequest = null;
  public Timer disconnectionTimer;

  List mDeviceList;

  List mCharList = new ArrayList();

  // Write queue
  Queue mWriteQueue = new ConcurrentLinkedQueue();

  /**
   * Pairs with mWriteQueue: true from the moment doWrite hands a value to the stack until the
   * write ends, and queueWrite or flushWriteQueue send only while it is false.
   */
  boolean mWriteInProgress = false;
  boolean mAppLaunched = false;
  BluetoothGattCharacteristic mCharWrite;
  BluetoothGattService mGattService;
  BluetoothGattService mOtaService;

  List mServiceList;

  /**
   * Process id recorded in onCreate.
   */
  int mPid;

  /**
   * Native entry points that take raw controller data; the libraries loaded in the static block
   * must define them.
   */
  public static native void nativeBleData(byte[] buffer);

  /** * Native JNI methods */
  public static native void nativeLark2KeyEvent(int keyId, int keyCode, int keyAction,
    int keyFlags, int BatteryLevel, int ReportLevel, int dataLen, int mKeyBit);

  public static native void nativeSensorEvent(byte[] sensor);

  boolean mSkipKeyAction = false;
  /**
   * Reflected CRC-16 with polynomial 0xA001, initial value 0xFFFF and no final XOR, computed bit
   * by bit. The two-entry table picks 0 or 0xA001 from the low bit of crc XOR data, which replaces
   * a branch. Only bit 0 of k is used on each of the eight steps, so the sign extension of the
   * byte shift does not change the result. len 0 returns 0xFFFF. programBlock runs it over the
   * first 18 bytes of each block.
   */
  private static int crc16(byte[] p, int len) {
      int crc = 0xffff;
      int v;
      byte k;
      int i, j;
      int[] polynomial = {0x0000, 0xA001};

      for (i = 0; i < len; i++) {
          k = p[i];

          for (j = 0; j < 8; j++) {
              // Index 1 selects the polynomial when the lowest bits of crc and data differ, index
              // 0 selects 0 when they agree.
              v = polynomial[((crc ^ k) & 1)];
              crc >>= 1;
              crc = crc ^ v;
              k >>= 1;
          }
      }
      return crc;
  }
  /** * Returns the current status of the request */
  private BleRequestStatus waitForRequest(BleRequest request) {
      // Polled by the write and notify helpers in a loop. The status is returned only when this
      // request is the current one; otherwise the method sleeps 1 ms and reports no_such_request
      // so the caller keeps polling. Taking mRequestLock here waits out any blocking GATT call
      // that executeQueue is running while it holds the lock.
      mRequestLock.lock();
      // 检查 是否为当前正在执行的Request
      if (request == mCurrentRequest) {
          // Clearing mCurrentRequest on done or timeout is what frees executeQueue to dispatch the
          // next pending request; a processing status leaves it in place.
          BleRequestStatus ret = mCurrentRequest.status;
          // clear request
          if (ret == BleRequestStatus.done)
              mCurrentRequest = null;
          if (ret == BleRequestStatus.timeout)
              mCurrentRequest = null;
          mRequestLock.unlock();
          return ret;
      } else {
          // keep wait
          mRequestLock.unlock();

          try {
              Thread.sleep(1);
          } catch (InterruptedException e) {
              e.printStackTrace();
          }
          return BleRequestStatus.no_such_request;
      }
  }

  public static native void DecodeGyroCoefficient(byte[] data);
  public static native void DecodeGyroCoefficient2(byte[] data);
  public static native void DecodeMagCalibrationCoefficient(byte[] data, int mag_len);
  public static native void DecodeMagCalibrationCoefficient2(byte[] data);
  public static native float[] GetAccCoefficient2();
  public static native float[] GetAcceleration();
  public static native float[] GetAngularVelocity();
  public static native float[] GetAngularVelocity2();
  public static native int[] GetHBKeyState();
  public static native int[] GetHBKeyState2();
  public static native float[] GetHBSensorState();
  public static native float[] GetHBSensorState2();
  public static native int GetHBTemperature2();
  public static native int GetHBTriggerKeyState2();
  public static native void ResetHBSensor();
  public static native void ResetHBSensor2();
  /**
   * Adds extras that depend on the action: the manual-disconnect flag, a fixed ServiceState of 1
   * for the created action, or the hardware version and device type as strings. Every other action
   * goes out without extras.
   */
  void sendStateBroadcast(String action) {
      Log.d("HummingBirdControllerService", "Broadcast Update: " + action);

      Intent intent = new Intent(action);
      if (action.equals(ACTION_BLEPICO_DISCONNECTED)) {
          Log.d("HummingBirdControllerService",
              "mIsDisconnectManually: " + sDisconnectManually);
          intent.putExtra("isDisconnectManually", sDisconnectManually);
          sendBroadcast(intent);
          // Reset after the send, so the next disconnect counts as not manual unless the flag is
          // set again.
          sDisconnectManually = false;
      } else if (action.equals(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED)) {
          intent.putExtra("ServiceState", 1);
          sendBroadcast(intent);
      } else if (action.equals(ACION_BLE_HUMMINGBIRD_VERSION_TYPE)) {
          intent.putExtra("hummingbirdVersion", mHardwareVersion + "");
          // String concatenation turns a null mDeviceType into the text "null" rather than leaving
          // the extra out.
          intent.putExtra("hummingbirdType", mDeviceType + "");
          sendBroadcast(intent);
      } else {
          sendBroadcast(intent);
      }
  }

  /**
   * Carries the device address under connected_device_mac for the given action.
   */
  void sendConnectionBroadcast(String action, String address) {
      Intent intent = new Intent(action);
      intent.putExtra("connected_device_mac", address);
      sendBroadcast(intent);
  }

  /**
   * Reports one scanned device with its name, address and signal strength under
   * ACION_BLE_DEVICE_INFO.
   */
  void sendDeviceInfoBroadcast(String name, String address, int rssi) {
      Intent intent = new Intent(ACION_BLE_DEVICE_INFO);
      intent.putExtra("DeviceName", name);
      intent.putExtra("DeviceMac", address);
      intent.putExtra("DeviceRssi", rssi);
      sendBroadcast(intent);
  }

  /**
   * Synchronized on the service, as flushWriteQueue is, so the empty check and the add cannot
   * interleave with a dequeue. A write goes straight out only when nothing is queued and none is
   * in flight, which keeps raw writes in order; otherwise it waits in mWriteQueue for
   * flushWriteQueue.
   */
  synchronized void queueWrite(byte rawdata[]) {
      if (mWriteQueue.isEmpty() && !mWriteInProgress) {
          Log.d("HummingBirdControllerService", "writeCharacteristic writeValues");
          doWrite(rawdata);
      } else {
          Log.d("HummingBirdControllerService", "writeCharacteristic writeQueue.add");
          mWriteQueue.add(rawdata);
      }
  }

  // Version string
  String mVersion = "2.2.2.0";

  // mVersion as a number: 2.2.2.0 gives 2220
  int mVersionCode = 2220;

  // Service mode
  int mServiceMode = SERVICE_READY;

  boolean mDataReady = false;

  /**
   * Retry counter for connection attempts.
   */
  int mRetryCount = 0;
  /**
   * Created in onCreate; prepareProgramming starts it on a new thread, so prepareProgramming
   * called before onCreate would start a thread with nothing to run.
   */
  Runnable mRequestQueueTask = null;
  private volatile boolean mServiceRunning = false;
  /**
   * Guards mCurrentRequest and mPendingRequests in addRequestToQueue, waitForRequest and
   * executeQueue.
   */
  final Lock mRequestLock = new ReentrantLock();

  /**
   * Held only around the timeout check in the blocking notify and write loops.
   */
  final Lock mWaitLock = new ReentrantLock();

  /**
   * FIFO of queued requests, created in onCreate; addRequestToQueue or executeQueue called before
   * onCreate would find null here.
   */
  volatile LinkedList mPendingRequests;

  /**
   * Collects the non-blocking write requests that executeQueue has sent.
   */
  volatile LinkedList mNonBlockingRequests;

  /** * Loads the image header of specified file */
  boolean loadFirmware(String fileName, boolean asset) {
      // Fills mFirmwareBuffer from an asset or a file path and parses the image header from it: a
      // version code from bytes 4 and 5, a data length from bytes 6 and 7, and a four-byte
      // signature from bytes 8 to 11. The lowest bit of the version code picks image type 'b' when
      // set and 'a' when clear, so version 0x0003 gives 'b' and 0x0002 gives 'a'. On an I/O error
      // it logs and returns false.
      InputStream is;
      // Cleared first so that a failed load leaves no mismatch from an earlier image.
      mVersionMismatch = false;

      try {
          if (asset)
              is = getAssets().open(fileName);
          else {
              File file = new File(fileName);
              is = new FileInputStream(file);
          }
        // A single read of at most 262144 bytes: a larger image is cut off at the buffer size, and
        // bytes past a shorter image keep whatever an earlier load left there.
        try {
            is.read(mFirmwareBuffer, 0, mFirmwareBuffer.length);
        } finally {
            is.close();
        }

      } catch (IOException e) {
          Log.i("hbfile", "error ");
          e.printStackTrace();
          return false;
      }

      // Read version code
      mFwHeader.mVersionCode = Conversion.buildUint16(mFirmwareBuffer[5], mFirmwareBuffer[4]);

      // Read size
      mFwHeader.mDataLength = Conversion.buildUint16(mFirmwareBuffer[7], mFirmwareBuffer[6]);

      // Least significant bit of the version code defines image type: 'a' or 'b'
      mFwHeader.mType = ((mFwHeader.mVersionCode & 0x01) == 0x01) ? 'b' : 'a';

      System.arraycopy(mFirmwareBuffer, 8, mFwHeader.mSignature, 0, 4);
      // True only when the device type is known and differs from the image type;
      // prepareProgramming later reads this flag to decide whether to start programming.
      mVersionMismatch = (mDeviceType != null)
        && !mFwHeader.mType.toString().equals(mDeviceType);
      return true;
  }

  /** * Sends the next firmware block and reports the progress */
  void programBlock() {
      // Each call sends at most one 20-byte block, and only while mProgramming is set: bytes 0 and
      // 1 hold the block index, bytes 2 to 17 hold 16 firmware bytes from byteOffset, and bytes 18
      // and 19 hold the CRC-16 of the first 18. For block 3, byteOffset is 48. Index and offset
      // advance only after waitIdle2 sees the write complete, so a rejected or unconfirmed block
      // is sent again on the next call.
      if (mProgramming) {
          // A blockCount of 0 fails this test, so an empty image sends nothing.
          if (mOtaProgress.blockIndex < mOtaProgress.blockCount) {
              mProgramming = true;
              mBlockBuffer[0] = Conversion.loUint16(mOtaProgress.blockIndex);
              mBlockBuffer[1] = Conversion.hiUint16(mOtaProgress.blockIndex);
              // Throws if byteOffset + 16 runs past the 262144-byte firmware buffer.
              System.arraycopy(mFirmwareBuffer, (int) mOtaProgress.byteOffset, mBlockBuffer, 2, 16);
              int crc = crc16(mBlockBuffer, 18);
              mBlockBuffer[18] = Conversion.loUint16(crc);
              mBlockBuffer[19] = Conversion.hiUint16(crc);
              StringBuilder sb = new StringBuilder(20);
              for (int i = 0; i < 20; i++) {
                  sb.append(String.format("%02x ", mBlockBuffer[i]));
              }
              mCharBlock.setValue(mBlockBuffer);
              // Raises mGattBlocked before the write, so the waitIdle2 call below can wait for the
              // callback to lower it.
              boolean success = writeCharacteristicNonBlock(mCharBlock);
              Log.e("HummingBirdControllerService", "get back data blockReq: write " + mOtaProgress.blockIndex);
              if (success) {
                  Log.e("HummingBirdControllerService", "test success");
                  if (waitIdle2(500)) {
                      Log.e("HummingBirdControllerService", "GATT_WRITE_TIMEOUT else");
                      mOtaProgress.blockIndex += 1;
                      mOtaProgress.byteOffset += 16;
                      // Integer percent of blocks sent: 50 of 200 gives 25. Progress is broadcast
                      // only when it changes and stays below 100; reaching 100 broadcasts success
                      // with progress 100.
                      short progress = (short) (mOtaProgress.blockIndex * 100 / mOtaProgress.blockCount);
                      if (progress < 100 && mLastProgress != progress) {
                          mLastProgress = progress;
                          Log.e("HummingBirdControllerService", "upgrade progress " + progress + "type :" + mDeviceType);
                          Intent intent = new Intent(ACION_BLE_OTA_UPGRADE_PROGRES);
                          intent.putExtra("progress", (int) progress);
                          sendBroadcast(intent);
                      } else if (progress >= 100) {
                          Intent intent = new Intent(ACION_BLE_OTA_SUCCESS);
                          intent.putExtra("progress", 100);
                          sendBroadcast(intent);
                      }
                  }
              } else {
                  Log.e("HummingBirdControllerService",
                    "gatt write fail " + "GATT writeCharacteristic failed\n");
              }
          }
          // The finish work runs on its own thread once programming has stopped.
          if (!mProgramming) {
              new Thread(new StopProgrammingTask(this)).start();
          }
      }
  }

  /**
   * At one second or more into the update it estimates a rate and a total time. With 4096 bytes
   * sent after 10 s of a 16384-byte image, the rate is 409 bytes/s and the estimate is 16384 /
   * 4096 * 10 = 40 s. The seconds check prevents an integer division by zero.
   */
  void updateProgressText() {
      int seconds = mOtaProgress.elapsedMs / 1000;
      if (seconds > 0) {
          int rate = (int) (mOtaProgress.byteOffset / seconds);
          // mDataLength << 2 is the image size in bytes, because the length field counts 4-byte
          // units.
          float total = (float) (mFwHeader.mDataLength << 2) / mOtaProgress.byteOffset * seconds;
          String text = String.format("Time: %d / %d sec", seconds, (int) total);
          new StringBuilder().append(text)
            .append(String.format("    Bytes: %d (%d/sec)", mOtaProgress.byteOffset, rate));
      }
  }

  /**
   * Broadcasts ACION_BLE_BOOT_RECONNECT with no extras.
   */
  void sendBootReconnectBroadcast() {
      sendBroadcast(new Intent(ACION_BLE_BOOT_RECONNECT));
  }

  /** * Parses key states and trigger values from a key report */
  void parseKeyData(byte[] data) {
      // The report must hold at least 19 bytes. getBooleanArray puts the most significant bit at
      // index 0, so bits[0] is bit 7 of byte 18 and bits[7] is bit 0. For byte 18 = 0x81 and byte
      // 17 = 0x10: mKeyCount = 2, and mAnalogValue = 256 + 16 = 272.
      boolean[] bits = getBooleanArray(data[18]);
      int count = bits[0] ? 2 : 0;
      mKeyCount = bits[1] ? count + 1 : count;
      mKeyBit2 = bits[2] ? 1 : 0;
      mKeyBit3 = bits[3] ? 1 : 0;
      mKeyBit4 = bits[4] ? 1 : 0;
      if (bits[5]) {
          Log.d("BLEKEY", "press APP");
          mKeyBit5 = 1;
      } else {
          mKeyBit5 = 0;
      }
      mKeyBit6 = bits[6] ? 1 : 0;
      mAnalogValue = (bits[7] ? 256 : 0) + (data[17] & 0xff);
      // Byte 16 shifted left one place, plus the top bit of byte 15: 0x80 and 0x80 give 256 + 1 =
      // 257. The & 1 after the shift makes the sign extension of a negative byte harmless.
      mAnalogRaw = ((data[16] & 0xff) << 1) + (((data[15] >> 7) & 1) == 1 ? 1 : 0);
  }

  // Img File path
  String mFirmwarePath = null;
  /**
   * Set when notifications are enabled.
   */
  boolean mNotifyEnabled = false;
  private BluetoothManager mBluetoothManager;
  BluetoothAdapter mBluetoothAdapter;
  BluetoothGatt mBluetoothGatt;
  /**
   * Returned from onBind and also registered as a system service named hbservice in onCreate.
   */
  private HummingBirdAIDLService.Stub mBinder = new HummingBirdBinder(this);
  private final BluetoothGattCallback mGattCallback = new HummingBirdGattCallback(this);
  private ScanCallback mScanCallback = new BleScanCallback(this);
  /**
   * Legacy scan callback, used by scanBleDevice only below API 21; API 21 and above use
   * mScanCallback through BluetoothLeScanner.
   */
  @SuppressWarnings ("deprecation")
  private BluetoothAdapter.LeScanCallback mLeScanCallback = new BleLeScanCallback(this);
  /**
   * Both receivers are registered in onCreate and unregistered and nulled in onDestroy.
   */
  private BroadcastReceiver mStateReceiver = new BluetoothStateReceiver(this);
  private BroadcastReceiver mDeviceReceiver = new HummingBirdBroadcastReceiver(this);
  /**
   * Raised by startProgramming and lowered by stopProgramming and onDestroy; programBlock does
   * nothing while it is false.
   */
  boolean mProgramming = false;
  final Lock mProgramLock = new ReentrantLock();
  /**
   * Built in onCreate on the main looper; connect posts message 1024 to it with a 10 s delay.
   */
  Handler mHandler;

  /**
   * Big-endian: {0x01, 0x02, 0x03, 0x04} gives 0x01020304, and a first byte of 0xFF gives a
   * negative result because it lands in the sign bit. Arrays that are not exactly 4 bytes long
   * return 0. The first shift acts on 0 and changes nothing.
   */
  static public int bytes2int(byte[] b) {
      int mask = 0xff;
      int temp = 0;
      int res = 0;
      if (b.length == 4) {
          res <<= 8;
          temp = b[0] & mask;
          res |= temp;

          res <<= 8;
          temp = b[1] & mask;
          res |= temp;

          res <<= 8;
          temp = b[2] & mask;
          res |= temp;

          res <<= 8;
          temp = b[3] & mask;
          res |= temp;
          return res;
      } else {
          return 0;
      }
  }
  // Connection parameters characteristic
  BluetoothGattCharacteristic mCharConnReq = null;

  /**
   * Reset to 0 each time startProgramming runs.
   */
  long mStartTime = 0;

  /**
   * Reset to 0 each time startProgramming runs.
   */
  int mPollCount = 0;
  List mScanResults = new ArrayList();
  /**
   * Null until a GATT client exists; otherwise returns the services the stack found on its last
   * discovery.
   */
  public List getSupportedGattServices() {
      if (mBluetoothGatt == null)
          return null;

      return mBluetoothGatt.getServices();
  }
  /**
   * Neither overload does anything and both return false; connect calls the int form.
   */
  public boolean updateLarkStatus(String larkStatus, int state) {
      return false;
  }
  public boolean updateLarkStatus(String service, String state) {
      return false;
  }

  // OTA started flag
  boolean mOtaStarted = false;

  /**
   * Header of the image on the target device; mFwHeader below holds the header parsed from the
   * firmware file by loadFirmware.
   */
  public FirmwareHeader mTargImgHdr = new FirmwareHeader();
  // OTA image header from file
  FirmwareHeader mFwHeader = new FirmwareHeader();

  /**
   * Progress of the current update: byteOffset and blockIndex advance by 16 and 1 per confirmed
   * block, prepareProgramming sets blockCount, and elapsedMs drives updateProgressText.
   */
  OtaProgress mOtaProgress = new OtaProgress();

  long mOtaStartTime = 0;

  /** * Register the mCallbacks of applications */
  final RemoteCallbackList mCallbacks = new RemoteCallbackList();
  // Firmware buffer
  final byte[] mFirmwareBuffer = new byte[262144];

  /**
   * One OTA block on the air: 2 bytes of index, 16 of data and 2 of CRC, which is why the copy
   * length is 16 and the CRC covers 18 bytes.
   */
  final byte[] mBlockBuffer = new byte[20];

  // Poll timer
  Timer mProgressTimer = null;

  // OTA programming progress update task
  TimerTask mProgressTimerTask = null;

  // Version mismatch flag
  boolean mVersionMismatch = false;

  /**
   * Sends a raw value through mCharWrite, which writeOTABlock and writeOTAIdentfy reassign, so it
   * targets whichever characteristic was chosen last; its length is logged, so an empty value
   * goes out too. Nothing is sent when the value, the GATT client or the characteristic is
   * missing.
   */
  private void doWrite(byte rawdata[]) {
      if (rawdata == null || mBluetoothGatt == null || mCharWrite == null) {
          Log.d("HummingBirdControllerService", "writeCharacteristic null");
          return;
      }
      Log.d("HummingBirdControllerService", "writeCharacteristic doWrite ="
        + rawdata.length);
      mCharWrite.setValue(rawdata);

      // Set before the write starts, so a completion that arrives at once finds it set; it must be
      // cleared when the write ends, or flushWriteQueue sends nothing more.
      mWriteInProgress = true;

      boolean res = mBluetoothGatt.writeCharacteristic(mCharWrite);

      if (!res) {
          // Stop if the characteristic could not be written
          mWriteInProgress = false;
          Log.d("HummingBirdControllerService", "writeCharacteristic failed");
      }
  }

  int mLastProgress = 0;

  String mLastKeyReportHex = null;

  /**
   * Most significant bit first: 0x81 gives true at indexes 0 and 7 and false elsewhere. Only eight
   * shifts are read, so the sign extension of a negative byte never shows up in the result.
   */
  public static boolean[] getBooleanArray(byte b) {
      boolean[] array = new boolean[8];
      for (int i = 7; i >= 0; i--) {
          array[i] = (b & 1) == 1;
          b >>= 1;
          // 右移一位，相当于/2
          // 这里要右移，没有别的办法，因为我们每一次判断的是最小位是否为1
      }
      return array;
  }

  /**
   * Sends at most one queued value, and only when no write is in flight; it shares the service
   * monitor with queueWrite, so the two cannot interleave.
   */
  final synchronized void flushWriteQueue() {
      if (!mWriteQueue.isEmpty() && !mWriteInProgress) {
          Log.d("HummingBirdControllerService", "writeCharacteristic nextWrite");
          byte rawdata[] = (byte[]) mWriteQueue.poll();
          doWrite(rawdata);
      }
  }

  /**
   * Builds a 12-byte ident from the header: version low and high byte, length low and high byte,
   * and the four signature bytes; bytes 8 to 11 stay zero. It writes the ident as a blocking
   * request, then starts the polling thread and a progress timer that fires every 1000 ms from now
   * on. It must not run on the thread that drives executeQueue, or the write never completes.
   */
  final void startProgramming() {
      mProgramming = true;

      // Build the ident string
      byte[] ident = new byte[12];
      ident[0] = Conversion.loUint16(mFwHeader.mVersionCode);
      ident[1] = Conversion.hiUint16(mFwHeader.mVersionCode);
      ident[2] = Conversion.loUint16(mFwHeader.mDataLength);
      ident[3] = Conversion.hiUint16(mFwHeader.mDataLength);
      System.arraycopy(mFwHeader.mSignature, 0, ident, 4, 4);
      StringBuilder sb = new StringBuilder(12);
      for (byte b : ident) {
          sb.append(String.format("%02x ", b));
      }
      Log.e("HummingBirdControllerService", "first data for ffc1 " + sb.toString());
      // Send ident sequence on OAD characteristic

      mCharIdentify.setValue(ident);
      // At most two attempts: each timeout (-3) counts one, and the second timeout returns before
      // the thread or the timer is started.
      int tryagain = 0;
      int res = -3;
      while (res == -3) {
          if (tryagain == 2) {
              Log.e("HummingBirdControllerService", "startProgramming The conditions are not ready");
              return;
          }
          res = writeCharacteristic(mCharIdentify);
          tryagain++;
      }
      // 开启 ota 线程
      new Thread(new OtaProgramRunnable(this)).start();

      mProgressTimer = new Timer();
      mProgressTimerTask = new ProgressTimerTask(this);
      mProgressTimer.scheduleAtFixedRate(mProgressTimerTask, 0, 1000);
      mStartTime = 0;
      mPollCount = 0;
  }

  /**
   * Broadcasts the OTA-failed action whenever blockIndex has not reached blockCount, then cancels
   * and purges the progress timer and lowers mProgramming. It can be called when no timer exists.
   */
  void stopProgramming() {
      if (mOtaProgress.blockIndex != mOtaProgress.blockCount && mProgramming) {
          Log.e("HummingBirdControllerService", "Programming cancelled\n");
      }
      if (mProgressTimer != null) {
          mProgressTimer.cancel();
          mProgressTimer.purge();
      }
      if (mProgressTimerTask != null) {
          mProgressTimerTask.cancel();
      }
      mProgressTimerTask = null;
      mProgramming = false;
      if (mOtaProgress.blockIndex != mOtaProgress.blockCount) {
          Log.e("HummingBirdControllerService", "Programming cancelled\n");
          sendBroadcast(new Intent(ACION_BLE_LARK2_OTA_FAILED));
      }
  }

  /** * Resets the progress, sets connection parameters and starts programming if possible */
  boolean prepareProgramming() {
      // Resets progress, starts the poll task, enables block notifications, writes the connection
      // parameters and then starts programming. blockCount is the length field divided by 4 and
      // cast to short: a length of 4096 gives 1024 blocks of 16 bytes, 16384 bytes in all.
      boolean started = true;
      mOtaProgress.byteOffset = 0;
      mOtaProgress.blockIndex = 0;
      mOtaProgress.elapsedMs = 0;
      mOtaProgress.blockCount = (short) (mFwHeader.mDataLength / 4L);
      QueueThread = true;
      // Started before the queued notify request below, which waits in waitForRequest until
      // executeQueue processes it.
      new Thread(mRequestQueueTask).start();
      Log.i("HummingBirdControllerService",
        "get back data blockReq unlock mCharBlock notify "
        + setCharacteristicNotification(mCharBlock, true));
      mConnParamsPending = true;
      // Four 16-bit values, 12, 12, 0 and 50, each written as its loUint16 byte and then its
      // hiUint16 byte, 8 bytes in all.
      byte[] params = {Conversion.loUint16(12L), Conversion.hiUint16(12L), Conversion.loUint16(12L),
        Conversion.hiUint16(12L), 0, 0, Conversion.loUint16(50L), Conversion.hiUint16(50L)};
      if (mCharConnReq != null) {
          mCharConnReq.setValue(params);
          // -3 means the blocking write timed out; clearing the pending flag then makes this
          // method return false below.
          if (writeCharacteristic(mCharConnReq) == -3) {
              mConnParamsPending = false;
              Log.e("HummingBirdControllerService", "setConnectionParameters The conditions are not ready");
          } else {
              new Thread(new ConnectionParamsRunnable(this)).start();
          }
      } else {
          Log.i("HummingBirdControllerService", "mCharConnReq==null");
      }
      // With no mCharConnReq the pending flag stays set, so only a parameter write timeout or a
      // link that is not connected stops the start. A matching image sends the same-version
      // broadcast and still returns true.
      if (mConnParamsPending && mConnectionState == STATE_CONNECTED) {
          if (mVersionMismatch) {
              startProgramming();
          } else {
              sendBroadcast(new Intent(ACION_BLE_OTA_VERSIONORTYPE));
          }
      } else {
          started = false;
      }
      return started;
  }

  /** * Processes the current request or starts the next queued one */
  void executeQueue() {
      // One tick of the request pump, run under mRequestLock. While a request is current, each
      // tick adds one to curTimeout and sleeps 10 ms with the lock held, and after 501 ticks the
      // request is marked timeout, which its waiter sees and clears. Otherwise the head of
      // mPendingRequests is dispatched, and blocking sends run to completion inside this call
      // with the lock held.
      mRequestLock.lock();
      if (mCurrentRequest != null) {
          try {
              mCurrentRequest.curTimeout++;
              if (mCurrentRequest.curTimeout > GATT_TIMEOUT) {
                  mCurrentRequest.status = BleRequestStatus.timeout;
              }
              // The sleep happens with the lock held, so addRequestToQueue and waitForRequest wait
              // through it.
              Thread.sleep(10, 0);
          } catch (Exception e) {
              e.printStackTrace();
          }
          mRequestLock.unlock();
      } else {
          if (mPendingRequests != null && mPendingRequests.size() != 0) {
              BleRequest request =
                (BleRequest) mPendingRequests.removeFirst();
              switch (request.operation) {
                  case rdBlocking:
                      // A zero timeout becomes GATT_TIMEOUT; the same rule is applied to blocking
                      // writes and notify settings below.
                      if (request.timeout == 0) {
                          request.timeout = GATT_TIMEOUT;
                      }
                      request.curTimeout = 0;
                      mCurrentRequest = request;
                      if (sendBlockingReadRequest(request) == -2) {
                          Log.e("HummingBirdControllerService",
                            "executeQueue rdBlocking: error, BLE was busy or device disconnected");
                      }
                      break;
                  case wr:
                      // A plain write is not made current, so the next tick can dispatch another
                      // request at once without waiting for its callback.
                      mNonBlockingRequests.add(request);
                      sendNonBlockingWriteRequest(request);
                      break;
                  case wrBlocking:
                      if (request.timeout == 0) {
                          request.timeout = GATT_TIMEOUT;
                      }
                      mCurrentRequest = request;
                      if (sendBlockingWriteRequest(request) == -2) {
                          Log.e("HummingBirdControllerService",
                            "executeQueue wrBlocking: error, BLE was busy or device disconnected");
                      }
                      break;
                  case nsBlocking:
                      if (request.timeout == 0) {
                          request.timeout = GATT_TIMEOUT;
                      }
                      mCurrentRequest = request;
                      if (sendBlockingNotifySetting(request) == -2) {
                          Log.e("HummingBirdControllerService",
                            "executeQueue nsBlocking: error, BLE was busy or device disconnected");
                      }
                      break;
                  default:
                      break;
              }
          }
          mRequestLock.unlock();
      }
  }

  /**
   * Drops every queued raw write and marks none in flight, so the next queueWrite sends straight
   * away.
   */
  void clearWriteQueue() {
      mWriteQueue.clear();
      mWriteInProgress = false;
  }

  /**
   * Called when a GATT operation completes. The order matters: the result is stored before the
   * flag drops, so the spinning sender reads the result of its own operation once it sees
   * mGattBlocked false.
   */
  void setRequestResult(int result) {
      mRequestResult = result;
      mGattBlocked = false;
  }

  /** * Add new request */
  public boolean addRequestToQueue(BleRequest request) {
      // Returns false for a null request or characteristic. Otherwise it gives the request an id
      // and appends it to mPendingRequests under mRequestLock, where executeQueue takes requests
      // in FIFO order.
      if (request == null)
          return false;
      if (request.characteristic == null)
          return false;

      Log.e("HummingBirdControllerService", request.characteristic.getUuid().toString());
      mRequestLock.lock();
      // enqueue the request
      if (mPendingRequests.peekLast() != null) {
          request.id = ((BleRequest) mPendingRequests.peekLast()).id + 1;
      } else {
          request.id = 0;
      }
      mPendingRequests.add(request);
      mRequestLock.unlock();

      return true;
  }

  /**
   * True only when an adapter and a GATT client exist and no blocking operation is outstanding;
   * the busy case is logged at debug level because it is an expected state.
   */
  public boolean checkGatt() {
      boolean result = true;

      if (mBluetoothAdapter == null) {
          Log.w("HummingBirdControllerService",
            "checkGatt() " + "BluetoothAdapter not initialized");
          result = false;
      } else if (mBluetoothGatt == null) {
          Log.w("HummingBirdControllerService",
            "checkGatt() " + "BluetoothGatt not initialized");
          result = false;
      } else if (mGattBlocked) {
          Log.d("HummingBirdControllerService",
            "checkGatt() " + "Cannot start operation : Blocked");
          result = false;
      }
      return result;
  }

  /** * Closes GATT client */
  public void close() {
      // Releases the GATT client and nulls it, so the next connect builds a new one instead of
      // reusing it.
      if (mBluetoothGatt != null) {
          mBluetoothGatt.close();
          mBluetoothGatt = null;
      }
  }

  /** * Connects to the GATT server hosted on the Bluetooth LE device. */
  public boolean connect(final String address) {
      // Returns true once a connection attempt has started, not when the link is up; the GATT
      // callback reports the outcome. The address must be six colon-separated pairs of hex digits,
      // because getRemoteDevice throws IllegalArgumentException on a malformed address.
      if (mBluetoothAdapter == null || address == null) {
          Log.w("HummingBirdControllerService",
            "BluetoothAdapter not initialized or unspecified address.");
          return false;
      }
      if ("".equals(address)) {
          Log.w("HummingBirdControllerService", "address is not a Mac");
          return false;
      }
      String pattern = "([A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}";
      boolean isMatch = address.matches(pattern);
      if (!isMatch) {
          Log.w("HummingBirdControllerService", "address is not a Mac");
          return false;
      }

      final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

      if (device == null) {
          Log.w("HummingBirdControllerService",
            "Device not found.  Unable to connect.");
          return false;
      }
      // Posts message 1024 with a 10 s delay and stops scanning before connecting.
      mHandler.sendEmptyMessageDelayed(1024, 10000);
      scanBleDevice(false);
      // The same address, in any letter case, with a client still open is reconnected on that
      // client; any other address tears down the old link first and connects directly with
      // autoConnect false.
      if (address.equalsIgnoreCase(mConnectedAddress) && mBluetoothGatt != null) {
          Log.w("HummingBirdControllerService", "mBluetoothGatt.connect().");
          mBluetoothGatt.connect();
      } else {
          mConnectedAddress = null;
          if (mConnectionState != STATE_DISCONNECTED) {
              disconnect();
              close();
              mBluetoothGatt = null;
          }
          try {
              // Connect directly, so autoConnect is false
              mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
          } catch (Exception e) {
              Log.d("HummingBirdControllerService", "Exception ! device.connectGatt failed !");
              e.printStackTrace();
              return false;
          }
      }
      // The address and name are recorded only after a connection attempt has started; every early
      // return above leaves the previous mConnectedAddress unchanged.
      mConnectedAddress = address;
      mDeviceName = device.getName();

      mConnectionState = STATE_CONNECTING;
      LarkStatus.connectStatus = STATE_CONNECTING;
      updateLarkStatus("larkStatus", STATE_CONNECTING);
      return true;
  }

  /** * Return CRC6 value of the specified array. */
  public byte crc6_xCal(byte[] values, int nbBytes) {
      // Reflected CRC with polynomial 0x30 and initial value 0. Each byte is XORed in, then
      // shifted right eight times, with 0x30 XORed in whenever the bit shifted out was 1. For the
      // single byte 0x01 the value runs 0x30, 0x18, 0x0C, 0x06, 0x03, 0x31, 0x28 and ends at 0x14.
      // nbBytes 0 returns 0.
      byte crc6 = 0x00;
      int index = 0;
      while (nbBytes-- > 0) {
          crc6 = (byte) (crc6 ^ values[index++]);// 异或运算,相当于C中的^
          for (int i = 0; i < 8; i++) {
              if ((crc6 & 0x01) == 0x01) {
                  crc6 = (byte) (((crc6 & 0xFF) >> 1) ^ 0x30);
              } else
                  crc6 = (byte) ((crc6 & 0xFF) >> 1); // Shift to right
          }
      }
      return crc6;
  }

  public byte crc8_xCal(byte[] val, int len) {
      // Same bit-by-bit reflected scheme as crc6_xCal, with polynomial 0x8C and initial value 0;
      // len 0 returns 0.
      byte crc = 0;
      int crc8_x[] = { 0x8C };

      for (int i = 0; i < len; i++) {
          crc ^= val[i];
          for (int j = 0; j < 8; j++) {
              if ((crc & 1) != 0) {
                  crc = (byte) (((crc & 0xFF) >> 1) ^ crc8_x[0]);
              } else {
                  crc = (byte) ((crc & 0xFF) >> 1);
              }
          }
      }
      return crc;
  }

  /** * Disconnects an existing connection or cancel a pending connection. */
  public void disconnect() {
      // Only requests the disconnect; the result arrives through the GATT callback, and the client
      // stays open until close is called, which is why onDestroy and connect call both. Without an
      // adapter or client it returns before the native key state is touched.
      if (mBluetoothAdapter == null || mBluetoothGatt == null) {
          Log.w("HummingBirdControllerService",
            "Can not disconnect because BluetoothAdapter not initialized");
          return;
      }
      // 断开连接的时候把 手柄所有状态清零
      nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
      if (mConnectionState != STATE_DISCONNECTED) {

          mBluetoothGatt.disconnect();
      } else {
          Log.w("HummingBirdControllerService", "STATE IS ALREADY DISCONNECTED");
      }

  }
  /** * 获取蜂鸟开关状态 */
  public String getHBSwitchStatus() {
      // Runs the getprop command and returns the first line of its output; it returns null on an
      // I/O error or when the output is empty.
      String switchStatus = null;
      try {
          Process process = Runtime.getRuntime().exec(
            "getprop persist.pvrcon.config.status");
          InputStreamReader reader = new InputStreamReader(
                  process.getInputStream());
          BufferedReader reader2 = new BufferedReader(reader);
          switchStatus = reader2.readLine();
          reader2.close();
          process.destroy();
      } catch (IOException e) {
          e.printStackTrace();
      }
      return switchStatus != null && !switchStatus.isEmpty() ? switchStatus
        : null;
  }

  /** * 初始化 蓝牙服务 */
  public boolean initialize() {
      // Get a reference to BluetoothAdapter through BluetoothManager.
      if (mBluetoothManager == null) {
          // The manager is fetched only once, but every call reallocates the read, write, command
          // and key buffers at 64, 36, 17 and 32 bytes. Returns false when either the manager or
          // the adapter is missing.
          mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
          if (mBluetoothManager == null) {
              Log.e("HummingBirdControllerService", "Unable to initialize BluetoothManager.");
              return false;
          }
      }
      mReadBuffer = new byte[64];
      mWriteBuffer = new byte[36];
      mCmdBuffer = new byte[17];
      mKeyBuffer = new byte[32];
      mBluetoothAdapter = mBluetoothManager.getAdapter();
      if (mBluetoothAdapter == null) {
          Log.e("HummingBirdControllerService", "Unable to obtain a BluetoothAdapter.");
          return false;
      }

      return true;
  }

  /**
   * Every binding gets the same mBinder instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
      return mBinder;
  }

  /**
   * The order matters: the handler and the receivers exist before initialize, and mContext is set
   * before anything reads it. The request lists and the poll task are created here, so queueing a
   * request or preparing an update before onCreate has run fails. Errors from the system-service
   * registration are only logged.
   */
  @Override
  public void onCreate() {
      super.onCreate();

      Log.d("HummingBirdControllerService", "ble service onCreate");

      mPid = android.os.Process.myPid();

      mHandler = new HummingBirdMessageHandler(this, getMainLooper());

      BleOTA.setService(this);

      // BluetoothAdapter change listen
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      registerReceiver(mStateReceiver, filter);

      IntentFilter filter2 = new IntentFilter();
      filter2.addAction(ACTION_BLE_DEVICEREADY);
      filter2.addAction(ACTION_BLE_WING_DEVICE);
      filter2.addAction(ACION_BLE_HUMMINGBIRD_SWICH_STATE);
      registerReceiver(mDeviceReceiver, filter2);

      initialize();

      mContext = this;
      sendStateBroadcast(ACTION_HUMMINGBIRD_CONTROLLER_SERVICE_CREATED);
      mPendingRequests = new LinkedList();
      mNonBlockingRequests = new LinkedList();
      mRequestQueueTask = new RequestQueueTask(this);
      mGattBlocked = false;

    try {
        PvrManager.getInstance(this).addSystemService("hbservice", mBinder);
    } catch (Exception e) {
        Log.d("HummingBirdControllerService", "addSystemService exception !!!");
    }

    // 监听蜂鸟开关状态是否打开
    String swithStatusCreat = getHBSwitchStatus();
    Log.d("HummingBirdControllerService", "swithStatusCreat = " + swithStatusCreat);
    // A null reading, from a failed or empty getprop, counts as enabled, as does "1" in any case.
    if (swithStatusCreat != null && !"1".equalsIgnoreCase(swithStatusCreat)) {
        sHbSwitchEnabled = false;
    } else {
        sHbSwitchEnabled = true;
    }
    // 检查按键配置文件是否存在

    String systemKeyPropPath = "data/local/tmp/SystemKeyConfig.prop"; // 系统用户配置的路径
    // The user key config is preferred; the system default is the fallback, and with neither
    // present mSkipKeyAction is set.
    File file = new File(systemKeyPropPath);
    if (file.exists()) {
          Log.i("HummingBirdControllerService",
            " HummingBirdControllerService system init user key config file exists");
      } else {

          Log.i(
            "HummingBirdControllerService",
            " HummingBirdControllerService system init user key config file do not exists,so use system default keyconfig");
          systemKeyPropPath = "system/etc/SystemKeyConfig.prop"; // 系统默认配置的路径
          file = new File(systemKeyPropPath);
          if (file.exists()) {
              Log.i("HummingBirdControllerService",
                " HummingBirdControllerService system default key config file exists");
          } else {
              Log.i(
                "HummingBirdControllerService",
                " HummingBirdControllerService system default key config file do not exists,so we do not do any change to  key action");
              mSkipKeyAction = true;
          }

      }
      if (!mSkipKeyAction) {
          Properties properties = new Properties();
          try (FileInputStream in = new FileInputStream(file)) {
              properties.load(in);
              // Key actions are skipped when action_home_single_tap is missing or equals "2" after
              // trimming, and also when the file cannot be read.
              if (properties.getProperty("action_home_single_tap") == null
                || properties.getProperty("action_home_single_tap").trim()
                        .equals("2")) {
                  mSkipKeyAction = true;
              } else {
                  mSkipKeyAction = false;
              }

          } catch (FileNotFoundException e) {
              mSkipKeyAction = true;
              e.printStackTrace();
          } catch (IOException e) {
              mSkipKeyAction = true;
              e.printStackTrace();
          }

      }
  }

  /**
   * Unregisters each receiver once and nulls it, disconnects and closes GATT, cancels the progress
   * task and timer, and clears mContext and QueueThread, so a later onStartCommand ignores its
   * intent.
   */
  @Override
  public void onDestroy() {
      super.onDestroy();
      if (mStateReceiver != null) {
          unregisterReceiver(mStateReceiver);
          mStateReceiver = null;
      }
      if (mDeviceReceiver != null) {
          unregisterReceiver(mDeviceReceiver);
          mDeviceReceiver = null;
      }
      disconnect();
      close();

      if (mProgressTimerTask != null) {
          mProgressTimerTask.cancel();
      }

      if (mProgressTimer != null) {
          mProgressTimer.cancel();
      }
      mProgressTimer = null;
      mProgramming = false;
      mContext = null;
      QueueThread = false;
  }

  /**
   * START_STICKY lets the system restart the service with a null intent, which the null check
   * below handles. An app extra only marks the app as launched. A MAC extra connects when the
   * address differs from the current one, or when it matches but the link is down.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      Log.d("HummingBirdControllerService", "onStartCommand " + mConnectionState);

      if (intent != null && mContext != null) {
          if (intent.hasExtra("app")) {
              mAppLaunched = true;
          } else if (intent.hasExtra("ble_mac_addr")) {
              String address = intent.getStringExtra("ble_mac_addr");

              boolean addressChanged = address != null
                && !address.equals(mConnectedAddress);
              boolean reconnectSameAddress = address != null
                && address.equals(mConnectedAddress)
                && mConnectionState == STATE_DISCONNECTED;
              if (addressChanged || reconnectSameAddress) {
                  connect(address);
              }
          }
      }
      // 监听蜂鸟开关状态是否打开
      String swithStatusStart = getHBSwitchStatus();
      Log.d("HummingBirdControllerService", "swithStatusStart = " + swithStatusStart);
      if (swithStatusStart != null && !"1".equalsIgnoreCase(swithStatusStart)) {
          sHbSwitchEnabled = false;
      } else {
          sHbSwitchEnabled = true;
      }

      return START_STICKY;
  }
  /**
   * Keeps the default Service behaviour.
   */
  @Override
  public boolean onUnbind(Intent intent) {
      return super.onUnbind(intent);

  }

  /**
   * Reads directly, without the request queue or mGattBlocked; the value arrives through the GATT
   * callback.
   */
  public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
      if (mBluetoothAdapter == null || mBluetoothGatt == null) {
          Log.w("HummingBirdControllerService", "BluetoothAdapter not initialized");
          return;
      }
      mBluetoothGatt.readCharacteristic(characteristic);
  }

  /**
   * Uses startLeScan and stopLeScan below API 21, and BluetoothLeScanner from API 21. With the
   * adapter off it only marks the scan stopped. Enabling while a scan is running stops it and
   * starts it again. Disabling acts only when mScanState says a scan is running. The state becomes
   * scanning even when no scanner could be obtained.
   */
  public void scanBleDevice(final boolean enable) {
      if (mBluetoothAdapter == null || mLeScanCallback == null) {
          Log.w("HummingBirdControllerService",
            "BluetoothAdapter or mLeScanCallback not initialized.");
          return;
      }
      if (!mBluetoothAdapter.isEnabled()) {
          Log.d("HummingBirdControllerService", "mBluetoothAdapter isEnabled false");
          if (mScanState == STATE_SCANING) {
              Log.d("HummingBirdControllerService", "mScanState scaning => stoped");
              mScanState = STATE_SCAN_STOPED;
          }

      } else {
          Log.d("HummingBirdControllerService",
            "BluetoothAdapter enable: " + mBluetoothAdapter.isEnabled());
          if (enable) {

              if (mScanState == STATE_SCAN_STOPED) {
                  Log.d("HummingBirdControllerService", "start scanLeDevice");
                  if (Build.VERSION.SDK_INT < 21) {
                      mBluetoothAdapter.startLeScan(mLeScanCallback);
                  } else {
                      if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                          mBluetoothAdapter.getBluetoothLeScanner()
                            .startScan(mScanCallback);
                      } else {
                          Log.e("HummingBirdControllerService",
                            "Can not get BluetoothLeScanner.");
                      }
                  }
                  mScanState = STATE_SCANING;

              } else {
                  Log.d("HummingBirdControllerService", "reStart scanLeDevice");
                  if (Build.VERSION.SDK_INT < 21) {
                      mBluetoothAdapter.stopLeScan(mLeScanCallback);
                  } else {
                      if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                          mBluetoothAdapter.getBluetoothLeScanner().stopScan(
                            mScanCallback);
                      } else {
                          Log.e("HummingBirdControllerService",
                            "Can not get BluetoothLeScanner.");
                      }
                  }
                  if (Build.VERSION.SDK_INT < 21) {
                      mBluetoothAdapter.startLeScan(mLeScanCallback);
                  } else {
                      if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                          mBluetoothAdapter.getBluetoothLeScanner()
                            .startScan(mScanCallback);
                      } else {
                          Log.e("HummingBirdControllerService",
                            "Can not get BluetoothLeScanner.");
                      }
                  }
                  mScanState = STATE_SCANING;
              }
          } else {
              if (mScanState == STATE_SCANING) {
                  Log.d("HummingBirdControllerService", "stop scanLeDevice");
                  if (Build.VERSION.SDK_INT < 21) {
                      mBluetoothAdapter.stopLeScan(mLeScanCallback);
                  } else {
                      if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                          mBluetoothAdapter.getBluetoothLeScanner().stopScan(
                            mScanCallback);
                      } else {
                          Log.e("HummingBirdControllerService",
                            "Can not get BluetoothLeScanner.");
                      }
                  }
                  mScanState = STATE_SCAN_STOPED;
              }
          }
      }
  }

  /**
   * Returns -1 for a null characteristic or a timeout, -2 when checkGatt fails, and -3 when the
   * stack refuses the setting or the characteristic has no client configuration descriptor.
   * Otherwise it returns the result stored by setRequestResult. The wait runs about GATT_TIMEOUT 1
   * ms steps.
   */
  public int sendBlockingNotifySetting(BleRequest request) {
      int ret = 0;
      request.status = BleRequestStatus.processing;
      if (request.characteristic == null) {
          return -1;
      }
      if (!checkGatt()) {
          return -2;
      }
      if (mBluetoothGatt.setCharacteristicNotification(request.characteristic,
        request.notifyenable) == true) {
          BluetoothGattDescriptor descriptor = request.characteristic
            .getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
          if (descriptor == null)
              return -3;
          if (true == request.notifyenable)
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          else
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

          // Raised before the write, so a completion that arrives at once is not lost.
          mGattBlocked = true;
          mBluetoothGatt.writeDescriptor(descriptor);
      } else
          return -3;
      int timecount = 0;
      while (mGattBlocked) {
          timecount++;
          waitIdle(1); // 最多等待500ms
          mWaitLock.lock();
          // mGattBlocked is read again here, so a completion that arrived during the sleep is not
          // reported as a timeout.
          if (timecount > GATT_TIMEOUT && mGattBlocked) {
              mGattBlocked = false;
              request.status = BleRequestStatus.timeout;

              mWaitLock.unlock();
              return -1;
          }
          mWaitLock.unlock();
      }
      request.status = BleRequestStatus.done;
      ret = mRequestResult;
      return ret;
  }

  /** * Request to read a characteristic, returns result */
  public int sendBlockingReadRequest(BleRequest request) {
      // Does not call checkGatt first, so mBluetoothGatt must be non-null. Returns -1 after about
      // 500 one-millisecond waits, and otherwise the result stored by setRequestResult.
      request.status = BleRequestStatus.processing;
      mBluetoothGatt.readCharacteristic(request.characteristic);
      int timecount = 0;
      mGattBlocked = true;
      while (mGattBlocked) {
          timecount++;
          waitIdle(1);
          if (timecount > GATT_TIMEOUT) {
              mGattBlocked = false;
              request.status = BleRequestStatus.timeout;
              return -1;
          }
      }
      request.status = BleRequestStatus.done;
      return mRequestResult;
  }

  byte[] mReadBuffer;

  /** * Request to write properties in GATT database, returns result */
  public int sendBlockingWriteRequest(BleRequest request) {
      // Writes whatever value the characteristic already holds, so callers set it before queueing.
      // Returns -2 with status failed when checkGatt refuses, -1 on a timeout of about 500 ms, and
      // otherwise the callback result.
      int ret = 0;

      request.status = BleRequestStatus.processing;
      boolean connected = checkGatt();
      if (!connected) {
          ret = -2;
          request.status = BleRequestStatus.failed;
          return ret;
      }
      mGattBlocked = true;
      mBluetoothGatt.writeCharacteristic(request.characteristic);
      int timecount = 0;
      while (mGattBlocked) {
          timecount++;
          waitIdle(1); // 最多等待500ms
          mWaitLock.lock();
          if (timecount > GATT_TIMEOUT && mGattBlocked) {
              mGattBlocked = false;
              request.status = BleRequestStatus.timeout;
              mWaitLock.unlock();
              return -1;
          }
          mWaitLock.unlock();
      }

      request.status = BleRequestStatus.done;
      ret = mRequestResult;

      return ret;
  }

  /** * Send non blocking write request */
  public int sendNonBlockingWriteRequest(BleRequest request) {
      // Returns 0 once the write is handed to the stack. It neither raises mGattBlocked nor waits,
      // so the status stays processing, and -2 with status failed means checkGatt refused.
      int ret = 0;

      request.status = BleRequestStatus.processing;
      if (!checkGatt()) {
          ret = -2;
          request.status = BleRequestStatus.failed;
          return ret;

      }
      mBluetoothGatt.writeCharacteristic(request.characteristic);
      return ret;

  }

  /**
   * Sets a one-byte value, queues a blocking write and polls until executeQueue finishes it: 0 on
   * done and -3 on timeout. The characteristic must not change until the request completes, and
   * the caller must not be the thread that drives executeQueue, or the loop never ends.
   */
  public int writeCharacteristic(BluetoothGattCharacteristic characteristic,
    byte action) {
      int ret = 0;

      byte[] data = new byte[1];

      data[0] = action;
      characteristic.setValue(data);
      BleRequest request = new BleRequest();
      request.status = BleRequestStatus.not_queued;
      request.characteristic = characteristic;
      // 写队列
      request.operation = BleRequestOperation.wrBlocking;
      request.timeout = GATT_TIMEOUT;
      addRequestToQueue(request);
      BleRequestStatus tmpStatus = BleRequestStatus.processing;
      do {
          tmpStatus = waitForRequest(request);
          if (tmpStatus == BleRequestStatus.done) {
              ret = 0;// no error
              break;
          } else if (tmpStatus == BleRequestStatus.timeout) {
              ret = -3;// BLE_WAIT_TIMEOUT
              break;
          }
      } while (true);
      return ret;
  }

  /**
   * Queues a notify setting and polls it as writeCharacteristic does: 0 on done and -3 on timeout.
   * No timeout is set here, and executeQueue turns a zero timeout into GATT_TIMEOUT.
   */
  public int setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
    boolean enable) {
      int ret = 0;
      BleRequest request = new BleRequest();

      request.status = BleRequestStatus.not_queued;
      request.characteristic = characteristic;
      // 写队列
      request.operation = BleRequestOperation.nsBlocking;
      request.notifyenable = enable;
      addRequestToQueue(request);
      BleRequestStatus tmpStatus = BleRequestStatus.processing;
      do {
          tmpStatus = waitForRequest(request);
          if (tmpStatus == BleRequestStatus.done) {
              ret = 0;// no error
              break;
          } else if (tmpStatus == BleRequestStatus.timeout) {
              ret = -3;// BLE_WAIT_TIMEOUT
              break;
          }
      } while (true);
      // 等待回包
      return ret;
  }

  /**
   * Works directly, outside the request queue and mGattBlocked. 0x2902 is the standard Client
   * Characteristic Configuration descriptor; the characteristic must have it, or setValue throws
   * on null. Returns whether the descriptor write started.
   */
  public boolean setCharacteristicNotificationFinch2(BluetoothGattCharacteristic characteristic,
    final boolean enable) {
      if (mBluetoothAdapter == null || mBluetoothGatt == null) {
          Log.w("HummingBirdControllerService",
            "BluetoothAdapter not initialized");
          return false;
      }
      Log.e("HummingBirdControllerService", characteristic.getUuid().toString());
      mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
      BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
      if (enable) {
          descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
          return mBluetoothGatt.writeDescriptor(descriptor);
      } else {
          descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
          return mBluetoothGatt.writeDescriptor(descriptor);
      }
  }
  /**
   * Requests only on API 21 or above and only above the 20 default; otherwise it returns false
   * without asking. true only means the request was sent, and the agreed MTU comes back through
   * the GATT callback.
   */
  public boolean setMTU(int mtu) {
      boolean ret = false;
      if (Build.VERSION.SDK_INT >= 21 && mtu > 20) {
          ret = mBluetoothGatt.requestMtu(mtu);
          Log.d("hbmtu", "requestMTU " + mtu + " ret=" + ret);
      }
      return ret;
  }
  /**
   * Sleeps in 1 ms steps, so the total is at least ms; an interrupt is logged and the remaining
   * steps still run.
   */
  public void waitIdle(final int ms) {
      int int_ms = ms;
      while (int_ms-- > 0)
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
  }

  /**
   * Polls mGattBlocked in 1 ms steps, at most timeout / 20 - 1 times. For 500 that is up to 24
   * checks, and the result is true if the flag dropped before the count ran out. Any timeout below
   * 40 returns false without checking.
   */
  public boolean waitIdle2(int timeout) {
      int timecount = timeout / 20;

      while (--timecount > 0) {
          if (mGattBlocked == false)
            break;
          waitIdle(1);
      }
      return timecount > 0;
  }

  /**
   * Queues a blocking write of the value the characteristic already holds and polls until it
   * finishes: 0 on done and -3 on timeout. It must not run on the thread that drives executeQueue.
   */
  public int writeCharacteristic(BluetoothGattCharacteristic characteristic) {
      int ret = 0;
      BleRequest request = new BleRequest();
      request.status = BleRequestStatus.not_queued;
      request.characteristic = characteristic;
        request.operation = BleRequestOperation.wrBlocking;     //写队列
        request.timeout = GATT_TIMEOUT;
        addRequestToQueue(request);
      BleRequestStatus tmpStatus = BleRequestStatus.processing;
      do {
          tmpStatus = waitForRequest(request);
          if (tmpStatus == BleRequestStatus.done) {
              ret = 0;// no error
              break;
          } else if (tmpStatus == BleRequestStatus.timeout) {
              ret = -3;// BLE_WAIT_TIMEOUT
              break;
          }
      } while (true);
      return ret;
  }

  /**
   * Raises mGattBlocked before writing, so waitIdle2 can wait for the completion that lowers it;
   * returns false without writing when checkGatt refuses.
   */
  public boolean writeCharacteristicNonBlock(BluetoothGattCharacteristic characteristic) {
      boolean connected = checkGatt();

      if (!connected) {
          Log.e("HummingBirdControllerService", "Gatt is not ready");
          return false;
      } else {
          mGattBlocked = true;
          return mBluetoothGatt.writeCharacteristic(characteristic);
      }

  }

  /**
   * Looks up the OTA service and block characteristic on every call, makes it the new mCharWrite
   * with write-without-response, and sends the payload. Returns false when there is no client, no
   * service or no characteristic, or when the stack rejects the write.
   */
  public boolean writeOTABlock(byte[] payload) {
      boolean ret = false;

      if (mBluetoothGatt == null) {
          return ret;
      }

      BluetoothGattService service = mBluetoothGatt.getService(GattInfo.UUID_OTA_SERVICE);
      if (service != null) {
          mCharWrite = service.getCharacteristic(GattInfo.UUID_BLOCK);
          if (mCharWrite == null) {
              Log.e("HummingBirdControllerService", "mBluetoothGattCharateristic is null");
              return ret;
          }
          mCharWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
          mCharWrite.setValue(payload);
          if (mBluetoothGatt.writeCharacteristic(mCharWrite)) {
              ret = true;
          }
      } else {
          Log.e("HummingBirdControllerService", "get service fail");
      }
      return ret;
  }

  /**
   * Same steps as writeOTABlock, but for the identify characteristic; mCharWrite stays pointed at
   * it afterwards, so later doWrite calls go there.
   */
  public boolean writeOTAIdentfy(byte[] payload) {
      boolean ret = false;
      if (mBluetoothGatt != null) {
          BluetoothGattService service = mBluetoothGatt.getService(GattInfo.UUID_OTA_SERVICE);
          if (service != null) {
              mCharWrite = service.getCharacteristic(GattInfo.UUID_IDENTFY);
              if (mCharWrite == null) {
                  Log.e("HummingBirdControllerService", "mBluetoothGattCharateristic is null");
                  return ret;
              }
              mCharWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
              mCharWrite.setValue(payload);
              if (!mBluetoothGatt.writeCharacteristic(mCharWrite)) {
                  Log.e("HummingBirdControllerService", "writeOTAIdentfy false write");
              } else {
                  ret = true;
              }
          } else {
              Log.e("HummingBirdControllerService", "get service fail");
          }
      } else {
          Log.e("HummingBirdControllerService", "mBluetoothGatt = = null");
      }
      return ret;
  }

  // Reports counted on the data characteristic since the last 5 s report
  int packageCount = 0;

  // Magnetometer flag reported by the first controller type, picks the calibration length
  boolean magFlag = false;

  // Set when the OAD service has both its characteristics
  boolean oadSupported = false;

  List controlCharacteristics;
  List oadCharacteristics;

  /**
   * Block requests of the first type's update: the last one asked for, how often it came again in
   * a row, and the block the update was last moved back to.
   */
  long lastBlockReq = 0;
  int blockRepeatCount = 0;
  long resendBlockIndex = 0;

  // Controller details, cleared on disconnect
  String controllerSn = null;
  String controllerMac = null;
  String controllerFirmware = null;
  int controllerBattery = 0;

  int triggerKeyState = 0;

  // Sensor data of the second controller type, filled 16 bytes at a time
  byte[] mgSensorData = new byte[48];

  /**
   * Starts bonding with the device when it is not bonded yet.
   */
  void bindDevice(BluetoothDevice device) {
      if (device != null && device.getBondState() == BluetoothDevice.BOND_NONE) {
          device.createBond();
      }
  }

  /**
   * Tells every registered IHBAIDLServiceCallback the current CONNECT_STATUS; a callback whose
   * process has gone is skipped.
   */
  void updateConnectionStatus() {
      int count = mCallbacks.beginBroadcast();
      for (int i = 0; i < count; i++) {
          try {
              ((IHBAIDLServiceCallback) mCallbacks.getBroadcastItem(i)).feedbackConnectStatus(CONNECT_STATUS);
          } catch (RemoteException e) {
              e.printStackTrace();
          }
      }
      mCallbacks.finishBroadcast();
  }

  /**
   * Takes the version the device's identify notification reported, with its image type, as the
   * controller's version and type, and has the handler broadcast them (message 119).
   */
  void handleTargetImageVersion(long version) {
      mHardwareVersion = (int) version;
      mDeviceType = mTargImgHdr.mType.toString();
      if (mHandler != null) {
          mHandler.sendEmptyMessage(119);
      }
  }
}
