// A plain stand-in for the StartApp SDK's Ad, which can't be had here.
// It is not that SDK's code: only what this app uses.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
