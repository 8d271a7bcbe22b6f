/*
 * Builds a popup that lets the user pick a good from one of three lists, each shown as a paged
 * grid of up to twelve goods per page. Tapping one of the three tabs shows that list's panel and
 * hides the other two. Each list gets one grid per page inside its own ViewPager. A page-change
 * listener records the current page index so that a grid tap can turn its in-page position into an
 * index in the full list. The picked good is sent to the caller's Handler as message 5004, and the
 * weight and number lists also get a row of dots that follow the current page.
 */
package com.android.bt.scale.widget.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.bt.rc.R;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;
import com.android.bt.scale.widget.adapter.CartFoodAdapter;
import com.android.bt.scale.widget.adapter.MyViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChooseGoodPopwindow extends PopupWindow {

    private TextView tv_changyong, tv_weight, tv_number;
    private RelativeLayout rel_offten, rel_weight, rel_number;
    private ViewPager viewpager_offten;
    private ViewPager viewpager_weight;
    private ViewPager viewpager_number;
    /**
     * Goods per grid page. It is used both to count pages and to map a grid position back into the
     * full list, and it is also passed to every CartFoodAdapter, so all three uses share one
     * value.
     */
    private int MAX_SIZE = 12;
    /**
     * Index of the page currently shown in each pager. The pager listeners update it and the grid
     * click handlers read it; it starts at 0, which is the pager's first page.
     */
    private int offtenPage;
    private int weightPage;
    private int numberPage;

    private LinearLayout points_offten, points_weight, points_number;
    /**
     * One dot image per page. The weight and number arrays are filled in their init methods and
     * switched between the focus and normal images when the page changes.
     */
    private ImageView[] ivPoints_offten, ivPoints_weight, ivPoints_number;
    private int totalPage_offten, totalPage_weight, totalPage_number;
    private Context context;
    private Handler activityHandler;
    private List<OrmliteGood> oftenList;
    private List<OrmliteGood> weightList;
    private List<OrmliteGood> numberList;

    private int width;
    private int height;

    /**
     * width and height size the popup. Any of the three lists may be null; it is then replaced by
     * an empty list, which gives a tab with no pages.
     */
    public ChooseGoodPopwindow(Context context, Handler handler, int width, int height,
                               List<OrmliteGood> weightList,
                               List<OrmliteGood> numberList,
                               List<OrmliteGood> oftenList) {
        super(context);
        this.context = context;
        this.activityHandler = handler;
        this.weightList = weightList;
        this.numberList = numberList;
        this.oftenList = oftenList;
        this.width = width;
        this.height = height;
        // The fields are assigned first because initView reads width and height. initView must
        // also run before the three init calls, since they use the pagers and dot containers it
        // looks up.
        initView();
        initOftenData();
        initWeightData();
        initNumberData();
    }


    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.window_add_food,
                null);
        tv_changyong = (TextView) view.findViewById(R.id.tv_changyong);
        tv_changyong.setSelected(true);
        tv_weight = (TextView) view.findViewById(R.id.tv_weight);
        tv_weight.setSelected(false);
        tv_number = (TextView) view.findViewById(R.id.tv_number);
        tv_number.setSelected(false);
        rel_offten = (RelativeLayout) view.findViewById(R.id.rel_offten);
        rel_weight = (RelativeLayout) view.findViewById(R.id.rel_weight);
        rel_number = (RelativeLayout) view.findViewById(R.id.rel_number);
        viewpager_offten = (ViewPager) view.findViewById(R.id.viewpager_offten);
        viewpager_number = (ViewPager) view.findViewById(R.id.viewpager_number);
        points_offten = (LinearLayout) view.findViewById(R.id.points_offten);
        points_number = (LinearLayout) view.findViewById(R.id.points_number);
        viewpager_weight = (ViewPager) view.findViewById(R.id.viewpager_weight);
        points_weight = (LinearLayout) view.findViewById(R.id.points_weight);
        // Each tab handler makes its own panel VISIBLE and the other two GONE, and marks only its
        // own tab selected, so after any tap exactly one panel and one tab are active.
        tv_changyong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_offten.setVisibility(View.VISIBLE);
                rel_weight.setVisibility(View.GONE);
                rel_number.setVisibility(View.GONE);
                tv_changyong.setSelected(true);
                tv_weight.setSelected(false);
                tv_number.setSelected(false);
            }
        });
        tv_weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_offten.setVisibility(View.GONE);
                rel_weight.setVisibility(View.VISIBLE);
                rel_number.setVisibility(View.GONE);
                tv_changyong.setSelected(false);
                tv_weight.setSelected(true);
                tv_number.setSelected(false);

            }
        });
        tv_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rel_offten.setVisibility(View.GONE);
                rel_weight.setVisibility(View.GONE);
                rel_number.setVisibility(View.VISIBLE);
                tv_changyong.setSelected(false);
                tv_weight.setSelected(false);
                tv_number.setSelected(true);
            }
        });

        this.setContentView(view);
        this.setWidth(width);
        this.setHeight(height);
        // A fully transparent background, so only the inflated layout is visible.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }


    /**
     * Builds one grid page per MAX_SIZE goods of the first list and wires its pager so the current
     * page is tracked for click mapping.
     */
    private void initOftenData() {
        if (oftenList == null) {
            oftenList = new ArrayList<>();
        }
        // The page count rounds up: 25 goods give ceil(25 / 12.0) = ceil(2.08) = 3 pages and 24
        // give 2. An empty list gives 0, so no grid is made and the pager is empty.
        totalPage_offten = (int) Math.ceil(oftenList.size() * 1.0 / MAX_SIZE);
        List<View> views = new ArrayList<>();
        final List<CartFoodAdapter> foodAdapters = new ArrayList<>();
        for (int i = 0; i < totalPage_offten; i++) {
            GridView gridview_goods = (GridView) View.inflate(context, R.layout.gridviewfood, null);
            // Each adapter gets the whole list together with its page index and MAX_SIZE, not a
            // sublist.
            final CartFoodAdapter adapter = new CartFoodAdapter(context, oftenList, i, MAX_SIZE);
            gridview_goods.setAdapter(adapter);
            gridview_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position is relative to the tapped grid, so the current page is added as an
                    // offset: tapping position 4 while offtenPage is 1 picks index 4 + 1 * 12 =
                    // 16. The result is only right while offtenPage matches the page being tapped,
                    // which the listener below keeps up to date.
                    int desPos = position + offtenPage * MAX_SIZE;
                    OrmliteGood food = oftenList.get(desPos);
                    // The chosen good goes to the caller's Handler with what = 5004 and the good
                    // as obj. The popup itself does not dismiss or change state here.
                    Message msg = new Message();
                    msg.what = 5004;
                    msg.obj = food;
                    activityHandler.sendMessage(msg);
                }
            });
            views.add(gridview_goods);
            foodAdapters.add(adapter);
        }

        MyViewPagerAdapter mAdapter = new MyViewPagerAdapter(views);
        viewpager_offten.setAdapter(mAdapter);
        ivPoints_offten = new ImageView[totalPage_offten];
        points_offten.removeAllViews();
        // Only records the selected page for the click handler above.
        viewpager_offten.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                offtenPage = position;
            }
        });

    }

    /**
     * Uses the same paging and click mapping as the first list, applied to the number list, and
     * adds one indicator dot per page.
     */
    private void initNumberData() {
        if (numberList == null) {
            numberList = new ArrayList<>();
        }

        totalPage_number = (int) Math.ceil(numberList.size() * 1.0 / MAX_SIZE);
        List<View> views = new ArrayList<>();
        final List<CartFoodAdapter> foodAdapters = new ArrayList<>();
        for (int i = 0; i < totalPage_number; i++) {
            GridView gridview_goods = (GridView) View.inflate(context, R.layout.gridviewfood, null);
            final CartFoodAdapter adapter = new CartFoodAdapter(context, numberList, i, MAX_SIZE);
            gridview_goods.setAdapter(adapter);
            gridview_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int desPos = position + numberPage * MAX_SIZE;
                    OrmliteGood food = numberList.get(desPos);
                    Message msg = new Message();
                    msg.what = 5004;
                    msg.obj = food;
                    activityHandler.sendMessage(msg);
                }
            });
            views.add(gridview_goods);
            foodAdapters.add(adapter);
        }

        MyViewPagerAdapter mAdapter = new MyViewPagerAdapter(views);
        viewpager_number.setAdapter(mAdapter);
        ivPoints_number = new ImageView[totalPage_number];
        points_number.removeAllViews();

        // The first dot starts focused because a newly set pager shows page 0. The padding values
        // are in pixels.
        for (int i = 0; i < totalPage_number; i++) {
            ivPoints_number[i] = new ImageView(context);
            if (i == 0) {
                ivPoints_number[i].setImageResource(R.mipmap.dot_focus);
            } else {
                ivPoints_number[i].setImageResource(R.mipmap.dot_normal);
            }
            ivPoints_number[i].setPadding(8, 8, 8, 8);
            points_number.addView(ivPoints_number[i]);
        }
        // Sets numberPage for the click mapping, then repaints every dot so that only the one at
        // position shows the focus image.
        viewpager_number.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                numberPage = position;
                for (int i = 0; i < totalPage_number; i++) {
                    if (i == position) {
                        ivPoints_number[i].setImageResource(R.mipmap.dot_focus);

                    } else {
                        ivPoints_number[i].setImageResource(R.mipmap.dot_normal);
                    }
                }
            }
        });
    }

    /**
     * Handles the weight list the same way as the number list: grid pages, click mapping through
     * weightPage, and dots that follow the pager.
     */
    private void initWeightData() {
        if (weightList == null) {
            weightList = new ArrayList<>();
        }

        totalPage_weight = (int) Math.ceil(weightList.size() * 1.0 / MAX_SIZE);
        List<View> views = new ArrayList<>();
        final List<CartFoodAdapter> foodAdapters = new ArrayList<>();
        for (int i = 0; i < totalPage_weight; i++) {
            GridView gridview_goods = (GridView) View.inflate(context, R.layout.gridviewfood, null);
            final CartFoodAdapter adapter = new CartFoodAdapter(context, weightList, i, MAX_SIZE);
            gridview_goods.setAdapter(adapter);
            gridview_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // For example, position 0 on page 2 maps to index 0 + 2 * 12 = 24.
                    int desPos = position + weightPage * MAX_SIZE;
                    OrmliteGood food = weightList.get(desPos);
                    Message msg = new Message();
                    msg.what = 5004;
                    msg.obj = food;
                    activityHandler.sendMessage(msg);
                }
            });
            views.add(gridview_goods);
            foodAdapters.add(adapter);

        }
        MyViewPagerAdapter mAdapter = new MyViewPagerAdapter(views);
        viewpager_weight.setAdapter(mAdapter);
        ivPoints_weight = new ImageView[totalPage_weight];
        points_weight.removeAllViews();

        for (int i = 0; i < totalPage_weight; i++) {
            ivPoints_weight[i] = new ImageView(context);
            if (i == 0) {
                ivPoints_weight[i].setImageResource(R.mipmap.dot_focus);
            } else {
                ivPoints_weight[i].setImageResource(R.mipmap.dot_normal);
            }
            ivPoints_weight[i].setPadding(8, 8, 8, 8);
            points_weight.addView(ivPoints_weight[i]);
        }
        viewpager_weight.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                weightPage = position;
                for (int i = 0; i < totalPage_weight; i++) {
                    if (i == position) {
                        ivPoints_weight[i].setImageResource(R.mipmap.dot_focus);

                    } else {
                        ivPoints_weight[i].setImageResource(R.mipmap.dot_normal);
                    }
                }
            }
        });
    }

}
