/*
 * One track as a mutable model, with public fields for display and private artwork and stream URLs
 * behind accessors.
 */
package com.peltemex.musicplayer.models;

public class Song {

    public long id;
    public SourceType sourceType;
    public int trackNumber;
    public String title;
    public String artistName;
    public String albumName;
    /** In milliseconds. */
    public int duration;
    private String artworkURL;
    private String streamURL;

    public String getArtworkURL() {
        return artworkURL;
    }

    public void setArtworkURL(String artworkURL) {
        this.artworkURL = artworkURL;
    }

    /**
     * In SpotifyRequestTest the stream URL is a track URI such as spotify:track:lowtide, not an
     * HTTP link.
     */
    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;
    }
}
