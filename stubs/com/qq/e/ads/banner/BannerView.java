// Stand-in for Tencent's ad SDK BannerView: an empty view whose loadAD answers onNoAD.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;
import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {
    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    public void destroy() {
    }

    /**
     * Always reports no ad; the SDK's loadAD fetches one.
     */
    public void loadAD() {
        if (listener != null) listener.onNoAD(new AdError(5004, "no ad"));
    }
}
