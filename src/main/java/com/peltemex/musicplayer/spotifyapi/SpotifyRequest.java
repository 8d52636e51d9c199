/*
 * Fetches the user's saved tracks, saved albums, new releases, playlists and the tracks of one
 * album or playlist from the Spotify Web API. It turns the JSON replies into Song, SpotifyAlbum,
 * SpotifyPlaylist and SpotifyResponse models. Most public methods fall back to a fixed first-page
 * URL (limit=50) when given null and otherwise follow the page URL passed in. They send it through
 * requestContent with a bearer token, then walk the reply's "items" array. Songs are built by the
 * shared parseTracks, parseTrack, parseArtist and parseAlbumArt helpers. Errors are caught inside
 * each method, so callers get a model holding whatever was parsed before a failure, possibly an
 * empty list.
 */
package com.peltemex.musicplayer.spotifyapi;

import android.util.Log;

import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.Song;
import com.peltemex.musicplayer.models.SourceType;
import com.peltemex.musicplayer.models.spotify.SpotifyAlbum;
import com.peltemex.musicplayer.models.spotify.SpotifyPlaylist;
import com.peltemex.musicplayer.models.spotify.SpotifyResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyRequest {

    /**
     * Created on the first getInstance call and handed back by later calls, so all callers share
     * one object; it holds no per-request state.
     */
    private static SpotifyRequest spotifyRequest;

    public static SpotifyRequest getInstance() {
        if (spotifyRequest == null) {
            spotifyRequest = new SpotifyRequest();
        }
        return spotifyRequest;
    }
    private String TAG = SpotifyRequest.class.getName();


    /**
     * Sends a GET with header "Authorization: Bearer <token>" and returns the body as text. It
     * returns null when the reply has no entity or any exception is thrown, because the catch
     * drops it. Callers then pass null to new JSONObject, which throws into their own catch. The
     * HTTP status is not read, so any body that comes back is returned. The finally block shuts
     * down the connection manager, so each call uses its own new client.
     */
    private String requestContent(String reqUrl, String accessToken) {
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        String responseString = null;
        InputStream is = null;
        HttpGet httpGet = new HttpGet(reqUrl);
        httpGet.addHeader("Authorization", "Bearer " + accessToken);

        try {
            response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                is = entity.getContent();
                responseString = convertStreamToString(is);
            }

            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            client.getConnectionManager().shutdown();
        }

        return responseString;
    }

    /**
     * Reads the stream line by line and appends "\n" after each line, so line endings become LF
     * and the result ends with one; for example "a\r\nb" becomes "a\nb\n". A read error stops the
     * loop and returns the text read so far. The stream is closed here in either case.
     */
    private String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    /**
     * When nextHref is null this loads the first page of saved tracks; otherwise it loads the
     * given page URL. It returns one page wrapped in a SpotifyAlbum titled "Saved music", with
     * that page's next URL and the overall total.
     */
    public SpotifyAlbum getSavedTracks(String nextHref, String token) {
        Log.d(TAG, "getSavedTracks ");
        SpotifyAlbum spotifyAlbum = new SpotifyAlbum();
        spotifyAlbum.title = "Saved music";
        ArrayList<Song> tracks = new ArrayList<>();
        try {
            // Ids are this timestamp plus the item index, so items on one page get distinct ids;
            // with base 1000, the third item gets 1002.
            long currentTimeMillis = System.currentTimeMillis();
            String reqUrl;
            if (nextHref == null) {
                reqUrl = "https://api.spotify.com/v1/me/tracks?limit=50";
            } else {
                reqUrl = nextHref;
            }
            JSONObject response = new JSONObject(requestContent(reqUrl, token));
            spotifyAlbum.nextPageUrl = response.getString("next");
            spotifyAlbum.itemCount = response.getInt("total");

            JSONArray items = response.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject trackJSonObject = items.getJSONObject(i).getJSONObject("track");
                Song track = new Song();
                track.sourceType = SourceType.SPOTIFY;
                // The track number is the 1-based position within this page, not the album's track
                // number, so the first item of every page gets 1.
                track.id = i + currentTimeMillis;
                track.trackNumber = i + 1;
                track.title = trackJSonObject.getString("name");
                track.duration = trackJSonObject.getInt("duration_ms");
                track.albumName = trackJSonObject.getJSONObject("album").getString("name");
                // Only the first artist is kept here; a missing or empty artists array leaves
                // artistName unset and the track is still added.
                try {

                    JSONArray artistArray = trackJSonObject.getJSONArray("artists");
                    JSONObject artistObj = artistArray.getJSONObject(0);
                    track.artistName = artistObj.getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Takes the second image (index 1); with fewer than two images the exception
                    // is caught and the artwork stays unset.
                    JSONArray images = trackJSonObject.getJSONObject("album").getJSONArray("images");
                    JSONObject obj = images.getJSONObject(1);
                    track.setArtworkURL(obj.getString("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                track.setStreamURL(trackJSonObject.getString("uri"));

                tracks.add(track);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        spotifyAlbum.setSongArrayList(tracks);

        return spotifyAlbum;
    }

    /**
     * Each item wraps the album under "album". The album's embedded "tracks.items" are parsed with
     * the album's own title and artwork, so each song inherits them. songCount comes from
     * "tracks.total" and can be larger than the number of embedded songs.
     */
    public SpotifyResponse getSavedAlbums(String url, String token) {
        Log.d(TAG, "getSavedAlbums ");
        SpotifyResponse sr = new SpotifyResponse();
        ArrayList<Album> albums = new ArrayList<>();
        try {
            if (url == null) {
                url = "https://api.spotify.com/v1/me/albums?limit=50";
            }
            JSONObject response = new JSONObject(requestContent(url, token));
            sr.nextPageUrl = response.getString("next");
            sr.itemCount = response.getInt("total");
            JSONArray items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                JSONObject albumJson = json.getJSONObject("album");

                SpotifyAlbum album = new SpotifyAlbum();
                album.setSourceType(SourceType.SPOTIFY);
                album.title = albumJson.getString("name");

                try {

                    JSONArray artistArray = albumJson.getJSONArray("artists");
                    JSONObject artistObj = artistArray.getJSONObject(0);
                    album.artistName = artistObj.getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray images = albumJson.getJSONArray("images");
                    JSONObject obj = images.getJSONObject(1);
                    album.setArtworkURL(obj.getString("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The count and the track list sit in separate try blocks, so a failure in one
                // does not stop the other from being filled.
                try {
                    JSONObject tracks = albumJson.getJSONObject("tracks");
                    album.songCount = tracks.getInt("total");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject tracks = albumJson.getJSONObject("tracks");
                    JSONArray trackArray = tracks.getJSONArray("items");
                    ArrayList<Song> tracksList = parseTracks(trackArray, album.title, album.getArtworkURL());
                    album.setSongArrayList(tracksList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                albums.add(album);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sr.setAlbums(albums);

        return sr;
    }

    /**
     * Paging data sits one level down, under "albums". The albums built here carry no songs, only
     * their artist, artwork and API URL.
     */
    public SpotifyResponse getNewReleases(String url, String token) {
        SpotifyResponse sr = new SpotifyResponse();
        Log.d(TAG, "getNewReleases ");
        ArrayList<Album> albumsList = new ArrayList<Album>();
        try {
            if (url == null)
                url = "https://api.spotify.com/v1/browse/new-releases?limit=50";

            JSONObject response = new JSONObject(requestContent(url, token));
            JSONObject albums = response.getJSONObject("albums");
            sr.nextPageUrl = albums.getString("next");
            sr.itemCount = albums.getInt("total");
            JSONArray items = albums.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                SpotifyAlbum album = new SpotifyAlbum();
                album.setSourceType(SourceType.SPOTIFY);
                album.title = json.getString("name");

                try {
                    JSONArray artistArray = json.getJSONArray("artists");
                    JSONObject artistObj = artistArray.getJSONObject(0);
                    album.artistName = artistObj.getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray images = json.getJSONArray("images");
                    JSONObject obj = images.getJSONObject(1);
                    album.setArtworkURL(obj.getString("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This read is outside any inner try, so an album without "href" throws to the
                // outer catch and drops it and every later album. The stored URL points at an
                // album object, which is the shape getSongsFromAlbumUrl reads.
                album.albumUrl = json.getString("href");
                albumsList.add(album);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sr.setAlbums(albumsList);

        return sr;


    }

    /**
     * Builds playlists from each item's name and "tracks.total". playlistUrl is set to
     * "tracks.href", a paged track list of the kind getSongsFromPlaylistUrl reads.
     */
    public SpotifyResponse getMyPlayLists(String url, String token) {
        Log.d(TAG, "getNewReleases ");
        SpotifyResponse sr = new SpotifyResponse();
        ArrayList<Album> playlists = new ArrayList<>();

        try {
            String reqURL;
            if (url == null) reqURL = "https://api.spotify.com/v1/me/playlists?limit=50";
            else reqURL = url;

            JSONObject response = new JSONObject(requestContent(reqURL, token));

            sr.nextPageUrl = response.getString("next");
            sr.itemCount = response.getInt("total");
            JSONArray items = response.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {

                JSONObject jsonObject = items.getJSONObject(i);

                SpotifyPlaylist playlist = new SpotifyPlaylist(jsonObject.getString("name"), jsonObject.getJSONObject("tracks").getInt("total"));
                // Unlike the album methods, this uses the first image (index 0) and has no inner
                // try. A playlist with no images throws, ending the loop while keeping the
                // playlists already added.
                JSONArray array = jsonObject.getJSONArray("images");
                playlist.setArtworkURL(array.getJSONObject(0).getString("url"));
                playlist.setPlaylistUrl(jsonObject.getJSONObject("tracks").getString("href"));

                playlists.add(playlist);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sr.setPlaylists(playlists);
        return sr;
    }

    /**
     * url has no default and must point at an album object. Only the tracks embedded in that reply
     * are returned; no next page URL is set. On failure the result holds an empty list.
     */
    public SpotifyResponse getSongsFromAlbumUrl(String url, String token) {
        Log.d(TAG, "getSongsFromAlbumUrl ");
        SpotifyResponse sr = new SpotifyResponse();
        ArrayList<Song> songs = new ArrayList<>();
        try {
            JSONObject response = new JSONObject(requestContent(url, token));

            JSONArray jsonArray = response.getJSONObject("tracks").getJSONArray("items");
            String albumName = response.getString("name");
            String artworkUrl = parseAlbumArt(response.getJSONArray("images"));
            songs = parseTracks(jsonArray, albumName, artworkUrl);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sr.setSongs(songs);

        return sr;
    }

    /**
     * Reads one page of playlist items, each wrapping a "track", and records the next page URL but
     * no item count. Each item is parsed in its own try, so a bad entry is skipped and the rest
     * still load. Album name and artwork are passed as null so parseTrack reads them from each
     * track's own album.
     */
    public SpotifyResponse getSongsFromPlaylistUrl(String playlistUrl, String token) {
        Log.d(TAG, "getSongsFromPlaylistUrl ");
        SpotifyResponse sr = new SpotifyResponse();

        ArrayList<Song> songsList = new ArrayList<>();
        try {
            long currentTimeMillis = System.currentTimeMillis();
            JSONObject response = new JSONObject(requestContent(playlistUrl, token));
            sr.nextPageUrl = response.getString("next");
            JSONArray jsonarray = response.getJSONArray("items");
            for (int i = 0; i < jsonarray.length(); i++) {
                Song track = null;
                try {
                    JSONObject trackJSonObject = jsonarray.getJSONObject(i).getJSONObject("track");
                    track = parseTrack(trackJSonObject, currentTimeMillis, i, null, null);
                    songsList.add(track);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sr.setSongs(songsList);

        return sr;
    }

    /**
     * Returns the URL of the second image, or null when the array is null, has fewer than two
     * entries or lacks "url".
     */
    private String parseAlbumArt(JSONArray imagesArray) {
        String artUrl = null;
        try {
            artUrl = imagesArray.getJSONObject(1).getString("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return artUrl;
    }

    /**
     * Joins every artist name with ", "; for example A, B, C gives "A, B, C", and a null array
     * gives "". A failing middle element loses both its name and its separator, so [A, bad, C]
     * gives "A, C". A failing last element leaves the earlier separator, so [A, B, bad] gives "A,
     * B, ".
     */
    private String parseArtist(JSONArray artistsArray) {
        String artistName = "";
        if (artistsArray == null) return artistName;

        int length = artistsArray.length();
        for (int i = 0; i < length; i++) {
            try {
                artistName += artistsArray.getJSONObject(i).getString("name");

                //if it is not the last element
                if (i < length - 1)
                    artistName += ", ";

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return artistName;

    }

    /**
     * All songs share one timestamp base, so their ids are base plus index. The first exception
     * ends the loop and returns the songs parsed so far; a null array yields an empty list.
     */
    private ArrayList<Song> parseTracks(JSONArray trackArray, String albumName, String artworkUrl) {
        ArrayList<Song> songs = new ArrayList<>();
        try {
            long currentTimeMillis = System.currentTimeMillis();
            for (int i = 0; i < trackArray.length(); i++) {
                JSONObject trackJSonObject = trackArray.getJSONObject(i);
                Song song = parseTrack(trackJSonObject, currentTimeMillis, i, albumName, artworkUrl);
                songs.add(song);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return songs;
    }

    /**
     * "name" and "duration_ms" are required and their JSONException goes to the caller; the other
     * fields are filled on a best-effort basis. When albumName is given, the track's own album
     * object is ignored.
     */
    private Song parseTrack(JSONObject trackJSonObject, long currentTimeMillis, int i, String albumName, String artworkUrl) throws JSONException {
        Song track = new Song();
        track.sourceType = SourceType.SPOTIFY;
        track.title = trackJSonObject.getString("name");
        track.duration = trackJSonObject.getInt("duration_ms");
        try {
            track.id = currentTimeMillis + i;
            track.trackNumber = i + 1;
            track.albumName = albumName;

            //get artist
            track.artistName = parseArtist(trackJSonObject.getJSONArray("artists"));

            // This path is taken for playlist tracks. It replaces the null album name and the
            // passed artwork with the second image of the track's own album.
            if (albumName == null && trackJSonObject.has("album")) {
                JSONObject albumJSonObject = trackJSonObject.getJSONObject("album");

                track.albumName = albumJSonObject.getString("name");

                JSONArray imagesArray = albumJSonObject.getJSONArray("images");
                artworkUrl = parseAlbumArt(imagesArray);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            track.setArtworkURL(artworkUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing "uri" throws here after the other fields are filled, so the caller gets no
        // song for this entry.
        track.setStreamURL(trackJSonObject.getString("uri"));

        return track;
    }


}
