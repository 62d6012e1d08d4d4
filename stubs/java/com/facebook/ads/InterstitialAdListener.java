// A plain stand-in for the Facebook Audience Network SDK's InterstitialAdListener, which can't be
// had here. It is not that SDK's code: the callbacks this app overrides.
package com.facebook.ads;

public interface InterstitialAdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
