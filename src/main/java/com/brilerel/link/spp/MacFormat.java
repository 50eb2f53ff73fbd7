package com.brilerel.link.spp;

/** Writes a MAC address given as bytes in the usual form, e.g. "AA:BB:CC:DD:EE:FF". */
public class MacFormat {

	/** null, as before any address is known, gives "". */
	public static String byte2String(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		if (mac == null) {
			return "";
		}
		for (int i = 0; i < mac.length; i++) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(String.format("%02X", mac[i] & 0xff));
		}
		return sb.toString();
	}
}
