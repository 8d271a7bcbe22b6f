/*
 * Manages the Bluetooth LE link to one cash-register scale and the command protocol on top of it.
 * A background ScaleConnectThread reads the scale to use from the local database, fetches its
 * secret key over HTTP if needed, derives the encryption key and connects. It then binds and runs
 * the startup queries. Each GATT connection gets a ScalcCallback that records connection state in
 * bluetoothGattMap and passes each notification to doParseReceiverData. That parser writes each
 * reply's RESULT into a volatile field. The sending methods clear that field, write the command,
 * sleep and poll the field, retrying a fixed number of times. A version reply can start an
 * OtaUdateThread, which streams a firmware asset in 16-byte packets through its own handshake.
 */
package com.android.bt.scale.servies;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.android.bt.scale.common.bean.BluetoothInfo;
import com.android.bt.scale.common.utils.LogToFile;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleCmdUtil;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.protocol.NettyProtocolNative;
import com.android.bt.scale.protocol.ProtocolNative;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能收银秤蓝牙操作相关类
 * 
 */
public class BtScaleUtils {
	private static final String TAG = "DevicesService";
	/**
	 * Application id sent inside every bind command built by doConnectScale.
	 */
	private static final String APP_ID = "RC000001";
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private ScaleConnectThread connectThread;
	/**
	 * Created lazily by connectScale or startSaveOrder and set to null again by disConnectScale or
	 * stopSaveOrder. doParseReceiverData hands sales records to it, and the connect thread checks
	 * it before finishing a connection.
	 */
	public OrderSaveUtil mOrderSaveUtil;
	/**
	 * At most one firmware update thread is kept; startOtaUpdate stops the previous one before
	 * starting another.
	 */
	private OtaUdateThread mOtaUdateThread;
	private IShowWieghtListener showWieghtListener;
	/**
	 * Receives MSG_BT_SCALE_INIT_NOW after the version check, and the OTA fail and succeed
	 * messages, each carrying the scale address or elapsed time.
	 */
	private Handler mHandler;

	/**
	 * Per-address connection record (GATT client, write and OTA characteristics, state 0 to 3,
	 * online flag), keyed by the MAC address string used by every method here.
	 */
	private HashMap<String, BluetoothInfo> bluetoothGattMap = new HashMap<String, BluetoothInfo>();

	/**
	 * True between the scale's batch-start and batch-end replies to syncOrderData; while set,
	 * sellData records are buffered in totalOrderList instead of being saved one by one.
	 */
	public volatile boolean isReceiveTotalOrdering = false;
	/**
	 * Reply mailboxes: each sender sets its field to -1 (or null), writes the command, then polls.
	 * The GATT callback thread fills the field from the RESULT of the matching reply, so volatile
	 * is needed for the sender to see it.
	 */
	private volatile int bindResult;
	private volatile int syncTimeResult;
	private volatile String versionResult;
	private volatile String quantity;
	private volatile int init_result;
	private volatile int ota_result;
	private volatile int sendConfigAdRet;
	private volatile int sendMacRet;
	private volatile int sendWifiRet;
	private volatile int sendSyncCustomInfoRet;
	private volatile int sendEmployeeLoginRet;
	private volatile int sendConfigPrintRet;
	private volatile int sendLabelPrintRet;
	private volatile int sendTagPrintRet;
	private volatile int sendDeleteGoodRet;
	private volatile int sendGoTabRet;
	private volatile int sendGoZeroRet;
	/**
	 * Buffer for one batch of sellData JSON strings; it is cleared when a batch starts and handed
	 * to mOrderSaveUtil when the batch ends.
	 */
	private List<String> totalOrderList = new ArrayList<String>();

	/**
	 * Write-completion flags set by onCharacteristicWrite, for the normal and the OTA
	 * characteristic. sendGoodDataToScale and the OTA packet loop clear them before each write and
	 * wait on them.
	 */
	private boolean sendOk;
	private boolean otaSendOk;
	/**
	 * When false, a batch start does not open the sync-order screen; buffering still happens.
	 */
	public boolean isShowSyncDailog = true;

	/**
	 * Set from the upWeight reply; only upWeight reads it, to stop retrying early.
	 */
	private volatile int upweithResult = 0;

	/**
	 * getDefaultAdapter returns null on hardware without Bluetooth, which is why the write,
	 * connect and close paths check mBluetoothAdapter first.
	 */
	public BtScaleUtils(Context context, Handler mHandler) {
		this.mContext = context;
		this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.mHandler = mHandler;
	}

	/**
	 * Passing null stops weight forwarding; the wightData case copies the field to a local before
	 * the null check so a concurrent clear cannot slip in between.
	 */
	public void setShowWieghtListener(IShowWieghtListener showWieghtListener) {
		this.showWieghtListener = showWieghtListener;
	}

	/**
	 * Receives the decoded weight reply as the same JSON text the parser received, not a parsed
	 * object.
	 */
	public static interface IShowWieghtListener {
		public void doShowWieght(String json);
	}

