/*
 * A province for region picking: a code, a name and a list of its cities. The list starts empty
 * and grows only through addCity.
 */
package com.android.bt.scale.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 省市区选择中的省份，包含下属的市
 */
public class ProvinceBean {
    private String code;
    private String name;
    private List<CityBean> cityList = new ArrayList<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list itself, so a caller's changes to it change this province.
     */
    public List<CityBean> getCityList() {
        return cityList;
    }

    /**
     * Appends without checks, so duplicates and null are kept as given.
     */
    public void addCity(CityBean city) {
        cityList.add(city);
    }
}
