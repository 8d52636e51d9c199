/*
 * Which list a call fills depends on the call, as SpotifyRequestTest shows: albums for saved
 * albums and new releases, playlists for playlists, and songs for an album's or a playlist's
 * tracks.
 */
package com.peltemex.musicplayer.models.spotify;

import com.peltemex.musicplayer.models.Album;
import com.peltemex.musicplayer.models.Song;

import java.util.ArrayList;

/**
 * One page of a Spotify list: albums, playlists or songs, with the next page's URL.
 */
public class SpotifyResponse {

    public String nextPageUrl;
    public int itemCount;
    /**
     * Each list starts empty, so reading one that the call did not fill gives an empty list rather
     * than null.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Album> playlists = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();

    public ArrayList<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(ArrayList<Album> albums) {
        this.albums = albums;
    }

    public ArrayList<Album> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<Album> playlists) {
        this.playlists = playlists;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }
}
