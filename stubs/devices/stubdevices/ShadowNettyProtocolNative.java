package stubdevices;

import com.android.bt.scale.protocol.NettyProtocolNative;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library behind {@link NettyProtocolNative}, which can't be had here:
 * a Robolectric shadow (listed in robolectric.properties) serving its natives in plain Java.
 */
@Implements(value = NettyProtocolNative.class, isInAndroidSdk = false)
public class ShadowNettyProtocolNative {
}
