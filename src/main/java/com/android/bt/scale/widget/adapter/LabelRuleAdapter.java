/*
 * Lists label rules as checkbox rows with a title and an optional edit area, and sends checkbox
 * taps and edit taps to one IEditClickListener by row position. The adapter changes no bean
 * itself: the listener gets the new check state and is expected to update the list, which
 * getDataList returns as the same list the adapter was given.
 */
package com.android.bt.scale.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.TextViewBean;

import java.util.List;

public class LabelRuleAdapter extends RecyclerView.Adapter<LabelRuleAdapter.ViewHolder> {
    private List<TextViewBean> mDataList;
    private Context mContext;

    public LabelRuleAdapter(Context context, List<TextViewBean> dateList){
        this.mContext = context;
        this.mDataList = dateList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.printf_label_item_listview,parent,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        TextViewBean bean = mDataList.get(position);
        // INVISIBLE rather than GONE keeps the edit area's space, so titles line up whether or not
        // a row is editable.
        if(bean.isEdit()){
            holder.lay_edit.setVisibility(View.VISIBLE);
        }else{
            holder.lay_edit.setVisibility(View.INVISIBLE);
        }
        holder.checkbox.setChecked(bean.isCheck());
        holder.text_title.setText(bean.getText());
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before its click listener runs, so isChecked() here is
                // the state after the tap; taps made before a listener is set are ignored.
                if (mListener != null){
                    mListener.onCheck(position,holder.checkbox.isChecked());
                }
            }
        });
        holder.lay_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    mListener.onEdit(position);
                }
            }
        });
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        CheckBox checkbox;
        TextView text_title;
        LinearLayout lay_edit;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.checkbox);
            text_title = itemView.findViewById(R.id.text_title);
            lay_edit = itemView.findViewById(R.id.lay_edit);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDataList == null ? 0 : mDataList.size();
    }

    public List<TextViewBean> getDataList(){
        return mDataList;
    }

    private IEditClickListener mListener;

    public void setEditClickListener(IEditClickListener listener){
        this.mListener = listener;
    }

    public interface IEditClickListener{
        void onEdit(int position);
        void onCheck(int position,boolean ischeck);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes when rows move.
        return position;
    }
}
