/*
 * Builds a GenreRepository on the application once the server setting names a fresh DataServer,
 * then calls its methods directly, with no screen involved. Tests check page sizes, the total kept
 * by getTotalResults after each read, paging calls that continue the last list of their kind, the
 * search order argument and the music-only preference, and that empty or failed answers give empty
 * lists instead of errors.
 */
package com.player.tubevideo;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.player.tubevideo.object.VideoObject;

import dataserver.DataServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppPreferences;
import unnamed.GenreRepository;
import unnamed.YoutubeComment;

/** The data client's rules (GenreRepository) against the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataClientTest {

    private DataServer server;
    private GenreRepository client;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = DataServer.start(0);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AppPreferences.PREFS_NAME, 0).edit()
                .putString(AppPreferences.KEY_SERVER_URL, server.url()).commit();
        // The repository is created only after the server address has been committed.
        client = new GenreRepository(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachListKeepsItsOwnNextPageAndTheTotalCountOfTheLastRead() {
        // The first page holds 20 playlists, and the repository keeps the total of the last read:
        // 23.
        assertEquals(20, client.getChannelPlaylists("UCpop", "").size());
        assertEquals(23, client.getTotalResults());

        // Reading another list replaces that total with its own, here 10.
        ArrayList<VideoObject> videos = client.getPlaylistVideos("PLtop01", "");
        assertEquals(10, videos.size());
        assertEquals(10, client.getTotalResults());
        assertEquals("Golden Hour Love (Official Video)", videos.get(0).getTitle());
        assertEquals("Pop Station", videos.get(0).getChannelTitle());
        assertEquals("PT3M28S", videos.get(0).getDuration());
        assertEquals(67300000, videos.get(0).getViewCount());
        // All 10 of the playlist's videos came in the first page, so continuing it gives nothing.
        assertEquals(0, client.getMoreVideos("").size());

        // The channel's playlists continue with their last 3 (20 + 3 = 23) though a playlist was
        // read in between, so each list keeps its own next page; a further call is empty.
        assertEquals(3, client.loadNextPage("").size());
        assertEquals(0, client.loadNextPage("").size());

        ArrayList<VideoObject> related = client.getRelatedVideos("", "vid00000035");
        assertEquals("[vid00000036, vid00000038, vid00000037, vid00000039, vid00000040]", ids(related));

        // The second argument changes which comment comes first; loadNextComments then has no
        // further page.
        ArrayList<YoutubeComment> comments = client.getComments("vid00000001", 1);
        assertEquals(6, comments.size());
        assertEquals("Nadia", comments.get(0).getUserName());
        comments = client.getComments("vid00000001", 0);
        assertEquals("Still here every day & still not tired of it.", comments.get(0).getComment());
        assertEquals(0, client.loadNextComments().size());

        VideoObject video = new VideoObject();
        video.setVideoId("vid00000012");
        // loadVideoDetails fills the given VideoObject in place, so the test reads the details
        // back from the same object.
        client.loadVideoDetails(app, video);
        assertEquals("Hip Hop Block", video.getChannelTitle());
        assertEquals(2024, Integer.parseInt(video.getPublishedAt().substring(0, 4)));
        assertEquals(254000, video.getLikeCount());
        assertEquals(1710000, video.getSubscriberCount());
    }

    @Test
    public void searchAsksForTheChosenOrderAndTheMusicCategoryWhenSet() {
        // Orders 0, 1 and 2 return the same five ids in three different orders.
        assertEquals("[vid00000001, vid00000033, vid00000039, vid00000012, vid00000029]", ids(client.search("summer lights", "", 0)));
        assertEquals("[vid00000029, vid00000033, vid00000039, vid00000001, vid00000012]", ids(client.search("summer lights", "", 1)));
        assertEquals("[vid00000001, vid00000012, vid00000029, vid00000033, vid00000039]", ids(client.search("summer lights", "", 2)));
        // Music only is read by the next search: vid00000039 drops out and the total becomes 4.
        new AppPreferences(app).setMusicOnly(true);
        assertEquals("[vid00000001, vid00000033, vid00000012, vid00000029]", ids(client.search("summer lights", "", 0)));
        assertEquals(4, client.getTotalResults());
    }

    @Test
    public void anEmptyOrFailedAnswerGivesEmptyListsAndEndsThePaging() {
        // An empty answer sets the total to 0, so continuing the search gives nothing either.
        assertEquals(0, client.search("zzzz", "", 0).size());
        assertEquals(0, client.getTotalResults());
        assertEquals(0, client.getMoreVideos("").size());
        assertEquals(0, client.getPlaylistVideos("PLmissing", "").size());

        assertEquals(20, client.search("official", "", 0).size());
        // With the server stopped, every call is expected to return an empty list instead of
        // throwing, even right after a full page of results.
        server.stop();
        assertEquals(0, client.getMoreVideos("").size());
        assertEquals(0, client.getChannelPlaylists("UCpop", "").size());
        assertEquals(0, client.getComments("vid00000001", 0).size());
    }

    private static String ids(ArrayList<VideoObject> videos) {
        // Joins the ids with List.toString, so a whole order is compared in one assertion.
        ArrayList<String> ids = new ArrayList<String>();
        for (VideoObject video : videos) {
            ids.add(video.getVideoId());
        }
        return ids.toString();
    }
}
