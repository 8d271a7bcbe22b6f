/*
 * Describes one scale found in a Bluetooth scan by name, MAC address, signal strength and
 * advertising record as hex text. Only rssi has a setter; the other three values are fixed by the
 * constructor.
 */
package com.android.bt.scale.common.bean;

/**
 * 扫描到的蓝牙秤
 */
public class BluetoothData {
    private String name;
    private String macaddr;
    // 信号强度，扫描时会更新
    private int rssi;
    // 广播数据的十六进制字符串
    private String scanRecord;

    public BluetoothData(String name, String macaddr, int rssi, String scanRecord) {
        this.name = name;
        this.macaddr = macaddr;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return name;
    }

    public String getMacaddr() {
        return macaddr;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getScanRecord() {
        return scanRecord;
    }
}
