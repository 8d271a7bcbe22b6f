package com.android.bt.scale.widget.recyevent;

import com.android.bt.scale.widget.adapter.LabelRuleAdapter;

import java.util.List;

/**
 * Lets the rows of a LabelRuleAdapter be dragged up and down (after a long press) to change their
 * order, as RecyItemTouchHelperCallback does for a PrintRuleAdapter.
 */
public class RecyItemTouchHelperLabelCallback extends RecyItemTouchHelperCallback {

    private LabelRuleAdapter mLabelAdapter;

    public RecyItemTouchHelperLabelCallback(LabelRuleAdapter adapter) {
        super(adapter);
        mLabelAdapter = adapter;
    }

    @Override
    protected List<?> getDataList() {
        return mLabelAdapter.getDataList();
    }

    public interface IRemoveListener extends RecyItemTouchHelperCallback.IRemoveListener {
    }
}
