// Stand-in for Tencent's ad SDK SplashAD: there is no ad service, so every request answers onNoAD at once.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import com.qq.e.comm.util.AdError;

public class SplashAD {
    public SplashAD(Activity activity, ViewGroup adContainer, View skipContainer, String appId, String posId,
                    SplashADListener listener, int fetchDelay) {
        // Called inside the constructor; fetchDelay and both containers are ignored.
        listener.onNoAD(new AdError(5004, "no ad"));
    }
}
