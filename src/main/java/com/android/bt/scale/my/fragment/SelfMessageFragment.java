/*
 * Final bind-card step: the user picks up to four document photos, each uploaded on its own
 * background thread, and a submit button sends their server names together with the card details
 * saved by the previous step. Each pick runs selectImage, then onActivityResult, then
 * startUpPicture. The worker thread copies, shrinks and base64-encodes the image, posts it to
 * tool/uploadImage, and reports back through SelfMessageHandler, so imageNames and the thumbnails
 * change only on the handler's thread. doSubmit checks that every required name is present, then
 * posts to the register or update endpoint according to setEdit.
 */
package com.android.bt.scale.my.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.android.bt.rc.R;
import com.android.bt.scale.common.base.BaseFragment;
import com.android.bt.scale.common.base.BaseHandler;
import com.android.bt.scale.common.bean.MerchantNewInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpUtils;
import com.android.bt.scale.my.BindBankCardActivity;
import com.android.bt.scale.widget.uitls.PicassoImageViewUtil;
import com.android.bt.scale.widget.uitls.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 绑卡第三步：上传身份证、银行卡（有营业执照时还有营业执照）照片，再把上一步的信息一起提交乐刷商户审核。
 */
public class SelfMessageFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Message codes used only between upload threads and SelfMessageHandler; arg1 carries the
     * request code and, for failures, arg2 carries the failure kind.
     */
    private static final int MSG_UP_IMAGE_SUCCEED = 501;
    private static final int MSG_UP_IMAGE_FAIL = 502;

    /**
     * Request codes 1 to 4 double as indexes into imageNames, which is why that array has five
     * slots and slot 0 is never used.
     */
    private static final int REQUEST_IDCARD_FRONT = 1;
    private static final int REQUEST_IDCARD_BACK = 2;
    private static final int REQUEST_BANKCARD = 3;
    private static final int REQUEST_LICENSE = 4;

    /**
     * Host activity handler; it receives MSG_BIND_CARD_SUCCEED after a successful submit. When it
     * is null, success is stored locally but not announced.
     */
    private Handler mHandler;
    private SelfMessageHandler selfHandler;
    private boolean isEdit;
    /**
     * Read from "bindHavePaper" in initView; when true the licence row is shown, and the licence
     * photo becomes required and is sent.
     */
    private boolean isHavePaper;
    private ImageView img_idcard_front, img_idcard_back, img_bankcard, img_license;
    /**
     * 已上传图片在服务器上的文件名，下标为请求码
     */
    private String[] imageNames = new String[5];

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_self_message;
    }

    @Override
    protected void init() {
        // Created in init so it exists before any upload thread can post to it; doDestroy clears
        // its queue.
        selfHandler = new SelfMessageHandler(this);
    }

    @Override
    protected void initView(View view) {
        img_idcard_front = (ImageView) view.findViewById(R.id.img_idcard_front);
        img_idcard_back = (ImageView) view.findViewById(R.id.img_idcard_back);
        img_bankcard = (ImageView) view.findViewById(R.id.img_bankcard);
        img_license = (ImageView) view.findViewById(R.id.img_license);
        LinearLayout lay_license = (LinearLayout) view.findViewById(R.id.lay_license);
        Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
        img_idcard_front.setOnClickListener(this);
        img_idcard_back.setOnClickListener(this);
        img_bankcard.setOnClickListener(this);
        img_license.setOnClickListener(this);
        btn_sure.setOnClickListener(this);
        // Reset on each view creation, so a recreated view starts with no uploaded photos and
        // doSubmit will ask for them again.
        imageNames = new String[5];
        // Defaults to false when the first step stored no choice, which hides the licence row.
        isHavePaper = (boolean) SPHelper.get(getContext(), "bindHavePaper", false);
        lay_license.setVisibility(isHavePaper ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_idcard_front:
                selectImage(REQUEST_IDCARD_FRONT);
                break;
            case R.id.img_idcard_back:
                selectImage(REQUEST_IDCARD_BACK);
                break;
            case R.id.img_bankcard:
                selectImage(REQUEST_BANKCARD);
                break;
            case R.id.img_license:
                selectImage(REQUEST_LICENSE);
                break;
            case R.id.btn_sure:
                doSubmit();
                break;
            default:
                break;
        }
    }

    private void selectImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // The chooser result comes back to this fragment's onActivityResult with the same request
        // code, and that code identifies the photo slot.
        startActivityForResult(Intent.createChooser(intent, "选择图片"), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, empty results and codes outside 1 to 4 are ignored. The loading
        // indicator shown here is hidden later by toUpImageSucceed or toUpImageFail.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                && requestCode >= REQUEST_IDCARD_FRONT && requestCode <= REQUEST_LICENSE) {
            showLoading();
            startUpPicture(data.getData(), requestCode);
        }
    }

    /**
     * Any code other than 1 to 3 maps to the licence image; callers pass only 1 to 4.
     */
    private ImageView getImageView(int requestCode) {
        switch (requestCode) {
            case REQUEST_IDCARD_FRONT:
                return img_idcard_front;
            case REQUEST_IDCARD_BACK:
                return img_idcard_back;
            case REQUEST_BANKCARD:
                return img_bankcard;
            default:
                return img_license;
        }
    }

    /**
     * 复制选中的图片到缓存目录，压缩后转base64上传，结果通过selfHandler回到主线程
     */
    private void startUpPicture(final Uri uri, final int requestCode) {
        // Read before the thread starts, so the worker uses only these captured values and never
        // calls getContext itself.
        final File cacheDir = getContext().getCacheDir();
        final ContentResolver resolver = getContext().getContentResolver();
        final String token = (String) SPHelper.get(getContext(), "loginToken", null);
        final Context context = getContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The output name holds the request code and the current time, for example
                // bind_3_<millis>.jpg for a bank card, so each upload writes a new file.
                String filePath = cacheDir.getAbsolutePath() + "/bind_" + requestCode + "_" + System.currentTimeMillis() + ".jpg";
                // The raw copy has a fixed name per slot and is deleted in the finally block,
                // whether compression succeeds or fails.
                File srcFile = new File(cacheDir, "bind_src_" + requestCode);
                try {
                    try (InputStream is = resolver.openInputStream(uri);
                         OutputStream os = new FileOutputStream(srcFile)) {
                        byte[] buffer = new byte[1024];
                        int l;
                        while ((l = is.read(buffer)) > 0) {
                            os.write(buffer, 0, l);
                        }
                        os.flush();
                        os.close();
                        is.close();
                    }
                    // The copy is decoded within a 1000 by 1000 bound, then written to filePath
                    // with 300 passed to compressImage. A null bitmap counts as an ordinary upload
                    // failure.
                    Bitmap bitmap = ScaleUtil.compressPictureSize(srcFile.getAbsolutePath(), 1000, 1000);
                    if (bitmap == null) {
                        sendUpFail(requestCode, 0);
                        return;
                    }
                    ScaleUtil.compressImage(bitmap, filePath, 300);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendUpFail(requestCode, 0);
                    return;
                } finally {
                    srcFile.delete();
                }
                // Encoding reads the compressed output file; the raw copy is already deleted at
                // this point.
                String base64 = ScaleUtil.fileToBase64String(new File(filePath));
                if (base64 == null) {
                    sendUpFail(requestCode, 0);
                    return;
                }
                // Failure kind 0 means the file could not be prepared or the server did not
                // confirm. Kind 2 means the request or the reply parsing threw. Only kind 2
                // produces the network toast.
                int isFail = 0;
                try {
                    String json = ScaleOkHttpUtils.uploadImage(context, token, base64);
                    // A blocking execute is used because this already runs off the main thread;
                    // timeouts are 10 s to connect and 25 s to read and write.
                    Response response = OkHttpUtils
                            .post()
                            .url(ScaleOkHttpConstants.SERVER_IP + "tool/uploadImage")
                            .addParams("json", json)
                            .build()
                            .connTimeOut(10000)
                            .readTimeOut(25000)
                            .writeTimeOut(25000)
                            .execute();
                    if (response != null && response.isSuccessful()) {
                        String result = response.body().string();
                        if (!ScaleUtil.isStringEmpty(result)) {
                            JSONObject j = new JSONObject(result);
                            // Only codeId 1 counts as success. dataObject becomes the name kept in
                            // imageNames and sent on submit, while path is the local file used for
                            // the thumbnail.
                            if (j.getInt("codeId") == 1) {
                                Message msg = selfHandler.obtainMessage(MSG_UP_IMAGE_SUCCEED);
                                msg.arg1 = requestCode;
                                Bundle data = new Bundle();
                                data.putString("url", j.getString("dataObject"));
                                data.putString("path", filePath);
                                msg.setData(data);
                                selfHandler.sendMessage(msg);
                                return;
                            }
                        }
                    } else if (response != null) {
                        // Unsuccessful responses have their body closed here; successful ones are
                        // consumed by string() above.
                        response.body().close();
                    }
                } catch (Exception e) {
                    isFail = 2;
                    e.printStackTrace();
                }
                // Reached for every unconfirmed outcome, including a successful HTTP reply with an
                // empty body or a codeId other than 1.
                sendUpFail(requestCode, isFail);
            }
        }).start();
    }

    private void sendUpFail(int requestCode, int isFail) {
        Message msg = selfHandler.obtainMessage(MSG_UP_IMAGE_FAIL);
        msg.arg1 = requestCode;
        msg.arg2 = isFail;
        selfHandler.sendMessage(msg);
    }

    private void toUpImageSucceed(int requestCode, Bundle data) {
        hideLoading();
        // Storing the name under its request code replaces any earlier upload for that slot, so
        // picking again swaps the photo.
        imageNames[requestCode] = data.getString("url");
        PicassoImageViewUtil.showFileImage(getContext(), data.getString("path"), getImageView(requestCode), 0);
    }

    private void toUpImageFail(int isFail) {
        hideLoading();
        if (isFail == 2) {
            ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
        } else {
            ToastUtils.showTextToast("图片上传失败");
        }
    }

    /**
     * 提交审核：上一步存的银行卡信息加上证件照片
     */
    private void doSubmit() {
        // Checks run in this order and stop at the first problem, so the user sees one toast at a
        // time. A network type of 0 is treated as offline.
        if (ScaleUtil.getNetWorkType(getContext()) == 0) {
            ToastUtils.showTextToast("请先连接网络^_^");
            return;
        }
        if (imageNames[REQUEST_IDCARD_FRONT] == null) {
            ToastUtils.showTextToast("请上传身份证正面照片");
            return;
        }
        if (imageNames[REQUEST_IDCARD_BACK] == null) {
            ToastUtils.showTextToast("请上传身份证反面照片");
            return;
        }
        if (imageNames[REQUEST_BANKCARD] == null) {
            ToastUtils.showTextToast("请上传银行卡正面照片");
            return;
        }
        if (isHavePaper && imageNames[REQUEST_LICENSE] == null) {
            ToastUtils.showTextToast("请上传营业执照照片");
            return;
        }
        // Card details come from the previous step under "bindCardInfo"; if they are missing,
        // submit stops with a toast asking the user to fill them in again.
        final MerchantNewInfo info = (MerchantNewInfo) SPHelper.getObject(getContext(), "bindCardInfo");
        if (info == null) {
            ToastUtils.showTextToast("银行卡信息已失效，请重新填写");
            return;
        }
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("priorPayPlatformId", 4);// 金融平台的id
        mParams.put("merchantShortName", info.getMerchantShortName());
        mParams.put("holder", info.getHolder());
        mParams.put("idCardNo", info.getIdCardNo());
        mParams.put("bankCardNo", info.getBankCardNo());
        mParams.put("bankName", info.getBankName());
        mParams.put("reserve", info.getReserve());
        mParams.put("unionpayCode", (String) SPHelper.get(getContext(), "bindUnionpayCode", ""));// 联行号
        mParams.put("branchName", (String) SPHelper.get(getContext(), "bindBranchName", ""));// 开户支行
        // havePaper is sent as 1 or 0, and licenseImg is added only with a licence, so the server
        // gets the same choice that decided which photos were required.
        mParams.put("havePaper", isHavePaper ? 1 : 0);
        mParams.put("idCardFrontImg", imageNames[REQUEST_IDCARD_FRONT]);
        mParams.put("idCardBackImg", imageNames[REQUEST_IDCARD_BACK]);
        mParams.put("bankCardImg", imageNames[REQUEST_BANKCARD]);
        if (isHavePaper) {
            mParams.put("licenseImg", imageNames[REQUEST_LICENSE]);
        }
        mParams.put("paymentDeviceId", (String) SPHelper.get(getContext(), "userName", null));// 终端号
        mParams.put("token", (String) SPHelper.get(getContext(), "loginToken", null));// 登录的token
        // Edit mode updates the existing merchant and otherwise a new one is registered; the
        // request body is the same for both.
        String url = isEdit ? ScaleOkHttpConstants.SERVER_IP + "channelService/updateMchntInfo"
                : ScaleOkHttpConstants.SERVER_IP + "channelService/registerMchnt";
        // The whole map is serialised to JSON and signed, and the signed string is sent as the
        // single json form field.
        String sign = ScaleOkHttpUtils.getSignNoUrlDecode(getContext(), JSON.toJSONString(mParams));
        showLoading();
        OkHttpUtils.post().url(url).addParams("json", sign).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                hideLoading();
                ToastUtils.showTextToast("无法连接到服务器(^_^)请检测网络重试");
            }

            @Override
            public void onResponse(String response, int id) {
                hideLoading();
                if (!ScaleUtil.isStringEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("codeId") == 1) {
                            // 提交后处于审核中，WithDrawalsActivity回来时从"mchntInfo_leshua"读取显示
                            info.setCheck(0);
                            info.setIsEditable(0);
                            SPHelper.saveObject(getContext(), info, "mchntInfo_leshua");
                            // The draft is removed only after the server accepts it, so a failed
                            // submit keeps the card details for a retry.
                            SPHelper.remove(getContext(), "bindCardInfo");
                            if (mHandler != null) {
                                mHandler.sendEmptyMessage(BindBankCardActivity.MSG_BIND_CARD_SUCCEED);
                            }
                        } else {
                            // A codeId other than 1 shows the server's own message; the return
                            // below skips the generic error toast.
                            ToastUtils.showTextToast(json.getString("message"));
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached for an empty body, or a reply that is not valid JSON or lacks the
                // expected fields.
                ToastUtils.showTextToast("服务器异常，请稍后重试");
            }
        });
    }

    @Override
    protected void doDestroy() {
        // Drops queued upload results. A thread still running can post later, and handleMessage
        // ignores such messages once the fragment is gone or detached.
        selfHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the looper of the thread that created it in init, and reaches the fragment through
     * getSolid from BaseHandler.
     */
    static class SelfMessageHandler extends BaseHandler<SelfMessageFragment> {

        private SelfMessageHandler(SelfMessageFragment fragment) {
            super(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SelfMessageFragment fragment = getSolid();
            if (fragment == null || fragment.getContext() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_UP_IMAGE_SUCCEED:
                    // Success passes the bundle holding url and path; failure passes only arg2,
                    // the failure kind.
                    fragment.toUpImageSucceed(msg.arg1, msg.getData());
                    break;
                case MSG_UP_IMAGE_FAIL:
                    fragment.toUpImageFail(msg.arg2);
                    break;
                default:
                    break;
            }
        }
    }
}
