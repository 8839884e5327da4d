package online.pelmeto.emdadyar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SosServiceTest.SirenTrack.class)
public class SosServiceTest {

    /** Keeps the siren's first short[] writes, which Robolectric's own AudioTrack shadow drops. */
    @Implements(AudioTrack.class)
    public static class SirenTrack extends ShadowAudioTrack {
        static final List<short[]> writes = Collections.synchronizedList(new ArrayList<short[]>());
        static volatile int usage;
        @RealObject AudioTrack track;

        @Implementation
        protected int write(short[] data, int offset, int size) {
            usage = track.getAudioAttributes().getUsage();
            if (writes.size() < 7) writes.add(data);
            return size;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final CameraManager cameras = app.getSystemService(CameraManager.class);
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    private ServiceController<SosService> host;
    private int startId;

    private void choose(boolean siren, boolean flash, boolean beacon, String name) {
        ((CheckBox) screen.get().findViewById(R.id.siren)).setChecked(siren);
        ((CheckBox) screen.get().findViewById(R.id.flash)).setChecked(flash);
        ((CheckBox) screen.get().findViewById(R.id.beacon)).setChecked(beacon);
        ((EditText) screen.get().findViewById(R.id.name)).setText(name);
    }

    /** Presses start on the screen and hands the started intent to the service, as its host does. */
    private SosService start(boolean siren, boolean flash, boolean beacon, String name) {
        choose(siren, flash, beacon, name);
        screen.get().findViewById(R.id.start).performClick();
        return deliver(shadowOf(app).getNextStartedService());
    }

    private SosService deliver(Intent intent) {
        if (host == null) host = Robolectric.buildService(SosService.class, intent).create();
        return host.withIntent(intent).startCommand(0, ++startId).get();
    }

    private String status() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) screen.get().findViewById(R.id.status)).getText().toString();
    }

    private static CameraCharacteristics camera(boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        return c;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @After
    public void pressStop() {
        screen.get().findViewById(R.id.stop).performClick();
        deliver(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startAndStopButtonsSendTheChoicesToTheService() {
        assertEquals(MainActivity.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        choose(true, false, true, "مریم");
        screen.get().findViewById(R.id.start).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SosService.class.getName(), started.getComponent().getClassName());
        assertEquals(SosService.ACTION_START, started.getAction());
        assertTrue(started.getBooleanExtra(SosService.EXTRA_SIREN, false));
        assertFalse(started.getBooleanExtra(SosService.EXTRA_FLASH, true));
        assertTrue(started.getBooleanExtra(SosService.EXTRA_BEACON, false));
        assertEquals("مریم", started.getStringExtra(SosService.EXTRA_NAME));

        screen.get().findViewById(R.id.stop).performClick();
        assertEquals(SosService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void sirenStreamsItsToneToAnAlarmTrackAtFullVolume() throws Exception {
        SirenTrack.writes.clear();
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        start(true, false, false, "");
        assertTrue(SosService.sirenOn);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));

        waitFor(() -> SirenTrack.writes.size() == 7);
        assertEquals(AudioAttributes.USAGE_ALARM, SirenTrack.usage);
        int[] lengths = new int[7];
        for (int i = 0; i < 7; i++) lengths[i] = SirenTrack.writes.get(i).length;
        // 3 × (0.6 s blast, 0.25 s gap), then 1.6 s rest, at 44100 Hz
        assertArrayEquals(new int[]{26460, 11025, 26460, 11025, 26460, 11025, 70560}, lengths);
        int peak = 0;
        for (short s : SirenTrack.writes.get(0)) peak = Math.max(peak, Math.abs(s));
        assertTrue(peak > 30000 && peak <= 32000);

        pressStop();
        assertFalse(SosService.sirenOn);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void flashBlinksSosOnTheFirstCameraWithAFlashUnit() throws Exception {
        shadowOf(cameras).addCamera("0", camera(false));
        start(true, true, false, "");
        assertFalse(SosService.flashOn);
        assertTrue(SosService.sirenOn);

        shadowOf(cameras).addCamera("1", camera(true));
        final List<String> flashes = Collections.synchronizedList(new ArrayList<String>());
        cameras.registerTorchCallback(new CameraManager.TorchCallback() {
            long since;

            @Override
            public void onTorchModeChanged(String id, boolean on) {
                if (on) since = System.nanoTime();
                else if (since != 0) flashes.add(id + ((System.nanoTime() - since) < 500_000_000L ? "." : "-"));
            }
        }, null);
        start(false, true, false, "");
        assertTrue(SosService.flashOn);
        waitFor(() -> flashes.size() >= 4);
        assertEquals("[1., 1., 1., 1-]", flashes.subList(0, 4).toString());
    }

    @Test
    public void beaconAdvertisesTheTrimmedNameOrShowsWhyItCannot() {
        start(false, false, true, "  سارا ");
        assertEquals("bluetooth_off", SosService.beaconError);
        assertTrue(status().contains("bluetooth_off"));

        shadowOf(adapter).setEnabled(true);
        start(false, false, true, "  سارا ");
        assertTrue(status().contains("بیکن: روشن"));
        assertTrue(SosService.beaconOn);
        byte[] data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(0xFFFF);
        assertArrayEquals("KS\u0001سارا".getBytes(UTF_8), data);
    }

    @Test
    public void payloadTrimsTheNameAndCutsItAtAWholeLetterWithin20Bytes() {
        assertArrayEquals("KS\u0001Ali".getBytes(UTF_8), SosService.buildPayload(" Ali  "));
        // one byte and 15 two-byte letters: 31 bytes, cut to 19
        assertArrayEquals("KS\u0001Aابپتثجچحخ".getBytes(UTF_8), SosService.buildPayload("Aابپتثجچحخدذرزژ"));
        assertArrayEquals("KS\u0001".getBytes(UTF_8), SosService.buildPayload(""));
    }

    @Test
    public void notificationOpensTheScreenAndItsStopActionEndsEverything() throws Exception {
        shadowOf(cameras).addCamera("0", camera(true));
        shadowOf(adapter).setEnabled(true);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        SosService service = start(true, true, true, "x");
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(SosService.running && SosService.sirenOn && SosService.flashOn && SosService.beaconOn);
        assertTrue(lock.isHeld());

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals("سیگنال اضطراری فعال است", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("توقف", n.actions[0].title.toString());

        deliver(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertFalse(SosService.running || SosService.sirenOn || SosService.flashOn || SosService.beaconOn);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
        screen.pause().resume();
        assertTrue(status().startsWith("وضعیت: متوقف"));
    }

    @Test
    public void restartRunsOnlyTheNewChoicesAndANullIntentStops() {
        shadowOf(cameras).addCamera("0", camera(true));
        start(true, false, false, "");
        assertTrue(SosService.sirenOn);
        start(false, true, false, "");
        assertTrue(SosService.running && SosService.flashOn);
        assertFalse(SosService.sirenOn);

        // The host's controller never passes a null intent, so the restart is called directly.
        SosService service = host.get();
        service.onStartCommand(null, 0, ++startId);
        assertFalse(SosService.running || SosService.flashOn);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
