/*
 * Watches for Bluetooth LE advertisements from a wireless scale, turns each one into a weight
 * broadcast, and tracks whether the scale is online. startScan stores a decimal pin, derives the
 * scan filter UUID from it, starts the LE scan and launches a monitor thread. stopScan reverses
 * this and marks the scale offline. Each scan callback stamps lastRecievTime and decodes the
 * record on a cached thread pool, and the monitor thread reads that stamp to send online and
 * offline notices through DevicesServiceUtil.
 */
package com.android.bt.scale.servies;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.protocol.WirelessProtocolNative;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫描无线电子秤
 */
public class WirelessScaleUtils {

    private static final String TAG = "DevicesService";

    // 1秒内接受一次数据，判断为在线
    private static final long ONLINE_TIME = 1000;

    // 5秒未接受数据，判断为离线
    private static final long OUT_TIME = 5000;

    private volatile long lastStopTime = 0;

    /**
     * Written on the scan callback thread and read by the monitor thread, hence volatile. It
     * starts at 0, so the scale counts as silent until the first advertisement arrives.
     */
    private volatile long lastRecievTime = 0;

    private BluetoothAdapter mBluetoothAdapter;

    private boolean isScaning;

    private String pin;

    private WirelessListenerThread listenerThread;

    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {

            lastRecievTime = System.currentTimeMillis();

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (scanRecord != null && scanRecord.length > 0) {
                        doDecodeData(scanRecord);
                    }
                }
            };

            cachedThreadPool.execute(task);

        }
    };

    private void doDecodeData(byte[] recordData) {
        byte[] data = new byte[19];
        // Takes the 19 bytes starting at offset 2 of the record; a record shorter than 21 bytes
        // makes arraycopy throw inside the pool task.
        System.arraycopy(recordData, 2, data, 0, 19);

        String weightStr = WirelessProtocolNative.parseScaleCmd(data);

        // parseCmdError is the parser's failure marker, so such records are dropped without a
        // broadcast.
        if (!weightStr.equals("parseCmdError")) {
            if (DevicesServiceUtil.getInstance() != null) {
                DevicesServiceUtil.getInstance().broadcastWeight(weightStr);
            }
        }
    }

    // 得到扫描的UUID
    private String getScanUuid() {
        // The pin's hex form, padded to four digits, has its two bytes swapped into the 16-bit
        // slot of the base UUID. Pin 10 gives hex a, padded to 000a and swapped to 0a00, so the
        // UUID is 00000a00-0000-1000-8000-00805F9B34FB. Only the first four hex digits are used,
        // and a non-numeric pin throws NumberFormatException.
        String uuid = "0000";
        int pinInt = Integer.parseInt(pin);
        String pingHex = Integer.toHexString(pinInt);

        while (pingHex.length() < 4) {
            pingHex = "0" + pingHex;
        }

        uuid += pingHex.substring(2, 4) + pingHex.substring(0, 2);
        uuid += "-0000-1000-8000-00805F9B34FB";

        return uuid;
    }

    private void scanLeDevice(boolean enable) {
        if (enable) {
            // With the adapter off the call returns silently and isScaning stays unchanged.
            if (!mBluetoothAdapter.isEnabled())
                return;

            if (isScaning) {
                LogUtils.d(TAG, "正在扫描.....");
                return;
            }

            String uuid = getScanUuid();

            LogUtils.d(TAG, "开始扫描 uuid = " + uuid);

            UUID[] whiteLisUuid = {UUID.fromString(uuid)};

            isScaning = true;

            // isScaning takes startLeScan's result, so a scan that failed to start leaves it false
            // and a later startScan can try again.
            isScaning = mBluetoothAdapter.startLeScan(whiteLisUuid, mLeScanCallback);

        } else {
            LogUtils.d(TAG, "停止扫描");
            isScaning = false;
            lastStopTime = System.currentTimeMillis();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public void startScan(String pin) {
        this.pin = pin;
        scanLeDevice(true);
        // Only one monitor thread runs. While a scan is already active, a repeated startScan
        // stores the new pin but does not rescan with it.
        if (listenerThread == null) {
            listenerThread = new WirelessListenerThread();
            listenerThread.start();
        }
    }

    public void stopScan() {
        scanLeDevice(false);
        if (DevicesServiceUtil.getInstance() != null)
            DevicesServiceUtil.getInstance().setWirelessScaleOnline(
                    false);
        if (listenerThread != null) {
            listenerThread.stopThread();
            listenerThread = null;
        }
    }

    public WirelessScaleUtils() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public long getLastStopTime() {
        return lastStopTime;
    }

    class WirelessListenerThread extends Thread {

        boolean isStop;
        boolean isOnline;
        int count;

        public WirelessListenerThread() {

        }

        public void stopThread() {
            isStop = true;
            interrupt();
        }

        @Override
        public void run() {
            count = 0;
            LogUtils.d(TAG, "开启无线电子秤连接状态监控线程");
            while (!isStop) {
                // 根据最后接收数据的时间判断是否在线，并发送广播
                long currentTime = System.currentTimeMillis();
                // Checks run every 5 seconds. A gap under 1 second means online and a gap over 5
                // seconds means offline; gaps in between keep the previous state, and notices go
                // out only on a change. Example: a record 400 ms before a check turns the scale
                // online, while one 3 seconds before leaves the state alone.
                if (currentTime - lastRecievTime < ONLINE_TIME) {
                    if (!isOnline) {
                        isOnline = true;
                        if (DevicesServiceUtil.getInstance() != null) {
                            DevicesServiceUtil.getInstance().setWirelessScaleOnline(true);
                            DevicesServiceUtil.getInstance().broadcastDeviceOnlien();
                        }
                    }
                } else if (currentTime - lastRecievTime > OUT_TIME) {
                    if (isOnline) {
                        isOnline = false;
                        if (DevicesServiceUtil.getInstance() != null) {
                            DevicesServiceUtil.getInstance().setWirelessScaleOnline(false);
                            DevicesServiceUtil.getInstance().broadcastDeviceOfflien();
                        }
                    }
                }
                try {
                    Thread.sleep(OUT_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            LogUtils.e(TAG, "无线电子秤连接状态监控线程退出");
        }
    }
}
