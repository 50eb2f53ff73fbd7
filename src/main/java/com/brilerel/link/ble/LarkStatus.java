/*
 * Holds shared status values as mutable static fields, starting at -1, 0 or "unknown" defaults.
 */
package com.brilerel.link.ble;

public class LarkStatus {
  public static int psensorStatus = -1;

  public static int headsetStatus = -1;

  public static int connectStatus = 0;

  public static int tpStatus = 0;

  public static int hfpVolume = -1;

  public static int a2dpVolume = -1;

  public static String version = "unknown";

}
