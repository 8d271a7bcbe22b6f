/*
 * Turns order records that arrive as JSON strings into local order rows and order-detail rows.
 * There are two paths: single strings go into a queue that a long-lived background thread drains,
 * or a whole list is handled by a one-off thread. Each JSON describes one line item; an allNumber
 * of 0 or 1 makes a one-item order, while larger values gather consecutive items with the same
 * order_id until allNumber have arrived and then merge them into one order. The queue path writes
 * each order as soon as it is complete, can fetch customer details over HTTP, and prints a ticket;
 * the list path collects everything and writes two batch inserts at the end, then broadcasts
 * ACTION_SYNC_ORDER_END. Both paths load the seller and employee ids from SPHelper into shared
 * fields, and copy the device number and any pending phone order key into the orders they build.
 */
package com.android.bt.scale.servies;

import android.content.Context;
import android.content.Intent;

import com.android.bt.scale.common.bean.EmployeeInfo;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.LogToFile;
import com.android.bt.scale.common.utils.PrintUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDetailDao;
import com.zhy.http.okhttp.OkHttpUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds the state both save paths share: the pending string queue, the device number, the one-shot
 * phone order key and the seller and employee ids. startSaveOrderThread only creates a drainer
 * when none is held, and stopSaveOrderThread releases it so a later start can build a fresh one.
 */
public class OrderSaveUtil {

    /**
     * Tag passed to every LogToFile call in this class, from both worker threads.
     */
    private static final String TAG = "DevicesService";

    /**
     * The running queue drainer, or null before the first start and after stopSaveOrderThread. A
     * non-null value makes startSaveOrderThread do nothing, so the reference must be released
     * through stopSaveOrderThread before a new thread can run.
     */
    private OrderDataSaveThread mOrderDataSaveThread;
    /**
     * One-shot order key for the next queued order whose payType is not 0. It is written by
     * setPhoneOrderKey and read-and-cleared by takePhoneOrderKey, and both lock on this instance,
     * so a key set once is handed to at most one order.
     */
    private String phoneOrderKey;
    /**
     * Copied into each order as its secretid at the moment the order is built. Changing it later
     * leaves orders already built untouched, and it is read without locking by both worker
     * threads.
     */
    private String devNumber;

    /**
     * Used for every SPHelper read here: the boss-login flag, the stored user or employee object,
     * the login token and the two-ticket print setting.
     */
    private Context mContext;

    /**
     * Written by both the list thread and the queue thread and copied into each order's employee
     * id; it is set to 0 whenever the boss account is the one logged in.
     */
    private int emmid; //员工id
    /**
     * The queue thread reloads both ids only while this is 0, so once a seller id is found it
     * keeps those values for its whole life. The list path reloads them on every call, which can
     * overwrite what the queue thread is using.
     */
    private int userid; //老板账号id

    /**
     * Unbounded FIFO of pending order JSON strings. savaOrder(String) adds at the tail and the
     * queue thread polls one string from the head per loop pass, so orders are handled in arrival
     * order. Strings still queued when the thread stops stay here for the next thread.
     */
    private LinkedBlockingDeque<String> orderDeque = new LinkedBlockingDeque<String>();

