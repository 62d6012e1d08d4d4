/*
 * Leaves onInitializationSuccess and the player provider to subclasses and handles only failure,
 * with a long toast that appends the result's string form.
 */
package com.player.tubevideo;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the screens that host the video player: it is the player's initialisation listener and
 * tells the user when the player could not start.
 */
public abstract class YouTubeFailureRecoveryActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener {

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        Toast.makeText(this, "The player could not start: " + result, Toast.LENGTH_LONG).show();
    }

    /**
     * Each subclass returns the view or fragment that hosts its player.
     */
    protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
