package com.brilerel.link.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Copies the BLE device config file (name=value lines on external storage) into the preferences
 * named BleDeviceConfig.
 */
public class SPUtils {

	/** Set by the caller before readFromConfigFile. */
	public static Context context;

	public static void readFromConfigFile() {
		File file = new File(Environment.getExternalStorageDirectory(), "BleDeviceConfig.prop");
		Properties properties = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			properties.load(in);
			in.close();
		} catch (IOException e) {
			Log.w("SPUtils", "config file not read: " + file);
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("BleDeviceConfig",
				Context.MODE_PRIVATE).edit();
		for (String name : properties.stringPropertyNames()) {
			editor.putString(name, properties.getProperty(name));
		}
		EditorCompat.applyOrCommit(editor);
	}
}
