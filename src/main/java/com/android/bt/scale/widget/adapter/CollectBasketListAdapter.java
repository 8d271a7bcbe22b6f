/*
 * List adapter for the goods in a basket. Each row shows the image, the name, the unit price times
 * quantity with a unit label, and the line total. Unit code 4 shows weight in grams, 5 shows a
 * piece count, and any other code shows kilograms. A delete control reports the row position to
 * the listener registered through setDeleteClickListener.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.OrderGoodData;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

import java.util.List;

public class CollectBasketListAdapter extends BaseAdapter {

    private List<OrderGoodData> mList;
    private Context context;

    public CollectBasketListAdapter(List<OrderGoodData> list, Context context) {
        mList = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor must be non-null, because its size is read without a
        // check.
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final OrderGoodData item = mList.get(position);
        ViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.window_collect_basket_item, null);
            vh = new ViewHolder();
            vh.img_good = convertView.findViewById(R.id.img_good);
            vh.tv_name = convertView.findViewById(R.id.tv_name);
            vh.tv_price = convertView.findViewById(R.id.tv_price);
            vh.img_delete_food = convertView.findViewById(R.id.img_delete_food);
            vh.tv_money = convertView.findViewById(R.id.tv_money);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        //设置产品图片
        PicassoImageViewUtil.showGoodImage(context, item.getImgUrl(), vh.img_good);
        //名称
        vh.tv_name.setText(item.getName());


        // Grams: the weight is formatted with up to three decimals.
        if (item.getUnit() == 4) {
            vh.tv_price.setText("¥" + ScaleUtil.getTwoValidDecimal(item.getPrice(), "#.##") + "*" + ScaleUtil.getTwoValidDecimal(item.getWeight(), "#.###") + "克");
        } else if (item.getUnit() == 5) {
            // Pieces: getNumber is appended as is, with no decimal formatting.
            vh.tv_price.setText("¥" + ScaleUtil.getTwoValidDecimal(item.getPrice(), "#.##") + "*" + item.getNumber() + "件");
        } else {
            // Any other unit code is labeled 千克 and uses the weight, like the gram case.
            vh.tv_price.setText("¥" + ScaleUtil.getTwoValidDecimal(item.getPrice(), "#.##") + "*" + ScaleUtil.getTwoValidDecimal(item.getWeight(), "#.###") + "千克");
        }

        // getMoney is formatted directly as 元, with no division by 100.
        vh.tv_money.setText(ScaleUtil.getTwoValidDecimal(item.getMoney(), "#.##") + "元");

        // A new click listener is set on every bind, so a recycled row reports its current
        // position, not the one it was created for.
        vh.img_delete_food.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除菜品
                mListener.onDelete(position);
            }
        });
        return convertView;
    }

    private class ViewHolder {
        ImageView img_good;
        TextView tv_name;
        TextView tv_price;
        RelativeLayout img_delete_food;
        TextView tv_money;
    }

    /**
     * 定义删除菜品的回调接口
     */
    public interface IDeleteClickListener {
        void onDelete(int position);
    }

    private IDeleteClickListener mListener;

    public void setDeleteClickListener(IDeleteClickListener listener) {
        mListener = listener;
    }

}
