package stubdevices;

import com.android.bt.scale.protocol.WirelessProtocolNative;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library behind {@link WirelessProtocolNative}, which can't be had here:
 * a Robolectric shadow (listed in robolectric.properties) serving its natives in plain Java.
 */
@Implements(value = WirelessProtocolNative.class, isInAndroidSdk = false)
public class ShadowWirelessProtocolNative {
}
