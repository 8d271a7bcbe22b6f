/*
 * Stand-in for Huawei Scan Kit (com.huawei.hms), which no package registry serves.
 * The scanner screen of the stand-in: the code's text is typed (or pasted) instead of read by the
 * camera. Must be declared in the app's manifest.
 */
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.hms.ml.scan.HmsScan;

public class ScanKitActivity extends Activity {

    private EditText editCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("扫描二维码");
        title.setTextSize(18);
        root.addView(title);

        editCode = new EditText(this);
        editCode.setHint("请输入二维码内容");
        editCode.setSingleLine(true);
        root.addView(editCode, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button btnSure = new Button(this);
        btnSure.setText("确定");
        btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editCode.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    editCode.setError("请输入二维码内容");
                    return;
                }
                Intent data = new Intent();
                // The result carries only the typed text as its original value, while the real
                // scanner also reports the code's format and type.
                data.putExtra(ScanUtil.RESULT, new HmsScan(text));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        root.addView(btnSure);

        Button btnCancel = new Button(this);
        btnCancel.setText("取消");
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        root.addView(btnCancel);

        setContentView(root);
    }
}
