/*
 * Drives the SDK's entry points in order inside Robolectric and prints what each one reports. A
 * boot broadcast leads to the next two started services being created by hand. The first service's
 * binder is registered for both bind intents, so the client code's later bind reaches it. A bare
 * activity then plays the game: it registers the receivers, binds, scans, connects, and calls the
 * battery, volume, brightness, audio and headset-link methods. Every step that posts work is
 * followed by idle(), so the queued main-looper tasks run before the next step reads any state.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.brilerel.am3d.Am3d;
import com.brilerel.aosoperation.BatteryReceiver;
import com.brilerel.aosoperation.SysActivity;
import com.brilerel.link.VrLinkActivity;
import com.quasavex.hummingbirdsvc.AutoConnectService;
import com.quasavex.picovrlib.hummingbird.HummingBirdControllerService;
import com.quasavex.picovrlib.hummingbirdclient.HbClientActivity;
import com.quasavex.picovrlib.hummingbirdclient.HbClientReceiver;
import com.quasavex.picovrlib.hummingbirdclient.UnityClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.List;

/**
 * The start of the SDK, not a test: Robolectric plays Android and a controller (the host's part),
 * the project's own classes do the rest. Run it with `mvn -B test -Dtest=StartExample`; the lines
 * that begin with UnitySendMessage are what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * The shadow device is created with this address, and connectHbController and notifyConnection
     * use the same value so that the GATT on this device matches the request.
     */
    private static final String MAC = "A4:C1:38:00:00:01";
    /**
     * The shadow of this application records started services and answers bindService from the
     * table filled in below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on before any SDK call so the code sees an enabled adapter.
        shadowOf(adapter).setEnabled(true);

        System.out.println("== Android boots the controller service app");
        // The broadcast runs only on idle; after that, runNextStartedService takes the start
        // request it left queued.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        HummingBirdControllerService hb = (HummingBirdControllerService) runNextStartedService();
        // Binding directly yields the service's binder, which is handed out for the bind intents
        // registered below.
        IBinder binder = hb.onBind(new Intent());
        // Both the explicit component intent and the action-plus-package intent are mapped, so a
        // bind by either form connects to the same binder.
        for (Intent bind : Arrays.asList(new Intent(app, HummingBirdControllerService.class),
                new Intent(HbClientActivity.ACTION_HB_SERVICE).setPackage(HbClientActivity.HB_SERVICE_PACKAGE_NAME))) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, HummingBirdControllerService.class), binder);
        }
        // The second queued start request must be the auto-connect service, because the cast
        // throws ClassCastException if the order differs.
        AutoConnectService autoConnect = (AutoConnectService) runNextStartedService();
        System.out.println("started: " + hb.getClass().getSimpleName() + ", " + autoConnect.getClass().getSimpleName());

        System.out.println("== The game starts");
        // A plain Activity built through setup() stands in for the game's activity.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HbClientReceiver.startReceiver(game, "Game");
        UnityClient.bindService(game, 0);
        // Idling delivers the service connection, so the client is bound before the scan starts.
        idle();

        System.out.println("== A controller answers the scan and the connection");
        BluetoothDevice controller = adapter.getRemoteDevice(MAC);
        shadowOf(controller).setName("Pico Controller");
        HbClientActivity.scanHbDevice(true);
        idle();
        // The scan is started first so that a scan callback is registered to receive this result,
        // which has an RSSI of -50 and no scan record.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(controller, null, -50, 0L));
        idle();
        HbClientActivity.scanHbDevice(false);
        HbClientActivity.connectHbController(MAC);
        idle();
        // The connect call made exactly one GATT on this device, index 0; notifying through its
        // shadow fires the connection callback, which the SDK handles on the next idle.
        shadowOf(shadowOf(controller).getBluetoothGatts().get(0)).notifyConnection(MAC);
        idle();
        System.out.println("connection state: " + HbClientActivity.getHbConnectionState());
        System.out.println("controller MAC: " + HbClientActivity.getConnectedDeviceMac());
        System.out.println("device type: " + HbClientActivity.getDeviceType());
        System.out.println("service version: " + HbClientActivity.getHBServiceVersion());

        System.out.println("== Battery, volume, brightness, audio, headset link");
        BatteryReceiver.Pvr_StartReceiver(game, "Game");
        // Level 80 of scale 100 is a battery at 80 percent.
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        idle();
        SysActivity.Pvr_InitAudioDevice(game);
        SysActivity.Pvr_ChangeAudio(5);
        SysActivity.Pvr_UpAudio();
        System.out.println("volume: " + SysActivity.Pvr_GetAudionumber() + " of " + SysActivity.Pvr_GetMaxAudionumber());
        SysActivity.Pvr_SetScreen_Brightness(120, game);
        System.out.println("brightness: " + SysActivity.Pvr_GetScreen_Brightness(game));
        // Every data source is given a 1000 ms duration and no preparation delay, so the shadow
        // player can load any name, such as beep.wav.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Am3d.Pvr_StartAudioEffect(game, "beep.wav", false);
        Am3d.Pvr_EnableSurround();
        Am3d.Pvr_StopAudioEffect();
        System.out.println("audio effect played and stopped");
        VrLinkActivity.Pvr_StartLarkConnectService(game, "Game");
        // The last started service is taken to be the one the headset-link call asked for.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        System.out.println("headset link started: " + started.get(started.size() - 1).getComponent().getShortClassName());
        System.out.println("headset connected: " + VrLinkActivity.Pvr_IsBLEConnected(game));
    }

    /** Android runs the service that the code asked it to start. */
    private Service runNextStartedService() {
        // Each call removes one intent from the queue of start requests, so a start request must
        // be pending.
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            // Loads the class named by the intent's component and checks that it is a Service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Creates the service, then calls onStartCommand with flags 0 and startId 1; idle then
            // runs whatever the start posted.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            idle();
            return service;
        } catch (ClassNotFoundException e) {
            // A component whose class is not on the test classpath becomes an unchecked error.
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        // Runs every task now due on the main looper, including broadcasts, service connections
        // and handler posts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
