/*
 * Checks SpotifyRequest's parsing against a SpotifyWebApi server that serves
 * stubs/spotify-library.json and accepts one token; the server starts once for the class and stops
 * after it. Each test calls a SpotifyRequest method, often follows a URL from the answer (the next
 * page, an album or a playlist) and compares the parsed fields with the library's values. The last
 * test checks that a wrong token yields empty lists.
 */
package com.peltemex.musicplayer.spotifyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.spotify.SpotifyAlbum;
import com.peltemex.musicplayer.models.spotify.SpotifyPlaylist;
import com.peltemex.musicplayer.models.spotify.SpotifyResponse;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SpotifyWebApi;

@RunWith(RobolectricTestRunner.class)
public class SpotifyRequestTest {

    private static final String TOKEN = "token-of-the-test";
    private static SpotifyWebApi api;

    @BeforeClass
    public static void startApi() throws Exception {
        api = new SpotifyWebApi(Paths.get("stubs/spotify-library.json"), TOKEN);
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Test
    public void savedTracksPageByPage() {
        // limit=2 over three saved tracks: itemCount reports all 3 while this page holds only 2.
        SpotifyAlbum first = SpotifyRequest.getInstance().getSavedTracks(api.baseUrl() + "/v1/me/tracks?limit=2", TOKEN);
        assertEquals(3, first.itemCount);
        assertEquals(2, first.getSongArrayList().size());
        Song song = first.getSongArrayList().get(0);
        assertEquals("Low Tide", song.title);
        assertEquals("The Tidewater Band", song.artistName);
        assertEquals("Harbour Lights", song.albumName);
        assertEquals(201000, song.duration);
        assertEquals("https://images.invalid/harbour-300.jpg", song.getArtworkURL());
        assertEquals("spotify:track:lowtide", song.getStreamURL());

        // The second page is read from first.nextPageUrl as given. It holds the third track, and
        // its nextPageUrl is the text "null", the value that CastingExample's loop stops on.
        SpotifyAlbum second = SpotifyRequest.getInstance().getSavedTracks(first.nextPageUrl, TOKEN);
        assertEquals(1, second.getSongArrayList().size());
        assertEquals("Lanterns", second.getSongArrayList().get(0).title);
        assertEquals("null", second.nextPageUrl);
    }

    @Test
    public void savedAlbumsWithTheirSongs() {
        SpotifyResponse response = SpotifyRequest.getInstance().getSavedAlbums(api.baseUrl() + "/v1/me/albums", TOKEN);
        // Saved albums arrive with their songs already filled in, without a second request per
        // album.
        assertEquals(1, response.getAlbums().size());
        Album album = response.getAlbums().get(0);
        assertEquals("Harbour Lights", album.title);
        assertEquals(2, album.songCount);
        Song song = album.getSongArrayList().get(1);
        assertEquals("Lanterns", song.title);
        // Several artists are joined with a comma and a space into one artistName.
        assertEquals("The Tidewater Band, Mara Quill", song.artistName);
        assertEquals("Harbour Lights", song.albumName);
        assertEquals("https://images.invalid/harbour-300.jpg", song.getArtworkURL());
    }

    @Test
    public void newReleasesThenAnAlbumsSongs() {
        SpotifyResponse releases = SpotifyRequest.getInstance().getNewReleases(api.baseUrl() + "/v1/browse/new-releases", TOKEN);
        assertEquals(2, releases.getAlbums().size());
        // The cast is needed because getAlbums is typed as Album, while albumUrl is a SpotifyAlbum
        // field.
        SpotifyAlbum album = (SpotifyAlbum) releases.getAlbums().get(0);
        assertEquals("North Road", album.title);
        assertEquals("Ivo Selmer", album.artistName);

        // Following albumUrl gives the album's tracks in order; each track gets the album's title
        // as albumName, and the third has trackNumber 3.
        SpotifyResponse songs = SpotifyRequest.getInstance().getSongsFromAlbumUrl(album.albumUrl, TOKEN);
        assertEquals(3, songs.getSongs().size());
        assertEquals("Last Light", songs.getSongs().get(2).title);
        assertEquals("North Road", songs.getSongs().get(2).albumName);
        assertEquals(3, songs.getSongs().get(2).trackNumber);
    }

    @Test
    public void playlistsThenAPlaylistsSongs() {
        SpotifyResponse playlists = SpotifyRequest.getInstance().getMyPlayLists(api.baseUrl() + "/v1/me/playlists", TOKEN);
        assertEquals(2, playlists.getPlaylists().size());
        SpotifyPlaylist playlist = (SpotifyPlaylist) playlists.getPlaylists().get(0);
        assertEquals("Morning", playlist.title);
        // songCount is the track count given with the playlist, and is known before its songs are
        // fetched.
        assertEquals(2, playlist.songCount);
        assertEquals("https://images.invalid/morning.jpg", playlist.getArtworkURL());

        SpotifyResponse songs = SpotifyRequest.getInstance().getSongsFromPlaylistUrl(playlist.getPlaylistUrl(), TOKEN);
        assertEquals(2, songs.getSongs().size());
        Song song = songs.getSongs().get(0);
        assertEquals("Frostline", song.title);
        // A playlist track keeps its own album's name and artwork, not the playlist's title or
        // image.
        assertEquals("North Road", song.albumName);
        assertEquals("https://images.invalid/northroad-300.jpg", song.getArtworkURL());
    }

    @Test
    public void aWrongTokenGivesEmptyResults() {
        SpotifyRequest request = SpotifyRequest.getInstance();
        assertTrue(request.getSavedTracks(api.baseUrl() + "/v1/me/tracks", "wrong").getSongArrayList().isEmpty());
        assertTrue(request.getSavedAlbums(api.baseUrl() + "/v1/me/albums", "wrong").getAlbums().isEmpty());
        assertTrue(request.getNewReleases(api.baseUrl() + "/v1/browse/new-releases", "wrong").getAlbums().isEmpty());
        assertTrue(request.getMyPlayLists(api.baseUrl() + "/v1/me/playlists", "wrong").getPlaylists().isEmpty());
        assertTrue(request.getSongsFromAlbumUrl(api.baseUrl() + "/v1/albums/harbour", "wrong").getSongs().isEmpty());
        assertTrue(request.getSongsFromPlaylistUrl(api.baseUrl() + "/v1/playlists/drive/tracks", "wrong").getSongs().isEmpty());
    }
}
