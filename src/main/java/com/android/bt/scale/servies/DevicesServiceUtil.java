/*
 * Keeps one shared coordinator for a Bluetooth scale, a Bluetooth printer and a wireless scale.
 * init builds it and getInstance hands it out until onClose clears it. Worker threads read device
 * rows through OrmliteDevicesDao, mark which row is connected and post the chosen row or address
 * to DevicesHandler, which connects, initialises or switches devices on the handler's thread.
 * Online flags live in static fields changed through setters, and state changes reach the rest of
 * the app as broadcasts using the ACTION constants. Most other public methods pass straight
 * through to BtScaleUtils or BtPrintfUtils.
 */
package com.android.bt.scale.servies;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.LogToFile;
import com.android.bt.scale.common.utils.PrintUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.SyncGoodData;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.other.OtaUpdateActivity;
import com.android.bt.scale.other.SyncOrderActivity;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DevicesServiceUtil {
    private final String TAG="DevicesService";

    private Context mContext;

    /**
     * Maps each what code to a private method of the owner, reached through getSolid; a message is
     * dropped when getSolid gives null, and codes not listed here are ignored.
     */
    static class DevicesHandler extends BaseHandler<DevicesServiceUtil> {
        private DevicesHandler(DevicesServiceUtil solid) {
            super(solid);
        }
        @Override
        public void handleMessage(Message msg) {
            DevicesServiceUtil solid=getSolid();
            if(solid==null){
                return;
            }
            switch (msg.what){
                case MSG_BT_SCALE_INIT_NOW:
                    solid.toinit(msg);
                    break;
                case MSG_GET_CONNECT_DEV:
                    solid.toGetConnectDev(msg);
                    break;
                case MSG_BT_OTA_SUCCEED:
                    solid.toOtaSucceed();
                    break;
                case MSG_BT_OTA_FAIL:
                    solid.toOtaFail(msg);
                    break;
                case MSG_GET_BT_PRINTF_INFO:
                    solid.toGetBtPrinfInfo();
                    break;
                case MSG_UP_WEIGTH:
                    solid.toUpWeight();
                    break;
            }
        }
    }

    /**
     * volatile so the double-checked locking in init never hands out a half-built object; onClose
     * sets it back to null, so getInstance returns null again until the next init.
     */
    private static volatile DevicesServiceUtil instance=null;

    /**
     * These static flags are only changed by the setters below, disconnectAll, closeAll and
     * disConnectScale; isScaleOnline decides whether weight on or off commands are sent at all.
     */
    public static boolean isPrintfOnline=false;
    public static boolean isScaleOnline=false;
    public static boolean isWirelessScaleOnline=false;

    /**
     * Set together with isScaleOnline in setScaleOnline.
     */
    public static String isConnectId;//当前连接的蓝牙秤的Id


    private DevicesHandler mHandler;

    public BtScaleUtils btScaleUtils;//蓝牙秤工具类
    private BtPrintfUtils btPrintfUtils;//蓝牙打印机工具类
    private WirelessScaleUtils wirelessScaleUtils;//无线称工具类

    //同步商品信息服务
    private SyncDataService mSyncDataService;

    /**
     * Written by toGetConnectDev, the doDeviceCollect methods and binderUpdateDevice, so it may
     * change from either the handler thread or a worker thread.
     */
    private OrmliteDevices nowDevice;//当前连接的蓝牙秤信息

    /**
     * True after doDeviceCollectStart or doDeviceCollectChanage picks a Bluetooth scale, false
     * after doDeviceCollectStop; toUpWeight turns it into argument 1 or 0 for upWeight.
     */
    private boolean isUpWeight;//是否发送秤重指令的标记

    /**
     * These three codes are public and mHandler is passed to BtScaleUtils, so they can be posted
     * from outside this class; the private codes below are only posted here.
     */
    public static final int MSG_BT_SCALE_INIT_NOW=211;//初始化蓝牙秤
    public static final int MSG_BT_OTA_SUCCEED=212;//蓝牙秤OTA升级成功
    public static final int MSG_BT_OTA_FAIL=213;//蓝牙秤OTA升级失败
    private static final int MSG_GET_CONNECT_DEV=210;//获取当前需要连接的设备信息
    private static final int MSG_GET_BT_PRINTF_INFO=223;//获得当前内部蓝牙打印机信息
    private static final int MSG_UP_WEIGTH=222;//设置秤重指令的标记


    /**
     * Private, unlike the other actions; only broadcastDevName sends it, with the text under the
     * "name" extra.
     */
    private static final String ACTION_SHOW_DEV_NAME="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SHOW_DEV_NAME";//显示设备名称广播

    public static final String ACTION_PRINTF_ONLINE_STATUS="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_PRINTF_ONLINE_STATUS";//打印机链接状态广播
    public static final String ACTION_SCALE_ONLINE_STATUS="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SCALE_ONLINE_STATUS";//秤的链接状态广播
    public static final String ACTION_EXTRA_DATA="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_EXTRA_DATA";//返回数据广播
    public static final String ACTION_SERVICE_OTA_PERCENT="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SERVICE_OTA_PERCENT";//OTA百分比
    public static final String ACTION_SERVICE_OTA_SUCCEED="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SERVICE_OTA_SUCCEED";//OTA成功
    public static final String ACTION_SERVICE_OTA_FAIL="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SERVICE_OTA_FAIL";//OTA失败

    public static final String ACTION_SYNC_ORDER_END="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_SYNC_ORDER_END";//订单同步完毕性广播
    public static final String ACTION_WIRELESS_OFFLINE="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_OFFLINE";//无线秤链接状态广播
    public static final String ACTION_WIRELESS_ONLINE="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_ONLINE";//无线秤链接状态广播
    public static final String ACTION_WIRELESS_VALUE="com.android.bt.scale.servies.DevicesServiceUtil.ACTION_WIRELESS_VALUE";//无线秤数据返回

    /**
     * mHandler must exist before BtScaleUtils, which receives it. getBtPrintfInfo runs last and
     * starts a thread that later posts MSG_GET_BT_PRINTF_INFO to reconnect the stored printer.
     */
    private DevicesServiceUtil(Context context){
        mContext=context;
        mHandler=new DevicesHandler(this);
        PrintUtil.initInstance(mContext);
        wirelessScaleUtils = new WirelessScaleUtils();
        btPrintfUtils=new BtPrintfUtils(mContext);
        btScaleUtils=new BtScaleUtils(mContext,mHandler);
        mSyncDataService= SyncDataService.getInstance(context);
        SyncGoodData.getInstance(context);
        getBtPrintfInfo();
    }

    //判断是否有打印机数据 连接内部打印机
    private void toGetBtPrinfInfo(){
        // The preference keys are written by getBtPrintfInfo; when the flag is missing it reads as
        // false and no printer connection is tried. The handler argument is null here.
        boolean isHaveBtPrintf=(boolean)SPHelper.get(mContext,"isHaveBtPrintf",false);
        if(isHaveBtPrintf){
            String address= (String) SPHelper.get(mContext,"btPrintfAddress",null);
            String name= (String) SPHelper.get(mContext,"btPrintfName",null);
            btPrintfUtils.connectPrint(address,name,null);
        }
    }

    //是否开启发送重量信息
    private void toUpWeight(){
        // Nothing is sent unless the scale is online and a current device exists; the command
        // carries 1 when isUpWeight is true, else 0.
        if(isScaleOnline && nowDevice!=null && btScaleUtils!=null) {
            if (isUpWeight) {
                btScaleUtils.upWeight(nowDevice.getMacAddress(), 1);
            } else {
                btScaleUtils.upWeight(nowDevice.getMacAddress(), 0);
            }
        }
    }

    //OTA升级失败
    private void toOtaFail(Message msg){
        // After broadcasting the failure, the same address is reposted as MSG_BT_SCALE_INIT_NOW so
        // the scale goes through toinit again; a null obj makes toinit return at once.
        sendBroadcast(new Intent(ACTION_SERVICE_OTA_FAIL));
        Message message=new Message();
        message.what=MSG_BT_SCALE_INIT_NOW;
        message.obj=msg.obj;
        mHandler.sendMessage(message);
    }

    //OTA升级成功
    private void toOtaSucceed(){
        sendBroadcast(new Intent(ACTION_SERVICE_OTA_SUCCEED));
    }

    //初始化秤
    private void toinit(Message msg){
        if(msg.obj==null){
            return;
        }
        final String address=(String)msg.obj;
        // Runs on its own thread because it sleeps. The steps are initComplete, a 2 s pause,
        // polling every 500 ms for as long as isReceiveTotalOrdering stays true, posting
        // MSG_UP_WEIGTH, another 2 s pause, then the MAC sync.
        new Thread(new Runnable() {
            @Override
            public void run() {
                btScaleUtils.initComplete(address);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                while (btScaleUtils.isReceiveTotalOrdering){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Posted instead of called directly, so toUpWeight runs on the handler thread
                // after any order transfer has finished.
                mHandler.sendEmptyMessage(MSG_UP_WEIGTH);
                try {
                    Thread.sleep(1000*2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The MAC sync runs only when bit 0x10 of the device info is set: info 0x13 gives
                // 0x13 & 0x10 = 0x10 and syncs, while 0x0F gives 0 and skips it.
                if(nowDevice!=null && ((nowDevice.getInfo() & 0x10)==0x10)){
                    if (!btScaleUtils.syncMacAddress(address)) {
                        LogToFile.e(TAG,"智能收银秤发生蓝牙MAC地址失败！");
                    }
                }
            }
        }).start();
    }

    //连接某一台蓝牙秤
    private void toGetConnectDev(Message msg){
        // A null obj means no scale row was found: wireless scanning stops, the Bluetooth scale
        // disconnects and the fixed not-connected name is broadcast.
        if(msg.obj==null){
            toStopScanWireless();
            btScaleUtils.disConnectScale();
            broadcastDevName("未连接设备");
            return;
        }
        OrmliteDevices dev=(OrmliteDevices)msg.obj;
        nowDevice=dev;
        // Only "btScale" and "wirelessScale" cause connection changes; any other type only updates
        // nowDevice and the shown name. The wireless branch does not start scanning;
        // startScanWireless is called from doDeviceCollectStart and doDeviceCollectChanage.
        if(dev.getType().equals("btScale")){
            btScaleUtils.connectScale();
            toStopScanWireless();
        }else if(dev.getType().equals("wirelessScale")){
            btScaleUtils.disConnectScale();
        }
        broadcastDevName(dev.getName());
    }

    //获得实例
    public static DevicesServiceUtil getInstance(){
        return instance;
    }

    //建立实例
    public static void init(Context context){
        // Double-checked locking: only the first call builds the instance, and later calls are
        // ignored, whatever context they pass, until onClose clears it.
        if(instance==null){
            synchronized (DevicesServiceUtil.class){
                if(instance==null){
                    instance=new DevicesServiceUtil(context);
                }
            }
        }
    }

    /**
     * Only starts the sync service; device connections are made through the doDevice methods and
     * the handler.
     */
    public void onStart(){
        LogToFile.d(TAG,"DevicesService onStart");
        if(mSyncDataService!=null){
            LogToFile.d(TAG,"获取登录用户信息成功,开启同步服务");
            mSyncDataService.onStart();
        }
    }


    /**
     * Stops sync, drops the printer and scale links and cancels any pending wireless scan, then
     * clears instance so the next init builds a fresh object.
     */
    public void onClose(){
        LogToFile.d(TAG,"DevicesService onClose");
        if(mSyncDataService!=null){
            mSyncDataService.onStop();
        }
        btPrintfUtils.disConnectPrint();
        btScaleUtils.disConnectScale();
        toStopScanWireless();
        instance=null;
    }

    public  OrmliteDevices getNowDevice(){
        return nowDevice;
    }

    //得到内部打印机数据
    private void getBtPrintfInfo(){
      // Polls every 500 ms until the database handler exists, then mirrors the first "zBtprintf"
      // row into preferences, or removes every printer key when there is none.
      // MSG_GET_BT_PRINTF_INFO is posted even after an SQLException, so toGetBtPrinfInfo acts on
      // whatever the preferences already hold.
      new Thread(new Runnable() {
          @Override
          public void run() {
              while (OrmliteDatabaseHandler.getInstance()==null){
                  try {
                      Thread.sleep(500);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
              }
              try {
                  OrmliteDevicesDao devicesDao=new OrmliteDevicesDao();
                  List<OrmliteDevices> devices=devicesDao.queryDevicesByTpye("zBtprintf");
                  if(devices!=null && devices.size()>0){
                      // When several printer rows exist, only the first returned is stored.
                      OrmliteDevices devices1=devices.get(0);
                      SPHelper.put(mContext,"isHaveBtPrintf",true);
                      SPHelper.put(mContext,"btPrintfAddress",devices1.getMacAddress());
                      SPHelper.put(mContext,"btPrintfName",devices1.getName());
                  }else{
                      SPHelper.remove(mContext,"isHaveBtPrintf");
                      SPHelper.remove(mContext,"isStopBtPrintf");
                      SPHelper.remove(mContext,"btPrintfAddress");
                      SPHelper.remove(mContext,"btPrintfName");
                  }
              } catch (SQLException e) {
                  e.printStackTrace();
              }
              mHandler.sendEmptyMessage(MSG_GET_BT_PRINTF_INFO);
          }
      }).start();
    }

    //重新连接设备并开启发送重量
    public void doDeviceCollectStart(final String address){
        // An address with no row does nothing. For a Bluetooth scale, isUpWeight is set before
        // connecting so a later toinit sends 1 through toUpWeight, and 1 is sent at once if the
        // scale is already online. For a wireless scale, scanning starts with the row's code as
        // the pin, and the Bluetooth scale is disconnected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteDevicesDao devicesDao=new OrmliteDevicesDao();
                    if(devicesDao.isContains(address)){
                        OrmliteDevices devices=devicesDao.queryDevicesById(address);
                        nowDevice=devices;
                        if(devices.getType().equals("btScale")){
                            isUpWeight=true;
                            btScaleUtils.connectScale();
                            if(isScaleOnline){
                                btScaleUtils.upWeight(address,1);
                            }
                            toStopScanWireless();
                        }else if(devices.getType().equals("wirelessScale")){
                            startScanWireless(devices.getCode());
                            btScaleUtils.disConnectScale();
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //停止蓝牙秤发送重量
    public void doDeviceCollectStop(final String address){
        // The Bluetooth scale keeps its connection and is only told to stop sending weight, and
        // only when online; a wireless scale stops scanning. nowDevice is still replaced by the
        // looked-up row.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteDevicesDao devicesDao=new OrmliteDevicesDao();
                    if(devicesDao.isContains(address)){
                        OrmliteDevices devices=devicesDao.queryDevicesById(address);
                        nowDevice=devices;
                        if(devices.getType().equals("btScale")){
                            isUpWeight=false;
                            if(isScaleOnline){
                                btScaleUtils.upWeight(address,0);
                            }
                        }else if(devices.getType().equals("wirelessScale")){
                            toStopScanWireless();
                        }
                    }
                }  catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //切换当前连接的设备
    public void doDeviceCollectChanage(final String address){
        // Makes the row whose MAC equals the address the only connected one, saves every row, then
        // connects it as doDeviceCollectStart does. Example: wireless A and Bluetooth B and C with
        // address B give A 0, B 1, C 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OrmliteDevicesDao devicesDao=new OrmliteDevicesDao();
                    if(devicesDao.isContains(address)){
                        List<OrmliteDevices> wirelessDevices=devicesDao.queryDevicesByTpye("wirelessScale");
                        List<OrmliteDevices> btscaleDevice=devicesDao.queryDevicesByTpye("btScale");
                        // Wireless rows go first; doCheckDevicesConnect and unRegistBtScale build
                        // the list the same way, so their fallback all.get(0) prefers a wireless
                        // scale.
                        List<OrmliteDevices> all=new ArrayList<OrmliteDevices>();
                        if(wirelessDevices!=null && !wirelessDevices.isEmpty()){
                            all.addAll(wirelessDevices);
                        }
                        if(btscaleDevice!=null && !btscaleDevice.isEmpty()){
                            all.addAll(btscaleDevice);
                        }
                        OrmliteDevices devices=null;
                        for (int i=0;i<all.size();i++){
                            OrmliteDevices ld=all.get(i);
                            if(address.equals(ld.getMacAddress())){
                                ld.setIsConnect(1);
                                nowDevice=ld;
                                devices=ld;
                            }else{
                                ld.setIsConnect(0);
                            }
                        }

                        // The flags are saved before the connection starts, so a later
                        // doCheckDevicesConnect finds this row marked.
                        devicesDao.devicesUpdateList(all);

                        if(devices.getType().equals("btScale")){
                            isUpWeight=true;
                            btScaleUtils.connectScale();
                            toStopScanWireless();
                        }else if(devices.getType().equals("wirelessScale")){
                            startScanWireless(devices.getCode());
                            btScaleUtils.disConnectScale();
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //得到正在连接的设备
    public void doCheckDevicesConnect(){
        // Chooses the first row marked connected; if none is marked, the first row is marked and
        // saved alone. The row, or null when there are no rows or the query fails, is posted as
        // MSG_GET_CONNECT_DEV, and null makes toGetConnectDev disconnect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OrmliteDevices dev=null;
                try {
                    OrmliteDevicesDao devicesDao=new OrmliteDevicesDao();
                    List<OrmliteDevices> wirelessDevices=devicesDao.queryDevicesByTpye("wirelessScale");
                    List<OrmliteDevices> btscaleDevice=devicesDao.queryDevicesByTpye("btScale");
                    List<OrmliteDevices> all=new ArrayList<OrmliteDevices>();
                    if(wirelessDevices!=null && !wirelessDevices.isEmpty()){
                        all.addAll(wirelessDevices);
                    }
                    if(btscaleDevice!=null && !btscaleDevice.isEmpty()){
                        all.addAll(btscaleDevice);
                    }
                    if(all.size()>0){
                        for(int i=0;i<all.size();i++){
                            OrmliteDevices ld=all.get(i);
                            if(ld.getIsConnect()==1){
                                dev=ld;
                                break;
                            }
                        }
                        if(dev==null){
                            dev=all.get(0);
                            dev.setIsConnect(1);
                            devicesDao.devicesUpdate(dev);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                Message message=new Message();
                message.obj=dev;
                message.what=MSG_GET_CONNECT_DEV;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    //广播显示设备名称
    public void broadcastDevName(String name){
        Intent intent=new Intent(ACTION_SHOW_DEV_NAME);
        intent.putExtra("name",name);
        mContext.sendBroadcast(intent);
    }



    public void sendBroadcast(Intent intent){
        mContext.sendBroadcast(intent);
    }

    //清除打印机handler数据
    public void clearHandler(){
        btPrintfUtils.clearHandler();
    }

    //设置内部打印机链接标记
    public void setPrintfOnline(boolean isonline){
        // Only updates the static flag; receivers learn of changes through broadcastPrintfOnLine.
        isPrintfOnline=isonline;
    }

    //打印机输出原始指令
    public void sendCmdToPrintf(byte[] data) {
        btPrintfUtils.selectCommand(data);
    }

    //打印机输出文字
    public void sendTextToPrintf(String cmd){
        btPrintfUtils.printText(cmd);
    }

    //连接打印机
    public void connectPrint(String address,String name,Handler handler){
        btPrintfUtils.connectPrint(address,name,handler);
    }

    //断开打印机链接
    public void disConnectPrint(){
        btPrintfUtils.disConnectPrint();
    }

    //内部打印机解绑
    public void unRegisterPrint(){
        // The link is closed before the printer is unbound.
        btPrintfUtils.disConnectPrint();
        btPrintfUtils.btPrintUnbind();
    }

    //打印机状态发生变化 广播
    public void broadcastPrintfOnLine(boolean isonline){
        Intent intent=new Intent(ACTION_PRINTF_ONLINE_STATUS);
        intent.putExtra("online",isonline);
        sendBroadcast(intent);
    }

    //无限秤状态发生变化
    public void setWirelessScaleOnline(boolean isonline){
        isWirelessScaleOnline=isonline;
    }

    //无线秤数据返回
    public void broadcastWeight(String strValue){
        Intent intent=new Intent(ACTION_WIRELESS_VALUE);
        intent.putExtra("value",strValue);
        sendBroadcast(intent);

    }

    //无线秤链接状态发生变化
    public void broadcastDeviceOnlien(){
        Intent intent=new Intent(ACTION_WIRELESS_ONLINE);
        sendBroadcast(intent);
    }
    //无线秤链接状态发生变化
    public void broadcastDeviceOfflien(){
        Intent intent=new Intent(ACTION_WIRELESS_OFFLINE);
        sendBroadcast(intent);
    }

    //设置无线秤的配对码
    private String pin;
    private String oldpin;

    /**
     * Setting both means a later startScanWireless with the same pin does not stop the running
     * scan.
     */
    public void setScanPinCode(String pin1){
        pin=pin1;
        oldpin=pin1;
    }

    /**
     * Reads pin when it runs, not when it is posted, so a pin set during the delay is the one
     * used.
     */
    private Runnable runnable=new Runnable() {
        @Override
        public void run() {
            wirelessScaleUtils.startScan(pin);
        }
    };

    //停止扫描无线秤
    public void toStopScanWireless(){
        // Removing the runnable cancels any delayed start, so a stopped scan is not restarted by a
        // start posted earlier.
        mHandler.removeCallbacks(runnable);
        wirelessScaleUtils.stopScan();
    }

    //开始扫描无线秤
    public void startScanWireless(String newPin){
        // A new pin that differs from oldpin stops the current scan first; the first pin seen is
        // only recorded.
        if (oldpin != null && !oldpin.equals(newPin)) {
            wirelessScaleUtils.stopScan();
            oldpin = newPin;
        } else if (oldpin == null) {
            oldpin = newPin;
        }
        pin=newPin;
        // Keeps at least SCAN_TIME between a stop and the next start. Example: stopped 1200 ms ago
        // gives a delayed start after 5000 - 1200 = 3800 ms; stopped 6000 ms ago starts at once.
        if ((System.currentTimeMillis() - wirelessScaleUtils.getLastStopTime()) > SCAN_TIME) {
            wirelessScaleUtils.startScan(pin);
        } else {
            long delayTOStartScan =SCAN_TIME- (System.currentTimeMillis() - wirelessScaleUtils.getLastStopTime());
            mHandler.postDelayed(runnable, delayTOStartScan);
        }
    }

    /**
     * Minimum gap in milliseconds between stopping and restarting the wireless scan, used by
     * startScanWireless.
     */
    private static final long SCAN_TIME = 5000;
    //设置蓝牙秤链接状态
    public void setScaleOnline(boolean isonline,String id){
        isScaleOnline=isonline;
        isConnectId=id;
    }
    //蓝牙秤在线状态广播
    public void broadcastScaleOnLine(boolean isonline,String id){
        // Receivers get the state under "online" and the scale id under "id".
        Intent intent=new Intent(ACTION_SCALE_ONLINE_STATUS);
        intent.putExtra("online",isonline);
        intent.putExtra("id",id);
        sendBroadcast(intent);
    }

    //取消在线支付 广播
    public void cancelPay(){
        // This action string has no package prefix, unlike the constants above, so receivers must
        // register exactly this text.
        sendBroadcast(new Intent("DevicesServiceUtil.ACTION_SERVICE_CANCEL_PAY"));
    }

    public void broadcastOtherData(String data){
        Intent intent=new Intent(ACTION_EXTRA_DATA);
        intent.putExtra("data",data);
        sendBroadcast(intent);
    }

    //发送电子秤OTA升级百分比
    public void broadcastOtaPrcent(double precent){
        // The "###" pattern has no decimals, so the fraction is scaled to a whole percent using
        // DecimalFormat's default half-even rounding: 0.456 gives "46" and 0.125 gives 12.5, which
        // becomes "12".
        DecimalFormat format=new DecimalFormat("###");
        Intent intent=new Intent(ACTION_SERVICE_OTA_PERCENT);
        intent.putExtra("prcent",format.format(precent*100));
        sendBroadcast(intent);
    }

    //断开所有连接
    public void disconnectAll(){
        // isScaleOnline is cleared here at once, without waiting for any status callback.
        btScaleUtils.disconnectAll();
        isScaleOnline=false;
    }
    //断开所有资源
    public void closeAll(){
        btScaleUtils.closeAll();
        isScaleOnline=false;
    }
    //连接蓝牙秤
    public void connectScale(){
        btScaleUtils.connectScale();
    }

    //从数据库更新当前连接的蓝牙秤信息
    public void binderUpdateDevice(){
        // Unlike the doDevice methods, this runs on the caller's thread. Only "btScale" rows are
        // checked, and nowDevice stays unchanged when none is marked connected.
        try {
            OrmliteDevicesDao devicesDao=new OrmliteDevicesDao();
            List<OrmliteDevices> devices=devicesDao.queryDevicesByTpye("btScale");
            if(devices.size()>0){
                for(OrmliteDevices dev:devices){
                    if(dev.getIsConnect()==1){
                        nowDevice=dev;
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    //断开链接
    public void disConnectScale(){
        // The flag is cleared before disconnecting, so toUpWeight and the doDeviceCollect methods
        // stop sending weight commands straight away.
        isScaleOnline=false;
        btScaleUtils.disConnectScale();
    }

    //开始保存订单
    public void startSaveOrder(){
        btScaleUtils.startSaveOrder();
    }
    //结束保存订单
    public void stopSaveOrder(){
        btScaleUtils.stopSaveOrder();
    }

    //链接智能收银秤
    public boolean connect(String address){
        return btScaleUtils.connect(address);
    }

    public int doConnectScale(String address, final int index){
        return btScaleUtils.doConnectScale(address,index);
    }


    //发送商品信息给蓝牙动态秤
    public boolean sendGoodDataToScale(String address, String goodsJson){
        return btScaleUtils.sendGoodDataToScale(address,goodsJson);
    }
    //发送数据到蓝牙秤
    public boolean sendDataToScale(String address,String cmd,boolean isConnect){
        return btScaleUtils.sendDataToScale(address,cmd,isConnect);
    }

    //通知蓝牙秤初始化完成
    public boolean initComplete(String address){
        return btScaleUtils.initComplete(address);
    }

    //获取设备电量
    public boolean getScaleBatteryStatus(String address){
        return btScaleUtils.getScaleBatteryStatus(address);
    }

    //发送去皮指令
    public boolean sendGoTabCmd(String cmd){
        // Both the tare command here and the zero command below pass the fixed second argument
        // "0101".
        return btScaleUtils.sendGoTabCmd(cmd,"0101");
    }
    //发送置零指令
    public boolean sendGoZeroCmd(String cmd) {
        return btScaleUtils.sendGoZeroCmd(cmd,"0101");
    }
    //发送配置wifi数据
    public boolean sendConfigWifiCmd(String address, String cmd){
        return btScaleUtils.sendConfigWifiCmd(address,cmd);
    }

    //发送初始化用户名和密码到智能收银秤
    public boolean sendEmployeeLoginCmd(String address, String cmd){
        return btScaleUtils.sendEmployeeLoginCmd(address,cmd);
    }

    //发送配置广告命令
    public boolean sendConfigAdCmd(String address, String cmd){
        return btScaleUtils.sendConfigAdCmd(address,cmd);
    }

    //发送开启关闭打印机命令
    public boolean sendConfigPrintCmd(String address, String cmd,Handler handler){
        return btScaleUtils.sendConfigPrintCmd(address,cmd,handler);
    }
    //发送标签打印命令
    public boolean sendLabelPrintCmd(String address,String cmd,Handler handler){
        return btScaleUtils.sendLabelPrintCmd(address,cmd,handler);
    }
    //发送静态标签格式命令
    public boolean sendTagPrintCmd(String address,String cmd,Handler handler){
        return btScaleUtils.sendTagPrintCmd(address,cmd,handler);
    }
    //发送处理客户信息 ic card
    public boolean sendSyncCustomInfoCmd(String address,String cmd){
        return btScaleUtils.sendSyncCustomInfoCmd(address,cmd);
    }
    //发送删除商品指令
    public boolean sendDeleteGoodCmd(String address,String cmd){
        return btScaleUtils.sendDeleteGoodCmd(address,cmd);
    }
    //设置扩展号编号
    public void setDevNumber(String devNumber){
        // Skipped when BtScaleUtils has no order save helper.
        if(btScaleUtils.mOrderSaveUtil!=null){
            btScaleUtils.mOrderSaveUtil.setDevNumber(devNumber);
        }
    }

    public void setShowSyncDailog(boolean isshow){
        btScaleUtils.isShowSyncDailog=isshow;
    }

    public boolean getSyncDailogStatus(){
        // Returns the same flag that toinit waits on before turning on weight sending.
        return btScaleUtils.isReceiveTotalOrdering;
    }

    public void startOtaActiviyt(){
        Intent intent=new Intent(mContext, OtaUpdateActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because mContext is not known to be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    //开启同步对话框
    public void startSyncOrderActivity(){
        // The sync screen is not opened while the screen is locked or the app is in the
        // background; it is just logged.
        if(ScaleUtil.isScreenLock(mContext) || ScaleUtil.isApplicationInBackground(mContext)){
            LogToFile.d(TAG,"手机锁屏或者app在后台不显示同步界面");
            return;
        }
        Intent intent=new Intent(mContext, SyncOrderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    //取消收银秤链接
    public void unRegistBtScale(){
        // Runs on a worker thread and always ends by posting MSG_GET_CONNECT_DEV; when no rows
        // exist or the query fails, dev stays null, so toGetConnectDev disconnects and shows the
        // not-connected name.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OrmliteDevices dev=null;
                try {
                    OrmliteDevicesDao devicesDao=new OrmliteDevicesDao();
                    List<OrmliteDevices> wirelessDevices=devicesDao.queryDevicesByTpye("wirelessScale");
                    List<OrmliteDevices> btscaleDevice=devicesDao.queryDevicesByTpye("btScale");
                    List<OrmliteDevices> all=new ArrayList<OrmliteDevices>();
                    if(wirelessDevices!=null && !wirelessDevices.isEmpty()){
                        all.addAll(wirelessDevices);
                    }
                    if(btscaleDevice!=null && !btscaleDevice.isEmpty()){
                        all.addAll(btscaleDevice);
                    }
                    // Every row is cleared in memory, then the first in the combined list becomes
                    // the current device. All rows are saved, and it is posted the same way as in
                    // doCheckDevicesConnect.
                    if(all.size()>0){
                        for(int i=0;i<all.size();i++){
                            OrmliteDevices ld=all.get(i);
                            ld.setIsConnect(0);
                        }
                        dev=all.get(0);
                        dev.setIsConnect(1);
                        devicesDao.devicesUpdateList(all);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                Message message=new Message();
                message.obj=dev;
                message.what=MSG_GET_CONNECT_DEV;
                mHandler.sendMessage(message);
            }
        }).start();
    }
}
