// A plain stand-in for the Facebook Audience Network SDK's Ad, which can't be had here.
// It is not that SDK's code: only what this app uses.
package com.facebook.ads;

public interface Ad {

    void loadAd();

    void destroy();
}
