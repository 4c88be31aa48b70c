/*
 * A plain holder; each field stays null when its tag is absent.
 */
package com.cytavel.lagumandarin.offline;

/** The tags a track's own file carries. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
