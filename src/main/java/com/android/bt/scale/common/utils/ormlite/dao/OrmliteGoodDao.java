/*
 * Wraps the ORMLite Dao for goodTable. Each public call first checks for a missing database and
 * then returns null, false, 0 or an empty list instead of failing. The display queries build on
 * showGoodsWhere, which keeps only rows with isDelete 0, sorted by goodNumber. Dropped goods are
 * marked through updateGoodsDeleteStaut, found again with queryDeleteGoods and removed with
 * goodDeleteList. goodUpdateList, updateGoodsDeleteStaut and updateGoodsIsNeedSync run their loops
 * inside TransactionManager, so one failing row rolls back the earlier ones.
 */
package com.android.bt.scale.common.utils.ormlite.dao;

import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 *
 *	good dao api
 *
 *	Goods are never removed by the goods sync: a good that left the platform gets isDelete 1, stays
 *	until the scales have been told (goodDeleteList), and is left out of every "show" query. isNew
 *	is the dirty flag for the goods still to be sent to a scale.
 *
 */
public class OrmliteGoodDao {
	private static final String TAG = "OrmliteGoodDao";

	/** 计件商品的计价方式 */
	private static final int UNIT_NUMBER = 5;

	/**
	 * Null when no handler existed at construction. Every public method tests it before use.
	 */
	private Dao<OrmliteGood, Integer> goodDaoOpe;
	/**
	 * Kept for its connection source, which the transactional methods need. It is captured once,
	 * so a Dao object built before the database opened stays unusable afterwards and must be
	 * created again.
	 */
	private OrmliteDatabaseHandler databaseHandler;

	/**
	 * goodDaoOpe stays null when no database handler is available; queries then return null,
	 * false or 0.
	 */
	public OrmliteGoodDao() throws SQLException {
		databaseHandler = OrmliteDatabaseHandler.getInstance();
		if (databaseHandler != null) {
			// getDao returns the Dao that DaoManager caches for this connection. Creating many
			// OrmliteGoodDao objects reuses it until ormliteUnRegister clears the cache.
			goodDaoOpe = databaseHandler.getDao(OrmliteGood.class);
		}
	}

	/**
	 * 未删除商品的查询条件，按货号排序；调用前 goodDaoOpe 不为 null
	 */
	private Where<OrmliteGood, Integer> showGoodsWhere() throws SQLException {
		return goodDaoOpe.queryBuilder().orderBy("goodNumber", true)
				.where().eq("isDelete", 0);
	}

	/**
	 * 称重商品（未删除），按货号排序
	 */
	public List<OrmliteGood> queryWeightShowGood() throws SQLException {
		if (goodDaoOpe != null) {
			// Using ne on goodUnit 5 puts every other pricing mode on the weighed list, including
			// 0 and any unknown value.
			return showGoodsWhere().and().ne("goodUnit", UNIT_NUMBER).query();
		}
		return null;
	}

	/**
	 * 计件商品（未删除），按货号排序
	 */
	public List<OrmliteGood> queryNumberShowGood() throws SQLException {
		if (goodDaoOpe != null) {
			return showGoodsWhere().and().eq("goodUnit", UNIT_NUMBER).query();
		}
		return null;
	}

	/**
	 * 选择过的商品，按选择次数从多到少
	 */
	public List<OrmliteGood> queryChooseTimes() throws SQLException {
		if (goodDaoOpe != null) {
			// Goods with choose 0 are left out. Goods with equal counts come back in whatever
			// order SQLite returns them.
			return goodDaoOpe.queryBuilder().orderBy("choose", false)
					.where().eq("isDelete", 0)
					.and().gt("choose", 0)
					.query();
		}
		return null;
	}

	public void goodUpdate(OrmliteGood good) throws SQLException {
		if (goodDaoOpe != null) {
			goodDaoOpe.update(good);
		}
	}

