package com.android.bt.scale.common.utils.okhttp;

/**
 * 服务器地址与密钥
 */
public class ScaleOkHttpConstants {

    /** 服务器根地址（以 / 结尾） */
    public static final String SERVER_IP = "http://127.0.0.1:8086/";

    /** 服务器RSA公钥（base64），用于解密服务器以私钥加密的数据 */
    public static final String SERVER_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDPObls/z5gmnnv9glhTISySQR4FP2uSaOOxC8/YYxoCkHGP2iH0VV09VJstUlZU0QH33oxh77csuQtzZbQ5AbFIDZZsHAFHNlWXFS+fpNTuvS6JlzddV7zNaLDI1Aqz6qi13yC34rHnPFl6ETOM4yr56yroLWkPCJejKIjh5YhZwIDAQAB";

    /** 图片及文件根地址（以 / 结尾） */
    public static final String IMAGE_PATH = SERVER_IP + "images/";

    /** 检查APP新版本 */
    public static final String CHECK_APP_VERSION_URL = SERVER_IP + "appService/checkVersion";
}
