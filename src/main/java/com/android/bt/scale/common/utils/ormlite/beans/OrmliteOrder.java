/*
 * Maps a locally recorded sale to a row of orderTable to be uploaded later. Money amounts are long
 * counts of fen, the time is in seconds, and orderIsNeedSync marks rows still to send. Detail rows
 * are linked through the foreign collection, which ORMLite fills only for orders read back from
 * the database. The full constructor fills everything except the generated id, moneyType and the
 * four customer fields.
 */
package com.android.bt.scale.common.utils.ormlite.beans;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 *
 *	订单表，存放待上传到平台的本地订单
 *
 *	列的顺序即字段声明的顺序：OrmliteOrderDao.createOrderKey 用 "select *" 读第9列（下标8）作为订单号，
 *	所以 orderKey 必须保持在第9个字段。
 *
 */
@DatabaseTable(tableName = "orderTable")
public class OrmliteOrder implements Serializable {
	/**
	 * Fixed so that serialized orders stay readable as fields are added; changing it makes earlier
	 * serialized forms fail to load.
	 */
	private static final long serialVersionUID = 2846110275933402561L;
	/**自增id，数据库生成*/
	@DatabaseField(generatedId = true, columnName = "orderId")
	private int orderId;
	/**原价，单位分*/
	@DatabaseField
	private long orderTotalPrices;
	/**实收，单位分*/
	@DatabaseField
	private long orderClosingPrices;
	/**优惠金额，单位分*/
	@DatabaseField
	private long orderDiscountMoney;
	/**折扣*/
	@DatabaseField
	private int orderDiscount;
	/**下单时间，单位秒*/
	@DatabaseField
	private long orderTimestamp;
	/**商品种类数量*/
	@DatabaseField
	private int orderGoodsSum;
	/**支付类型：0 现金，1 微信，2 支付宝*/
	@DatabaseField
	private int payType;
	/**订单号（第9列）*/
	@DatabaseField
	private String orderKey;
	/**订单状态，2 表示已作废*/
	@DatabaseField
	private int orderStatus;
	/**1：需要上传到平台*/
	@DatabaseField
	private int orderIsNeedSync;
	/**商户id*/
	@DatabaseField
	private int userId;
	/**员工id，店主为0*/
	@DatabaseField
	private int employeeId;
	/**客户id*/
	@DatabaseField
	private int guestId;
	/**订单名称（商品名汇总）*/
	@DatabaseField
	private String orderGoodsName;
	/**订单来源标识：蓝牙秤MAC或商户id*/
	@DatabaseField
	private String secretid;
	/**1：挂账*/
	@DatabaseField
	private int moneyType;
	/**
	 * The four customer fields are free text, and neither constructor sets them, so they stay null
	 * until their setters are called.
	 */
	@DatabaseField
	private String customName;
	@DatabaseField
	private String customPhone;
	@DatabaseField
	private String customAddress;
	@DatabaseField
	private String customComment;
	/**订单明细，通过明细表的外键列 order_id 关联*/
	@ForeignCollectionField
	private ForeignCollection<OrmliteOrderDetail> orderDetails;

	/**
	 * ORMLite needs this no-argument constructor to build instances from query rows.
	 */
	public OrmliteOrder() {
		// ORMLite calls this for each row and then sets the fields. Because the
		// ForeignCollectionField is not marked eager, orderDetails becomes a lazy collection that
		// queries the detail table only when it is iterated.
		super();
	}

	/**
	 * Leaves orderId to the database; the customer fields and moneyType are set through their
	 * setters.
	 */
	public OrmliteOrder(String orderKey, long orderTotalPrices, long orderClosingPrices,
			long orderDiscountMoney, int orderDiscount, long orderTimestamp, int orderGoodsSum,
			int payType, int orderStatus, int orderIsNeedSync, int userId, int employeeId,
			int guestId, String orderGoodsName, String secretid) {
		// orderId stays 0 here. When the Dao creates the row, ORMLite writes the generated id back
		// into the field.
		super();
		this.orderKey = orderKey;
		this.orderTotalPrices = orderTotalPrices;
		this.orderClosingPrices = orderClosingPrices;
		this.orderDiscountMoney = orderDiscountMoney;
		this.orderDiscount = orderDiscount;
		this.orderTimestamp = orderTimestamp;
		this.orderGoodsSum = orderGoodsSum;
		this.payType = payType;
		this.orderStatus = orderStatus;
		this.orderIsNeedSync = orderIsNeedSync;
		this.userId = userId;
		this.employeeId = employeeId;
		this.guestId = guestId;
		this.orderGoodsName = orderGoodsName;
		this.secretid = secretid;
	}

