package stubdevices;

import com.android.bt.scale.protocol.WirelessProtocolNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native libWirelessProtocol.so behind {@link WirelessProtocolNative}, which can't
 * be had here: a Robolectric shadow (listed in robolectric.properties) serving its natives in plain
 * Java. A wireless scale only advertises its raw weight; zero and tare are kept here, as offsets.
 *
 * The encoding, shared with the stand-in wireless scale ({@link WirelessScale}), 19 bytes: the raw
 * weight (4 bytes, big-endian, signed, in units of the last decimal), the number of decimals, the
 * flags (bit 0 stable), the battery voltage in tenths of a volt, the unit, ten zero bytes and an
 * 8-bit sum of the 18 bytes before it. Static state is cleared by {@link #clear()}.
 */
@Implements(value = WirelessProtocolNative.class, isInAndroidSdk = false)
public class ShadowWirelessProtocolNative {
    public static final int LENGTH = 19;

    private static int lastRaw;
    private static int zeroOffset;
    private static int tare;
    public static volatile int unit;
    public static volatile String encryptionKey;

    public static synchronized void clear() {
        lastRaw = 0;
        zeroOffset = 0;
        tare = 0;
        unit = 0;
        encryptionKey = null;
    }

    @Implementation
    protected static void reset() {
        clear();
    }

    @Implementation
    protected static String getVersion() {
        return "WirelessProtocol-stand-in-1";
    }

    @Implementation
    protected static void setEncryptionKey(byte[] key) {
        encryptionKey = ShadowProtocolNative.hex(key);
    }

    @Implementation
    protected static synchronized String parseScaleCmd(byte[] data) {
        if (data == null || data.length < LENGTH || sum(data) != (data[LENGTH - 1] & 0xff)) {
            return "parseCmdError";
        }
        int raw = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        lastRaw = raw;
        int gross = raw - zeroOffset;
        int net = gross - tare;
        return "{\"wight\":\"" + Math.abs(net) + "\",\"point\":\"" + data[4] + "\",\"stable\":\"" + (data[5] & 1)
                + "\",\"voltage\":\"" + (data[6] & 0xff) + "\",\"sign\":\"" + (net < 0 ? 1 : 0) + "\",\"zero\":\""
                + (gross == 0 ? 1 : 0) + "\",\"tabe\":\"" + (tare != 0 ? 1 : 0) + "\",\"unit\":\"" + data[7] + "\"}";
    }

    /** Tare: the present gross weight is taken off; a second press with the same load clears it. */
    @Implementation
    protected static synchronized void clicktape(int number) {
        int gross = lastRaw - zeroOffset;
        tare = gross == tare ? 0 : gross;
    }

    @Implementation
    protected static synchronized void clickZero(int number) {
        zeroOffset = lastRaw;
        tare = 0;
    }

    @Implementation
    protected static void setUnit(int u) {
        unit = u;
    }

    /** The 19 bytes of one reading. */
    public static byte[] frame(int raw, int point, boolean stable, int voltage, int unit) {
        byte[] out = new byte[LENGTH];
        out[0] = (byte) (raw >> 24);
        out[1] = (byte) (raw >> 16);
        out[2] = (byte) (raw >> 8);
        out[3] = (byte) raw;
        out[4] = (byte) point;
        out[5] = (byte) (stable ? 1 : 0);
        out[6] = (byte) voltage;
        out[7] = (byte) unit;
        out[LENGTH - 1] = (byte) sum(out);
        return out;
    }

    private static int sum(byte[] data) {
        int s = 0;
        for (int i = 0; i < LENGTH - 1; i++) {
            s += data[i] & 0xff;
        }
        return s & 0xff;
    }
}
