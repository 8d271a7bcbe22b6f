/*
 * Maps one stored print or label format to a row of printInfoTable, which is found by device
 * address and format type; the format itself is kept as one long serialized string.
 */
package com.android.bt.scale.common.utils.ormlite.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 *
 *	打印格式表，按设备地址和格式种类（print、printlabel、btPrint、btPrintlabel）存放一份格式
 *
 */
@DatabaseTable(tableName = "printInfoTable")
public class OrmlitePrintInfo {
	/**自增id，数据库生成*/
	@DatabaseField(generatedId = true)
	private int id;
	/**设备地址*/
	@DatabaseField
	private String address;
	/**格式种类*/
	@DatabaseField
	private String type;
	/**序列化后的格式内容（SPHelper.objectToString）*/
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String info;

	/**
	 * ORMLite needs this no-argument constructor to build instances from query rows.
	 */
	public OrmlitePrintInfo() {
		super();
	}

	/**
	 * Returns the serialized text. Callers turn it back into objects with SPHelper.stringToObject,
	 * as TagFormatActivity does for its label list.
	 */
	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