    /**
     * Only stores the context. No thread runs until startSaveOrderThread is called, so strings
     * passed to savaOrder(String) before that just wait in the queue.
     */
    public OrderSaveUtil(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Replaces any key not yet taken, so only the most recent key set before the next non-zero
     * payType order is used. The list path does not read this key.
     */
    public synchronized void setPhoneOrderKey(String phoneOrderKey) {
        this.phoneOrderKey = phoneOrderKey;
    }

    /**
     * Returns the pending key and clears it in one locked step, so two orders can't both receive
     * the same key. It returns null when nothing is pending, and the caller then creates a fresh
     * key from the dao.
     */
    private synchronized String takePhoneOrderKey() {
        String taken = phoneOrderKey;
        phoneOrderKey = null;
        return taken;
    }

    /**
     * Unlike setPhoneOrderKey this setter takes no lock; the worker threads read the value each
     * time they build an order.
     */
    public void setDevNumber(String devNumber) {
        this.devNumber = devNumber;
    }

    /**
     * Repeated calls keep the single thread already held, because a new one is created only while
     * the reference is null.
     */
    public void startSaveOrderThread(){
        if(mOrderDataSaveThread == null){
            mOrderDataSaveThread = new OrderDataSaveThread();
            mOrderDataSaveThread.start();
        }
    }

    /**
     * Asks the thread to finish and drops the reference at once, without waiting for the thread to
     * end. An order already being saved may still be written after this returns, and strings left
     * in orderDeque are kept for a later start.
     */
    public void stopSaveOrderThread(){
        if(mOrderDataSaveThread != null){
            mOrderDataSaveThread.stopThread();
            mOrderDataSaveThread = null;
        }
    }

    /**
     * Queues one JSON order string for the drainer and returns at once; a null or empty string is
     * dropped here. Nothing is processed unless the save thread is running.
     */
    public synchronized void savaOrder(String order) {
        if(order != null && order.length() >0) {
            orderDeque.offer(order);
        }
    }

    /**
     * Handles a whole list of order JSON strings on a new thread and returns at once. Orders and
     * details are collected in memory and written with one batch insert each after the loop ends;
     * this path does no printing and no customer lookup. A null or empty list skips the thread and
     * only sends the sync-end broadcast.
     */
    public void savaOrder(final List<String> orders) {

        if(orders != null && orders.size() > 0) {

            new Thread(new Runnable() {

                // Order being built. For a merged order it survives across loop passes until its
                // last item arrives.
                private OrmliteOrder order;
                // Timestamp of the current item: the JSON millis when it is non-zero, else one
                // built from the separate date and time fields.
                private long nowTime;
                private OrmliteOrderDetail orderDetail;
                // Details of completed orders only; they are batch-inserted after the loop, once
                // the orders are in.
                private List<OrmliteOrderDetail> orderDetails = new ArrayList<OrmliteOrderDetail>();
                // Completed orders, batch-inserted before orderDetails.
                private List<OrmliteOrder> orderList = new ArrayList<OrmliteOrder>();

                private OrmliteOrderDao orderDao;
                private OrmliteOrderDetailDao orderDetailDao;

                private boolean ret;

                // order_id of the first item of the merge in progress. Later items must carry the
                // same id to be added.
                private int oldOrderId;

                private OrmliteGoodDao goodDao;
                private OrmliteGood good;

                // Last key created. Every list entry after the first derives its key from this
                // value.
                private String key;


                // Item names of the merge in progress, each followed by a space that is trimmed
                // when the order completes.
                private StringBuilder nameBuff;
                // True from the first item of a merged order until its allNumber-th detail
                // arrives, or until a reset.
                private boolean isFirst;
                // Details of the merge in progress. They move into orderDetails only once their
                // count reaches allNumber; an abandoned merge leaves them here until the next
                // clear.
                private List<OrmliteOrderDetail> tmpList = new ArrayList<OrmliteOrderDetail>();


                @Override
                public void run() {

                    // Polls every 500 ms until the database handler exists, before any dao is
                    // created. An interrupt during the sleep is only printed and the wait goes on.
                    while (OrmliteDatabaseHandler.getInstance() == null) {

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }


                    // Read on every call; the default of true treats a missing flag as a boss
                    // login.
                    boolean isBossLogin = (boolean) SPHelper.get(mContext, "isBossLogin", true);

                    // When no userInfo object is stored, userid and emmid keep whatever values
                    // they already had from an earlier load.
                    if(isBossLogin){
                        UserInfo userInfo = (UserInfo) SPHelper.getObject(mContext, "userInfo");
                        if(userInfo != null) {
                            userid = userInfo.getSellerId();
                            emmid = 0;
                        }
                    }else{
                        EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(mContext, "employeeInfo");
                        userid = employeeInfo.getSellerId();
                        emmid = employeeInfo.getEmployeeId();
                    }

                    // The daos are created once per run. A SQLException ends the run early, but
                    // the sync-end broadcast is still sent so its listeners learn the run has
                    // finished.
                    try {
                        if (orderDao == null) {
                            orderDao = new OrmliteOrderDao();
                        }

                        if (orderDetailDao == null) {
                            orderDetailDao = new OrmliteOrderDetailDao();
                        }
                        if (goodDao == null) {
                            goodDao = new OrmliteGoodDao();
                        }
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                        LogToFile.e(TAG, "批量保存订单，获取操作dao失败！");

                        if (DevicesServiceUtil.getInstance() != null) {
                            DevicesServiceUtil.getInstance().sendBroadcast(new Intent("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SYNC_ORDER_END"));
                        }
                        return;
                    }


                    // Walks the entries in list order. A merged order is built only from entries
                    // seen while its merge is open: an entry with another order_id is not added,
                    // and a one-item entry, an error or the last item ends the merge.
                    for (int i = 0; i < orders.size(); i++) {

                        String orderJson = orders.get(i);

                        LogToFile.d(TAG, orderJson);

                        try {
                            // A missing key or a value that is not an integer throws
                            // JSONException. The catch below then drops this item and abandons any
                            // merge in progress.
                            JSONObject json = new JSONObject(orderJson);

                            // Item count of the order this entry belongs to; 0 or 1 means a
                            // one-item order, anything larger starts or continues a merge.
                            int allNumber = json.getInt("allNumber");

                            int totalPrices = json.getInt("totalPrices");
                            int payType = json.getInt("type");
                            long millis = json.getInt("millis");
                            int number = json.getInt("number");
                            int prices = json.getInt("prices");
                            int money = json.getInt("money");
                            int weight = json.getInt("weight");
                            int count = json.getInt("count");
                            int unit = json.getInt("unit");
                            int order_id = json.getInt("order_id");

                            int year = json.getInt("year");
                            int month = json.getInt("month");
                            // The day of the month is read from the key named data.
                            int day = json.getInt("data");

                            int hour = json.getInt("hour");
                            int minute = json.getInt("minute");
                            int second = json.getInt("second");

                            int back_flag = json.getInt("back_flag"); //0 : 销售  1： 退货

                            // Current time in seconds, used only to create order keys; nowTime,
                            // set below, is the order's own timestamp.
                            long nowTime_i = System.currentTimeMillis() / 1000L;

                            String emId = json.getString("emId");
                            int moneyType = json.getInt("moneyType");

                            int close_price = json.getInt("close_price");

                            // An item with good number 0 never gets an old price, because
                            // close_price only reaches the detail when it is above 0.
                            if(number == 0) {
                                close_price = 0;
                            }



                            // A weighed item with zero weight and zero count is skipped entirely.
                            // A counted item (unit 1) with count 0 is still kept.
                            if (unit == 0 && count == 0 && weight == 0) {
                                continue;
                            }

                            // The good is looked up by its number only when the number is
                            // positive. A missing good leads to the fixed fallback name and no
                            // image below.
                            if (number > 0 && goodDao != null) {
                                good = goodDao.queryOnNumberGood(number);
                            } else {
                                good = null;
                            }

                            // A non-zero millis is used as given; otherwise
                            // ScaleUtil.getMillisTime builds the time from year, month, data,
                            // hour, minute and second.
                            if (millis != 0) {
                                nowTime = millis;
                            } else {
                                nowTime = ScaleUtil.getMillisTime(year, month, day, hour, minute, second);
                            }
                            // One-item order: it is built and collected at once. Starting one also
                            // closes any merge in progress, and the details that merge had
                            // gathered in tmpList are cleared.
                            if (allNumber == 0 || allNumber == 1) {

                                isFirst = false;
                                tmpList.clear();
                                if(orderDao != null && orderDetailDao != null) {

                                    // Only the entry at index 0 gets a brand-new key. Every later
                                    // entry passes the previous key to createOrderKeyOnOldKey, so
                                    // the keys of one list form a chain.
                                    if(i == 0) {
                                        key = orderDao.createOrderKey(nowTime_i);
                                    }else{
                                        key = orderDao.createOrderKeyOnOldKey(nowTime_i, key);
                                    }

                                    // Without a key the item is dropped and the loop moves on to
                                    // the next entry.
                                    if (key == null) {
                                        LogToFile.e(TAG, "累计数据：丢失一条销售数据 " + key);
                                        continue;
                                    }
                                    order = new OrmliteOrder();
                                    order.setOrderKey(key);

                                    if(back_flag == 0) {

                                        // When the scale sent no total it is rebuilt from the
                                        // price: count times price for counted items, else weight
                                        // times price divided by 1000 at scale 0. Example: weight
                                        // 1500 and price 800 give 1,200,000 / 1000 = 1200.
                                        if (totalPrices == 0) {
                                            if (unit == 1) {
                                                totalPrices = count * prices;
                                            } else {
                                                totalPrices = (int) DoubleOperation.div((double) (weight * prices), 1000.0, 0);
                                            }
                                        }



                                        // The closing price is the computed total, the order total
                                        // is money, and their difference is the discount. Example:
                                        // money 1200 and totalPrices 1100 give a discount of 100.
                                        order.setOrderClosingPrices(totalPrices);
                                        order.setOrderDiscountMoney(money - totalPrices);
                                        order.setOrderTotalPrices(money);

                                    }else{
                                        // Return rows compute the same total but store the three
                                        // amounts negated, so money 1200 and total 1100 become
                                        // closing -1100, discount -100 and total -1200.
                                        if (totalPrices == 0) {
                                            if (unit == 1) {
                                                totalPrices = count * prices;
                                            } else {
                                                totalPrices = (int) DoubleOperation.div((double) (weight * prices), 1000.0, 0);
                                            }
                                        }
                                        order.setOrderClosingPrices(-totalPrices);
                                        order.setOrderDiscountMoney(-(money - totalPrices));
                                        order.setOrderTotalPrices(-money);
                                    }
                                    // Fixed values for a one-item order: discount rate 0, one
                                    // good, flagged for sync, status 0.
                                    order.setOrderDiscount(0);
                                    order.setOrderGoodsSum(1);
                                    order.setOrderIsNeedSync(1);
                                    order.setOrderStatus(0);
                                    order.setOrderTimestamp(nowTime);

                                    order.setMoneyType(moneyType);

                                    // A non-empty emId becomes the guest id. A non-numeric value
                                    // throws NumberFormatException, and the catch then drops the
                                    // whole item.
                                    if(!ScaleUtil.isStringEmpty(emId)) {
                                        order.setGuestId(Integer.parseInt(emId));
                                    }

                                    order.setEmployeeId(emmid);
                                    order.setPayType(payType);
                                    order.setUserId(userid);
                                    order.setSecretid(devNumber);

                                    // The detail name and image come from the looked-up good. Good
                                    // number 0, or a number with no matching good, gets the fixed
                                    // fallback name and no image.
                                    orderDetail = new OrmliteOrderDetail();
                                    orderDetail.setOrderTimestamp(nowTime);
                                    if (number == 0) {
                                        orderDetail.setGoodName("其他");
                                    } else {
                                        if (good != null) {
                                            orderDetail.setGoodName(good.getGoodName());
                                            orderDetail.setGoodImg(good.getGoodPictureUrl());
                                        } else {
                                            orderDetail.setGoodName("其他");
                                        }
                                    }
                                    orderDetail.setGoodNumber(number);
                                    orderDetail.setOrderGoodPrices(prices);

                                    if(close_price > 0){
                                        orderDetail.setOrderOldPrices(close_price);
                                    }


                                    // The detail money equals the order's closing price and
                                    // carries the same sign.
                                    if(back_flag == 0){
                                        orderDetail.setOrderMoney(totalPrices);
                                    }else{
                                        orderDetail.setOrderMoney(-totalPrices);
                                    }

                                    // unit 0 maps to detail unit 1 with a weight, and unit 1 maps
                                    // to detail unit 5 with a count. Any other unit value sets
                                    // neither a quantity nor a closing unit price.
                                    if (unit == 0) {
                                        orderDetail.setOrderGoodUnit(1);

                                        if(back_flag == 0) {
                                            orderDetail.setOrderGoodWeight(weight);
                                        }else{
                                            orderDetail.setOrderGoodWeight(-weight);
                                        }

                                        // With no discount the scale's unit price is kept;
                                        // otherwise the price is recomputed per 1000 of weight.
                                        // Example: total 1100 over weight 1500 divides 1100 by
                                        // 1.5, giving about 733.
                                        if (totalPrices == money) {
                                            orderDetail.setOrderClosePrices(prices);
                                        } else {
                                            orderDetail.setOrderClosePrices((int) DoubleOperation.div(totalPrices, DoubleOperation.div(weight, 1000d, 3), 0));
                                        }
                                    } else if (unit == 1) {
                                        orderDetail.setOrderGoodUnit(5);
                                        if(back_flag == 0) {
                                            orderDetail.setOrderGoodCount(count);
                                        }else{
                                            orderDetail.setOrderGoodCount(-count);
                                        }

                                        // A counted item divides the total by its count instead,
                                        // e.g. a total of 1000 over count 3 gives about 333.
                                        if (totalPrices == money) {
                                            orderDetail.setOrderClosePrices(prices);
                                        } else {
                                            orderDetail.setOrderClosePrices((int) DoubleOperation.div(totalPrices, count, 0));
                                        }
                                    }


                                    // The order name follows the same rule as the detail name, so
                                    // a one-item order is named after its only good.
                                    if (number == 0) {
                                        order.setOrderGoodsName("其他");
                                    } else {
                                        if (good != null) {
                                            order.setOrderGoodsName(good.getGoodName());
                                        } else {
                                            order.setOrderGoodsName("其他");
                                        }
                                    }

                                    // The order and its detail are only collected here; nothing is
                                    // written until the loop ends.
                                    orderList.add(order);

                                    orderDetail.setOrder(order);
                                    orderDetails.add(orderDetail);

                                    // Cleared so that no later entry refers to this finished
                                    // order.
                                    order = null;
                                    orderDetail = null;
                                }
                            } else {


                                // First item of a multi-item order. It opens a merge, records its
                                // order_id, and starts a fresh name buffer and detail list.
                                if (!isFirst) { //合并

                                    isFirst = true;
                                    oldOrderId = order_id;
                                    nameBuff = new StringBuilder();
                                    tmpList.clear();

                                    if(orderDao != null && orderDetailDao != null) {

                                        // Keys are made as for one-item orders: new for index 0,
                                        // chained from the previous key after that.
                                        if(i == 0) {
                                            key = orderDao.createOrderKey(nowTime_i);
                                        }else{
                                            key = orderDao.createOrderKeyOnOldKey(nowTime_i, key);
                                        }

                                        // An item without a key is dropped while the merge flag
                                        // stays set, so the next items are handled by the
                                        // continuation branch.
                                        if (key == null) {
                                            continue;
                                        }
                                        order = new OrmliteOrder();
                                        order.setOrderKey(key);

                                        // The first item's totalPrices is taken as the whole
                                        // order's closing price and, for now, as its total. The
                                        // discount starts at 0 and is recalculated once every item
                                        // is in.
                                        if(back_flag == 0) {
                                            order.setOrderClosingPrices(totalPrices);
                                            order.setOrderTotalPrices(totalPrices);
                                        }else{
                                            order.setOrderClosingPrices(-totalPrices);
                                            order.setOrderTotalPrices(-totalPrices);
                                        }
                                        order.setOrderDiscount(0);
                                        // The goods count is the declared allNumber, not the
                                        // number of details actually collected.
                                        order.setOrderGoodsSum(allNumber);
                                        order.setOrderDiscountMoney(0);
                                        order.setOrderIsNeedSync(1);
                                        order.setOrderStatus(0);
                                        order.setOrderTimestamp(nowTime);

                                        order.setEmployeeId(emmid);
                                        order.setPayType(payType);
                                        order.setUserId(userid);
                                        order.setSecretid(devNumber);

                                        order.setMoneyType(moneyType);

                                        if(!ScaleUtil.isStringEmpty(emId)) {
                                            order.setGuestId(Integer.parseInt(emId));
                                        }

                                        orderDetail = new OrmliteOrderDetail();

                                        orderDetail.setOrderTimestamp(nowTime);
                                        if (number == 0) {
                                            orderDetail.setGoodName("其他");
                                        } else {
                                            if (good != null) {
                                                orderDetail.setGoodName(good.getGoodName());
                                                orderDetail.setGoodImg(good.getGoodPictureUrl());
                                            } else {
                                                orderDetail.setGoodName("其他");
                                            }
                                        }

                                        orderDetail.setGoodNumber(number);
                                        orderDetail.setOrderGoodPrices(prices);
                                        // Merged details start with the scale's unit price as
                                        // their closing price and money as their amount. Both may
                                        // be scaled down when the order completes.
                                        orderDetail.setOrderClosePrices(prices);

                                        if(close_price > 0) {
                                            orderDetail.setOrderOldPrices(close_price);
                                        }

                                        if(back_flag == 0) {
                                            orderDetail.setOrderMoney(money);
                                        }else{
                                            orderDetail.setOrderMoney(-money);
                                        }
                                        if (unit == 0) {
                                            orderDetail.setOrderGoodUnit(1);
                                            if(back_flag == 0 ) {
                                                orderDetail.setOrderGoodWeight(weight);
                                            }else{
                                                orderDetail.setOrderGoodWeight(-weight);
                                            }
                                        } else if (unit == 1) {
                                            orderDetail.setOrderGoodUnit(5);
                                            if(back_flag == 0) {
                                                orderDetail.setOrderGoodCount(count);
                                            }else{
                                                orderDetail.setOrderGoodCount(-count);
                                            }
                                        }

                                        // The detail waits in tmpList and reaches the batch only
                                        // if the whole group arrives.
                                        orderDetail.setOrder(order);

                                        tmpList.add(orderDetail);

                                        // Each item name is appended with a trailing space, which
                                        // is trimmed when the order is finished.
                                        if(number == 0){
                                            nameBuff.append("其他 ");
                                        }else{
                                            if(good != null) {
                                                nameBuff.append(good.getGoodName() + " ");
                                            }else{
                                                nameBuff.append("其他 ");
                                            }
                                        }


                                    }
                                } else {

                                    if(orderDao != null && orderDetailDao != null) {
                                        // Only an item with the first item's order_id is added.
                                        // Others are skipped, and the merge keeps waiting for
                                        // matching items.
                                        if (oldOrderId == order_id) {
                                            orderDetail = new OrmliteOrderDetail();

                                            // Uses the order's timestamp, so every detail of a
                                            // merged order shares the first item's time.
                                            orderDetail.setOrderTimestamp(order.getOrderTimestamp());
                                            if (number == 0) {
                                                orderDetail.setGoodName("其他");
                                            } else {
                                                if (good != null) {
                                                    orderDetail.setGoodName(good.getGoodName());
                                                    orderDetail.setGoodImg(good.getGoodPictureUrl());
                                                } else {
                                                    orderDetail.setGoodName("其他");
                                                }
                                            }

                                            orderDetail.setGoodNumber(number);
                                            orderDetail.setOrderGoodPrices(prices);
                                            orderDetail.setOrderClosePrices(prices);

                                            if(close_price > 0) {
                                                orderDetail.setOrderOldPrices(close_price);
                                            }

                                            if(back_flag == 0) {
                                                orderDetail.setOrderMoney(money);
                                            }else{
                                                orderDetail.setOrderMoney(-money);
                                            }
                                            if (unit == 0) {
                                                orderDetail.setOrderGoodUnit(1);

                                                if(back_flag == 0) {
                                                    orderDetail.setOrderGoodWeight(weight);
                                                }else{
                                                    orderDetail.setOrderGoodWeight(-weight);
                                                }
                                            } else if (unit == 1) {
                                                orderDetail.setOrderGoodUnit(5);

                                                if(back_flag == 0) {
                                                    orderDetail.setOrderGoodCount(count);
                                                }else{
                                                    orderDetail.setOrderGoodCount(-count);
                                                }

                                            }

                                            orderDetail.setOrder(order);

                                            tmpList.add(orderDetail);

                                            if(number == 0){
                                                nameBuff.append("其他 ");
                                            }else{
                                                if(good != null) {
                                                    nameBuff.append(good.getGoodName() + " ");
                                                }else{
                                                    nameBuff.append("其他 ");
                                                }
                                            }

                                            // The order is finished when the collected count
                                            // reaches allNumber. Example with allNumber 3: the
                                            // first item opens the merge, and the third makes
                                            // tmpList size 3, so all three details join the batch.
                                            if(tmpList.size() == allNumber){
                                                //添加合并订单

                                                orderDetails.addAll(tmpList);


                                                String name = nameBuff.toString();
                                                // Removes the trailing space after the last name.
                                                // The buffer is not empty here, since each detail
                                                // added also appended a name.
                                                name = name.substring(0, name.length() - 1);
                                                order.setOrderGoodsName(ScaleUtil.formatOrderName(name));

                                                // Adds up the absolute item amounts so that sales
                                                // and returns compare the same way against the
                                                // closing price.
                                                int sumClosePrices = 0;

                                                for(OrmliteOrderDetail detail : tmpList){
                                                    sumClosePrices += Math.abs(detail.getOrderMoney());
                                                }

                                                // If the items add up to more or less than the
                                                // closing price, the gap becomes the discount and
                                                // each item's money is scaled to its share. Example:
                                                // items 600 and 400 sum to 1000 against a closing
                                                // price of 900, giving total 1000, discount 100, and
                                                // items 540 and 360.
                                                if(sumClosePrices != Math.abs(order.getOrderClosingPrices())){
                                                    if(back_flag == 0) {
                                                        order.setOrderTotalPrices(sumClosePrices);
                                                        order.setOrderDiscountMoney(sumClosePrices - order.getOrderClosingPrices());
                                                    }else{
                                                        order.setOrderTotalPrices(-sumClosePrices);
                                                        order.setOrderDiscountMoney(-(sumClosePrices - Math.abs(order.getOrderClosingPrices())));
                                                    }
                                                    // Each new amount is the item's money times the
                                                    // closing price, divided by the sum at scale 0.
                                                    // Because of rounding, the scaled amounts can add up
                                                    // to slightly more or less than the closing price.
                                                    for(OrmliteOrderDetail detail : tmpList){
                                                        int orderMoney = (int) DoubleOperation.div((DoubleOperation.mul(Math.abs(detail.getOrderMoney()), Math.abs(order.getOrderClosingPrices()))), sumClosePrices, 0);
                                                        if(back_flag == 0) {
                                                            detail.setOrderMoney(orderMoney);
                                                        }else{
                                                            detail.setOrderMoney(-orderMoney);
                                                        }

                                                        // The unit price is then recomputed from the scaled
                                                        // amount: per 1000 of weight for unit 1 and per
                                                        // piece for unit 5. Example: 540 over weight 600
                                                        // gives 540 / 0.6 = 900.
                                                        if(detail.getOrderGoodUnit() == 1) {
                                                            detail.setOrderClosePrices((int) DoubleOperation.div(orderMoney, DoubleOperation.div((double) Math.abs(detail.getOrderGoodWeight()), 1000d, 3), 0));
                                                        }else if(detail.getOrderGoodUnit() == 5){
                                                            detail.setOrderClosePrices((int) DoubleOperation.div(orderMoney, Math.abs(detail.getOrderGoodCount()), 0));
                                                        }
                                                    }
                                                }

                                                // Only now is the merged order collected for the
                                                // batch, and the merge state is reset for the next
                                                // group.
                                                orderList.add(order);

                                                isFirst = false;
                                                order = null;
                                                orderDetail = null;
                                            }
                                        }
                                    }else{
                                        // This branch abandons the merge and drops the current
                                        // item.
                                        LogToFile.e(TAG, "累计数据：销售数据丢失！！");
                                        isFirst = false;
                                        order = null;
                                        orderDetail = null;
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // A failing item is logged and dropped, and any merge in progress is
                            // abandoned. Its gathered details stay in tmpList until the next merge
                            // start or one-item entry clears them.
                            e.printStackTrace();
                            isFirst = false;
                            LogToFile.e(TAG, "累计数据：抛出异常,销售数据丢失！！");
                            order = null;
                            orderDetail = null;
                        }
                    }

                    // Orders are written before details, and each detail points to its order
                    // through setOrder. A failed batch is only logged, and the detail batch is
                    // still attempted.
                    if(orderList != null && orderList.size()>0){
                        ret = orderDao.orderBatchAdd(orderList);
                        if(ret){
                            LogToFile.d(TAG, "累计数据：添加全部累计订单成功....");
                        }else{
                            LogToFile.d(TAG, "累计数据：添加全部累计订单失败！");
                        }
                    }

                    if(orderDetails != null && orderDetails.size()>0){
                        ret = orderDetailDao.orderDetailBatchAdd(orderDetails);
                        if(ret){
                            LogToFile.d(TAG, "累计数据：添加全部累计订单明细成功....");
                        }else{
                            LogToFile.d(TAG, "累计数据：添加全部累计订单明细失败！");
                        }
                    }

                    // Sent after both writes whatever their result, so listeners learn the run is
                    // over. Nothing is sent when DevicesServiceUtil has no instance.
                    LogToFile.d(TAG, "发送关闭同步界面广播");
                    if (DevicesServiceUtil.getInstance() != null) {
                        DevicesServiceUtil.getInstance().sendBroadcast(new Intent("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SYNC_ORDER_END"));
                    }

                }
            }).start();
        }else{
            // An empty or null list never starts a thread; only the sync-end broadcast goes out.
            LogToFile.d(TAG, "发送关闭同步界面广播");
            if (DevicesServiceUtil.getInstance() != null) {
                DevicesServiceUtil.getInstance().sendBroadcast(new Intent("com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SYNC_ORDER_END"));
            }
        }
    }

    /**
     * Long-lived worker that polls orderDeque, saves each order as soon as it is complete, and
     * then prints a ticket. Its fields carry a merge in progress from one loop pass to the next,
     * so a one-item entry that arrives mid-merge abandons that merge.
     */
    private class OrderDataSaveThread extends Thread {

        private OrmliteOrder order;
        private long nowTime;
        private OrmliteOrderDetail orderDetail;
        /**
         * Details of the merge in progress. The same list is batch-inserted and printed when the
         * merge completes, and it is cleared at the next merge start or one-item entry.
         */
        private List<OrmliteOrderDetail> orderDetailList = new ArrayList<OrmliteOrderDetail>();
        private OrmliteOrderDao orderDao;
        private OrmliteOrderDetailDao orderDetailDao;

        private boolean ret;

        /**
         * Volatile, so that clearing it from the caller's thread in stopThread is seen by the loop
         * test here.
         */
        private volatile boolean isSaveThreadStart = true;


        /**
         * order_id of the first item of the open merge; later items must match it to be added.
         */
        private int oldOrderId;

        private OrmliteGoodDao goodDao;
        private OrmliteGood good;

        /**
         * Key of the order being built, either new from the dao or taken from the pending phone
         * order key.
         */
        private String key;

        /**
         * Item names of the open merge, each followed by a space that is trimmed on completion.
         */
        private StringBuffer nameBuff;

        /**
         * True between the first item of a merged order and its completion, or until a reset.
         */
        private boolean isFirst;

        /**
         * 停止订单保存线程
         */
        public void stopThread(){
            // Clearing the flag ends the loop at its next test. The interrupt cuts the 100 ms idle
            // sleep short; during the 2 s pause between tickets it lands in the general catch,
            // which skips the second ticket.
            isSaveThreadStart = false;
            interrupt();
        }

        /**
         * Each pass waits for the database, creates the daos once, loads the seller ids if they
         * are still unknown, and then handles at most one queued string, or sleeps 100 ms when the
         * queue is empty.
         */
        @Override
        public void run() {

            // Starts true when the thread is created, so a stopThread before run begins is kept.

            LogToFile.d(TAG, "开启订单保存线程...");

            // Read once per thread, so the boss or employee choice stays fixed for the thread's
            // life.
            boolean isBossLogin = (boolean) SPHelper.get(mContext, "isBossLogin", true);

            while (isSaveThreadStart) {


                // This runs on every pass but returns at once once the handler exists. An
                // interrupt during the wait is only printed.
                while (OrmliteDatabaseHandler.getInstance() == null) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                // A SQLException ends the thread without clearing mOrderDataSaveThread, so
                // startSaveOrderThread will not start a new thread until stopSaveOrderThread is
                // called.
                try {
                    if (orderDao == null) {
                        orderDao = new OrmliteOrderDao();
                    }

                    if (orderDetailDao == null) {
                        orderDetailDao = new OrmliteOrderDetailDao();
                    }
                    if (goodDao == null) {
                        goodDao = new OrmliteGoodDao();
                    }
                } catch (SQLException e1) {
                    e1.printStackTrace();
                    LogToFile.e(TAG, "保存订单线程，获取操作dao失败！");
                    return;
                }

                /**
                 * 保存userid或者emmid
                 * */
                if(userid == 0){
                    if(isBossLogin){

                        UserInfo userInfo = (UserInfo) SPHelper.getObject(mContext, "userInfo");

                        if(userInfo != null) {
                            userid = userInfo.getSellerId();
                            emmid = 0;
                        }
                    }else{
                        EmployeeInfo employeeInfo = (EmployeeInfo) SPHelper.getObject(mContext, "employeeInfo");

                        if(employeeInfo != null) {
                            userid = employeeInfo.getSellerId();
                            emmid = employeeInfo.getEmployeeId();
                        }
                    }
                }


                // One string per pass, taken from the head, so orders are saved in the order they
                // were queued.
                if (orderDeque.size() > 0) {

                    String orderJson = orderDeque.poll();

                    LogToFile.d(TAG, orderJson);

                    try {
                        // A malformed string or a missing key throws here, and the catch below
                        // drops the item.
                        JSONObject json = new JSONObject(orderJson);

                        int allNumber = json.getInt("allNumber");

                        int totalPrices = json.getInt("totalPrices");
                        int payType = json.getInt("type");
                        long millis = json.getInt("millis");
                        int number = json.getInt("number");
                        int prices = json.getInt("prices");
                        int money = json.getInt("money");
                        int weight = json.getInt("weight");
                        int count = json.getInt("count");
                        int unit = json.getInt("unit");
                        int order_id = json.getInt("order_id");

                        int year = json.getInt("year");
                        int month = json.getInt("month");
                        int day = json.getInt("data");

                        int hour = json.getInt("hour");
                        int minute = json.getInt("minute");
                        int second = json.getInt("second");

                        int back_flag = json.getInt("back_flag"); //0 : 销售  1： 退货

                        String emId = json.getString("emId");
                        int moneyType = json.getInt("moneyType");

                        // Current time in seconds, used only for key creation, while nowTime holds
                        // the order's own time.
                        long nowTime_i = System.currentTimeMillis() / 1000L;

                        int close_price = json.getInt("close_price");

                        // Good number 0 never gets an old price on its detail.
                        if(number == 0) {
                            close_price = 0;
                        }

                        // Skips an empty weighed item. continue goes back to the loop test, so a
                        // stop request is still honoured.
                        if (unit == 0 && count == 0 && weight == 0) {
                            continue;
                        }

                        // Same lookup as the list path: only a positive number is queried, and a
                        // missing good falls back to the fixed name.
                        if (number > 0 && goodDao != null) {
                            good = goodDao.queryOnNumberGood(number);
                        } else {
                            good = null;
                        }

                        // A non-zero millis is used as given; otherwise the time is built from the
                        // date and time fields.
                        if (millis != 0) {
                            nowTime = millis;
                        } else {
                            nowTime = ScaleUtil.getMillisTime(year, month, day, hour, minute, second);
                        }

                        // One-item order: it is saved, enriched and printed at once, and it also
                        // clears any merge in progress.
                        if (allNumber == 0 || allNumber == 1) {

                            isFirst = false;
                            orderDetailList.clear();

                            if (orderDao != null && orderDetailDao != null) {

                                // payType 0 always gets a new key. Other pay types take the
                                // pending phone order key if one was set, so that key is used once
                                // and then cleared; otherwise a new key is created.
                                if(payType == 0){
                                    key = orderDao.createOrderKey(nowTime_i);
                                }else {
                                    String takenKey = takePhoneOrderKey();
                                    if (takenKey != null) {
                                        key = takenKey;
                                        LogToFile.d(TAG, "使用二维码收款成功的orderkey！");
                                    } else {
                                        key = orderDao.createOrderKey(nowTime_i);
                                    }
                                }

                                // Without a key the item is dropped and the loop restarts at the
                                // top.
                                if (key == null) {
                                    LogToFile.e(TAG, "丢失一条销售数据 " + key);
                                    continue;
                                }
                                order = new OrmliteOrder();
                                order.setOrderKey(key);

                                // Totals, signs and the discount work as in the list path: sales
                                // keep the closing price positive, and returns negate the closing
                                // price, the discount and the total.
                                if(back_flag == 0) {

                                    if (totalPrices == 0) {
                                        if (unit == 1) {
                                            totalPrices = count * prices;
                                        } else {
                                            totalPrices = (int) DoubleOperation.div((double) (weight * prices), 1000.0, 0);
                                        }
                                    }

                                    order.setOrderClosingPrices(totalPrices);
                                    order.setOrderDiscountMoney(money - totalPrices);
                                    order.setOrderTotalPrices(money);
                                }else{

                                    if (totalPrices == 0) {
                                        if (unit == 1) {
                                            totalPrices = count * prices;
                                        } else {
                                            totalPrices = (int)DoubleOperation.div((double)(weight * prices), 1000.0, 0);
                                        }
                                    }

                                    order.setOrderClosingPrices(-totalPrices);
                                    order.setOrderDiscountMoney(-(money - totalPrices));
                                    order.setOrderTotalPrices(-money);
                                }

                                // Fixed values for a one-item order: discount rate 0, one good,
                                // flagged for sync, status 0.
                                order.setOrderDiscount(0);
                                order.setOrderGoodsSum(1);
                                order.setOrderIsNeedSync(1);
                                order.setOrderStatus(0);
                                order.setOrderTimestamp(nowTime);

                                order.setEmployeeId(emmid);
                                order.setPayType(payType);
                                order.setUserId(userid);
                                order.setSecretid(devNumber);

                                order.setMoneyType(moneyType);

                                // A non-numeric emId throws NumberFormatException and drops the
                                // item before anything is written.
                                if(!ScaleUtil.isStringEmpty(emId)) {
                                    order.setGuestId(Integer.parseInt(emId));
                                }

                                orderDetail = new OrmliteOrderDetail();
                                orderDetail.setOrderTimestamp(nowTime);
                                if(number == 0){
                                    orderDetail.setGoodName("其他");
                                }else{
                                    if(good != null) {
                                        orderDetail.setGoodName(good.getGoodName());
                                        orderDetail.setGoodImg(good.getGoodPictureUrl());
                                    }else{
                                        orderDetail.setGoodName("其他");
                                    }
                                }

                                orderDetail.setGoodNumber(number);
                                orderDetail.setOrderGoodPrices(prices);

                                if(close_price > 0) {
                                    orderDetail.setOrderOldPrices(close_price);
                                }

                                if(back_flag == 0) {
                                    orderDetail.setOrderMoney(totalPrices);
                                }else{
                                    orderDetail.setOrderMoney(-totalPrices);
                                }

                                // unit 0 maps to detail unit 1 and unit 1 maps to detail unit 5.
                                // The unit price is recomputed only when the total differs from
                                // money, e.g. 1100 over weight 1500 gives about 733.
                                if(unit == 0){
                                    orderDetail.setOrderGoodUnit(1);
                                    if(back_flag == 0) {
                                        orderDetail.setOrderGoodWeight(weight);
                                    }else{
                                        orderDetail.setOrderGoodWeight(-weight);
                                    }

                                    if(totalPrices == money){
                                        orderDetail.setOrderClosePrices(prices);
                                    }else{
                                        orderDetail.setOrderClosePrices((int) DoubleOperation.div((double) totalPrices, DoubleOperation.div((double) (weight), 1000d, 3), 0));
                                    }
                                }else if(unit == 1){
                                    orderDetail.setOrderGoodUnit(5);
                                    if(back_flag == 0) {
                                        orderDetail.setOrderGoodCount(count);
                                    }else{
                                        orderDetail.setOrderGoodCount(-count);
                                    }
                                    if(totalPrices == money){
                                        orderDetail.setOrderClosePrices(prices);
                                    }else{
                                        orderDetail.setOrderClosePrices((int) DoubleOperation.div((double) totalPrices, count, 0));
                                    }
                                }

                                if(number == 0){
                                    order.setOrderGoodsName("其他");
                                }else {
                                    if (good != null) {
                                        order.setOrderGoodsName(good.getGoodName());
                                    } else {
                                        order.setOrderGoodsName("其他");
                                    }
                                }

                                orderDetail.setOrder(order);

                                // The order is written first, then its detail. A failed write is
                                // only logged, and the lookup and printing below still run.
                                ret = orderDao.orderAdd(order);

                                if (ret) {
                                    LogToFile.d(TAG, key + " 添加订单成功....");
                                } else {
                                    LogToFile.e(TAG, key + " 添加订单失败！");
                                }

                                ret = orderDetailDao.orderDetailAdd(orderDetail);
                                if (ret) {
                                    LogToFile.d(TAG, "添加订单一条明细成功....");
                                } else {
                                    LogToFile.e(TAG, "添加订单一条明细失败！");
                                }


                                // Wraps the single detail in a new list because the print call
                                // takes a list, which leaves orderDetailList untouched.
                                List<OrmliteOrderDetail> tmpList = new ArrayList<OrmliteOrderDetail>();
                                tmpList.add(orderDetail);

                                // Customer lookup and printing happen only when no device is
                                // connected, or when the connected device's info lacks bit 0x40.
                                OrmliteDevices connectDevice = DevicesServiceUtil.getInstance().getNowDevice();

                                if(connectDevice == null || (connectDevice.getInfo() & 0x40) != 0x40) {

                                    // A positive guest id starts a blocking HTTP request on this
                                    // thread. When codeId is 1, any phone, name, address and
                                    // comment fields present are copied onto the order. They are
                                    // set after orderAdd has run, so they reach the printed ticket
                                    // through the same order object; any failure is only printed,
                                    // and the ticket still prints without them.
                                    if (order.getGuestId() > 0) {
                                        try {
                                            String loginToken = (String) SPHelper.get(mContext, "loginToken", null);
                                            String url = ScaleOkHttpUtils.getDaltaliaGuestById(mContext, loginToken, order.getGuestId());

                                            Response resp = OkHttpUtils.get().url(url).build().execute();

                                            if (resp != null && resp.isSuccessful()) {

                                                String result = resp.body().string();

                                                if (!ScaleUtil.isStringEmpty(result)) {

                                                    JSONObject js = new JSONObject(result);
                                                    int odes_code = js.getInt("codeId");
                                                    if (odes_code == 1) {

                                                        JSONObject dataObject = js.getJSONObject("dataObject");

                                                        if (dataObject.has("phoneNumber")) {
                                                            order.setCustomPhone(dataObject.getString("phoneNumber"));
                                                        }

                                                        if (dataObject.has("name")) {
                                                            order.setCustomName(dataObject.getString("name"));
                                                        }

                                                        if (dataObject.has("address")) {
                                                            order.setCustomAddress(dataObject.getString("address"));
                                                        }

                                                        if (dataObject.has("comment")) {
                                                            order.setCustomComment(dataObject.getString("comment"));
                                                        }
                                                    }
                                                }
                                            } else if (resp != null) {
                                                // Closes an unsuccessful response. On success, the
                                                // body's string() call consumes it.
                                                resp.close();
                                            }
                                        } catch (Exception e) {

                                            e.printStackTrace();
                                        }
                                    }

                                    // With the two-ticket setting on, ticket type 0 is printed,
                                    // then after a 2 s pause type 1; otherwise only type 0 is
                                    // printed.
                                    if((boolean) SPHelper.get(mContext, "isPrintTwoTitick", false)){

                                        PrintUtil.getInstance().newPrintOrderData(0, order,  tmpList);

                                        Thread.sleep(2000);

                                        PrintUtil.getInstance().newPrintOrderData(1, order,  tmpList);

                                    }else {
                                        PrintUtil.getInstance().newPrintOrderData(0, order, tmpList);
                                    }
                                }

                                // Cleared so that the next entry can't refer to this saved order.
                                order = null;
                                orderDetail = null;
                            }
                        } else {


                            // Opens a merge the same way as the list path, but chooses the key by
                            // payType just as one-item orders do.
                            if (!isFirst) { //合并

                                isFirst = true;
                                oldOrderId = order_id;
                                nameBuff = new StringBuffer();
                                orderDetailList.clear();

                                if (orderDao != null && orderDetailDao != null) {

                                    if (payType == 0) {
                                        key = orderDao.createOrderKey(nowTime_i);
                                    } else {
                                        String takenKey = takePhoneOrderKey();
                                        if (takenKey != null) {
                                            key = takenKey;
                                            LogToFile.d(TAG, "使用二维码收款成功的orderkey！");
                                        } else {
                                            key = orderDao.createOrderKey(nowTime_i);
                                        }
                                    }

                                    // A first item without a key is dropped while the merge flag
                                    // stays set.
                                    if (key == null) {
                                        continue;
                                    }

                                    order = new OrmliteOrder();
                                    order.setOrderKey(key);


                                    // The first item's totalPrices becomes the order's closing
                                    // price and provisional total, and the discount starts at 0
                                    // until completion.
                                    if(back_flag == 0) {
                                        order.setOrderClosingPrices(totalPrices);
                                        order.setOrderTotalPrices(totalPrices);
                                    }else{
                                        order.setOrderClosingPrices(-totalPrices);
                                        order.setOrderTotalPrices(-totalPrices);
                                    }
                                    order.setOrderDiscount(0);
                                    // The goods count is the declared allNumber, not the number of
                                    // details actually collected.
                                    order.setOrderGoodsSum(allNumber);
                                    order.setOrderDiscountMoney(0);
                                    order.setOrderIsNeedSync(1);
                                    order.setOrderStatus(0);
                                    order.setOrderTimestamp(nowTime);

                                    order.setEmployeeId(emmid);
                                    order.setPayType(payType);
                                    order.setUserId(userid);
                                    order.setSecretid(devNumber);

                                    order.setMoneyType(moneyType);

                                    if(!ScaleUtil.isStringEmpty(emId)) {
                                        order.setGuestId(Integer.parseInt(emId));
                                    }

                                    orderDetail = new OrmliteOrderDetail();

                                    orderDetail.setOrderTimestamp(nowTime);
                                    if(number == 0){
                                        orderDetail.setGoodName("其他");
                                    }else{
                                        if (good != null) {
                                            orderDetail.setGoodName(good.getGoodName());
                                            orderDetail.setGoodImg(good.getGoodPictureUrl());
                                        } else {
                                            orderDetail.setGoodName("其他");
                                        }
                                    }

                                    orderDetail.setGoodNumber(number);
                                    orderDetail.setOrderGoodPrices(prices);
                                    // Merged details start with the scale's unit price and money;
                                    // both may be scaled down at completion.
                                    orderDetail.setOrderClosePrices(prices);

                                    if(close_price > 0) {
                                        orderDetail.setOrderOldPrices(close_price);
                                    }

                                    if(back_flag == 0) {
                                        orderDetail.setOrderMoney(money);
                                    }else{
                                        orderDetail.setOrderMoney(-money);
                                    }

                                    if(unit == 0){
                                        orderDetail.setOrderGoodUnit(1);
                                        if(back_flag == 0) {
                                            orderDetail.setOrderGoodWeight(weight);
                                        }else{
                                            orderDetail.setOrderGoodWeight(-weight);
                                        }
                                    }else if(unit == 1){
                                        orderDetail.setOrderGoodUnit(5);
                                        if(back_flag == 0) {
                                            orderDetail.setOrderGoodCount(count);
                                        }else{
                                            orderDetail.setOrderGoodCount(-count);
                                        }
                                    }

                                    orderDetail.setOrder(order);

                                    orderDetailList.add(orderDetail);

                                    // Names get a trailing space that is trimmed when the merge
                                    // completes.
                                    if(number == 0){
                                        nameBuff.append("其他 ");
                                    }else{
                                        if(good != null) {
                                            nameBuff.append(good.getGoodName() + " ");
                                        }else{
                                            nameBuff.append("其他 ");
                                        }
                                    }

                                }
                            } else {

                                if (orderDao != null && orderDetailDao != null) {
                                    // Only items whose order_id matches the first item are added.
                                    // Others are dropped, and the merge keeps waiting.
                                    if (oldOrderId == order_id) {
                                        orderDetail = new OrmliteOrderDetail();

                                        // All details share the first item's timestamp through the
                                        // order.
                                        orderDetail.setOrderTimestamp(order.getOrderTimestamp());
                                        if(number == 0){
                                            orderDetail.setGoodName("其他");
                                        }else{
                                            if (good != null) {
                                                orderDetail.setGoodName(good.getGoodName());
                                                orderDetail.setGoodImg(good.getGoodPictureUrl());
                                            } else {
                                                orderDetail.setGoodName("其他");
                                            }
                                        }

                                        orderDetail.setGoodNumber(number);
                                        orderDetail.setOrderGoodPrices(prices);
                                        orderDetail.setOrderClosePrices(prices);

                                        if(close_price > 0) {
                                            orderDetail.setOrderOldPrices(close_price);
                                        }

                                        if(back_flag == 0) {
                                            orderDetail.setOrderMoney(money);
                                        }else{
                                            orderDetail.setOrderMoney(-money);
                                        }

                                        if(unit == 0){
                                            orderDetail.setOrderGoodUnit(1);
                                            if(back_flag == 0) {
                                                orderDetail.setOrderGoodWeight(weight);
                                            }else{
                                                orderDetail.setOrderGoodWeight(-weight);
                                            }
                                        }else if(unit == 1){
                                            orderDetail.setOrderGoodUnit(5);
                                            if(back_flag == 0) {
                                                orderDetail.setOrderGoodCount(count);
                                            }else{
                                                orderDetail.setOrderGoodCount(-count);
                                            }
                                        }

                                        orderDetail.setOrder(order);

                                        orderDetailList.add(orderDetail);

                                        if(number == 0){
                                            nameBuff.append("其他 ");
                                        }else{
                                            if(good != null) {
                                                nameBuff.append(good.getGoodName() + " ");
                                            }else{
                                                nameBuff.append("其他 ");
                                            }
                                        }

                                        // Completion: the name, totals and detail amounts are
                                        // finalised, then written and printed. Example with
                                        // allNumber 2: the first item opens the list, and the
                                        // second brings its size to 2.
                                        if(orderDetailList.size() == allNumber) {
                                            //合并后需要更新订单和订单明细
                                            String goodName = nameBuff.toString();
                                            // Drops the trailing space after the last name; each
                                            // added detail appended one, so the buffer is not
                                            // empty.
                                            goodName = goodName.substring(0, goodName.length() - 1);
                                            order.setOrderGoodsName(ScaleUtil.formatOrderName(goodName));

                                            int sumClosePrices = 0;

                                            for(OrmliteOrderDetail detail : orderDetailList){
                                                sumClosePrices += Math.abs(detail.getOrderMoney());
                                            }

                                            // Example for a return: details of -300 and -200 sum
                                            // to 500 in absolute terms, and a closing price of
                                            // -450 gives total -500, discount -50, and amounts
                                            // -270 and -180.
                                            if(sumClosePrices != Math.abs(order.getOrderClosingPrices())) {
                                                if(back_flag == 0) {
                                                    order.setOrderTotalPrices(sumClosePrices);
                                                    order.setOrderDiscountMoney(sumClosePrices - Math.abs(order.getOrderClosingPrices()));
                                                }else{
                                                    order.setOrderTotalPrices(-sumClosePrices);
                                                    order.setOrderDiscountMoney(-(sumClosePrices - Math.abs(order.getOrderClosingPrices())));
                                                }

                                                for(OrmliteOrderDetail detail : orderDetailList) {
                                                    // Each amount is scaled as item times closing,
                                                    // divided by the sum at scale 0, so the results can
                                                    // add up to slightly more or less than the closing
                                                    // price.
                                                    int orderMoney = (int) DoubleOperation.div((DoubleOperation.mul(Math.abs(detail.getOrderMoney()), Math.abs(order.getOrderClosingPrices()))), sumClosePrices, 0);
                                                    if(back_flag == 0) {
                                                        detail.setOrderMoney(orderMoney);
                                                    }else{
                                                        detail.setOrderMoney(-orderMoney);
                                                    }
                                                    // The unit price is recomputed from the scaled
                                                    // amount, per 1000 of weight for unit 1 and per
                                                    // piece for unit 5.
                                                    if(detail.getOrderGoodUnit() == 1) {
                                                        detail.setOrderClosePrices((int) DoubleOperation.div(orderMoney, DoubleOperation.div((double) Math.abs(detail.getOrderGoodWeight()), 1000d, 3), 0));
                                                    }else if(detail.getOrderGoodUnit() == 5){
                                                        detail.setOrderClosePrices((int)DoubleOperation.div(orderMoney, Math.abs(detail.getOrderGoodCount()), 0));
                                                    }
                                                }
                                            }


                                            // The order is written once, then all of its details
                                            // in one batch; failures are only logged.
                                            ret = orderDao.orderAdd(order);

                                            if (ret) {
                                                LogToFile.d(TAG, key + " 添加订单成功....");
                                            } else {
                                                LogToFile.e(TAG, key + " 添加订单失败！");
                                            }

                                            ret = orderDetailDao.orderDetailBatchAdd(orderDetailList);

                                            if (ret) {
                                                LogToFile.d(TAG, "添加多条订单成功....");
                                            } else {
                                                LogToFile.e(TAG, "添加多条订单失败！");
                                            }

                                            // Same device check as for one-item orders: lookup and
                                            // printing happen only when no device is connected or
                                            // bit 0x40 is clear.
                                            OrmliteDevices connectDevice = DevicesServiceUtil.getInstance().getNowDevice();

                                            if(connectDevice == null || (connectDevice.getInfo() & 0x40) != 0x40) {

                                                // Same blocking guest lookup as above. The customer
                                                // fields only reach the ticket, since the order has
                                                // already been written.
                                                if (order.getGuestId() > 0) {
                                                    try {
                                                        String loginToken = (String) SPHelper.get(mContext, "loginToken", null);
                                                        String url = ScaleOkHttpUtils.getDaltaliaGuestById(mContext, loginToken, order.getGuestId());

                                                        Response resp = OkHttpUtils.get().url(url).build().execute();

                                                        if (resp != null && resp.isSuccessful()) {

                                                            String result = resp.body().string();

                                                            if (!ScaleUtil.isStringEmpty(result)) {

                                                                JSONObject js = new JSONObject(result);
                                                                int odes_code = js.getInt("codeId");
                                                                if (odes_code == 1) {

                                                                    JSONObject dataObject = js.getJSONObject("dataObject");

                                                                    if (dataObject.has("phoneNumber")) {
                                                                        order.setCustomPhone(dataObject.getString("phoneNumber"));
                                                                    }

                                                                    if (dataObject.has("name")) {
                                                                        order.setCustomName(dataObject.getString("name"));
                                                                    }

                                                                    if (dataObject.has("address")) {
                                                                        order.setCustomAddress(dataObject.getString("address"));
                                                                    }

                                                                    if (dataObject.has("comment")) {
                                                                        order.setCustomComment(dataObject.getString("comment"));
                                                                    }
                                                                }
                                                            }
                                                        } else if (resp != null) {
                                                            resp.close();
                                                        }
                                                    } catch (Exception e) {

                                                        e.printStackTrace();
                                                    }
                                                }
                                                // Prints the full detail list as one or two tickets,
                                                // with the 2 s pause between them when two are
                                                // printed.
                                                if((boolean) SPHelper.get(mContext, "isPrintTwoTitick", false)){
                                                    PrintUtil.getInstance().newPrintOrderData(0, order,  orderDetailList);

                                                    Thread.sleep(2000);

                                                    PrintUtil.getInstance().newPrintOrderData(1, order,  orderDetailList);

                                                }else {
                                                    PrintUtil.getInstance().newPrintOrderData(0, order, orderDetailList);
                                                }
                                            }

                                            // Resets the merge so the next queue entry starts
                                            // fresh.
                                            isFirst = false;
                                            order = null;
                                            orderDetail = null;
                                        }
                                    }
                                } else {
                                    // This branch abandons the merge and drops the current item.
                                    LogToFile.e(TAG, "销售数据丢失！！");

                                    isFirst = false;
                                    order = null;
                                    orderDetail = null;
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any exception, including an interrupt during the 2 s print pause, drops
                        // the current item and abandons the open merge. Items of that merge still
                        // to arrive will then open a new merge, starting from whichever one comes
                        // next.
                        e.printStackTrace();
                        isFirst = false;
                        LogToFile.e(TAG, "抛出异常,销售数据丢失！！");
                        order = null;
                        orderDetail = null;
                    }
                } else {

                    // Idle wait while the queue is empty. An interrupt from stopThread ends it
                    // early, and the loop test then sees the cleared flag.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Logged only when the loop ends through the flag; the return after a dao failure
            // skips it.
            LogToFile.d(TAG, "停止订单保存线程...");
        }
    }
}
