/*
 * Shows dialog 2 with only the AudioItem's title and file name, blanking artist, album, details
 * and notes; it follows the same steps as AudioPlayerTrackInfoListener with null info, except that
 * the scroll is reset before the fields are filled.
 */
package com.cytavel.lagumandarin.offline;

final class AudioPlayerTrackInfoRunnable
    implements Runnable
{
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerTrackInfoRunnable(AudioPlayer audioplayer, AudioItem audioItem) {
        super();
        player = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.endTrackInfoRequest();
        player.resetTrackInfoScroll();
        player.trackTitle = item.title;
        player.trackArtist = player.trackAlbum = player.trackDetails = "";
        player.trackNotes = "";
        player.trackFileName = item.fileName;
        player.removeDialog(2);
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
