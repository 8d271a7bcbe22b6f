/*
 * Drives one Bluetooth printer with two threads. A connection thread polls the target device: it
 * bonds an unbonded device through reflection, opens an RFCOMM socket once bonded, and reports the
 * online state to DevicesServiceUtil and to the caller's Handler. Once connected, it starts a send
 * thread that drains the byte queue filled by printText and selectCommand and writes each entry to
 * the socket. The socket, the online flag and both thread references are shared, and socket
 * replacement and writes synchronize on this instance. Because starting the sender clears the
 * queue, only data queued after a connection succeeds is printed.
 */
package com.android.bt.scale.servies;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 蓝牙打印机工具类
 */
public class BtPrintfUtils {

	private static final String TAG = "DevicesService";
	private BluetoothAdapter mBluetoothAdapter;
	private Context mContext;
	/** 蓝牙通信UUID */
	private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private String mAddress;
	private String mName;
	private BluetoothSocket bluetoothSocket;
	private Handler mHandler;
	/**
	 * Only the connection thread sets this true, after a socket connects; a failed write, a failed
	 * connect or disconnectPrint clears it, and while it is false the connection thread keeps
	 * trying to connect.
	 */
	private boolean isOnline;
	/** 蓝牙打印机连接线程 */
	private BtPrintConnectThread mBtPrintConnectThread;
	/** 蓝牙打印机发送数据线程 */
	private PrintDataSendThread sendThread;

	/** 链表队列，用来存放待发送的数据 */
	private LinkedBlockingDeque<byte[]> sendDeque = new LinkedBlockingDeque<>();

	/** 蓝牙打印机连接成功 */
	public static final int MSG_PRINT_CONNECT_SUCCEED = 10;
	/** 蓝牙打印机连接失败 */
	public static final int MSG_PRINT_CONNECT_FAIL = 11;

