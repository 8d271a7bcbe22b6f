/*
 * Downloads the merchant's full goods list page by page on a background thread and reconciles it
 * into the local ORMLite goods table. run waits for the database handler and the stored user info.
 * While a login token exists, it fetches pages and parses each one into a single accumulated list.
 * Once the last page arrives, it bulk-inserts when no goods are shown locally; otherwise it
 * compares against local rows to flag removed goods, add new ones and update changed ones.
 * ACTION_SYNC_GOOD_DATA is broadcast only when run reaches its end, not on its early exits.
 */
package com.android.bt.scale.common.utils;

import android.content.Context;
import android.content.Intent;

import com.android.bt.rc.application.ScaleApplication;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncGoodData {
    private static SyncGoodData instance;
    private Context mContext;
    private static final String TAG = "SyncDataThread";
    private SyncDataThread syncThread;
    private static final int SYNC_DATA_LEN = 30;
    public static final String ACTION_SYNC_GOOD_DATA =
            "com.android.bt.scale.common.utils.SyncGoodData.ACTION_SYNC_GOOD_DATA";


    /*
     * 单例
     */
    public static SyncGoodData getInstance(Context mContext) {
        // Not synchronized; the context from the first call is kept, and later calls ignore their
        // argument.
        if (instance == null)
            instance = new SyncGoodData(mContext);
        return instance;
    }

    /**
     * Null until getInstance(Context) has been called.
     */
    public static SyncGoodData getInstance() {
        return instance;
    }

    /*
     * 私有构造函数，单例
     * mContext - 上下文
     */
    private SyncGoodData(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Reads the worker's isRuning flag, which run clears when it exits.
     */
    public boolean isThreadRuning() {
        return syncThread != null ? syncThread.isRuning() : false;
    }

    /**
     * 启动同步数据线程
     */
    public void startSyncGoods() {
        // A Java thread cannot be started twice, so each new sync gets a fresh SyncDataThread.
        if (syncThread == null || !syncThread.isRuning()) {
            syncThread = new SyncDataThread();
            syncThread.startSyncThread();
        }
    }

    /**
     * 关闭同步数据线程
     */
    public void stopSyncGoods() {
        if (syncThread != null) {
            // stopThread sets isQuit and interrupts; run only checks isQuit at its waits and at
            // the top of each page, so a request in flight finishes or fails first.
            syncThread.stopThread();
            syncThread = null;
        }
    }


    class SyncDataThread extends Thread {
        private boolean isQuit;
        private boolean isRuning;

        public boolean isRuning() {
            return isRuning;
        }

        public void startSyncThread() {
            isRuning = true;
            this.start();
        }

        public void stopThread() {
            isQuit = true;
            isRuning = false;
            this.interrupt();
        }

        /**
         * 查找商品
         *
         * @param listGoods  商品列表数据
         * @param goodNumber 商品货号
         * @return Good - 找到返回商品对象实例, 没找到返回null
         */
        private OrmliteGood isFindGood(List<OrmliteGood> listGoods, int goodNumber) {
            // Linear scan by goodNumber; with duplicate numbers, the first match wins.
            if (listGoods == null || listGoods.size() == 0)
                return null;
            for (OrmliteGood good : listGoods) {
                if (good.getGoodNumber() == goodNumber)
                    return good;
                else
                    continue;
            }
            return null;
        }

        /**
         * 保存商品数据（首次获取全部商品信息时使用）
         *
         * @param goodDao  商品数据表
         * @param goodList 商品数据列表
         */
        private void doFirstSaveGoodsData(OrmliteGoodDao goodDao,
                                          List<OrmliteGood> goodList) {
            // Only used when no goods are shown locally, so the list is written as-is with no
            // comparison; a failed write is only logged.
            if (!goodDao.goodAddList(goodList))
                LogUtils.e(TAG, "获取全部商品时，写数据库失败！");
        }


        /**
         * 保存商品数据
         *
         * @param goodDao   商品数据表
         * @param newGoods  平台商品数据列表
         */
        private void doSaveGoodsData(OrmliteGoodDao goodDao,
                                     List<OrmliteGood> newGoods) {
            List<OrmliteGood> addList = new ArrayList<OrmliteGood>();       //添加新的商品列表
            List<OrmliteGood> updateList = new ArrayList<OrmliteGood>();    //更新商品列表
            List<OrmliteGood> delList = new ArrayList<OrmliteGood>();       //删除多余商品列表
            List<OrmliteGood> srcList = goodDao.queryAllGoods();

            /*************************************
             * 本地数据库数据与平台数据比对，找到已删除的商品数据
             *************************************/
            for (OrmliteGood localGood : srcList) {
                // goodNumber, parsed from orderNo, is the matching key. Example: local goods 1, 2,
                // 3 against platform goods 2, 3, 4 put 1 in delList, 4 in addList, and compare 2
                // and 3.
                OrmliteGood good = isFindGood(newGoods, localGood.getGoodNumber());
                if (good != null)
                    continue;
                else
                    delList.add(localGood);
            }

            /*************************************
             * 删除逻辑上过时的商品数据
             *************************************/
            if (!goodDao.updateGoodsDeleteStaut(delList))
                LogUtils.e(TAG, "删除多余商品时，写数据库失败！");
            // Leaves srcList holding only goods still present on the platform before the
            // add/update pass.
            srcList.removeAll(delList);

            /*************************************
             * 本地数据库数据与平台数据比对，找到需要更新的商品数据
             *************************************/
            for (OrmliteGood newGood : newGoods) {
                OrmliteGood good = isFindGood(srcList, newGood.getGoodNumber());
                // A platform good with no local match is queued for insertion as parsed.
                if (good == null) {
                    addList.add(newGood);
                    continue;
                }
                // Relies on OrmliteGood.equals; equal goods are not written at all.
                if (good.equals(newGood)) {
                    continue;
                } else {
                    /*************************************
                     * 更新逻辑上已更改的商品数据
                     *************************************/
                    good.setGoodCode(newGood.getGoodCode());
                    good.setGoodPrices(newGood.getGoodPrices());
                    good.setGoodUnit(newGood.getGoodUnit());
                    good.setGoodName(newGood.getGoodName());
                    good.setGoodNumber(newGood.getGoodNumber());
                    good.setGoodIsVisible(newGood.getGoodIsVisible());
                    good.setGoodPictureUrl(newGood.getGoodPictureUrl());
                    good.setLastTime(newGood.getLastTime());
                    good.setCost(newGood.getCost());
                    good.setBarCode(newGood.getBarCode());
                    good.setShelfLife(newGood.getShelfLife());
                    good.setComments(newGood.getComments());
                    // The local object is what gets queued, so the row read from the database is
                    // the one updated.
                    updateList.add(good);
                }
            }

            /*************************************
             * 新增商品
             *************************************/
            if (!goodDao.goodAddList(addList))
                LogUtils.e(TAG, "批量添加新商品时，写数据库失败！");
            /*************************************
             * 更新商品
             *************************************/
            if (!goodDao.goodUpdateList(updateList))
                LogUtils.e(TAG, "批量更新商品时，写数据库失败！");
        }


        /**
         * 解析获取到的商品列表信息
         *
         * @param list   解析结果存放的商品列表
         * @param data   返回的json化商品数据列表信息
         * @param userId 当前登陆商户id
         * @throws JSONException 遍历数组时抛出的异常对象
         */
        private void doGetAllGoodList(List<OrmliteGood> list, JSONArray data, int userId)
                throws JSONException {
            // A missing required key (goodsId, pricingType, costPrice, goodsName, orderNo,
            // updateTime) throws, and run then abandons the whole sync without saving.
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = (JSONObject) data.get(i);
                String goodCode = String.valueOf(json.getInt("goodsId"));
                int cashBoxGoodUnit = json.getInt("pricingType");
                long prices = json.getLong("costPrice");
                // Optional keys default to: cost 0, isShortcut 1, goodsUrl null, and barCode,
                // shelfLife and comments empty.
                long cost = json.has("cost") ? json.getLong("cost") : 0;
                // 其他计价方式统一换算为计价方式1的价格
                switch (cashBoxGoodUnit) {
                    // Pricing types 2, 3 and 4 become type 1, with the price scaled by 2, 20 and
                    // 1000. For example, costPrice 150 under type 3 is stored as 3000 under type
                    // 1. Other types pass through, and cost is never scaled.
                    case 2:
                        cashBoxGoodUnit = 1;
                        prices *= 2;
                        break;
                    case 3:
                        cashBoxGoodUnit = 1;
                        prices *= 20;
                        break;
                    case 4:
                        cashBoxGoodUnit = 1;
                        prices *= 1000;
                        break;
                }
                String goodDesc = json.getString("goodsName");
                int goodNumber = json.getInt("orderNo");
                int isShortcut = json.has("isShortcut") ? json.getInt("isShortcut") : 1;
                String goodUrl = json.has("goodsUrl") ? json.getString("goodsUrl") : null;
                // updateTime arrives as a string; non-numeric text throws NumberFormatException,
                // which run's page handler turns into an exit.
                int updateTime = Integer.parseInt(json.getString("updateTime"));
                String barCode = json.has("barCode") ? json.getString("barCode") : "";
                String shelfLife = json.has("shelfLife") ? json.getString("shelfLife") : "";
                String comments = json.has("comments") ? json.getString("comments") : "";

                OrmliteGood good = new OrmliteGood(goodCode, goodDesc, goodNumber, prices,
                        cashBoxGoodUnit, goodUrl, isShortcut, 1, 0, 0, 0, 1,
                        updateTime, userId, 0);
                good.setBarCode(barCode);
                good.setShelfLife(shelfLife);
                good.setComments(comments);
                good.setCost(cost);
                list.add(good);
            }
        }


        /**
         * 同步线程
         */
        @Override
        public void run() {
            LogUtils.d(TAG, "开启获取全部商品信息线程...");
            OrmliteDatabaseHandler databaseHandler = null;
            // Polls every 500 ms until the database handler exists; isQuit is only checked while
            // it is still missing.
            do {
                databaseHandler = OrmliteDatabaseHandler.getInstance();
                if (databaseHandler == null) {
                    if (isQuit) {
                        isRuning = false;
                        LogUtils.d(TAG, "获取全部商品信息线程退出！");
                        return;
                    }

                    try {
                        // An interrupt from stopThread lands here, is printed, and the loop then
                        // sees isQuit.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (databaseHandler == null);


            // Polls every second until user info is stored; its sellerId becomes the userId of
            // every parsed good.
            while (SPHelper.getObject(mContext, "userInfo") == null) {
                if (isQuit) {
                    isRuning = false;
                    LogUtils.d(TAG, "获取全部商品信息线程退出！");
                    return;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            UserInfo userInfo = (UserInfo) SPHelper.getObject(mContext, "userInfo");
            try {
                OrmliteGoodDao goodDao = new OrmliteGoodDao();
                List<OrmliteGood> listGoods = new ArrayList<OrmliteGood>();
                int page = 1;
                while (true) {
                    // The token is re-read before each page, so once it is removed the sync stops
                    // at the next page.
                    String token = (String) SPHelper.get(mContext, "loginToken", null);
                    if (token == null) {
                        isRuning = false;
                        LogUtils.d(TAG, "获取全部商品信息线程退出！");
                        return;
                    }
                    if (isQuit) {
                        isRuning = false;
                        LogUtils.d(TAG, "获取全部商品信息线程退出！");
                        return;
                    }

                    try {
                        // page is overwritten by the page number the server reports. The loop ends
                        // only when pageTotal is not above that number or a request fails.
                        String url = ScaleOkHttpUtils.getAllGoodInfoOnPage(mContext, token, page, SYNC_DATA_LEN);
                        // A blocking call on this worker thread; an interrupt or network error
                        // throws and is handled by the catch below as an exit.
                        Response response = OkHttpUtils.get().url(url).build().execute();
                        // On an HTTP failure or a codeId other than 1 the sync ends without
                        // saving, so a partial list never flags local goods deleted.
                        if (response == null || !response.isSuccessful()) {
                            if (response != null)
                                response.close();
                            isRuning = false;
                            LogUtils.d(TAG, "获取全部商品信息线程退出！");
                            return;
                        }
                        String jsonRet = response.body().string();
                        // An empty body retries the same page after 500 ms, with no limit on
                        // retries.
                        if (ScaleUtil.isStringEmpty(jsonRet)) {
                            Thread.sleep(500);
                            continue;
                        }
                        JSONObject root = new JSONObject(jsonRet);
                        if (root.getInt("codeId") != 1) {
                            isRuning = false;
                            LogUtils.d(TAG, "获取全部商品信息线程退出！");
                            return;
                        }
                        page = root.getInt("page");
                        JSONObject recv = root.getJSONObject("dataObject");
                        int pageTotal = recv.getInt("pageTotal");
                        JSONArray data = recv.getJSONArray("data");
                        // Goods from all pages build up in listGoods; nothing reaches the database
                        // until the loop breaks.
                        if (data.length() > 0)
                            doGetAllGoodList(listGoods, data, userInfo.getSellerId());
                        // Example: if the server reports page 2 with pageTotal 3, page 3 is
                        // requested next; at page 3, 3 > 3 is false and the loop breaks.
                        if (pageTotal > page)
                            page++;
                        else
                            break;
                        // Spaces page requests 500 ms apart; an interrupt here throws into the
                        // catch and ends the sync.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.d(TAG, "同步商品异常：" + e.getMessage());
                        isRuning = false;
                        LogUtils.d(TAG, "获取全部商品信息线程退出！");
                        return;
                    }
                }
                // With no shown goods, the list is inserted directly. Otherwise it is diffed, and
                // an empty download then sends every local good to delList.
                if (goodDao.queryShowGoodsCount() == 0)
                    doFirstSaveGoodsData(goodDao, listGoods);
                else
                    doSaveGoodsData(goodDao, listGoods);
                LogUtils.d(TAG, "获取全部商品信息完成！");
            } catch (Exception e) {
                e.printStackTrace();
            }
            isRuning = false;
            LogUtils.d(TAG, "获取全部商品信息线程退出！");
            // Reached after a completed sync or a failed save, but not after any of the early
            // returns above.
            ScaleApplication.getInstance().sendBroadcast(new Intent(ACTION_SYNC_GOOD_DATA));
        }
    }
}
