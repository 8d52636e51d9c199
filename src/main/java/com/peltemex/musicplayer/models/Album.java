/*
 * A mutable album or playlist; the subclasses add the URL that their songs are fetched from.
 */
package com.peltemex.musicplayer.models;

import java.util.ArrayList;

public class Album {

    public String title;
    public String artistName;
    /**
     * songCount is set on its own and is not kept in step with the song list.
     */
    public int songCount;
    private SourceType sourceType;
    private String artworkURL;
    private ArrayList<Song> songArrayList = new ArrayList<>();

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getArtworkURL() {
        return artworkURL;
    }

    public void setArtworkURL(String artworkURL) {
        this.artworkURL = artworkURL;
    }

    /**
     * The getter hands out the list itself, so a caller that adds to it changes this album.
     */
    public ArrayList<Song> getSongArrayList() {
        return songArrayList;
    }

    public void setSongArrayList(ArrayList<Song> songArrayList) {
        this.songArrayList = songArrayList;
    }
}
