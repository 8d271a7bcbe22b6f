package com.android.bt.scale.common.utils.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.bt.scale.common.utils.LogUtils;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrder;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteOrderDetail;
import com.android.bt.scale.common.utils.ormlite.beans.OrmlitePrintInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 本地数据库，每个登录的店铺一个数据库文件。
 * getInstance() 在登录店铺的数据库打开之前返回 null，各处的工作线程据此等待数据库就绪；
 * 退出登录时 close() 之后 ormliteUnRegister() 把它置回 null。
 */
public class OrmliteDatabaseHandler extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "OrmliteDatabaseHandler";
	private static final int DATABASE_VERSION = 1;

	private static volatile OrmliteDatabaseHandler instance = null;

	private OrmliteDatabaseHandler(Context context, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);
	}

	/**
	 * Null until ormliteRegister has opened the logged-in shop's database, and again after
	 * ormliteUnRegister.
	 */
	public static OrmliteDatabaseHandler getInstance() {
		return instance;
	}

	/**
	 * 打开登录店铺的数据库（文件名带店铺id）。建表在这里完成，完成后 getInstance() 才不为 null，
	 * 所以应在工作线程调用。已经打开时不做任何事。
	 */
	public static synchronized void ormliteRegister(Context context, int shopId) {
		if (instance != null) {
			return;
		}
		OrmliteDatabaseHandler handler = new OrmliteDatabaseHandler(
				context.getApplicationContext(), "scale_" + shopId + ".db");
		// Opening the database here runs onCreate for a new file, so the tables exist before any
		// waiting thread sees the instance.
		handler.getWritableDatabase();
		instance = handler;
		LogUtils.d(TAG, "数据库已打开：scale_" + shopId + ".db");
	}

	/**
	 * Drops the instance and the DAOs cached for its connection, so the next login opens its own
	 * database. Call close() first.
	 */
	public void ormliteUnRegister() {
		synchronized (OrmliteDatabaseHandler.class) {
			if (instance == this) {
				instance = null;
			}
		}
		DaoManager.clearCache();
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, OrmliteDevices.class);
			TableUtils.createTable(connectionSource, OrmliteGood.class);
			TableUtils.createTable(connectionSource, OrmliteOrder.class);
			TableUtils.createTable(connectionSource, OrmliteOrderDetail.class);
			TableUtils.createTable(connectionSource, OrmlitePrintInfo.class);
		} catch (SQLException e) {
			LogUtils.e(TAG, "创建数据表失败：" + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Only version 1 exists; a newer file would be rebuilt from scratch.
		try {
			TableUtils.dropTable(connectionSource, OrmliteDevices.class, true);
			TableUtils.dropTable(connectionSource, OrmliteGood.class, true);
			TableUtils.dropTable(connectionSource, OrmliteOrder.class, true);
			TableUtils.dropTable(connectionSource, OrmliteOrderDetail.class, true);
			TableUtils.dropTable(connectionSource, OrmlitePrintInfo.class, true);
		} catch (SQLException e) {
			LogUtils.e(TAG, "删除数据表失败：" + e.getMessage());
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}
}
