/*
 * Chooses between the HummingBird service in HbClientActivity and the controller service in
 * ControllerClient for binding, unbinding and existence checks. The choice rests on a config value
 * and on the system property persist.pvr.sdk.trackingmode, read through getprop. bindService and
 * unbindService also save both values in public statics, which HbServiceConnection sends to the
 * service through setPlatformAbility.
 */
package com.quasavex.picovrlib.hummingbirdclient;

import android.content.Context;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UnityClient{ 
    /**
     * These hold the last values seen by bindService or unbindService, and stay 0 until one of
     * them runs.
     */
    public static int myconfigfile =0;
    public static int mysysproc =0;
	public static void bindService(Context mCtx,int configfile)
	{
        myconfigfile = configfile;
        mysysproc = getSysproc();
        Log.i("UnityClient", "System proc = " + mysysproc + " configfile =  " + configfile);
        // HummingBird is chosen for config 0 or 1, and for config 3 only when the property reads
        // 1. Config 3 with property 0, or config 2, goes to ControllerClient. With config 3 the
        // property is read a second time here.
        if( configfile == 0 || configfile == 1 ||(configfile == 3 && (getSysproc() == 1)))
        {

            Log.i("UnityClient", "bind HBservice");
            HbClientActivity.bindHbService(mCtx);
        }
		else
        {

            Log.i("UnityClient", "bind CVservice");
            ControllerClient.bindControllerService(mCtx);
        }
	}
	public static void unbindService(Context mCtx, int configfile)
	{
        myconfigfile = configfile;
        mysysproc = getSysproc();
        Log.i("UnityClient", "System proc = " + mysysproc + " configfile =  " + configfile);
        if( configfile == 0 || configfile == 1 ||(configfile == 3 && (getSysproc() == 1)))
        {

            Log.i("UnityClient", "unbind HBservice");
            HbClientActivity.unbindHbService(mCtx);
        }
		else
        {

            Log.i("UnityClient", "unbind CVservice");
            ControllerClient.unbindControllerService(mCtx);
        }
	}

	public static boolean isServiceExisted(Context mCtx, int configfile)
	{
        boolean rtv;
        // Applies the same rule as bindService, but does not update myconfigfile or mysysproc.
        if(configfile == 0|| configfile ==1 ||(configfile == 3 && (getSysproc() == 1)))
        {
             
            Log.i("UnityClient", "start HBservice");
            rtv = HbClientActivity.isHbServiceExisted(mCtx);
        }
		else
        {

            Log.i("UnityClient", "start CVservice");
            rtv = ControllerClient.isControllerServiceExisted(mCtx);
        }
        return rtv;
	}
//通过getprop读取persist.pvr.sdk.trackingmode，读不到时返回0
    public static int getSysproc() {
        // Only the first output line counts; an absent or empty line, or an IOException, leaves
        // the result at 0.
        int sysproc = 0;
        
        Process process;
        String output = null;
        try {
            // Each call starts a new getprop process and destroys it after reading one line.
            process = Runtime.getRuntime().exec("getprop persist.pvr.sdk.trackingmode");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            output = input.readLine();
            input.close();
            process.destroy();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if(output != null && !output.isEmpty())
        {
            sysproc = Integer.parseInt(output);
        }
        return sysproc;
    }

    /**
     * Returns the raw first getprop line for any property name, without parsing. It returns null
     * for a null name, after an IOException, or when getprop prints no line.
     */
    public static String getSysproc(String sysprocName) {
        if(sysprocName == null)
        {
            Log.i("UnityClient", "systemproc is null");
            return null;
        }
        Process process;
        String output = null;
        try{
            process = Runtime.getRuntime().exec("getprop "+sysprocName);
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            output = input.readLine();
            input.close();
            process.destroy();
            Log.i("UnityClient","systemproc is "+output);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return output;
    } 
}
