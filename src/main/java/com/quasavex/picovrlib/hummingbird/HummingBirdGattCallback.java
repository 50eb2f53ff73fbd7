/*
 * Routes Bluetooth GATT callbacks for one controller connection into the owning
 * HummingBirdControllerService. It branches on the static deviceType (1 or 2), which the connect
 * callback picks from the device name; while it is 0 the characteristic callbacks do nothing.
 * Notifications on fff1 are either 0xA8 command replies, reassembled in 16-byte segments into
 * service buffers and decoded, or input reports handed to native code, and block and identify data
 * drive firmware-update progress. Write, read and descriptor completions release the service's
 * write queue and request waits under its locks, while connection and discovery callbacks set up
 * or tear down shared state.
 */
package com.quasavex.picovrlib.hummingbird;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.quasavex.picovrlib.hummingbirdclient.BleOTAInterface;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Holds only a reference to the service. All state it changes lives there or in static fields of
 * HummingBirdControllerService and BleOTA, so callbacks from the Bluetooth stack change state that
 * the rest of the service also reads.
 */
final class HummingBirdGattCallback extends BluetoothGattCallback {
   /**
    * Owner of every buffer, lock, handler and flag touched below; set once in the constructor.
    */
   final HummingBirdControllerService service;

   HummingBirdGattCallback(HummingBirdControllerService service) {
      this.service = service;
   }

