/*
 * Loads the native "NettyProtocol" library when the class is first used, then exposes static
 * native calls that reset it, read its version, set a key, compute a check value, pack commands
 * and parse received bytes into strings.
 */
package com.android.bt.scale.protocol;

import com.android.bt.scale.common.utils.LogUtils;

public class NettyProtocolNative {

	final static private String TAG = "NettyProtocolNative";

	static {
		try {
			System.loadLibrary("NettyProtocol");
			LogUtils.d(TAG, "load NettyProtocol.so succeed !");
		} catch (Throwable error) {
			LogUtils.e(TAG, "load NettyProtocol.so fail : " + error.getMessage());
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
	 * 校验和
	 */
	public static native String getCheckSum(String raw);

	/**
	 * 指令打包
	 */
	public static native String doPackageCmd(String cmd);

	/**
	 * 指令解析
	 */
	public static native String doParseCmd(byte[] data);
}
