/*
 * Stand-in for the Kakao AdFit SDK's banner listener (an ad service, not rebuilt here).
 * Written from the app's calls only.
 */
package com.kakao.adfit.ads;

public interface AdListener {
    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdClicked();
}
