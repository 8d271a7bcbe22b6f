/*
 * Binds TextViewBean entries to printf_item_listview rows with a checkbox, a title and an edit
 * area, and forwards checkbox taps and edit taps by position to the IEditClickListener given to
 * setEditClickListener. The Context argument is not stored. Taps with no listener set are ignored.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.TextViewBean;

import java.util.List;

public class PrintRuleAdapter extends RecyclerView.Adapter<PrintRuleAdapter.ViewHolder> {

    /**
     * Held by reference; a null list gives a count of zero.
     */
    private List<TextViewBean> mDataList;   // 数据源

    private IEditClickListener mListener;

    public PrintRuleAdapter(Context context, List<TextViewBean> mDataList) {
        this.mDataList = mDataList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.printf_item_listview, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        TextViewBean bean = mDataList.get(position);
        holder.checkbox.setChecked(bean.isCheck());
        holder.text_title.setText(bean.getText());

        // An entry whose number is 7 hides its edit area and locks its checkbox in the isCheck
        // state; any other number shows both enabled, which also undoes the lock on reused rows.
        if(bean.getNumber() == 7) {
            holder.lay_edit.setVisibility(View.GONE);
            holder.checkbox.setEnabled(false);
        } else {
            holder.lay_edit.setVisibility(View.VISIBLE);
            holder.checkbox.setEnabled(true);
        }

        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The checkbox has already toggled when onClick runs, so isChecked reports the
                    // new state.
                    mListener.onCheck(position, holder.checkbox.isChecked());
                }
            }
        });

        holder.lay_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onEdit(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * Returns the list held by the adapter, not a copy.
     */
    public List<TextViewBean> getDataList() {
        return mDataList;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkbox;
        TextView text_title;
        LinearLayout lay_edit;

        ViewHolder(View itemView) {
            super(itemView);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            text_title = (TextView) itemView.findViewById(R.id.text_title);
            lay_edit = (LinearLayout) itemView.findViewById(R.id.lay_edit);
        }
    }

    public void setEditClickListener(IEditClickListener clickListener) {
        mListener = clickListener;
    }

    /**
     * Both callbacks receive the position captured when the row was bound.
     */
    public interface IEditClickListener {
        void onEdit(int position);

        void onCheck(int position, boolean isCheck);
    }
}
