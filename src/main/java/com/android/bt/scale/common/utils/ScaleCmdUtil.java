/*
 * Builds the command strings an app sends to an electronic scale, in three layers. The simplest
 * methods return one-line JSON text with a "CMD" field, or null when an argument fails a range or
 * null check. packageSyncGoodCmd packs several per-good JSON commands, each passed through
 * ProtocolNative.packageScaleCmd, into one hex frame with a length byte and a CRC. The socket,
 * login, wifi, ad and pay methods build a hex frame from a type prefix, a token made from uid and
 * fields split into nibbles that ScaleUtil.intToAscii turns into single bytes. That frame is
 * checksummed with NettyProtocolNative.getCheckSum, embedded in a "transpond" JSON addressed to a
 * scale id, packaged with NettyProtocolNative.doPackageCmd and given a fixed hex suffix. All
 * methods are static and share no mutable state.
 */
package com.android.bt.scale.common.utils;

import android.content.Context;

import com.android.bt.scale.common.bean.CustomerInfo;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.protocol.NettyProtocolNative;
import com.android.bt.scale.protocol.ProtocolNative;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Dec:电子秤命令相关的工具类
 */

public class ScaleCmdUtil {
    /**
     * Fixed JSON commands that take no arguments and are used as they stand; every other command
     * here is built per call.
     */
    public static final String INIT_CMD = "{\"CMD\":\"init\"}";
    public static final String GET_BATTERY_STATUS_CMD = "{\"CMD\":\"getBatteryStatus\"}";
    public static final String BIND3_CMD = "{\"CMD\":\"bind3\",\"bind\":1}";
    public static final String GET_BT_VERSION_CMD = "{\"CMD\":\"getBtVersion\"}";
    public static final String UNBIND_CMD = "{\"CMD\":\"unbind\",\"passwd\":\"1234\"}";

    /**
     * 电子秤绑定成功命令
     */
    public static String packageBind1JsonCmd(int isBind, String address, int userid) {
        // Only 0 and 1 are valid bind states. Any other value yields null, as does a null address
        // or one ending in 00:00:00, so callers must check the result.
        if ((isBind != 0) && (isBind != 1)) {
            return null;
        }
        if (address == null || address.endsWith("00:00:00")) {
            return null;
        }

        // Colons are stripped and only the last six hex characters are kept. For example,
        // 12:34:56:78:9A:BC becomes 123456789ABC and then 789ABC.
        address = address.replace(":", "");
        return "{\"CMD\":\"bind1\",\"isBind\":" + isBind + ",\"address\":\"" + address.substring(address.length() - 6, address.length()) + "\",\"userid\":" + userid + "}";
    }

    /**
     * 注册蓝牙设备
     */
    public static String packageBindJsonCmd(String appid, int flag) {
        // The appid must be exactly 8 characters. flag is written as a quoted string, unlike the
        // numeric fields of most other commands.
        if ((appid == null) || (appid.length() != 8)) {
            return null;
        }
        return "{\"CMD\":\"bind\",\"appid\":\"" + appid + "\",\"flag\":\"" + flag + "\"}";
    }

    /**
     * 同步时间
     *
     * @param beijingTime 时间毫秒值
     */
    public static String packageSyncTimeJsonCmd(long beijingTime) {
        // The timestamp is formatted in the device's default time zone as yyMMddHHmmss and then
        // split into two-digit fields. Year keeps only its last two digits, and parseInt drops
        // leading zeros, so "07" becomes 7.
        Date date = new Date(beijingTime);
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyMMddHHmmss");
        String strTime = sdfTime.format(date);
        int year = Integer.parseInt(strTime.substring(0, 2));
        int month = Integer.parseInt(strTime.substring(2, 4));
        int day = Integer.parseInt(strTime.substring(4, 6));
        int hour = Integer.parseInt(strTime.substring(6, 8));
        int minute = Integer.parseInt(strTime.substring(8, 10));
        int second = Integer.parseInt(strTime.substring(10, 12));

        // The day goes under the key "data", and "millis" carries whole seconds because the
        // millisecond input is divided by 1000 before it is written.
        String timeCmd = "{\"CMD\":\"syncTime\",\"year\":" + year + ",\"month\":" + month + ",\"data\":" + day + ",\"hour\":" + hour
                + ",\"minute\":" + minute + ",\"second\":" + second + ",\"millis\":" + beijingTime / 1000 + "}";

        return timeCmd;
    }

