/*
 * Stores and queries order-detail rows through an ORMLite DAO taken from the shared database
 * handler. Each method checks that the DAO exists and turns SQL errors into null or false. Queries
 * either filter detail rows by goodNumber and a half-open orderTimestamp window, or aggregate them
 * with raw SQL grouped by goodName.
 */
package com.android.bt.scale.common.utils.ormlite.dao;

import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrmliteOrderDetailDao {
	private static final String TAG = "OrmliteOrderDetailDao";

	/**
	 * Null when the handler singleton was null at construction; every method checks it first.
	 */
	private Dao<OrmliteOrderDetail, Integer> orderDetailDaoOpe;
	private OrmliteDatabaseHandler databaseHandler;

	public OrmliteOrderDetailDao() throws SQLException {
		databaseHandler = OrmliteDatabaseHandler.getInstance();
		if (OrmliteOrderDetailDao.this.databaseHandler != null) {
			orderDetailDaoOpe = OrmliteOrderDetailDao.this.databaseHandler
					.getDao(OrmliteOrderDetail.class);
		}
	}

	public boolean orderDetailAdd(OrmliteOrderDetail orderDetail) {
		if (orderDetail == null) {
			return false;
		}
		try {
			if (orderDetailDaoOpe != null) {
				orderDetailDaoOpe.create(orderDetail);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean orderDetailBatchAdd(List<OrmliteOrderDetail> orderDetailList) {
		if (orderDetailList == null || orderDetailList.size() <= 0) {
			return false;
		}
		try {
			if (orderDetailDaoOpe != null) {
				orderDetailDaoOpe.create(orderDetailList);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<OrmliteOrderDetail> queryAllOrderDetail() {
		try {
			if (orderDetailDaoOpe != null) {
				return orderDetailDaoOpe.queryForAll();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * ORMLite deletes the given details by id. A null or empty list returns false.
	 */
	public boolean orderBatchDelete(List<OrmliteOrderDetail> orderDetails) {
		if (orderDetails == null || orderDetails.size() <= 0) {
			return false;
		}
		try {
			if (orderDetailDaoOpe != null) {
				orderDetailDaoOpe.delete(orderDetails);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获取订单细节中所有不重复的商品编号（不按时间过滤）
	 * @return 商品编号列表
     */
	public List<Integer> queryOnTimeAllGoods(long leftTime, long rightTime){
		try {
			if (orderDetailDaoOpe != null){
				List<OrmliteOrderDetail> details =
						orderDetailDaoOpe.queryBuilder().selectColumns("goodNumber").distinct().query();
				// An empty table gives null rather than an empty list.
				if((details != null) && (details.size() > 0)){
					List<Integer> goodIds = new ArrayList<>();
					for(int i=0; i < details.size(); i++){
						goodIds.add(details.get(i).getGoodNumber());
					}

					return goodIds;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * 获取时间段内包含商品的所有订单细节
	 * 谓词：（@leftTime <= time < @rightTime)
	 * @param goodNumber 商品编号
	 * @param leftTime 开始时间
	 * @param rightTime 结束时间
     */
	public List<OrmliteOrderDetail> queryOnTimeGoodOrderDetail(int goodNumber, long leftTime, long rightTime){
		try {
			if (orderDetailDaoOpe != null){
				return orderDetailDaoOpe
						.queryBuilder()
						.where()
						.eq("goodNumber", goodNumber)
						.and()
						.ge("orderTimestamp", leftTime)
						.and()
						.lt("orderTimestamp", rightTime).query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 按商品名称分组统计时间段内的订单金额
	 */
	public List<String[]> queryOnTimeGoodOrderDetailByName(long leftTime, long rightTime){
		if(orderDetailDaoOpe ==null){
			return null;
		}
		// Each result row is a String array of goodName and its summed orderMoney as text. Groups
		// cover rows with leftTime <= orderTimestamp < rightTime, and no order-status filter
		// applies here.
		String sql = "select goodName, sum(orderMoney) "+
				             "from orderDetailTable where orderTimestamp>="+leftTime +" and orderTimestamp<"+rightTime+ " GROUP BY goodName";
		GenericRawResults<String[]> rawResults;
		try {
			rawResults = orderDetailDaoOpe.queryRaw(sql);
			return rawResults.getResults();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
