/*
 * Replacement for the one member of Cling's ModelUtil that this project calls. Cling is served by
 * no registry reachable here.
 */
package org.fourthline.cling.model;

public class ModelUtil {

    /**
     * Seconds as "HH:MM:SS".
     */
    public static String toTimeString(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
