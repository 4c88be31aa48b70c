/*
 * Runnable used when track info cannot be fetched: it removes dialog 3 from the player, which
 * serves as the Context, then shows a long toast about the failure.
 */
package com.cytavel.lagumandarin.offline;

final class AudioPlayerTrackInfoFailure
    implements Runnable
{
    final AudioPlayer player;

    AudioPlayerTrackInfoFailure(AudioPlayer audioplayer)
    {
	super();
        player = audioplayer;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        android.widget.Toast.makeText(player,
				      R.string.unable_to_get_track_info,
				      android.widget.Toast.LENGTH_LONG)
	    .show();
    }
}
