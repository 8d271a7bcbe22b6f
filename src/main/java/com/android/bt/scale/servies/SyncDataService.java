/*
 * Keeps a login token refreshed and uploads locally stored orders to a server, each on its own
 * background thread. onStart launches the token thread and then the sync thread, and onStop stops
 * them in the reverse order. Both threads read the token from shared preferences under loginToken
 * and skip work while the network type is 0 or no token is stored. The sync thread fetches the
 * orders awaiting sync and sends them in batches of up to 30 as a hand-built, signed JSON string.
 * It deletes a batch's orders and their details locally only after the server answers codeId 1.
 */
package com.android.bt.scale.servies;

import android.content.Context;

import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteOrderDetailDao;
import com.j256.ormlite.dao.ForeignCollection;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

public class SyncDataService {

    private static final String TAG = "DevicesService";

    /**
     * 数据同步的时间间隔 5秒
     * */
    private static final int SYNC_TIME = 5000;

    /**
     * 每次同步30条记录到服务器
     * */
    private static final int SYNC_DATA_LEN = 30;

    /**
     * Ten minutes (10 × 60 × 1000 = 600000 ms) is the wait after a successful token refresh; after
     * any failed or skipped attempt the thread waits SYNC_TIME instead.
     */
    private static final int REFRESH_TOKEN_TIME = 10 * 60 * 1000;


    public static  SyncDataService instance;

    private Context mContext;

    // 1 刷新token缓存
    private RefreshTokenThread refreshThread;

    // 2 同步订单到服务器
    private SyncThread syncThread;


    private SyncDataService(Context context) {
        this.mContext = context;
    }

    /**
     * Returns the stored instance when it is set; otherwise builds a new service around the given
     * context.
     */
    public static SyncDataService getInstance(Context context){
        return instance == null ? new SyncDataService(context) : instance;
    }

    public void onStart() {
        LogUtils.d(TAG, "SyncDataService onStart ");
        // 1 启动刷新token线程
        startRefreshTokenThread();
        // 2 启动同步订单的线程
        startSyncThread();
    }


    public void onStop() {
        LogUtils.d(TAG, "SyncDataService onStop");
        // 1
        stopSyncThread();
        // 2
        stopRefreshTokenThread();
    }

    // ---------------------刷新token数据 start---------------------------
    private void startRefreshTokenThread() {
        // The null check keeps a second onStart from launching a duplicate refresh thread;
        // stopRefreshTokenThread clears the field so the next start creates a fresh one.
        if (refreshThread == null) {
            refreshThread = new RefreshTokenThread();
            refreshThread.start();
        }
    }

    private void stopRefreshTokenThread() {
        if (refreshThread != null) {
            refreshThread.stopThread();
            refreshThread = null;
        }
    }

    // ---------------------同步数据 start---------------------------
    private void startSyncThread() {
        // A thread whose run loop has already ended (isQuit) is replaced, since a Java Thread
        // object cannot be started twice.
        if (syncThread == null || syncThread.isQuit()) {
            syncThread = new SyncThread();
            syncThread.start();
        }
    }

    /**
     * Stopping only signals and interrupts the thread without waiting for it, so the thread may
     * still be finishing its current pass after this returns.
     */
    private void stopSyncThread() {
        if (syncThread != null) {
            syncThread.stopThread();
            syncThread = null;
        }
    }


    /**
     * 同步线程
     */
    class SyncThread extends Thread {
        /**
         * Pass counter for the periodic log line; starting at 20 makes the first pass log at once,
         * after which every 20th pass logs and resets it.
         */
        private int count = 20;
        /**
         * stopThread clears isStart to end the loop, and isQuit is set only after run has left the
         * loop. Both are volatile because they are written and read on different threads.
         */
        private volatile boolean isStart = true;
        private volatile boolean isQuit;

        public SyncThread() {}

        public boolean isQuit() {
            return this.isQuit;
        }

        /**
         * The interrupt cuts short a pending sleep, so the loop sees isStart false without waiting
         * out a 30-second back-off.
         */
        public void stopThread() {
            this.isStart = false;
            this.interrupt();
        }

