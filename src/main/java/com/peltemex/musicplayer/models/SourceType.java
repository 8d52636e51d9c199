package com.peltemex.musicplayer.models;

/**
 * Where a piece of music comes from.
 */
public enum SourceType {
    SPOTIFY
}
