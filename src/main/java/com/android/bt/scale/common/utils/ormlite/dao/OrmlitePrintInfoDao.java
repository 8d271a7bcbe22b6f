/*
 * Looks up, adds and updates print-format records through an ORMLite DAO taken from the shared
 * database handler, keyed by an address string and a type string. A lookup returns the first row
 * matching both values. Each method reports null or false when the DAO is missing or SQL fails.
 */
package com.android.bt.scale.common.utils.ormlite.dao;

import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmlitePrintInfo;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class OrmlitePrintInfoDao {
	private static final String TAG = "OrmlitePrintInfoDao";

	private Dao<OrmlitePrintInfo, Integer> printInfoDaoOpe;
	private OrmliteDatabaseHandler databaseHandler;

	public static final String PRINT_YTPE = "print";
	public static final String PRINT_LABEL_YTPE = "printlabel";
	public static final String BT_PRINT_YTPE = "btPrint";
	public static final String BT_PRINT_LABEL_YTPE = "btPrintlabel";

	public OrmlitePrintInfoDao() throws SQLException {
		databaseHandler = OrmliteDatabaseHandler.getInstance();
		if (OrmlitePrintInfoDao.this.databaseHandler != null) {
			printInfoDaoOpe = OrmlitePrintInfoDao.this.databaseHandler.getDao(OrmlitePrintInfo.class);
		}
	}

	public OrmlitePrintInfo getPrintFormatInfo(String id, String type) {
		// An id that ScaleUtil.isStringEmpty rejects returns null before any query runs.
		if(ScaleUtil.isStringEmpty(id)){
			return null;
		}
		try {
			if (printInfoDaoOpe != null) {
				List<OrmlitePrintInfo> list = printInfoDaoOpe.queryBuilder().where()
																	 .eq("address", id)
																	 .and()
																	 .eq("type", type).query();
				// If several rows share the same address and type, only the first one returned is
				// used.
				if(list != null && list.size() > 0){
					return list.get(0);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}


	public boolean printInfoAdd(OrmlitePrintInfo printInfo) {
		if (printInfo == null) {
			return false;
		}
		try {
			if (printInfoDaoOpe != null) {
				printInfoDaoOpe.create(printInfo);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * true only means the update ran without an SQLException. The count of updated rows is not
	 * checked, so an id that matches no row still returns true.
	 */
	public boolean printInfoUpdate(OrmlitePrintInfo printInfo) {
		if (printInfo == null) {
			return false;
		}
		try {
			if (printInfoDaoOpe != null) {
				printInfoDaoOpe.update(printInfo);
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
}
