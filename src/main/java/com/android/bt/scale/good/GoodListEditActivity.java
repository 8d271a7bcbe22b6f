/*
 * Shows the locally stored goods in a checkable list and deletes the chosen ones, first on the
 * server and then in the local database. A worker thread loads the goods and posts to
 * GoodListEditHandler, which fills the list the adapter shows. The check flag on each good, the
 * delGoods list, the select-all box and the delete button's visibility are kept in step by
 * selectAll, onCheckBoxListener and initCheckbox. Confirming the dialog runs deleteGoods on
 * another thread, and its result comes back through the handler to toDeleteGoodSucceed or
 * toDeleteGoodFial. Deleting everything also asks the server to reset the sync time of each stored
 * scale.
 */
package com.android.bt.scale.good;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteDevicesDao;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.widget.AutoLoadRecyclerView;
import com.android.bt.scale.widget.adapter.GoodsAdapter;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

public class GoodListEditActivity extends BaseActivity implements View.OnClickListener,GoodsAdapter.OnItemClickListener{
 private static final String TAG = "GoodListEditActivity";
 
 private CheckBox ckbox_all;//全选CheckBox
 private TextView tv_delete;//删除按钮
 
 private GoodListEditHandler mHandler;
 private GoodsAdapter mAdapter;//数据适配器
 /**
  * Stays null until the load thread assigns it. It is then read on the main thread after
  * MSG_GET_GOODS_SUCCEED arrives.
  */
 private ArrayList<OrmliteGood> goodList;//保存从数据库拿回来的所有数据
 /**
  * The adapter is given this same instance, so it is changed in place and followed by
  * notifyDataSetChanged rather than replaced.
  */
 private ArrayList<OrmliteGood> goodViewList = new ArrayList<OrmliteGood>();//RecycleView 数据list

 /**
  * Holds the same objects that are in goodViewList, so remove and removeAll here and in
  * toDeleteGoodSucceed match them.
  */
 private ArrayList<OrmliteGood> delGoods = new ArrayList<OrmliteGood>();//保存选中的待删除的商品数据
 
 /**
  * Each of these codes is handled by a case in GoodListEditHandler.handleMessage.
  */
 private static final int MSG_GET_GOODS_SUCCEED = 2801;
 private static final int MSG_DELETE_GOOD_SUCCEED = 2802;
 private static final int MSG_DELETE_GOOD_FAIL = 2803;
 
 /**
  * Built on the first delete tap and reused after that.
  */
 private AlertDialog deleteDialog;
 
 public static Intent getLaunchIntent(Context c) {
 		return new Intent(c, GoodListEditActivity.class);
 	}
 
 @Override
 protected int getLayoutId() {
 	return R.layout.activity_good_list_edit;
 }
 
 @Override
 protected void init() {
 	// The handler must exist before getGoodsData starts, because the worker thread posts to it.
 	mHandler = new GoodListEditHandler(this);
 	initView();
 	getGoodsData();
 }
 private void initView() {
	mHandler = new GoodListEditHandler(this);
	
	mAdapter = new GoodsAdapter(getContext(), goodViewList);
	mAdapter.setOnItemClickListener(this);
	mAdapter.setShowCheckBox(true);//设置显示checkBox
	
	ckbox_all = (CheckBox) findViewById(R.id.ckbox_all);
	tv_delete = (TextView) findViewById(R.id.tv_delete);
	LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);

	ckbox_all.setOnClickListener(this);
	tv_delete.setOnClickListener(this);
	btn_back.setOnClickListener(this);
	
	// Stays hidden until at least one good is checked; initCheckbox and selectAll toggle it.
	tv_delete.setVisibility(View.GONE);
	
	SwipeRefreshLayout srl_recycler = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
	AutoLoadRecyclerView rcl_view = (AutoLoadRecyclerView) findViewById(R.id.recycler_view);
	
