/*
 * Replaces the two data hooks of VideoGenresActivity: the first page is read from PlaylistStore by
 * the int extra playlistId (0 when absent), and every later page is empty, so a single scroll
 * request ends paging.
 */
package com.player.tubevideo;

import com.player.tubevideo.object.VideoObject;

import java.util.ArrayList;

import unnamed.PlaylistStore;

/**
 * The videos of one of the user's own playlists (extras int "playlistId", "playlistName"), read
 * off the main thread; the list has no further pages. A tap plays the list from the tapped video.
 */
public class VideoByPlaylistIdActivity extends VideoGenresActivity {

    @Override
    protected ArrayList<VideoObject> fetchVideos() {
        return new PlaylistStore(this).getVideos(getIntent().getIntExtra("playlistId", 0));
    }

    @Override
    protected ArrayList<VideoObject> fetchMoreVideos() {
        return new ArrayList<>();
    }
}
