/*
 * Loads the native "SocProtocol" library when the class is first used, then exposes static native
 * calls for reset, version, encryption key, data CRC, password lookup, and packing or parsing
 * scale commands. These methods keep no Java-side state, so their order and state rules live in
 * the native library. A load failure is only logged, so the class still loads and the first native
 * call then throws UnsatisfiedLinkError.
 */
package com.android.bt.scale.protocol;

import com.android.bt.scale.common.utils.LogUtils;

public class ProtocolNative {
    
    final static private String TAG = "ProtocolNative";
    
    static {
        try {
            System.loadLibrary("SocProtocol");
            LogUtils.d(TAG, "load SocProtocol.so succeed !");
        } catch (Throwable error) {
            LogUtils.e(TAG, "load SocProtocol.so fail : " + error.getMessage());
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
    public static native String getDataCrc(String raw);
    
    /**
     * 获取密码
     */
    public static native String getPassword(String cmd);
    
    /**
     * 秤指令打包
     */
    public static native String packageScaleCmd(String cmd);
    
    /**
     * 秤指令解析
     */
    public static native String parseScaleCmd(byte[] data);
    
    /**
     * 透传指令打包
     */
    public static native String packagePassOnScaleCmd(String cmd);

}
