/*
 * Holds one report's data: cashier, start and end text, long totals for offline, return, sale,
 * open-account and profit figures, lists of sales statistics and print records, and a map of
 * EmmBackData keyed by string. Totals can be set outright, and count, money, backCount and
 * backMoney can also be grown through add methods. clean resets the object for reuse without
 * replacing its collections.
 */
package com.android.bt.scale.common.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExportData {
    private String cashier;
    private String start;
    private String end;

    //离线交易统计
    private long offline;
    private long offlineCount;

    //退货统计
    private long backCount;
    private long backMoney;
    private long count;
    private long money;

    //挂账统计
    private long openAccount;

    //收益统计
    private long interestRate;
    private long unPayProfit;


    /**
     * The collections start empty rather than null. A setter stores the caller's own list or map,
     * so later changes through either reference are shared, and passing null makes clean throw a
     * NullPointerException.
     */
    private List<SalesStatisticData> dataList = new ArrayList<>();
    private List<OrderPrintBean> printList = new ArrayList<>();

    private HashMap<String, EmmBackData> emmMap = new HashMap<>();


    /**
     * Clears the collections in place, so a list handed to setDataList or setPrintList is emptied
     * too. cashier, start, end, interestRate and unPayProfit are not reset and keep their old
     * values unless set again.
     */
    public void clean() {
        dataList.clear();
        printList.clear();
        emmMap.clear();
        offline = 0;
        offlineCount = 0;
        backCount = 0;
        backMoney = 0;
        count = 0;
        money = 0;
        openAccount = 0;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public List<SalesStatisticData> getDataList() {
        return dataList;
    }

    public void setDataList(List<SalesStatisticData> dataList) {
        this.dataList = dataList;
    }

    public List<OrderPrintBean> getPrintList() {
        return printList;
    }

    public void setPrintList(List<OrderPrintBean> printList) {
        this.printList = printList;
    }

    /**
     * Returns the live map, so callers can add or update entries without calling setEmmMap.
     */
    public HashMap<String, EmmBackData> getEmmMap() {
        return emmMap;
    }

    public void setEmmMap(HashMap<String, EmmBackData> emmMap) {
        this.emmMap = emmMap;
    }

    public long getOffline() {
        return offline;
    }

    public void setOffline(long offline) {
        this.offline = offline;
    }

    public long getOfflineCount() {
        return offlineCount;
    }

    public void setOfflineCount(long offlineCount) {
        this.offlineCount = offlineCount;
    }

    public long getBackCount() {
        return backCount;
    }

    public void setBackCount(long backCount) {
        this.backCount = backCount;
    }

    /**
     * Each call adds one, while addBackMoney adds an amount: returns of 300 and 200 give backCount
     * 2 and backMoney 500.
     */
    public void addBackCount() {
        this.backCount += 1;
    }

    public long getBackMoney() {
        return backMoney;
    }

    public void setBackMoney(long backMoney) {
        this.backMoney = backMoney;
    }

    public void addBackMoney(long backMoney) {
        this.backMoney += backMoney;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public void addCount() {
        this.count += 1;
    }

    public long getMoney() {
        return money;
    }

    public void setMoney(long money) {
        this.money = money;
    }

    public void addMoney(long money) {
        this.money += money;
    }


    public long getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(long interestRate) {
        this.interestRate = interestRate;
    }


    public long getOpenAccount() {
        return openAccount;
    }

    public void setOpenAccount(long openAccount) {
        this.openAccount = openAccount;
    }


    public long getUnPayProfit() {
        return unPayProfit;
    }

    public void setUnPayProfit(long unPayProfit) {
        this.unPayProfit = unPayProfit;
    }
}