   /**
    * Handles notifications. For type 2, every fff1 frame updates timing statistics, is parsed if
    * it starts with 0xA8, and is then passed whole to nativeBleData. For type 1, the identify and
    * block characteristics advance firmware programming, and fff1 frames are either command
    * replies or 20-byte input reports.
    */
   @Override
   public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      // value is the payload read once here and used by the OTA and identify branches; the fff1
      // handling below calls getValue again.
      byte[] value = characteristic.getValue();
      String uuid = characteristic.getUuid().toString();
      // Only type 2 runs this block. Case 1 below may set deviceType to 0, after which every
      // callback here ignores data until a new connection sets it again.
      if(HummingBirdControllerService.deviceType == 2) {
         // Block and identify payloads go straight to BleOTA; this check does not return, so the
         // fff1 test below still runs.
         if(uuid.equals(GattInfo.UUID_BLOCK.toString())) {
            BleOTA.getOTANotifyData(value);
         } else if(uuid.equals(GattInfo.UUID_IDENTFY.toString())) {
            BleOTA.getDeviceVersion(value);
         }

         // Timing statistics for fff1 notifications, in milliseconds. packageCount reaching 1
         // marks the start of a window: the counters reset and minInterval starts at 100, so the
         // first interval at or below 100 replaces it.
         if(uuid.equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
            this.service.packageCount++;
            HummingBirdControllerService.currentReceiveTime = System.currentTimeMillis();
            if(this.service.packageCount == 1) {
               HummingBirdControllerService.minNum = 0L;
               HummingBirdControllerService.normalNum = 0L;
               HummingBirdControllerService.minInterval = 100L;
               HummingBirdControllerService.maxInterval = 0L;
               HummingBirdControllerService.lastReceiveTime = HummingBirdControllerService.currentReceiveTime;
            } else {
               Log.i("johnsonTime", "Tnterval = " + (HummingBirdControllerService.currentReceiveTime - HummingBirdControllerService.lastReceiveTime));
               // Intervals from 8 to 12 ms inclusive count as normal. Example: gaps of 10, 9 and 0
               // ms give normalNum 2, minInterval 0 and minNum 1.
               if(HummingBirdControllerService.currentReceiveTime - HummingBirdControllerService.lastReceiveTime >= 8L && HummingBirdControllerService.currentReceiveTime - HummingBirdControllerService.lastReceiveTime <= 12L) {
                  HummingBirdControllerService.normalNum++;
               }

               // The >= lets equal intervals through, so once minInterval is 0, every further 0 ms
               // gap adds one to minNum.
               if(HummingBirdControllerService.minInterval >= HummingBirdControllerService.currentReceiveTime - HummingBirdControllerService.lastReceiveTime) {
                  HummingBirdControllerService.minInterval = HummingBirdControllerService.currentReceiveTime - HummingBirdControllerService.lastReceiveTime;
                  if(HummingBirdControllerService.minInterval == 0L) {
                     HummingBirdControllerService.minNum++;
                  }
               }

               if(HummingBirdControllerService.maxInterval < HummingBirdControllerService.currentReceiveTime - HummingBirdControllerService.lastReceiveTime) {
                  HummingBirdControllerService.maxInterval = HummingBirdControllerService.currentReceiveTime - HummingBirdControllerService.lastReceiveTime;
               }

               // Each interval is measured from the previous fff1 frame, not from the window
               // start.
               HummingBirdControllerService.lastReceiveTime = HummingBirdControllerService.currentReceiveTime;
            }

            // The first frame more than 5000 ms after the last report logs the window and sets
            // packageCount to 0. The next frame then brings it back to 1 and resets the
            // statistics.
            if(HummingBirdControllerService.currentReceiveTime - HummingBirdControllerService.lastReportTime > 5000L) {
               HummingBirdControllerService.lastReportTime = HummingBirdControllerService.currentReceiveTime;
               Log.d("HummingBirdControllerService", "5s receive package number : " + this.service.packageCount);
               Log.d("HummingBirdControllerService", "5s receive minTnterval : " + HummingBirdControllerService.minInterval);
               Log.d("HummingBirdControllerService", "5s receive minNum : " + HummingBirdControllerService.minNum);
               Log.d("HummingBirdControllerService", "5s receive NormalNum : " + HummingBirdControllerService.normalNum);
               Log.d("HummingBirdControllerService", "5s receive maxTnterval : " + HummingBirdControllerService.maxInterval);
               this.service.packageCount = 0;
            }

            // Frames shorter than 20 bytes are dropped here, before parsing and before
            // nativeBleData, but after they were counted in the statistics above.
            byte[] data = characteristic.getValue();
            if(data == null || data.length < 20) {
               Log.e("HummingBirdControllerService", "data missed!");
               return;
            }

            // Masking with 255 makes the header unsigned so it can be compared with 168.
            int header = data[0] & 255;
            // 0xA8 marks a command response; data[1] is the length, data[2] the command id
            if(168 == header) {
               // data[2] is a signed byte; all ids used here are below 128, so they match
               // directly.
               switch(data[2]) {
               // The controller reports its own type in data[3]. If it differs from the type
               // chosen from the device name, the link is disconnected and closed, and deviceType
               // goes back to 0 until the next connect.
               case 1: {
                  Log.i("testT", " 0x01 = " + (int)data[3]);
                  byte type = data[3];
                  if(HummingBirdControllerService.deviceType != type) {
                     this.service.disconnect();
                     this.service.close();
                     this.service.mConnectedAddress = null;
                     HummingBirdControllerService.deviceType = 0;
                  }
                  break;
               }
               // Cases 2 to 5 fill mReadBuffer in 16-byte steps, at offsets 0, 16, 32 and 48. Each
               // copies data[1] - 2 bytes starting at data[3]; with data[1] = 18 that is
               // data[3..18]. A length of 2 or less copies nothing.
               case 2: {
                  Log.i("testT", " 0x02 ");
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mReadBuffer[i] = data[i + 3];
                  }

                  // Hex dump of the raw frame. toHexString drops the leading zero, so one is
                  // added: 0x0a becomes "a" and is written "0a".
                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < data.length; ++i) {
                     String hex = Integer.toHexString(data[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("testT", builder.toString());
                  break;
               }
               case 3: {
                  Log.i("testT", " 0x03");
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mReadBuffer[i + 16] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < data.length; ++i) {
                     String hex = Integer.toHexString(data[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("testT", builder.toString());
                  break;
               }
               case 4: {
                  Log.i("testT", " 0x04");
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mReadBuffer[i + 32] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < data.length; ++i) {
                     String hex = Integer.toHexString(data[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("testT", builder.toString());
                  break;
               }
               // Last segment. The whole mReadBuffer is logged and decoded only after this frame,
               // so segments 2, 3 and 4 must already have arrived for the decode to see them.
               case 5: {
                  Log.i("testT", " 0x05");
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mReadBuffer[i + 48] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < data.length; ++i) {
                     String hex = Integer.toHexString(data[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("testT", builder.toString());
                  StringBuilder allBuilder = new StringBuilder("");

                  for(int i = 0; i < this.service.mReadBuffer.length; ++i) {
                     String hex = Integer.toHexString(this.service.mReadBuffer[i] & 255);
                     if(hex.length() < 2) {
                        allBuilder.append(0);
                     }

                     allBuilder.append(hex);
                  }

                  Log.d("testT", allBuilder.toString());
                  // A first byte of 0xFF (-1 as a signed byte) is treated as no stored calibration
                  // and is only logged.
                  if(this.service.mReadBuffer[0] == -1) {
                     Log.d("JJJJ6", "mag ff data");
                  } else {
                     HummingBirdControllerService.DecodeMagCalibrationCoefficient2(this.service.mReadBuffer);
                  }
                  break;
               }
               case 6:
                  Log.i("testT", " 0x06");
                  break;
               // Cases 7 to 9 fill mgSensorData at offsets 0, 16 and 32, in the same way as the
               // mReadBuffer cases. Case 9 only checks the first byte for 0xFF and logs; nothing
               // is decoded.
               case 7: {
                  Log.i("testT", " 0x07");
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mgSensorData[i] = data[i + 3];
                  }
                  break;
               }
               case 8: {
                  Log.i("testT", " 0x08");
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mgSensorData[i + 16] = data[i + 3];
                  }
                  break;
               }
               case 9: {
                  Log.i("testT", " 0x09");
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mgSensorData[i + 32] = data[i + 3];
                  }

                  if(this.service.mgSensorData[0] == -1) {
                     Log.d("JJJJ6", "mgsensor ff data");
                  }
                  break;
               }
               // The address bytes are copied into a local array of data[1] - 2 bytes and only
               // logged; nothing is stored on the service.
               case 13: {
                  Log.i("testT", " 0x0D");
                  byte length = data[1];
                  byte[] mac = new byte[length - 2];

                  for(int i = 0; i < length - 2; ++i) {
                     mac[i] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  // the address bytes arrive in reverse order
                  for(int i = mac.length - 1; i >= 0; --i) {
                     String hex = Integer.toHexString(mac[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("testT", "Mac" + builder.toString());
                  break;
               }
               // mCmdBuffer gets up to 16 bytes here. Case 15 then puts one more byte at index 16
               // and logs the whole buffer as the serial.
               case 14: {
                  Log.i("testT", " 0x0E");
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mCmdBuffer[i] = data[i + 3];
                  }
                  break;
               }
               // Only data[3] is used from this frame, whatever data[1] says.
               case 15: {
                  Log.i("testT", " 0x0F");
                  this.service.mCmdBuffer[16] = data[3];
                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < this.service.mCmdBuffer.length; ++i) {
                     String hex = Integer.toHexString(this.service.mCmdBuffer[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("testT", "SN" + builder.toString());
                  break;
               }
               case 16:
                  Log.i("testT", " 0x10");
                  // The flag is true only when data[3] is exactly 1.
                  Log.i("testT", "calibrationFlag =" + ((data[3] & 255) == 1));
                  break;
               case 17:
                  Log.i("testT", " 0x11");
                  // data[3] is the high byte and data[4] the low byte of an unsigned 16-bit
                  // reading. Example: 0x0146 = 326 gives 326 / 326.8 + 25 ≈ 26.0, and 0 gives
                  // 25.0.
                  Log.i("testT", "temperature =" + (((data[3] & 255) << 8 | data[4] & 255) / 326.8F + 25.0F));
                  break;
               // Cases 18 and 19 fill mWriteBuffer at offsets 0 and 16; the loop bound reads
               // data[1] on each pass.
               case 18:
                  Log.i("testT", " 0x12");

                  for(int i = 0; i < data[1] - 2; ++i) {
                     this.service.mWriteBuffer[i] = data[i + 3];
                  }
                  break;
               case 19: {
                  Log.i("testT", " 0x13");

                  for(int i = 0; i < data[1] - 2; ++i) {
                     this.service.mWriteBuffer[i + 16] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  // The version text is the first data[1] + 14 bytes of mWriteBuffer, each byte
                  // mapped to the char with the same unsigned value. With data[1] = 18 that is 32
                  // chars, indices 0 to 31.
                  for(int i = 0; i < data[1] + 16 - 2; ++i) {
                     builder.append(Character.toString((char)(this.service.mWriteBuffer[i] & 255)));
                  }

                  // The substrings need at least 29 chars, so data[1] must be 15 or more;
                  // otherwise substring throws StringIndexOutOfBoundsException. stackVersion is
                  // chars 18 to 21 and appVersion is chars 25 to 28.
                  HummingBirdControllerService.stackVersion = builder.substring(18, 22);
                  HummingBirdControllerService.appVersion = builder.substring(25, 29);
                  Log.d("testT", "version" + builder.toString());
                  break;
               }
               case 20:
                  Log.i("testT", " 0x14");
                  Log.i("testT", "dof =" + (data[3] & 255));
                  break;
               default:
                  break;
               }
            }

            // Every fff1 frame of 20 bytes or more reaches native code here, command replies
            // included, after the parsing above.
            HummingBirdControllerService.nativeBleData(characteristic.getValue());
         }
      }

      // Type 1 path: firmware-update handshake on the identify and block characteristics, then
      // fff1 frames.
      if(HummingBirdControllerService.deviceType == 1) {
         // Bytes 0 and 1 are passed to buildUint16 as value[1], value[0], and bytes 2 and 3 the
         // same way for the length. The low bit of the version code picks image type 'b' (1) or
         // 'a' (0), and the remaining bits, shifted right once, go to handleTargetImageVersion.
         // Example: code 7 gives type 'b' and version 3.
         if(uuid.equals(HummingBirdControllerService.mCharIdentify.getUuid().toString())) {
            this.service.mTargImgHdr.mVersionCode = Conversion.buildUint16(value[1], value[0]);
            this.service.mTargImgHdr.mType = (this.service.mTargImgHdr.mVersionCode & 1L) == 1L ? 'b' : 'a';
            this.service.mTargImgHdr.mDataLength = Conversion.buildUint16(value[3], value[2]);
            this.service.handleTargetImageVersion(this.service.mTargImgHdr.mVersionCode >> 1);
         } else if(uuid.equals(HummingBirdControllerService.mCharBlock.getUuid().toString())) {
            // The block notification carries a block number, built from value[1] and value[0],
            // which the code treats as the next block requested.
            long blockReq = Conversion.buildUint16(value[1], value[0]);
            Log.e("HummingBirdControllerService", "get back data blockReq: " + blockReq + ", nBlocks:" + this.service.mOtaProgress.blockCount);
            // A request equal to blockCount while mProgramming is set ends programming.
            if(this.service.mOtaProgress.blockCount == blockReq && this.service.mProgramming) {
               Log.e("HummingBirdControllerService", "nBlock " + this.service.mOtaProgress.blockCount + " iBlock " + this.service.mOtaProgress.blockIndex + "ready to stop OTA");
               this.service.stopProgramming();
            } else {
               // mProgramLock guards the repeat counters and progress fields. A repeat of the same
               // block bumps the count; once the count reaches 3, resendBlockIndex is set one
               // below the request.
               this.service.mProgramLock.lock();
               if(blockReq == this.service.lastBlockReq) {
                  ++this.service.blockRepeatCount;
                  if(this.service.blockRepeatCount >= 3) {
                     this.service.resendBlockIndex = blockReq - 1L;
                  }
               } else {
                  this.service.lastBlockReq = blockReq;
                  this.service.blockRepeatCount = 0;
               }

               this.service.mProgramLock.unlock();
               // the same block was requested repeatedly or the transfer is near its end: restart from that block
               if(this.service.blockRepeatCount >= 3 && blockReq > this.service.resendBlockIndex || this.service.mOtaProgress.blockCount - blockReq < 3L && this.service.blockRepeatCount > 0) {
                  this.service.mProgramLock.lock();
                  // Progress moves back one block, so the block before the request is sent again.
                  // A request for block 0 cannot go below 0 and starts over at 0. byteOffset is
                  // blockIndex times 16.
                  if(blockReq != 0L) {
                     this.service.mOtaProgress.blockIndex = blockReq - 1L;
                     this.service.mOtaProgress.byteOffset = blockReq - 1L << 4;
                  } else {
                     this.service.mOtaProgress.blockIndex = blockReq;
                     this.service.mOtaProgress.byteOffset = blockReq << 4;
                  }

                  // Setting resendBlockIndex to the request and zeroing the count means another
                  // rewind for this block needs three more repeats, unless the near-end clause
                  // applies.
                  this.service.resendBlockIndex = blockReq;
                  this.service.blockRepeatCount = 0;
                  this.service.mProgramLock.unlock();
               }
            }
         }

         // Type 1 fff1 frames: 0xA8 frames are command replies, and any other first byte is an
         // input report.
         if(characteristic.getUuid().equals(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"))) {
            HummingBirdControllerService.currentReceiveTime = System.currentTimeMillis();
            byte[] data = characteristic.getValue();
            if(168 == (data[0] & 255)) {
               Log.d("HummingBirdControllerService", "received commands from HB");
               switch(data[2]) {
               // Gyro coefficients come in one frame and are copied into a fresh array of data[1]
               // - 2 bytes. A first byte of 0xFF means none are stored; otherwise they are decoded
               // at once.
               case 2: {
                  byte length = data[1];
                  byte[] gyroData = new byte[length - 2];

                  for(int i = 0; i < length - 2; ++i) {
                     gyroData[i] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < data.length; ++i) {
                     String hex = Integer.toHexString(data[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("HummingBirdControllerService", builder.toString());
                  if(gyroData[0] == -1) {
                     Log.d("HummingBirdControllerService", "gyro ff data");
                  } else {
                     HummingBirdControllerService.DecodeGyroCoefficient(gyroData);
                  }
                  break;
               }
               // For type 1, the mReadBuffer segments arrive as ids 3 to 6 at offsets 0, 16, 32
               // and 48, one id later than for type 2.
               case 3: {
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mReadBuffer[i] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < data.length; ++i) {
                     String hex = Integer.toHexString(data[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("HummingBirdControllerService", builder.toString());
                  break;
               }
               case 4: {
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mReadBuffer[i + 16] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < data.length; ++i) {
                     String hex = Integer.toHexString(data[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("HummingBirdControllerService", builder.toString());
                  break;
               }
               case 5: {
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mReadBuffer[i + 32] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < data.length; ++i) {
                     String hex = Integer.toHexString(data[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("HummingBirdControllerService", builder.toString());
                  break;
               }
               case 6: {
                  byte length = data[1];

                  for(int i = 0; i < length - 2; ++i) {
                     this.service.mReadBuffer[i + 48] = data[i + 3];
                  }

                  StringBuilder builder = new StringBuilder("");

                  for(int i = 0; i < this.service.mReadBuffer.length; ++i) {
                     String hex = Integer.toHexString(this.service.mReadBuffer[i] & 255);
                     if(hex.length() < 2) {
                        builder.append(0);
                     }

                     builder.append(hex);
                  }

                  Log.d("HummingBirdControllerService", builder.toString());
                  // Decoding waits for the last segment, and the mode argument is 1 when magFlag
                  // is set, 0 otherwise. magFlag comes from id 9 and is cleared at service
                  // discovery, so id 9 must arrive before id 6 for mode 1.
                  if(this.service.mReadBuffer[0] == -1) {
                     Log.d("JJJJ6", "mag ff data");
                  } else if(this.service.magFlag) {
                     HummingBirdControllerService.DecodeMagCalibrationCoefficient(this.service.mReadBuffer, 1);
                  } else {
                     HummingBirdControllerService.DecodeMagCalibrationCoefficient(this.service.mReadBuffer, 0);
                  }
                  break;
               }
               case 8: {
                  // The version is little-endian: data[3] is the low byte and data[4] the high
                  // byte. Its low bit gives the type, "a" when even and "b" when odd, and the
                  // value halved is the hardware version. Example: 5 gives hardware version 2 and
                  // type "b".
                  int version = (data[3] & 255) + ((data[4] & 255) << 8);
                  this.service.mHardwareVersion = version / 2;
                  if(version % 2 == 0) {
                     this.service.mDeviceType = "a";
                  } else {
                     this.service.mDeviceType = "b";
                  }

                  // Message 119 tells the handler the version fields are set; without a handler
                  // they are still stored.
                  if(this.service.mHandler != null) {
                     this.service.mHandler.sendEmptyMessage(119);
                     Log.d("HummingBirdControllerService", "mHummingBirdVersion = " + this.service.mHardwareVersion + ",mHummingBirdType = " + this.service.mDeviceType);
                  }
                  break;
               }
               case 9: {
                  // magFlag is true only for exactly 1; any other value clears it.
                  int flagData = data[3] & 255;
                  if(flagData == 1) {
                     this.service.magFlag = true;
                  } else {
                     this.service.magFlag = false;
                  }

                  Log.d("JJJJ9", "flagData = " + flagData);
                  break;
               }
               default:
                  break;
               }
            } else {
               // Input reports are compared as hex text with the previous one; an identical
               // report, ignoring case, is logged and dropped.
               StringBuilder builder = new StringBuilder("");

               for(int i = 0; i < data.length; ++i) {
                  String hex = Integer.toHexString(data[i] & 255);
                  if(hex.length() < 2) {
                     builder.append(0);
                  }

                  builder.append(hex);
               }

               if(this.service.mLastKeyReportHex != null && builder.toString().equalsIgnoreCase(this.service.mLastKeyReportHex)) {
                  Log.e("HummingBirdControllerService", "data duplicate!");
               } else {
                  // The stored hex is updated before the length check, so a frame of the wrong
                  // length still becomes the value the next report is compared with.
                  this.service.mLastKeyReportHex = builder.toString();
                  if(data != null && data.length == 20) {
                     // crc8_xCal is given the first 19 bytes, leaving out the last. parseKeyData
                     // then sees the frame before the service's key fields are passed to
                     // nativeLark2KeyEvent below.
                     this.service.crc8_xCal(data, data.length - 1);
                     this.service.parseKeyData(data);
                     this.service.packageCount++;
                     // Every 5 s the count goes to the handler as message 115 with arg1 set to the
                     // count, and counting restarts from 0.
                     if(HummingBirdControllerService.currentReceiveTime - HummingBirdControllerService.lastReportTime > 5000L) {
                        HummingBirdControllerService.lastReportTime = HummingBirdControllerService.currentReceiveTime;
                        Log.d("BLE", "5s receive package number : " + this.service.packageCount);
                        Message message = this.service.mHandler.obtainMessage();
                        message.what = 115;
                        message.arg1 = this.service.packageCount;
                        this.service.mHandler.sendMessage(message);
                        this.service.packageCount = 0;
                     }

                     // The raw frame goes to nativeSensorEvent first, then the key state to
                     // nativeLark2KeyEvent.
                     HummingBirdControllerService.nativeSensorEvent(characteristic.getValue());
                     HummingBirdControllerService.nativeLark2KeyEvent(this.service.mKeyCount, this.service.mKeyBit5, this.service.mKeyBit2, this.service.mKeyBit3, this.service.mKeyBit4, this.service.mKeyBit6, this.service.mAnalogValue, this.service.mAnalogRaw);
                  } else {
                     Log.e("HummingBirdControllerService", "data missed!");
                  }
               }
            }
         }
      }

   }

   /**
    * Completes a read. For type 1 it wakes a blocked request and retires the matching non-blocking
    * one; for type 2, a successful read of block or identify is handled like a notification.
    */
   @Override
   public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      Log.d("HummingBirdControllerService", "onCharacteristicRead");
      byte[] value = characteristic.getValue();
      String uuid = characteristic.getUuid().toString();
      if(HummingBirdControllerService.deviceType == 1) {
         // setRequestResult hands the status to a caller waiting while mGattBlocked is set.
         if(this.service.mGattBlocked) {
            this.service.setRequestResult(status);
         }

         // The list is scanned under mRequestLock and matched by reference, not by UUID. Only the
         // first match is marked done and removed, and the break stops the loop before the removal
         // shifts later indices.
         if(this.service.mNonBlockingRequests.size() > 0) {
            this.service.mRequestLock.lock();

            for(int i = 0; i < this.service.mNonBlockingRequests.size(); ++i) {
               BleRequest request = (BleRequest)this.service.mNonBlockingRequests.get(i);
               if(request.characteristic == characteristic) {
                  request.status = BleRequestStatus.done;
                  this.service.mNonBlockingRequests.remove(i);
                  break;
               }
            }

            this.service.mRequestLock.unlock();
         }
      }

      if(HummingBirdControllerService.deviceType == 2 && status == BluetoothGatt.GATT_SUCCESS) {
         if(uuid.equals(GattInfo.UUID_BLOCK.toString())) {
            BleOTA.getOTANotifyData(value);
         } else if(uuid.equals(GattInfo.UUID_IDENTFY.toString())) {
            BleOTA.getDeviceVersion(value);
         }
      }

   }

   /**
    * Completes a write. A write to fff2 for type 1 or 2 clears mWriteInProgress and flushes the
    * next queued write; further handling differs by type.
    */
   @Override
   public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if(HummingBirdControllerService.deviceType == 1) {
         if(characteristic.getUuid().equals(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"))) {
            this.service.mWriteInProgress = false;
            this.service.flushWriteQueue();
         }
      } else if(HummingBirdControllerService.deviceType == 2) {
         if(characteristic.getUuid().equals(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"))) {
            this.service.mWriteInProgress = false;
            this.service.flushWriteQueue();
         }

         // Only no-response writes to the block characteristic report to BleOTA: 1 on success, 2
         // on failure.
         if(characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE && status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(GattInfo.UUID_BLOCK)) {
            BleOTA.setBlockIndex(1);
         } else if(characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE && status != BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(GattInfo.UUID_BLOCK)) {
            BleOTA.setBlockIndex(2);
         }
      }

      // Type 1: under mWaitLock, a blocked caller gets the status. Then the matching non-blocking
      // request is retired as in onCharacteristicRead.
      if(HummingBirdControllerService.deviceType == 1) {
         this.service.mWaitLock.lock();
         if(this.service.mGattBlocked) {
            Log.d("HummingBirdControllerService", "get back data blockReq unlock");
            this.service.setRequestResult(status);
         }

         this.service.mWaitLock.unlock();
         if(this.service.mNonBlockingRequests.size() > 0) {
            this.service.mRequestLock.lock();

            for(int i = 0; i < this.service.mNonBlockingRequests.size(); ++i) {
               BleRequest request = (BleRequest)this.service.mNonBlockingRequests.get(i);
               if(request.characteristic == characteristic) {
                  request.status = BleRequestStatus.done;
                  this.service.mNonBlockingRequests.remove(i);
                  break;
               }
            }

            this.service.mRequestLock.unlock();
         }

         // Errors are only logged; the waiting request has already been released above.
         if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("HummingBirdControllerService", "GATT error: status=" + status);
         }
      }

   }

   /**
    * Applies link state changes, ignoring callbacks that arrive when the service has no
    * mBluetoothGatt. The switch updates type-specific state first, then the shared block below
    * broadcasts and resets. On disconnect, the switch reads deviceType before that block sets it
    * to 0.
    */
   @Override
   public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      if(this.service.mBluetoothGatt != null) {
         BluetoothDevice device = gatt.getDevice();
         device.getAddress();
         switch(newState) {
         // On disconnect, type 1 clears mProgramming, mDataReady and QueueThread and calls
         // stopProgramming. Type 2 stops BleOTA and broadcasts a disconnect error only when BleOTA
         // is programming.
         case BluetoothProfile.STATE_DISCONNECTED:
            try {
               Log.e("HummingBirdControllerService", "disconnect ooooooo");
               HummingBirdControllerService.CONNECT_STATUS = BluetoothProfile.STATE_DISCONNECTED;
               if(HummingBirdControllerService.deviceType == 1) {
                  if(this.service.mProgramming) {
                     this.service.mProgramming = false;
                  }

                  this.service.mDataReady = false;
                  HummingBirdControllerService.QueueThread = false;
                  this.service.stopProgramming();
               } else if(HummingBirdControllerService.deviceType == 2 && BleOTA.mProgramming) {
                  BleOTA.stopProgramming();
                  BleOTA.broadcastOTAErrocode(BleOTAInterface.ERRO_OTA_DISCENNECT);
               }
            } catch (NullPointerException e) {
               e.printStackTrace();
            }
            break;
         case BluetoothProfile.STATE_CONNECTED:
            try {
               HummingBirdControllerService.CONNECT_STATUS = BluetoothProfile.STATE_CONNECTED;
               // The device name chooses the type; a name that matches neither leaves deviceType
               // as it was. Type 1 also sets QueueThread true before starting the request queue
               // thread, and the disconnect path clears it.
               if(device.getName().equals(HummingBirdControllerService.sPicoControllerName)) {
                  Log.i("johnson", "device_type = 1");
                  HummingBirdControllerService.deviceType = 1;
                  HummingBirdControllerService.QueueThread = true;
                  (new Thread(this.service.mRequestQueueTask)).start();
               } else if(device.getName().equals(HummingBirdControllerService.sFinchControllerName) || device.getName().equals(HummingBirdControllerService.sPicoController2Name)) {
                  Log.i("johnson", "device_type = 2");
                  HummingBirdControllerService.deviceType = 2;
               }
            } catch (NullPointerException e) {
               // getName() can return null; the exception is printed, deviceType keeps its old
               // value, and the shared handling below still runs.
               e.printStackTrace();
            }
            break;
         default:
            break;
         }

         // Runs after deviceType has been chosen for this state.
         this.service.updateConnectionStatus();
         if(newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i("johnson", "Connected to GATT server. states = " + status);
            Log.d("johnson", "connect to " + this.service.mDeviceName + " " + this.service.mConnectedAddress);
            // mConnectionState makes the connect work run once per transition, even if the
            // callback repeats. discoverServices leads to onServicesDiscovered, which relies on
            // deviceType being set above.
            if(this.service.mConnectionState != HummingBirdControllerService.STATE_CONNECTED) {
               this.service.mConnectionState = HummingBirdControllerService.STATE_CONNECTED;
               HummingBirdControllerService.scanPending = false;
               this.service.mHandler.removeMessages(1024);
               this.service.sendConnectionBroadcast(HummingBirdControllerService.ACTION_BLEPICO_CONNECTED, this.service.mConnectedAddress);
               this.service.scanBleDevice(false);
               this.service.mBluetoothGatt.discoverServices();
            }

            // LarkStatus is updated on every connect callback, repeats included.
            LarkStatus.connectStatus = HummingBirdControllerService.STATE_CONNECTED;
            this.service.updateLarkStatus("larkStatus", HummingBirdControllerService.STATE_CONNECTED);
         } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i("johnson", "Disconnected from GATT server. status = " + status);
            // All keys and analog values are reported as zero first, so native code sees a release
            // on disconnect.
            HummingBirdControllerService.nativeLark2KeyEvent(0, 0, 0, 0, 0, 0, 0, 0);
            // Runs once per transition: the controller identity and version fields are cleared,
            // deviceType goes to 0 so later characteristic callbacks are ignored, and close is
            // called.
            if(this.service.mConnectionState != HummingBirdControllerService.STATE_DISCONNECTED) {
               this.service.mConnectionState = HummingBirdControllerService.STATE_DISCONNECTED;
               HummingBirdControllerService.isBleConnected = false;
               this.service.sendStateBroadcast(HummingBirdControllerService.ACTION_BLEPICO_DISCONNECTED);
               if(this.service.mHandler != null) {
                  this.service.mHandler.sendEmptyMessage(117);
               }

               this.service.mHardwareVersion = 0;
               this.service.mDeviceType = null;
               this.service.controllerSn = null;
               this.service.controllerMac = null;
               this.service.controllerFirmware = null;
               HummingBirdControllerService.deviceType = 0;
               HummingBirdControllerService.stackVersion = null;
               HummingBirdControllerService.appVersion = null;
               this.service.controllerBattery = 0;
               this.service.close();
            }

            LarkStatus.connectStatus = HummingBirdControllerService.STATE_DISCONNECTED;
            this.service.updateLarkStatus("larkStatus", HummingBirdControllerService.STATE_DISCONNECTED);
         }
      }

   }

   /**
    * Only wakes a caller blocked on a GATT request. There is no type check, so this applies to
    * both controller types.
    */
   @Override
   public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      Log.d("HummingBirdControllerService", "onDescriptorWrite");
      if(this.service.mGattBlocked) {
         this.service.setRequestResult(status);
      }
   }

   /**
    * MTU changes are only logged, and only on success.
    */
   @Override
   public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      if(status == BluetoothGatt.GATT_SUCCESS) {
         Log.d("HummingBirdControllerService", "onMtuChanged " + mtu);
      }

   }

   /**
    * Sets up the link after discovery. On success it enables fff1 notifications, caches fff2 as
    * mCharWrite, schedules EmptyPacketSendTask runs, and rebuilds mCharList from all services.
    * Type 2 also enables notifications on identify and block, and type 1 starts
    * ServiceCharacteristicDiscoverer on its own thread.
    */
   @Override
   public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if(status == BluetoothGatt.GATT_SUCCESS) {
         // This return also skips the mCharList rebuild and bindDevice below.
         if(this.service.mBluetoothGatt == null || this.service.mBluetoothGatt.getServices() == null) {
            return;
         }

         HummingBirdControllerService.isBleConnected = true;
         if(HummingBirdControllerService.deviceType == 1) {
            // Type 1 uses service ffe0, and type 2 below uses fff0; both use fff1 for
            // notifications and fff2 for writes.
            BluetoothGattService gattService = this.service.mBluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
            if(gattService != null) {
               // Resetting lastReportTime starts the first 5 s statistics window now.
               HummingBirdControllerService.lastReportTime = System.currentTimeMillis();
               BluetoothGattCharacteristic rxCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
               if(rxCharacteristic != null) {
                  BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
                  // Notifications need both the local setCharacteristicNotification call and the
                  // enable value written to the client configuration descriptor. Without the
                  // descriptor, only the local side is set.
                  this.service.mBluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
                  if(descriptor != null) {
                     descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                     this.service.mBluetoothGatt.writeDescriptor(descriptor);
                     Log.w("HummingBirdControllerService", "rxCharacteristic != null");
                  }
               }

               this.service.mCharWrite = gattService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
               if(this.service.mCharWrite != null) {
                  Log.w("HummingBirdControllerService", "txCharacteristic != null");
                  // magFlag is cleared, so mag decoding uses mode 0 until the controller sends id
                  // 9.
                  this.service.magFlag = false;
                  // staggered initial requests to the controller
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 100L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 200L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 300L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 400L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 500L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 600L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 700L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 800L);
               }
            }
         } else if(HummingBirdControllerService.deviceType == 2) {
            BluetoothGattService gattService = this.service.mBluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
            if(gattService != null) {
               HummingBirdControllerService.lastReportTime = System.currentTimeMillis();
               // Both timers start now; lastReceiveTime is the base the timing statistics measure
               // intervals from.
               HummingBirdControllerService.lastReceiveTime = System.currentTimeMillis();
               BluetoothGattCharacteristic rxCharacteristic = gattService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
               if(rxCharacteristic != null) {
                  BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
                  this.service.mBluetoothGatt.setCharacteristicNotification(rxCharacteristic, true);
                  if(descriptor != null) {
                     descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                     this.service.mBluetoothGatt.writeDescriptor(descriptor);
                     Log.w("HummingBirdControllerService", "rxCharacteristic != null");
                  }
               }

               this.service.mCharWrite = gattService.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
               if(this.service.mCharWrite != null) {
                  Log.w("HummingBirdControllerService", "txCharacteristic != null");
                  // staggered initial requests to the controller
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 150L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 200L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 250L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 300L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 350L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 400L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 450L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 500L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 550L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 600L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 650L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 700L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 750L);
                  this.service.mHandler.postDelayed(new EmptyPacketSendTask(this), 800L);
               }
            }
         }
      } else {
         HummingBirdControllerService.isBleConnected = false;
         Log.w("HummingBirdControllerService", "onServicesDiscovered received: " + status);
      }

      // mCharList is cleared on both success and failure, so after a failed discovery it stays
      // empty.
      this.service.mCharList.clear();
      if(status == BluetoothGatt.GATT_SUCCESS) {
         this.service.bindDevice(gatt.getDevice());
         // mCharList becomes every characteristic of every supported service, in service order.
         this.service.mServiceList = this.service.getSupportedGattServices();
         if(this.service.mServiceList.size() > 0) {
            for(int i = 0; i < this.service.mServiceList.size(); ++i) {
               List characteristics = ((BluetoothGattService)this.service.mServiceList.get(i)).getCharacteristics();
               if(characteristics.size() > 0) {
                  for(int j = 0; j < characteristics.size(); ++j) {
                     this.service.mCharList.add(characteristics.get(j));
                  }
               }
            }
         }

         // Identify and block characteristics get notifications through
         // setCharacteristicNotificationFinch2, in whichever services they appear.
         if(HummingBirdControllerService.deviceType == 2) {
            Iterator iterator = this.service.mServiceList.iterator();

            while(iterator.hasNext()) {
               for(BluetoothGattCharacteristic characteristic : ((BluetoothGattService)iterator.next()).getCharacteristics()) {
                  String uuid = characteristic.getUuid().toString();
                  if(uuid.equals(GattInfo.UUID_IDENTFY.toString())) {
                     this.service.setCharacteristicNotificationFinch2(characteristic, true);
                  } else if(uuid.equals(GattInfo.UUID_BLOCK.toString())) {
                     this.service.setCharacteristicNotificationFinch2(characteristic, true);
                  }
               }
            }
         }

         // Type 1 characteristic discovery runs on a new thread, off this callback's thread.
         if(HummingBirdControllerService.deviceType == 1) {
            (new Thread(new ServiceCharacteristicDiscoverer(this))).start();
         }
      } else {
         // A failed discovery is broadcast as an OTA failure intent.
         Log.e("HummingBirdControllerService", "Service discovery failed");
         Intent intent = new Intent(HummingBirdControllerService.ACION_BLE_OTA_FAILED);
         this.service.sendBroadcast(intent);
      }

   }
}