	/**
	 * 批量添加商品（Dao 的批量创建在一个事务里完成）。空列表直接返回 true。
	 */
	public boolean goodAddList(List<OrmliteGood> goodList) {
		if (goodList == null || goodList.size() <= 0) {
			return true;
		}
		try {
			if (goodDaoOpe != null) {
				// Any SQLException from the batch insert ends in the catch below, and the method
				// then returns false.
				goodDaoOpe.create(goodList);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 批量更新商品，在一个事务里完成，任何一条失败则全部回滚并返回 false。空列表直接返回 true。
	 */
	public boolean goodUpdateList(final List<OrmliteGood> goodList) {
		if (goodList == null || goodList.size() <= 0) {
			return true;
		}
		if (goodDaoOpe == null) {
			return false;
		}
		try {
			// callInTransaction commits only if call returns normally. An exception from any
			// update rolls back all earlier updates and arrives here as a SQLException, which
			// turns into false.
			return TransactionManager.callInTransaction(databaseHandler.getConnectionSource(),
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							for (int i = 0; i < goodList.size(); i++) {
								goodDaoOpe.update(goodList.get(i));
							}
							return true;
						}
					});
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 所有未删除的商品，按货号排序。数据库不可用或查询失败时返回空列表。
	 */
	public List<OrmliteGood> queryAllGoods() {
		try {
			if (goodDaoOpe != null) {
				return showGoodsWhere().query();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return new ArrayList<OrmliteGood>();
	}

	/**
	 * 把商品标记为已删除（isDelete=1），同步到秤以后由 goodDeleteList 真正删除。
	 * 在一个事务里完成，空列表直接返回 true。
	 */
	public boolean updateGoodsDeleteStaut(final List<OrmliteGood> goodList) {
		if (goodList == null || goodList.size() <= 0) {
			return true;
		}
		if (goodDaoOpe == null) {
			return false;
		}
		try {
			return TransactionManager.callInTransaction(databaseHandler.getConnectionSource(),
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							// Only isDelete is written. Other changes on the passed objects are
							// not saved, and each object's getId must match the id of its stored
							// row.
							String sql = "update goodTable set isDelete=1 where id=?";
							for (int i = 0; i < goodList.size(); i++) {
								goodDaoOpe.executeRaw(sql, String.valueOf(goodList.get(i).getId()));
							}
							return true;
						}
					});
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 未删除的商品数量
	 */
	public int queryShowGoodsCount() throws SQLException {
		if (goodDaoOpe != null) {
			return (int) goodDaoOpe.queryBuilder().where().eq("isDelete", 0).countOf();
		}
		return 0;
	}

	/**
	 * 已标记删除、还没同步到秤的商品
	 */
	public List<OrmliteGood> queryDeleteGoods() throws SQLException {
		if (goodDaoOpe != null) {
			return goodDaoOpe.queryBuilder().where().eq("isDelete", 1).query();
		}
		return null;
	}

	/**
	 * 最后修改时间晚于 time（秒）的未删除商品
	 */
	public List<OrmliteGood> queryMoreTimeGoods(int time) throws SQLException {
		if (goodDaoOpe != null) {
			// gt is strict: with time 1000, a good last changed at exactly 1000 is left out.
			return showGoodsWhere().and().gt("lastTime", time).query();
		}
		return null;
	}

	/**
	 * 清除所有商品的脏标记
	 */
	public void cleanAllisNewColumn() throws SQLException {
		if (goodDaoOpe != null) {
			UpdateBuilder<OrmliteGood, Integer> updateBuilder = goodDaoOpe.updateBuilder();
			// There is no where clause, so the update touches every row, including goods marked as
			// deleted.
			updateBuilder.updateColumnValue("isNew", 0);
			updateBuilder.update();
		}
	}

	/**
	 * 设置商品的脏标记（isNew），在一个事务里完成
	 */
	public void updateGoodsIsNeedSync(final List<OrmliteGood> goodList, final int isNew)
			throws SQLException {
		if (goodDaoOpe != null && goodList != null && goodList.size() > 0) {
			TransactionManager.callInTransaction(databaseHandler.getConnectionSource(),
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							// Both values are bound as string arguments, because executeRaw takes
							// its arguments as strings.
							String sql = "update goodTable set isNew=? where id=?";
							for (int i = 0; i < goodList.size(); i++) {
								goodDaoOpe.executeRaw(sql, String.valueOf(isNew),
										String.valueOf(goodList.get(i).getId()));
							}
							return true;
						}
					});
		}
	}

	/**
	 * 带脏标记、需要发送到秤的未删除商品
	 */
	public List<OrmliteGood> queryNeedSyncToScaleGoods() throws SQLException {
		if (goodDaoOpe != null) {
			return showGoodsWhere().and().eq("isNew", 1).query();
		}
		return null;
	}

	/**
	 * 从数据库删除商品
	 */
	public void goodDeleteList(List<OrmliteGood> goodList) throws SQLException {
		if (goodDaoOpe != null && goodList != null && goodList.size() > 0) {
			// delete on a collection matches each row by the object's id field, so objects that do
			// not carry their stored id remove nothing.
			goodDaoOpe.delete(goodList);
		}
	}

	/**
	 * 商品最后修改时间中最晚的一个（秒），没有商品时为 0
	 */
	public int getLastUpdateTime() throws SQLException {
		if (goodDaoOpe != null) {
			return (int) goodDaoOpe.queryRawValue("select max(lastTime) from goodTable");
		}
		return 0;
	}

	/**
	 * 按货号查找商品，同一货号有多条时优先未删除的；找不到返回 null
	 */
	public OrmliteGood queryOnNumberGood(int goodNumber) throws SQLException {
		if (goodDaoOpe != null) {
			// Sorting isDelete ascending puts a row with 0 before a row with 1. That is how
			// queryForFirst prefers the good that is not deleted.
			return goodDaoOpe.queryBuilder().orderBy("isDelete", true)
					.where().eq("goodNumber", goodNumber)
					.queryForFirst();
		}
		return null;
	}

	/**
	 * 按商品名称查找商品图片；找不到商品返回 null
	 */
	public String queryGoodImgOnName(String goodName) throws SQLException {
		if (goodDaoOpe != null) {
			OrmliteGood good = goodDaoOpe.queryBuilder().orderBy("isDelete", true)
					.where().eq("goodName", new SelectArg(goodName))
					.queryForFirst();
			if (good != null) {
				return good.getGoodPictureUrl();
			}
		}
		return null;
	}
}
