/*
 * Loads images into an ImageView through the shared Picasso instance, from a local file, a
 * resource id, a URL or an asset path. Each loader either fits the image to the view's own size or
 * resizes it to given pixel sizes, and both ways center-crop it; the OnCircle variants also apply
 * CircleCornerForm. A positive image_id becomes the error drawable, and for the fitted network
 * load also the placeholder, while zero or less sets neither. showGoodImage turns a stored image
 * string into a URL and hands it to these loaders, falling back to the def_good_now resource.
 */
package com.android.bt.scale.widget.uitls;

import android.content.Context;
import android.widget.ImageView;

import com.android.bt.rc.R;
import com.android.bt.scale.common.bean.UserInfo;
import com.android.bt.scale.common.utils.SPHelper;
import com.android.bt.scale.common.utils.ScaleUtil;
import com.android.bt.scale.common.utils.okhttp.ScaleOkHttpConstants;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PicassoImageViewUtil {

    /**
     * fit() waits until the view has been laid out and then scales to its measured size, so no
     * pixel size is needed here.
     */
    public static void showFileImage(
            Context mContext,
            String filePath,
            ImageView mImageView,
            int image_id
    ) {
        // Zero or a negative id skips error(), so a missing or undecodable file leaves whatever
        // Picasso shows on failure.
        if (image_id <= 0) {
            Picasso.get()
                    .load(new File(filePath))
                    .fit()
                    .centerCrop()
                    .into(mImageView);
        } else {
            Picasso.get()
                    .load(new File(filePath))
                    .error(image_id)
                    .fit()
                    .centerCrop()
                    .into(mImageView);
        }

    }

    /**
     * resize() decodes to exactly image_width by image_height pixels, and centerCrop fills that
     * box and trims the overflow.
     */
    public static void showFileImage(
            Context mContext,
            String filePath,
            ImageView mImageView,
            int image_width,
            int image_height,
            int image_id
    ) {
        if (image_id <= 0) {
            Picasso.get()
                    .load(new File(filePath))
                    .resize(image_width, image_height)
                    .centerCrop()
                    .into(mImageView);
        } else {
            Picasso.get()
                    .load(new File(filePath))
                    .error(image_id)
                    .resize(image_width, image_height)
                    .centerCrop()
                    .into(mImageView);
        }

    }


    /**
     * Same as the fitted file loader, with CircleCornerForm added to the request.
     */
    public static void showFileImageOnCircle(
            Context mContext,
            String filePath,
            ImageView mImageView,
            int image_id
    ) {
        if (image_id <= 0) {
            Picasso.get()
                    .load(new File(filePath))
                    .transform(new CircleCornerForm())
                    .fit()
                    .centerCrop()
                    .into(mImageView);
        } else {
            Picasso.get()
                    .load(new File(filePath))
                    .error(image_id)
                    .transform(new CircleCornerForm())
                    .fit()
                    .centerCrop()
                    .into(mImageView);
        }
    }

    /**
     * Resource loads have no error drawable, since the id itself is the image.
     */
    public static void showResImage(
            Context mContext,
            int resId,
            ImageView mImageView
    ) {

        Picasso.get()
                .load(resId)
                .fit()
                .centerCrop()
                .into(mImageView);
    }

    /**
     * Resource image at an explicit pixel size, with CircleCornerForm applied.
     */
    public static void showResImageOnCircle(
            Context mContext,
            int resId,
            ImageView mImageView,
            int image_width,
            int image_height
    ) {
        Picasso.get()
                .load(resId)
                .transform(new CircleCornerForm())
                .resize(image_width, image_height)
                .centerCrop()
                .into(mImageView);

    }


    /**
     * Resource image at an explicit pixel size, with no transformation.
     */
    public static void showResImage(
            Context mContext,
            int resId,
            ImageView mImageView,
            int image_width,
            int image_height
    ) {

        Picasso.get()
                .load(resId)
                .resize(image_width, image_height)
                .centerCrop()
                .into(mImageView);
    }

    /**
     * Resource image fitted to the view, with CircleCornerForm applied.
     */
    public static void showResImageOnCircle(
            Context mContext,
            int resId,
            ImageView mImageView
    ) {
        Picasso.get()
                .load(resId)
                .transform(new CircleCornerForm())
                .fit()
                .centerCrop()
                .into(mImageView);

    }


    /**
     * Only this fitted network loader also sets image_id as the placeholder, so the fallback shows
     * while the download runs.
     */
    public static void showNetImage(
            Context mContext,
            String imageUrl,
            ImageView mImageView,

            int image_id
    ) {
        // With no usable id, the view keeps its old content during the download.
        if (image_id <= 0) {
            Picasso.get()
                    .load(imageUrl)
                    .fit()
                    .centerCrop()
                    .into(mImageView);
        } else {
            Picasso.get()
                    .load(imageUrl)
                    .error(image_id)
                    .placeholder(image_id)
                    .fit()
                    .centerCrop()
                    .into(mImageView);
        }
    }


    /**
     * Network image fitted to the view and passed through CircleCornerForm; image_id is used only
     * on error.
     */
    public static void showNetImageOnCircle(
            Context mContext,
            String imageUrl,
            ImageView mImageView,
            int image_id
    ) {
        if (image_id <= 0) {
            Picasso.get()
                    .load(imageUrl)
                    .transform(new CircleCornerForm())
                    .fit()
                    .centerCrop()
                    .into(mImageView);
        } else {
            Picasso.get()
                    .load(imageUrl)
                    .error(image_id)
                    .transform(new CircleCornerForm())
                    .fit()
                    .centerCrop()
                    .into(mImageView);
        }
    }

    /**
     * Network image decoded at image_width by image_height, with no placeholder.
     */
    public static void showNetImage(
            Context mContext,
            String imageUrl,
            ImageView mImageView,
            int image_width,
            int image_height,
            int image_id
    ) {
        if (image_id <= 0) {
            Picasso.get()
                    .load(imageUrl)
                    .resize(image_width, image_height)
                    .centerCrop()
                    .into(mImageView);
        } else {
            Picasso.get()
                    .load(imageUrl)
                    .error(image_id)
                    .resize(image_width, image_height)
                    .centerCrop()
                    .into(mImageView);
        }
    }


    /**
     * Sized network image with CircleCornerForm, the form showGoodImage uses when it gets
     * dimensions.
     */
    public static void showNetImageOnCircle(
            Context mContext,
            String imageUrl,
            ImageView mImageView,
            int image_width,
            int image_height,
            int image_id
    ) {
        if (image_id <= 0) {
            Picasso.get()
                    .load(imageUrl)
                    .transform(new CircleCornerForm())
                    .resize(image_width, image_height)
                    .centerCrop()
                    .into(mImageView);

        } else {
            Picasso.get()
                    .load(imageUrl)
                    .error(image_id)
                    .transform(new CircleCornerForm())
                    .resize(image_width, image_height)
                    .centerCrop()
                    .into(mImageView);
        }

    }

    public static void showAsssetsGifImage(
            String gifFileName,
            ImageView mImageView
    ) {
        String url = "file:///android_asset/" + gifFileName;
        Picasso.get().load(url).into(mImageView);
    }

    /**
     * Tests the prefixes in order and uses the first match, so a string starting with "def_" or
     * "user_" never reaches the "http" or "/" checks.
     */
    public static void showGoodImage(Context mContext, String imageStr, ImageView mImageView, int image_width, int image_height) {
        if (!ScaleUtil.isStringEmpty(imageStr)) {
            if (imageStr.startsWith("def_")) {
                // The number is the text between the first '_' and the first '.'; "def_3.png"
                // gives 3 and the URL IMAGE_PATH + "def_goods/icon_head_def3.png". A name with no
                // '.' or a non-numeric part makes substring or parseInt throw.
                int position = Integer.parseInt(imageStr.substring(imageStr.indexOf("_") + 1, imageStr.indexOf(".")));
                showNetImageOnCircle(mContext, ScaleOkHttpConstants.IMAGE_PATH + "def_goods/icon_head_def"
                        + position + ".png", mImageView, image_width, image_height, R.mipmap.def_good_now);
            } else if (imageStr.startsWith("user_")) {
                // "user_12_a.png" splits into three parts and loads IMAGE_PATH + "12/a.png"; any
                // other number of '_'-separated parts falls back to the local default image.
                String[] datas = imageStr.split("_");
                if (datas.length == 3) {
                    showNetImageOnCircle(mContext, ScaleOkHttpConstants.IMAGE_PATH + datas[1] + "/" + datas[2], mImageView, image_width, image_height, R.mipmap.def_good_now);
                } else {
                    showResImageOnCircle(mContext, R.mipmap.def_good_now, mImageView, image_width, image_height);
                }
            } else if (imageStr.startsWith("ios") || imageStr.startsWith("android_") || imageStr.startsWith("plachoner")) {
                showResImageOnCircle(mContext, R.mipmap.def_good_now, mImageView, image_width, image_height);
            } else if (imageStr.startsWith("http")) {
                showNetImageOnCircle(mContext, imageStr, mImageView, image_width, image_height, R.mipmap.def_good_now);
            } else if (imageStr.startsWith("/")) {
                // A leading '/' is kept, so the path joins straight onto IMAGE_PATH.
                showNetImageOnCircle(mContext, ScaleOkHttpConstants.IMAGE_PATH + imageStr, mImageView, image_width, image_height, R.mipmap.def_good_now);
            } else {
                // Any other name is taken as relative to the seller id of the "userInfo" object
                // saved through SPHelper.
                UserInfo userInfo = (UserInfo) SPHelper.getObject(mContext, "userInfo");
                // With no saved user, nothing is loaded and the view keeps its previous image.
                if (userInfo != null) {
                    showNetImageOnCircle(mContext, ScaleOkHttpConstants.IMAGE_PATH + userInfo.getSellerId() + "/" + imageStr, mImageView, image_width, image_height, R.mipmap.def_good_now);

                }
            }
        } else {
            // An empty string per ScaleUtil.isStringEmpty gets the default resource at the
            // requested size.
            showResImageOnCircle(mContext, R.mipmap.def_good_now, mImageView, image_width, image_height);
        }
    }

    /**
     * Same routing as the sized overload, but each load fits the view's laid-out size instead of
     * fixed pixels.
     */
    public static void showGoodImage(Context mContext, String imageStr, ImageView mImageView) {
        if (!ScaleUtil.isStringEmpty(imageStr)) {
            if (imageStr.startsWith("def_")) {
                int position = Integer.parseInt(imageStr.substring(imageStr.indexOf("_") + 1, imageStr.indexOf(".")));
                showNetImageOnCircle(mContext, ScaleOkHttpConstants.IMAGE_PATH + "def_goods/icon_head_def"
                        + position + ".png", mImageView, R.mipmap.def_good_now);
            } else if (imageStr.startsWith("user_")) {
                String[] datas = imageStr.split("_");
                if (datas.length == 3) {
                    showNetImageOnCircle(mContext, ScaleOkHttpConstants.IMAGE_PATH + datas[1] + "/" + datas[2], mImageView, R.mipmap.def_good_now);
                } else {
                    showResImageOnCircle(mContext, R.mipmap.def_good_now, mImageView);
                }
            } else if (imageStr.startsWith("ios") || imageStr.startsWith("android_") || imageStr.startsWith("plachoner")) {
                showResImageOnCircle(mContext, R.mipmap.def_good_now, mImageView);
            } else if (imageStr.startsWith("http")) {
                showNetImageOnCircle(mContext, imageStr, mImageView, R.mipmap.def_good_now);
            } else if (imageStr.startsWith("/")) {
                showNetImageOnCircle(mContext, ScaleOkHttpConstants.IMAGE_PATH + imageStr, mImageView, R.mipmap.def_good_now);
            } else {
                UserInfo userInfo = (UserInfo) SPHelper.getObject(mContext, "userInfo");
                if (userInfo != null) {
                    showNetImageOnCircle(mContext, ScaleOkHttpConstants.IMAGE_PATH + userInfo.getSellerId() + "/" + imageStr, mImageView, R.mipmap.def_good_now);

                }
            }
        } else {
            showResImageOnCircle(mContext, R.mipmap.def_good_now, mImageView);
        }
    }
}
