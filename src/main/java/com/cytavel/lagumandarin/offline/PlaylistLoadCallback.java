package com.cytavel.lagumandarin.offline;

/**
 * Callback for the playlist loading operation.
 */
final class PlaylistLoadCallback implements RemoteInfoTask.DownloadListener
{
	final Audioplayer_1582784999_faf4796e6f owner;

	// Track the result belongs to.
	final AudioItem item;


	/**
	 * Creates the callback.
	 *
	 * @param activity
	 *            Activity to be notified.
	 * @param item
	 *            Track the result belongs to.
	 */
	PlaylistLoadCallback(Audioplayer_1582784999_faf4796e6f activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}


	@Override
	public final void onResult(DownloadResult result)
	{
		owner.handlePlaylistResult(item, result);
	}


	/**
	 * Errors with any other status are ignored and leave the owner's errorMessage unchanged. A
	 * later error of either kept kind overwrites the earlier message.
	 */
	@Override
	public final void onError(String errorMessage, int errorStatus)
	{
		// Only the messages of these two error kinds are kept.
		if (errorStatus == -3 ||
			errorStatus == -1)
		{
			owner.errorMessage = errorMessage;
		}
	}

}
