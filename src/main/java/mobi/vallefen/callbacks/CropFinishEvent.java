/*
 * Wraps a UCropFragment.UCropResult from the uCrop library so a receiver can read it.
 */
package mobi.vallefen.callbacks;

import com.yalantis.ucrop.UCropFragment;

public class CropFinishEvent {
    public UCropFragment.UCropResult result;

    public CropFinishEvent(UCropFragment.UCropResult result) {
        this.result = result;
    }
}
