package com.cytavel.lagumandarin.offline;

/**
 * Task to set up and then show the Track Info dialog to the user.
 */
final class ShowTrackInfoTask implements Runnable
{
	final Audioplayer_1582784999_faf4796e6f owner;
	// Track whose information is shown.
	final AudioItem item;


	/**
	 * Creates the task.
	 *
	 * @param player
	 * 						Activity being operated upon.
	 * @param item
	 * 						Track whose information is shown.
	 */
	ShowTrackInfoTask(Audioplayer_1582784999_faf4796e6f player, AudioItem item)
	{
		owner = player;
		this.item = item;
	}


	/**
	 * Sets up and shows the Track Info dialog to the user.
	 */
	@Override
	public final void run()
	{
		// Dialog 3 shows the progress, dialog 2 the track information.
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		// This follows the same steps as Audioplayer_1582784999_faf4796e6f_TrackInfoCallback with no fetched information. Here the
		// dialog is reset before the fields are filled, and artist, album and genre stay blank.
		owner.resetTrackInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfo();
		owner.infoReady = true;
		owner.showDialog(2);
	}

}