	public BtPrintfUtils(Context context) {
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 开启打印数据发送线程
	 */
	public void startPrintSendThread() {
		// This discards anything queued before this point, such as text offered while the printer
		// was still offline.
		sendDeque.clear();

		// The old sender is stopped first so that exactly one thread drains the queue.
		if (sendThread != null) {
			sendThread.stopThread();
			sendThread = null;
		}

		sendThread = new PrintDataSendThread();
		sendThread.start();
	}

	/**
	 * 停止打印数据发送线程
	 */
	public void stopPrintSendThread() {

		if (sendThread == null) {
			return;
		}
		sendDeque.clear();
		sendThread.stopThread();
		sendThread = null;
	}

	/**
	 * 发送选择数据到打印机
	 * 
	 * @param data 选择数据
	 */
	public void selectCommand(byte[] data) {

		// Null or empty arrays are dropped silently.
		if (data != null && data.length > 0) {
			sendDeque.offer(data);
		}
	}

	/**
	 * 打印字符串
	 * @param text 需要打印的字符串
	 */
	public void printText(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		try {
			// The text is encoded as GBK; if that encoding is unavailable, the text is logged and
			// dropped.
			byte[] bs = text.getBytes("gbk");
			sendDeque.offer(bs);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解绑当前蓝牙打印机
	 */
	public boolean btPrintUnbind() {
		// Without a saved address this returns false and leaves the connection alone.
		String address=(String)SPHelper.get(mContext, "btPrintfAddress", null);
		if (address == null) {
			return false;
		}
		BluetoothDevice print = mBluetoothAdapter.getRemoteDevice(address);
		if (print == null) {
			return false;
		} else {
			try {
				// 通过反射调用隐藏的removeBond方法解除配对
				Class<?> cl = BluetoothDevice.class;
				Class<?>[] par = {};
				Method method = cl.getMethod("removeBond", par);
				Object[] args = {};
				// The bond is only removed when removeBond reports success, and then
				// disConnectPrint also stops both threads and closes the socket.
				boolean result = (Boolean) method.invoke(print, args);
				if (result) {
					disConnectPrint();
					return true;
				} else {
					LogUtils.e(TAG, "\u89e3\u9664\u914d\u5bf9\u65b9\u6cd5\u8c03\u7528\u5931\u8d25\uff01");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

	}

	/**
	 * 开启蓝牙打印机连接程序
	 * 
	 * @param address 蓝牙打印机mac地址
	 * @param name 蓝牙打印机名称
	 * @param handler 接收连接结果的handler
	 */
	public synchronized void connectPrint(String address, String name,
			Handler handler) {
		this.mHandler = handler;
		mAddress = address;
		mName = name;
		if (mAddress == null || mName == null) {
			return;
		}
		// Stopping the previous thread does not abort its blocking connect; its post-connect check
		// closes that socket once bluetoothSocket has been replaced.
		if (mBtPrintConnectThread != null) {
			mBtPrintConnectThread.stopThread();
			mBtPrintConnectThread.interrupt();
			mBtPrintConnectThread = null;
		}
		mBtPrintConnectThread = new BtPrintConnectThread();
		mBtPrintConnectThread.start();
	}

	/**
	 * 停止蓝牙打印机连接程序
	 */
	public synchronized void disConnectPrint() {
		// 停止打印机发送线程
		stopPrintSendThread();

		// The socket is closed before the thread is stopped, so a connect() blocked in the
		// connection thread fails instead of completing.
		if (bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bluetoothSocket = null;
		}

		if (mBtPrintConnectThread != null) {
			mBtPrintConnectThread.stopThread();
			mBtPrintConnectThread.interrupt();
			mBtPrintConnectThread = null;
		}

		isOnline = false;
		if (null != DevicesServiceUtil.getInstance()) {
			DevicesServiceUtil.getInstance().setPrintfOnline(isOnline);
		}
	}

	/**
	 * 发送数据到蓝牙打印机
	 * @param data 需要发送的字节类型数据
	 * @return true发送成功，false发送失败
	 */
	private synchronized boolean sendDataToPrint(byte[] data) {
		// This returns false when there is no socket or stream, and an IOException also marks the
		// printer offline so the next poll reconnects.
		boolean result = false;
		if (bluetoothSocket != null) {
			try {
				OutputStream outputStream = bluetoothSocket.getOutputStream();
				if (outputStream != null) {
					outputStream.write(data);
					outputStream.flush();
					result = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				isOnline = false;
				if (null != DevicesServiceUtil.getInstance()) {
					DevicesServiceUtil.getInstance().setPrintfOnline(isOnline);
				}
			}
		}
		return result;
	}

	/**
	 * 蓝牙打印机连接线程，开启后定时监测打印机是否连接
	 */
	private class BtPrintConnectThread extends Thread {
		private volatile boolean isStart = true;

		// 轮询时间（正常在线）
		private int sleepTime = 10000;

		/**
		 * 停止打印机连接线程
		 */
		public void stopThread() {
			isStart = false;
			// The interrupt wakes Thread.sleep so the loop sees isStart false without waiting up
			// to 10 s.
			interrupt();
		}

		@Override
		public void run() {
			LogUtils.d(TAG, "\u5f00\u542f\u84dd\u7259\u6253\u5370\u673a\u8fde\u63a5\u7ebf\u7a0b\uff01");
			while (isStart) {

				// Connecting is only tried while the adapter is enabled and the printer is
				// offline; otherwise the pass just republishes state and sleeps.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
						&& !isOnline) {
					BluetoothDevice print = mBluetoothAdapter
							.getRemoteDevice(mAddress);

					if (print != null) {
						switch (print.getBondState()) {
						case BluetoothDevice.BOND_NONE:
							sleepTime = 3000;
							try {
								// A failed createBond is only logged, and the next try comes 3 s
								// later.
								BluetoothDevice.class.getMethod("createBond").invoke(print);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case BluetoothDevice.BOND_BONDING:
							// 正在配对
							break;
						case BluetoothDevice.BOND_BONDED:

							sleepTime = 10000;

							try {
								BluetoothSocket socket;
								// The socket is swapped under the lock, but the blocking connect
								// runs on the local copy outside it, so disConnectPrint can take
								// the lock and close the socket meanwhile.
								synchronized (BtPrintfUtils.this) {
									if (!isStart) {
										continue;
									}
								if (bluetoothSocket != null) {
									try {
										bluetoothSocket.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								bluetoothSocket = null;
								bluetoothSocket = print
										.createRfcommSocketToServiceRecord(uuid);
									socket = bluetoothSocket;
								}
								socket.connect();
								synchronized (BtPrintfUtils.this) {
									// A socket that finishes connecting after a stop or a
									// replacement is closed, and continue restarts the loop
									// without sleeping.
									if (!isStart || bluetoothSocket != socket) {
										try {
											socket.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
										continue;
									}
								isOnline = true;
								if (null != DevicesServiceUtil.getInstance()) {
									DevicesServiceUtil.getInstance().setPrintfOnline(isOnline);

								}
								}

								LogUtils.d(TAG, "\u8fde\u63a5\u84dd\u7259\u6253\u5370\u673a\u6210\u529f\uff01");
								// The success message carries the address and name under the keys
								// "address" and "name".
								if (mHandler != null) {
									Message message = new Message();
									Bundle bundle = new Bundle();
									bundle.putString("address", mAddress);
									bundle.putString("name", mName);
									message.what = MSG_PRINT_CONNECT_SUCCEED;
									message.setData(bundle);
									mHandler.sendMessage(message);
								}

								synchronized (BtPrintfUtils.this) {
									if (isStart) {
										// The sender starts only if the thread was not stopped
										// meanwhile; starting it clears any queued data.
										startPrintSendThread();
									}
								}
							} catch (Exception e) {
								// Any failure closes the shared socket, marks the printer offline
								// and posts MSG_PRINT_CONNECT_FAIL, and the retry follows after
								// the 10000 ms sleep.
								e.printStackTrace();
								if (bluetoothSocket != null) {
									try {
										bluetoothSocket.close();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									bluetoothSocket = null;
								}
								isOnline = false;
								if (null != DevicesServiceUtil.getInstance()) {
									DevicesServiceUtil.getInstance().setPrintfOnline(isOnline);
								}
								LogUtils.d(TAG, "\u8fde\u63a5\u84dd\u7259\u6253\u5370\u673a\u5931\u8d25\uff01");

								if (mHandler != null) {
									mHandler.sendEmptyMessage(MSG_PRINT_CONNECT_FAIL);
								}
							}
							break;
						}
					}
				}
				// Every pass republishes the state, and going offline also stops the sender, which
				// empties the queue.
				if (null != DevicesServiceUtil.getInstance()) {
					DevicesServiceUtil.getInstance().setPrintfOnline(isOnline);
					if (isOnline) {
						DevicesServiceUtil.getInstance().broadcastPrintfOnLine(true);
					} else {
						// 停止打印机发送线程
						stopPrintSendThread();
						DevicesServiceUtil.getInstance().broadcastPrintfOnLine(false);
					}
				}
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			LogUtils.d(TAG, "\u9000\u51fa\u84dd\u7259\u6253\u5370\u673a\u8fde\u63a5\u7ebf\u7a0b\uff01");
		}
	}

	/**
	 * 蓝牙打印机发送数据线程
	 */
	private class PrintDataSendThread extends Thread {
		private volatile boolean isStart = true;

		public void stopThread() {
			isStart = false;
			interrupt();
		}

		@Override
		public void run() {
			LogUtils.d(TAG, "\u5f00\u542f\u84dd\u7259\u6253\u5370\u673a-->\u53d1\u9001\u6570\u636e\u7ebf\u7a0b....");
			while (isStart) {
				// When the queue is empty the thread sleeps 1 s, so new data may wait up to a
				// second; between writes it pauses 10 ms.
				if (sendDeque.size() > 0) {
					byte[] data = sendDeque.poll();
					if (data != null && data.length > 0) {

						boolean result = sendDataToPrint(data);
						if (!result) {
							// 发送数据失败后，清空所有的数据
							sendDeque.clear();
							LogUtils.d(TAG, "\u67d0\u4e2a\u6570\u636e\u6253\u5370\u5931\u8d25\uff0c\u6e05\u9664\u6240\u6709\u6253\u5370\u6570\u636e\uff01");
						}

						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
			}
			LogUtils.d(TAG, "\u505c\u6b62\u84dd\u7259\u6253\u5370\u673a-->\u53d1\u9001\u6570\u636e\u7ebf\u7a0b!");
		}
	}

	/**
	 * 清空当前handler信息
	 */
	public void clearHandler() {
		// The connection thread reads mHandler on each result, so nothing is posted after this
		// call.
		mHandler = null;
	}

}