	rcl_view.setHasFixedSize(false);
	rcl_view.setItemAnimator(new DefaultItemAnimator());//设置动画
	// Pull-to-refresh is off, so the list is loaded only once, from init.
	srl_recycler.setEnabled(false);//下拉刷新控件不使用


	LinearLayoutManager layoutManager_vertical = new LinearLayoutManager(this);
	layoutManager_vertical.setOrientation(LinearLayoutManager.VERTICAL);
	rcl_view.setLayoutManager(layoutManager_vertical);
	
	rcl_view.setAdapter(mAdapter);
 }

 
 /**
  * Polls every 100 ms until the database handler singleton exists, then reads every good. If the
  * query throws, goodList keeps its old value, which is null on the first load.
  */
 private void getGoodsData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while(true){
					if(OrmliteDatabaseHandler.getInstance() == null){
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						break;
					}
				}
				
				//Here get goods data from local DB.
				try {
					OrmliteGoodDao goodDao = new OrmliteGoodDao();
					goodList = (ArrayList<OrmliteGood>) goodDao.queryAllGoods();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Sent even when the query failed; toGetDataSucceed then shows an empty list.
				mHandler.sendEmptyMessage(MSG_GET_GOODS_SUCCEED);
			}
		}).start();
 }

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btn_back:
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.ckbox_all:
			selectAll();
			break;
		case R.id.tv_delete:
			showDeleteDialog();
			break;
		default:
			;
		}
	}
	
	/**
	 * The first call builds the dialog from a custom layout and wires its two buttons. Later calls
	 * only show the same dialog again.
	 */
	private void showDeleteDialog(){
		if(deleteDialog == null){
			deleteDialog = new AlertDialog.Builder(this).create();
			deleteDialog.setCanceledOnTouchOutside(false);
			deleteDialog.show();
			Window window = deleteDialog.getWindow();
			window.setContentView(R.layout.dialog_good_delete);
			window.setBackgroundDrawableResource(R.color.transparent);
			window.setWindowAnimations(R.style.dialogstyle);
			Button btn_cancel = (Button) window.findViewById(R.id.btn_cancal);
			Button btn_ok = (Button) window.findViewById(R.id.btn_enter);
			btn_ok.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					deleteDialog.dismiss();
					// The loading view shown here is hidden by whichever result method the handler
					// calls.
					showLoading();
					deleteGoods();
				}
			});
			btn_cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					deleteDialog.dismiss();
				}
			});
		}else{
			deleteDialog.show();
		}
	}
	
	//实现全选或全不选
	private void selectAll(){
		int size = goodViewList.size();
		for (int i = 0; i < size; i++) {
			goodViewList.get(i).setCheck(ckbox_all.isChecked());
		}
		
		delGoods.clear();
		if(ckbox_all.isChecked() == true){
			delGoods.addAll(goodViewList);
			tv_delete.setVisibility(View.VISIBLE);
		}else{
			tv_delete.setVisibility(View.GONE);
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	//GoodAdapter 单个商品，checkBox点击事件
	@Override
	public void onCheckBoxListener(int pos, boolean isCheck) {
		OrmliteGood good = goodViewList.get(pos);
		
		good.setCheck(isCheck);
		if(isCheck == true){
			delGoods.add(good);
		}else{
			delGoods.remove(good);
		}
		
		initCheckbox();
	}

		//GoodAdapter 单个商品点击事件
	@Override
	public void onItemClickListener(int pos) {
	}
	
	/**
	 * The select-all box is checked exactly when the counts match. With 3 goods, 3 selected checks
	 * it and 2 clears it. With no goods and nothing selected, 0 equals 0, so it is checked.
	 */
	private void initCheckbox(){
		if(delGoods.size() == goodViewList.size()){
			ckbox_all.setChecked(true);
		}else{
			ckbox_all.setChecked(false);
		}
		if(delGoods.size() > 0){
			tv_delete.setVisibility(View.VISIBLE);
		}else{
			tv_delete.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Holds the activity through BaseHandler. Messages are dropped when getSolid returns null.
	 */
	static class GoodListEditHandler extends BaseHandler<GoodListEditActivity>{
		
		private GoodListEditHandler(GoodListEditActivity solid){
			super(solid);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final GoodListEditActivity solid = getSolid();
			if(solid == null){
				return;
			}
			switch (msg.what)
			{
				case MSG_GET_GOODS_SUCCEED:
					solid.toGetDataSucceed();
					break;
				case MSG_DELETE_GOOD_SUCCEED:
					solid.toDeleteGoodSucceed(msg.getData());
					break;
				case MSG_DELETE_GOOD_FAIL:
					solid.toDeleteGoodFial(msg.getData());
					break;
			}
		}
	}
	
	/**
	 * Replaces the shown list with the loaded one. A null or empty result leaves it empty.
	 */
	private void toGetDataSucceed(){
		goodViewList.clear();
		if(goodList != null && goodList.size() >0){
			goodViewList.addAll(goodList);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A delete-all closes the screen. Otherwise the deleted goods leave both lists and the
	 * selection resets. A null bundle only hides the loading view.
	 */
	private void toDeleteGoodSucceed(Bundle b){
		hideLoading();
		boolean isCheckAll;
		if(b != null){
			isCheckAll = b.getBoolean("isCheckAll");
			if(isCheckAll == true){
				delGoods.clear();
				ToastUtils.showTextToast("清空商品成功");
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}else{
				ToastUtils.showTextToast("删除商品成功");
				goodViewList.removeAll(delGoods);
				goodList.removeAll(delGoods);
				delGoods.clear();
				initCheckbox();//更新checkbox状态，防止出现单选框和全选不一致的问题
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Code 1 means the request threw before any other code was set. Code 2 means the local update
	 * failed. Any other value, including 0, shows the server-error toast.
	 */
	private void toDeleteGoodFial(Bundle b){
		hideLoading();
		if(b != null){
			int errorCode = b.getInt("errorCode");
			if(errorCode == 1){
				ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
			}else if(errorCode == 2){
				LogUtils.e(TAG, "删除商品，操作本地数据库失败");
				ToastUtils.showTextToast("删除商品失败");
			}else{
				ToastUtils.showTextToast("服务器异常，请稍后重试");
			}
		}
	}
	
	@Override
	protected void doDestroy() {
	}	

	/**
	 * Runs on the deleteGoods worker thread, because it makes synchronous HTTP calls. It gathers
	 * devices of both stored types and posts an update with the value "0" for each one. Server
	 * refusals are only logged, and any exception stops the remaining devices.
	 */
	private void cleanDevicSyncTime(){
		
		try {
            OrmliteDevicesDao devicesDao = new OrmliteDevicesDao();
            List<OrmliteDevices> list_devBt = devicesDao.queryDevicesByTpye("btScale");
            List<OrmliteDevices> list_devNet = devicesDao.queryDevicesByTpye("netScale");
            
            List<OrmliteDevices> list_devs = new ArrayList<OrmliteDevices>();//需要操作的设备包含了NetScale和BTScale两种
            if(list_devBt != null && list_devBt.size() > 0){
            	list_devs.addAll(list_devBt);
            }
            if(list_devNet != null && list_devNet.size() > 0){
            	list_devs.addAll(list_devNet);
            }
            String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
            
            String url_boceScale = ScaleOkHttpConstants.SERVER_IP + "scaleService/updateScale";
            String scaleJson;
            Response response;
            
            int userId = (Integer) SPHelper.get(getContext(), "loginID", 0);
            for(OrmliteDevices dev : list_devs){
            	// Only devices without the 8 bit are sent. For example, info 12 (binary 1100) has
            	// it and is skipped, while info 5 (0101) lacks it and is sent.
            	if((dev.getInfo() & 8) != 8){
            		//满足条件的设备才需要清空最后同步时间
            		scaleJson = ScaleOkHttpUtils.updateScaleInfo(getContext(), 
                    		loginToken, dev.getMacAddress(), userId, String.valueOf(0));
            		response = OkHttpUtils.post().url(url_boceScale)
                    		.addParams("json", scaleJson)
                    		.build().execute();
            		if(null != response && response.isSuccessful()){
            			String json = response.body().string();
            			if(!ScaleUtil.isStringEmpty(json)){
        	                JSONObject jObject = new JSONObject(json);
        	                int codeId = jObject.getInt("codeId");
        	                if(codeId != 1){
        	                	LogUtils.e(TAG, "删除全部商品时，把设备最后同步时间清零失败：" + jObject.getString("message"));
        	                }
        	            }
            		}else if(null != response){
            			// Closes the body of an unsuccessful response so the connection is
            			// released.
            			response.body().close();
            		}
            	}
            }
        }catch (Exception e){
        	e.printStackTrace();
        }
	}
	
	/**
	 * Reads the select-all box once, and that single value picks both the request URL and the
	 * local update path.
	 */
	private void deleteGoods(){
		new Thread(new Runnable(){

			@Override
			public void run() {
				String loginToken = (String) SPHelper.get(getContext(), "loginToken", null);
				// Starts at 1, so the value stays 1 only when an exception skips every other
				// assignment, for example when execute throws.
				int errorCode = 1;
				String url;
				boolean isCheckAll = ckbox_all.isChecked();
				if(isCheckAll == true){
					url = ScaleOkHttpUtils.deleteAllGoods(getContext(), loginToken);
				}else{
					url = ScaleOkHttpUtils.deleteManyGoods(getContext(), loginToken, delGoods);
				}
				
			    try
			    {
			        Response response;
			        response = OkHttpUtils.get().url(url).build().execute();
			        if(null != response && response.isSuccessful()){
			            String json = response.body().string();
			            if(!ScaleUtil.isStringEmpty(json)){
			                JSONObject jObject = new JSONObject(json);
			                int codeId = jObject.getInt("codeId");
			                if(codeId == 1){

			                	OrmliteGoodDao goodDao = new OrmliteGoodDao();
			                	boolean isSucceed = false;
			                	if(isCheckAll == true){
			                		// Delete-all marks the whole loaded list. The device reset
			                		// that follows cannot change the outcome.
			                		isSucceed = goodDao.updateGoodsDeleteStaut(goodList);
			                		cleanDevicSyncTime();//NetWork有数据返回，直接成功，然后去请求清空设备最后同步时间，不予理会
			                	}else{
			                		isSucceed = goodDao.updateGoodsDeleteStaut(delGoods);
			                	}
			                	if(isSucceed == true){
			                		Message msg = new Message();
			                		msg.what = MSG_DELETE_GOOD_SUCCEED;
			                		Bundle b = new Bundle();
			                		b.putBoolean("isCheckAll", isCheckAll);
			                		msg.setData(b);
			                		mHandler.sendMessage(msg);
			                		// Returning here skips the failure message below.
			                		return;
			                	}else{
			                		// The server accepted the delete but the local update failed.
			                		errorCode = 2;
			                	}
			                }else{
			                	// The server answered with a codeId other than 1.
			                	errorCode = 0;
			                }
			            }else{
			            	// An empty body counts as a server error.
			            	errorCode = 0;
			            }
			        }else{
			        	if(null != response){
			        		response.body().close();
			        	}
			        	// A failed HTTP status or a null response counts as a server error.
			        	errorCode = 0;
			        }
			    }
			    catch(Exception e)
			    {
			        e.printStackTrace();
			    }
			    
			    Message msg = new Message();
	            msg.what = MSG_DELETE_GOOD_FAIL;
	            Bundle b = new Bundle();
	    		b.putInt("errorCode", errorCode);
	    		msg.setData(b);
	            mHandler.sendMessage(msg);
			}
		}).start();
	}
}
