/*
 * Shows a help screen in which each row opens PdfWebActivity with a fixed address. Three rows lead
 * to PDF manuals, each shown through the pdf.js viewer page bundled in the app's assets, with a
 * file parameter that points to a PDF under ScaleOkHttpConstants.IMAGE_PATH. Six rows pass an mp4
 * address directly to the same activity. init attaches this activity as the click listener for all
 * ten views, and onClick maps each view id to its address, with a fade transition on every launch.
 */
package com.android.bt.scale.my;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseActivity;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;

public class InformationActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The viewer page is loaded from the app assets, and its file query parameter names the PDF to
     * open as IMAGE_PATH + "rochi_pdf/RC-A01P.pdf". The path is joined as is, without URL
     * encoding.
     */
    private final String webUrl_A01P = "file:///android_asset/pdfjs/web/viewer.html?file=" + ScaleOkHttpConstants.IMAGE_PATH + "rochi_pdf/RC-A01P.pdf";

    /**
     * Same viewer page as webUrl_A01P, pointed at the RC-T01P manual.
     */
    private final String webUrl_T01P = "file:///android_asset/pdfjs/web/viewer.html?file=" + ScaleOkHttpConstants.IMAGE_PATH + "rochi_pdf/RC-T01P.pdf";

    /**
     * Same viewer page, pointed at wuxian.pdf, which the rel_wuxian row opens.
     */
    private final String webUrl_wuxian = "file:///android_asset/pdfjs/web/viewer.html?file=" + ScaleOkHttpConstants.IMAGE_PATH + "rochi_pdf/wuxian.pdf";


    /**
     * The video addresses are handed to PdfWebActivity unchanged. mp4_url1 to mp4_url6 belong to
     * the views lay1 to lay6, in the same order.
     */
    private final String mp4_url1 = "https://video.example/play/u/0/p/1/e/6/t/1/411931134236.mp4";

    private final String mp4_url2 = "https://video.example/play/u/0/p/1/e/6/t/1/411162580843.mp4";

    private final String mp4_url3 = "https://video.example/play/u/0/p/1/e/6/t/1/411557185301.mp4";

    private final String mp4_url4 = "https://video.example/play/u/0/p/1/e/6/t/1/412281739310.mp4";

    private final String mp4_url5 = "https://video.example/play/u/0/p/1/e/6/t/1/412281671053.mp4";

    private final String mp4_url6 = "https://video.example/play/u/0/p/1/e/6/t/1/412281519343.mp4";

    /**
     * Builds an explicit intent with no extras, because the screen needs no input.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, InformationActivity.class);
    }

    @Override
    protected void doDestroy() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_information;
    }

    /**
     * Each view id found here must have a matching case in onClick; a view that gets this listener
     * but has no case falls through to default and does nothing.
     */
    @Override
    protected void init() {
        LinearLayout btn_back = (LinearLayout) findViewById(R.id.btn_back);

        RelativeLayout rel_a01pDownload = (RelativeLayout) findViewById(R.id.rel_A01P);
        RelativeLayout rel_t01pDownload = (RelativeLayout) findViewById(R.id.rel_T01P);
        RelativeLayout rel_wuxianDownload = (RelativeLayout) findViewById(R.id.rel_wuxian);

        View lay1 = findViewById(R.id.lay1);
        View lay2 = findViewById(R.id.lay2);
        View lay3 = findViewById(R.id.lay3);
        View lay4 = findViewById(R.id.lay4);
        View lay5 = findViewById(R.id.lay5);
        View lay6 = findViewById(R.id.lay6);

        btn_back.setOnClickListener(this);
        rel_a01pDownload.setOnClickListener(this);
        rel_t01pDownload.setOnClickListener(this);
        rel_wuxianDownload.setOnClickListener(this);
        lay1.setOnClickListener(this);
        lay2.setOnClickListener(this);
        lay3.setOnClickListener(this);
        lay4.setOnClickListener(this);
        lay5.setOnClickListener(this);
        lay6.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                // Closing uses the same fade animation as opening, so moving back and forth looks
                // the same in both directions.
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_A01P:
                // The address is passed as the only argument after the context; for the three PDF
                // rows it is the viewer page and not the PDF itself.
                startActivity(PdfWebActivity.getLaunchIntent(getContext(),webUrl_A01P));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_T01P:
                startActivity(PdfWebActivity.getLaunchIntent(getContext(),webUrl_T01P));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.rel_wuxian:
                startActivity(PdfWebActivity.getLaunchIntent(getContext(),webUrl_wuxian));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay1:
                // The video rows go to the same PdfWebActivity as the manuals and differ only in
                // the address string.
                startActivity(PdfWebActivity.getLaunchIntent(getContext(),mp4_url1));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay2:
                startActivity(PdfWebActivity.getLaunchIntent(getContext(),mp4_url2));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay3:
                startActivity(PdfWebActivity.getLaunchIntent(getContext(),mp4_url3));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay4:
                startActivity(PdfWebActivity.getLaunchIntent(getContext(),mp4_url4));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay5:
                startActivity(PdfWebActivity.getLaunchIntent(getContext(),mp4_url5));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.lay6:
                startActivity(PdfWebActivity.getLaunchIntent(getContext(),mp4_url6));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
        }
    }
}
