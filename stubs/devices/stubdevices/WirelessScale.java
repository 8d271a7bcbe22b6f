package stubdevices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for a wireless (advertising-only) scale, which can't be had here: it is never connected;
 * each reading goes out as an advertising record to the app's running LE scans that look for it
 * ({@link ShadowLeRadio}): the 19 bytes of {@link ShadowWirelessProtocolNative} as maker data, then
 * the 16-bit service UUID made from its pairing code, the code's two bytes swapped (4660, 0x1234,
 * gives 0x3412, sent low byte first). Nothing is kept in static fields.
 */
public class WirelessScale {
    public final int pin;
    public final BluetoothDevice device;
    public volatile int point = 3;
    public volatile int voltage = 42;

    public WirelessScale(String address, int pin) {
        this.pin = pin;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
    }

    /** The record of one reading: maker data, then the UUID from the pairing code. */
    public byte[] record(int raw, boolean stable) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = ShadowWirelessProtocolNative.frame(raw, point, stable, voltage, 0);
        out.write(data.length + 1);
        out.write(0xFF);
        out.write(data, 0, data.length);
        out.write(3);
        out.write(3);
        out.write((pin >> 8) & 0xff);
        out.write(pin & 0xff);
        return out.toByteArray();
    }

    /** The raw weight on the pan (units of the last decimal), sent to the running scans. */
    public void send(int raw) {
        ShadowLeRadio.advertise(device, -60, record(raw, true));
    }
}
