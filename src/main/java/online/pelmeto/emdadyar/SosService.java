/*
 * Runs an emergency signal as a foreground service: a start intent picks any mix of an audible
 * siren, a torch blinking SOS, and a Bluetooth LE advertisement carrying a short name, and a stop
 * intent or destruction tears them all down. Each start first stops whatever is running, then
 * hands a fresh shared stop token to the siren and flash worker threads, which check it between
 * steps and exit once it is set. State is published through public static volatile flags, and
 * stopEverything restores the alarm volume and releases the wake lock the start took.
 */
package online.pelmeto.emdadyar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public class SosService extends Service {

    public static final String ACTION_START = "online.pelmeto.emdadyar.START";
    public static final String ACTION_STOP = "online.pelmeto.emdadyar.STOP";
    public static final String EXTRA_SIREN = "siren";
    public static final String EXTRA_FLASH = "flash";
    public static final String EXTRA_BEACON = "beacon";
    public static final String EXTRA_NAME = "name";

    /**
     * These flags are static and volatile so any thread can read them without a reference to the
     * service; the service writes them, and the worker threads' finally blocks clear sirenOn and
     * flashOn.
     */
    public static volatile boolean running = false;
    public static volatile boolean sirenOn = false;
    public static volatile boolean flashOn = false;
    public static volatile boolean beaconOn = false;
    /**
     * Empty while the beacon works or is unused; otherwise a short code: no_bluetooth,
     * bluetooth_off, not_supported, no_permission, error, or advertise_failed_ followed by the
     * platform error code.
     */
    public static volatile String beaconError = "";

    // Payload امضای اپ (manufacturer data): KS + نسخه + نام
    public static final byte[] MARKER = new byte[]{(byte) 'K', (byte) 'S'};
    public static final byte VERSION = 1;
    public static final int MANUFACTURER_ID = 0xFFFF;

    private static final String CHANNEL_ID = "sos_channel";
    private static final int NOTIF_ID = 4711;

    /**
     * Starts out already set, so a stopEverything before the first start signals nothing. Each
     * start swaps in a new unset token, and threads capture the token current when they start, so
     * setting it stops exactly that generation of workers.
     */
    private volatile AtomicBoolean stopToken = new AtomicBoolean(true);
    private Thread sirenThread;
    private Thread flashThread;
    private BluetoothLeAdvertiser advertiser;
    /**
     * Minus one means there is no saved alarm volume to put back.
     */
    private int oldAlarmVolume = -1;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like an explicit stop, so the service never runs without a
        // known set of features.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopEverything();
            stopSelf();
            return START_NOT_STICKY;
        }

        boolean siren = intent.getBooleanExtra(EXTRA_SIREN, false);
        boolean flash = intent.getBooleanExtra(EXTRA_FLASH, false);
        boolean beacon = intent.getBooleanExtra(EXTRA_BEACON, false);
        String name = intent.getStringExtra(EXTRA_NAME);
        if (name == null) name = "";

        // Promotion to foreground happens before stopEverything, which can block for up to four
        // seconds while joining old worker threads.
        goForeground();

        // در صورت استارت مجدد، ابتدا همه چیز را متوقف کن
        stopEverything();
        // This must follow stopEverything: that call sets the old token, and only afterwards is a
        // fresh one handed to the new threads.
        stopToken = new AtomicBoolean(false);
        running = true;

        acquireWakeLock();

        if (siren) startSiren();
        if (flash) startFlash();
        if (beacon) startBeacon(name);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopEverything();
        super.onDestroy();
    }

    // ---------------- Foreground ----------------
    private void goForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Notsignal", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Notsignal aktiv");
            nm.createNotificationChannel(ch);
        }

        // Newer Android releases require a PendingIntent to state its mutability, hence
        // FLAG_IMMUTABLE; FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same
        // request code.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        Intent stopI = new Intent(this, SosService.class);
        stopI.setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 1, stopI, piFlags);

        Intent openI = new Intent(this, MainActivity.class);
        openI.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 2, openI, piFlags);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
            b.setPriority(Notification.PRIORITY_HIGH);
        }
        b.setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("سیگنال اضطراری فعال است")
                .setContentText("برای توقف اینجا را بزنید")
                .setOngoing(true)
                .setContentIntent(openPi)
                .addAction(android.R.drawable.ic_media_pause, "توقف", stopPi);

        Notification notif = b.build();
        // From API 29 the foreground service type is passed explicitly, here CONNECTED_DEVICE.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, notif,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIF_ID, notif);
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A lock is taken only when none is held, and stopEverything sets the field back to
            // null, so each start holds at most one lock. The timeout lets the lock lapse on its
            // own even if stop never runs.
            if (pm != null && wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Emdadyar:SOS");
                wakeLock.acquire(12 * 60 * 60 * 1000L); // حداکثر ۱۲ ساعت
            }
        } catch (Exception ignored) {}
    }

    // ---------------- Siren ----------------
    private void startSiren() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            try {
                // The current alarm volume is saved before it is raised to maximum so
                // stopEverything can put it back; if reading it throws, oldAlarmVolume stays at
                // minus one and nothing is restored.
                oldAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
                am.setStreamVolume(AudioManager.STREAM_ALARM,
                        am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            } catch (Exception ignored) {}
        }
        sirenOn = true;
        // The token is copied into a local so the thread keeps watching its own generation even
        // after a restart replaces the field.
        final AtomicBoolean token = stopToken;
        sirenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSiren(token);
            }
        }, "siren");
        sirenThread.start();
    }

    private void runSiren(AtomicBoolean stop) {
        int sampleRate = 44100;
        int minBuf = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = null;
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            AudioFormat af = new AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            // The buffer is at least sampleRate bytes, 44100 bytes or about half a second of
            // 16-bit mono audio, even when the platform minimum is smaller.
            track = new AudioTrack(aa, af, Math.max(minBuf, sampleRate),
                    AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            track.play();

            short[] blast = makeBlast(sampleRate, 0.60); // جیغ ممتد ۰٫۶ ثانیه
            // Zeroed arrays play as silence: 11025 samples for the gap and 70560 for the rest at
            // 44100 Hz.
            short[] gap = new short[(int) (sampleRate * 0.25)];
            short[] rest = new short[(int) (sampleRate * 1.60)];
            // In stream mode each write blocks until its samples are queued, so the loop paces
            // itself. One cycle is three blasts each followed by a gap, then a rest: 3 × (0.60 +
            // 0.25) + 1.60 = 4.15 seconds, with the token checked before every step.
            while (!stop.get()) {
                for (int i = 0; i < 3 && !stop.get(); i++) {
                    track.write(blast, 0, blast.length);
                    track.write(gap, 0, gap.length);
                }
                if (!stop.get()) track.write(rest, 0, rest.length);
            }
        } catch (Exception ignored) {
        } finally {
            if (track != null) {
                try { track.stop(); } catch (Exception ignored) {}
                track.release();
            }
            // This is cleared in finally so the flag drops even when the audio setup or a write
            // throws. A thread that a restart has replaced leaves it to the new start.
            if (stop == stopToken) sirenOn = false;
        }
    }

    /**
     * Builds a warbling tone whose frequency swings between 3000 and 3400 Hz twenty-five times a
     * second. Phase is accumulated sample by sample rather than computed from t, so the changing
     * frequency never causes a jump in the waveform.
     */
    private short[] makeBlast(int sampleRate, double seconds) {
        int n = (int) (sampleRate * seconds);
        short[] out = new short[n];
        double phase = 0;
        for (int i = 0; i < n; i++) {
            double t = i / (double) sampleRate;
            double fm = 3200 + 200 * Math.sin(2 * Math.PI * 25 * t);
            phase += 2 * Math.PI * fm / sampleRate;
            double env = 1.0;
            // The fade is 441 samples, 10 ms, ramped in at the start and out at the end to avoid
            // clicks at each blast boundary; the peak of 32000 stays below the 16-bit limit of
            // 32767.
            int fade = sampleRate / 100;
            if (i < fade) env = i / (double) fade;
            else if (i > n - fade) env = (n - i) / (double) fade;
            out[i] = (short) (Math.sin(phase) * 32000.0 * env);
        }
        return out;
    }

    // ---------------- Flash SOS ----------------
    private void startFlash() {
        final CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
        final String camId = findFlashCamera(cm);
        // With no flash-capable camera no thread is started and flashOn stays false.
        if (camId == null) {
            flashOn = false;
            return;
        }
        flashOn = true;
        final AtomicBoolean stop = stopToken;
        flashThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Morse SOS as torch-on durations: three short, three long, three short. Each
                // flash is followed by 250 ms dark, each letter by 500 ms and each round by 1000
                // ms, so one round lasts 3750 + 2250 + 1500 + 1000 = 8500 ms.
                int[][] sos = new int[][]{
                        {250, 250, 250}, {750, 750, 750}, {250, 250, 250}
                };
                try {
                    while (!stop.get()) {
                        for (int[] seq : sos) {
                            for (int ms : seq) {
                                if (stop.get()) break;
                                cm.setTorchMode(camId, true);
                                Thread.sleep(ms);
                                cm.setTorchMode(camId, false);
                                Thread.sleep(250);
                            }
                            if (stop.get()) break;
                            Thread.sleep(500);
                        }
                        if (!stop.get()) Thread.sleep(1000);
                    }
                } catch (Exception ignored) {
                } finally {
                    // The torch is forced off however the loop ends, including when setTorchMode
                    // throws or a sleep is interrupted.
                    try { cm.setTorchMode(camId, false); } catch (Exception ignored) {}
                    flashOn = false;
                }
            }
        }, "flash");
        flashThread.start();
    }

    /**
     * Returns the first camera id that reports a flash unit, or null when there is no
     * CameraManager, no such camera, or the lookup throws.
     */
    private String findFlashCamera(CameraManager cm) {
        if (cm == null) return null;
        try {
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics c = cm.getCameraCharacteristics(id);
                Boolean f = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (f != null && f) return id;
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ---------------- Beacon (advertising) ----------------
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            beaconOn = true;
            beaconError = "";
        }

        @Override
        public void onStartFailure(int errorCode) {
            beaconOn = false;
            beaconError = "advertise_failed_" + errorCode;
        }
    };

    private void startBeacon(String name) {
        // Status is reset first so a failed restart does not keep showing the previous run's
        // result.
        beaconOn = false;
        beaconError = "";
        try {
            BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter ad = bm != null ? bm.getAdapter() : null;
            if (ad == null) { beaconError = "no_bluetooth"; return; }
            if (!ad.isEnabled()) { beaconError = "bluetooth_off"; return; }
            advertiser = ad.getBluetoothLeAdvertiser();
            if (advertiser == null) { beaconError = "not_supported"; return; }

            // A timeout of zero keeps advertising until it is stopped; the beacon is
            // non-connectable and leaves out the device name and power level, so the manufacturer
            // payload is the only data added.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(false)
                    .setTimeout(0)
                    .build();

            AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addManufacturerData(MANUFACTURER_ID, buildPayload(name))
                    .build();

            advertiser.startAdvertising(settings, data, advertiseCallback);
        } catch (SecurityException se) {
            beaconError = "no_permission";
        } catch (Exception e) {
            beaconError = "error";
        }
    }

    /**
     * Lays out the manufacturer payload as the two marker bytes, the version byte, then the name's
     * UTF-8 bytes, giving 3 to 23 bytes. The name must not be null. For example "Ali" gives K, S,
     * 1, A, l, i, six bytes, while a blank name gives only the three header bytes.
     */
    static byte[] buildPayload(String name) {
        String n = name.trim();
        byte[] nb = n.getBytes(StandardCharsets.UTF_8);
        // Characters are dropped from the end one at a time until the encoding fits; a name of
        // twelve two-byte characters, 24 bytes, loses two characters to reach 20.
        while (nb.length > 20 && n.length() > 0) { // سقف ۲۰ بایت برای نام
            n = n.substring(0, n.length() - 1);
            nb = n.getBytes(StandardCharsets.UTF_8);
        }
        byte[] out = new byte[3 + nb.length];
        out[0] = MARKER[0];
        out[1] = MARKER[1];
        out[2] = VERSION;
        System.arraycopy(nb, 0, out, 3, nb.length);
        return out;
    }

    // ---------------- Stop ----------------
    private void stopEverything() {
        // The token is set first so both worker threads begin winding down while the rest of the
        // cleanup runs.
        stopToken.set(true);

        if (advertiser != null) {
            try { advertiser.stopAdvertising(advertiseCallback); } catch (Exception ignored) {}
            advertiser = null;
        }
        beaconOn = false;

        try {
            // The joins wait at most 1.5 s for the siren and 2.5 s for the flash; afterwards the
            // references are dropped whether or not the threads have finished, and since their
            // token is set they still exit on their next check.
            if (sirenThread != null) sirenThread.join(1500);
            if (flashThread != null) flashThread.join(2500);
        } catch (InterruptedException ignored) {}
        sirenThread = null;
        flashThread = null;
        sirenOn = false;

        // Volume is restored only if startSiren saved it, and the sentinel is reset so a second
        // stop does not restore it again.
        if (oldAlarmVolume >= 0) {
            try {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, oldAlarmVolume, 0);
            } catch (Exception ignored) {}
            oldAlarmVolume = -1;
        }

        if (wakeLock != null) {
            try { if (wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
            wakeLock = null;
        }

        running = false;
    }
}
