package com.peltemex.musicplayer.models.spotify;

import com.peltemex.musicplayer.models.Album;

/**
 * An album from Spotify, or one page of saved tracks that stands as an album.
 */
public class SpotifyAlbum extends Album {

    /** The album object's URL, which getSongsFromAlbumUrl reads. */
    public String albumUrl;
    public String nextPageUrl;
    public int itemCount;
}
