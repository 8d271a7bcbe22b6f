/*
 * Formats and sends thermal-printer output for sales receipts, price labels, product lists and
 * sales reports. Each piece goes through the DevicesServiceUtil singleton, either as text or as a
 * raw command byte array. Receipts and labels read a per-printer layout of TextViewBean entries
 * from OrmlitePrintInfoDao, or use a ScaleUtil default list when none is stored. They walk the
 * checked entries in order, and each entry first sets text height and alignment, then emits its
 * field. Columns are built by padding with spaces against a 32-byte line measured in GB2312 bytes,
 * so a Chinese character takes two columns. Printer modes such as height, alignment and emphasis
 * stay in force between sends, and initInstance must run before getInstance returns a usable
 * object.
 */
package com.android.bt.scale.common.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.bt.scale.common.bean.EmmBackData;
import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.ExportData;
import com.android.bt.scale.common.bean.OrderGoodData;
import com.android.bt.scale.common.bean.OrderPrintBean;
import com.android.bt.scale.common.bean.TextViewBean;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.beans.OrmlitePrintInfo;
import com.android.bt.scale.common.utils.ormlite.dao.OrmlitePrintInfoDao;
import com.android.bt.scale.servies.DevicesServiceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description : 打印工具类
 */
public class PrintUtil {

    /**
     * Log tag passed to LogUtils.e when the device service singleton is missing.
     */
    private static final String TAG = "PrintUtil";

    //标签纸开始打印
    public static final byte[] OPEN_LABEL_PRINTER = new byte[] { 29, 85, 1 };
    //标签纸执行打印动作
    public static final byte[] CLOSE_LABEL_PRINTER = new byte[] { 29, 85, 0 };
    //标签纸结束打印
    public static final byte[] LABEL_END = new byte[] { 29, 12 };

    /**
     * Single shared instance. It stays null until initInstance runs, and each later initInstance
     * call replaces it with a new object bound to the given context.
     */
    private static PrintUtil instance;

    /**
     * Does not create an instance on demand, so callers get null before initInstance has run.
     */
    public static PrintUtil  getInstance(){
        return instance;
    }

    /**
     * The context passed here is kept and used for every SPHelper read and write made by the
     * printing methods.
     */
    public static void initInstance(Context mContext) {
        instance = new PrintUtil(mContext);
    }

    //上下文句柄
    private Context mContext;

    //热敏打印纸宽度
    private static final int LINE_BYTE_SIZE = 32;

    //热敏打印，左侧最大宽度（用于商品、 重量等信息的排列）
    private static final int LEFT_TEXT_MAX_LENGTH = 5 ;

    /**
     * Private, so instances come only from initInstance.
     */
    private PrintUtil(Context context) {
        this.mContext = context;
    }

    /**
     * 获取指定内容的 字节长度 按照GB2312标准获取
     * @param msg
     * @return
     */
    private int getBytesLength(String msg) {
        // Measures text the way the column helpers need it. In GB2312 each ASCII character is one
        // byte, while each Chinese character or full-width punctuation mark is two. So "品名" counts
        // as 4, "12.50" as 5 and "应付金额：" as 10.
        return msg.getBytes(Charset.forName("GB2312")).length;
    }

    /**
     * 热敏打印纸 在同一行打印三个数据
     * @param orderGoodName 商品名称
     * @param orderGoodPrices 价格
     * @param orderGoodWight 重量
     * @return
     */
    private String printThreeDataOnLift(String orderGoodName, String orderGoodPrices, String orderGoodWight) {
        // Builds one row of three columns without a trailing newline. The first column is padded
        // to 12 bytes, and the gap after the second is sized so the third ends at byte 32.
        // Example: "苹果", "12.5" and "1.5" give 12 − 4 = 8 spaces after the name and 20 − (4 + 3) =
        // 13 after the price, for 4 + 8 + 4 + 13 + 3 = 32 bytes.
        StringBuilder sb = new StringBuilder();
        // The limit counts characters, not bytes. A longer name keeps its first five characters
        // plus "..", which for five Chinese characters is exactly 12 bytes and fills the first
        // column with no padding.
        if(orderGoodName.length() > LEFT_TEXT_MAX_LENGTH ) {
            orderGoodName = orderGoodName.substring(0 , LEFT_TEXT_MAX_LENGTH) + "..";
        }
        //获取商品内容的字节长度
        int orderGoodNameLength = getBytesLength(orderGoodName);
        //获取价格 字节长度
        int orderGoodPricesLength = getBytesLength(orderGoodPrices);
        //获取重量 字节长度
        int orderGoodWightLength = getBytesLength(orderGoodWight);

        //按顺序排列信息 商品名称 单价 重量
        sb.append(orderGoodName);
        //根据商品名称字节长度，不足左侧最大显示区域的宽度，补空格
        for (int i = 0; i < (12-orderGoodNameLength); i++) {
            // When the first column is 12 bytes or more, the loop bound is zero or negative. No
            // spaces are added, and the later columns shift right instead of being cut.
            sb.append(" ");
        }

        sb.append(orderGoodPrices);

        // Price and weight share the 20 bytes left after the fixed 12-byte first column.
        int space = LINE_BYTE_SIZE - 12;
        // If price and weight together exceed 20 bytes, no gap is added and the row grows past 32
        // bytes.
        for (int i = 0; i < (space-(orderGoodPricesLength+orderGoodWightLength)); i++) {
            sb.append(" ");
        }

        sb.append(orderGoodWight);

        return sb.toString();
    }

    /**
     * 热敏打印纸 打印商品四个信息（可选）
     * @param goodName 商品名称
     * @param price 单价
     * @param weight 重量
     * @param money 小计
     * @param leftLength 商品名称宽度
     * @param length 商品单价宽度
     * @return
     */
    private String printFourDataOnLift(String goodName, String price, String weight , String money , int leftLength , int length) {
        // Builds a four-column row from caller-chosen widths, with no newline. The first value is
        // padded to leftLength bytes and the second to length bytes, and the gap after the third
        // makes the fourth end at byte 32. With the widths 7 and 10 used in this class, the last
        // two values share 15 bytes. For example, an empty name gives 7 spaces; price "12" gives 8
        // more; weight "1.5" and money "18.0" leave 15 − 7 = 8 spaces between them.
        StringBuilder sb = new StringBuilder();
        if(goodName.length() > LEFT_TEXT_MAX_LENGTH ) {
            // Unlike the three-column builder, the shortened name gets no "..", so it takes at
            // most 10 bytes of the first column.
            goodName = goodName.substring(0 , LEFT_TEXT_MAX_LENGTH);
        }
        //获取商品内容的字节长度
        int orderGoodNameLength = getBytesLength(goodName);
        //获取单价 字节长度
        int orderGoodPricesLength = getBytesLength(price);
        //获取重量 字节长度
        int orderGoodWightLength = getBytesLength(weight);
        //获取小计 字节长度
        int orderGoodCountLength = getBytesLength(money);

        sb.append(goodName);

        // For the goods rows, which pass an empty name, this loop writes exactly leftLength
        // spaces.
        for (int i = 0; i < (leftLength-orderGoodNameLength); i++) {
            sb.append(" ");
        }

        sb.append(price);

        // The price column always starts at byte leftLength, provided the name fitted within it.
        for (int i = 0; i < (length-orderGoodPricesLength); i++) {
            sb.append(" ");
        }

        sb.append(weight);

        // 商品名和商品单价和商品重量 所占的总宽度
        int space = LINE_BYTE_SIZE - leftLength - length;
        // When the last two values exceed the remaining width, the count is negative, the loop is
        // skipped, and the row runs past 32 bytes.
        for (int i = 0; i < (space-(orderGoodWightLength+orderGoodCountLength)); i++) {
            sb.append(" ");
        }
        sb.append(money);
        return sb.toString();
    }

