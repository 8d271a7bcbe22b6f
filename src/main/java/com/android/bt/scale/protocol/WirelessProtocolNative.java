/*
 * Loads the native "WirelessProtocol" library on first use and exposes static native calls to
 * reset it, read its version, set a key, parse scale data, tare, zero and set the unit. A load
 * failure is only logged, so later native calls throw UnsatisfiedLinkError.
 */
package com.android.bt.scale.protocol;

import com.android.bt.scale.common.utils.LogUtils;

public class WirelessProtocolNative {
    
	final static private String TAG = "WirelessProtocolNative";
	
    static {
        try {
            System.loadLibrary("WirelessProtocol");
			LogUtils.d(TAG, "load WirelessProtocol.so succeed !");
		} catch (Throwable error) {
			LogUtils.e(TAG, "load WirelessProtocol.so fail : " + error.getMessage());
        }
    }
    
    /**
	 * 初始化
	 */
	public static native void reset();

	/**
	 * 获取库文件对应版本号
	 */
	public static native String getVersion();

	/**
	 * 设置加密解密token
	 */
	public static native void setEncryptionKey(byte[] key);

	/**
	 * 秤指令解析
	 */
	public static native String parseScaleCmd(byte[] data);

	/**
     * 去皮
     */
	public static native void clicktape(int number);
	
	/**
	 * 置零
	 */
	public static native void clickZero(int number);
	
	/**
	 * 设置单位
	 */
	public static native void setUnit(int unit);
}
