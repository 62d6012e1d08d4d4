// A plain stand-in for the StartApp SDK's AdEventListener, which can't be had here.
// It is not that SDK's code: the callbacks this app overrides.
package com.startapp.android.publish.adsCommon.adListeners;

import com.startapp.android.publish.adsCommon.Ad;

public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