    /**
     * 热敏打印纸 打印两个数据 左对齐
     * @param startData
     * @param endData
     * @return
     */
    private String printTwoDataOnLift(String startData, String endData) {
        // Puts startData at the left and pads so endData ends at byte 32, without a newline. For
        // "应付金额：" (10 bytes) and "12.50" (5 bytes) that is 17 spaces. If the two together exceed
        // 32 bytes they are joined with no gap. An empty startData, as used when a title is
        // hidden, right-aligns endData on its own.
        StringBuilder sb = new StringBuilder();
        int startDataLength = getBytesLength(startData);
        int endDataLength = getBytesLength(endData);
        sb.append(startData);
        int space = LINE_BYTE_SIZE;
        for (int i = 0; i < (space-(startDataLength+endDataLength)); i++) {
            sb.append(" ");
        }
        sb.append(endData);
        return sb.toString();
    }

    /**
     * 热敏打印纸 打印两个数据 居中
     * @param startData
     * @param endData
     * @return
     */
    private String printTwoDataOnCenter(String startData, String endData) {
        // Starts endData at byte 24 by padding startData to 24 bytes, and ends the row with a
        // newline. "打印时间:" (9 bytes) gets 15 spaces, and a 19-character date string gets 5. A
        // startData longer than 24 bytes gets exactly two spaces instead, so its second column
        // starts later.
        StringBuilder sb = new StringBuilder();
        int startDataLength = getBytesLength(startData);
        sb.append(startData);
        // A startData of exactly 24 bytes takes the else branch and gets no separating space.
        if(startDataLength > 12*2) {
            sb.append(" ");
            sb.append(" ");
            sb.append(endData);
        } else {
            int space = 12*2;
            for (int i = 0; i < (space-(startDataLength)); i++) {
                sb.append(" ");
            }
            sb.append(endData);
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 打印销售订单小票
     */
    public void newPrintOrderData(int times , OrmliteOrder orderDetailInfo , List<OrmliteOrderDetail> goodInfos) {
        // Prints one sales receipt laid out by the stored entry list. Nothing is sent unless the
        // device service exists, the printer flag is set, printing is not paused, and the service
        // reports the printer online. The times argument is passed to every entry; a value of 0
        // marks a first print.
        if(DevicesServiceUtil.getInstance()==null){
            LogUtils.e(TAG,"context or application is null!");
            return;
        }
        boolean isHaveBtPrintf = (boolean) SPHelper.get(mContext, "isHaveBtPrintf", false);
        //打印机当前是否设置为停止打印
        boolean isStopBtPrintf = (boolean) SPHelper.get(mContext, "isStopBtPrintf", false);
        //当前显示蓝牙链接状态和打印机设置打印开关两者同时正常，执行打印动作
        if (isHaveBtPrintf && !isStopBtPrintf && DevicesServiceUtil.isPrintfOnline) {
            // The cashier defaults to the owner label. It is replaced only when a non-owner login
            // has a stored employee record. isBossLogin defaults to true, so a missing flag keeps
            // the default.
            String casher = "店主";
            // May be null; doPrintText then skips the shop name, phone and address entries.
            UserInfo userInfo = (UserInfo) SPHelper.getObject(mContext, "userInfo");

            boolean isBossLogin = (boolean) SPHelper.get(mContext, "isBossLogin", true);
            List<TextViewBean> textViewBeanList = null ;
            if (!isBossLogin) {
                //如果当前不是店主登录,获取当前账号员工信息
                EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(mContext, "employeeInfo");
                if (employeeInfo != null) {
                    casher = employeeInfo.getNickname();
                }
            }

            // The layout is stored per printer address under the "btPrint" type as a serialized
            // list string, and a missing row falls back to the ScaleUtil default list. A
            // SQLException leaves the list null. The receipt then prints only the trailing line
            // feeds, plus the cash-drawer command when it applies.
            String btPrintfAddress = null;
            try {
                btPrintfAddress = (String) SPHelper.get(mContext, "btPrintfAddress", null);
                OrmlitePrintInfoDao mOrmlitePrintInfoDao = new OrmlitePrintInfoDao();
                OrmlitePrintInfo ormlitePrintInfo = mOrmlitePrintInfoDao.getPrintFormatInfo(btPrintfAddress, "btPrint");
                if (ormlitePrintInfo != null) {
                    String info = ormlitePrintInfo.getInfo();
                    textViewBeanList = (List<TextViewBean>)SPHelper.stringToObject(info);
                } else {
                    textViewBeanList = ScaleUtil.getDefBtPrintfList();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // The drawer command goes out before any text, and only for payType 0 (printed as 现金)
            // on a first print.
            if(orderDetailInfo.getPayType()==0&&times==0){
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.open_cashbox());
            }
            // Entries print in list order. Unchecked ones are skipped along with their height and
            // alignment commands, so the next checked entry inherits whatever modes were sent
            // last.
            if(textViewBeanList != null && textViewBeanList.size() > 0) {
                for (TextViewBean mTextViewBean : textViewBeanList) {
                    if (!mTextViewBean.isCheck()) {
                        continue;
                    }
                    //处理每一条 字体设置
                    doPrintText(times , mTextViewBean , casher , userInfo , goodInfos , orderDetailInfo);
                }
            }

            //打印换行
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
        }
    }

    /**
     * Prints one checked layout entry. getSize and getLocation values 1 to 3 each send a height or
     * alignment command; any other value sends nothing and keeps the previous mode. getNumber then
     * selects the field. Amounts are read in cents and divided by 100, and titled fields add their
     * fixed label only when isShowtitle is true. Numbers with no case print nothing.
     */
    private void doPrintText(int times , TextViewBean mTextViewBean , String casher ,
                             UserInfo userInfo , List<OrmliteOrderDetail> goodInfos , OrmliteOrder orderDetailInfo) {
        switch (mTextViewBean.getSize()){
            case 1:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
                break;
            case 2:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.double_height());
                break;
            case 3:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.three_height());
                break;
            default:
                break;
        }

        switch (mTextViewBean.getLocation()){
            case 1:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_left());
                break;
            case 2:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_center());
                break;
            case 3:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_right());
                break;
            default:
                break;
        }
        // Both counter values are read for every entry, though only field 1 uses them.
        // printNumberTime holds the start of the day the counter last restarted. With the defaults
        // 1 and 0, the very first print restarts the counter.
        String printNumberNow = "";
        int printNumberNowInt = (int) SPHelper.get(mContext, "printNumberNow", 1);
        long printNumberTime = (long) SPHelper.get(mContext, "printNumberTime", 0l);

        switch (mTextViewBean.getNumber()){
            case 1://流水号
                // Only a first print (times 0) advances and saves the counter. Any nonzero times
                // prints the stored number unchanged.
                if(times==0){
                    try {
                        // If the current day began after the stored day start, the counter
                        // restarts from 0 and the new day start is saved, so the first receipt of
                        // each day is number 1. If the date parse throws, the counter just
                        // continues from its stored value.
                        long dateStartTime = TimeUlit.getDateStartTime(System.currentTimeMillis());
                        if(dateStartTime>printNumberTime){
                            printNumberTime = dateStartTime;
                            printNumberNowInt = 0;
                            SPHelper.put(mContext , "printNumberTime" , printNumberTime);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The counter wraps after 999: a stored 999 becomes 1000 and is reset to 1. It
                    // is saved before printing so the next receipt continues from it.
                    printNumberNowInt = printNumberNowInt + 1;
                    if(printNumberNowInt > 999) {
                        printNumberNowInt = 1;
                    }
                    SPHelper.put(mContext, "printNumberNow", printNumberNowInt);
                }

                printNumberNow = printNumberNowInt + "号";
                if(mTextViewBean.isShowtitle()) {
                    DevicesServiceUtil.getInstance().sendTextToPrintf("流水号：" + printNumberNow + "\n");
                } else {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(printNumberNow + "\n");
                }
                break;
            case 2://空开一行
                DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
                break;
            case 3://店铺名称
                if(mTextViewBean.isShowtitle()) {
                    if(userInfo != null){
                        DevicesServiceUtil.getInstance().sendTextToPrintf("店铺名：" + userInfo.getShopName() + "\n");
                    }
                } else {
                    if(userInfo != null){
                        DevicesServiceUtil.getInstance().sendTextToPrintf(userInfo.getShopName() + "\n");
                    }
                }

                break;
            case 4://打印时间
                if(mTextViewBean.isShowtitle()) {
                    // The order timestamp is multiplied by 1000 to give milliseconds for
                    // formatting. The long literal keeps the product in long arithmetic.
                    DevicesServiceUtil.getInstance().sendTextToPrintf("时 间：" + TimeUlit.timeMillisToDateStr(orderDetailInfo.getOrderTimestamp()*1000L, "yyyy-MM-dd HH:mm:ss") + "\n");
                } else {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(TimeUlit.timeMillisToDateStr(orderDetailInfo.getOrderTimestamp()*1000L, "yyyy-MM-dd HH:mm:ss") + "\n");
                }
                break;
            case 5://收银员
                if(mTextViewBean.isShowtitle()) {
                    DevicesServiceUtil.getInstance().sendTextToPrintf("收银员：" + casher + "\n");
                } else {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(casher + "\n");
                }
                break;
            case 6://间隔线
                DevicesServiceUtil.getInstance().sendTextToPrintf("--------------------------------\n");
                break;
            case 7://打印商品信息
                // The entry's value is a bit mask that picks the goods columns. The header, a
                // 32-dash separator and one row per good follow in that order.
                printGoodsTitel(mTextViewBean.getValue());//设置具体信息标题
                DevicesServiceUtil.getInstance().sendTextToPrintf("--------------------------------\n");
                printGoodsInfo(mTextViewBean.getValue() , goodInfos);//打印具体信息
                break;
            case 8://打印应付金额
                // A negative order total marks a refund, so the label changes and the absolute
                // value is printed. For a total of -1250 cents the row shows 应退金额： and 12.5.
                String yingfu = "";
                if(orderDetailInfo.getOrderTotalPrices()<0){
                    yingfu = "应退金额：";//红冲单
                }else{
                    yingfu = "应付金额：";//正常单据
                }
                String YingFuNum = "";
                if(mTextViewBean.isShowtitle()){
                    YingFuNum = yingfu;
                }

                String pay = String.valueOf(DoubleOperation.div(Math.abs(orderDetailInfo.getOrderTotalPrices()), 100, 2));
                // When isShowtitle is false the label is empty, and printTwoDataOnLift pushes the
                // amount alone to the right edge.
                DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift(YingFuNum, pay) + "\n");
                break;
            case 9://打印付款方式
                String str = "";
                if(mTextViewBean.isShowtitle()){
                    str = "支付方式：";
                }

                // An order with a nonzero money type and a guest id prints as credit (挂账) whatever
                // its payType. Otherwise payType 0, 1 and 2 map to cash, WeChat and Alipay, and
                // other values print no payment row.
                if(orderDetailInfo.getMoneyType()!=0&&orderDetailInfo.getGuestId()!=0){
                    DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift(str, "挂账") + "\n");//挂账
                }else{
                    int payType = orderDetailInfo.getPayType();
                    switch (payType){
                        case 0://现金
                            DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift(str, "现金") + "\n");
                            break;
                        case 1://微信
                            DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift(str, "微信") + "\n");
                            break;
                        case 2://支付宝
                            DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift(str, "支付宝") + "\n");
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 10://店铺电话
                // Like the shop name, the phone and address entries need stored user info and
                // print nothing without it.
                if(userInfo == null){
                    break;
                }
                if(mTextViewBean.isShowtitle()) {
                    DevicesServiceUtil.getInstance().sendTextToPrintf("店铺电话：" + userInfo.getShopTelephoneNo() + "\n");
                } else {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(userInfo.getShopTelephoneNo() + "\n");
                }
                break;
            case 11://店铺地址
                if(userInfo == null){
                    break;
                }
                if(mTextViewBean.isShowtitle()) {
                    DevicesServiceUtil.getInstance().sendTextToPrintf("店铺地址：" + userInfo.getShopAddress() + "\n");
                } else {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(userInfo.getShopAddress() + "\n");
                }
                break;
            case 12://客户名称
                // Customer name, phone and address, and the comment entry further down, print only
                // when the order has a guest id other than 0 and the field is non-empty.
                if(orderDetailInfo.getGuestId()==0 || ScaleUtil.isStringEmpty(orderDetailInfo.getCustomName())){
                    break;
                }else{
                    if(mTextViewBean.isShowtitle()) {
                        DevicesServiceUtil.getInstance().sendTextToPrintf("客户名称：" + orderDetailInfo.getCustomName() + "\n");
                    } else {
                        DevicesServiceUtil.getInstance().sendTextToPrintf(orderDetailInfo.getCustomName() + "\n");
                    }
                }
                break;
            case 13://客户电话
                if(orderDetailInfo.getGuestId()==0 || ScaleUtil.isStringEmpty(orderDetailInfo.getCustomPhone())){
                    break;
                }else{
                    if(mTextViewBean.isShowtitle()) {
                        DevicesServiceUtil.getInstance().sendTextToPrintf("客户电话：" + orderDetailInfo.getCustomPhone() + "\n");
                    } else {
                        DevicesServiceUtil.getInstance().sendTextToPrintf(orderDetailInfo.getCustomPhone() + "\n");
                    }
                }
                break;
            case 14://客户地址
                if(orderDetailInfo.getGuestId()==0 || ScaleUtil.isStringEmpty(orderDetailInfo.getCustomAddress())){
                    break;
                }else{
                    if(mTextViewBean.isShowtitle()) {
                        DevicesServiceUtil.getInstance().sendTextToPrintf("客户地址：" + orderDetailInfo.getCustomAddress() + "\n");
                    } else {
                        DevicesServiceUtil.getInstance().sendTextToPrintf(orderDetailInfo.getCustomAddress() + "\n");
                    }
                }
                break;
            case 15://打印图片
                // The entry's value is a file path, and the image prints only when that file
                // exists. These media cases leave normal height and centered alignment in force,
                // which later entries inherit unless they set their own.
                if(ScaleUtil.isStringEmpty(mTextViewBean.getValue())||!new File(mTextViewBean.getValue()).exists()){
                    break;
                }
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_linefeed());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_center());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_image(mTextViewBean.getValue()));
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_linefeed());
                break;
            case 16://打印条形码
                if(ScaleUtil.isStringEmpty(mTextViewBean.getValue())){
                    break;
                }
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_linefeed());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_center());
                // The sub-text setting is sent before the Code 128 data so it applies to this
                // barcode, whose content is the entry's value as stored.
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_bar_code128_sub_text(2));
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_bar_code128(mTextViewBean.getValue()));
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_linefeed());
                break;
            case 17://打印二维码
                if(ScaleUtil.isStringEmpty(mTextViewBean.getValue())){
                    break;
                }
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_linefeed());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(BtPrintCmdUtil.justification_center());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_qrCode_image(mTextViewBean.getValue()));
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_linefeed());
                break;
            case 18://优惠金额
                String preferential = "";
                if(mTextViewBean.isShowtitle()){
                    preferential = "优惠金额：";
                }

                // The discount is printed as an absolute value, so its sign in the order record
                // never shows.
                String zhekou = String.valueOf(DoubleOperation.div(Math.abs(orderDetailInfo.getOrderDiscountMoney()), 100, 2));
                DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift(preferential, zhekou) + "\n");
                break;
            case 19://实付金额
                String shishou = "";
                // Uses the same refund test as the payable amount, but on the closing price, so
                // the two rows carry different labels when only one of them is negative.
                if(orderDetailInfo.getOrderClosingPrices()<0){
                    shishou = "实退金额：";//红冲单
                }else{
                    shishou = "实付金额：";//正常单据
                }

                String shishouNum = "";
                if(mTextViewBean.isShowtitle()){
                    shishouNum = shishou;
                }
                // The closing price is also shown as an absolute value in yuan, cents divided by
                // 100.
                String shenghfu = String.valueOf(DoubleOperation.div(Math.abs(orderDetailInfo.getOrderClosingPrices()), 100, 2));

                DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift(shishouNum, shenghfu) + "\n");
                break;
            case 21://打印备注信息
                if(orderDetailInfo.getGuestId()==0 || ScaleUtil.isStringEmpty(orderDetailInfo.getCustomComment())){
                    break;
                }else{
                    if(mTextViewBean.isShowtitle()) {
                        DevicesServiceUtil.getInstance().sendTextToPrintf("客户备注：" + orderDetailInfo.getCustomComment() + "\n");
                    } else {
                        DevicesServiceUtil.getInstance().sendTextToPrintf(orderDetailInfo.getCustomComment() + "\n");
                    }
                }
                break;
            case 100://自定义小票标签打印
                // Custom entries use their own text as the title, joined to the value by a
                // full-width colon.
                if(mTextViewBean.isShowtitle()) {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(mTextViewBean.getText()+"："+mTextViewBean.getValue() + "\n");
                } else {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(mTextViewBean.getValue() + "\n");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打印 商品 明细
     * @param printInfo
     * @param goodInfos
     */
    private void printGoodsInfo(String printInfo , List<OrmliteOrderDetail> goodInfos) {
        // Prints one row per good using the columns selected by the mask in printInfo, matching
        // the header from printGoodsTitel. Bit 0 adds the name (code "6"), bit 1 the unit price
        // ("7"), bit 2 the weight or count ("8") and bit 3 the subtotal ("9"), always in that
        // order. For "13", binary 1101, the columns are name, weight and subtotal. A non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        if(ScaleUtil.isStringEmpty(printInfo)){
            return;
        }
        int infoFalt = Integer.parseInt(printInfo);
        List<String> infoList = new ArrayList<String>();
        if((1&infoFalt)==1){
            infoList.add("6");//商品名称
        }

        if(((2&infoFalt)>>1)==1){
            infoList.add("7");//商品单价
        }

        if(((4&infoFalt)>>2)==1){
            infoList.add("8");//商品重量
        }

        if(((8&infoFalt)>>3)==1){
            infoList.add("9");//商品小计
        }

        // Fewer than two selected columns prints no goods rows at all.
        int printCount = infoList.size();
        if(printCount<=1){
            return;
        }

        String dataInfos[] = new String[printCount];
        infoList.toArray(dataInfos);

        // All four columns do not fit on one 32-byte line. So each good prints its name on a line
        // of its own, then a row with an empty first column, using the widths 7 and 10 that the
        // header also uses.
        if(printCount==4) {
            if (goodInfos != null && goodInfos.size() > 0) {
                for (int i = 0; i < goodInfos.size(); i++) {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(goodInfos.get(i).getGoodName() + "\n");
                    // Unit code 5 is sold by count. The row shows the count with 件, and the
                    // subtotal is price in cents times count divided by 100, so 350 cents × 3
                    // gives 10.5.
                    if(goodInfos.get(i).getOrderGoodUnit() == 5) {
                        double computePrice = DoubleOperation.div((goodInfos.get(i).getOrderGoodPrices() * Math.abs(goodInfos.get(i).getOrderGoodCount())), 100, 2);
                        DevicesServiceUtil.getInstance().sendTextToPrintf(printFourDataOnLift(
                                "", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(goodInfos.get(i).getOrderGoodPrices(), 100, 2), "#.##") ,
                                String.valueOf(Math.abs(goodInfos.get(i).getOrderGoodCount())) + "件",
                                computePrice + "\n",
                                7 , 10));
                    } else {
                        //每条数据小计=每条数据（重量 * 单价）/100000
                        double num = DoubleOperation.div((Math.abs(goodInfos.get(i).getOrderGoodWeight()) * goodInfos.get(i).getOrderGoodPrices()),  100000, 2);
                        // Weight is in grams and price in cents per kilogram, so weight × price /
                        // 100000 is the subtotal in yuan: 1500 g at 1200 cents gives 1,800,000 /
                        // 100000 = 18.0. The weight column shows grams / 1000 in kilograms.
                        DevicesServiceUtil.getInstance().sendTextToPrintf(
                                printFourDataOnLift("", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(goodInfos.get(i).getOrderGoodPrices(), 100, 2), "#.##") ,
                                        ScaleUtil.getTwoValidDecimal(DoubleOperation.div(Math.abs(goodInfos.get(i).getOrderGoodWeight()), 1000, 3), "#.###"),
                                num + "\n", 7 , 10));
                    }
                }
            }
            return;
        }

        // Two and three columns use the shared row builders, with each code turned into text by
        // getText, and every row gets its own newline. The three-column form shortens names to
        // five characters plus "..".
        for(int i=0;i<goodInfos.size();i++){
            String goodInfo = "";
            switch (printCount){
                case 1://只打印一个数据
                    goodInfo = getText(dataInfos[0] , goodInfos.get(i));
                    break;
                case 2://打印两个数据
                    goodInfo = printTwoDataOnLift(getText(dataInfos[0] , goodInfos.get(i)) , getText(dataInfos[1] , goodInfos.get(i)));
                    break;
                case 3://打印三个数据
                    goodInfo = printThreeDataOnLift(getText(dataInfos[0] , goodInfos.get(i)) , getText(dataInfos[1] , goodInfos.get(i)), getText(dataInfos[2] , goodInfos.get(i)));
                    break;
                default:
                    break;

            }
            DevicesServiceUtil.getInstance().sendTextToPrintf(goodInfo+"\n");
        }
    }

    /**
     * Turns a column code from the mask into the text for one good. Price is cents / 100. Code "8"
     * is the piece count for unit 5 and kilograms (grams / 1000, three decimals) otherwise. Code
     * "9" uses the same subtotal formulas as the four-column branch. An unknown code returns an
     * empty string.
     */
    private String getText(String count , OrmliteOrderDetail good) {
        String info = "";
        switch (count) {
            case "6":
                info = good.getGoodName();
                break;
            case "7":
                info = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getOrderGoodPrices(), 100, 2), "#.##");
                break;
            case "8":
                if (good.getOrderGoodUnit() == 5) {
                    info = String.valueOf(Math.abs(good.getOrderGoodCount())) + "件";
                } else {
                    info = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(Math.abs(good.getOrderGoodWeight()), 1000, 3), "#.###");
                }

                break;
            case "9":
                if (good.getOrderGoodUnit() == 5) {
                    info = String.valueOf(DoubleOperation.div((good.getOrderGoodPrices() * Math.abs(good.getOrderGoodCount())), 100, 2));
                } else {
                    info = String.valueOf(DoubleOperation.div((Math.abs(good.getOrderGoodWeight()) * good.getOrderGoodPrices()), 100000, 2));
                }
                break;
        }
        return info;
    }

    /**
     * 获取数字对应的标签名称
     * @param count
     * @return
     */
    private String getText(String count) {
        // Header label for each column code, using the same codes as getText(String,
        // OrmliteOrderDetail); unknown codes give an empty label.
        String info = "";
        switch (count){
            case "6"://商品名称
                info = "品名";
                break;
            case "7"://商品单价
                info = "单价(元)";
                break;
            case "8"://商品重量
                info = "重量(千克)";
                break;
            case "9"://商品小计
                info = "小计";
                break;
        }
        return info;
    }

    /**
     * 打印商品信息标题
     * @param printInfo
     */
    private void printGoodsTitel(String printInfo) {
        // Sends the goods header built from the same bit mask as printGoodsInfo, so both list the
        // same columns in the same order. The header has no newline of its own; in doPrintText the
        // separator line is sent right after it.
        if(ScaleUtil.isStringEmpty(printInfo)){
            return;
        }

        String Info = "";
        int infoFalt = Integer.parseInt(printInfo);
        List<String> infoList = new ArrayList<String>();
        if((1&infoFalt)==1){
            infoList.add("6");//商品名称
        }

        if(((2&infoFalt)>>1)==1){
            infoList.add("7");//商品单价
        }

        if(((4&infoFalt)>>2)==1){
            infoList.add("8");//商品重量
        }

        if(((8&infoFalt)>>3)==1){
            infoList.add("9");//商品小计
        }

        int printCount = infoList.size();

        String dataInfos[] = new String[printCount];
        infoList.toArray(dataInfos);
        if(printCount>1){
            switch (printCount){
                case 1://只打印一个数据
                    Info = getText(dataInfos[0]);
                    break;
                case 2://打印两个数据
                    Info = printTwoDataOnLift(getText(dataInfos[0]) , getText(dataInfos[1]));
                    break;
                case 3://打印三个数据
                    Info = printThreeDataOnLift(getText(dataInfos[0]) , getText(dataInfos[1]), getText(dataInfos[2]));
                    break;
                case 4://打印四个数据
                    // With all four labels the widths fit exactly: 品名 (4 bytes) + 3 spaces, 单价(元)
                    // (8) + 2 spaces, 重量(千克) (10) + 1 space + 小计 (4) = 32 bytes.
                    Info = printFourDataOnLift(getText(dataInfos[0]) , getText(dataInfos[1]), getText(dataInfos[2]) , getText(dataInfos[3]) , 7 , 10);
                    break;
            }
        }

        // With fewer than two selected columns Info stays empty, and that empty string is still
        // sent.
        DevicesServiceUtil.getInstance().sendTextToPrintf(Info);
    }

    /**
     * 打印标签小票数据
     * @param good
     */
    public void printGoodTagData(OrmliteOrderDetail good) {
        // Prints a label from fixed literal text for the name, price and total, plus the current
        // time and a barcode drawn as a bitmap through draw2PxPoint. It uses the same enable
        // checks as newPrintOrderData.
        if(DevicesServiceUtil.getInstance()==null){
            LogUtils.e(TAG,"context or application is null!");
            return;
        }
        boolean isHaveBtPrintf = (boolean) SPHelper.get(mContext, "isHaveBtPrintf", false);
        //打印机当前是否设置为停止打印
        boolean isStopBtPrintf = (boolean) SPHelper.get(mContext, "isStopBtPrintf", false);
        //当前显示蓝牙链接状态和打印机设置打印开关两者同时正常，执行打印动作
        if (isHaveBtPrintf && !isStopBtPrintf && DevicesServiceUtil.isPrintfOnline) {

            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            //商品名称
            DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
            DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_left());
            DevicesServiceUtil.getInstance().sendTextToPrintf("测试商品商品商品商品"+"\n");
            DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());

            //打印时间、保质期
            DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnCenter("打印时间:" , "保质期:"));
            // Both rows go through printTwoDataOnCenter, so each second column starts at byte 24,
            // under its heading.
            DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnCenter(TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") ,"30天" ));
            //单价
            DevicesServiceUtil.getInstance().sendTextToPrintf("单价：12元/千克"+" 1.3千克" + "\n");

            //总价
            DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.double_height());
            DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.emphasized_on());
            DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_right());//右对齐
            DevicesServiceUtil.getInstance().sendTextToPrintf("2997.07"  + "\n");
            DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.emphasized_off());
            DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_center());
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");

            // A null bitmap skips the barcode. An IOException from draw2PxPoint is printed, and
            // the trailing line feeds still go out.
            Bitmap bmp = ScaleUtil.createBarCode("0123456789");
            if (bmp != null) {
                try {
                    draw2PxPoint(bmp);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
        }
    }

    /**
     * Rasterizes a bitmap into one command array of 24-dot-high stripes and sends it in a single
     * call, after setting normal height and left alignment. Each stripe has a five-byte header
     * with the width, three bytes per pixel column holding 24 vertical dots, and a line-feed byte.
     * Six fixed bytes come before the stripes and two after. For a 100-pixel-high image the loop
     * runs 5 times, since i < 100 / 24f holds for i = 0 to 4.
     */
    public void draw2PxPoint(Bitmap bmp) throws IOException {
        //用来设置打印格式
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_left());

        int width = bmp.getWidth();
        int heightPx = bmp.getHeight();
        // The buffer must hold 6 setup bytes, then for each stripe 5 header bytes, 3 bytes per
        // column and a line feed, then 2 closing bytes. For a 384 × 100 bitmap that is 5 × (5 +
        // 1152 + 1) + 8 = 5798 bytes.
        int bufferSize =  8 + (heightPx + 23) / 24 * (3 * width + 6);

        // bufferSize equals exactly what the loop writes, so k ends at bufferSize.
        byte[] bb = new byte[bufferSize];
        byte[] input = null;
        int k = 6;
        //设置行距为24个点
        byte[] rowSp24 = { 0x1B, 0x33, 0x00 };
        bb[0] = rowSp24[0];
        bb[1] = rowSp24[1];
        bb[2] = rowSp24[2];
        // 居中
        byte[] aliginCenter = { 0x1B, 0x61, 0x01 };
        bb[3] = aliginCenter[0];
        bb[4] = aliginCenter[1];
        bb[5] = aliginCenter[2];

        // 每次打印24个点高的一行，因为打印机是24点打印
        for (int i = 0; i < heightPx / 24f; i++) {
            //每行开始命令
            bb[k++] = 0x1B;
            bb[k++] = 0x2A;
            bb[k++] = 33;
            // The width goes as two bytes, low then high: 384 pixels gives 128 and 1.
            bb[k++] = (byte) (width % 256);
            bb[k++] = (byte) (width / 256);
            for (int j = 0; j < width; j++) {
                for (int m = 0; m < 3; ++m) {
                    for (int n = 0; n < 8; ++n) {
                        // Dots are read top to bottom within each pixel column; byte m covers rows
                        // i*24 + m*8 through i*24 + m*8 + 7. Rows below the bitmap return 0, which
                        // pads the last stripe with blank dots.
                        byte b = px2Byte(j, i * 24 + m * 8 + n, bmp);
                        // Adding bb[k] to itself and then the dot doubles the byte and appends the
                        // new bit, so the first row ends in the top bit. Dots 1,0,1,1,0,0,0,0 give
                        // 0xB0. The new array starts zeroed, and the compound assignment narrows
                        // back to byte, keeping the bit pattern.
                        bb[k] += bb[k] + b;
                    }
                    // k advances once per 8 dots, giving 3 bytes per pixel column and 3 × width
                    // bytes per stripe.
                    k++;
                }
            }
            bb[k++] = 10;
        }
        // 恢复默认行距
        bb[k++] = 0x1B;
        bb[k++] = 0x32;

        //把图片化成的格式进行打印
        input = new byte[k];
        // Because the loop fills exactly bufferSize bytes, this copy has the same length as bb.
        System.arraycopy(bb, 0, input, 0, k);
        DevicesServiceUtil.getInstance().sendCmdToPrintf(input);
    }

    private static int RGB2Gray(int r, int g, int b) {
        // Weighted luminance with the 0.299, 0.587 and 0.114 factors, truncated to int. Black
        // gives 0 and white gives about 255.
        int gray = (int) (0.29900 * r + 0.58700 * g + 0.11400 * b);
        return gray;
    }

    public static byte px2Byte(int x, int y, Bitmap bit) {
        // Coordinates past the right or bottom edge return 0, meaning no dot.
        if (x < bit.getWidth() && y < bit.getHeight()) {
            byte b;
            int pixel = bit.getPixel(x, y);
            // Masking drops the alpha byte, so only the color bits decide the result.
            int red = (pixel & 0x00ff0000) >> 16; // 取高两位
            int green = (pixel & 0x0000ff00) >> 8; // 取中两位
            int blue = pixel & 0x000000ff; // 取低两位
            int gray = RGB2Gray(red, green, blue);
            // Gray below 128 prints a dot: 127 is black on paper, 128 is blank.
            if (gray < 128) {
                b = 1;
            } else {
                b = 0;
            }
            return b;
        }
        return 0;
    }

    /**
     * Prints a product list. A large centered heading comes first; then each good gets its number
     * in double height with emphasis, and a row with its name on the left and price per unit on
     * the right. Only the device service's existence is checked, not the printer flags or online
     * state. A null list prints the heading alone, without the closing line feeds.
     */
    public void printGoodInfo(List<OrmliteGood> goods) {
        if(DevicesServiceUtil.getInstance()==null){
            LogUtils.e(TAG,"context or application is null!");
            return;
        }

        //打印换行
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
        DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
        //设置标题
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.three_height());
        DevicesServiceUtil.getInstance().sendCmdToPrintf(BtPrintCmdUtil.justification_center());
        DevicesServiceUtil.getInstance().sendTextToPrintf("商品信息"+"\n");
        //打印换行
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
        DevicesServiceUtil.getInstance().sendTextToPrintf("\n"+"");
        //商品列表
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_left());//左对齐
        if(goods != null){
            for (int i = 0 ; i < goods.size() ; i++) {
                OrmliteGood goodInfo = goods.get(i);
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.double_height());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.emphasized_on());
                DevicesServiceUtil.getInstance().sendTextToPrintf(goodInfo.getGoodNumber()+"\n");
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.emphasized_off());
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
                String priceInfo = null;
                // Prices are cents divided by 100. Unit code 5 is labeled per piece, 2 per 斤, 3
                // per 两 and 4 per 克, and any other code per kilogram.
                if (goodInfo.getGoodUnit() == 5) {
                    priceInfo = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(goodInfo.getGoodPrices(), 100, 2), "#.##") + "元/件";
                }else if(goodInfo.getGoodUnit() == 2){
                    priceInfo = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(goodInfo.getGoodPrices(), 100, 2), "#.##") + "元/斤";
                }else if(goodInfo.getGoodUnit() == 3){
                    priceInfo = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(goodInfo.getGoodPrices(), 100, 2), "#.##") + "元/两";
                }else if(goodInfo.getGoodUnit() == 4){
                    priceInfo = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(goodInfo.getGoodPrices(), 100, 2), "#.##") + "元/克";
                }else{
                    priceInfo = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(goodInfo.getGoodPrices(), 100, 2), "#.##") + "元/千克";
                }
                // printTwoDataOnLift adds no newline, so the next send ends the row.
                DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift(goodInfo.getGoodName(), priceInfo));
                DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
                DevicesServiceUtil.getInstance().sendTextToPrintf("\n"+"");
            }
            //末尾换行
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
        }
    }

    /**
     * Prints a sales report from ExportData: heading, period and cashier, then totals in yuan
     * (stored cents / 100), per-good summaries and, when present, per-employee summaries. Only the
     * device service's existence is checked. Emphasis is turned on for each section title and off
     * right after, so body lines print in normal weight.
     */
    public void printOrderInfo(ExportData exportData) {

        if(DevicesServiceUtil.getInstance()==null){
            LogUtils.e(TAG,"context or application is null!");
            return;
        }

        //打印换行
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
        DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
        //设置标题
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.double_height());
        DevicesServiceUtil.getInstance().sendCmdToPrintf(BtPrintCmdUtil.justification_center());
        DevicesServiceUtil.getInstance().sendTextToPrintf("销售报表"+"\n");
        //打印换行
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
        DevicesServiceUtil.getInstance().sendCmdToPrintf(BtPrintCmdUtil.justification_left());

        DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
        //设置基础信息
        DevicesServiceUtil.getInstance().sendTextToPrintf("开始时间："+exportData.getStart()+"\n");
        DevicesServiceUtil.getInstance().sendTextToPrintf("结束时间："+exportData.getEnd()+"\n");
        DevicesServiceUtil.getInstance().sendTextToPrintf("收银员："+exportData.getCashier()+"\n");

        //  基础总价信息
        DevicesServiceUtil.getInstance().sendTextToPrintf("\n"+"");
        // Each total is cents / 100 formatted with the "#.##" pattern, and negative values keep
        // their sign.
        DevicesServiceUtil.getInstance().sendTextToPrintf("销售金额："+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(exportData.getMoney(), 100, 2), "#.##")+"元"+"\n");
        DevicesServiceUtil.getInstance().sendTextToPrintf("退款金额："+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(exportData.getBackMoney(), 100, 2), "#.##")+"元"+"\n");
        DevicesServiceUtil.getInstance().sendTextToPrintf("最终销售总金额："+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(exportData.getOffline(), 100, 2), "#.##")+"元"+"\n");
        DevicesServiceUtil.getInstance().sendTextToPrintf("未结款金额："+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(exportData.getOpenAccount(), 100, 2), "#.##")+"元"+"\n");
        DevicesServiceUtil.getInstance().sendTextToPrintf("毛利润："+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(exportData.getInterestRate(), 100, 2), "#.##")+"元"+"\n");
        DevicesServiceUtil.getInstance().sendTextToPrintf("未结款利润："+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(exportData.getUnPayProfit(), 100, 2), "#.##")+"元"+"\n");
        DevicesServiceUtil.getInstance().sendTextToPrintf("退款笔数："+exportData.getBackCount()+"笔"+"\n");
        DevicesServiceUtil.getInstance().sendTextToPrintf("总销售笔数："+exportData.getOfflineCount()+"笔"+"\n");

        //打印换行
        DevicesServiceUtil.getInstance().sendTextToPrintf("\n"+"");
        DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.emphasized_on());
        DevicesServiceUtil.getInstance().sendTextToPrintf("销售商品信息汇总："+"\n");
        DevicesServiceUtil.getInstance().sendCmdToPrintf(BtPrintCmdUtil.emphasized_off());

        DevicesServiceUtil.getInstance().sendTextToPrintf("\n"+"");

        // The goods section, the employee section and the closing line feeds all print only when
        // the print list is non-null.
        List<OrderPrintBean> printList = exportData.getPrintList();
        if(printList != null){
            for (int i = 0 ; i < printList.size() ; i++) {
                OrderPrintBean orderPrintInfo = printList.get(i);
                // Goods whose net money is exactly 0 are left out. A positive amount is labeled as
                // sales and any other as a refund; the value is not made absolute, so refunds
                // print negative.
                if (orderPrintInfo.getMoney()==0l) {
                    continue;
                }
                DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift(orderPrintInfo.getGoodName(),"共"+orderPrintInfo.getTimes()+"笔"));
                if (orderPrintInfo.getMoney()>0) {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift("销售金额：", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(orderPrintInfo.getMoney(), 100, 2), "#.##")+"元"));
                }else{
                    DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift("退款金额：", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(orderPrintInfo.getMoney(), 100, 2), "#.##")+"元"));
                }
                String orderInfo = "";
                // Describes weight and count together: positive means sold, negative means
                // returned. The first part always names its direction. The count part names one
                // only when it differs from the weight's. 2500 g with a count of -2 gives 售出2.5千克
                // followed by 退货2件, while -2500 g with -2 gives 退货2.5千克 2件.
                if (orderPrintInfo.getWight()>0) {
                    orderInfo += "售出"+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(Math.abs(orderPrintInfo.getWight()), 1000, 3), "#.###")+"千克";
                    if (orderPrintInfo.getCount()>0) {
                        orderInfo += " "+Math.abs(orderPrintInfo.getCount())+"件";
                    }else if(orderPrintInfo.getCount()<0){
                        orderInfo += " 退货"+Math.abs(orderPrintInfo.getCount())+"件";
                    }
                }else if(orderPrintInfo.getWight()<0){
                    orderInfo += "退货"+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(Math.abs(orderPrintInfo.getWight()), 1000, 3), "#.###")+"千克";
                    if (orderPrintInfo.getCount()>0) {
                        orderInfo += " 售出"+Math.abs(orderPrintInfo.getCount())+"件";
                    }else if(orderPrintInfo.getCount()<0){
                        orderInfo += " "+Math.abs(orderPrintInfo.getCount())+"件";
                    }
                }else{
                    if (orderPrintInfo.getCount()>0) {
                        orderInfo += "售出"+Math.abs(orderPrintInfo.getCount())+"件";
                    }else if(orderPrintInfo.getCount()<0){
                        orderInfo += "退货"+Math.abs(orderPrintInfo.getCount())+"件";
                    }
                }
                DevicesServiceUtil.getInstance().sendTextToPrintf(orderInfo.trim()+"\n");
                DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            }

            DevicesServiceUtil.getInstance().sendTextToPrintf("\n"+"");
            //员工信息
            if (exportData.getEmmMap().size()>0) {
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.emphasized_on());
                DevicesServiceUtil.getInstance().sendTextToPrintf("员工销售信息汇总："+"\n");
                DevicesServiceUtil.getInstance().sendCmdToPrintf(BtPrintCmdUtil.emphasized_off());
                DevicesServiceUtil.getInstance().sendTextToPrintf("\n"+"");
                // Employees print in the order of the map's key set, so their order depends on the
                // map type ExportData supplies.
                for(String emmName : exportData.getEmmMap().keySet()){
                    EmmBackData emmData = exportData.getEmmMap().get(emmName);
                    DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoDataOnLift("员工姓名：", emmName));
                    DevicesServiceUtil.getInstance().sendTextToPrintf("销售金额："+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(emmData.getMoney(), 100, 2), "#.##")+"元"+"\n");
                    DevicesServiceUtil.getInstance().sendTextToPrintf("退款金额："+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(emmData.getBackMoney(), 100, 2), "#.##")+"元"+"\n");
                    // The final total is money plus back money, and the sale count is back count
                    // plus count. Both are computed here rather than read from the record.
                    DevicesServiceUtil.getInstance().sendTextToPrintf("最终销售总金额："+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(emmData.getMoney()+emmData.getBackMoney(), 100, 2), "#.##")+"元"+"\n");
                    DevicesServiceUtil.getInstance().sendTextToPrintf("退款笔数："+emmData.getBackCount()+"笔"+"\n");
                    DevicesServiceUtil.getInstance().sendTextToPrintf("总销售笔数："+(emmData.getBackCount()+emmData.getCount())+"笔"+"\n");
                    DevicesServiceUtil.getInstance().sendTextToPrintf("\n"+"");
                }
            }
            //末尾换行
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
            DevicesServiceUtil.getInstance().sendTextToPrintf("\n");
        }
    }

    /**
     * Prints a price label for one good. The enable check differs from receipts: a non-empty
     * stored printer address replaces the printer flag, and printing must still be unpaused and
     * the printer online. A null good sends nothing.
     */
    public void printLabel(OrderGoodData goodInfo, long mOrderTime) {
        if(DevicesServiceUtil.getInstance()==null){
            LogUtils.e(TAG,"context or application is null!");
            return;
        }

        String btPrintfAddress = (String) SPHelper.get(mContext, "btPrintfAddress", null);
        //打印机当前是否设置为停止打印
        boolean isStopBtPrintf = (boolean) SPHelper.get(mContext, "isStopBtPrintf", false);
        //当前显示蓝牙链接状态和打印机设置打印开关两者同时正常，执行打印动作
        if (!ScaleUtil.isStringEmpty(btPrintfAddress) && !isStopBtPrintf && DevicesServiceUtil.isPrintfOnline) {
            //获取待打印数据
            if (goodInfo == null) {
                return;
            }

            doPrintLabelText(btPrintfAddress, goodInfo, mOrderTime);
        }

    }

    /**
     * Loads the label layout stored for the printer address under the "btPrintlabel" type. It
     * falls back to ScaleUtil's default list when none is stored or the query throws SQLException.
     * Each checked entry is printed in order by doPrintLabelPrices, and LABEL_END is always sent
     * last, even for an empty list.
     */
    public void doPrintLabelText(String btPrintfAddress, OrderGoodData goodInfo, long mOrderTime) {
        List<TextViewBean> textViewBeanList = null ;
        try {
            OrmlitePrintInfoDao mOrmlitePrintInfoDao = new OrmlitePrintInfoDao();
            OrmlitePrintInfo ormlitePrintInfo = mOrmlitePrintInfoDao.getPrintFormatInfo(btPrintfAddress, "btPrintlabel");
            if (ormlitePrintInfo != null) {
                String info = ormlitePrintInfo.getInfo();
                textViewBeanList = (List<TextViewBean>)SPHelper.stringToObject(info);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (textViewBeanList == null) {
            textViewBeanList = ScaleUtil.getDefLabelList();
        }

        if (textViewBeanList != null && textViewBeanList.size() > 0) {
            for (TextViewBean mTextViewBean : textViewBeanList) {
                if (!mTextViewBean.isCheck()) {
                    continue;
                }
                //处理每一条 字体设置
                doPrintLabelPrices(mTextViewBean, goodInfo, mOrderTime);
            }
        }
        DevicesServiceUtil.getInstance().sendCmdToPrintf(LABEL_END);
    }

    private void doPrintLabelPrices(TextViewBean mTextViewBean , OrderGoodData goodInfo , long mOrderTime) {
        // doPrintLabelText is public, so this check covers calls that bypass the null check in
        // printLabel.
        if (goodInfo == null) {
            return;
        }

        // Height and alignment commands work as in doPrintText; values outside 1 to 3 keep the
        // previous mode.
        switch (mTextViewBean.getSize()) {
            case 1:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
                break;
            case 2:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.double_height());
                break;
            case 3:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.three_height());
                break;
            default:
                break;
        }

        switch (mTextViewBean.getLocation()) {
            case 1:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_left());
                break;
            case 2:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_center());
                break;
            case 3:
                DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_right());
                break;
            default:
                break;
        }

        switch (mTextViewBean.getNumber()) {
            case 1://品名
                // A null name returns early, after the height and alignment commands have already
                // been sent.
                String name = goodInfo.getName();
                if (name == null) {
                    return;
                }
                // Alignment is also done with spaces: location 2 pads through
                // printOneDataOnCenter, location 3 through printOneDataOnRight. Any other location
                // prints nothing for this entry.
                switch (mTextViewBean.getLocation()) {
                    case 1:
                        DevicesServiceUtil.getInstance().sendTextToPrintf(name + "\n");
                        break;
                    case 2:
                        DevicesServiceUtil.getInstance().sendTextToPrintf(printOneDataOnCenter(name));
                        break;
                    case 3:
                        DevicesServiceUtil.getInstance().sendTextToPrintf(printOneDataOnRight(name));
                        break;
                }

                break;
            case 2://时间
                String timeNum = "";
                if (mTextViewBean.isShowtitle()) {
                    timeNum = mTextViewBean.getText() + "：" + TimeUlit.timeMillisToDateStr(mOrderTime, "yyyy-MM-dd HH:mm:ss");
                } else {
                    timeNum = TimeUlit.timeMillisToDateStr(mOrderTime, "yyyy-MM-dd HH:mm:ss");
                }
                switch (mTextViewBean.getLocation()) {
                    case 1:
                        DevicesServiceUtil.getInstance().sendTextToPrintf(timeNum + "\n");
                        break;
                    case 2:
                        DevicesServiceUtil.getInstance().sendTextToPrintf(printOneDataOnCenter(timeNum));
                        break;
                    case 3:
                        DevicesServiceUtil.getInstance().sendTextToPrintf(printOneDataOnRight(timeNum));
                        break;
                }

                break;
            case 3://单价
                // The heading row and the value row both use printTwoData, so the second column
                // starts at byte 16. Unit code 5 shows the count with 元/件 and 件; other codes show
                // the weight with 元/千克 and 千克.
                if (goodInfo.getUnit() == 5) {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoData("单价", "数量"));
                } else {
                    DevicesServiceUtil.getInstance().sendTextToPrintf(printTwoData("单价", "重量"));
                }

                String content = printTwoData(goodInfo.getPrice() + "元/千克", goodInfo.getWeight() + " 千克");
                if (goodInfo.getUnit() == 5) {
                    content = printTwoData(goodInfo.getPrice() + "元/件", goodInfo.getNumber() + " 件");
                }
                DevicesServiceUtil.getInstance().sendTextToPrintf(content);
                break;
            case 4://金额
                DevicesServiceUtil.getInstance().sendTextToPrintf("金额：  " + goodInfo.getMoney() + "\n");
                break;
            case 5://数量或重量
                if (goodInfo.getUnit() == 5) {
                    DevicesServiceUtil.getInstance().sendTextToPrintf("数量：  " + goodInfo.getNumber() + "\n");
                } else {
                    DevicesServiceUtil.getInstance().sendTextToPrintf("重量：  " + goodInfo.getWeight() + "\n");
                }

                break;
            case 6://条形码
                // The barcode content is weight and money joined by a colon. The bar height comes
                // from the entry's value parsed as an int, which throws NumberFormatException when
                // the value is not numeric.
                String prices = goodInfo.getWeight() + ":" + goodInfo.getMoney();
                if (!ScaleUtil.isStringEmpty(prices)) {
                    DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.normal_height());
                    DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.justification_center());
                    DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_bar_code128_wight(2));
                    DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_bar_code128_hight(Integer.parseInt(mTextViewBean.getValue())));
                    DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_bar_code128_sub_text(0));
                    DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_bar_code128(prices));
                    DevicesServiceUtil.getInstance().sendCmdToPrintf(com.android.bt.scale.common.utils.BtPrintCmdUtil.print_linefeed());
                }
                break;
            case 7://空一行
                // Sends a space before the newline, unlike the receipt's blank-line entry.
                DevicesServiceUtil.getInstance().sendTextToPrintf(" \n");
                break;
            case 100://静态文本
                String text1 = "";
                // Static text aligns like the name entry, with the title and value joined by a
                // full-width colon when isShowtitle is true.
                if (mTextViewBean.isShowtitle()) {
                    text1 = mTextViewBean.getText() + "：" + mTextViewBean.getValue();
                } else {
                    text1 = mTextViewBean.getValue();
                }
                switch (mTextViewBean.getLocation()) {
                    case 1:
                        DevicesServiceUtil.getInstance().sendTextToPrintf(text1 + "\n");
                        break;
                    case 2:
                        DevicesServiceUtil.getInstance().sendTextToPrintf(printOneDataOnCenter(text1));
                        break;
                    case 3:
                        DevicesServiceUtil.getInstance().sendTextToPrintf(printOneDataOnRight(text1));
                        break;
                }

                break;
            default:
                break;
        }
    }

    /**
     * 热敏打印纸 打印两个数据 左对齐
     *
     * @param startData
     * @param endData
     * @return
     */
    private String printTwoData(String startData, String endData) {
        // Pads startData to 16 bytes, half the line, then appends endData and a newline. "单价" (4
        // bytes) gets 12 spaces, and a startData of 16 bytes or more gets no gap.
        StringBuilder sb = new StringBuilder();
        int startDataLength = getBytesLength(startData);
        sb.append(startData);
        int space = LINE_BYTE_SIZE/2;
        for (int i = 0; i < (space - (startDataLength)); i++) {
            sb.append(" ");
        }
        sb.append(endData);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 热敏打印纸 打印一个数据 居中
     *
     * @param str
     * @return
     */
    private String printOneDataOnCenter(String str) {
        StringBuilder sb = new StringBuilder();
        int length = getBytesLength(str);
        // Integer division drops the odd byte: a 19-byte time string leaves 13 free bytes and gets
        // 6 leading spaces. Text of 31 bytes or more gets none.
        int space = (LINE_BYTE_SIZE-(length))/2;
        for (int i = 0; i < space; i++) {
            sb.append(" ");
        }
        sb.append(str);
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 热敏打印纸 打印一个数据 右对齐
     *
     * @param str
     * @return
     */
    private String printOneDataOnRight(String str) {
        StringBuilder sb = new StringBuilder();
        int length = getBytesLength(str);
        // A 19-byte string gets 13 spaces so it ends at byte 32. Text longer than 32 bytes gets
        // none.
        int space = (LINE_BYTE_SIZE-(length));
        for (int i = 0; i < space; i++) {
            sb.append(" ");
        }
        sb.append(str);
        sb.append("\n");
        return sb.toString();
    }
}
