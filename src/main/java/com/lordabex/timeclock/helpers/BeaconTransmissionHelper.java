package com.lordabex.timeclock.helpers;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.lordabex.preferencehelper.PreferenceHelper;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;
import com.lordabex.timeclock.R;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Broadcasts the chosen beacon as an iBeacon frame over Bluetooth LE advertising. The device has
 * one advertiser, reached through the default adapter, so no context is needed to start or stop.
 */
public class BeaconTransmissionHelper {

    // Apple's company id, under which iBeacon frames are sent.
    static final int IBEACON_MANUFACTURER_ID = 0x004C;
    // Every kiosk sends the same major and minor; beacons are told apart by their UUID.
    static final int MAJOR = 1;
    static final int MINOR = 1;
    // The signal strength a receiver should see at one metre, in dBm.
    static final byte MEASURED_POWER = (byte) -59;

    // One callback for the whole app: stopping with it ends whatever this app started.
    private static final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            SimpleAmazonLogs.addLog("Beacon advertising started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            SimpleAmazonLogs.addLog("Beacon advertising failed to start - error " + errorCode);
        }
    };

    private BeaconTransmissionHelper() {}

    /**
     * Replaces any advertising already running with this UUID's frame. Nothing is sent when the
     * device can't advertise or the UUID doesn't parse; the reason goes to the logs.
     */
    public static void startBeaconAdvertising(String uuid) {
        stopBeaconAdvertising();

        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser == null) {
            SimpleAmazonLogs.addLog("Beacon advertising not started - no Bluetooth LE advertiser");
            return;
        }

        byte[] frame;
        try {
            frame = buildIBeaconFrame(UUID.fromString(uuid));
        } catch (IllegalArgumentException | NullPointerException e) {
            SimpleAmazonLogs.addLog("Beacon advertising not started - bad UUID " + uuid);
            return;
        }

        // Not connectable and without a timeout: a kiosk beacon sends until it is stopped.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addManufacturerData(IBEACON_MANUFACTURER_ID, frame)
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();

        try {
            advertiser.startAdvertising(settings, data, advertiseCallback);
        } catch (SecurityException | IllegalStateException e) {
            SimpleAmazonLogs.addLog("Beacon advertising not started - " + e);
        }
    }

    /**
     * Stops what startBeaconAdvertising started. With Bluetooth off nothing is being sent, so
     * there is nothing to stop.
     */
    public static void stopBeaconAdvertising() {
        BluetoothLeAdvertiser advertiser = getAdvertiser();
        if (advertiser == null) return;

        try {
            advertiser.stopAdvertising(advertiseCallback);
        } catch (SecurityException | IllegalStateException e) {
            SimpleAmazonLogs.addLog("Beacon advertising not stopped - " + e);
        }
    }

    /**
     * When a beacon is set to broadcast but the device can't send it (no Bluetooth, Bluetooth
     * off, no LE advertiser, or the advertise permission missing), says so.
     */
    public static void showTransmissionWarningIfIssues(Activity activity) {
        String enabledBeaconId = PreferenceHelper.get("beacon_enabled", "");
        if (enabledBeaconId.isEmpty()) return;

        if (!hasAdvertisePermission(activity) || getAdvertiser() == null) {
            Toast.makeText(activity, activity.getString(R.string.beacon_transmission_warning), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Android 12 made advertising a runtime permission; before that the manifest's is enough.
     */
    public static boolean hasAdvertisePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The advertiser exists only while Bluetooth is on.
     */
    private static BluetoothLeAdvertiser getAdvertiser() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return null;
        return adapter.getBluetoothLeAdvertiser();
    }

    /**
     * The manufacturer data of an iBeacon: type 0x02, length 0x15 (21), the 16 UUID bytes, major
     * and minor (two bytes each, big-endian) and the measured power.
     */
    static byte[] buildIBeaconFrame(UUID uuid) {
        ByteBuffer frame = ByteBuffer.allocate(23);
        frame.put((byte) 0x02);
        frame.put((byte) 0x15);
        frame.putLong(uuid.getMostSignificantBits());
        frame.putLong(uuid.getLeastSignificantBits());
        frame.putShort((short) MAJOR);
        frame.putShort((short) MINOR);
        frame.put(MEASURED_POWER);
        return frame.array();
    }
}
