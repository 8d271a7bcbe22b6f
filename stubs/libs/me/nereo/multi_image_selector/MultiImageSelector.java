/*
 * Stand-in for multi-image-selector (me.nereo.multi_image_selector), which no package registry
 * serves. Written from the app's calls only: MultiImageSelector.create().single().start(Activity,
 * int). The picking is left to the system's image picker (see MultiImageSelectorActivity).
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

public class MultiImageSelector {

    /**
     * Extra of the result intent: an ArrayList<String> of the picked images' file paths.
     */
    public static final String EXTRA_RESULT = MultiImageSelectorActivity.EXTRA_RESULT;

    private MultiImageSelector() {
    }

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    /**
     * One image per pick; the only mode the stand-in has, as the system picker returns one.
     */
    public MultiImageSelector single() {
        return this;
    }

    /**
     * Starts the picker for a result: RESULT_OK with EXTRA_RESULT holding the picked image's path,
     * RESULT_CANCELED when nothing was picked.
     */
    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class), requestCode);
    }
}
