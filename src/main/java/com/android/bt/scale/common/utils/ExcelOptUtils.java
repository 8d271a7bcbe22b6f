/*
 * Writes sales data with the jxl library into a new .xls workbook at filePath/fileName, replacing
 * any file already there. exportOrderData builds three sheets: a name/value summary made by
 * getExcelHead, one row per order, and one row per order item. exportOrderData1 builds only the
 * order and item sheets, with a total line above the orders. Stored amounts are divided by 100 and
 * weights by 1000 before they are written as text labels. A cell that fails to write is printed
 * and skipped, so the workbook still holds every cell that succeeded, and both exports finish in
 * writeAndClose.
 */
package com.android.bt.scale.common.utils;

import com.android.bt.scale.common.bean.EmmBackData;
import com.android.bt.scale.common.bean.ExcelBean;
import com.android.bt.scale.common.bean.ExportData;
import com.android.bt.scale.common.bean.OrderPrintBean;
import com.android.bt.scale.common.bean.SalesStatisticData;
import com.android.bt.scale.common.bean.StatisticBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelOptUtils {

    /**
     * Orders whose close money is 0 are left out of both the order sheet and the item sheet.
     * Failures are only printed, and nothing is returned to the caller.
     */
    public static void exportOrderData(ExportData mExportData, String filePath, String fileName) {
        File file = new File(filePath + "/" + fileName);
        // Any file already at the path is removed first, so createWorkbook starts an empty
        // workbook at the same location.
        if (file.exists()) {
            file.delete();
        }
        WritableWorkbook workbook = null;
        try {
            // If creation throws, workbook stays null. Every sheet step is then skipped and
            // writeAndClose does nothing.
            workbook = Workbook.createWorkbook(new File(filePath + "/" + fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (workbook != null) {
            WritableSheet sheet1 = workbook.createSheet("销售报表", 0);
            WritableSheet sheet2 = workbook.createSheet("交易记录", 1);
            WritableSheet sheet3 = workbook.createSheet("交易商品信息", 2);

            // Each summary entry fills one row of the first sheet, with the name in column 0 and
            // the value in column 1, in the order getExcelHead added them.
            List<ExcelBean> headList = getExcelHead(mExportData);
            for (int i = 0; i < headList.size(); i++) {
                Label label = new Label(0, i, headList.get(i).getName());
                try {
                    sheet1.addCell(label);
                } catch (WriteException e) {
                    e.printStackTrace();
                }
                Label labe2 = new Label(1, i, headList.get(i).getValue());
                try {
                    sheet1.addCell(labe2);
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            }

            // The nine titles line up with the nine values pushed into infoList below, so adding a
            // column means changing both places.
            final String[] dataHead = {
                    "订单编号", "总金额(元)", "优惠金额(元)", "实际金额(元)", "交易日期", "收银员", "支付类型", "商品数量", "客户名称"
            };
            // The six titles match the six strings built into strList for each item.
            final String[] dataHead2 = {
                    "订单编号", "商品名称", "单价(元)", "重量(千克)", "数量(件)", "金额(元)"
            };
            for (int i = 0; i < dataHead.length; i++) {
                Label label = new Label(i, 0, dataHead[i]);
                try {
                    sheet2.addCell(label);
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < dataHead2.length; i++) {
                Label label = new Label(i, 0, dataHead2[i]);
                try {
                    sheet3.addCell(label);
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            }
            // Running count of item rows already written, because the items of all orders stack
            // one after another on the item sheet. For example, a first order with 2 items fills
            // rows 1 and 2; times then becomes 2, so a second order's 3 items go to rows 3, 4 and
            // 5.
            int times = 0;
            for (int i = 0; i < mExportData.getDataList().size(); i++) {
                SalesStatisticData data = mExportData.getDataList().get(i);
                ArrayList<String> infoList = new ArrayList<String>();
                if (data.getCloseMoney() != 0) {
                    infoList.add(data.getOrderNo());
                    // The stored value is divided by 100 to two places before formatting, so 12345
                    // becomes 123.45.
                    infoList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(data.getMoney(), 100.00, 2), "#.##"));
                    infoList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(data.getDiscountMoney(), 100.00, 2), "#.##"));
                    infoList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(data.getCloseMoney(), 100.00, 2), "#.##"));
                    // The stored time is in seconds and is scaled to milliseconds. The 1000L
                    // literal keeps the multiplication in long arithmetic.
                    infoList.add(TimeUlit.timeMillisToDateStr(data.getTime() * 1000L, "yyyy-MM-dd HH:mm:ss"));
                    infoList.add(data.getCashier());
                    // A nonzero guest with status 3 gets the on-account label and takes precedence
                    // over payType. Otherwise payType 1 and 2 get their own labels, and any other
                    // value falls to the cash label.
                    if (data.getGuestId() != 0 && data.getStatus() == 3) {
                        infoList.add("挂账");
                    } else {
                        if (data.getPayType() == 1) {
                            infoList.add("微信");
                        } else if (data.getPayType() == 2) {
                            infoList.add("支付宝");
                        } else {
                            infoList.add("现金");
                        }
                    }
                    // Item count is the size of the order's bean list, not a sum of quantities.
                    infoList.add(String.valueOf(data.getBeans().size()));
                    // A null guest name is written as an empty cell so that the column count stays
                    // at nine.
                    if(data.getGuestName() == null){
                        infoList.add("");
                    }else {
                        infoList.add(data.getGuestName());
                    }

                    for (int j = 0; j < infoList.size(); j++) {
                        // Order rows start at row 1 because row 0 holds the column titles.
                        Label label1 = new Label(j, i + 1, infoList.get(j));
                        try {
                            sheet2.addCell(label1);
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    }

                    for (int k = 0; k < data.getBeans().size(); k++) {
                        StatisticBean bean = data.getBeans().get(k);
                        ArrayList<String> strList = new ArrayList<String>();
                        strList.add(data.getOrderNo());
                        strList.add(bean.getName());
                        strList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getClosePrice(), 100.00, 2), "#.##"));
                        // For unit 5 the number goes in the quantity column and the weight cell
                        // stays blank. Every other unit fills the weight column and leaves
                        // quantity blank, so each row keeps six cells.
                        if (bean.getNuit() == 5) {
                            strList.add("");
                            strList.add(String.valueOf(bean.getNumber()));
                        } else {
                            // Weight is divided by 1000 to three places, so 1250 becomes 1.25
                            // before formatting.
                            strList.add(ScaleUtil.getThreeValidDecimal(DoubleOperation.div(bean.getWeight(), 1000.00, 3)));
                            strList.add("");
                        }
                        strList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getMoney(), 100.00, 2), "#.##"));
                        for (int j = 0; j < strList.size(); j++) {
                            // The +1 skips the title row. times gives the offset past items of
                            // earlier orders, and k is the position within this order.
                            Label label1 = new Label(j, times + k + 1, strList.get(j));
                            try {
                                sheet3.addCell(label1);
                            } catch (WriteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Advanced only for orders that were written, so skipped orders leave no gap
                    // on the item sheet.
                    times += data.getBeans().size();
                }
            }
        }
        // Called even when creation failed, because writeAndClose tolerates a null workbook.
        writeAndClose(workbook);
    }

    /**
     * write() must come before close(). close() still runs if write() throws.
     */
    private static void writeAndClose(WritableWorkbook workbook) {
        try {
            if (workbook != null) {
                // jxl keeps added cells in memory until write() puts them into the file.
                workbook.write();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same order and item layout as exportOrderData, but without the customer column and
     * without a summary sheet. The money argument only feeds the total line.
     */
    public static void exportOrderData1(int money, List<SalesStatisticData> data, String filePath, String fileName) {
        File file = new File(filePath + "/" + fileName);
        if (file.exists()) {
            file.delete();
        }
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(new File(filePath + "/" + fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (workbook != null) {
            WritableSheet sheet2 = workbook.createSheet("交易记录", 1);
            WritableSheet sheet3 = workbook.createSheet("交易商品信息", 2);

            final String[] dataHead = {
                    "订单编号", "总金额(元)", "优惠金额(元)", "实际金额(元)", "交易日期", "收银员", "支付类型", "商品数量"
            };
            final String[] dataHead2 = {
                    "订单编号", "商品名称", "单价(元)", "重量(千克)", "数量(件)", "金额(元)"
            };
            try {
                // The count is data.size(), which includes orders skipped below for zero close
                // money. The amount is concatenated straight from the division, without the
                // getTwoValidDecimal formatting used elsewhere.
                sheet2.addCell(new Label(0, 0, "总计："));
                sheet2.addCell(new Label(1, 0, data.size() + "笔"));
                sheet2.addCell(new Label(2, 0, DoubleOperation.div(money, 100.00, 2) + "元"));
            } catch (WriteException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < dataHead.length; i++) {
                // Titles sit on row 2, leaving row 1 empty between the total line and the table.
                Label label = new Label(i, 2, dataHead[i]);
                try {
                    sheet2.addCell(label);
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < dataHead2.length; i++) {
                Label label = new Label(i, 0, dataHead2[i]);
                try {
                    sheet3.addCell(label);
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            }
            int times = 0;
            for (int i = 0; i < data.size(); i++) {
                SalesStatisticData mData = data.get(i);
                ArrayList<String> infoList = new ArrayList<String>();
                if (mData.getCloseMoney() != 0) {
                    infoList.add(mData.getOrderNo());
                    infoList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(mData.getMoney(), 100.00, 2), "#.##"));
                    infoList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(mData.getDiscountMoney(), 100.00, 2), "#.##"));
                    infoList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(mData.getCloseMoney(), 100.00, 2), "#.##"));
                    infoList.add(TimeUlit.timeMillisToDateStr(mData.getTime() * 1000L, "yyyy-MM-dd HH:mm:ss"));
                    infoList.add(mData.getCashier());
                    if (mData.getGuestId() != 0 && mData.getStatus() == 3) {
                        infoList.add("挂账");
                    } else {
                        if (mData.getPayType() == 1) {
                            infoList.add("微信");
                        } else if (mData.getPayType() == 2) {
                            infoList.add("支付宝");
                        } else {
                            infoList.add("现金");
                        }
                    }
                    infoList.add(String.valueOf(mData.getBeans().size()));
                    for (int j = 0; j < infoList.size(); j++) {
                        // Order rows start at row 3, just below the title row.
                        Label label1 = new Label(j, i + 3, infoList.get(j));
                        try {
                            sheet2.addCell(label1);
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    }

                    for (int k = 0; k < mData.getBeans().size(); k++) {
                        StatisticBean bean = mData.getBeans().get(k);
                        ArrayList<String> strList = new ArrayList<String>();
                        strList.add(mData.getOrderNo());
                        strList.add(bean.getName());
                        strList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getClosePrice(), 100.00, 2), "#.##"));
                        if (bean.getNuit() == 5) {
                            strList.add("");
                            strList.add(String.valueOf(bean.getNumber()));
                        } else {
                            strList.add(ScaleUtil.getThreeValidDecimal(DoubleOperation.div(bean.getWeight(), 1000.00, 3)));
                            strList.add("");
                        }
                        strList.add(ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getMoney(), 100.00, 2), "#.##"));
                        for (int j = 0; j < strList.size(); j++) {
                            // The item sheet has no total line, so its rows still start at 1, as
                            // in exportOrderData.
                            Label label1 = new Label(j, times + k + 1, strList.get(j));
                            try {
                                sheet3.addCell(label1);
                            } catch (WriteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    times += mData.getBeans().size();
                }
            }
        }
        writeAndClose(workbook);
    }

    /**
     * 报表头信息
     */
    private static List<ExcelBean> getExcelHead(ExportData mData) {
        // Builds the summary rows in display order: period and cashier, overall totals, then one
        // block per product from the print list and one block per key of the emm map. Each block
        // ends with a blank " " pair used as a spacer row.
        List<ExcelBean> headList = new ArrayList<>();//设置标题
        headList.add(new ExcelBean("开始时间", mData.getStart()));
        headList.add(new ExcelBean("结束时间", mData.getEnd()));
        headList.add(new ExcelBean("收银员", mData.getCashier()));
        headList.add(new ExcelBean(" ", " "));
        headList.add(new ExcelBean("销售金额", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(mData.getMoney(), 100.00, 2), "#.##") + "元"));
        headList.add(new ExcelBean("退款金额", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(mData.getBackMoney(), 100.00, 2), "#.##") + "元"));
        headList.add(new ExcelBean("最终销售总金额", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(mData.getOffline(), 100.00, 2), "#.##") + "元"));
        headList.add(new ExcelBean("未结款金额", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(mData.getOpenAccount(), 100.00, 2), "#.##") + "元"));
        headList.add(new ExcelBean("毛利润", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(mData.getInterestRate(), 100.00, 2), "#.##") + "元"));
        headList.add(new ExcelBean("未结款利润", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(mData.getUnPayProfit(), 100.00, 2), "#.##") + "元"));
        // Counts are written as plain integers with a suffix, without any division.
        headList.add(new ExcelBean("退款笔数", mData.getBackCount() + "笔"));
        headList.add(new ExcelBean("总销售笔数", mData.getOfflineCount() + "笔"));
        headList.add(new ExcelBean(" ", " "));

        // The emm map is read only inside this check, so a null print list also leaves out every
        // employee block.
        if (mData.getPrintList() != null) {
            for (int i = 0; i < mData.getPrintList().size(); i++) {
                OrderPrintBean bean = mData.getPrintList().get(i);
                // Products with zero money get no block. The sign of money picks the sales or
                // refund label, and the amount keeps its sign after dividing by 100.
                if (bean.getMoney() != 0) {
                    headList.add(new ExcelBean(bean.getGoodName(), bean.getTimes() + "笔"));
                    if (bean.getMoney() > 0) {
                        headList.add(new ExcelBean("销售金额", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getMoney(), 100.00, 2), "#.##") + "元"));
                    } else {
                        headList.add(new ExcelBean("退款金额", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getMoney(), 100.00, 2), "#.##") + "元"));
                    }
                    // The text is built from the signs of weight and count. A positive weight
                    // reads as sold and a negative one as returned, with the absolute weight
                    // divided by 1000. Count is appended after it, labelled sold or returned by
                    // its own sign. For example, weight 1500 with count -2 gives the sold text for
                    // 1.5 followed by the returned text for 2 items.
                    String value = "";
                    if (bean.getWight() > 0) {
                        value = "售出" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(Math.abs(bean.getWight()), 1000.00, 3), "#.###") + "千克";
                        if (bean.getCount() > 0) {
                            value += " " + Math.abs(bean.getCount()) + "件";
                        } else if (bean.getCount() < 0) {
                            value += " 退货" + Math.abs(bean.getCount()) + "件";
                        }
                    } else if (bean.getWight() < 0) {
                        value = "退货" + ScaleUtil.getTwoValidDecimal(DoubleOperation.div(Math.abs(bean.getWight()), 1000.00, 3), "#.###") + "千克";
                        if (bean.getCount() > 0) {
                            value += " 售出" + Math.abs(bean.getCount()) + "件";
                        } else if (bean.getCount() < 0) {
                            value += " " + Math.abs(bean.getCount()) + "件";
                        }
                    } else {
                        if (bean.getCount() > 0) {
                            value = "售出" + Math.abs(bean.getCount()) + "件";
                        } else if (bean.getCount() < 0) {
                            value = "退货" + Math.abs(bean.getCount()) + "件";
                        }
                    }
                    // The description goes into the name column with a blank value. trim removes
                    // surrounding spaces from the text.
                    headList.add(new ExcelBean(value.trim(), " "));
                    headList.add(new ExcelBean(" ", " "));
                }
            }

            if (mData.getEmmMap().size() > 0) {
                for (String key : mData.getEmmMap().keySet()) {
                    EmmBackData bean = mData.getEmmMap().get(key);
                    // Each key is written as the employee name, and its EmmBackData supplies the
                    // figures that follow.
                    headList.add(new ExcelBean("员工姓名", key));
                    headList.add(new ExcelBean("销售金额", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getMoney(), 100.00, 2), "#.##") + "元"));
                    headList.add(new ExcelBean("退款金额", ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getBackMoney(), 100.00, 2), "#.##") + "元\n"));
                    // The final total is money plus backMoney, and the total count on the next
                    // lines is backCount plus count.
                    headList.add(new ExcelBean("最终销售总金额", ScaleUtil.getTwoValidDecimal(DoubleOperation.div((bean.getMoney() + bean.getBackMoney()), 100.00, 2), "#.##") + "元\n"));
                    headList.add(new ExcelBean("退款笔数",bean.getBackCount() +"笔\n"));
                    headList.add(new ExcelBean("总销售笔数",(bean.getBackCount() + bean.getCount()) +"笔\n"));
                    headList.add(new ExcelBean(" ", " "));
                }
            }

        }
        return headList;
    }
}