	/**
	 * Runs on the GATT callback thread for each notification. It decodes the raw bytes into JSON
	 * through ProtocolNative, sends back an acknowledgement when one is requested, and dispatches
	 * on CMD. Most cases only store RESULT in the mailbox field that a waiting sender polls.
	 * Batch, sales, weight, version and battery replies trigger further work. A JSONException from
	 * a missing key is caught and drops that one message.
	 */
	private void doParseReceiverData(String address, BluetoothGattCharacteristic characteristic) {
		byte[] receiverData = characteristic.getValue();

		LogToFile.d(TAG, "ble蓝牙收到数据 = " + ScaleUtil.bytesToHexString(receiverData));
		if (receiverData != null && receiverData.length > 0) {
			String json = ProtocolNative.parseScaleCmd(receiverData);
			LogToFile.d(TAG, "ble蓝牙数据 --> json = " + json);
			try {

				// The native parser signals failure with the literal "parseCmdError", so that
				// string and an empty result are both treated as no message.
				if (!ScaleUtil.isStringEmpty(json) && !json.equals("parseCmdError")) {
					JSONObject obj = new JSONObject(json);
					String isAck = obj.getString("isAck");

					// A non-"0" isAck value is written back unchanged with packaging turned off,
					// so it must already be the hex string of the reply frame.
					if (!isAck.equals("0")) {
						sendDataToScale(address, isAck, false);
					}

					// Unknown commands fall through to default and are broadcast as-is; adding a
					// command here means also adding the field its sender polls.
					switch (obj.getString("CMD")) {
					case "sendMac":
						sendMacRet = obj.getInt("RESULT");
						break;
					case "configwifi":
						sendWifiRet = obj.getInt("RESULT");
						break;
					case "sendCustom":
						sendSyncCustomInfoRet = obj.getInt("RESULT");
						break;
					case "bind":
						bindResult = obj.getInt("RESULT");

						break;

					case "syncTime":
						syncTimeResult = obj.getInt("RESULT");
						break;

					case "getBtVersion":
						// Setting versionResult ends getScaleBtVersion's wait. The DB update runs
						// on its own thread, and the version check may start an OTA or post the
						// init message.
						versionResult = obj.getString("RESULT");

						updateScaleVersion(address, versionResult);
						doCheckBtVersion(address, versionResult.replace("SDI_BLE_V", ""));
						break;
					// Storing quantity ends getScaleBatteryStatus's wait; the full JSON is then
					// broadcast to other listeners.
					case "getBatteryStatus":
						quantity = obj.getString("RESULT");
						Integer.parseInt(obj.getString("info"));

						if (DevicesServiceUtil.getInstance() != null) {
							DevicesServiceUtil.getInstance().broadcastOtherData(json);
						}
						break;
					case "init":
						init_result = obj.getInt("RESULT");
						break;
					case "otaResult":
						ota_result = obj.getInt("RESULT");
						break;
					case "syncOrderData":
						int resultOrder = obj.getInt("RESULT");
						// Result code 0x3a starts a batch and 0x35 ends it; any other code leaves
						// the batch state untouched.
						if (resultOrder == 0x3a) {
							if (isShowSyncDailog && DevicesServiceUtil.getInstance() != null) {
								DevicesServiceUtil.getInstance().startSyncOrderActivity();
							}
							isReceiveTotalOrdering = true;
							totalOrderList.clear();

						} else if (resultOrder == 0x35) {
							// The whole buffered list goes to mOrderSaveUtil in one call;
							// mOrderSaveUtil must be non-null here, which connectScale or
							// startSaveOrder guarantees.
							isReceiveTotalOrdering = false;

							mOrderSaveUtil.savaOrder(totalOrderList);
						}
						break;
					case "sellData":

						// Only records with RESULT "1" are kept; others are dropped without
						// saving.
						String haveNext = obj.getString("RESULT");
						if (haveNext.equals("1")) {
							if (isReceiveTotalOrdering) {
								totalOrderList.add(json);
							} else {
								mOrderSaveUtil.savaOrder(json);
							}
						}
						break;
					case "wightData": {
						// EasyActivity clears the listener while it is paused.
						IShowWieghtListener listener = showWieghtListener;
						if (listener != null)
							listener.doShowWieght(json);
						break;
					}
					case "upWeight":
						upweithResult = obj.getInt("RESULT");
						break;
					case "configAd":
						sendConfigAdRet = obj.getInt("RESULT");
						break;
					case "sendPrint":
						sendConfigPrintRet = obj.getInt("RESULT");
						break;
					case "sendLabelPrint":
						sendLabelPrintRet = obj.getInt("RESULT");
						break;
					case "sendTagPrint":
						sendTagPrintRet = obj.getInt("RESULT");
						break;
					case "emmLogin":
						sendEmployeeLoginRet = obj.getInt("RESULT");
						break;
					case "delGood":
						sendDeleteGoodRet = obj.getInt("RESULT");
						break;
					case "goTab":
						sendGoTabRet = obj.getInt("RESULT");
						break;
					case "goZero":
						sendGoZeroRet = obj.getInt("RESULT");
						break;

					// Also reached by replies whose CMD has no field here, so those are still
					// forwarded to the service.
					default:
						if (DevicesServiceUtil.getInstance() != null) {
							DevicesServiceUtil.getInstance().broadcastOtherData(json);
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 连接电子秤
	 */
	public synchronized void connectScale() {
		// 如果没有启动sql备份，则启动sql备份
		if (mOrderSaveUtil == null) {

			mOrderSaveUtil = new OrderSaveUtil(mContext);
			mOrderSaveUtil.startSaveOrderThread();
		}
		// 启动蓝牙连接外设线程
		if (connectThread == null) {
			// Only one connection thread is started; calling connectScale again while it runs does
			// nothing.
			connectThread = new ScaleConnectThread();
			connectThread.start();
		}

	}

	/**
	 * 不连接电子秤
	 */
	public synchronized void disConnectScale() {

		// 通知蓝牙模块断开连接
		disconnectAll();
		// 关闭
		closeAll();
		// 停止蓝牙连接监控线程
		if (connectThread != null) {
			// Disconnect is requested before close so each GATT client is asked to drop the link
			// before it is released. The thread is then interrupted so it leaves its 5-second
			// sleep at once.
			connectThread.stopThread();
		}
		connectThread = null;
		// close sql备份线程
		if (mOrderSaveUtil != null) {
			mOrderSaveUtil.stopSaveOrderThread();
		}

		mOrderSaveUtil = null;
		// Reports the scale offline to the service with no address, since every connection has
		// just been closed.
		if (DevicesServiceUtil.getInstance() != null) {
			DevicesServiceUtil.getInstance().setScaleOnline(false, null);
		}

	}

	/**
	 * Starts only the order-saving thread, so orders can be saved without starting the connection
	 * thread.
	 */
	public synchronized void startSaveOrder() {
		// 如果没有启动sql备份，则启动sql备份
		if (mOrderSaveUtil == null) {
			mOrderSaveUtil = new OrderSaveUtil(mContext);
			mOrderSaveUtil.startSaveOrderThread();
		}
	}

	/**
	 * Setting the field to null lets a later startSaveOrder or connectScale build a fresh saver.
	 */
	public synchronized void stopSaveOrder() {
		// close sql备份线程
		if (mOrderSaveUtil != null) {
			mOrderSaveUtil.stopSaveOrderThread();
		}
		mOrderSaveUtil = null;
	}

	/**
	 * 发送指令到电子秤
	 * 
	 * @param address
	 * @param cmdStr
	 * @return
	 */
	public synchronized boolean sendDataToScale(String address, String cmdStr, boolean isNeedPackage) {

		// Empty or null input is rejected before packaging or writing. This method is synchronized
		// with the other synchronized members, so writes are serialized with connectScale,
		// disConnectScale and sendGoodDataToScale.
		if (ScaleUtil.isStringEmpty(cmdStr)) {
			LogToFile.e(TAG, "蓝牙指令错误 cmdStr = " + cmdStr);
			return false;
		}
		String cmd = cmdStr;

		// When packaging is requested, the JSON text is turned into a hex frame by ProtocolNative;
		// failure comes back as the literal "packageCmdError". Acknowledgements skip this step
		// because they are already frames.
		if (isNeedPackage) {
			cmd = ProtocolNative.packageScaleCmd(cmdStr);

			if (ScaleUtil.isStringEmpty(cmd) || cmd.equals("packageCmdError")) {
				LogToFile.e(TAG, "蓝牙指令错误 cmdStr = " + cmdStr + " :  cmd = " + cmd);
				return false;
			}
		}

		// Returns whether the GATT write was queued, not whether the scale answered; callers that
		// need an answer poll their reply field.
		boolean result = wirteData(address, ScaleUtil.hexStringToBytes(cmd));
		LogToFile.d(TAG, "send data = " + cmd + " : " + result);
		return result;
	}

	/**
	 * @return
	 * 
	 *         发送商品数据时，数据过长，需分包发送
	 * @param json
	 *            商品数据（十六进制字符串）
	 */
	public synchronized boolean sendGoodDataToScale(String address, String json) {
		if (ScaleUtil.isStringEmpty(json)) {
			return false;
		}
		// Splits the hex text into 40-character pieces, which is 20 bytes each once decoded. For
		// example, 100 characters gives 100 % 40 = 20, so three pieces: [0,40), [40,80) and
		// [80,100).
		int packageCount = 0;
		if (json.length() % 40 == 0) {
			packageCount = json.length() / 40;
		} else {
			packageCount = json.length() / 40 + 1;
		}


		for (int i = 0; i < packageCount; i++) {
			String data = "";
			if (i == packageCount - 1) {
				data = json.substring(i * 40);
			} else {
				data = json.substring(i * 40, (i + 1) * 40);
			}

			// The write happens inside the log message expression, so the log call cannot be
			// removed without also removing the send.
			sendOk = false;
			LogToFile.d(TAG,
					"send good data more than 20 byte :" + data + " : " + wirteData(address, ScaleUtil.hexStringToBytes(data)));

			// Waits up to about 100 × 2 ms for onCharacteristicWrite on the normal write
			// characteristic, then moves on to the next piece whether or not the flag was set.
			int timeOut = 100;
			while (!sendOk && (timeOut-- > 0)) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}

		}

		// Returns true for any non-empty input, whatever the write results were.
		return true;
	}

	/**
	 * Same as wirteData but targets the OTA characteristic found during service discovery; it
	 * returns false until discovery has filled it in.
	 */
	private boolean otaWirteData(String address, byte[] info) {
		BluetoothInfo bluetoothInfo = bluetoothGattMap.get(address);
		if (mBluetoothAdapter == null || bluetoothInfo == null || info == null || bluetoothInfo.getBluetoothGatt() == null
				|| bluetoothInfo.getOtaWriteCharacter() == null) {
			return false;
		}
		bluetoothInfo.getOtaWriteCharacter().setValue(info);
		return bluetoothInfo.getBluetoothGatt().writeCharacteristic(bluetoothInfo.getOtaWriteCharacter());
	}

	/**
	 * 蓝牙写数据
	 * 
	 * @param info
	 *            转换成二进制的数据
	 * @return 是否写入成功
	 */
	private boolean wirteData(String address, byte[] info) {
		// Fails when the address has no record, the GATT client was closed, or discovery has not
		// yet set the write characteristic. The value is set on the shared characteristic object
		// just before writeCharacteristic.
		BluetoothInfo bluetoothInfo = bluetoothGattMap.get(address);
		if (mBluetoothAdapter == null || bluetoothInfo == null || info == null || bluetoothInfo.getBluetoothGatt() == null
				|| bluetoothInfo.getWriteCharacter() == null) {
			return false;
		}
		bluetoothInfo.getWriteCharacter().setValue(info);
		return bluetoothInfo.getBluetoothGatt().writeCharacteristic(bluetoothInfo.getWriteCharacter());
	}

	/**
	 * 连接设备
	 * 
	 * @param address
	 *            设备地址
	 * @return 是否连接成功
	 */
	public boolean connect(final String address) {
		// Returns true when a connection attempt was started; the outcome arrives later through
		// ScalcCallback, which advances the state to 2 and then 3.
		if (mBluetoothAdapter == null || address == null) {
			LogToFile.e(TAG, "connect : BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// The record is created even if the connection attempt below fails, so the callbacks and
		// doConnectScale can find it by address.
		BluetoothInfo bluetoothInfo = bluetoothGattMap.get(address);

		if (bluetoothInfo == null) {
			bluetoothInfo = new BluetoothInfo();
			bluetoothInfo.setId(address);
			bluetoothGattMap.put(address, bluetoothInfo);
		}

		// Previously connected device. Try to reconnect.
		if (bluetoothInfo.getAddress() != null && address.equals(bluetoothInfo.getAddress())
				&& bluetoothInfo.getBluetoothGatt() != null) {
			LogToFile.d(TAG, "connect : Trying to use an existing mBluetoothGatt for connection.");
			// Reuses the existing client only while one is stored; close() nulls it, so after a
			// close the code below always builds a new client.
			if (bluetoothInfo.getBluetoothGatt().connect()) {
				// 连接状态：0断开，1连接中，2已连接，3已发现服务
				bluetoothInfo.setConnectionState(1);
				return true;
			} else {
				return false;
			}
		}

		// getRemoteDevice throws IllegalArgumentException for a malformed address rather than
		// returning null.
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			LogToFile.e(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.
		final BluetoothGatt bluetoothGatt = device.connectGatt(mContext, false, new ScalcCallback(address));
		if (bluetoothGatt == null) {
			return false;
		}

		LogToFile.d(TAG, "create a new connection for " + address);

		// The callback was created with the same address, so its events update this record.
		bluetoothInfo.setAddress(address);
		bluetoothInfo.setBluetoothGatt(bluetoothGatt);
		bluetoothInfo.setConnectionState(1);

		return true;
	}

	/**
	 * 断开连接
	 * 
	 * @param address
	 */
	public void disconnect(final String address) {
		// Only asks the stack to drop the link; the record and client are kept until close().
		if (mBluetoothAdapter == null || bluetoothGattMap.get(address) == null || bluetoothGattMap.get(address).getBluetoothGatt() == null) {

			return;
		}

		bluetoothGattMap.get(address).getBluetoothGatt().disconnect();
	}

	/**
	 * 后关闭
	 * 
	 * @param address
	 */
	public void close(String address) {
		// Releases the GATT client and resets the record to offline, state 0, no client; the map
		// entry itself stays.
		if (mBluetoothAdapter == null || bluetoothGattMap.get(address) == null || bluetoothGattMap.get(address).getBluetoothGatt() == null) {
			return;
		}

		bluetoothGattMap.get(address).getBluetoothGatt().close();

		// Clearing the client here makes the next connect() call create a fresh GATT connection.
		bluetoothGattMap.get(address).setOnline(false);
		bluetoothGattMap.get(address).setBluetoothGatt(null);
		bluetoothGattMap.get(address).setConnectionState(0);

	}

	/**
	 * 断开连接所有
	 */
	public void disconnectAll() {
		// Each stored address is disconnected, including ones that are already closed, which the
		// null check in disconnect skips.
		for (String id : bluetoothGattMap.keySet()) {
			disconnect(id);
		}
	}

	/**
	 * 关闭所有
	 */
	public void closeAll() {

		for (String id : bluetoothGattMap.keySet()) {
			close(id);
		}
	}

	/**
	 * 清空所有
	 */
	public void clearAll() {
		// Unlike closeAll, this also removes every record, so characteristics and state must be
		// rediscovered on the next connect.
		disconnectAll();
		closeAll();
		bluetoothGattMap.clear();

	}

	/**
	 * 去连接蓝牙设备
	 * 
	 * @param address
	 * @return 0:成功，-1：连接或绑定失败，其他为电子秤返回的绑定结果
	 */
	public int doConnectScale(String address, int locale) {
		// Waits for the link set up by connect() to reach state 3, then binds. Returns -1 if there
		// is no record, the link dropped, the wait timed out or bind got no reply. Otherwise it
		// returns the scale's bind result, with 0 for success.
		BluetoothInfo bluetoothInfo = bluetoothGattMap.get(address);
		if (bluetoothInfo == null) {
			return -1;
		}

		// Up to 50 polls of 100 ms, about 5 seconds. After 50 failed checks i is 0, the next check
		// decrements it to -1 and breaks, so i < 0 below means timeout.
		int i = 50;
		LogToFile.d(TAG, "connecting...... address = " + address + " appid = " + APP_ID + " flag = " + locale);
		// 等待服务发现完成（状态3）
		while (bluetoothInfo.getConnectionState() != 3) {

			if ((i--) <= 0) {
				break;
			}

			// State 0 means the callback saw a disconnect or a failed discovery, so the attempt is
			// abandoned and the client released at once.
			if (bluetoothInfo.getConnectionState() == 0) {
				disconnect(bluetoothInfo.getId());
				close(bluetoothInfo.getId());
				LogToFile.d(TAG, "结束获取状态 State = " + bluetoothInfo.getConnectionState());
				return -1;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		// Reaching state 3 exits through the while condition with i still at 0 or more, so only
		// the timeout path lands here.
		if (i < 0) {
			disconnect(bluetoothInfo.getId());
			close(bluetoothInfo.getId());

			LogToFile.d(TAG, "蓝牙连接失败 State = " + bluetoothInfo.getConnectionState());

			return -1;
		} else {
			LogToFile.d(TAG, "蓝牙连接成功 State = " + bluetoothInfo.getConnectionState());
		}
		// Up to five bind commands, each followed by a 400 ms wait. A reply stops the loop before
		// j is decremented, so j < 0 only after the fifth try has no answer.
		int j = 4;
		bindResult = -1;
		while (true) {

			sendDataToScale(address, ScaleCmdUtil.packageBindJsonCmd(APP_ID, locale), true);

			try {
				Thread.sleep(400l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (bindResult != -1 || (j--) <= 0) {
				break;
			}
		}

		if (j < 0) {
			return -1;
		}

		// Any nonzero bind code from the scale is passed through unchanged for the caller to
		// interpret.
		if (bindResult != 0) {
			return bindResult;
		}

		return 0;
	}

	/**
	 * 智能收银秤同步时间
	 * 
	 * @return
	 */
	public boolean syncTime(String address) {

		// Trace with i = 2: with no reply the checks decrement i to 1, 0 and then -1, so three
		// sends about 400 ms apart. A reply at any point exits with i at 0 or more and returns
		// true.
		syncTimeResult = -1;

		long time = System.currentTimeMillis();
		int i = 2;
		while (true) {
			sendDataToScale(address, ScaleCmdUtil.packageSyncTimeJsonCmd(time), true);
			try {
				Thread.sleep(400l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (syncTimeResult != -1 || (i--) <= 0) {
				break;
			}
		}

		if (i < 0) {
			LogToFile.e(TAG, "智能收银秤同步时间失败！");
			return false;
		}

		return true;
	}

	/**
	 * 同步Mac地址
	 * 
	 * @return
	 */
	public boolean syncMacAddress(String address) {
		// Sends the scale's MAC address as ASCII-converted text followed by its checksum, split
		// into 22-character pieces. Each piece must be answered with RESULT 1 within three tries.
		sendMacRet = -1;
		// 计算校验

		String num = NettyProtocolNative.getCheckSum(ScaleUtil.stringToAscii(address.toUpperCase()));

		String src = ScaleUtil.stringToAscii(address.toUpperCase()) + num;

		int counts;

		// Round-up division: a 50-character src gives 50 / 22 = 2 remainder 6, so three pieces
		// [0,22), [22,44) and [44,50).
		if (src.length() % 22 != 0) {
			counts = (src.length() / 22) + 1;
		} else {
			counts = src.length() / 22;
		}

		for (int i = 0; i < counts; i++) {
			String json = "";
			if (src.length() >= (i + 1) * 22) {
				json = src.substring(i * 22, (i + 1) * 22);
			} else {
				json = src.substring(i * 22);
			}
			// Each piece carries the total count and its 1-based index. A piece that fails to
			// package is skipped and counts as neither success nor failure.
			String cmd = ScaleCmdUtil.packageSendMacCmd(json, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			// Reset before each piece so an answer to the previous piece cannot count for this
			// one.
			sendMacRet = -1;
			int j = 2;
			while (true) {
				// As in sendGoodDataToScale, the write is performed inside the log expression.
				LogToFile.d(TAG, "配置mac地址 data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				// Only RESULT 1 counts as success here, unlike the != -1 tests of the
				// single-command methods. With j = 2 there are three writes 500 ms apart, and j
				// ends at -1 when none is answered.
				if (sendMacRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 发送去皮指令
	 * 
	 * @param address
	 * @param weight
	 * @return
	 */
	public boolean sendGoTabCmd(String address, String weight) {
		// Same piece-and-retry scheme as syncMacAddress, applied to the weight text with the tare
		// command. An empty string gives zero pieces and returns true without sending.
		sendGoTabRet = -1;
		int counts;

		if (weight.length() % 22 != 0) {
			counts = (weight.length() / 22) + 1;
		} else {
			counts = weight.length() / 22;
		}

		for (int i = 0; i < counts; i++) {
			String json = "";
			if (weight.length() >= (i + 1) * 22) {
				json = weight.substring(i * 22, (i + 1) * 22);
			} else {
				json = weight.substring(i * 22);
			}
			String cmd = ScaleCmdUtil.packageGoTabCmd(json, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendGoTabRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "去皮 data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (sendGoTabRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}

		return true;

	}

	/**
	 * 发送置零指令
	 * 
	 * @param address
	 * @param weight
	 * @return
	 */
	public boolean sendGoZeroCmd(String address, String weight) {
		// Same scheme as sendGoTabCmd, using the zero command builder and the goZero reply field.
		sendGoZeroRet = -1;
		int counts;

		if (weight.length() % 22 != 0) {
			counts = (weight.length() / 22) + 1;
		} else {
			counts = weight.length() / 22;
		}

		for (int i = 0; i < counts; i++) {
			String json = "";
			if (weight.length() >= (i + 1) * 22) {
				json = weight.substring(i * 22, (i + 1) * 22);
			} else {
				json = weight.substring(i * 22);
			}
			String cmd = ScaleCmdUtil.packageGoZeroCmd(json, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendGoZeroRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "置零 data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (sendGoZeroRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}

		return true;

	}

	/**
	 * 配置wifi
	 */
	public boolean sendConfigWifiCmd(String address, String wifiJson) {
		// Sends the wifi JSON in 22-character pieces with the configwifi command; each piece needs
		// RESULT 1 within three 500 ms tries.
		sendWifiRet = -1;

		int counts;

		if (wifiJson.length() % 22 != 0) {
			counts = (wifiJson.length() / 22) + 1;
		} else {
			counts = wifiJson.length() / 22;
		}

		for (int i = 0; i < counts; i++) {
			String json = "";
			if (wifiJson.length() >= (i + 1) * 22) {
				json = wifiJson.substring(i * 22, (i + 1) * 22);
			} else {
				json = wifiJson.substring(i * 22);
			}
			String cmd = ScaleCmdUtil.packageConfigWifiCmd(json, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendWifiRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "配置wifi data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (sendWifiRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}

		return true;

	}

	/**
	 * 员工登录
	 */
	public boolean sendEmployeeLoginCmd(String address, String loginJson) {
		// Same scheme for the employee login JSON, answered through the emmLogin reply.
		sendEmployeeLoginRet = -1;

		int counts;

		if (loginJson.length() % 22 != 0) {
			counts = (loginJson.length() / 22) + 1;
		} else {
			counts = loginJson.length() / 22;
		}

		for (int i = 0; i < counts; i++) {
			String json = "";
			if (loginJson.length() >= (i + 1) * 22) {
				json = loginJson.substring(i * 22, (i + 1) * 22);
			} else {
				json = loginJson.substring(i * 22);
			}
			String cmd = ScaleCmdUtil.packageEmployeeLoginCmd(json, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendEmployeeLoginRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "员工登录 data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (sendEmployeeLoginRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 配置文字广告
	 */
	public boolean sendConfigAdCmd(String address, String json) {
		// Same scheme for the advertisement text, answered through the configAd reply.
		sendConfigAdRet = -1;

		int counts;

		if (json.length() % 22 != 0) {
			counts = (json.length() / 22) + 1;
		} else {
			counts = json.length() / 22;
		}

		for (int i = 0; i < counts; i++) {
			String data = "";
			if (json.length() >= (i + 1) * 22) {
				data = json.substring(i * 22, (i + 1) * 22);
			} else {
				data = json.substring(i * 22);
			}
			String cmd = ScaleCmdUtil.packageConfigAdCmd(data, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendConfigAdRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "配置文字广告 data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (sendConfigAdRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 发送客户信息
	 */
	public boolean sendSyncCustomInfoCmd(String address, String json) {
		// Same scheme for the customer info JSON, answered through the sendCustom reply.
		sendSyncCustomInfoRet = -1;

		int counts;

		if (json.length() % 22 != 0) {
			counts = (json.length() / 22) + 1;
		} else {
			counts = json.length() / 22;
		}

		for (int i = 0; i < counts; i++) {
			String data = "";
			if (json.length() >= (i + 1) * 22) {
				data = json.substring(i * 22, (i + 1) * 22);
			} else {
				data = json.substring(i * 22);
			}
			String cmd = ScaleCmdUtil.packageCustomInfoCmd(data, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendSyncCustomInfoRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "发送客户信息 data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (sendSyncCustomInfoRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 配置打印机格式(小票)
	 */
	public boolean sendConfigPrintCmd(String address, String json, Handler handler) {
		// Same scheme for the receipt print layout, and it also posts progress to the given
		// handler before each piece.
		sendConfigPrintRet = -1;

		int counts;

		if (json.length() % 22 != 0) {
			counts = (json.length() / 22) + 1;
		} else {
			counts = json.length() / 22;
		}

		for (int i = 0; i < counts; i++) {

			// Progress message: what is 2105, arg1 is the total piece count and arg2 the 1-based
			// piece index. It is posted even for a piece that then fails to package.
			Message msg = new Message();
			msg.what = 2105;
			msg.arg1 = counts;
			msg.arg2 = i + 1;
			handler.sendMessage(msg);

			String data = "";
			if (json.length() >= (i + 1) * 22) {
				data = json.substring(i * 22, (i + 1) * 22);
			} else {
				data = json.substring(i * 22);
			}
			String cmd = ScaleCmdUtil.packageConfigPrintCmd(data, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendConfigPrintRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "配置打印机格式 data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (sendConfigPrintRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 配置打印机格式(标签)
	 */
	public boolean sendLabelPrintCmd(String address, String json, Handler handler) {
		// Label layout version of the scheme; progress messages use what 34 with the same arg1 and
		// arg2 meaning.
		sendLabelPrintRet = -1;

		int counts;

		if (json.length() % 22 != 0) {
			counts = (json.length() / 22) + 1;
		} else {
			counts = json.length() / 22;
		}

		for (int i = 0; i < counts; i++) {

			Message msg = new Message();
			msg.what = 34;
			msg.arg1 = counts;
			msg.arg2 = i + 1;
			handler.sendMessage(msg);

			String data = "";
			if (json.length() >= (i + 1) * 22) {
				data = json.substring(i * 22, (i + 1) * 22);
			} else {
				data = json.substring(i * 22);
			}
			String cmd = ScaleCmdUtil.packageLabelPrintCmd(data, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendLabelPrintRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "配置标签格式 data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (sendLabelPrintRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 配置静态标签格式: as sendLabelPrintCmd, in chunks of 22 with the tag command
	 */
	public boolean sendTagPrintCmd(String address, String json, Handler handler) {
		// (length + 21) / 22 is the same round-up: 50 characters gives 71 / 22 = 3 pieces, and 44
		// gives 65 / 22 = 2. An empty string gives 0 pieces and returns true.
		int counts = (json.length() + 21) / 22;
		for (int i = 0; i < counts; i++) {
			Message msg = new Message();
			msg.what = 34;
			msg.arg1 = counts;
			msg.arg2 = i + 1;
			handler.sendMessage(msg);

			// Math.min clips the last piece at the end of the text, replacing the two-branch
			// substring of the other senders.
			String data = json.substring(i * 22, Math.min(json.length(), (i + 1) * 22));
			String cmd = ProtocolNative.packagePassOnScaleCmd(ScaleCmdUtil.packageTagConfigPrintCmd(data, counts, i + 1));
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendTagPrintRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "配置静态标签格式 :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (sendTagPrintRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 删除商品
	 */
	public boolean sendDeleteGoodCmd(String address, String json) {
		// Same scheme for the goods-to-delete JSON, answered through the delGood reply.
		sendDeleteGoodRet = -1;

		int counts;

		if (json.length() % 22 != 0) {
			counts = (json.length() / 22) + 1;
		} else {
			counts = json.length() / 22;
		}

		for (int i = 0; i < counts; i++) {
			String data = "";
			if (json.length() >= (i + 1) * 22) {
				data = json.substring(i * 22, (i + 1) * 22);
			} else {
				data = json.substring(i * 22);
			}
			String cmd = ScaleCmdUtil.packageDeleteGoodCmd(data, counts, i + 1);

			cmd = ProtocolNative.packagePassOnScaleCmd(cmd);
			if (cmd.equals("packageCmdError")) {
				continue;
			}

			sendDeleteGoodRet = -1;
			int j = 2;
			while (true) {
				LogToFile.d(TAG, "删除商品 data more than 20 byte :" + cmd + " : " + wirteData(address, ScaleUtil.hexStringToBytes(cmd)));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				if (sendDeleteGoodRet != 1 && (j--) > 0) {
					continue;
				}
				break;
			}

			if (j < 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 通知蓝牙收银秤模块初始化完成
	 * 
	 * @param address
	 * @return 是否收到电子秤的应答
	 */
	public boolean initComplete(final String address) {
		// Tells the scale that startup is finished. With i = 3 there are up to four sends 400 ms
		// apart; any reply that sets init_result counts as success.
		init_result = -1;
		int i = 3;

		while (true) {
			sendDataToScale(address, "{\"CMD\":\"init\"}", true);
			try {
				Thread.sleep(400l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (init_result != -1 || (i--) <= 0) {
				break;
			}
		}

		if (i < 0) {
			LogToFile.e(TAG, "通知蓝牙模块初始化完成失败！");
			return false;
		}

		return true;
	}

	/**
	 * 智能收银秤查询电池电量以及其他状态
	 */
	public boolean getScaleBatteryStatus(String address) {
		// Any battery reply ends the wait because quantity is compared with null, not with a
		// value; three sends 400 ms apart at most.
		quantity = null;

		int i = 2;
		while (true) {
			sendDataToScale(address, "{\"CMD\":\"getBatteryStatus\"}", true);
			try {
				Thread.sleep(400l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (quantity != null || (i--) <= 0) {
				break;
			}
		}

		if (i < 0) {
			LogToFile.e(TAG, "智能收银秤查询电池电量以及其他状态失败！");
			return false;
		}

		return true;
	}

	/**
	 * 智能收银秤查询蓝牙模块软件版本
	 * 
	 * @return
	 */
	public boolean getScaleBtVersion(String address) {
		// Uses a longer 1.5 s wait per try, up to 4.5 s in all. The reply also triggers the
		// database update and the firmware version check in doParseReceiverData.
		versionResult = null;

		int i = 2;
		while (true) {
			sendDataToScale(address, "{\"CMD\":\"getBtVersion\"}", true);
			try {
				Thread.sleep(1500l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (versionResult != null || (i--) <= 0) {
				break;
			}
		}

		if (i < 0) {
			LogToFile.e(TAG, "智能收银秤查询蓝牙模块软件版本失败！");
			return false;
		}

		return true;
	}

	/**
	 * Compares the scale's version with the first asset whose name starts with SDI_BLE_OTA_V and
	 * has more than five characters after the prefix. It starts an OTA when the asset is newer;
	 * otherwise it posts MSG_BT_SCALE_INIT_NOW so startup can continue.
	 */
	private void doCheckBtVersion(String address, String version) {
		AssetManager assetManager = mContext.getAssets();
		try {
			String[] list = assetManager.list("");

			if (list.length > 0) {
				for (String filename : list) {
					if (filename.startsWith("SDI_BLE_OTA_V")) {
						LogToFile.d(TAG, "filename = " + filename);

						String binVersion = filename.replace("SDI_BLE_OTA_V", "");
						if (binVersion.length() > 5) {
							// String comparison on the first five characters: an asset named
							// SDI_BLE_OTA_V1.0.3.bin yields "1.0.3", and a scale reporting "1.0.2"
							// compares lower, so the update starts.
							if (binVersion.substring(0, 5).compareTo(version) > 0) {
								startOtaUpdate(address, filename);
							} else {
								LogToFile.e(TAG, "当前为最新版本不需要升级");
								Message msg = new Message();
								msg.what = DevicesServiceUtil.MSG_BT_SCALE_INIT_NOW;
								msg.obj = address;
								mHandler.sendMessage(msg);
							}
							// Returns after the first usable asset, so later matching assets are
							// never considered.
							return;
						}
					}
				}
			}

			LogToFile.e(TAG, "没有找到用来做OTA升级的bin文件");

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached when no usable asset exists or the asset list cannot be read; startup continues
		// without an update.
		Message msg = new Message();
		msg.what = DevicesServiceUtil.MSG_BT_SCALE_INIT_NOW;
		msg.obj = address;
		mHandler.sendMessage(msg);
	}

	/**
	 * 电秤上传重量
	 */
	public void upWeight(final String address, final int flag) {

		// Sends the upload-weight command with the given flag up to three times, 500 ms apart,
		// stopping at the first reply. The outcome is not returned.
		upweithResult = -1;
		int times = 2;
		while (true) {
			sendDataToScale(address, ScaleCmdUtil.packageUpWeightJsonCmd(flag), true);
			try {
				Thread.sleep(500l);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (upweithResult != -1 || times-- <= 0) {
				break;
			}
		}
	}

	/**
	 * 更新本地数据库
	 * 
	 * @param address
	 * @param version
	 */
	private void updateScaleVersion(final String address, final String version) {

		// Runs on a new thread because it is called from the GATT callback thread and does
		// database work. The version is written only when no stored version exists or the stored
		// one differs.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();

					OrmliteDevices ormliteDevices = devicesDao.queryDevicesById(address);

					if (ormliteDevices == null || ScaleUtil.isStringEmpty(ormliteDevices.getVersion())
							|| !ormliteDevices.getVersion().equals(version)) {
						devicesDao.updateDevicesVersion(address, version);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}

		}).start();

	}

	/**
	 * Shows the OTA screen through the service when it exists, replaces any running update thread,
	 * and starts a new one for this address and asset.
	 */
	private synchronized void startOtaUpdate(String address, String filename) {
		LogToFile.d(TAG, "ota bin filename : " + filename);

		if (DevicesServiceUtil.getInstance() != null) {
			DevicesServiceUtil.getInstance().startOtaActiviyt();
		}

		if (mOtaUdateThread != null) {
			mOtaUdateThread.stopThread();
			mOtaUdateThread = null;
		}

		mOtaUdateThread = new OtaUdateThread(address, filename);
		mOtaUdateThread.start();

	}

	/**
	 * Reads the whole firmware asset into memory, then runs the OTA exchange on the OTA
	 * characteristic: request, erase, 16-byte data packets, end. Each step waits for ota_result,
	 * which doParseReceiverData fills from otaResult replies. Any failure posts MSG_BT_OTA_FAIL
	 * with the address.
	 */
	private class OtaUdateThread extends Thread {
		private String filename;
		private String id;
		private boolean isQuit;

		public OtaUdateThread(String id, String filename) {
			this.filename = filename;
			this.id = id;
		}

		public boolean isQuit() {
			return isQuit;
		}

		/**
		 * isQuit is checked once per data packet, and interrupt breaks the current sleep, so the
		 * thread stops within about one packet.
		 */
		public void stopThread() {
			isQuit = true;
			this.interrupt();
		}

		private void sendOtaFailMessage() {
			Message msg = new Message();
			msg.what = DevicesServiceUtil.MSG_BT_OTA_FAIL;
			msg.obj = id;
			mHandler.sendMessage(msg);
		}

		@Override
		public void run() {
			// The start time is kept so the success message can report the total duration in
			// milliseconds.
			LogToFile.d(TAG, "start ota update...");
			long time = System.currentTimeMillis();

			long imageLength = 0;

			int size = 0;

			byte[] data;

			InputStream inp = null;
			try {
				inp = mContext.getAssets().open(filename);

				// available() is used as the file length, so the read loop below must fill exactly
				// that many bytes or the update fails.
				imageLength = inp.available();

				if (imageLength > Integer.MAX_VALUE) {
					LogToFile.d(TAG, "ota file too big...");

					sendOtaFailMessage();
					return;
				} else {
					size = (int) imageLength;
				}

				// 读取ota 文件内容
				data = new byte[size];

				// read may return fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends early.
				int readLength = 0;
				while (readLength < size) {
					int nread = inp.read(data, readLength, size - readLength);
					if (nread < 0) {
						break;
					}
					readLength += nread;
				}

				if (readLength != size) {
					LogToFile.d(TAG, "Could not completely read ota bin file");
					sendOtaFailMessage();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendOtaFailMessage();
				return;
			} finally {
				if (inp != null) {
					try {
						inp.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// 算出总共包数
			int allCounts = 0;
			// 包序号;
			int packageIndex = 0;

			// Round-up count of 16-byte packets: a 40-byte image gives 40 / 16 = 2 remainder 8, so
			// three packets.
			if (size % 16 == 0) {
				allCounts = size / 16;
			} else {
				allCounts = (size / 16) + 1;// 最后一包不够16字节需要填0xff补够16字节发送
			}

			// ota请求
			int j = 4;
			// Cleared so that only a reply to this request can satisfy the wait for result 58.
			ota_result = 0;

			while (true) {

				LogToFile.d(TAG, "ota_req = " + "03FF");

				// 蓝牙发送OTA请求
				otaWirteData(id, ScaleUtil.hexStringToBytes("03FF"));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Same retry shape as doConnectScale's bind: up to five 500 ms tries, and j < 0
				// only when the fifth gets no answer.
				if (ota_result == 58 || (j--) <= 0) {
					break;
				}
			}

			// ota请求失败
			if (j < 0) {

				sendOtaFailMessage();
				return;
			}

			// Fixed pause before the erase command is sent.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// 擦写flash命令
			j = 4;
			// Erase step, retried the same way until the scale reports result 1.
			ota_result = 0;
			while (true) {

				LogToFile.d(TAG, "ota_cmd = " + "01FF");

				// 蓝牙ota擦写命令
				otaWirteData(id, ScaleUtil.hexStringToBytes("01FF"));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (ota_result == 1 || (j--) <= 0) {
					break;
				}
			}

			// 擦写flash命令失败
			if (j < 0) {

				sendOtaFailMessage();
				return;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 每包16字节
			byte[] subData = new byte[16];
			// .发送每一包
			while (packageIndex < allCounts) {

				// Cleared before each packet so the wait below sees only this packet's write
				// completion.
				otaSendOk = false;
				// Result 163 or 162 from the scale, or a stop request, aborts the update between
				// packets.
				if (ota_result == 163 || ota_result == 162 || isQuit) {
					sendOtaFailMessage();
					return;
				}

				// Uses the service-wide online flag, so a disconnect seen by the service stops the
				// transfer.
				if (!DevicesServiceUtil.isScaleOnline) {
					sendOtaFailMessage();
					return;
				}

				// A 50 ms pause after every second packet, starting from packet 2, spreads the
				// writes out.
				if (packageIndex % 2 == 0 && packageIndex != 0) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Every packet except the last is a full 16-byte copy from offset packageIndex *
				// 16.
				if (packageIndex != allCounts - 1) {
					// 复制完整的16字节数据包

					System.arraycopy(data, packageIndex * 16, subData, 0, 16);
				} else {// 最后一包

					for (int i = 0; i < 16; i++) {// 如果不足16字节，则剩余的字节用0XFF填充
						subData[i] = (byte) 0xff;
					}
					// 剩余字节
					int length = size - (packageIndex) * 16;
					// For the 40-byte example, the last packet index is 2 and length = 40 - 32 =
					// 8. Bytes 0 to 7 come from the image and bytes 8 to 15 keep the 0xff fill set
					// just above.
					System.arraycopy(data, packageIndex * 16, subData, 0, length);
				}

				// The packet index and data are framed by ScaleCmdUtil and ProtocolNative; a null
				// or error result skips the write for that packet.
				String cmd = ScaleCmdUtil.packagesendOTAdataCmd(packageIndex, subData);
				if (cmd != null) {
					cmd = ProtocolNative.packageScaleCmd(cmd);

					LogToFile.d(TAG, "cmd = " + cmd);

					if (!ScaleUtil.isStringEmpty(cmd) && !cmd.equals("packageCmdError")) {
						otaWirteData(id, ScaleUtil.hexStringToBytes(cmd));
						// 等待写入成功
						int timeOut = 100;
						// Waits up to about 100 × 5 ms for onCharacteristicWrite on the OTA
						// characteristic; the counter ends at -1 only when the flag never came.
						while (!otaSendOk && (timeOut--) > 0) {
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (timeOut < 0) {
							LogToFile.e(TAG, "ota升级等待写完成超时！");
							sendOtaFailMessage();
							return;
						}
					}

				}

				// Progress is broadcast every 20 packets as a fraction: packet 40 of 200 gives
				// 0.2.
				if (packageIndex != 0 && packageIndex % 20 == 0) {
					double persent = (double) packageIndex / allCounts;
					// 广播ota升级百分比
					if (DevicesServiceUtil.getInstance() != null) {
						DevicesServiceUtil.getInstance().broadcastOtaPrcent(persent);
					}
				}
				packageIndex++;
			}
			// 重置参数
			ota_result = 0;
			// 结束ota
			j = 4;
			// End command, retried until the scale reports result 2, after which success is posted
			// with the elapsed milliseconds in arg1.
			while (true) {
				LogToFile.d(TAG, "ota_end = " + "02FF");

				// 蓝牙发送OTA结束命令
				otaWirteData(id, ScaleUtil.hexStringToBytes("02FF"));

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (ota_result == 2 || (j--) <= 0) {
					break;
				}
			}

			if (j < 0) {
				sendOtaFailMessage();
				return;
			}
			// 完成
			time = System.currentTimeMillis() - time;

			LogToFile.d(TAG, "ota use time = " + time);
			Message msg = new Message();
			msg.what = DevicesServiceUtil.MSG_BT_OTA_SUCCEED;
			msg.arg1 = (int) time;
			mHandler.sendMessage(msg);

			LogToFile.d(TAG, "end ota Thread! ");
		}

	}

	/**
	 * One instance per connection, created in connect() with that connection's address. It moves
	 * the record through the 0 to 3 states, passes notifications to doParseReceiverData and raises
	 * the write-completion flags.
	 */
	private class ScalcCallback extends BluetoothGattCallback {
		private String id;

		public ScalcCallback(String id) {
			this.id = id;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			// Service discovery starts only after the link is up, and only when the record still
			// holds a client.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				LogToFile.d(TAG, id + " BLE蓝牙连接成功...");
				BluetoothInfo info = bluetoothGattMap.get(id);

				if (info != null) {
					info.setConnectionState(2);
					if (info.getBluetoothGatt() != null) {
						info.getBluetoothGatt().discoverServices();
					}

				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Marks the record offline and at state 0, which makes a waiting doConnectScale
				// give up and the connect thread reconnect on its next pass.
				LogToFile.e(TAG, id + " BLE蓝牙断开连接! status = " + status);

				BluetoothInfo info = bluetoothGattMap.get(id);
				if (info != null) {
					info.setConnectionState(0);
					info.setOnline(false);
					if (info.getBluetoothGatt() != null) {
						// Clears the stack's cached services so the next connection rediscovers
						// them.
						refreshGattCache(info.getBluetoothGatt());
					}
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// State 3 and online are set only when the service list is non-empty, after the
			// characteristics are assigned, so wirteData works once doConnectScale sees state 3.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				LogToFile.d(TAG, id + " BLE蓝牙发现服务成功...");

				BluetoothInfo info = bluetoothGattMap.get(id);
				if (info != null && info.getBluetoothGatt() != null) {
					List<BluetoothGattService> gattServices = info.getBluetoothGatt().getServices();
					if (gattServices != null && gattServices.size() > 0) {
						displayGattServices(gattServices);
						info.setConnectionState(3);
						info.setOnline(true);
					}

				}
			} else {
				// A failed discovery is treated like a disconnect, so doConnectScale abandons the
				// attempt.
				BluetoothInfo info = bluetoothGattMap.get(id);
				if (info != null) {
					info.setConnectionState(0);
					info.setOnline(false);
				}
				LogToFile.e(TAG, id + " BLE蓝牙发现服务失败！ status = " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Flags are matched by characteristic UUID: the OTA characteristic releases the packet
			// wait in OtaUdateThread, the normal one releases sendGoodDataToScale.
			if (characteristic.getUuid().toString().equals("00002b12-0000-1000-8000-00805f9b34fb")) {
				otaSendOk = true;
			}
			if (characteristic.getUuid().toString().equals("00002b11-0000-1000-8000-00805f9b34fb")) {
				sendOk = true;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Runs on the Bluetooth callback thread, so all reply handling and any acknowledgement
			// write happen there too.
			doParseReceiverData(id, characteristic);

		}

		/**
		 * 通过反射调用隐藏的refresh方法刷新GATT缓存
		 * 
		 * @param bleGatt
		 * @return 是否刷新成功
		 */
		private boolean refreshGattCache(BluetoothGatt bleGatt) {
			// BluetoothGatt.refresh is not public API, so it is reached through reflection; any
			// failure is logged and reported as false.
			boolean ret = false;
			if (bleGatt != null) {
				try {
					Method m = BluetoothGatt.class.getMethod("refresh");
					if (m != null) {
						m.setAccessible(true);
						ret = (Boolean) (m.invoke(bleGatt));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			LogToFile.d(TAG, "refreshDeviceCache return = " + ret);
			return ret;
		}

		/**
		 * 发现服务
		 * 
		 * @param gattServices
		 */
		private void displayGattServices(List<BluetoothGattService> gattServices) {
			// Goes through every characteristic of every service: 2b10 gets notifications turned
			// on, 2b11 becomes the write characteristic and 2b12 the OTA one. If a UUID appears
			// more than once, the last one found is kept.
			for (BluetoothGattService gattService : gattServices) {

				List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

				BluetoothInfo bluetoothInfo = bluetoothGattMap.get(id);
				if (bluetoothInfo != null) {
					for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {

						if (characteristic.getUuid().toString().equals("00002b10-0000-1000-8000-00805f9b34fb")) {

							if (mBluetoothAdapter != null && bluetoothInfo.getBluetoothGatt() != null) {
								bluetoothInfo.getBluetoothGatt().setCharacteristicNotification(characteristic, true);
							}
						} else if (characteristic.getUuid().toString().equals("00002b11-0000-1000-8000-00805f9b34fb")) {
							bluetoothInfo.setWriteCharacter(characteristic);
						} else if (characteristic.getUuid().toString().equals("00002b12-0000-1000-8000-00805f9b34fb")) {
							bluetoothInfo.setOtaWriteCharacter(characteristic);
						}
					}

				}

			}
		}
	}

	/**
	 * 创建智能收银秤蓝牙线程
	 * 
	 * 
	 */
	class ScaleConnectThread extends Thread {
		/**
		 * isStart is volatile because stopThread sets it from another thread while run loops on
		 * it.
		 */
		private volatile boolean isStart = true;
		private boolean isOnLine;
		/**
		 * Address handled on the previous pass, used to spot when a different scale becomes the
		 * connected one.
		 */
		private String oldAddress;

		public void stopThread() {
			isStart = false;
			this.interrupt();
		}

		@Override
		public void run() {
			LogToFile.d(TAG, "开启电子秤蓝牙连接监控线程....");
			// One pass every 5 seconds. Exceptions from a pass, including an interrupt during
			// sleep, are caught so the loop keeps going until isStart is false.
			while (isStart) {
				try {
					LogToFile.d(TAG, "智能收银秤连接线程轮询中 ......");
					// Waits in 1-second steps until the database handler exists, because each pass
					// queries the device table.
					if (OrmliteDatabaseHandler.getInstance() == null) {
						Thread.sleep(1000);
						continue;
					}
					doConnectSacle();
					Thread.sleep(5000);
				} catch (Exception e) {

					e.printStackTrace();
				}

			}

			LogToFile.d(TAG, "退出电子秤蓝牙连接监控线程!");

		}

		/**
		 * 获取已经被连接的智能收银秤信息
		 * 
		 * @param devicesDao
		 * @return
		 * @throws SQLException
		 */
		private OrmliteDevices getConnectedScaleInfo(OrmliteDevicesDao devicesDao) throws SQLException {
			// Picks the first stored btScale device whose isConnect is 1, or null when there is
			// none.
			OrmliteDevices ormliteDevices = null;

			List<OrmliteDevices> devicesList = devicesDao.queryDevicesByTpye("btScale");

			if (devicesList != null && devicesList.size() > 0) {
				for (OrmliteDevices devices : devicesList) {
					if (devices.getIsConnect() == 1) {
						ormliteDevices = devices;
						break;
					}
				}
			}

			return ormliteDevices;
		}

		private void doConnectSacle() throws SQLException {
			String scaleId = null;
			OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();

			OrmliteDevices connectDevices = getConnectedScaleInfo(devicesDao);

			// With Bluetooth off, the chosen scale is only reported offline, and no connection is
			// tried on this pass.
			if (!mBluetoothAdapter.isEnabled()) {
				if (connectDevices != null) {

					scaleId = connectDevices.getMacAddress();
					BluetoothInfo bluetoothInfo = bluetoothGattMap.get(scaleId);

					if (bluetoothInfo == null) {
						bluetoothInfo = new BluetoothInfo();
						bluetoothInfo.setId(scaleId);
						bluetoothGattMap.put(scaleId, bluetoothInfo);
					}

					if (bluetoothInfo != null) {
						bluetoothInfo.setOnline(false);
					}

					if (DevicesServiceUtil.getInstance() != null) {
						DevicesServiceUtil.getInstance().broadcastScaleOnLine(bluetoothInfo.isOnline(), scaleId);
						DevicesServiceUtil.getInstance().setScaleOnline(bluetoothInfo.isOnline(), scaleId);
					}

				}

				return;
			}

			// 如果蓝牙打开
			if (connectDevices != null) {

				// Makes sure a record exists for the scale before any status is read or broadcast.
				scaleId = connectDevices.getMacAddress();
				BluetoothInfo bluetoothInfo = bluetoothGattMap.get(scaleId);
				if (bluetoothInfo == null) {
					bluetoothInfo = new BluetoothInfo();
					bluetoothInfo.setId(scaleId);
					bluetoothGattMap.put(scaleId, bluetoothInfo);
				}

				// 当连接电子秤有更换时标识为离线状态
				if (oldAddress == null || !oldAddress.equals(scaleId)) {
					// Switching to another scale forces its record offline so the reconnect branch
					// below runs for it.
					bluetoothInfo.setOnline(false);
					oldAddress = scaleId;
				}

				// The full reconnect runs only while the scale is offline; once online, a pass
				// only rebroadcasts the status.
				if (!bluetoothInfo.isOnline()) {
					LogToFile.d(TAG, "重新连接电子秤.....");

					// Protocol state is reset and every other link is dropped before reconnecting.
					ProtocolNative.reset();

					disconnectAll();

					closeAll();

					// 从服务器获取秘钥
					if (connectDevices.getSecretKey() == null && connectDevices.getNumber() != null) {
						// 获取登录token
						String token = (String) SPHelper.get(mContext, "loginToken", null);

						// The key is fetched only when none is stored and the device has a number.
						// A codeId of 1 in the response means the key in dataObject is saved to
						// the database.
						String url = ScaleOkHttpUtils.getScaleSecretKey(mContext, connectDevices.getNumber(), token);

						Response response = null;
						try {
							response = OkHttpUtils.get().url(url).build().execute();

							// Network, JSON and database errors are caught, and the response is
							// always closed; a missing key then stops the pass below.
							if (null != response && response.isSuccessful()) {
								String responseInfo = response.body().string();

								if (!ScaleUtil.isStringEmpty(responseInfo)) {

									JSONObject rootObject = new JSONObject(responseInfo);
									int code = rootObject.getInt("codeId");

									if (code == 1) {
										JSONObject dataObject = rootObject.getJSONObject("dataObject");

										connectDevices.setSecretKey(dataObject.getString("secretKey"));
										// 更新设备秘钥
										devicesDao.updateDevicesSecretKey(connectDevices);
									}

								}

							}

						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (response != null) {
								response.close();
							}
						}
					}

					// Without a key no encryption key can be derived, so this pass ends without
					// connecting or broadcasting.
					if (ScaleUtil.isStringEmpty(connectDevices.getSecretKey())) {
						return;
					}

					// 根据秘钥生成通讯加密密钥

					String ss = (connectDevices.getSecretKey().substring(10, 12) + connectDevices.getSecretKey().substring(5, 13)
							+ connectDevices.getSecretKey().substring(64, 86));

					
					// The key characters [10,12), [5,13) and [64,86) are joined and hashed, and
					// the absolute hash becomes a decimal string. The key must be at least 86
					// characters, or substring throws and the run loop catches it.
					String bIvKey = String.valueOf(Math.abs(ss.hashCode()));

					// Left-pads to at least 12 digits: a hash of 123456 becomes "000000123456"
					// before hexStringToBytes.
					while (bIvKey.length() < 12) {
						bIvKey = "0" + bIvKey;
					}
					ProtocolNative.setEncryptionKey(ScaleUtil.hexStringToBytes(bIvKey));

					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {

						e1.printStackTrace();
					}
					// 尝试连接
					connect(scaleId);

					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {

						e1.printStackTrace();
					}

					// Locale flag 1 is passed to bind; only a 0 result continues to the startup
					// commands.
					if (doConnectScale(scaleId, 1) == 0) {

						// This return also skips the status broadcast below, so the record stays
						// offline and the next pass tries again.
						if (mOrderSaveUtil == null || DevicesServiceUtil.getInstance() == null) {
							LogToFile.e(TAG, "蓝牙连接成功后不发送其他指令");
							return;
						}
						// Sales records saved from now on are tagged with this scale's MAC
						// address.
						mOrderSaveUtil.setDevNumber(connectDevices.getMacAddress());

						// Marked online before the startup queries, so later passes skip the
						// reconnect branch.
						bluetoothInfo.setOnline(true);

						// 软件打开打印机
						byte[] cmdOpenPrintf = new byte[] { 0x1B, 0x69 };
						// These two bytes are sent to the printer through the service, not to the
						// scale.
						if (DevicesServiceUtil.getInstance() != null) {
							DevicesServiceUtil.getInstance().sendCmdToPrintf(cmdOpenPrintf);
						}

						// Runs time, battery and version in order; the version reply then starts
						// either the OTA check's update or the init message.
						syncTime(scaleId);

						getScaleBatteryStatus(scaleId);

						getScaleBtVersion(scaleId);

					}

				}

				// Broadcasts the current online state whether this pass reconnected, failed to
				// bind or found the scale already online.
				if (DevicesServiceUtil.getInstance() != null) {
					DevicesServiceUtil.getInstance().broadcastScaleOnLine(bluetoothInfo.isOnline(), scaleId);
					DevicesServiceUtil.getInstance().setScaleOnline(bluetoothInfo.isOnline(), scaleId);
				}

			}
		}
	}

}
