// Stand-in for PhotoPicker's PhotoPickerIntent: opens the device gallery; results carry the
// picked paths in the string-list extra "SELECTED_PHOTOS".
package me.iwf.photopicker.utils;

import android.content.Context;
import android.content.Intent;

public class PhotoPickerIntent extends Intent {
    public PhotoPickerIntent(Context context) {
        // Context goes unused and the system gallery opens, unlike PhotoPicker, which starts its
        // own PhotoPickerActivity.
        super(Intent.ACTION_GET_CONTENT);
        setType("image/*");
    }

    public void setPhotoCount(int count) {
        putExtra("MAX_COUNT", count);
    }

    public void setShowCamera(boolean show) {
        putExtra("SHOW_CAMERA", show);
    }

    public void setShowGif(boolean show) {
        putExtra("SHOW_GIF", show);
    }
}
