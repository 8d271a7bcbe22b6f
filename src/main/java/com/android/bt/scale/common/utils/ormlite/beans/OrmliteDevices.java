/*
 * Maps one bound device to a row of devTable: ORMLite turns every field marked with DatabaseField
 * into a column, builds rows through the no-argument constructor and matches update and delete on
 * the generated devId. isNew and syncIng carry no annotation, so they live only on the in-memory
 * object and are lost when a row is read again.
 */
package com.android.bt.scale.common.utils.ormlite.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 *
 *	设备表，存放绑定的秤和打印机
 *
 */
@DatabaseTable(tableName = "devTable")
public class OrmliteDevices implements Serializable {
	/**
	 * Fixed so that serialized copies of this object stay readable as fields are added; changing
	 * the number makes earlier serialized forms fail to load.
	 */
	private static final long serialVersionUID = 6180352917424113502L;
	/**表主键，数据库生成；Dao的update、delete按它匹配*/
	@DatabaseField(generatedId = true)
	private int devId;
	/**平台上的设备id*/
	@DatabaseField
	private int id;
	/**设备唯一标识：蓝牙MAC、4G秤编码或无线秤生成的标识*/
	@DatabaseField
	private String macAddress;
	/**设备类型：btScale、netScale、wirelessScale、zBtprintf*/
	@DatabaseField
	private String type;
	/**设备名称*/
	@DatabaseField
	private String name;
	/**默认名称*/
	@DatabaseField
	private String defname;
	/**1：当前选中连接的设备*/
	@DatabaseField
	private int isConnect;
	@DatabaseField
	private int isOnline;
	/**设备配对码（secretId）*/
	@DatabaseField
	private String number;
	/**无线秤配对码*/
	@DatabaseField
	private String code;
	/**平台下发的秤密钥*/
	@DatabaseField
	private String secretKey;
	/**固件版本*/
	@DatabaseField
	private String version;
	/**功能位*/
	@DatabaseField
	private int info;
	@DatabaseField
	private int isUseLcd;
	@DatabaseField
	private int lcdType;
	@DatabaseField
	private int isNoSendName;
	@DatabaseField
	private int isSendAllGood;
	@DatabaseField
	private String pin;
	@DatabaseField
	private int lastTime;
	/**最后一次同步商品到秤的时间，单位秒*/
	@DatabaseField
	private int lastSyncTime;
	@DatabaseField
	private int isSync;

	/**需要同步商品（界面标记，不存数据库）*/
	private boolean isNew;
	/**正在同步商品（界面标记，不存数据库）*/
	private int syncIng;

	/**
	 * ORMLite needs this no-argument constructor to build instances from query rows.
	 */
	public OrmliteDevices() {
		// This only runs Object's constructor; ORMLite sets the column fields after the object
		// exists, so at this point they all hold their defaults.
		super();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefname() {
		return defname;
	}

	public void setDefname(String defname) {
		this.defname = defname;
	}

	public int getIsConnect() {
		return isConnect;
	}

	public void setIsConnect(int isConnect) {
		this.isConnect = isConnect;
	}

	public void setIsOnline(int isOnline) {
		this.isOnline = isOnline;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getInfo() {
		return info;
	}

	public void setInfo(int info) {
		this.info = info;
	}

	public int getLastSyncTime() {
		return lastSyncTime;
	}

	public void setLastSyncTime(int lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	/**
	 * Reads the in-memory flag only: a device freshly queried from the database always starts with
	 * false here, whatever was set on an earlier copy.
	 */
	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	/**
	 * Like isNew, kept only on this object, so a device read back from the database has 0 again.
	 */
	public void setSyncIng(int syncIng) {
		this.syncIng = syncIng;
	}
}
