// A plain stand-in for the YouTube Android Player API's YouTubePlayerFragment, which can't be had
// here. It is not that SDK's code: it shows a black area, plays nothing, and reports to the app's
// listeners the states a real player would go through.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        Runnable success = new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerFragment.this, new Player(), false);
            }
        };
        // The real player first connects to its service, so success comes after the screen is
        // first laid out: a view posts once it is attached.
        if (getView() != null) {
            getView().post(success);
        } else {
            handler.post(success);
        }
    }

    private final class Player implements YouTubePlayer {

        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private OnFullscreenListener fullscreenListener;
        private String videoId;
        private boolean fullscreen;

        @Override
        public void addFullscreenControlFlag(int flag) {
        }

        @Override
        public void loadVideo(final String id) {
            videoId = id;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                        stateListener.onLoaded(id);
                        stateListener.onVideoStarted();
                    }
                    if (playbackListener != null) {
                        playbackListener.onPlaying();
                    }
                }
            });
        }

        @Override
        public void play() {
            report(true);
        }

        @Override
        public void pause() {
            report(false);
        }

        private void report(final boolean playing) {
            if (videoId == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playbackListener == null) {
                        return;
                    }
                    if (playing) {
                        playbackListener.onPlaying();
                    } else {
                        playbackListener.onPaused();
                    }
                }
            });
        }

        @Override
        public void setFullscreen(final boolean fullscreen) {
            // Like the real player, the listener hears only of a change.
            if (this.fullscreen == fullscreen) {
                return;
            }
            this.fullscreen = fullscreen;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (fullscreenListener != null) {
                        fullscreenListener.onFullscreen(fullscreen);
                    }
                }
            });
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }
    }
}
