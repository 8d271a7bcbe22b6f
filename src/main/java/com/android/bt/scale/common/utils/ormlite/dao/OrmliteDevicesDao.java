/*
 * Stores, looks up and changes saved scale device records in the devTable table, keyed in practice
 * by the macAddress column, through one ORMLite DAO. The constructor gets the DAO from the shared
 * database handler, and every method then checks that the DAO exists before using it. Whole-object
 * calls use the DAO's own create, update and delete. Single-column changes run parameterized raw
 * UPDATE statements that match on macAddress. Bulk updates run inside one transaction on the
 * handler's connection source.
 */
package com.android.bt.scale.common.utils.ormlite.dao;

import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteDevices;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 *
 *	device dao api
 *
 */
public class OrmliteDevicesDao {
	private final static String TAG = "OrmliteDevicesDao";
	/**
	 * Set only by the constructor, and only when the handler exists. While it is null, write
	 * methods do nothing and query methods return null or false.
	 */
	private Dao<OrmliteDevices, Integer> devicesDaoOpe;
	private OrmliteDatabaseHandler databaseHandler;
	/**
	 * Throws SQLException if getDao fails. A null handler does not throw; it leaves both fields
	 * unusable.
	 */
	public OrmliteDevicesDao() throws SQLException {
		databaseHandler = OrmliteDatabaseHandler.getInstance();
		if (databaseHandler!=null) {
			devicesDaoOpe = databaseHandler.getDao(OrmliteDevices.class);
		}
	}

	/**
	 * 删除
	 * @param dev
	 * @throws SQLException
	 */
	public void devicesDelete(OrmliteDevices dev)throws SQLException{
		if (devicesDaoOpe != null) {
			devicesDaoOpe.delete(dev);
		}
	}

	public void devicesAdd(List<OrmliteDevices> devList)throws SQLException{
		if (devicesDaoOpe != null) {
			devicesDaoOpe.create(devList);
		}
	}

	public void devicesAdd(OrmliteDevices dev)throws SQLException{
		if (devicesDaoOpe != null) {
			devicesDaoOpe.create(dev);
		}
	}

	public void devicesUpdate(OrmliteDevices dev)throws SQLException{
		if (devicesDaoOpe != null) {
			devicesDaoOpe.update(dev);
		}
	}

	/**
	 * 查找所有设备信息
	 */
	public List<OrmliteDevices> queryAllDevices()throws SQLException{
		// Stays null when there is no DAO. Callers must tell that apart from an empty list, which
		// means no rows.
		List<OrmliteDevices> result =null;
		if (devicesDaoOpe != null) {
			result = devicesDaoOpe.queryForAll();
		}
		return result;
	}

	/**
	 * 根据MAC地址取信息
	 * @throws SQLException
	 */
	public OrmliteDevices queryDevicesById(String macAddress)throws SQLException{
		List<OrmliteDevices> theDevices = null;
		if (devicesDaoOpe != null) {
			// Matches on the macAddress column, not on the Integer id the DAO is typed with.
			theDevices = devicesDaoOpe.queryBuilder().where().eq("macAddress", macAddress).query();
			// Exactly one match is needed. No match and duplicate rows for one MAC both end in
			// null, so a duplicated address cannot be fetched here.
			if (theDevices!= null && theDevices.size() == 1) {
				return theDevices.get(0);
			}
		}
		return null;
	}

	/**
	 * 取所有网络设备
	 * @throws SQLException
	 */
	public List<OrmliteDevices> queryNetDevices()throws SQLException{
		if (devicesDaoOpe != null) {
			// Builds WHERE type <> 'wirelessScale' AND type <> 'zBtprintf'. Under SQL rules a row
			// whose type is NULL fails both tests and is also left out.
			Where<OrmliteDevices, Integer> where =devicesDaoOpe.queryBuilder().where();
			where.ne("type", "wirelessScale");
			where.and();
			where.ne("type", "zBtprintf");
			PreparedQuery<OrmliteDevices> prepareQuery = where.prepare();
			return  devicesDaoOpe.query(prepareQuery);
		}
		return null;
	}
	/**
	 * 根据设备种类
	 * @throws SQLException
	 */
	public List<OrmliteDevices> queryDevicesByTpye(String type)throws SQLException{
		if (devicesDaoOpe != null) {
			// An exact match on type. A type with no rows gives an empty list, not null.
			return devicesDaoOpe.queryBuilder().where().eq("type", type).query();
		}
		return null;
	}

