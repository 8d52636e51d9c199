/*
 * Replacement for the part of Cling's PositionInfo that this project uses: a track's duration and
 * position as "HH:MM:SS" texts. Cling is served by no registry reachable here.
 */
package org.fourthline.cling.support.model;

public class PositionInfo {

    private final String trackDuration;
    private final String relTime;

    /**
     * Keeps the duration and the relative position; the track number, URI and absolute position
     * are not read here.
     */
    public PositionInfo(long track, String trackDuration, String trackURI, String relTime, String absTime) {
        this.trackDuration = trackDuration;
        this.relTime = relTime;
    }

    public String getTrackDuration() {
        return trackDuration;
    }

    public String getRelTime() {
        return relTime;
    }
}
