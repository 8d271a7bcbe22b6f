/*
 * Holds the state of one scale connection: its id and address, a numeric connection state, an
 * online flag, the BluetoothGatt handle and the two characteristics used for data writes and OTA
 * upgrade writes. It only stores values and does no Bluetooth work itself. Every field stays null,
 * 0 or false until its setter runs.
 */
package com.android.bt.scale.common.bean;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 一个蓝牙秤连接的状态和GATT资源
 */
public class BluetoothInfo {
    private String id;
    private String address;
    /**
     * A plain int whose meaning is decided by whoever calls setConnectionState.
     */
    private int connectionState;
    private boolean online;
    /**
     * Null until setBluetoothGatt is called; this class never opens or closes the handle itself.
     */
    private BluetoothGatt bluetoothGatt;
    // 数据写入特征值
    private BluetoothGattCharacteristic writeCharacter;
    // OTA升级写入特征值
    private BluetoothGattCharacteristic otaWriteCharacter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    public BluetoothGattCharacteristic getWriteCharacter() {
        return writeCharacter;
    }

    public void setWriteCharacter(BluetoothGattCharacteristic writeCharacter) {
        this.writeCharacter = writeCharacter;
    }

    public BluetoothGattCharacteristic getOtaWriteCharacter() {
        return otaWriteCharacter;
    }

    public void setOtaWriteCharacter(BluetoothGattCharacteristic otaWriteCharacter) {
        this.otaWriteCharacter = otaWriteCharacter;
    }
}