    /**
     * 跟电子秤同步商品库
     */
    public static String packageSyncGoodJsonCmd(OrmliteGood good, int protocolType) {
        // A null good or a good number of zero or less yields null, which packageSyncGoodCmd
        // treats as an entry to skip.
        if ((good == null) || (good.getGoodNumber() <= 0)) {
            return null;
        }
        String strCmd = null;
        /** 协议类型未置位0x4时附带图片ID和商品名 */
        if (0 == (protocolType & 0x4)) {
            // Picture numbers come only from URLs starting with def_. The text between the first
            // underscore and the first dot is parsed and increased by one, so def_3.png gives 4;
            // any other URL leaves 0.
            int goodId = 0;
            if (!ScaleUtil.isStringEmpty(good.getGoodPictureUrl()) && good.getGoodPictureUrl().startsWith("def_")) {
                String strPortraitId = good.getGoodPictureUrl().substring(good.getGoodPictureUrl().indexOf("_") + 1, good.getGoodPictureUrl().indexOf("."));
                goodId = Integer.parseInt(strPortraitId) + 1;
            }
            // The name is sent as hex of its GBK bytes. If GBK is unsupported the name stays empty
            // instead of failing the whole command.
            String strGoodsName = "";
            try {
                strGoodsName = ScaleUtil.bytesToHexString(good.getGoodName().getBytes("GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            strCmd = "{\"CMD\":\"syncGood\",\"number\":" + good.getGoodNumber() + ",\"price\":" + good.getGoodPrices() + ",\"unit\":" + good.getGoodUnit() + ",\"pictureNo\":" + goodId + ",\"name\":\"" + strGoodsName + "\"}";

        } else {
            // With bit 0x4 set, only number, price and unit are sent.
            strCmd = "{\"CMD\":\"syncGood\",\"number\":" + good.getGoodNumber() + ",\"price\":" + good.getGoodPrices() + ",\"unit\":" + good.getGoodUnit() + "}";
        }

        return strCmd;
    }

    /**
     * 同步商品数据结果
     */
    public static String packageSyncGoodResultJsonCmd(int number) {

        // The value passed in is written under the key "time".
        String strCmd = "{\"CMD\":\"syncGoodsRet\",\"time\":" + number + "}";

        return strCmd;
    }

    /**
     * 通知电子称开始结账
     *
     * @param goodNumber 结账的商品个数
     * @param goodSum    商品的总价
     */
    public static String packageNoticeOrderJsonCmd(int goodNumber, double goodSum) {

        int number = goodNumber;
        double price = goodSum;

        // A count of zero or less returns null. The total is written by Java's double-to-string
        // conversion, so 12.5 appears as 12.5 and 12 as 12.0.
        if (number <= 0) {
            return null;
        }

        String strCmd = "{\"CMD\":\"noticeOrder\",\"count\":" + number + ",\"totalPrices\":" + price + "}";

        return strCmd;
    }

    /**
     * 通知电子称付款结果
     *
     * @param ret 付款结果
     */
    public static String packagePayResultJsonCmd(int ret) {

        int number = ret;

        // Only results 0, 1 and 2 are accepted; anything else yields null.
        if ((number != 0) && (number != 1) && (number != 2)) {
            return null;
        }

        String strCmd = "{\"CMD\":\"noticeReceiveRet\",\"result\":" + number + "}";

        return strCmd;
    }

    /**
     * 发送二维码图片
     */
    public static String packagesendQRcodePictureCmd(int pictureNumber, String pictureData) {
        // A picture number of zero or less, or an empty data string, yields null. pictureData is
        // inserted into the JSON as given, with no escaping.
        if ((pictureNumber <= 0) || (ScaleUtil.isStringEmpty(pictureData))) {
            return null;
        }

        String sendPictureCmdJsonCmd = "{\"CMD\":\"sendPicture\",\"number\":" + pictureNumber + ",\"value\":\"" + pictureData + "\"}";
        return sendPictureCmdJsonCmd;
    }

    /**
     * 发送二维码图片标志
     */
    public static String packagesendQRcodePictureFlagCmd(int flag) {
        // Accepted flags are 0, 1 and 255 only.
        if ((flag != 0) && (flag != 1) && (flag != 255)) {
            return null;
        }

        String sendPictureCmdJsonCmd = "{\"CMD\":\"sendPicture\",\"flag\":" + flag + "}";
        return sendPictureCmdJsonCmd;
    }

    /**
     * 发送OTA数据包
     */
    public static String packagesendOTAdataCmd(int number, byte[] data) {

        // Packet numbers start at 0, unlike the picture command. The raw bytes are sent as hex
        // text, so a 16-byte block becomes 32 characters.
        if ((number < 0) || (data == null) || (data.length == 0)) {
            return null;
        }

        String sendOTAdataCmd = "{\"CMD\":\"otaData\",\"number\":" + number + ",\"value\":\"" + ScaleUtil.bytesToHexString(data) + "\"}";
        return sendOTAdataCmd;
    }

    /**
     * 发送商品价格到电子秤上
     */
    public static String packageSendPricesJsonCmd(int price, int count, int unit, int fluctuate, String goodName) {
        // Only the name is checked. count goes under "money", unit under "unint" and fluctuate
        // under "wegit"; these keys are the command's wire text, so their spelling must stay as
        // written.
        if (goodName == null) {
            return null;
        }
        String sendPricesJsonCmd = "{\"CMD\":\"sendPrices\",\"prices\":" + price + ",\"money\":" + count + ",\"unint\":" + unit + ",\"wegit\":" + fluctuate + ",\"name\":\"" + goodName + "\"}";
        return sendPricesJsonCmd;
    }

    /**
     * 通知电子秤上传所有重量，并且进行同步
     */
    public static String packageUpWeightJsonCmd(int flag) {
        // Only flags 0 and 1 are valid.
        if ((flag != 0) && (flag != 1)) {
            return null;
        }
        String sendUpWeightCmd = "{\"CMD\":\"upWeight\",\"flag\": " + flag + "}";
        return sendUpWeightCmd;
    }


    /**
     * 跟电子秤同步商品库
     */
    public static String packageSyncGoodCmd(int num, List<OrmliteGood> list, int syncRegion, int protocolType) {

        /**自适应发送商品的个数*/
        int totalCount = syncRegion;
        // With a region of 8, packet num covers goods num*8 up to num*8+7. A full packet is sent
        // while at least (num+1)*8 goods exist.
        if (syncRegion == 8) {//一个包最多发8个商品
            if (list.size() >= (num + 1) * syncRegion) {
                totalCount = syncRegion;
            } else {
                // The last packet carries the remainder. For example, 19 goods with num 2 gives 19
                // - 16 = 3 goods.
                totalCount = list.size() - num * syncRegion;
            }
        } else {//否则一个包发送一个商品
            // Any other region sends one good per call, but the index is still num * syncRegion,
            // so num steps in units of syncRegion goods.
            totalCount = 1;
        }

        StringBuilder sb = new StringBuilder();
        String tempStr = null;
        for (int i = 0; i < totalCount; i++) {
            // Each good becomes JSON first, then ProtocolNative.packageScaleCmd turns it into a
            // hex command. Goods that yield null, an empty string or the text packageCmdError are
            // left out, so a packet may hold fewer goods than totalCount.
            tempStr = packageSyncGoodJsonCmd(list.get(num * syncRegion + i), protocolType);
            if (tempStr != null) {
                String strCmd = ProtocolNative.packageScaleCmd(tempStr);
                if (!ScaleUtil.isStringEmpty(strCmd) && !strCmd.equals("packageCmdError")) {
                    sb.append(strCmd);
                }
            }
        }

        int len = sb.toString().length();
        // If no good survived packaging there is nothing to send, and null is returned.
        if (len <= 0) {
            return null;
        }
        // The length counts bytes, i.e. hex characters divided by two, padded to at least two hex
        // digits. For example, 150 characters give 75 bytes, written as 4b; 256 bytes or more give
        // three digits.
        String strLen = Integer.toHexString(len / 2);
        while (strLen.length() < 2) {
            strLen = "0" + strLen;
        }
        // The CRC from ProtocolNative.getDataCrc covers the 88 marker, the length and the goods.
        // It is appended after them, and an empty CRC aborts the packet.
        String strTemp = "88" + strLen + sb.toString();
        String checkSum = ProtocolNative.getDataCrc(strTemp);
        if (ScaleUtil.isStringEmpty(checkSum)) {
            return null;
        }

        // The 504d prefix is added last and lies outside the CRC, so the frame reads 504d, 88,
        // length, goods, CRC, all as hex text.
        return "504d" + strTemp + checkSum;
    }

    public static String packageConnectServerCmd(String id, String key) {
        // Either argument null yields null. id is written under "token" and key under "key", both
        // without escaping.
        if ((id == null) || (key == null)) {
            return null;
        }
        String strCmd = "{\"CMD\":\"appConnect\",\"token\":\"" + id + "\",\"key\":\"" + key + "\"}";
        return strCmd;
    }

    public static String packageDevGetStatusCmd(String imei) {
        // A null or empty imei yields null.
        if (ScaleUtil.isStringEmpty(imei)) {
            return null;
        }
        String strCmd = "{\"CMD\":\"getDeviceStatus\",\"scaleImei\":\"" + imei + "\"}";

        return strCmd;
    }

    public static String packageAppBindCmd(String id, String key, String imei) {
        // The third argument is sent under the key "code"; any null argument yields null.
        if ((id == null) || (key == null) || (imei == null)) {
            return null;
        }
        String strCmd = "{\"CMD\":\"appBindDevice\",\"token\":\"" + id + "\",\"key\":\"" + key + "\",\"code\":\""
                + imei + "\"}";

        return strCmd;
    }

    public static String packageSendMacCmd(String macStr, int packageCount, int currentPackageNo) {
        // Only a null value is rejected. all and now are written as given, with no check that now
        // lies within all, and the value is inserted without escaping.
        if (macStr == null) {
            return null;
        }
        macStr = "{\"CMD\":\"sendMac\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + macStr + "\"}";

        return macStr;
    }

    public static String packageConfigWifiCmd(String imei, int packageCount, int currentPackageNo) {
        // Same layout as the sendMac command, with the command name configwifi.
        if (imei == null) {
            return null;
        }
        imei = "{\"CMD\":\"configwifi\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + imei + "\"}";

        return imei;
    }

    public static String packageGoTabCmd(String imei, int packageCount, int currentPackageNo) {
        // Same all/now/value layout, with the command name goTab.
        if (imei == null) {
            return null;
        }
        imei = "{\"CMD\":\"goTab\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + imei + "\"}";

        return imei;
    }

    public static String packageGoZeroCmd(String imei, int packageCount, int currentPackageNo) {
        // Same layout again, with the command name goZero.
        if (imei == null) {
            return null;
        }
        imei = "{\"CMD\":\"goZero\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + imei + "\"}";

        return imei;
    }

    public static String packageConfigAdCmd(String imei, int packageCount, int currentPackageNo) {
        if (imei == null) {
            return null;
        }
        imei = "{\"CMD\":\"configAd\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + imei + "\"}";

        return imei;
    }

    public static String packageEmployeeLoginCmd(String imei, int packageCount, int currentPackageNo) {
        // Note that the wire command name is emmLogin, not the method's wording.
        if (imei == null) {
            return null;
        }
        imei = "{\"CMD\":\"emmLogin\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + imei + "\"}";

        return imei;
    }

    public static String packageConfigPrintCmd(String imei, int packageCount, int currentPackageNo) {
        if (imei == null) {
            return null;
        }
        imei = "{\"CMD\":\"sendPrint\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + imei + "\"}";

        return imei;
    }

    public static String packageLabelPrintCmd(String imei, int packageCount, int currentPackageNo) {
        // sendLabelPrint and sendTagPrint below share this exact layout and differ only in the
        // command name.
        if (imei == null) {
            return null;
        }
        imei = "{\"CMD\":\"sendLabelPrint\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + imei + "\"}";

        return imei;
    }


    public static String packageTagConfigPrintCmd(String imei, int packageCount, int currentPackageNo) {
        if (imei == null) {
            return null;
        }
        imei = "{\"CMD\":\"sendTagPrint\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + imei + "\"}";

        return imei;
    }

    public static String packageDeleteGoodCmd(String imei, int packageCount, int currentPackageNo) {
        // Same layout, with the command name delGood; the good numbers travel inside the value
        // text.
        if (imei == null) {
            return null;
        }
        imei = "{\"CMD\":\"delGood\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + imei + "\"}";

        return imei;
    }


    public static String packageCustomInfoCmd(String customInfo, int packageCount, int currentPackageNo) {
        // Same layout, with the command name sendCustom; compare packageCustomInfoByteCmd, which
        // sends a fixed-width binary form instead.
        if (customInfo == null) {
            return null;
        }
        customInfo = "{\"CMD\":\"sendCustom\",\"all\":" + packageCount + ",\"now\":" + currentPackageNo + ",\"value\":\""
                + customInfo + "\"}";
        return customInfo;
    }

    /**
     * 发送客户信息的缩短指令
     */
    public static String packageCustomInfoByteCmd(CustomerInfo customerInfo) {

        // The customer id is written big-endian into four bytes, so id 258 (0x102) gives 00 00 01
        // 02. Negative ids keep their two's-complement bits.
        byte[] bytesRemoveStorageGood = new byte[4];
        bytesRemoveStorageGood[3] = (byte) (customerInfo.getId() & 0xff);
        bytesRemoveStorageGood[2] = (byte) ((customerInfo.getId() >> 8) & 0xff);
        bytesRemoveStorageGood[1] = (byte) ((customerInfo.getId() >> 16) & 0xff);
        bytesRemoveStorageGood[0] = (byte) ((customerInfo.getId() >> 24) & 0xff);


        // The name field is fixed at 20 hex characters, i.e. 10 bytes. Longer GBK hex is cut and
        // shorter hex is filled with 00 bytes, so a name of 4 GBK bytes (8 hex characters) gets
        // six 00 bytes appended.
        String strName = "";
        try {
            strName = ScaleUtil.bytesToHexString(customerInfo.getName().getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (strName.length() > 20) {
            strName = strName.substring(0, 20);
        } else {
            while (strName.length() < 20) {
                strName = strName + "00";
            }
        }

        // The comment field is fixed at 36 hex characters (18 bytes). A null or empty comment
        // becomes 18 zero bytes.
        String strDesc = "";
        if (!ScaleUtil.isStringEmpty(customerInfo.getComment())) {
            try {
                strDesc = ScaleUtil.bytesToHexString(customerInfo.getComment().getBytes("GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (strDesc.length() > 36) {
                strDesc = strDesc.substring(0, 36);
            } else {
                while (strDesc.length() < 36) {
                    strDesc = strDesc + "00";
                }
            }
        } else {
            while (strDesc.length() < 36) {
                strDesc = strDesc + "00";
            }
        }

        // The checksum from NettyProtocolNative.getCheckSum covers id, name and comment. It is
        // appended directly, with no header or length field.
        String check = NettyProtocolNative.getCheckSum(ScaleUtil.bytesToHexString(bytesRemoveStorageGood) + strName + strDesc);

        // The data part is always 4 + 10 + 18 = 32 bytes, followed by the checksum.
        String cmd = ScaleUtil.bytesToHexString(bytesRemoveStorageGood) + strName + strDesc + check;

        return cmd;
    }

    /**
     * 跟电子秤同步商品库
     */
    public static String packageSocketSyncGoodJsonCmd(OrmliteGood good) {
        // Same null and number checks as packageSyncGoodJsonCmd, but there is no picture number
        // and no protocol-type switch.
        if ((good == null) || (good.getGoodNumber() <= 0)) {
            return null;
        }
        String strCmd = null;
        String strGoodsName = "";
        try {
            strGoodsName = ScaleUtil.bytesToHexString(good.getGoodName().getBytes("GBK"));
            // The name is cut to 32 hex characters (16 bytes) but not padded, so short names make
            // shorter commands.
            if (strGoodsName.length() > 32) {
                strGoodsName = strGoodsName.substring(0, 32);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        strCmd = "{\"CMD\":\"syncGood\",\"number\":" + good.getGoodNumber() + ",\"price\":" + good.getGoodPrices() + ",\"unit\":" + good.getGoodUnit() + ",\"name\":\"" + strGoodsName + "\"}";
        return strCmd;
    }

    /**
     * 同步一个商品表的指定商品
     *
     * @param currentPake 当前在第几次发送，从0开始
     * @param list        商品信息集合
     * @return 打包好的转发命令
     */

    public static String packageSocketSyncGoodCmd(String mac, String uid, int currentPake, List<OrmliteGood> list, int syncRegion) {

        /**自适应发送商品的个数*/
        int totalCount = syncRegion;

        // Goods for packet currentPake start at index currentPake * syncRegion, and the last
        // packet carries the remainder. For example, 10 goods with region 4 and packet 2 gives 10
        // - 8 = 2.
        if (list.size() >= (currentPake + 1) * syncRegion) {
            totalCount = syncRegion;
        } else {
            totalCount = list.size() - currentPake * syncRegion;
        }

        StringBuilder sb = new StringBuilder();
        String tempStr = null;
        for (int i = 0; i < totalCount; i++) {
            tempStr = packageSocketSyncGoodJsonCmd(list.get(currentPake * syncRegion + i));

            if (tempStr != null) {
                // Each good's JSON is packaged by NettyProtocolNative.doPackageCmd. Failed entries
                // are dropped, but the count sent below still includes them.
                String strCmd = NettyProtocolNative.doPackageCmd(tempStr);
                if (!ScaleUtil.isStringEmpty(strCmd) && !strCmd.equals("packageCmdError")) {
                    sb.append(strCmd);
                }
            }

        }

        // The good count is sent as two nibbles, each turned into one byte by
        // ScaleUtil.intToAscii, so only its low 8 bits are kept.
        byte[] bytesCmd = new byte[2];
        bytesCmd[0] = (byte) ScaleUtil.intToAscii((totalCount >> 4) & 0x0F);
        bytesCmd[1] = (byte) ScaleUtil.intToAscii(totalCount & 0x0F);

        // The token is uid's hash code as decimal text, converted by ScaleUtil.stringToAscii and
        // padded with byte 20 (hex) to 40 hex characters, i.e. 20 bytes. Longer text is kept
        // whole, and a null uid throws here.
        String strToken = ScaleUtil.stringToAscii(String.valueOf(uid.hashCode()));
        while (strToken.length() < 40) {
            strToken += "20";
        }
        String strTemp = "3230" + strToken + ScaleUtil.bytesToHexString(bytesCmd) + sb.toString();
        // The length counts the frame bytes built so far plus 2. It is sent as three nibble bytes,
        // so only its low 12 bits are kept.
        int wholePacketlen = strTemp.length() / 2 + 2;
        byte[] bytesLen = new byte[3];
        bytesLen[0] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 8) & 0x0F);
        bytesLen[1] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 4) & 0x0F);
        bytesLen[2] = (byte) ScaleUtil.intToAscii(wholePacketlen & 0x0F);
        strTemp = ScaleUtil.bytesToHexString(bytesLen) + strTemp;
        String strCRC = NettyProtocolNative.getCheckSum(strTemp);
        if (strCRC == null) {
            return null;
        }
        // Only the low 8 bits of the checksum are sent, as two nibble bytes. The checksum covers
        // the length field and everything after it, and the 2953 prefix is added afterwards.
        int CRC = Integer.parseInt(strCRC, 16);
        byte[] bytesCRC = new byte[2];
        bytesCRC[0] = (byte) ScaleUtil.intToAscii((CRC >> 4) & 0x0F);
        bytesCRC[1] = (byte) ScaleUtil.intToAscii(CRC & 0x0F);
        strTemp = "2953" + strTemp + ScaleUtil.bytesToHexString(bytesCRC);
        // The frame is embedded as hex text in a transpond JSON addressed to mac and packaged
        // again by doPackageCmd. A null or packageCmdError result gives null; otherwise the hex
        // suffix 0D0A is appended.
        String strSocketMsg = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + mac + "\",\"data\":\"" + strTemp + "\"}";
        String transpond = NettyProtocolNative.doPackageCmd(strSocketMsg);
        if (transpond == null || transpond.equals("packageCmdError")) {
            return null;
        }
        transpond += "0D0A";
        return transpond;
    }

    public static String packageSocketSyncDelGoodCmd(String mac, String uid, List<Integer> list, boolean isDelAll) {
        // The token and framing steps match packageSocketSyncGoodCmd; only the 3237 type prefix
        // and the payload differ.
        String strToken = ScaleUtil.stringToAscii(String.valueOf(uid.hashCode()));
        while (strToken.length() < 40) {
            strToken += "20";
        }
        String strTemp = "3237" + strToken;

        // Deleting everything writes four fixed bytes in place of a count and never reads list,
        // which may then be null.
        if (isDelAll) {//清空商品信息
            strTemp += "30303030";
        } else {
            // Otherwise the count and each good number take four nibble bytes, keeping only the
            // low 16 bits. For example, list [5, 300] gives count nibbles 0,0,0,2, then 0,0,0,5
            // and 0,1,2,C.
            byte[] bytesLen = new byte[4];
            bytesLen[0] = (byte) ScaleUtil.intToAscii((list.size() >> 12) & 0x0F);
            bytesLen[1] = (byte) ScaleUtil.intToAscii((list.size() >> 8) & 0x0F);
            bytesLen[2] = (byte) ScaleUtil.intToAscii((list.size() >> 4) & 0x0F);
            bytesLen[3] = (byte) ScaleUtil.intToAscii(list.size() & 0x0F);

            strTemp += ScaleUtil.bytesToHexString(bytesLen);

            // Good numbers are written in list order, and duplicates are sent as they are.
            for (Integer i : list) {
                byte[] bytesRemoveStorageGood = new byte[4];
                bytesRemoveStorageGood[0] = (byte) ScaleUtil.intToAscii((i >> 12) & 0x0F);
                bytesRemoveStorageGood[1] = (byte) ScaleUtil.intToAscii((i >> 8) & 0x0F);
                bytesRemoveStorageGood[2] = (byte) ScaleUtil.intToAscii((i >> 4) & 0x0F);
                bytesRemoveStorageGood[3] = (byte) ScaleUtil.intToAscii(i & 0x0F);

                strTemp += ScaleUtil.bytesToHexString(bytesRemoveStorageGood);
            }
        }

        int wholePacketlen = strTemp.length() / 2 + 2;
        byte[] bytesLen = new byte[3];
        bytesLen[0] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 8) & 0x0F);
        bytesLen[1] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 4) & 0x0F);
        bytesLen[2] = (byte) ScaleUtil.intToAscii(wholePacketlen & 0x0F);
        strTemp = ScaleUtil.bytesToHexString(bytesLen) + strTemp;
        String strCRC = NettyProtocolNative.getCheckSum(strTemp);
        if (strCRC == null) {
            return null;
        }
        int CRC = Integer.parseInt(strCRC, 16);
        byte[] bytesCRC = new byte[2];
        bytesCRC[0] = (byte) ScaleUtil.intToAscii((CRC >> 4) & 0x0F);
        bytesCRC[1] = (byte) ScaleUtil.intToAscii(CRC & 0x0F);
        strTemp = "2953" + strTemp + ScaleUtil.bytesToHexString(bytesCRC);
        String strSocketMsg = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + mac + "\",\"data\":\"" + strTemp + "\"}";
        String transpond = NettyProtocolNative.doPackageCmd(strSocketMsg);
        if (transpond == null || transpond.equals("packageCmdError")) {
            return null;
        }
        transpond += "0D0A";
        return transpond;
    }

    public static String packageSocketSyncGoodResultCmd(String mac, String uid) {

        String strToken = ScaleUtil.stringToAscii(String.valueOf(uid.hashCode()));
        while (strToken.length() < 40) {
            strToken += "20";
        }
        // Result frames carry the 3231 prefix, the padded token and one fixed byte, with no
        // payload from the caller.
        String strTemp = "3231" + strToken + "30";
        // With a 40-character token the frame is 2 + 20 + 1 = 23 bytes, so the length is 25
        // (0x019), sent as the nibbles 0, 1, 9.
        int wholePacketlen = strTemp.length() / 2 + 2;
        byte[] bytesLen = new byte[3];
        bytesLen[0] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 8) & 0x0F);
        bytesLen[1] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 4) & 0x0F);
        bytesLen[2] = (byte) ScaleUtil.intToAscii(wholePacketlen & 0x0F);
        strTemp = ScaleUtil.bytesToHexString(bytesLen) + strTemp;
        String strCRC = NettyProtocolNative.getCheckSum(strTemp);
        if (strCRC == null) {
            return null;
        }
        int CRC = Integer.parseInt(strCRC, 16);
        byte[] bytesCRC = new byte[2];
        bytesCRC[0] = (byte) ScaleUtil.intToAscii((CRC >> 4) & 0x0F);
        bytesCRC[1] = (byte) ScaleUtil.intToAscii(CRC & 0x0F);
        strTemp = "2953" + strTemp + ScaleUtil.bytesToHexString(bytesCRC);
        String strSocketMsg = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + mac + "\",\"data\":\"" + strTemp + "\"}";
        String transpond = NettyProtocolNative.doPackageCmd(strSocketMsg);
        if (transpond == null || transpond.equals("packageCmdError")) {
            return null;
        }
        transpond += "0D0A";
        return transpond;
    }

    public static String packageSocketLoginMobileScaleCmd(Context context, String uid, String mac) {
        String strTemp = null;
        // The isBossLogin preference defaults to true when unset. In that case the id field is
        // eight fixed bytes and the name field is 16 filler bytes of 20 (hex).
        boolean isBossLogin = (Boolean) SPHelper.get(context, "isBossLogin", true);
        if (isBossLogin) {
            strTemp = "3030303030303030";
            String nickName = "";
            while (nickName.length() < 32) {
                nickName += "20";
            }
            strTemp += nickName;
        } else {
            // Otherwise the employee stored under employeeInfo is used, and all eight nibbles of
            // its id are sent, most significant first. For example, id 26 gives 0,0,0,0,0,0,1,A.
            EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(context, "employeeInfo");
            if (employeeInfo != null) {
                try {
                    String strEmployeeId = ScaleUtil.bytesToHexString(new byte[]{
                            (byte) ScaleUtil.intToAscii((employeeInfo.getEmployeeId() >> 28) & 0x0F),
                            (byte) ScaleUtil.intToAscii((employeeInfo.getEmployeeId() >> 24) & 0x0F),
                            (byte) ScaleUtil.intToAscii((employeeInfo.getEmployeeId() >> 20) & 0x0F),
                            (byte) ScaleUtil.intToAscii((employeeInfo.getEmployeeId() >> 16) & 0x0F),
                            (byte) ScaleUtil.intToAscii((employeeInfo.getEmployeeId() >> 12) & 0x0F),
                            (byte) ScaleUtil.intToAscii((employeeInfo.getEmployeeId() >> 8) & 0x0F),
                            (byte) ScaleUtil.intToAscii((employeeInfo.getEmployeeId() >> 4) & 0x0F),
                            (byte) ScaleUtil.intToAscii(employeeInfo.getEmployeeId() & 0x0F)
                    });
                    // The nickname is GBK hex, cut or padded with 20 (hex) bytes to exactly 32
                    // characters (16 bytes), matching the width of the boss-login layout.
                    String strNickName = ScaleUtil.bytesToHexString(employeeInfo.getNickname().getBytes("GBK"));
                    if (strNickName != null && strNickName.length() > 32) {
                        strNickName = strNickName.substring(0, 32);
                    }

                    if (strNickName != null) {
                        while (strNickName.length() < 32) {
                            strNickName += "20";
                        }
                    }
                    strTemp = strEmployeeId + strNickName;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        String strToken = ScaleUtil.stringToAscii(String.valueOf(uid.hashCode()));
        while (strToken.length() < 40) {
            strToken += "20";
        }
        // strTemp stays null when no employee is stored or GBK is unsupported, and then no frame
        // is built. The token above is computed first, so a null uid throws before this check.
        if (strTemp == null) {
            return null;
        }
        strTemp = "3232" + strToken + strTemp;
        int wholePacketlen = strTemp.length() / 2 + 2;
        byte[] bytesLen = new byte[3];
        bytesLen[0] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 8) & 0x0F);
        bytesLen[1] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 4) & 0x0F);
        bytesLen[2] = (byte) ScaleUtil.intToAscii(wholePacketlen & 0x0F);
        strTemp = ScaleUtil.bytesToHexString(bytesLen) + strTemp;
        String strCRC = NettyProtocolNative.getCheckSum(strTemp);
        if (strCRC == null) {
            return null;
        }
        int CRC = Integer.parseInt(strCRC, 16);
        byte[] bytesCRC = new byte[2];
        bytesCRC[0] = (byte) ScaleUtil.intToAscii((CRC >> 4) & 0x0F);
        bytesCRC[1] = (byte) ScaleUtil.intToAscii(CRC & 0x0F);
        strTemp = "2953" + strTemp + ScaleUtil.bytesToHexString(bytesCRC);
        String strSocketMsg = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + mac + "\",\"data\":\"" + strTemp + "\"}";
        String transpond = NettyProtocolNative.doPackageCmd(strSocketMsg);
        if (transpond == null || transpond.equals("packageCmdError")) {
            return null;
        }
        transpond += "0D0A";
        return transpond;
    }

    public static String packageSocketConfigWifiCmd(String uid, String mac, String ssid, String password) {
        String strToken = ScaleUtil.stringToAscii(String.valueOf(uid.hashCode()));
        while (strToken.length() < 40) {
            strToken += "20";
        }
        // SSID and password are each padded with 0d bytes to 40 hex characters (20 bytes) but not
        // cut, so longer values lengthen the frame; both must be non-null.
        String strSsid = ScaleUtil.stringToAscii(ssid);
        while (strSsid.length() < 40) {
            strSsid += "0d";
        }

        String strPassword = ScaleUtil.stringToAscii(password);
        while (strPassword.length() < 40) {
            strPassword += "0d";
        }

        // When token, SSID and password each fit 40 characters, the frame is 2 + 20 + 20 + 20 = 62
        // bytes, giving length 64 (0x040).
        String strTemp = "3233" + strToken + strSsid + strPassword;

        int wholePacketlen = strTemp.length() / 2 + 2;
        byte[] bytesLen = new byte[3];
        bytesLen[0] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 8) & 0x0F);
        bytesLen[1] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 4) & 0x0F);
        bytesLen[2] = (byte) ScaleUtil.intToAscii(wholePacketlen & 0x0F);
        strTemp = ScaleUtil.bytesToHexString(bytesLen) + strTemp;
        String strCRC = NettyProtocolNative.getCheckSum(strTemp);
        if (strCRC == null) {
            return null;
        }
        int CRC = Integer.parseInt(strCRC, 16);
        byte[] bytesCRC = new byte[2];
        bytesCRC[0] = (byte) ScaleUtil.intToAscii((CRC >> 4) & 0x0F);
        bytesCRC[1] = (byte) ScaleUtil.intToAscii(CRC & 0x0F);
        strTemp = "2953" + strTemp + ScaleUtil.bytesToHexString(bytesCRC);
        String strSocketMsg = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + mac + "\",\"data\":\"" + strTemp + "\"}";
        String transpond = NettyProtocolNative.doPackageCmd(strSocketMsg);
        if (transpond == null || transpond.equals("packageCmdError")) {
            return null;
        }
        transpond += "0D0A";
        return transpond;
    }

    public static String packageTextAdInfoCmd(String uid, String mac, String ad) {
        String strToken = ScaleUtil.stringToAscii(String.valueOf(uid.hashCode()));
        while (strToken.length() < 40) {
            strToken += "20";
        }
        String strTemp = null;
        try {
            // The ad text is sent as GBK hex with no fixed width; the scale learns its size only
            // through the 12-bit length field.
            strTemp = ScaleUtil.bytesToHexString(ad.getBytes("GBK"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        strTemp = "3234" + strToken + strTemp;

        int wholePacketlen = strTemp.length() / 2 + 2;
        byte[] bytesLen = new byte[3];
        bytesLen[0] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 8) & 0x0F);
        bytesLen[1] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 4) & 0x0F);
        bytesLen[2] = (byte) ScaleUtil.intToAscii(wholePacketlen & 0x0F);
        strTemp = ScaleUtil.bytesToHexString(bytesLen) + strTemp;
        String strCRC = NettyProtocolNative.getCheckSum(strTemp);
        if (strCRC == null) {
            return null;
        }
        int CRC = Integer.parseInt(strCRC, 16);
        byte[] bytesCRC = new byte[2];
        bytesCRC[0] = (byte) ScaleUtil.intToAscii((CRC >> 4) & 0x0F);
        bytesCRC[1] = (byte) ScaleUtil.intToAscii(CRC & 0x0F);
        strTemp = "2953" + strTemp + ScaleUtil.bytesToHexString(bytesCRC);
        String strSocketMsg = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + mac + "\",\"data\":\"" + strTemp + "\"}";
        String transpond = NettyProtocolNative.doPackageCmd(strSocketMsg);
        if (transpond == null || transpond.equals("packageCmdError")) {
            return null;
        }
        transpond += "0D0A";
        return transpond;
    }

    public static String packagePayInfoCmd(String uid, String mac, int type, int amount) {
        String strToken = ScaleUtil.stringToAscii(String.valueOf(uid.hashCode()));
        while (strToken.length() < 40) {
            strToken += "20";
        }

        byte[] bytesLen = new byte[7];
        // Only the low nibble of type and the low 24 bits of amount are sent, one byte per nibble.
        // For example, amount 1000 (0x3E8) gives 0,0,0,3,E,8.
        bytesLen[0] = (byte) ScaleUtil.intToAscii(type & 0x0F);
        bytesLen[1] = (byte) ScaleUtil.intToAscii((amount >> 20) & 0x0F);
        bytesLen[2] = (byte) ScaleUtil.intToAscii((amount >> 16) & 0x0F);
        bytesLen[3] = (byte) ScaleUtil.intToAscii((amount >> 12) & 0x0F);
        bytesLen[4] = (byte) ScaleUtil.intToAscii((amount >> 8) & 0x0F);
        bytesLen[5] = (byte) ScaleUtil.intToAscii((amount >> 4) & 0x0F);
        bytesLen[6] = (byte) ScaleUtil.intToAscii(amount & 0x0F);

        // A new order id comes from ScaleUtil.getRandomNumber on each call, so two calls with the
        // same arguments give different frames. Its bytes use the platform's default charset.
        String orderId = ScaleUtil.getRandomNumber(12);


        // The pay frame is the 3236 prefix, the token, the seven nibble bytes of type and amount,
        // then the order id bytes.
        String strTemp = "3236" + strToken + ScaleUtil.bytesToHexString(bytesLen) + ScaleUtil.bytesToHexString(orderId.getBytes());

        int wholePacketlen = strTemp.length() / 2 + 2;
        byte[] bytesLenHead = new byte[3];
        bytesLenHead[0] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 8) & 0x0F);
        bytesLenHead[1] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 4) & 0x0F);
        bytesLenHead[2] = (byte) ScaleUtil.intToAscii(wholePacketlen & 0x0F);
        strTemp = ScaleUtil.bytesToHexString(bytesLenHead) + strTemp;
        String strCRC = NettyProtocolNative.getCheckSum(strTemp);
        if (strCRC == null) {
            return null;
        }
        int CRC = Integer.parseInt(strCRC, 16);
        byte[] bytesCRC = new byte[2];
        bytesCRC[0] = (byte) ScaleUtil.intToAscii((CRC >> 4) & 0x0F);
        bytesCRC[1] = (byte) ScaleUtil.intToAscii(CRC & 0x0F);
        strTemp = "2953" + strTemp + ScaleUtil.bytesToHexString(bytesCRC);
        String strSocketMsg = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + mac + "\",\"data\":\"" + strTemp + "\"}";
        String transpond = NettyProtocolNative.doPackageCmd(strSocketMsg);
        if (transpond == null || transpond.equals("packageCmdError")) {
            return null;
        }
        transpond += "0D0A";
        return transpond;
    }

    public static String packagePictureAdInfoCmd(String uid, String mac, String url) {
        String strToken = ScaleUtil.stringToAscii(String.valueOf(uid.hashCode()));
        while (strToken.length() < 40) {
            strToken += "20";
        }
        // The URL is converted by ScaleUtil.stringToAscii with no padding or cutting, so its
        // length alone sets the frame length.
        String strTemp = ScaleUtil.stringToAscii(url);
        strTemp = "3235" + strToken + strTemp;

        int wholePacketlen = strTemp.length() / 2 + 2;
        byte[] bytesLen = new byte[3];
        bytesLen[0] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 8) & 0x0F);
        bytesLen[1] = (byte) ScaleUtil.intToAscii((wholePacketlen >> 4) & 0x0F);
        bytesLen[2] = (byte) ScaleUtil.intToAscii(wholePacketlen & 0x0F);
        strTemp = ScaleUtil.bytesToHexString(bytesLen) + strTemp;
        String strCRC = NettyProtocolNative.getCheckSum(strTemp);
        if (strCRC == null) {
            return null;
        }
        int CRC = Integer.parseInt(strCRC, 16);
        byte[] bytesCRC = new byte[2];
        bytesCRC[0] = (byte) ScaleUtil.intToAscii((CRC >> 4) & 0x0F);
        bytesCRC[1] = (byte) ScaleUtil.intToAscii(CRC & 0x0F);
        strTemp = "2953" + strTemp + ScaleUtil.bytesToHexString(bytesCRC);
        String strSocketMsg = "{\"CMD\":\"transpond\",\"scaleImei\":\"" + mac + "\",\"data\":\"" + strTemp + "\"}";
        String transpond = NettyProtocolNative.doPackageCmd(strSocketMsg);
        if (transpond == null || transpond.equals("packageCmdError")) {
            return null;
        }
        transpond += "0D0A";
        return transpond;
    }
}
