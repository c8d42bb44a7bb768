/*
 * Stand-in for the Kakao AdFit SDK's banner view (an ad service, not rebuilt here): a view that
 * the layout can hold. There is no ad server, so every loadAd reports onAdFailed.
 */
package com.kakao.adfit.ads.ba;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kakao.adfit.ads.AdListener;

public class BannerAdView extends FrameLayout {
    /** The error code reported when no ad is served. */
    public static final int NO_AD = 1;

    private AdListener adListener;
    private String clientId;

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void loadAd() {
        if (adListener != null) {
            adListener.onAdFailed(NO_AD);
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