	/**
	 * Order number held in the ninth column. It is null on an order built with the no-argument
	 * constructor until it is set.
	 */
	public String getOrderKey() {
		return orderKey;
	}

	public void setOrderKey(String orderKey) {
		this.orderKey = orderKey;
	}

	/**
	 * All three money values are in fen, so an amount of 12.50 yuan is held as 1250.
	 */
	public long getOrderTotalPrices() {
		return orderTotalPrices;
	}

	public void setOrderTotalPrices(long orderTotalPrices) {
		this.orderTotalPrices = orderTotalPrices;
	}

	public long getOrderClosingPrices() {
		return orderClosingPrices;
	}

	public void setOrderClosingPrices(long orderClosingPrices) {
		this.orderClosingPrices = orderClosingPrices;
	}

	public long getOrderDiscountMoney() {
		return orderDiscountMoney;
	}

	public void setOrderDiscountMoney(long orderDiscountMoney) {
		this.orderDiscountMoney = orderDiscountMoney;
	}

	public int getOrderDiscount() {
		return orderDiscount;
	}

	public void setOrderDiscount(int orderDiscount) {
		this.orderDiscount = orderDiscount;
	}

	/**
	 * Seconds, not milliseconds: a value taken from System.currentTimeMillis must be divided by
	 * 1000 before it is stored here.
	 */
	public long getOrderTimestamp() {
		return orderTimestamp;
	}

	public void setOrderTimestamp(long orderTimestamp) {
		this.orderTimestamp = orderTimestamp;
	}

	public void setOrderGoodsSum(int orderGoodsSum) {
		this.orderGoodsSum = orderGoodsSum;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public void setOrderIsNeedSync(int orderIsNeedSync) {
		this.orderIsNeedSync = orderIsNeedSync;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setEmployeeId(int employeeId) {
		this.employeeId = employeeId;
	}

	public int getGuestId() {
		return guestId;
	}

	public void setGuestId(int guestId) {
		this.guestId = guestId;
	}

	public String getOrderGoodsName() {
		return orderGoodsName;
	}

	public void setOrderGoodsName(String orderGoodsName) {
		this.orderGoodsName = orderGoodsName;
	}

	public String getSecretid() {
		return secretid;
	}

	public void setSecretid(String secretid) {
		this.secretid = secretid;
	}

	public int getMoneyType() {
		return moneyType;
	}

	public void setMoneyType(int moneyType) {
		this.moneyType = moneyType;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public String getCustomPhone() {
		return customPhone;
	}

	public void setCustomPhone(String customPhone) {
		this.customPhone = customPhone;
	}

	public String getCustomAddress() {
		return customAddress;
	}

	public void setCustomAddress(String customAddress) {
		this.customAddress = customAddress;
	}

	public String getCustomComment() {
		return customComment;
	}

	public void setCustomComment(String customComment) {
		this.customComment = customComment;
	}

	/**
	 * Filled by ORMLite for orders read from the database; null on an order built in code.
	 */
	public ForeignCollection<OrmliteOrderDetail> getOrderDetails() {
		return orderDetails;
	}

	/**
	 * Prints only the id, key, money, time and status fields. The customer data and the detail
	 * collection are left out, so printing an order never starts a query for its details.
	 */
	@Override
	public String toString() {
		return "OrmliteOrder [orderId=" + orderId + ", orderKey=" + orderKey
				+ ", orderTotalPrices=" + orderTotalPrices + ", orderClosingPrices="
				+ orderClosingPrices + ", orderTimestamp=" + orderTimestamp
				+ ", orderStatus=" + orderStatus + ", orderIsNeedSync=" + orderIsNeedSync + "]";
	}
}
