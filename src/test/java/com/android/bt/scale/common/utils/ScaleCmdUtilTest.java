/*
 * Checks what ScaleCmdUtil and ScaleUtil produce for the scale. Good sync frames are taken apart
 * by goodsOf and checked for header, length and CRC, while the bind, time, weight-upload and
 * customer commands are checked field by field. The native shadows keep state between calls, and
 * clearNatives resets that state after each test.
 */
package com.android.bt.scale.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.bt.scale.common.bean.CustomerInfo;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubdevices.ShadowNettyProtocolNative;
import stubdevices.ShadowProtocolNative;

/** The rules of the scale commands that the scale jobs rest on (natives served by the stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class ScaleCmdUtilTest {

    @After
    public void clearNatives() {
        ShadowProtocolNative.clear();
        ShadowNettyProtocolNative.clear();
    }

    /**
     * Builds a good whose price is 100 times its number, so the goods are easy to tell apart;
     * number 0 makes a good without a number.
     */
    private static OrmliteGood good(int number, String name, String picture) {
        OrmliteGood g = new OrmliteGood();
        g.setGoodNumber(number);
        g.setGoodName(name);
        g.setGoodPrices(100 * number);
        g.setGoodUnit(1);
        g.setGoodPictureUrl(picture);
        return g;
    }

    /** The goods of one 50 4D 88 frame, checked against its length and CRC. */
    private static List<JSONObject> goodsOf(String frame) throws Exception {
        byte[] f = ShadowProtocolNative.unhex(frame);
        assertEquals("504D88", frame.substring(0, 6).toUpperCase());
        // Byte 3 holds the payload length, and a frame is 4 header bytes, the payload and a 2-byte
        // CRC, so a 20-byte payload makes 26 bytes with the CRC at offsets 24 and 25.
        int len = f[3] & 0xff;
        assertEquals(f.length, 4 + len + 2);
        // The CRC is big-endian and covers offset 2 through the end of the payload, leaving out
        // the first two header bytes.
        int crc = ((f[4 + len] & 0xff) << 8) | (f[5 + len] & 0xff);
        assertEquals(ShadowProtocolNative.crc16(Arrays.copyOfRange(f, 2, 4 + len)), crc);
        List<JSONObject> goods = new ArrayList<>();
        // Each sub-frame gives its own length at its offset, which moves the loop to the next
        // sub-frame until the payload is used up.
        for (int off = 4; off < 4 + len; off += ShadowProtocolNative.frameLength(f, off)) {
            goods.add(new JSONObject(ShadowProtocolNative.unframe(
                    Arrays.copyOfRange(f, off, off + ShadowProtocolNative.frameLength(f, off)))));
        }
        return goods;
    }

    @Test
    public void goodsGoOutInBatchesWithTheirPictureAndName() throws Exception {
        List<OrmliteGood> list = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            // Only good 2 has a picture, and it is the good the first frame holds, so the picture
            // and name checks below refer to it.
            list.add(good(i, "果" + i, i == 2 ? "def_3.png" : null));
        }
        // one good per frame unless the scale takes batches (protocol bit 4 leaves out the names)
        List<JSONObject> one = goodsOf(ScaleCmdUtil.packageSyncGoodCmd(1, list, 1, 0));
        assertEquals(1, one.size());
        assertEquals(2, one.get(0).getInt("number"));
        assertEquals(4, one.get(0).getInt("pictureNo"));
        assertEquals(ScaleUtil.bytesToHexString("果2".getBytes("GBK")), one.get(0).getString("name"));
        // Starting at index 8, only goods 9 and 10 remain, so this batch holds two.
        List<JSONObject> last = goodsOf(ScaleCmdUtil.packageSyncGoodCmd(1, list, 8, 4));
        assertEquals(2, last.size());
        assertEquals(9, last.get(0).getInt("number"));
        assertTrue(!last.get(0).has("name"));
        // a good without a number is left out; a frame with nothing in it is not sent
        assertNull(ScaleCmdUtil.packageSyncGoodCmd(0, Arrays.asList(good(0, "无", null)), 1, 0));
    }

    @Test
    public void commandsCarryTheirFieldsAsTheScaleReadsThem() throws Exception {
        // A bind code of 7 characters gives null; 8 characters pass, and the flag comes back as a
        // string.
        assertNull(ScaleCmdUtil.packageBindJsonCmd("1234567", 0));
        assertEquals("1", new JSONObject(ScaleCmdUtil.packageBindJsonCmd("12345678", 1)).getString("flag"));
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(2026, 2, 5, 8, 9, 7);
        c.set(java.util.Calendar.MILLISECOND, 123);
        JSONObject time = new JSONObject(ScaleCmdUtil.packageSyncTimeJsonCmd(c.getTimeInMillis()));
        // The year is sent as its last two digits and the month one-based, the day goes under the
        // key data, and millis holds whole seconds.
        assertEquals(26, time.getInt("year"));
        assertEquals(3, time.getInt("month"));
        assertEquals(5, time.getInt("data"));
        assertEquals(c.getTimeInMillis() / 1000, time.getLong("millis"));
        assertNull(ScaleCmdUtil.packageUpWeightJsonCmd(2));

        CustomerInfo guest = new CustomerInfo();
        guest.setId(0x01020304);
        guest.setName("李四");
        String record = ScaleCmdUtil.packageCustomInfoByteCmd(guest);
        // 4 bytes of id, 10 of name, 18 of comment, then the checksum of them
        assertEquals(64 + 2, record.length());
        // The id comes first as 8 big-endian hex digits; the 4 GBK bytes of the name are padded
        // with zero bytes to 10.
        assertEquals("01020304", record.substring(0, 8));
        assertEquals(ScaleUtil.bytesToHexString("李四".getBytes("GBK")) + "000000000000", record.substring(8, 28));
        assertEquals(String.format("%02X", ShadowNettyProtocolNative.checkSum(record.substring(0, 64))),
                record.substring(64));
    }

    @Test
    public void weightsAndLengthsAreReadAsTheScaleSendsThem() {
        // Gram strings are divided by 1000, with trailing zeros dropped and the sign kept, unless
        // a pattern fixes three decimals. stringToIntLen reads each byte pair as an ASCII hex
        // digit, so three pairs give a 12-bit value and two pairs give 0.
        assertEquals("1.25", ScaleUtil.formatWeightValue("1250"));
        assertEquals("-0.5", ScaleUtil.formatWeightValue("-500"));
        assertEquals("1.000", ScaleUtil.formatWeightValue("1000", "0.000"));
        assertEquals(0x123, ScaleUtil.stringToIntLen("313233"));
        assertEquals(0xABC, ScaleUtil.stringToIntLen("414243"));
        assertEquals(0, ScaleUtil.stringToIntLen("3132"));
    }
}
