/*
 * Loads every beacon message from the database into mMessages, then keeps one Bluetooth LE scan
 * running with mScanCallback. Each scan result carrying an iBeacon frame becomes a
 * "uuid:major:minor" key, and a key found in mMessages but not yet in mShown raises a
 * notification. onStartCommand sets this up only while mScanner is null, and onDestroy stops the
 * scan with the same callback object.
 */
package me.welretor.ibeacon;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import me.welretor.R;
import me.welretor.db.dao.DataBaseHelper;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.util.DDLog;

/**
 * Watches for the current event's iBeacons (Bluetooth LE) and shows each beacon's message once
 * per run when the device comes near it. Stops by itself when the event has no beacon messages or
 * the device has no usable Bluetooth LE.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeaconService extends Service {
    /**
     * iBeacon advertisements carry their frame as manufacturer-specific data under this company
     * id.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final String CHANNEL_ID = "beacons";

    /** "uuid:major:minor" to {title, body}. */
    private final Map<String, String[]> mMessages = new HashMap<>();
    /**
     * Keys already notified by this service instance; it only grows, so each message shows at most
     * once until the service is recreated.
     */
    private final Set<String> mShown = new HashSet<>();
    /**
     * Non-null exactly while a scan is running; onStartCommand uses it as the started flag, and
     * onDestroy uses it to decide whether to stop a scan.
     */
    private BluetoothLeScanner mScanner;

    public static void start(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            // Starting a service while the app is in the background can throw
            // IllegalStateException on newer Android versions; it is logged and monitoring stays
            // off.
            context.startService(new Intent(context, BeaconService.class));
        } catch (IllegalStateException e) {
            DDLog.e("Beacon monitoring not started", e);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, BeaconService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mScanner == null) {
            loadMessages();
            BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            mScanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
            // With nothing to match or nothing to scan with, the service stops itself, and
            // START_NOT_STICKY keeps the system from restarting it.
            if (mMessages.isEmpty() || mScanner == null) {
                mScanner = null;
                stopSelf();
                return START_NOT_STICKY;
            }
            try {
                mScanner.startScan(mScanCallback);
            } catch (SecurityException e) {
                DDLog.e("No permission to scan for beacons", e);
                mScanner = null;
                stopSelf();
            }
        }
        // A sticky service killed by the system is recreated; the new instance has empty maps, so
        // it reloads the messages and may show them again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mScanner != null) {
            try {
                mScanner.stopScan(mScanCallback);
            } catch (SecurityException | IllegalStateException e) {
                DDLog.e("Stopping the beacon scan failed", e);
            }
            mScanner = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadMessages() {
        String sql = "SELECT beacon_uuid, beacon_major, beacon_minor, beacon_message_title, beacon_message_body FROM "
                + BeaconMessagesTable.TABLE_NAME;
        try (Cursor cursor = DataBaseHelper.getInstance(this).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                String key = key(cursor.getString(0), cursor.getInt(1), cursor.getInt(2));
                mMessages.put(key, new String[]{cursor.getString(3), cursor.getString(4)});
            }
        } catch (RuntimeException e) {
            DDLog.e("Could not read the beacon messages", e);
        }
    }

    private static String key(String uuid, int major, int minor) {
        // Removes dashes and lowercases so database UUIDs match the hex built from scans: "AB-CD"
        // with major 1 and minor 2 gives "abcd:1:2". A null uuid becomes "null".
        return String.valueOf(uuid).replace("-", "").toLowerCase(Locale.US) + ":" + major + ":" + minor;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] data = result.getScanRecord() == null ? null
                    : result.getScanRecord().getManufacturerSpecificData(APPLE_COMPANY_ID);
            // iBeacon frame: 0x02 0x15, 16-byte proximity UUID, major, minor, tx power.
            if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
                return;
            }
            StringBuilder uuid = new StringBuilder();
            for (int i = 2; i < 18; i++) {
                // Formatter prints a negative byte as its unsigned value, so -100 gives "9c"; each
                // of the 16 bytes yields two lowercase hex digits, with no dashes.
                uuid.append(String.format(Locale.US, "%02x", data[i]));
            }
            // Big-endian 16-bit value; & 0xff stops sign extension, so bytes 0x01 and 0x9C give
            // 256 + 156 = 412 rather than a negative number.
            int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
            int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
            String key = key(uuid.toString(), major, minor);
            String[] message = mMessages.get(key);
            // Set.add returns false for a key already present, so repeat sightings of a beacon
            // post nothing.
            if (message != null && mShown.add(key)) {
                showMessage(key.hashCode(), message[0], message[1]);
            }
        }
    };

    private void showMessage(int id, String title, String body) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; creating one that already exists does
            // not add a second.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.beacon_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.icon)
                .setContentTitle(title).setContentText(body).setAutoCancel(true).build());
    }
}
