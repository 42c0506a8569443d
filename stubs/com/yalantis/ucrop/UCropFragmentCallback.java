/*
 * Stand-in for uCrop's UCropFragmentCallback (uCrop is served by no registry here): what the host
 * of a UCropFragment hears back from it.
 */
package com.yalantis.ucrop;

public interface UCropFragmentCallback {

    void loadingProgress(boolean showLoader);

    void onCropFinish(UCropFragment.UCropResult result);
}
