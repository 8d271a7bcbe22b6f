package stubdevices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the radio's filter of the LE scans, which Robolectric's own adapter shadow leaves
 * out (it keeps the callback of startLeScan(UUID[], callback) and drops the UUIDs): a Robolectric
 * shadow (listed in robolectric.properties) that keeps the service UUIDs each scan asks for, and
 * {@link #advertise} hands an advertising record only to the scans whose UUIDs all stand among the
 * record's service UUIDs, or that asked for none, as Android does.
 */
@Implements(BluetoothAdapter.class)
public class ShadowLeRadio extends ShadowBluetoothAdapter {
    private final Map<BluetoothAdapter.LeScanCallback, List<UUID>> filters = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started && serviceUuids != null) {
            filters.put(callback, Arrays.asList(serviceUuids));
        }
        return started;
    }

    @Implementation
    @Override
    protected void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        filters.remove(callback);
        super.stopLeScan(callback);
    }

    /** Sends the advertising record of the device to every running scan that its filter lets through. */
    public static void advertise(BluetoothDevice device, int rssi, byte[] record) {
        ShadowLeRadio radio = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        List<UUID> services = new ArrayList<>();
        List<ParcelUuid> parsed = ScanRecord.parseFromBytes(record).getServiceUuids();
        for (ParcelUuid uuid : parsed == null ? Collections.<ParcelUuid>emptyList() : parsed) {
            services.add(uuid.getUuid());
        }
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(radio.getLeScanCallbacks())) {
            List<UUID> filter = radio.filters.get(cb);
            if (filter == null || services.containsAll(filter)) {
                cb.onLeScan(device, rssi, record);
            }
        }
    }
}
