// A plain stand-in for the YouTube Android Player API's YouTubeInitializationResult, which can't
// be had here. It is not that SDK's code: the stand-in player never fails, so these values only
// reach a listener that is called directly.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, INTERNAL_ERROR, SERVICE_MISSING, NETWORK_ERROR, DEVELOPER_KEY_INVALID
}
