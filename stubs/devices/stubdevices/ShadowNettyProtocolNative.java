package stubdevices;

import com.android.bt.scale.protocol.NettyProtocolNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native libNettyProtocol.so behind {@link NettyProtocolNative}, which can't be had
 * here: a Robolectric shadow (listed in robolectric.properties) serving its natives in plain Java.
 *
 * The encoding, shared with the stand-in relay ({@link Relay}): the marker 29 53, the data's length
 * as three ASCII hex digits (as the app's readers take it), the command's JSON in UTF-8; on the
 * wire each frame ends with 0D 0A, which the app adds and strips itself. Static state is cleared by
 * {@link #clear()}.
 */
@Implements(value = NettyProtocolNative.class, isInAndroidSdk = false)
public class ShadowNettyProtocolNative {
    public static final String VERSION = "NettyProtocol-stand-in-1";

    /** The key the app set last (hex). */
    public static volatile String encryptionKey;

    public static void clear() {
        encryptionKey = null;
    }

    @Implementation
    protected static void reset() {
        encryptionKey = null;
    }

    @Implementation
    protected static String getVersion() {
        return VERSION;
    }

    @Implementation
    protected static void setEncryptionKey(byte[] key) {
        encryptionKey = ShadowProtocolNative.hex(key);
    }

    /** An 8-bit sum of the characters, as two hex digits (the callers take the low byte). */
    @Implementation
    protected static String getCheckSum(String raw) {
        if (raw == null) {
            return null;
        }
        return String.format("%02X", checkSum(raw));
    }

    @Implementation
    protected static String doPackageCmd(String cmd) {
        return cmd == null ? "packageCmdError" : ShadowProtocolNative.hex(frame(cmd));
    }

    @Implementation
    protected static String doParseCmd(byte[] data) {
        String json = unframe(data);
        return json == null ? "parseCmdError" : json;
    }

    public static int checkSum(String raw) {
        int sum = 0;
        for (int i = 0; i < raw.length(); i++) {
            sum += raw.charAt(i);
        }
        return sum & 0xff;
    }

    public static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] len = String.format("%03X", body.length).getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[5 + body.length];
        out[0] = 0x29;
        out[1] = 0x53;
        System.arraycopy(len, 0, out, 2, 3);
        System.arraycopy(body, 0, out, 5, body.length);
        return out;
    }

    /** The JSON of one frame (with or without its 0D 0A), or null if the bytes are not one. */
    public static String unframe(byte[] data) {
        if (data == null || data.length < 5 || data[0] != 0x29 || data[1] != 0x53) {
            return null;
        }
        int len;
        try {
            len = Integer.parseInt(new String(data, 2, 3, StandardCharsets.US_ASCII), 16);
        } catch (NumberFormatException e) {
            return null;
        }
        if (data.length != 5 + len && data.length != 7 + len) {
            return null;
        }
        return new String(data, 5, len, StandardCharsets.UTF_8);
    }
}
