/*
 * Loads a region code table from the app asset into a three-level tree of ProvinceBean, CityBean
 * and AreaBean. readExcelToList reads each row's level, name, parent code and code from the sheet
 * named code and hands them to doAddData. doAddData attaches each row under the most recently
 * added province or city, so a child row is placed only when it follows its parent with no other
 * parent of the same level in between. The tree is built in datalist while the instance lock is
 * held, then copied into loadedList, which getDatalist returns.
 */
package com.android.bt.scale.common.utils;

import android.content.Context;

import com.android.bt.scale.common.bean.AreaBean;
import com.android.bt.scale.common.bean.CityBean;
import com.android.bt.scale.common.bean.ProvinceBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

public class ExcelUtil {
    private static final String TAG = "ExcelUtil";
    /**
     * Created eagerly, so every caller shares one instance and the single tree it holds.
     */
    private static ExcelUtil instance = new ExcelUtil();

    public static ExcelUtil getInstance() {
        return instance;
    }

    /**
     * Working list that is cleared by reset and filled by doAddData, touched only while the
     * instance lock is held.
     */
    private List<ProvinceBean> datalist = new ArrayList<ProvinceBean>();
    // What getDatalist hands out: a copy of datalist, taken when a read ends
    private volatile List<ProvinceBean> loadedList = new ArrayList<ProvinceBean>();

    /**
     * Province and city most recently added, used by doAddData as the parents for the rows that
     * follow.
     */
    private ProvinceBean province;
    private CityBean city;

    //解析excel文件
    public void readExcelToList(final Context mContext) {
        // Parsing runs on a new thread and this method returns at once. getDatalist shows the
        // table once the read has ended; reads run one at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock covers datalist and both cursors, which reset and doAddData change in
                // place.
                synchronized (ExcelUtil.this) {
                    reset();
                    InputStream is = null;
                    Workbook book = null;
                    try {
                        // 实例化一个输入流指向你想要读的那个excel文件
                        is = mContext.getAssets().open("data_code_v2.1.0.xls");
                        // 获得工作簿对象
                        book = Workbook.getWorkbook(is);
                        // 获得名为code的表格
                        Sheet sheet = book.getSheet("code");

                        if (sheet == null) {    //判断sheet是否存在
                            LogUtils.e(TAG, "支付宝地址码excel文件格式错误");
                            return;
                        }
                        // A sheet with only the title row, or none, holds no data.
                        if (sheet.getRows() <= 1) {//判断sheet中是否存在数据
                            LogUtils.e(TAG, "支付宝地址码excel文件内容为空");
                            return;
                        }

                        // 逐行读取excel表中的数据，第一行为表头
                        for (int i = 1; i < sheet.getRows(); i++) {
                            // This is the sheet's column count, not the row's. A mismatch
                            // therefore ends the read at the first data row with nothing added.
                            if (sheet.getColumns() != 4) {//判断每行数据是否符合数据规范
                                LogUtils.e(TAG, "支付宝地址码excel文件每行数据格式错误");
                                return;
                            }
                            // A level that is not a number throws and is caught below. The rows
                            // read before it stay in datalist and are still published.
                            int level = Integer.parseInt(sheet.getCell(0, i).getContents().toString());
                            String name = sheet.getCell(1, i).getContents().toString();
                            String parentCode = sheet.getCell(2, i).getContents().toString();
                            String code = sheet.getCell(3, i).getContents().toString();
                            doAddData(level, name, parentCode, code);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (book != null) {
                            book.close();
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs on every exit, including the early returns and errors, so a partial
                        // table can be published. The copy is a new list holding the same
                        // ProvinceBean objects, so the next reset does not empty what readers
                        // already have.
                        loadedList = new ArrayList<ProvinceBean>(datalist);
                    }
                }
            }
        }).start();
    }

    private void doAddData(int level, String name, String parentCode, String code) {
        if (level == 1) {
            // 一级城市为省份
            ProvinceBean provicebean = new ProvinceBean();
            provicebean.setCode(code);
            provicebean.setName(name);
            datalist.add(provicebean);
            province = provicebean;

            // For these two codes a city carrying the province's own code is added. Later level-3
            // rows whose parent code is that province code then attach to it.
            if (code.equals("820000") || code.equals("810000")) {
                CityBean cityBean = new CityBean();
                cityBean.setCode(code);
                cityBean.setParentCode(code);
                if (code.equals("810000")) {
                    cityBean.setName("香港");
                } else {
                    cityBean.setName("澳门");
                }

                city = cityBean;
                province.addCity(cityBean);
            }
        } else if (level == 2) {
            // 二级城市为市
            CityBean cityBean = new CityBean();
            cityBean.setCode(code);
            cityBean.setParentCode(parentCode);
            cityBean.setName(name);

            city = cityBean;
            if (province != null && province.getCode().equals(parentCode)) {
                province.addCity(cityBean);
            } else {
                LogUtils.e(TAG, "添加市级城市失败");
            }
        } else {
            // 三级城市为区
            AreaBean area = new AreaBean();
            // Any level other than 1 or 2 is treated as an area. It is attached only when its
            // parent code matches the current city's code.
            area.setCode(code);
            area.setParentCode(parentCode);
            area.setName(name);

            if (city != null && city.getCode().equals(parentCode)) {
                city.addArea(area);
            } else {
                LogUtils.e(TAG, "添加县,区级城市失败");
            }
        }
    }

    /**
     * Clears the cursors along with the list, so the first rows of a new read cannot attach to
     * parents left over from an earlier read.
     */
    private void reset() {
        datalist.clear();
        province = null;
        city = null;
    }

    /**
     * The table as the last read left it; empty until a read has ended.
     */
    public List<ProvinceBean> getDatalist() {
        // Returns the same published list on every call until another read finishes and replaces
        // it.
        return loadedList;
    }
}