        /**
         * Swallows InterruptedException, so an interrupt only ends the current sleep early and the
         * caller's loop then re-checks isStart.
         */
        private void syncSleep(int time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            LogUtils.d(TAG, "开启数据同步线程....");
            while (this.isStart) {
                // Until the database handler exists, the thread waits 10 seconds between checks
                // rather than touching the order tables.
                if (OrmliteDatabaseHandler.getInstance() == null) {
                    syncSleep(10000);
                    continue;
                }

                // A network type of 0 is treated as offline; the thread then backs off 30 seconds,
                // the same as when no token is stored.
                boolean isConnected = ScaleUtil.getNetWorkType(mContext) != 0;

                if(!isConnected){
                    syncSleep(30000);
                    continue;
                }

                String token = (String) SPHelper.get(mContext, "loginToken", null);

                if(token == null){
                    syncSleep(30000);
                    continue;
                }

                try {
                    // 上传本地的数据****************************
                    UserInfo userInfo = (UserInfo) SPHelper.getObject(mContext, "userInfo");

                    // The seller id sent with every order comes from the cached user info. Without
                    // it nothing is uploaded this pass, but the loop still sleeps SYNC_TIME.
                    if (userInfo != null) {
                        OrmliteOrderDao orderDao = new OrmliteOrderDao();
                        List<OrmliteOrder> syncOrderList = orderDao.queryNeedSyncOrders();

                        // 上传本地订单
                        int orderSize = 0;
                        // orderSize stays 0 when there is nothing to upload, so the periodic log
                        // line can report an idle pass.
                        if (syncOrderList != null && syncOrderList.size() > 0) {
                            orderSize = syncOrderList.size();
                            // 每次上传 SYNC_DATA_LEN 条
                            doUpdateLocalOrdersToServer(token, orderDao, syncOrderList, userInfo.getSellerId());
                        }

                        if (count >= 20) {
                            LogUtils.d(TAG, "上传订单! " + "时间：" + TimeUlit.timeMillisToDateStr(
                                    System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + " size = " + orderSize);
                            count = 0;
                        }

                        count++;

                    }
                } catch (Exception e) {
                    // A failure during a pass is only logged. Batches confirmed earlier in the
                    // pass have already been deleted, while the failing batch and any later ones
                    // stay local and are retried on the next pass.
                    e.printStackTrace();
                    LogUtils.d(TAG, "上传订单失败: " + e.getMessage());
                }

                // Normal pace: one pass every 5 seconds after an upload attempt.
                this.syncSleep(SYNC_TIME);
            }

            // Set once the loop has ended so startSyncThread knows this thread object can no
            // longer run.
            this.isQuit = true;
            LogUtils.d(TAG, "停止数据同步线程！");
        }

        @SuppressWarnings("unused")
        private void doDeleteOldNotNeedSyncData(OrmliteOrderDao orderDao) {
            long dataTime = TimeUlit.getLastDateTime();
            int time = (int) (dataTime / 1000);
            String dateStr = TimeUlit.timeMillisToDateStr(dataTime, "yyyy-MM-dd HH:mm:ss");
            LogUtils.d(TAG, "删除" + dateStr + "之前的数据 time = " + time);
            orderDao.deleteOldData(time);
        }

        /**
         * [说明]：同步本地的订单
         *
         * @param orderDao
         * @param syncOrderList
         * @throws Exception
         */
        @SuppressWarnings("deprecation")
        private void doUpdateLocalOrdersToServer(String token, OrmliteOrderDao orderDao,
                                                 List<OrmliteOrder> syncOrderList, int sellerId) throws Exception {

            // 每次上传 SYNC_DATA_LEN 条
            List<OrmliteOrder> unitOrdersList = new ArrayList<OrmliteOrder>();
            int start = 0;
            int end = 0;
            int count = 1;

            // The batch count is the ceiling of listSize / 30 and stays 1 for 30 or fewer orders.
            // For 65 orders, 65 / 30 = 2 with remainder 5, so count = 3.
            int listSize = syncOrderList.size();
            // 数据个数
            if (listSize > SYNC_DATA_LEN) {
                if (listSize % SYNC_DATA_LEN == 0) {
                    count = listSize / SYNC_DATA_LEN;
                } else {
                    count = listSize / SYNC_DATA_LEN + 1;
                }
            }

            for (int i = 0; i < count; i++) {
                // The same list object is reused for every batch, so it must be emptied before
                // being refilled.
                unitOrdersList.clear();
                // Here end holds the batch's first index and start the index just past a full
                // batch; for i = 1 they are 30 and 60. The last batch runs to the list's size, so
                // 65 orders split into 0 to 30, 30 to 60 and 60 to 65.
                end = i * SYNC_DATA_LEN;
                start = (i + 1) * SYNC_DATA_LEN;
                if (i == count - 1) {
                    unitOrdersList.addAll(syncOrderList.subList(end, syncOrderList.size()));
                } else {
                    unitOrdersList.addAll(syncOrderList.subList(end, start));
                }

                // ---------------------------------------
                // 发起更新订单操作
                String orderService = "orderService/uploadOrders";
                String url = ScaleOkHttpConstants.SERVER_IP + orderService;

                // Built per batch, so each POST carries at most 30 orders in the form field json.
                String paramsJson = packageOrderJsonParams(token, unitOrdersList, sellerId);

                // The synchronous execute blocks this thread until the server responds or the call
                // fails. A thrown exception ends the whole upload pass.
                Response response = OkHttpUtils.post().tag(mContext).url(url)
                        .addParams("json", paramsJson)
                        .build().execute();

                // 返回数据 codeId 为 1，标识更新成功
                // 更新成功，删除本机订单和订单详情
                if (response != null && response.isSuccessful()) {
                    // string() reads the whole body and closes it, which is why only the
                    // unsuccessful branch below closes the body explicitly.
                    String result = response.body().string();
                    if (!ScaleUtil.isStringEmpty(result)) {
                        JSONObject jsonObject = new JSONObject(result);
                        int codeId = jsonObject.getInt("codeId");
                        // Only codeId 1 counts as accepted. Any other code leaves the batch in the
                        // local database, so it is queued again on the next pass.
                        if (codeId == 1) {
                            OrmliteOrderDetailDao detailDao = new OrmliteOrderDetailDao();
                            List<OrmliteOrderDetail> deleteDetailList = new ArrayList<OrmliteOrderDetail>();

                            // Details are collected from each order's foreign collection before
                            // the orders are deleted; both sets are then removed in batch.
                            for (int j = 0; j < unitOrdersList.size(); j++) {
                                OrmliteOrder unitOrder = unitOrdersList.get(j);
                                ForeignCollection<OrmliteOrderDetail> unitOrderDetailList = unitOrder
                                        .getOrderDetails();

                                if (unitOrderDetailList != null
                                        && unitOrderDetailList.size() > 0) {
                                    for (OrmliteOrderDetail unitOrderDetail : unitOrderDetailList) {
                                        deleteDetailList.add(unitOrderDetail);
                                    }
                                }
                            }

                            // 删除已上传到服务器的本地对象
                            orderDao.orderBatchDelete(unitOrdersList);
                            detailDao.orderBatchDelete(deleteDetailList);
                        }
                    }
                } else if (response != null) {
                    // Releases the response body when the request did not succeed; the batch stays
                    // local and is retried next pass.
                    response.body().close();
                }
            }
        }

        /**
         * 将 List<OrmliteOrder> 对象封装成 json 数据
         **/
        private String packageOrderJsonParams(String token, List<OrmliteOrder> ordersList, int userId) {
            // json对象
            StringBuilder paramJsonBuilder = new StringBuilder();
            // The JSON is assembled by hand in the shape {token, orderList:[...]}, with one object
            // per order and a nested orderDetails array. Text fields pass through jsonText, and
            // numeric getters are appended as they are.
            paramJsonBuilder.append("{\"token\":\"").append(token).append("\",");

            // 订单数组对象
            paramJsonBuilder.append("\"orderList\":[");
            for (int i = 0; i < ordersList.size(); i++) {
                OrmliteOrder unitOrder = ordersList.get(i);

                // json对象
                paramJsonBuilder.append("{\"discount\":").append(unitOrder.getOrderDiscount()).append(",");
                paramJsonBuilder.append("\"fromPlatform\":\"").append(unitOrder.getPayType()).append("\",");
                // operateType is the literal add for every order in the list.
                paramJsonBuilder.append("\"guestId\":").append(unitOrder.getGuestId()).append(",\"operateType\":\"add\",");

                // 订单明细数组对象
                ForeignCollection<OrmliteOrderDetail> orderDetailsList = unitOrder.getOrderDetails();

                paramJsonBuilder.append("\"orderDetails\":[");
                // Each detail object is followed by a comma, and deleteCharAt then drops the final
                // one. An order with no details yields an empty orderDetails array.
                if (orderDetailsList != null && orderDetailsList.size() > 0) {
                    for (OrmliteOrderDetail unitDetail : orderDetailsList) {
                        // json对象
                        paramJsonBuilder.append("{").append("\"closePrices\":")
                                .append(unitDetail.getOrderClosePrices()).append(",");
                        paramJsonBuilder.append("\"count\":")
                                .append(unitDetail.getOrderGoodCount()).append(",");
                        paramJsonBuilder.append("\"goodsId\":").append(unitDetail.getGoodNumber()).append(",");
                        paramJsonBuilder.append("\"goodsImg\":\"").append(jsonText(unitDetail.getGoodImg())).append("\",");
                        paramJsonBuilder.append("\"goodsName\":\"").append(jsonText(unitDetail.getGoodName())).append("\",");
                        paramJsonBuilder.append("\"money\":").append(unitDetail.getOrderMoney()).append(",");
                        paramJsonBuilder.append("\"oldPrices\":").append(unitDetail.getOrderOldPrices()).append(",");
                        paramJsonBuilder.append("\"prices\":").append(unitDetail.getOrderGoodPrices()).append(",");
                        paramJsonBuilder.append("\"unit\":").append(unitDetail.getOrderGoodUnit()).append(",");
                        paramJsonBuilder.append("\"weight\":").append(unitDetail.getOrderGoodWeight()).append("}");

                        paramJsonBuilder.append(",");
                    }

                    paramJsonBuilder.deleteCharAt(paramJsonBuilder.length() - 1);
                }
                paramJsonBuilder.append("]");

                paramJsonBuilder.append(",\"orderDiscountPrice\":").append(unitOrder.getOrderClosingPrices()).append(",");
                paramJsonBuilder.append("\"orderFee\":").append(unitOrder.getOrderTotalPrices()).append(",");
                paramJsonBuilder.append("\"orderName\":\"").append(jsonText(unitOrder.getOrderGoodsName())).append("\",");
                paramJsonBuilder.append("\"orderNo\":\"").append(unitOrder.getOrderKey()).append("\",");

                // A total price of 0 or less gives orderStatus 0. A positive total gives 2 when
                // moneyType is 0; otherwise it gives 3 if a guest id is set and 2 if not. Example:
                // total 500, moneyType 1 and guestId 7 give 3.
                paramJsonBuilder.append("\"orderStatus\":");
                if(unitOrder.getOrderTotalPrices() > 0){
                    if(unitOrder.getMoneyType() == 0){
                        paramJsonBuilder.append("2");
                    }else{
                        if(unitOrder.getGuestId() != 0){
                            paramJsonBuilder.append("3");
                        }else{
                            paramJsonBuilder.append("2");
                        }
                    }
                }else{
                    paramJsonBuilder.append("0");
                }

                // orderType uses the same total-price test: 1 when the total is positive, 3
                // otherwise.
                paramJsonBuilder.append(",\"orderType\":");
                if(unitOrder.getOrderTotalPrices() > 0){
                    paramJsonBuilder.append("1");
                }else{
                    paramJsonBuilder.append("3");
                }
                paramJsonBuilder.append(",\"preferentialPrice\":").append(unitOrder.getOrderDiscountMoney()).append(",");

                paramJsonBuilder.append("\"secretId\":\"").append(unitOrder.getSecretid()).append("\",");
                paramJsonBuilder.append("\"sellerId\":").append(userId).append(",");

                // The stored timestamp is treated as seconds and multiplied by 1000L, which forces
                // long arithmetic, to get milliseconds before formatting as yyyyMMddHHmmss.
                String updateTime = TimeUlit.timeMillisToDateStr(unitOrder.getOrderTimestamp() * 1000L,
                        "yyyyMMddHHmmss");
                paramJsonBuilder.append("\"updateTime\":\"").append(updateTime).append("\"");

                paramJsonBuilder.append("}");
                // Commas go only between orders, so the order array needs no trailing-comma
                // removal.
                if (i < ordersList.size() - 1) {
                    paramJsonBuilder.append(",");
                }
            }

            paramJsonBuilder.append("]}");

            // The finished JSON goes to ScaleOkHttpUtils.getSignNoUrlDecode together with the
            // context, and its return value, not the raw JSON, is what gets posted.
            return ScaleOkHttpUtils.getSignNoUrlDecode(mContext, paramJsonBuilder.toString());
        }

        /**
         * Backslashes are escaped before quotes so the backslashes added for quotes are not
         * doubled: a"b\ becomes a\"b\\. A null value becomes the text null through String.valueOf.
         */
        private String jsonText(Object value) {
            return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
        }

        /**
         * 获取上传商品的json数据
         **/
        protected String packageGoodJsonParams(int sellerId, String token, String goodsCode, long goodLastAlterTime, String goodsName,
                                               int goodNumber, long goodsPrices, int isPricePerWeight, int isShortCut,
                                               String goodImg, int goodShortCutNumber) {
            StringBuilder builder = new StringBuilder();
            builder.append("{\"token\":\"").append(token).append("\"").append(",\"orderNo\":").append(goodNumber);
            // goodsId is written only when goodsCode is non-null. It must then parse as a decimal
            // int, or Integer.parseInt throws NumberFormatException.
            if(goodsCode != null){
                builder.append(",\"goodsId\":").append(Integer.parseInt(goodsCode));
            }
            // discount is fixed at 0 and status at 1; costPrice and updateTime are sent as quoted
            // strings although they are built from longs.
            builder.append(",\"goodsName\":\"").append(goodsName).append("\"")
                    .append(",\"sellerId\":").append(sellerId)
                    .append(",\"pricingType\":").append(isPricePerWeight)
                    .append(",\"isShortCut\":").append(isShortCut)
                    .append(",\"costPrice\":\"").append(goodsPrices).append("\"")
                    .append(",\"shortcutIndex\":").append(goodShortCutNumber)
                    .append(",\"updateTime\":\"").append(goodLastAlterTime).append("\"")
                    .append(",\"goodsUrl\":\"").append(goodImg).append("\"")
                    .append(",\"discount\":0")
                    .append(",\"status\":1}");

            String jsonStr = builder.toString();
            return ScaleOkHttpUtils.getSignNoUrlDecode(mContext, jsonStr);
        }

    }


