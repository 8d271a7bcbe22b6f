/*
 * Shows the devices of one type (devType) in a grid and lets the user open a device's screen or
 * add a new device. Devices come from the local ORMLite database, or from the server on
 * pull-to-refresh. Background threads do the database and HTTP work and post message codes to
 * TabHandler. TabHandler calls the matching to* method on the main thread to update views and
 * dialogs. setDevType must be called before the fragment resumes; with devType null, loading ends
 * in the failure message and the add button does nothing.
 */
package com.android.bt.scale.device;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.servies.DevicesServiceUtil;
import com.android.bt.scale.widget.adapter.DeviceNewAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.hjq.permissions.XXPermissions;
import com.zhy.http.okhttp.OkHttpUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabFragment extends BaseFragment implements View.OnClickListener, 
		DeviceNewAdapter.IonItemOnClickListener
{
	private final static String TAG = "TabFragment";
	/**
	 * Message codes posted by the worker threads below and dispatched one-to-one in
	 * TabHandler.handleMessage.
	 */
	private static final int MSG_GET_SCALE_DATA = 1801;
	private static final int MSG_GET_SCALE_DATA_FAIL = 1802;
	private static final int MSG_ADD_DEVICES  =1803;
	private static final int MSG_NET_SCALE_BIND_SUCCEED  =1804;
	private static final int MSG_NET_SCALE_IS_BINDED  =1805;
	private static final int MSG_NET_SCALE_BIND_NET_TIMEOUT  =1806;
	private static final int MSG_NET_SCALE_BIND_FAIL  =1807;
	
	private String devType;
	private BluetoothAdapter mBluetoothAdapter;
	
	private TabHandler mHandler;	
	private GridView mGridView;
	private DeviceNewAdapter mDragAdapter;
	/**
	 * This same list instance is handed to DeviceNewAdapter, so it must be changed in place
	 * (clear/addAll), never reassigned, or the grid stops seeing updates.
	 */
	private List<OrmliteDevices> myDeviceList = new ArrayList<OrmliteDevices>();
	
	private AlertDialog setNameDialog;
	private EditText text_code;
	private EditText text_edit;
	private View ib_username_del;
	private View ib_code_del;
	/**
	 * Every stored device of every type, replaced wholesale by the load threads and read by
	 * isDeviceContain to keep names unique across types.
	 */
	private List<OrmliteDevices> allDeviceList = new ArrayList<OrmliteDevices>();
	
	private AlertDialog permissionDialog;   //权限dialog
	private LinearLayout img_nodevice;
	private ImageView img_add;
	
	private SwipeRefreshLayout mSwipeRefreshLayout; //获取设备列表使用下拉刷新控件
	
	private AlertDialog bindErrorDialog;
	private TextView tv_failstr;
	private AlertDialog bindSucceedDialog;
	
	/**
	 * Checked as one set: if any of these is not granted, checkPermission blocks the add flow.
	 */
	private final String[] BT_PERMISSION = {Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT,Manifest.permission.BLUETOOTH_ADVERTISE,
			Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};

	public void setDevType(String devType)
	{
		this.devType = devType;
	}
	
	/**
	 * Called for MSG_NET_SCALE_BIND_SUCCEED; the success dialog stays up 2000 ms, then the list
	 * reloads so the newly saved netScale row appears.
	 */
	private void toBindSucceed()
	{
		hideLoading();
		showBindSucceedDialog();
		
		// Posted on mHandler, so the dismiss and reload run on the main thread.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() 
			{
				bindSucceedDialog.dismiss();
				getData();
			}
		}, 2000);
	}
	
	private void toIsBinded()
	{
		hideLoading();
		showBindErrorDialog("设备已被其他用户绑定");
	}
	
	private void toBindNetTimeout()
	{
		hideLoading();
		showBindErrorDialog("绑定网络超时");
	}
	
	private void toBindFail()
	{
		hideLoading();
		showBindErrorDialog("绑定失败");
	}

	/**
	 * Runs after doAddWirelessScale has rewritten the isConnect flags; it reloads the grid and, if
	 * the service instance exists, asks it to check device connections again.
	 */
	private void toAddDevices()
	{
		hideLoading();
		getData();
		if(DevicesServiceUtil.getInstance() !=null)
			DevicesServiceUtil.getInstance().doCheckDevicesConnect();
	}
	
	/**
	 * Only stops the refresh spinner; the grid keeps whatever it showed before.
	 */
	private void toGetDataFail()
	{
		if(mSwipeRefreshLayout.isRefreshing())
			mSwipeRefreshLayout.setRefreshing(false);
	}
	
	private void toGetDataSucceed(Message msg)
	{
		if(mSwipeRefreshLayout.isRefreshing())
			mSwipeRefreshLayout.setRefreshing(false);
		
		// A null or empty msg.obj leaves the list empty, which switches the screen to the
		// no-device view below.
		myDeviceList.clear();
		if(msg.obj !=null){
			List<OrmliteDevices> list = (List<OrmliteDevices>) msg.obj;
			if(list != null && list.size() > 0)
				myDeviceList.addAll(list);
		}
		
		mDragAdapter.notifyDataSetChanged();
		
		if(myDeviceList.size()==0){
			img_nodevice.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		}else{
			img_nodevice.setVisibility(View.GONE);	
			mGridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The handler is created here so it exists before any worker thread posts to it;
	 * getDefaultAdapter can return null on hardware without Bluetooth, which the add paths check.
	 */
	@Override
	protected void init() {
		mHandler = new TabHandler(this);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_device_view;
	}

	@Override
	protected void initView(View view) {
		img_add = (ImageView) view.findViewById(R.id.img_add);
		img_nodevice = (LinearLayout) view.findViewById(R.id.img_nodevice);
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light);
		// Pull-to-refresh goes to the server through getScaleData, while onResume only reads the
		// local database through getData.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		    	getScaleData();
		    	
		    }
		 });
		
		mGridView = (GridView) view.findViewById(R.id.mGridView);
		mDragAdapter = new DeviceNewAdapter(myDeviceList, getActivity());
		mDragAdapter.setListener(this);
		mGridView.setAdapter(mDragAdapter);
		
		img_add.setOnClickListener(this);
	}

	@Override
	protected void doDestroy() {
	}
	
	

	/**
	 * Reloads from the local database every time the fragment becomes visible.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		getData();
		
		// A missing isBossLogin key counts as true, so the add button is hidden only for a stored
		// false on btScale or customScale tabs.
		boolean isBossLogin = (boolean) SPHelper.get(getContext(),"isBossLogin",true);
		
		// With devType null the add button's visibility is left unchanged.
		if(devType!=null){
			if(!isBossLogin && (devType.equals("customScale") || devType.equals("btScale"))){
				img_add.setVisibility(View.GONE);
			}else{
				img_add.setVisibility(View.VISIBLE);
			}	
		}
	}


	/**
	 * Picks the screen from the clicked row's own type, not from devType; the first switch maps
	 * the type string to an index and the second index opens the activity.
	 */
	@Override
	public void onItemClick(int position) {
		OrmliteDevices devices = myDeviceList.get(position);
		String type = devices.getType();
		
		int clickPosition=-1;
		switch (type) {		
		case "btScale":			
			clickPosition = 0;
			break;		
		case "customScale":
			clickPosition = 1;
			break;
		case "zBtprintf":
			clickPosition = 2;
			break;
		case "wirelessScale":
			clickPosition = 3;
			break;
		case "netScale":
			clickPosition = 4;
			break;
		default:
			break;
		}
		
		// btScale and customScale share BtScaleActivity, the zBtprintf screen gets no device, and
		// any unlisted type leaves clickPosition at -1 so nothing opens.
		switch (clickPosition) {
		case 0:
		case 1:
			startActivity(BtScaleActivity.getLaunchIntent(getActivity(),devices));
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case 2:
			startActivity(BulePrintDetailActivity.getLaunchIntent(getActivity()));
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case 3:
			startActivity(WifiScaleDetailActivity.getLaunchIntent(getActivity(),devices));
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
			
		case 4:
			startActivity(NetScaleActivity.getLaunchIntent(getActivity(),devices));
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		default:
			break;
		}
	}
	
	
	
	/**
	 * Returns false, showing the permission dialog, when any entry of BT_PERMISSION is not
	 * granted.
	 */
	private boolean checkPermission(){
		boolean result = true;
		if(!XXPermissions.isGranted(getActivity(), BT_PERMISSION)){
			showPerMissionDialog();
			result = false;
		}

		return result;
	}

	/**
	 * The dialog is built once and reused; on first use, show() comes before the window content is
	 * replaced so the custom layout takes the place of the default alert content.
	 */
	private void showPerMissionDialog() {
		if (permissionDialog == null) {
			permissionDialog = new AlertDialog.Builder(getActivity()).create();
			permissionDialog.show();
			Window window = permissionDialog.getWindow();
			window.setContentView(R.layout.dialog_permission);
			window.setBackgroundDrawableResource(R.color.transparent);
			window.setWindowAnimations(R.style.dialogstyle);
			Button btn_enter = (Button) window.findViewById(R.id.btn_enter);
			btn_enter.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					permissionDialog.dismiss();
					// Sends the user to the system settings page for these permissions instead of
					// asking again in place.
					XXPermissions.startPermissionActivity(getActivity(), BT_PERMISSION);
				}
			});
			
		}else{
			permissionDialog.show();
		}
	}
	
	/**
	 * Only the add button is handled; it needs devType set and all permissions granted before any
	 * branch runs.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.img_add){
			if(devType==null)
				return;
			if(!checkPermission())
				return;
			
			int clickPosition=-1;
			// Types other than the four listed leave clickPosition at -1 and the click does
			// nothing.
			switch (devType) {		
			case "btScale":			
				clickPosition = 0;
				break;	
			case "customScale":
				clickPosition = 1;
				break;
			case "zBtprintf":
				clickPosition = 2;
				break;
			case "wirelessScale":
				clickPosition = 3;
				break;
			default:
				break;
			}
			
			switch (clickPosition) {
			case 0:
				// btScale requires Bluetooth to be present and enabled, and a network type other
				// than 0; a type of 0 gets the connect-to-network toast instead.
				if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled())
				{	
					if(ScaleUtil.getNetWorkType(getActivity())==0){
						ToastUtils.showTextToast("请先连接网络^_^");
					}else
					{
						startActivity(DetailConnectActivity.getLaunchIntent(getActivity(),"btScale"));
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
						
				}else{
					ToastUtils.showTextToast("请先开启蓝牙");
				}
				break;
			case 1:
				if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()){
					if(ScaleUtil.getNetWorkType(getActivity())==0){
						ToastUtils.showTextToast("请先连接网络^_^");
					}else
					{
						startActivity(DetailConnectActivity.getLaunchIntent(getActivity(),"customScale"));
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
						
				}else{
					ToastUtils.showTextToast("请先开启蓝牙");
				}
				
				break;
			case 2:
				// Only one printer may be bound: a stored isHaveBtPrintf of true (missing counts
				// as false) stops the flow before any Bluetooth check, and no network check is
				// made here.
				boolean isHaveBtPrintf = (boolean) SPHelper.get(getContext(),"isHaveBtPrintf",false);
				if(isHaveBtPrintf){
					ToastUtils.showTextToast("您已经绑定蓝牙打印机了");
				}else{
					if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled()){
						startActivity(PrintActivity.getLaunchIntent(getActivity()));
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}else{
						ToastUtils.showTextToast("请先开启蓝牙");
					}
				}
				break;
			case 3:
				// wirelessScale needs neither Bluetooth nor network at this point; it goes
				// straight to the name/code dialog.
				showBindWirelessScaleDialog();
				break;

			default:
				break;
			}
			
		}
	}
	

	
	/**
	 * Reads devices from the local database on a new thread and reports through MSG_GET_SCALE_DATA
	 * or, on any exception, MSG_GET_SCALE_DATA_FAIL.
	 */
	private void getData(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					// Polls every 500 ms until the database handler singleton exists; if it never
					// appears, this thread never finishes.
					while(OrmliteDatabaseHandler.getInstance()==null){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					OrmliteDevicesDao ormliteDevicesDao = new OrmliteDevicesDao();	
					allDeviceList = ormliteDevicesDao.queryAllDevices();
					// This local list shadows the field; the field is only refilled on the main
					// thread in toGetDataSucceed.
					List<OrmliteDevices> myDeviceList = ormliteDevicesDao.queryDevicesByTpye(devType);
					// Marks each scale as needing a sync: lastSyncTime 0 means new; else any
					// deleted goods make every device new; else with lastUpdateTime 1000, a device
					// synced at 900 is new and one at 1000 is not; with lastUpdateTime 0 none is
					// new.
					if(devType.equals("btScale") || devType.equals("customScale")){
						OrmliteGoodDao ormliteGoodDao = new OrmliteGoodDao();
						int lastUpdateTime = ormliteGoodDao.getLastUpdateTime();	
						List<OrmliteGood> deleteGoodList = ormliteGoodDao.queryDeleteGoods();
						for(int i=0;i<myDeviceList.size();i++){
							OrmliteDevices devices = myDeviceList.get(i);
							// Clears any sync-in-progress state on every load.
							devices.setSyncIng(0);						
							if(devices.getLastSyncTime()==0){
								devices.setNew(true);
							}else if(deleteGoodList!=null && deleteGoodList.size()!=0){
								devices.setNew(true);
							}else if(lastUpdateTime>0){
								if(devices.getLastSyncTime()<lastUpdateTime){
									devices.setNew(true);
								}else{
									devices.setNew(false);
								}
							}else{
								devices.setNew(false);
							}
						}
					}
					
					Message message = new Message();
					message.what = MSG_GET_SCALE_DATA;
					message.obj = myDeviceList;
					mHandler.sendMessage(message);
					
				}catch(Exception e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_GET_SCALE_DATA_FAIL);
				}	
			}		
		}).start();
	}

	
	/**
	 * Refreshes from the server on a new thread; only a parsed response reaches
	 * MSG_GET_SCALE_DATA, and every other path falls through to the fail message at the end.
	 */
	private void getScaleData(){
		new Thread(new Runnable(){
			@Override
			public void run() {
				String url ="";
				try{
					while(OrmliteDatabaseHandler.getInstance()==null){
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// With no stored loginToken nothing is requested and the fail message is sent.
					String token = (String) SPHelper.get(getContext(), "loginToken", null);
					if(token!=null){
						url = ScaleOkHttpUtils.getScalesDevInfo(getContext(), token);
						Response response = OkHttpUtils.get().url(url).build().execute();
						// An unsuccessful response is closed here and then skipped by the next
						// check.
						if (response!=null && !response.isSuccessful())
							response.close();
						if (response!=null && response.isSuccessful()) 
						{
							String strResult = response.body().string();
							if(!ScaleUtil.isStringEmpty(strResult))
							{
								JSONObject resultJsonObj = new JSONObject(strResult);	
								OrmliteDevicesDao ormliteDevicesDao = new OrmliteDevicesDao();
								int codeId = resultJsonObj.getInt("codeId");
								// Only codeId 1 writes the server list to the database; any other
								// code skips the save but still reloads local rows and reports
								// success.
								if(codeId==1){									
									JSONArray dataJsonArray = resultJsonObj.getJSONArray("dataObject");
									doSaveDevciesInfo(ormliteDevicesDao, dataJsonArray);
								}	
								allDeviceList = ormliteDevicesDao.queryAllDevices();
								List<OrmliteDevices> myDeviceList = ormliteDevicesDao.queryDevicesByTpye(devType);
								if(devType.equals("btScale") || devType.equals("customScale")){
									OrmliteGoodDao ormliteGoodDao = new OrmliteGoodDao();
									int lastUpdateTime = ormliteGoodDao.getLastUpdateTime();	
									List<OrmliteGood> deleteGoodList = ormliteGoodDao.queryDeleteGoods();
									for(int i=0;i<myDeviceList.size();i++){
										OrmliteDevices devices = myDeviceList.get(i);
										devices.setSyncIng(0);							
										if(devices.getLastSyncTime()==0){
											devices.setNew(true);
										}else if(deleteGoodList!=null && deleteGoodList.size()!=0){
											devices.setNew(true);
										}else if(lastUpdateTime>0){
											if(devices.getLastSyncTime()<lastUpdateTime){
												devices.setNew(true);
											}else{
												devices.setNew(false);
											}
										}else{
											devices.setNew(false);
										}
									}
								}
								
								Message message = new Message();
								message.what = MSG_GET_SCALE_DATA;
								message.obj = myDeviceList;
								mHandler.sendMessage(message);
								// Returning here keeps the fail message below from also being
								// sent.
								return;
							}
						}
					}				
				}catch(Exception e){
					e.printStackTrace();
				}
				// Reached for a missing token, an HTTP failure, an empty body or any exception.
				mHandler.sendEmptyMessage(MSG_GET_SCALE_DATA_FAIL);
			}		
		}).start();
	}
	
	/**
	 * Mirrors the server list into the local table: an empty array calls clearDevicesData;
	 * otherwise rows are keyed by MAC, stale ones deleted and the rest added or updated.
	 */
	private void doSaveDevciesInfo(OrmliteDevicesDao ormliteDevicesDao,JSONArray dataJsonArray) throws Exception{
		if(dataJsonArray.length()==0){
			ormliteDevicesDao.clearDevicesData();
		}else{
			// Keyed by scaleMac, so a MAC repeated in the array keeps only its last entry.
			Map<String,OrmliteDevices> infoMap = new HashMap<>();
			for(int i=0;i<dataJsonArray.length();i++)
			{
				JSONObject devInfoJsonObj = dataJsonArray.getJSONObject(i);
				OrmliteDevices devices = new OrmliteDevices();
				String mac = devInfoJsonObj.getString("scaleMac");
				String nickName = devInfoJsonObj.getString("scaleName");
				String secretKey = devInfoJsonObj.getString("secretId");
				String type = devType;
				// Falls back to the current tab's devType when the entry has no scaleType.
				if(devInfoJsonObj.has("scaleType")){
					type = devInfoJsonObj.getString("scaleType");
				}
				
				int lastSyncTime=0;
				// The manufacturer field carries the last sync time as a number string; text
				// containing Chinese yields 0, and any other non-numeric text throws and aborts
				// the whole save.
				if(devInfoJsonObj.has("manufacturer")){
					String strLastSyncTime = devInfoJsonObj.getString("manufacturer");
					if(!PatternUtil.isContainChinese(strLastSyncTime))
						lastSyncTime = Integer.parseInt(strLastSyncTime);
				}
				
				int id = devInfoJsonObj.getInt("id");

				// A name starting with "{" is itself JSON, e.g. {"nike_name":"A","def_name":"B"}
				// gives name A and default name B, with version and info read only if present.
				if(nickName.startsWith("{")){
					JSONObject jsonObject = new JSONObject(nickName);
					nickName = jsonObject.getString("nike_name");
					devices.setDefname(jsonObject.getString("def_name"));
					if(jsonObject.has("version"))
						devices.setVersion(jsonObject.getString("version"));
					
					if(jsonObject.has("info"))
						devices.setInfo(jsonObject.getInt("info"));
				}
				
				devices.setMacAddress(mac);
				devices.setName(nickName);
				devices.setId(id);
				devices.setNumber(secretKey);
				devices.setLastSyncTime(lastSyncTime);
				devices.setType(type);
				infoMap.put(mac,devices);
			}
			
			// Local rows returned by queryNetDevices whose MAC is missing from the server list are
			// deleted; each server entry is then inserted or updated by MAC.
			List<OrmliteDevices> devicesList = ormliteDevicesDao.queryNetDevices();
			if(devicesList!=null && devicesList.size()>0){
				List<OrmliteDevices> deleteList = new ArrayList<>();
				for(OrmliteDevices devices : devicesList){
					if(!infoMap.containsKey(devices.getMacAddress()))
						deleteList.add(devices);
				}
				
				if(deleteList.size()>0){
					devicesList.removeAll(deleteList);
					ormliteDevicesDao.devicesDeleteList(deleteList);
				}
				
				for(String mac : infoMap.keySet()){
					if(!ormliteDevicesDao.isContains(mac))
						ormliteDevicesDao.devicesAdd(infoMap.get(mac));
					else
						ormliteDevicesDao.updateDevicesData(infoMap.get(mac));
				}
				
			}else{
				List<OrmliteDevices> deviceList = new ArrayList<>();
				for(String mac : infoMap.keySet()){
					deviceList.add(infoMap.get(mac));
				}
				ormliteDevicesDao.devicesAdd(deviceList);
			}	
		}
	}
	
	
	/*****************************************************绑定无线秤*********************************************************/
	private void showBindWirelessScaleDialog(){
		// The dialog is built once; later calls only show it again, and both fields are cleared
		// below on every call.
		if (setNameDialog == null) {
			setNameDialog = new AlertDialog.Builder(getContext()).create();
			// Giving the dialog an EditText view lets AlertDialog allow the soft keyboard for the
			// custom layout set below.
			setNameDialog.setView(new EditText(getContext()));
			setNameDialog.setCanceledOnTouchOutside(false);
			setNameDialog.show();
			Window window = setNameDialog.getWindow();
			window.setContentView(R.layout.window_bind_wireless_scale);
			window.setBackgroundDrawableResource(R.color.transparent);
			window.setWindowAnimations(R.style.dialogstyle);
			Button btn_cancal = (Button) window.findViewById(R.id.btn_cancal);
			ib_username_del = window.findViewById(R.id.ib_username_del);
			ib_code_del = window.findViewById(R.id.ib_code_del);

			Button btn_enter = (Button) window.findViewById(R.id.btn_enter);
			text_code = (EditText) window.findViewById(R.id.text_code);
			text_edit = (EditText) window.findViewById(R.id.text_edit);

			// Each watcher shows its clear button only while its field has text.
			text_edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0) {
						ib_username_del.setVisibility(View.VISIBLE);
					} else {
						ib_username_del.setVisibility(View.GONE);
					}
				}
			});

			text_code.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0) {
						ib_code_del.setVisibility(View.VISIBLE);
					} else {
						ib_code_del.setVisibility(View.GONE);
					}
				}
			});

			ib_username_del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					text_edit.setText("");
				}
			});

			ib_code_del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					text_code.setText("");
				}
			});

			// Validation order: name not empty, matching isValidScaleName, not used by any device
			// (case-insensitive); then code not empty and not already paired; the first failure
			// shows a toast and keeps the dialog open.
			btn_enter.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(text_edit.getText())) {
						ToastUtils.showTextToast("请输入设备名称");
						return;
					} else {
						String nickname = text_edit.getText().toString();
						if (!PatternUtil.isValidScaleName(nickname)) {
							ToastUtils.showTextToast("设备名称由字母、数字、中文和下划线组成");
							return;
						}
						if (isDeviceContain(nickname)) {
							ToastUtils.showTextToast("该设备名已经存在");
							return;
						}
					}
					
					if (TextUtils.isEmpty(text_code.getText())) {
						ToastUtils.showTextToast("请输入地址码");
						return;
					} else {
						String code = text_code.getText().toString();
						// The code is checked only against the wirelessScale rows of the currently
						// shown list.
						if (isDeviceCodeContain(code)) {
							ToastUtils.showTextToast("该设备配对码已经存在");
							return;
						}
					}

					// The name is validated untrimmed but stored trimmed.
					String nickname = text_edit.getText().toString();
					String code = text_code.getText().toString();
					setNameDialog.dismiss();
					showLoading();
					doAddWirelessScale(nickname.trim(),code);				
				}
			});

			btn_cancal.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setNameDialog.dismiss();
				}
			});
			// Set after the first show(), so this listener runs only when the dialog is shown
			// again.
			setNameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null && imm.isActive())
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});

			setNameDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
				}
			});

		}else{
			setNameDialog.show();
		}
		// Clearing both fields also hides their clear buttons through the watchers.
		text_code.setText("");
		text_edit.setText("");
	}
	
	/**
	 * Case-insensitive match against allDeviceList, which holds whatever the last load thread
	 * stored.
	 */
	private boolean isDeviceContain(String name){
		if(allDeviceList != null && allDeviceList.size()>0){
			for(OrmliteDevices devices : allDeviceList){
				if(devices.getName().equalsIgnoreCase(name))
					return true;
			}
		}
		return false;
	}
	
	private boolean isDeviceCodeContain(String code){
		if(myDeviceList != null && myDeviceList.size()>0){
			for(OrmliteDevices devices : myDeviceList){
				if(devices.getType().equals("wirelessScale") && devices.getCode().equalsIgnoreCase(code))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * On a new thread, marks every wirelessScale, btScale and customScale row as not connected,
	 * then stores the new wirelessScale with isConnect 1, so it is the only connected one.
	 */
	private void doAddWirelessScale(String nickname,String code){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					OrmliteDevicesDao ormliteDevicesDao = new OrmliteDevicesDao();
					List<OrmliteDevices> wirelessScaleList = ormliteDevicesDao.queryDevicesByTpye("wirelessScale");
					List<OrmliteDevices> normalScaleList = ormliteDevicesDao.queryDevicesByTpye("btScale");
					List<OrmliteDevices> customScaleList = ormliteDevicesDao.queryDevicesByTpye("customScale");
					for(int i=0;i<wirelessScaleList.size();i++){
						OrmliteDevices devices = wirelessScaleList.get(i);
						devices.setIsConnect(0);
						ormliteDevicesDao.devicesUpdate(devices);
					}
					
					for(int i=0;i<normalScaleList.size();i++){
						OrmliteDevices devices = normalScaleList.get(i);
						devices.setIsConnect(0);
						ormliteDevicesDao.devicesUpdate(devices);
					}
					
					for(int i=0;i<customScaleList.size();i++){
						OrmliteDevices devices = customScaleList.get(i);
						devices.setIsConnect(0);
						ormliteDevicesDao.devicesUpdate(devices);
					}
					
					OrmliteDevices addDevices = new OrmliteDevices();
					addDevices.setName(nickname);
					addDevices.setIsConnect(1);
					addDevices.setDefname(nickname);
					addDevices.setCode(code);
					addDevices.setType("wirelessScale");
					// The MAC is made from the current time in milliseconds plus the code, e.g.
					// time 1000 and code 12 give "1000:12", so repeated adds get distinct keys.
					addDevices.setMacAddress(System.currentTimeMillis()+":"+code);
					ormliteDevicesDao.devicesAdd(addDevices);
				} catch (SQLException e) {
					e.printStackTrace();
				}		
				// Sent even after an SQLException, so loading is always hidden and the list
				// reloaded.
				mHandler.sendEmptyMessage(MSG_ADD_DEVICES);
			}
			
		}).start();
	}
	


	/**
	 * Only this request/result code pair is handled; the scanned text must be exactly two parts
	 * joined by "_", e.g. "ABC_5" binds MAC "ABC" with info 5.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==3 && resultCode == 2019){
			String result = data.getStringExtra("result");
			if (ScaleUtil.isStringEmpty(result)) {
				ToastUtils.showTextToast("扫码失败");
				return;
			}

			String[] results = result.split("_");
			// "ABC" or "A_B_C" give a part count other than 2 and are rejected.
			if (results.length!=2) {
				showBindErrorDialog("非法二维码");
				return;
			}

			int info;
			try {
				info = Integer.parseInt(results[1].trim());
			} catch (NumberFormatException e) {
				showBindErrorDialog("非法二维码");
				return;
			}

			// Loading stays visible until one of the bind result handlers hides it.
			showLoading();
			doBindDevice(results[0].trim(), info);
	        
		}
	}
	
	/**
	 * Stores a bound netScale as offline and not connected, with both its name and default name
	 * set to the given code.
	 */
	private void saveData(int id,String mac,String code,int info) throws SQLException{
		OrmliteDevicesDao ormliteDevicesDao = new OrmliteDevicesDao();
		OrmliteDevices ormliteDevices = new OrmliteDevices();
		ormliteDevices.setIsConnect(0);
		ormliteDevices.setIsOnline(0);
		ormliteDevices.setName(code);
		ormliteDevices.setDefname(code);
		ormliteDevices.setMacAddress(mac);
		ormliteDevices.setId(id);
		ormliteDevices.setInfo(info);
		ormliteDevices.setNumber(null);
		ormliteDevices.setSecretKey(null);
		ormliteDevices.setType("netScale");
		ormliteDevicesDao.devicesAdd(ormliteDevices);
	}


	/**
	 * Asks the server to bind the MAC on a new thread and, on success, saves it locally with the
	 * server's id; each outcome maps to one bind message code.
	 */
	private void doBindDevice(final String mac,final int info){
		new Thread(new Runnable() {	
			@Override
			public void run() {
				String token = (String) SPHelper.get(getContext(), "loginToken", null);
				String registerUrl  = ScaleOkHttpConstants.SERVER_IP+"scaleService/bindAScale";		
				String defName = mac;
				// The default name is the last 8 characters of the MAC, e.g. "0123456789AB"
				// becomes "456789AB"; shorter MACs are used whole.
				if(mac.length()>8){
					defName = mac.substring(mac.length()-8);
				}
				String addParams = ScaleOkHttpUtils.registerScale(getContext(),token,mac,defName,"0",mac,"netScale",String.valueOf(info));			
				try{
					Response response = OkHttpUtils.post().url(registerUrl).addParams("json", addParams).build().execute();
					if (response!=null && !response.isSuccessful())
						response.close();
					if (response!=null && response.isSuccessful()) 
					{
						String strResult =response.body().string();
						if(!ScaleUtil.isStringEmpty(strResult))
						{
							JSONObject jsonObject = new JSONObject(strResult);
							int codeId = jsonObject.getInt("codeId");
							// codeId 1 means bound and saved; any other code is reported as
							// already bound by another user.
							if(codeId==1){
								JSONObject dataJsonObject = jsonObject.getJSONObject("dataObject");
								int id = dataJsonObject.getInt("id");
								saveData(id,mac,defName,info);
								Thread.sleep(100);
								mHandler.sendEmptyMessage(MSG_NET_SCALE_BIND_SUCCEED);
							}else{
								mHandler.sendEmptyMessage(MSG_NET_SCALE_IS_BINDED);
							}
							return;
						}	
					}
				}catch(Exception e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_NET_SCALE_BIND_NET_TIMEOUT);
					return;
				}
				
				// Reached only for a null or unsuccessful response or an empty body.
				mHandler.sendEmptyMessage(MSG_NET_SCALE_BIND_FAIL);
			}
		}).start();
	}
	
	/**
	 * Cannot be cancelled by the user; toBindSucceed's delayed task dismisses it.
	 */
	private void showBindSucceedDialog() {
		if(bindSucceedDialog==null){
			bindSucceedDialog = new AlertDialog.Builder(getContext()).create();
			bindSucceedDialog.setCanceledOnTouchOutside(false);
			bindSucceedDialog.setCancelable(false);
			bindSucceedDialog.show();
			Window window = bindSucceedDialog.getWindow();
			window.setContentView(R.layout.dialog_bindedsuccess);
			window.setBackgroundDrawableResource(R.color.transparent);
			window.setWindowAnimations(R.style.dialogstyle);
		}else{
			bindSucceedDialog.show();
		}
	}
	
	/**
	 * Built once and reused; the hint text is set after both paths, so a reused dialog shows the
	 * new message.
	 */
	private void showBindErrorDialog(String hint){
		if(bindErrorDialog==null){
			bindErrorDialog = new AlertDialog.Builder(getContext()).create();
			bindErrorDialog.setCanceledOnTouchOutside(false);
			bindErrorDialog.setCancelable(false);
			bindErrorDialog.show();
			Window window = bindErrorDialog.getWindow();
			window.setContentView(R.layout.dialog_net_binded_fail);
			window.setBackgroundDrawableResource(R.color.transparent);
			window.setWindowAnimations(R.style.dialogstyle);
			Button btn_sure = (Button) window.findViewById(R.id.btn_sure);
			tv_failstr = (TextView) window.findViewById(R.id.tv_failstr);
			btn_sure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					bindErrorDialog.dismiss();
				}
			});
			
		}else{
			bindErrorDialog.show();
		}
		tv_failstr.setText(hint);
	}
	
	/**
	 * Routes each message code to its to* method on the fragment; when getSolid returns null the
	 * message is dropped.
	 */
	static class TabHandler extends BaseHandler<TabFragment>
	{
		private TabHandler(TabFragment solidReference) {
			super(solidReference);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			TabFragment solid = getSolid();
			if (solid == null)
				return;
			
			switch (msg.what) 
			{
				case MSG_GET_SCALE_DATA:
					solid.toGetDataSucceed(msg);
					break;
					
				case MSG_GET_SCALE_DATA_FAIL:
					solid.toGetDataFail();
					break;
					
				case MSG_ADD_DEVICES:
					solid.toAddDevices();
					break;
					
				case MSG_NET_SCALE_BIND_SUCCEED:
					solid.toBindSucceed();
					break;
					
				case MSG_NET_SCALE_IS_BINDED:
					solid.toIsBinded();
					break;
					
				case MSG_NET_SCALE_BIND_NET_TIMEOUT:
					solid.toBindNetTimeout();
					break;
					
				case MSG_NET_SCALE_BIND_FAIL:
					solid.toBindFail();
					break;
			}
		}
	}


}
