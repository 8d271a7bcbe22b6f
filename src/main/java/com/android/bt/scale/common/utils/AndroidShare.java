/*
 * Opens the system share chooser for plain text or for a file. From API 24, a file becomes a
 * content URI from FileProvider; below that it becomes a file URI. The file is sent with a MIME
 * type guessed from its extension. Both share paths end in startChooser, which picks how to launch
 * based on whether the stored context is an Activity.
 */
package com.android.bt.scale.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * 调用系统分享，发送文字或文件
 */
public class AndroidShare {
    // 与AndroidManifest中FileProvider的authorities一致
    private static final String FILE_PROVIDER_AUTHORITY = "android.bt.rc";

    /**
     * The kind of context decides the launch path in startChooser. Only an Activity context gets a
     * result callback.
     */
    private Context mContext;

    public AndroidShare(Context context) {
        this.mContext = context;
    }

    /**
     * 分享文字
     *
     * @param text  分享的内容
     * @param title 选择分享方式界面的标题
     */
    public void systemShareText(String text, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(intent, title);
    }

    /**
     * 分享文件
     *
     * @param filePath 文件路径
     * @param title    选择分享方式界面的标题
     */
    public void systemShareFile(String filePath, String title) {
        File file = new File(filePath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, FILE_PROVIDER_AUTHORITY, file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI; without this flag it cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(intent, title);
    }

    private String getMimeType(File file) {
        String name = file.getName();
        String type = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        return type != null ? type : "*/*";
    }

    /** 从界面分享时以请求码3打开，分享界面返回后由该界面的 onActivityResult 处理 */
    private void startChooser(Intent intent, String title) {
        if (mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(Intent.createChooser(intent, title), 3);
        } else {
            Intent chooser = Intent.createChooser(intent, title);
            // A non-Activity context has no task to start into, so this flag is required, or
            // startActivity throws.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(chooser);
        }
    }
}