	/**
	 * 更新设备信息
	 * @throws SQLException
	 */
	public void devicesUpdateList(final List<OrmliteDevices> devList) throws SQLException {
		// A null or empty list returns at once and opens no transaction.
		if (databaseHandler != null && devList!=null && devList.size()>0) {
			// callInTransaction commits when call() returns normally. If any update throws,
			// earlier updates in the loop are rolled back and the SQLException reaches the caller.
			TransactionManager.callInTransaction(databaseHandler.getConnectionSource(),
					new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					for (int i = 0; i < devList.size(); i++) {
						if (devicesDaoOpe!=null) {
							devicesDaoOpe.update(devList.get(i));
						}
					}
					return true;
				}
			});
		}
	}
	public void devicesUpdateConnectStatus(final List<OrmliteDevices> devList) throws SQLException {
		if (databaseHandler != null && devList!=null && devList.size()>0) {
			TransactionManager.callInTransaction(databaseHandler.getConnectionSource(),
					new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					for (int i = 0; i < devList.size(); i++) {
						if (devicesDaoOpe!=null) {
							OrmliteDevices devices = devList.get(i);
							// Writes only isConnect, leaving the other columns of each row as they
							// are. Every row sharing that MAC is updated.
							String sql = "update devTable set isConnect=? where macAddress=?";
							// Both values are bound as text with String.valueOf. A null MAC
							// becomes the string "null" and so matches no real address.
							devicesDaoOpe.executeRaw(sql, String.valueOf(devices.getIsConnect()),
									String.valueOf(devices.getMacAddress()));
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * Same single-column update as the list version, but with no transaction, for one device.
	 */
	public void devicesUpdateConnectStatus(OrmliteDevices dev) throws SQLException {
		if (devicesDaoOpe !=null) {
			String sql = "update devTable set isConnect=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(dev.getIsConnect()),
					String.valueOf(dev.getMacAddress()));
		}
	}

	public void clearDevicesData() throws SQLException {
		if (devicesDaoOpe != null) {
			// Deletes only btScale and mobileScale rows. Devices of any other type, including
			// network ones, survive the clear.
			String sql = "delete from devTable where type='btScale' or type='mobileScale'";
			devicesDaoOpe.executeRaw(sql);
		}
	}

	/**
	 * 删除设备信息
	 * @param devList
	 * @throws SQLException
	 */
	public void devicesDeleteList(final List<OrmliteDevices> devList)throws SQLException{
		// Skips null or empty lists, so delete is never called with nothing to remove.
		if (devList!=null && devList.size()>0 && devicesDaoOpe!=null) {
			devicesDaoOpe.delete(devList);
		}
	}

	/**
	 * 通过mac地址查找设备是否存在
	 * @param macAddress
	 */
	public boolean isContains(String macAddress)throws SQLException{
		List<OrmliteDevices> theDevices = null;
		if (devicesDaoOpe != null) {
			theDevices = devicesDaoOpe.queryBuilder().where().eq("macAddress", macAddress).query();
			// Uses the same exactly-one rule as queryDevicesById. A MAC stored twice reports
			// false, not true.
			if (theDevices!= null && theDevices.size() == 1) {
				return true;
			}
		}
		return false;
	}

	public void updateDevicesData(OrmliteDevices dev) throws SQLException {
		String sql;
		if (devicesDaoOpe != null) {
                   // Overwrites name, id, lastSyncTime and info at once for the row with this MAC.
                   // The bound values below must keep this placeholder order.
                   sql = "update devTable set name=?"
                                + ",id=?"
                                +",lastSyncTime=?"
                                +",info=?"
                                +" where macAddress=?";
			// Each getter result is turned into text. A null name or info is stored as the literal
			// string "null" rather than SQL NULL.
			devicesDaoOpe.executeRaw(sql, String.valueOf(dev.getName()), String.valueOf(dev.getId()),
					String.valueOf(dev.getLastSyncTime()), String.valueOf(dev.getInfo()),
					String.valueOf(dev.getMacAddress()));
		}
	}

	/**
	 * Writes only the secretKey column. The key is bound as a parameter, so it is never pasted
	 * into the SQL text.
	 */
	public void updateDevicesSecretKey(OrmliteDevices dev) throws SQLException {
		String sql;
		if (devicesDaoOpe != null) {
			sql = "update devTable set secretKey=?"
					+ " where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(dev.getSecretKey()),
					String.valueOf(dev.getMacAddress()));
		}
	}

	/**
	 * Changes the row found by MAC, not by id. An unknown MAC changes zero rows and raises no
	 * error.
	 */
	public void updateDevicesVersion(String macAddress, String version) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set version=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(version), String.valueOf(macAddress));
		}
	}

	/**
	 * The int flag is bound as text, for example 1 becomes "1". The column type decides how it is
	 * stored.
	 */
	public void updateDevicesIsUseLcd(String macAddress, int isUseLcd) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set isUseLcd=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(isUseLcd), String.valueOf(macAddress));
		}
	}

	/**
	 * Sets info alone. updateDevicesData also writes info, together with its other fields.
	 */
	public void updateDevicesInfo(String macAddress, int info) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set info=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(info), String.valueOf(macAddress));
		}
	}

	public void updateDevicesIsNoSendName(String macAddress, int isNoSendName) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set isNoSendName=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(isNoSendName), String.valueOf(macAddress));
		}
	}

	public void updateDevicesIsSendAllGood(String macAddress, int isSendAllGood) throws SQLException
	{
		if (devicesDaoOpe != null)
		{
			String sql = "update devTable set isSendAllGood=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(isSendAllGood), String.valueOf(macAddress));
		}
	}

	/**
	 * Same single-column pattern, with lcdType bound as its decimal text.
	 */
	public void updateDevicesLcdType(String macAddress, int lcdType) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set lcdType=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(lcdType), String.valueOf(macAddress));
		}
	}

	/**
	 * A null pin is bound as the string "null", not as SQL NULL.
	 */
	public void updateDevicesPin(String macAddress, String pin) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set pin=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(pin), String.valueOf(macAddress));
		}
	}

	public void updateDevicesName(String macAddress, String name) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set name=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(name), String.valueOf(macAddress));
		}
	}

	/**
	 * Updates lastTime. lastSyncTime is a separate column, changed by the next method.
	 */
	public void updateDevicesLastTime(String macAddress, int lastTime) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set lastTime=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(lastTime), String.valueOf(macAddress));
		}
	}

	public void updateDevicesLastSyncTime(String macAddress, int lastTime) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set lastSyncTime=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(lastTime), String.valueOf(macAddress));
		}
	}

	/**
	 * Sets isSync for every row with this MAC and returns nothing, so the caller cannot tell
	 * whether any row matched.
	 */
	public void updateDevicesSyncStatus(String macAddress, int isSync) throws SQLException{
		if (devicesDaoOpe != null) {
			String sql = "update devTable set isSync=? where macAddress=?";
			devicesDaoOpe.executeRaw(sql, String.valueOf(isSync), String.valueOf(macAddress));
		}
	}

}
