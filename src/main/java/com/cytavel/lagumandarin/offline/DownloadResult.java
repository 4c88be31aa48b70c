/*
 * Holds what a stream server's status page reports. parse returns a new object, or null for a page
 * it can't read, while empty returns one shared instance meaning no data. The public fields are
 * only ever set by parse.
 */
package com.cytavel.lagumandarin.offline;

/**
 * What a stream server's status page tells of a live stream: whether it is online, its listeners,
 * bitrate and current song.
 */
public class DownloadResult {
    /**
     * Shared by every caller of empty, so a change to its public fields would show in all of them.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    /** Not 0 when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The one "no server data" value, compared by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The current song; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a status page (7.html): in its body, current listeners, stream status, peak listeners,
     * max listeners, unique listeners, bitrate and song title, separated by commas. Null when the
     * page is not such a page.
     */
    static DownloadResult parse(String page) {
        // Tags are stripped before the split, and the limit of 7 keeps commas inside the song
        // title. For example, "<body>5,1,9,32,4,128,A, B</body>" gives seven fields, and the title
        // is "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six numbers are required. A page with six fields and no title still parses, and its
        // title stays empty.
        if (fields.length < 6) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length == 7) {
            result.streamTitle = fields[6].trim();
        }
        return result;
    }
}
