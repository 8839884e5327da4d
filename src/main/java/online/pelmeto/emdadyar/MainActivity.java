/*
 * Collects the siren, flash, beacon and name choices and sends them to SosService as a start
 * intent, or sends a bare stop intent. It shows the service's progress by reading SosService's
 * static fields into the status view. Those fields change asynchronously, so every send schedules
 * a re-read one second later, and onResume re-reads them whenever the screen returns.
 */
package online.pelmeto.emdadyar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class MainActivity extends Activity {

    private CheckBox siren;
    private CheckBox flash;
    private CheckBox beacon;
    private EditText name;
    private TextView status;

    /**
     * Bound to the main looper so the delayed refresh runs on the UI thread, where it may update
     * the status view.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        siren = findViewById(R.id.siren);
        flash = findViewById(R.id.flash);
        beacon = findViewById(R.id.beacon);
        name = findViewById(R.id.name);
        status = findViewById(R.id.status);

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToService(SosService.ACTION_START);
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToService(SosService.ACTION_STOP);
            }
        });

        // The beacon needs BLUETOOTH_ADVERTISE from SDK 31 and the notification needs
        // POST_NOTIFICATIONS from SDK 33; both are runtime permissions.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else if (Build.VERSION.SDK_INT >= 31) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADVERTISE}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showState();
    }

    private void sendToService(String action) {
        Intent i = new Intent(this, SosService.class);
        i.setAction(action);
        // Only a start carries the choices as extras. A stop needs nothing but its action, so a
        // plain startService is enough.
        if (SosService.ACTION_START.equals(action)) {
            i.putExtra(SosService.EXTRA_SIREN, siren.isChecked());
            i.putExtra(SosService.EXTRA_FLASH, flash.isChecked());
            i.putExtra(SosService.EXTRA_BEACON, beacon.isChecked());
            i.putExtra(SosService.EXTRA_NAME, name.getText().toString());
            // From SDK 26 a service started for foreground work must use startForegroundService,
            // and the service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
            else startService(i);
        } else {
            startService(i);
        }
        // The service sets its state asynchronously (the beacon reports back later), so the
        // status is read again shortly after.
        handler.removeCallbacks(refresh);
        // Because pending refreshes are cleared first, rapid taps leave a single refresh, one
        // second after the last tap.
        handler.postDelayed(refresh, 1000);
    }

    private void showState() {
        // err is appended only when non-empty. For example, with the beacon failing as
        // "bluetooth_off", the beacon line ends with " (bluetooth_off)".
        String err = SosService.beaconError;
        status.setText("وضعیت: " + (SosService.running ? "فعال" : "متوقف")
                + "\nآژیر: " + onOff(SosService.sirenOn)
                + "\nچراغ قوه: " + onOff(SosService.flashOn)
                + "\nبیکن: " + onOff(SosService.beaconOn)
                + (err.isEmpty() ? "" : " (" + err + ")"));
    }

    /**
     * Maps each flag to the on or off label used in every status line.
     */
    private static String onOff(boolean on) {
        return on ? "روشن" : "خاموش";
    }
}
