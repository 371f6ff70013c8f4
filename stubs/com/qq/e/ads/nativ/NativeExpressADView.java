// Stand-in for Tencent's ad SDK NativeExpressADView: an empty view.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
    public NativeExpressADView(Context context) {
        super(context);
    }

    /**
     * Does nothing here, so neither onRenderSuccess nor onRenderFail follows, unlike the SDK.
     */
    public void render() {
    }
}
