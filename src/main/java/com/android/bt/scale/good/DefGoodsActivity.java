/*
 * Loads a catalogue of default goods from JSON on a background thread and shows it as a type
 * column beside a goods column, with a name search panel. The thread fills map, loadedList and
 * allgoods, then posts MSG_GET_DATA. DefGoodsHandler then runs toGetData on the main thread, which
 * copies the items into list, builds typelist and fills the adapters. Tapping a type recolours the
 * type column and swaps the goods list. Tapping a good returns its name, code and image URL with
 * result code 2, unless a stored good already has that name.
 */
package com.android.bt.scale.good;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.DefGoosBean;
import com.android.bt.scale.common.bean.GoodTypeBean;
import com.android.bt.scale.common.utils.PatternUtil;
import com.android.bt.scale.common.utils.PinYinUtils;
import com.android.bt.scale.common.utils.SdcardUtils;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.common.utils.ormlite.dao.OrmliteGoodDao;
import com.android.bt.scale.widget.adapter.GoodSearchAdapter;
import com.android.bt.scale.widget.adapter.GoodTypeAdapter;
import com.android.bt.scale.widget.adapter.GoodValueAdapter;
import com.android.bt.scale.widget.uitls.IMEUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 默认商品
 */
public class DefGoodsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The only message sent to DefGoodsHandler, posted once when the loading thread finishes.
     */
    private static final int MSG_GET_DATA = 2501;
    /**
     * Every loaded item in file order; the text search scans this list, so it stays empty until
     * toGetData runs.
     */
    private List<DefGoosBean> list = new ArrayList<>();
    // Filled only by the loading thread; copied into list on the main thread in toGetData.
    private List<DefGoosBean> loadedList = new ArrayList<>();
    /**
     * lay_search and lay_data are never shown together: a non-empty search box shows lay_search,
     * and an empty one shows lay_data.
     */
    private LinearLayout lay_search;
    private LinearLayout lay_data;
    private GoodSearchAdapter searchAdapter;
    private GoodTypeAdapter typeAdapter;
    private GoodValueAdapter valueAdapter;
    /**
     * Type name mapped to that type's goods, sorted by name in Chinese collation order; the
     * loading thread writes it and the main thread only reads it afterwards.
     */
    private Map<String, List<DefGoosBean>> map = new HashMap<>();
    /**
     * Backing list owned by searchAdapter; showGoods clears and refills it in place so the adapter
     * keeps the same reference.
     */
    private List<DefGoosBean> searchlist = new ArrayList<>();
    /**
     * Types in display order; the status values set on these beans drive how GoodTypeAdapter draws
     * each row.
     */
    private List<GoodTypeBean> typelist = new ArrayList<>();
    /**
     * Chinese-locale Collator used by toGetData to order type names.
     */
    private static Comparator comparator = Collator.getInstance(Locale.CHINA);
    /**
     * Goods already in the database, queried once by the loading thread; it stays null if the JSON
     * or the query fails, and isHave then reports nothing as present.
     */
    private List<OrmliteGood> allgoods;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_def_goods;
    }

    /**
     * Created in init before the loading thread starts, because that thread sends its completion
     * message through it.
     */
    private DefGoodsHandler mHandler;

    /**
     * Builds a plain explicit intent; callers read the chosen good from the result with code 2.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, DefGoodsActivity.class);
    }


    /**
     * Runs once on the main thread after loading, and only appends to list and typelist. Types without "其他"
     * come first in Chinese collation order; keys containing "其他" follow in HashMap order.
     */
    private void toGetData() {
        list.addAll(loadedList);
        if (map.size() > 0) {
            List<String> typeSort = new ArrayList<>();
            for (String key : map.keySet()) {
                if (!key.contains("其他")) {
                    typeSort.add(key);

                }
            }
            Collections.sort(typeSort, comparator);
            for (String type : typeSort) {
                GoodTypeBean bean = new GoodTypeBean();
                bean.setType(type);
                typelist.add(bean);
            }

            for (String key : map.keySet()) {
                if (key.contains("其他")) {
                    GoodTypeBean bean = new GoodTypeBean();
                    bean.setType(key);
                    typelist.add(bean);
                }
            }
            // The first type starts selected (status 1) and the next one gets status 3, matching
            // what a tap on position 0 sets.
            typelist.get(0).setStatus(1);
            if (typelist.size() > 1) {
                typelist.get(1).setStatus(3);
            }
        }

        // The goods column opens on the first type; with no types it gets null data.
        if (typelist.size() > 0) {
            valueAdapter.setData(map.get(typelist.get(0).getType()));
        } else {
            valueAdapter.setData(null);
        }

        typeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    protected void init() {
        // Order matters: initView must create the adapters before getDefGoodData, because
        // toGetData later calls valueAdapter and typeAdapter.
        mHandler = new DefGoodsHandler(this);
        initView();
        getDefGoodData();
    }

    /**
     * 判断当前数据库已经存在了该商品数据
     */
    private boolean isHave(String name) {
        // Linear scan with exact, case-sensitive name equality; a null or empty snapshot means no
        // duplicate.
        if (null != allgoods && allgoods.size() > 0) {
            for (OrmliteGood bean : allgoods) {
                if (bean.getGoodName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void initView() {
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);
        lay_search = (LinearLayout) findViewById(R.id.lay_search);
        lay_data = (LinearLayout) findViewById(R.id.lay_data);
        EditText editText = (EditText) findViewById(R.id.edt_search);
        // Starts on the browsing panel; the TextWatcher below toggles the two panels.
        lay_search.setVisibility(View.GONE);
        lay_data.setVisibility(View.VISIBLE);
        btn_back.setOnClickListener(this);
        ListView list_search = (ListView) findViewById(R.id.list_search);
        ListView list_type = (ListView) findViewById(R.id.list_type);
        ListView list_good = (ListView) findViewById(R.id.list_good);
        list_type.setVerticalScrollBarEnabled(false);
        list_type.setFastScrollEnabled(false);
        // The position indexes searchlist, which is the same list the adapter displays.
        searchAdapter = new GoodSearchAdapter(searchlist, this, new GoodSearchAdapter.IGoodSearchClickListener() {
            @Override
            public void onItemClick(int pos) {
                DefGoosBean bean = searchlist.get(pos);
                if (!isHave(bean.getName())) {
                    Intent intent = new Intent(DefGoodsActivity.this, GoodDataActivity.class);
                    intent.putExtra("name", bean.getName());
                    intent.putExtra("code", bean.getCode());
                    intent.putExtra("url", bean.getUrl());
                    // Result code 2 carries name, code and url extras back to the caller, and the
                    // activity closes with a fade.
                    setResult(2, intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    // Duplicates are rejected by name only, and the screen stays open.
                    ToastUtils.showTextToast("该商品已经存在了");
                }

            }
        });
        typeAdapter = new GoodTypeAdapter(typelist, this, new GoodTypeAdapter.IGoodTypeClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Marks the tapped row 1, its lower neighbour 3, its upper neighbour 2 and all
                // others 0; for example, tapping position 2 of five types gives 0, 2, 1, 3, 0,
                // while tapping position 0 gives 1, 3, 0, 0, 0 because there is no upper
                // neighbour.
                for (int i = 0; i < typelist.size(); i++) {
                    if (pos == 0) {
                        if (i == pos) {
                            typelist.get(i).setStatus(1);
                        } else if (i == pos + 1) {
                            typelist.get(i).setStatus(3);
                        } else {
                            typelist.get(i).setStatus(0);
                        }
                    } else {
                        if (i == pos - 1) {
                            typelist.get(i).setStatus(2);
                        } else if (i == pos) {
                            typelist.get(i).setStatus(1);
                        } else if (i == pos + 1) {
                            typelist.get(i).setStatus(3);
                        } else {
                            typelist.get(i).setStatus(0);
                        }
                    }
                }


                String type = typelist.get(pos).getType();

                // Shows the tapped type's list from map; the lists were pre-sorted during loading,
                // so nothing is re-sorted here.
                valueAdapter.setData(map.get(type));


                typeAdapter.notifyDataSetChanged();
            }
        });

        valueAdapter = new GoodValueAdapter(this, new GoodValueAdapter.IGoodValueClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Reads from the adapter's current data, which is the list of whichever type was
                // tapped last.
                DefGoosBean bean = valueAdapter.getDataList().get(pos);
                if (!isHave(bean.getName())) {
                    Intent intent = new Intent(DefGoodsActivity.this, GoodDataActivity.class);
                    intent.putExtra("name", bean.getName());
                    intent.putExtra("code", bean.getCode());
                    intent.putExtra("url", bean.getUrl());
                    setResult(2, intent);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    ToastUtils.showTextToast("该商品已经存在了");
                }
            }
        });
        list_search.setAdapter(searchAdapter);
        list_type.setAdapter(typeAdapter);
        list_good.setAdapter(valueAdapter);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit. It rebuilds the results from scratch by scanning every
                // item in list, so results always reflect the full catalogue.
                if (!TextUtils.isEmpty(s)) {
                    lay_search.setVisibility(View.VISIBLE);
                    lay_data.setVisibility(View.GONE);
                    String content = s.toString().trim();
                    List<DefGoosBean> real = new ArrayList<>();
                    // A single character accepted by PatternUtil.isValidGoodName is matched
                    // against the first character of each name's pinyin, ignoring case; for
                    // example, "t" or "T" matches every name whose pinyin starts with T.
                    if (PatternUtil.isValidGoodName(content) && content.length() == 1) {
                        for (DefGoosBean bean : list) {
                            String pinyin_head = PinYinUtils.getPinYin(bean.getName()).substring(0, 1);
                            if (pinyin_head.equalsIgnoreCase(content)) {
                                real.add(bean);
                            }
                        }
                    } else {
                        // Any other input, including several characters, matches names that
                        // contain the trimmed text as a substring.
                        for (DefGoosBean bean : list) {
                            if (bean.getName().contains(content)) {
                                real.add(bean);
                            }
                        }
                    }
                    showGoods(real);
                } else {
                    // Clearing the box returns to the type and goods columns without touching
                    // searchlist.
                    lay_search.setVisibility(View.GONE);
                    lay_data.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * A null or empty result just clears the panel, so the search view shows no rows.
     */
    private void showGoods(List<DefGoosBean> real) {
        searchlist.clear();
        if (real != null && real.size() > 0) {
            searchlist.addAll(real);
        }
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Hides the soft keyboard before closing so it does not linger over the previous
                // screen.
                IMEUtil.closeIME(v, this);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }


    /**
     * Runs on a new thread so file reading, JSON parsing and the database query stay off the main
     * thread; the results are handed over only through mHandler.
     */
    private void getDefGoodData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                String result = "";
                byte[] buffer = null;
                InputStream in = null;

                // a "def_good*" file on the sdcard takes precedence over the bundled asset
                File dir = new File(SdcardUtils.DEF_GOOD_DIR);
                // Takes the first entry whose name starts with "def_good", in listFiles order; the
                // bundled asset is used only when no such entry is found.
                if (dir.exists() && dir.isDirectory()) {
                    File files[] = dir.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].getName().startsWith("def_good")) {
                            file = files[i];
                            break;
                        }
                    }
                }
                try {
                    if (file != null) {
                        in = new FileInputStream(file);
                        // The buffer is sized from the file length, which is cast to int.
                        int length = (int) file.length();
                        buffer = new byte[length];

                        int offset = 0;
                        int numRead = 0;
                        // read may return fewer bytes than asked, so this loops until the buffer
                        // is full or read returns -1 at end of stream.
                        while (offset < buffer.length && (numRead = in.read(buffer, offset, buffer.length - offset)) >= 0) {
                            offset += numRead;
                        }
                    } else {
                        in = getAssets().open("def_goods.json");
                        // For the asset, the buffer is sized from available() rather than from a
                        // file length.
                        int length = in.available();
                        buffer = new byte[length];

                        int offset = 0;
                        int numRead = 0;
                        while (offset < buffer.length && (numRead = in.read(buffer, offset, buffer.length - offset)) >= 0) {
                            offset += numRead;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // buffer stays null only when opening or allocating failed, and in that case the
                // handler is still notified below with nothing loaded.
                if (buffer != null) {
                    // Decoded with the platform default charset.
                    result = new String(buffer);
                    try {
                        // Expected shape: a top-level "url" string and a "data" array, where each
                        // entry has a "type" and a "value" array of objects that carry "code" and
                        // "name".
                        JSONObject jsonObject = new JSONObject(result);
                        String url = jsonObject.getString("url");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsons1 = jsonArray.getJSONObject(i);
                            List<DefGoosBean> list1 = new ArrayList<>();
                            JSONArray jsonArrays2 = jsons1.getJSONArray("value");

                            String type = jsons1.getString("type");

                            for (int j = 0; j < jsonArrays2.length(); j++) {
                                DefGoosBean bean = new DefGoosBean();
                                JSONObject jsons2 = jsonArrays2.getJSONObject(j);
                                String code = jsons2.getString("code");
                                bean.setCode(code);
                                String name = jsons2.getString("name");
                                bean.setName(name);
                                // Image URL is the shared prefix plus code plus ".jpg"; for
                                // example, prefix P and code 001 give P001.jpg.
                                String imgUrl = url + code + ".jpg";
                                bean.setUrl(imgUrl);
                                bean.setType(type);
                                list1.add(bean);
                                // loadedList gets every item in file order and, once copied into
                                // list, feeds the search. The per-type lists are sorted separately.
                                loadedList.add(bean);
                            }

                            // Sorts each type's goods by name with a Chinese-locale Collator; only
                            // the per-type lists are sorted, not loadedList.
                            Collections.sort(list1, new Comparator<DefGoosBean>() {
                                @Override
                                public int compare(DefGoosBean o1, DefGoosBean o2) {
                                    return Collator.getInstance(Locale.CHINA).compare(o1.getName(), o2.getName());
                                }
                            });

                            // A type name that appears twice replaces the earlier list in map,
                            // while loadedList keeps the items from both entries.
                            map.put(type, list1);
                        }
                        // The query sits inside the JSON try, so a parse error skips it and
                        // allgoods stays null.
                        try {
                            OrmliteGoodDao dao = new OrmliteGoodDao();
                            allgoods = dao.queryAllGoods();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Sent whether or not loading succeeded, so toGetData always runs once and can
                // show an empty screen.
                mHandler.sendEmptyMessage(MSG_GET_DATA);

            }
        }).start();

    }

    /**
     * Holds the activity through BaseHandler so that messages can reach it after the loading
     * thread finishes.
     */
    static class DefGoodsHandler extends BaseHandler<DefGoodsActivity> {

        private DefGoodsHandler(DefGoodsActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // When getSolid returns null, the message is dropped and nothing is touched.
            DefGoodsActivity activity = getSolid();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_GET_DATA:
                    activity.toGetData();
                    break;
            }
        }
    }
}
