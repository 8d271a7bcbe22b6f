/*
 * Reads and writes order rows through an ORMLite DAO taken from the shared database handler, and
 * builds new order keys from the newest stored key. Every public method checks the DAO first, so
 * when the handler was unavailable at construction the methods return null, false or 0 instead of
 * throwing. Most reads leave out rows whose orderStatus is 2. Totals come either from raw SQL SUM
 * queries or from in-memory loops over a list the caller has already fetched. SQL errors are
 * printed and mapped to the same null, false or 0 results.
 */
package com.android.bt.scale.common.utils.ormlite.dao;

import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.TimeUlit;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class OrmliteOrderDao {
	private static final String TAG = "OrmliteOrderDao";

	/**
	 * Stays null when the handler singleton is null; every method tests it before use.
	 */
	private Dao<OrmliteOrder, Integer> orderDaoOpe;
	private OrmliteDatabaseHandler databaseHandler;

	public OrmliteOrderDao() throws SQLException {
		databaseHandler = OrmliteDatabaseHandler.getInstance();
		if (OrmliteOrderDao.this.databaseHandler != null) {
			orderDaoOpe = OrmliteOrderDao.this.databaseHandler
					.getDao(OrmliteOrder.class);
		}
	}

	/**
	 * create order number.
	 *
	 * @param orderTime order time in seconds
	 * @return the order number.
	 */
	public String createOrderKey(long orderTime) {
		if (orderDaoOpe == null)
			return null;
		List<String[]> result = null;
		GenericRawResults<String[]> rawResults;
		// Fetches the row with the highest orderId. Because the query uses "select *", the
		// previous key is read by position (index 8, the ninth column), so this depends on the
		// table's column order.
		String sql = "select * from orderTable order by orderId desc LIMIT 1";
		try {
			rawResults = orderDaoOpe.queryRaw(sql);
			result = rawResults.getResults();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		String lastOrderKey = "";
		// An empty table leaves lastOrderKey empty, which starts the sequence at 0001.
		if (result != null && result.size() > 0) {
			lastOrderKey = result.get(0)[8];
		}
		String orderKey;
		if (ScaleUtil.isStringEmpty(lastOrderKey)) {
			// orderTime is in seconds and is scaled to milliseconds. The key is the 12-character
			// yyMMddHHmmss stamp, then the sequence 0001, then getRandomNumber(6).
			orderKey = TimeUlit.timeMillisToDateStr(orderTime * 1000,
					"yyMMddHHmmss") + "0001" + ScaleUtil.getRandomNumber(6);
		} else {
			orderKey = createOrderKeyOnOldKey(orderTime, lastOrderKey);
		}
		return orderKey;
	}

	/**
	 * Derives the next key from oldKey. The time stamp always comes from orderTime, and the
	 * four-digit sequence carries on from oldKey only when both fall on the same yyMMdd day. A
	 * null key, or one that is not exactly 22 characters, is treated as absent and gets sequence
	 * 0001.
	 */
	public String createOrderKeyOnOldKey(long orderTime, String oldKey) {
		if (oldKey == null || oldKey.length() != 22) {
			return TimeUlit.timeMillisToDateStr(orderTime * 1000,
					"yyMMddHHmmss") + "0001" + ScaleUtil.getRandomNumber(6);
		}

		String orderKey = null;
		try {
			final long time = orderTime * 1000;
			String orderTimeStr = TimeUlit.timeMillisToDateStr(time,
					"yyMMddHHmmss");
			// The first six characters of a key are its yyMMdd day, and characters 12 to 15 hold
			// the sequence.
			String oldTimeStr = oldKey.substring(0, 6);
			String nowTimeStr = TimeUlit.timeMillisToDateStr(time, "yyMMdd");
			int diffNumber = 1;
			// Example: on the same day, an old sequence of 0041 gives diffNumber 42, which is
			// padded to 0042 below; on a different day the sequence restarts at 1 and becomes
			// 0001.
			if (oldTimeStr.equals(nowTimeStr)) {
				// If these four characters are not digits, parseInt throws, and the catch below
				// leaves orderKey null.
				diffNumber = Integer.parseInt(oldKey.substring(12, 16)) + 1;
			}
			// pad the daily sequence number to four digits
			switch (String.valueOf(diffNumber).length()) {
			case 1:
				orderTimeStr += "000" + diffNumber;
				break;
			case 2:
				orderTimeStr += "00" + diffNumber;
				break;
			case 3:
				orderTimeStr += "0" + diffNumber;
				break;
			case 4:
				orderTimeStr += diffNumber;
				break;
			default:
				orderTimeStr += null;
				break;
			}
			orderKey = orderTimeStr + ScaleUtil.getRandomNumber(6);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return orderKey;
	}

	/**
	 * Returns true only when create ran without an SQLException. A null order or a missing DAO
	 * returns false.
	 */
	public boolean orderAdd(OrmliteOrder order) {
		if (order == null) {
			return false;
		}
		try {
			if (orderDaoOpe != null) {
				orderDaoOpe.create(order);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Inserts the whole list in one create call. A null or empty list returns false without
	 * touching the database.
	 */
	public boolean orderBatchAdd(List<OrmliteOrder> orderList) {
		if (orderList == null || orderList.size() <= 0) {
			return false;
		}
		try {
			if (orderDaoOpe != null) {
				orderDaoOpe.create(orderList);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * ORMLite deletes the given orders by their ids. A null or empty list returns false.
	 */
	public boolean orderBatchDelete(List<OrmliteOrder> orderList) {
		if (orderList == null || orderList.size() <= 0) {
			return false;
		}
		try {
			if (orderDaoOpe != null) {
				orderDaoOpe.delete(orderList);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Runs every update inside one transaction, so an SQLException from any update rolls back the
	 * earlier ones and the method returns false. A null or empty list counts as success and
	 * returns true, while a missing handler returns false.
	 */
	public boolean orderUpdateList(final List<OrmliteOrder> list) {
		if ((list != null) && (list.size() > 0)) {
			if (OrmliteOrderDao.this.databaseHandler == null) {
				return false;
			}
			TransactionManager transactionManager = new TransactionManager(
					OrmliteOrderDao.this.databaseHandler.getConnectionSource());
			Callable<Boolean> callable = new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					for (int i = 0; i < list.size(); i++) {
						if (orderDaoOpe != null) {
							orderDaoOpe.update(list.get(i));
						}
					}
					return true;
				}
			};
			try {
				return transactionManager.callInTransaction(callable);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Returns every order whose orderStatus is not 2, in the database's default order. getAllOrder
	 * below also returns the status-2 rows.
	 */
	public List<OrmliteOrder> queryAllOrder() {
		try {
			if (orderDaoOpe != null) {
				return orderDaoOpe.queryBuilder().where()
						.ne("orderStatus", 2)
						.query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<OrmliteOrder> getAllOrder() {
		try {
			if (orderDaoOpe != null) {
				return orderDaoOpe.queryBuilder().query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public OrmliteOrder queryOrderForId(int orderId) {
		try {
			if (orderDaoOpe != null) {
				return orderDaoOpe.queryForId(orderId);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 谓词：（@leftTime <= time < @rightTime)
	 * @param leftTime 开始时间
	 * @param rightTime 结束时间
     */
	public List<OrmliteOrder> queryOnTimeOrder(long leftTime, long rightTime) {
		try {
			if (orderDaoOpe != null) {
				// Rows with orderStatus 2 are left out in addition to those outside the time
				// window.
				return orderDaoOpe
						.queryBuilder()
						.where()
						.ne("orderStatus", 2)
						.and()
						.ge("orderTimestamp",
								leftTime)
						.and()
						.lt("orderTimestamp",
								rightTime).query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 返回的结果倒序
	 * @param leftTime 开始时间
	 * @param rightTime 结束时间
	 */
	public List<OrmliteOrder> queryOnTimeOrderDesc(long leftTime, long rightTime) {
		try {
			if (orderDaoOpe != null) {
				// Same filter as queryOnTimeOrder, but sorted by orderId descending, so the
				// highest id comes first.
				return orderDaoOpe.queryBuilder().orderBy("orderId", false)
						.where()
						.ne("orderStatus", 2)
						.and()
						.ge("orderTimestamp",
								leftTime)
						.and()
						.lt("orderTimestamp",
								rightTime).query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Sums getOrderClosingPrices over the caller's list into a long. A null or empty list gives 0,
     * and entries are dereferenced without a null check.
     */
    public long	queryClosingPricesSum(List<OrmliteOrder> list){
        long total = 0;
        if((list != null) && (list.size() > 0)){
	        for (int j = 0; j < list.size(); j++) {
	        	total = total+ list.get(j).getOrderClosingPrices();
	        }
        }
        return total;
    }

	/**
	 * 谓词：（@leftTime <= time < @rightTime)
	 * @param leftTime 开始时间
	 * @param rightTime 结束时间
     */
	public long	queryOnTimeClosingPricesSum(long leftTime, long rightTime, List<OrmliteOrder> list){
        long total = 0;
        if((list != null) && (list.size() > 0)){
	        for (int j = 0; j < list.size(); j++) {
	        	OrmliteOrder order = list.get(j);
	        	// Unlike the SQL overload, this in-memory version skips null entries but does not
	        	// exclude orderStatus 2. An entry whose timestamp equals rightTime is left out.
	        	if(order != null && order.getOrderTimestamp() >=leftTime && order.getOrderTimestamp() < rightTime){
	        		total = total+ list.get(j).getOrderClosingPrices();
	        	}
	        }
        }
        return total;
    }

    public long queryOnTimeClosingPricesSum(long leftTime, long rightTime){
        if(orderDaoOpe ==null){
            return 0;
        }
        // SUM over no matching rows yields SQL NULL, which the null check below turns into 0.
        String sql = "select sum(orderClosingPrices) from orderTable where orderStatus!=2"+
                              " and orderTimestamp>="+leftTime +" and orderTimestamp<"+rightTime ;
        GenericRawResults<String[]> rawResults;
        if(orderDaoOpe ==null){
            return 0;
        }
        try {
            rawResults = orderDaoOpe.queryRaw(sql);
            List<String[]> list = rawResults.getResults();
            // One result row is expected; its first column holds the sum as text and is parsed as
            // a long.
            if(list.size() ==1 && list.get(0)[0] !=null){
                return Long.parseLong(list.get(0)[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

	/**
	 * 谓词：（@leftTime <= time < @rightTime && employeeId == @employeeId)
	 * @param leftTime  开始时间
	 * @param rightTime 结束时间
	 * @param employeeId 员工ID
     * @return 返回订单总价
     */
	public long	queryOnTimeClosingPricesSum(long leftTime, long rightTime, int employeeId){
		if(orderDaoOpe ==null){
			return 0;
		}
		// Same query as the two-argument overload, with an extra employeeId filter.
		String sql = "select sum(orderClosingPrices) from orderTable where orderStatus!=2 and employeeId="+employeeId+" and orderTimestamp>="+leftTime +" and orderTimestamp<"+rightTime ;
		GenericRawResults<String[]> rawResults;
		if(orderDaoOpe ==null){
			return 0;
		}
		try {
			rawResults = orderDaoOpe.queryRaw(sql);
			List<String[]> list = rawResults.getResults();
			if(list.size() ==1 && list.get(0)[0]!=null){
				return Long.parseLong(list.get(0)[0]);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Sums orderTotalPrices rather than orderClosingPrices, with the same null and empty handling
	 * as queryClosingPricesSum.
	 */
	public long queryTotalPricesSum(List<OrmliteOrder> list){
        long total = 0;
        if((list != null) && (list.size() > 0)) {
	        for (int j = 0; j < list.size(); j++) {
	        	total = total+list.get(j).getOrderTotalPrices();
	        }
        }

        return total;
    }

	/**
	 * 谓词：（@leftTime <= time < @rightTime)
	 * @param leftTime 开始时间
	 * @param rightTime 结束时间
     */
    public long	queryOnTimeTotalPricesSum(long leftTime, long rightTime){
        // Database-side sum of orderTotalPrices over rows that are not status 2 and fall in the
        // window. Returns 0 when nothing matches or on an SQL error.
        String sql = "select sum(orderTotalPrices) from orderTable where orderStatus!=2"+
                              " and orderTimestamp>="+leftTime +" and orderTimestamp<"+rightTime ;
        GenericRawResults<String[]> rawResults;
        if(orderDaoOpe ==null){
            return 0;
        }
        try {
            rawResults = orderDaoOpe.queryRaw(sql);
            List<String[]> list = rawResults.getResults();
            if(list.size() ==1 && list.get(0)[0]!=null){
                return Long.parseLong(list.get(0)[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Adds closing prices only for entries whose payType is 0. Entries must not be null.
     */
    public long	queryCashClosingPricesSum(List<OrmliteOrder> list){
        long total = 0;
        if((list != null) && (list.size() > 0)){
            for (int j = 0; j < list.size(); j++) {
                if(list.get(j).getPayType() ==0){
                    total = total+ list.get(j).getOrderClosingPrices();
                }
            }
        }
        return total;
    }

	/**
	 * 谓词：（@leftTime <= time < @rightTime)
	 * @param leftTime 开始时间
	 * @param rightTime 结束时间
     */
    public long	queryOnTimeCashClosingPricesSum(long leftTime, long rightTime, List<OrmliteOrder> list){
        long total = 0;
        if((list != null) && (list.size() > 0)){
	        for (int j = 0; j < list.size(); j++) {
	        	OrmliteOrder order = list.get(j);
	        	// Null entries are skipped and the window is half-open; then only payType 0
	        	// counts. orderStatus is not checked.
	        	if(order != null && order.getOrderTimestamp() >=leftTime && order.getOrderTimestamp() < rightTime){
	        		if(list.get(j).getPayType() ==0){
		                total = total+ list.get(j).getOrderClosingPrices();
		            }
	        	}
	        }
        }
        return total;
    }

    public long queryOnTimeCashClosingPricesSum(long leftTime, long rightTime){
        // SQL version of the payType 0 sum. It also excludes orderStatus 2, which the list-based
        // overloads do not.
        String sql = "select sum(orderClosingPrices) from orderTable where payType=0 and orderStatus!=2"+
                              " and orderTimestamp>="+leftTime +" and orderTimestamp<"+rightTime ;
        GenericRawResults<String[]> rawResults;
        if(orderDaoOpe ==null){
            return 0;
        }
        try {
            rawResults = orderDaoOpe.queryRaw(sql);
            List<String[]> list = rawResults.getResults();
            if(list.size() ==1 && list.get(0)[0] !=null){
                return Long.parseLong(list.get(0)[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Counts rows whose orderStatus is not 2. queryAllOrdersCount below counts every row.
     */
    public long queryShowOrdersCount(){
		try {
			if (orderDaoOpe != null) {
				return orderDaoOpe.queryBuilder().where()
						.ne("orderStatus", 2).countOf();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
    }
    
    public long queryAllOrdersCount(){
		try {
			if(orderDaoOpe != null){
				return orderDaoOpe.queryBuilder().countOf();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
    }

	/**
	 * Returns orders flagged with orderIsNeedSync = 1, leaving out those with status 2.
	 */
	public List<OrmliteOrder> queryNeedSyncOrders() {
		try {
			if (orderDaoOpe != null) {
				return orderDaoOpe
						.queryBuilder()
						.where()
						.ne("orderStatus", 2)
						.and()
						.eq("orderIsNeedSync", 1).query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Deletes orders whose orderTimestamp is strictly below time and whose orderIsNeedSync is 0,
	 * so rows still flagged for sync survive whatever their age or status. Errors are only
	 * printed.
	 */
	public void deleteOldData(int time) {
		try {
			if (orderDaoOpe != null) {
				DeleteBuilder<OrmliteOrder, Integer> deleteBuilder = orderDaoOpe.deleteBuilder();
				Where<OrmliteOrder,Integer> delWhere = deleteBuilder.where();
				delWhere.lt("orderTimestamp",time).and().eq("orderIsNeedSync",0);
				deleteBuilder.delete();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

}
