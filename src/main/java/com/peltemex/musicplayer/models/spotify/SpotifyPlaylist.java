package com.peltemex.musicplayer.models.spotify;

import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.SourceType;

/**
 * A Spotify playlist, shown as an album of its tracks.
 */
public class SpotifyPlaylist extends Album {

    /** The playlist's tracks URL, which getSongsFromPlaylistUrl reads. */
    private String playlistUrl;

    public SpotifyPlaylist(String name, int trackCount) {
        title = name;
        songCount = trackCount;
        setSourceType(SourceType.SPOTIFY);
    }

    public String getPlaylistUrl() {
        return playlistUrl;
    }

    public void setPlaylistUrl(String playlistUrl) {
        this.playlistUrl = playlistUrl;
    }
}
