/*
 * Runs a Bluetooth LE scan on the default adapter with a callback built from the address list, and
 * reports the end of the scan after a timeout measured on a background thread. Starting a scan
 * first unregisters any earlier callback and stops any earlier timer, so only one of each is
 * active; stopping clears both.
 */
package com.daltalia.bleconnect;

import android.bluetooth.BluetoothAdapter;

/**
 *
 * ble扫描工具类
 */
public class BleScanUtil {

	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	private DaltaliaLeScanCallback  mLeScanCallback;//扫描回调

	private IScanDeviceListener mListener;

	private AsynScanThread asynScanThread;
	
	public BleScanUtil(){

	}


	/**
	 * 停止扫描
	 */
	public void stopScanBLeDevice(){
		if(mLeScanCallback!=null)mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mLeScanCallback = null;
		if(asynScanThread!= null){
			asynScanThread.stopThread();
		}
		asynScanThread = null;
	}


	/**
	 * 异步启动扫描设备
	 *
	 * @param addressList 筛选地址例表
	 * @param timeout 持续扫描时间
	 */
	public void asynStartScanBLeDevice(String addressList, int timeout, IScanDeviceListener listener){
		mListener = listener;
		// Unregister the previous callback before replacing it, or it would keep receiving
		// results.
		if(mLeScanCallback!=null)mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mLeScanCallback = new DaltaliaLeScanCallback(null,addressList);
		mLeScanCallback.setIscanDeviceListener(listener);
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		if(asynScanThread!= null){
			asynScanThread.stopThread();
		}
		asynScanThread = new AsynScanThread(timeout);
		asynScanThread.start();
	}

	private class AsynScanThread extends Thread {
		boolean isQuit;
		int ms;
		public AsynScanThread(int ms) {
			this.ms = ms;
		}
		private void stopThread() {
			isQuit = true;
			interrupt();
		}
		@Override
		public void run() {
			int i = 0;
			// Runs ms iterations of at least 1 ms each, so a timeout of 5000 waits five seconds or
			// more.
			while (i++ < this.ms) {
				if (isQuit) {
					return;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The adapter scan keeps running after doEndScan until stopScanBLeDevice is called.
			if (mListener != null && !isQuit) {
				mListener.doEndScan();
			}
		}
	}

}
