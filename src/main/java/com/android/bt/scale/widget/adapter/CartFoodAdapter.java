/*
 * Grid adapter that shows one page of a shared goods list. mIndex and mPargerSize map each local
 * position to list offset position + mIndex * mPargerSize. getView sizes each cell once to a
 * quarter of the parent's width and a third of its height. Only then does it bind the name, a
 * per-unit price converted from hundredths, and the image.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

import java.util.List;

public class CartFoodAdapter extends BaseAdapter {
    private List<OrmliteGood> list;
    private Context context;
    private int mIndex;//用来记录当前页码数
    private int mPargerSize;//每页的item数

    public CartFoodAdapter(Context context, List<OrmliteGood> listGoods, int mIndex, int mPagerSize) {
        this.list = listGoods;
        this.context = context;
        this.mIndex = mIndex;
        this.mPargerSize = mPagerSize;
    }

    @Override
    public int getCount() {
        if (list != null) {
            // The last page holds only the remainder. With 10 goods and 8 per page, page 0 returns
            // 8 and page 1 returns 10 - 8 = 2.
            return (list.size() <= (mIndex + 1) * mPargerSize ? list.size() - mIndex * mPargerSize : mPargerSize);
        }

        // A null list gives an empty page.
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Translates the page-local position into the index in the full list.
        return list.get(position + mIndex * mPargerSize);
    }

    @Override
    public long getItemId(int position) {
        return position + mIndex * mPargerSize;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.gridview_cartfood_item, null);
            viewHolder.img_good = view.findViewById(R.id.img_good);
            viewHolder.good_name = view.findViewById(R.id.good_name);
            viewHolder.good_price = view.findViewById(R.id.good_price);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The parent has zero size before its first layout, so sizing is skipped until it has real
        // dimensions.
        if (!(viewGroup.getWidth() == 0 || viewGroup.getHeight() == 0)) {
            // A holder is sized once, and only when the requested position equals the parent's
            // current child count.
            if (!viewHolder.isInit && (position == viewGroup.getChildCount())) {
                int space = (int) context.getResources().getDimension(R.dimen.size_4dp);
                int w = viewGroup.getWidth() / 4;
                int h = viewGroup.getHeight() / 3;
                AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(w, h);
                ViewGroup.LayoutParams imgGood =  viewHolder.img_good.getLayoutParams();
                // The image is a square of the cell width minus eight times the 4dp spacing. With
                // a parent 800 px wide, w = 200, and a spacing of 4 px gives 200 - 32 = 168.
                imgGood.width = imgGood.height = w - (space * 8);
                viewHolder.img_good.setLayoutParams(imgGood);

                viewHolder.isInit = true;
                view.setLayoutParams(itemParams);
            }
        }
        // A holder that has not been sized yet is returned without any data bound.
        if (!viewHolder.isInit) {
            return view;
        }
        int index = position + mIndex * mPargerSize;
        OrmliteGood good = list.get(index);
        viewHolder.good_name.setText(good.getGoodName());
        String price = "";
        // A zero price, or a unit code outside 1–5, leaves the price text empty.
        if (good.getGoodPrices() != 0) {
            //1：千克 2：斤 3：两 4：克 5：件
            int unit = good.getGoodUnit();
            if (unit == 1) {
                // The price is stored in hundredths and divided by 100 to two places, so 1250
                // becomes 12.5 before formatting.
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices(), 100.0, 2), "#.##") + "/千克";
            } else if (unit == 2) {
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices(), 100.0, 2), "#.##") + "/斤";
            } else if (unit == 3) {
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices(), 100.0, 2), "#.##") + "/两";
            } else if (unit == 4) {
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices(), 100.0, 2), "#.##") + "/克";
            } else if (unit == 5) {
                price = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(good.getGoodPrices(), 100.0, 2), "#.##") + "/件";
            }
        }
        viewHolder.good_price.setText(price);

        // The image is requested at the fixed size 180 by 180.
        PicassoImageViewUtil.showGoodImage(context, good.getGoodPictureUrl(), viewHolder.img_good, 180, 180);
        return view;
    }

    static class ViewHolder {
        private ImageView img_good;
        private TextView good_name;
        private TextView good_price;
        /**
         * Records whether this recycled view has already received its cell layout parameters.
         */
        private boolean isInit;
    }
}
