/*
 * Backs a ListView of goods sold, showing picture, name, unit price with count or weight, amount
 * and a struck-through original price when there is one. setEdit switches every row into an edit
 * mode where a price field replaces the price line. Each keystroke is cleaned by doEditPrice, and
 * the amount is recomputed from the typed price and the count or weight. The typed text and the
 * new amount are written back to the StatisticBean before onUpdate is called. Rows are recycled
 * through a tagged ViewHolder whose text watcher is replaced on each getView, so edits land on the
 * bean the row currently shows.
 */
package com.android.bt.scale.widget.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.StatisticBean;
import com.android.bt.scale.common.utils.DoubleOperation;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;

import java.util.List;

public class PerTodayAloneAdapter extends BaseAdapter {
    public static final String TAG = "PerTodayAloneAdapter";
    private List<StatisticBean> datalist;
    private Context context;
    private boolean isEdit;

    public PerTodayAloneAdapter(List<StatisticBean> paymentItems, Context context) {
        this.datalist = paymentItems;
        this.context = context;
    }

    private IOrderMoneyListener mListener;

    public void setOrderMoneyListener(IOrderMoneyListener listener){
        this.mListener = listener;
    }

    public interface IOrderMoneyListener{
        void onUpdate();
    }

    /**
     * Rebinds every row so the mode change shows at once.
     */
    public void setEdit(boolean edit) {
        this.isEdit = edit;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public Object getItem(int position) {
        return datalist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports as disabled, so the ListView gives no item clicks; input comes only
        // through the price field.
        return false;
    }

    private class ViewHolder{
        private ImageView img_good;
        private TextView tv_name;
        private TextView tv_price;
        private TextView tv_money;
        private TextView tv_old_prices;
        private LinearLayout lay_edit;
        private EditText edit_new_price;
        private TextView text_end;
        /**
         * The watcher now attached to edit_new_price, kept so the next bind of this recycled view
         * can detach it.
         */
        private TextWatcher watcher;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final StatisticBean bean = datalist.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_per_aloneperson_list, null);
            holder = new ViewHolder();
            holder.img_good = convertView.findViewById(R.id.img_good);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_price = convertView.findViewById(R.id.tv_price);
            holder.tv_money = convertView.findViewById(R.id.tv_money);
            holder.tv_old_prices = convertView.findViewById(R.id.tv_old_prices);
            holder.lay_edit = convertView.findViewById(R.id.lay_edit);
            holder.edit_new_price = convertView.findViewById(R.id.edit_new_price);
            holder.text_end = convertView.findViewById(R.id.text_end);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PicassoImageViewUtil.showGoodImage(context, bean.getImgurl(), holder.img_good);

        double oldPrices;
        // Only a positive original price shows the struck-through line; unit code 5 gets "/件" and
        // every other code gets "/千克".
        if(bean.getOldPrice() > 0){
            holder.tv_old_prices.setVisibility(View.VISIBLE);
            holder.tv_old_prices.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //中间横线
            oldPrices = DoubleOperation.div(bean.getOldPrice(), 100.0, 2);
            if (bean.getNuit() == 5) {
                holder.tv_old_prices.setText("原单价 ¥" + ScaleUtil.getTwoValidDecimal(oldPrices, "#.##") + "/件");
            } else  {
                holder.tv_old_prices.setText("原单价 ¥" + ScaleUtil.getTwoValidDecimal(oldPrices, "#.##") + "/千克");
            }
        }else {
            holder.tv_old_prices.setVisibility(View.GONE);
        }

        StringBuilder sb = new StringBuilder();
        holder.tv_name.setText(bean.getName());
        // In edit mode a typed price shows its new amount; the text watcher below keeps it updated.
        String newPrice = bean.getNewPrice();
        if(isEdit && newPrice != null && newPrice.length() > 0){
            holder.tv_money.setText("¥" + ScaleUtil.getTwoValidDecimal(bean.getNewMoney(), "#.##"));
        } else {
            holder.tv_money.setText("¥"+ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getMoney(), 100.0, 2),"#.##"));
        }
        String closePrice = ScaleUtil.getTwoValidDecimal(DoubleOperation.div(bean.getClosePrice(), 100.0, 2), "#.##");
        sb.append("单价 ¥"+closePrice);
        String strNumber;
        // Unit code 5 shows a piece count and other codes show a weight over 1000.0, e.g. 1500
        // shows x1.5; Math.abs turns a negative count or weight into its size.
        if (bean.getNuit() == 5) {
            strNumber = "/件   x"+Math.abs(bean.getNumber());
            sb.append(strNumber);
        } else {
            strNumber = "/千克   x"+ScaleUtil.getThreeValidDecimal(DoubleOperation.div(Math.abs(bean.getWeight()), 1000.0, 3));
            sb.append(strNumber);
        }

        // In edit mode the field takes the price line's place, with the old unit price as its hint
        // and the unit and quantity suffix shown beside it.
        if (isEdit) {
            holder.tv_price.setVisibility(View.GONE);
            holder.lay_edit.setVisibility(View.VISIBLE);
            holder.edit_new_price.setHint(new SpannableString("原单价："+closePrice));
            holder.text_end.setText(strNumber);
        } else {
            holder.lay_edit.setVisibility(View.GONE);
            holder.tv_price.setText(sb.toString());
            holder.tv_price.setVisibility(View.VISIBLE);
        }

        // The old watcher is detached before setText, so loading this bean's saved text does not
        // run a watcher tied to a bean this view showed before.
        if (holder.watcher != null) {
            holder.edit_new_price.removeTextChangedListener(holder.watcher);
        }
        holder.edit_new_price.setText(newPrice);
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // doEditPrice may shorten the text through setText, which runs this watcher again
                // on the cleaned text. After that, s is the old Editable and no longer equals the
                // field's text, so the outer call returns and only the nested call stores the
                // result.
                doEditPrice(holder.edit_new_price);
                if (!s.toString().equals(holder.edit_new_price.getText().toString())) {
                    return;
                }
                bean.setNewPrice(s.toString());
                double dotal;
                // The typed price times the piece count, or times the weight over 1000.0, gives
                // the new amount, e.g. 10 × 1500/1000 = 15; an empty field falls back to the
                // stored money over 100.0.
                if (s.length() > 0) {
                    double input = Double.parseDouble(s.toString());
                    if (bean.getNuit() == 5) {
                        dotal = DoubleOperation.mul(input, bean.getNumber());
                    } else {
                        dotal = DoubleOperation.mul(input, DoubleOperation.div(bean.getWeight(), 1000.0, 3));
                    }
                } else {
                    dotal = DoubleOperation.div(bean.getMoney(), 100.0, 2);
                }
                holder.tv_money.setText("¥" + ScaleUtil.getTwoValidDecimal(dotal, "#.##"));
                bean.setNewMoney(dotal);
                // onUpdate fires after the bean holds its new amount, so the listener reads
                // current values.
                if(mListener != null){
                    mListener.onUpdate();
                }
            }
        };
        holder.edit_new_price.addTextChangedListener(holder.watcher);

        return convertView;
    }

    /**
     * 设置EditText的文本
     *
     * @param len      文本长度
     * @param editText 控件对象
     */
    private void setEditText(int len, EditText editText) {
        // Keeps the first len characters and puts the cursor back where it was, limited to the new
        // end, e.g. a cursor at 6 in "12.345" cut to 5 ends at 5.
        Editable text = editText.getText();
        //存储当前光标位置
        int curPos = Selection.getSelectionEnd(text);
        //设置更新后的文字
        editText.setText(text.toString().substring(0, len));
        //更新编辑框内容后，光标位置
        text = editText.getText();
        //设置最终光标位置，若原光标位置>新字符串的长度，则光标设置在最后，否则保持原光标位置
        Selection.setSelection(text, curPos > text.length() ? text.length() : curPos);
    }

    /**
     * 文本处理
     *
     * @param editText 控件对象
     */
    private void doEditPrice(EditText editText) {
        // Each rule removes the last character: "." alone is cleared, a leading 0 may only be
        // followed by "." ("05" becomes "0"), "0.00" becomes "0.0", and a third decimal is cut,
        // e.g. "12.345" becomes "12.34".
        String curText = editText.getText().toString(); //得当前文本
        if (curText.length() == 1) { //第一个字符不可以小数点
            if (curText.equals(".")) {
                setEditText(0, editText);
            }
        } else if (curText.length() == 2) { //以0开头时第二个字符只能是小数点
            if (curText.startsWith("0") && !curText.contains(".")) {
                setEditText(1, editText);
            }
        } else if (curText.length() == 4) { //不允许输入0.00
            if (curText.startsWith("0.00")) {
                setEditText(3, editText);
            }
        }else {
            // Only lengths 0, 3 and 5 or more reach this check, and a dot at index 0 is not
            // counted because the index must be above 0.
            int index = curText.indexOf(".");
            //小数点只能输入2位
            if (index > 0 && curText.length() > index+3) {
                setEditText(curText.length() - 1, editText);
            }
        }
    }
}