    /**
     * 刷新token缓存
     */
    private class RefreshTokenThread extends Thread {
        private volatile boolean isStart = true;

        public RefreshTokenThread() {

        }

        /**
         * The interrupt ends the current sleep, which can last 10 minutes after a success, so the
         * loop exits promptly.
         */
        public void stopThread() {
            this.isStart = false;
            this.interrupt();
        }

        @Override
        public void run() {
            LogUtils.d(TAG, "刷新Token开始....");
            while (isStart) {
                // The SYNC_TIME default means an exception from doRefreshToken leads to a retry in
                // 5 seconds.
                long sleepTime = SYNC_TIME;
                try {
                    sleepTime = doRefreshToken();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.d(TAG, "刷新Token线程结束！");
        }

        /**
         * Returns how long the caller should sleep. It returns REFRESH_TOKEN_TIME only when the
         * server answers codeId 1, and SYNC_TIME for no network, no token, an unsuccessful
         * response, an empty body or any other code.
         */
        private long doRefreshToken() throws Exception {
            // 1 判断网络类型，为零，不刷新，获取数据
            boolean isConnected = ScaleUtil.getNetWorkType(mContext) != 0 ;
            if (!isConnected) {
                return SYNC_TIME;
            }

            // 2 判断用户是否登录，为空，不获取数据
            String token = (String) SPHelper.get(mContext, "loginToken",  null);
            if (token == null) {
                return SYNC_TIME;
            }

            // 3 HTTP请求 刷新token
            String url = ScaleOkHttpUtils.doRefreshToken(mContext, token);

            // The URL is built by ScaleOkHttpUtils.doRefreshToken from the context and the current
            // token, and the request runs synchronously on this thread.
            Response response = OkHttpUtils.get().url(url).build().execute();

            if(response != null && response.isSuccessful()){
                String result = response.body().string();
                if (!ScaleUtil.isStringEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    int codeId = jsonObject.getInt("codeId");
                    if (codeId == 1) {
                        LogUtils.d(TAG, "刷新Token成功! " + "时间："
                                + TimeUlit.timeMillisToDateStr(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                        return REFRESH_TOKEN_TIME;
                    }
                }
            } else if (response != null) {
                response.body().close();
            }
            return SYNC_TIME;
        }
    }

}
