/*
 * Passes a finished track-info download for the given AudioItem to the owning Audio545295, and on
 * error types -3 or -1 records the failed id there.
 */
package com.cytavel.lagumandarin.offline;

final class TrackLoadCallback implements RemoteInfoTask.DownloadListener
{
	final Audio545295 outer;
	final AudioItem item;
	
	TrackLoadCallback(Audio545295 _outer, AudioItem _item)
	{
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onResult(DownloadResult _result)
	{
		outer.showTrackInfo(item, _result);
	}

	@Override
	public final void onError(String _id, int _errorType)
	{
		// Any other error type leaves lastFailedId unchanged.
		if((_errorType == -3) || (_errorType == -1))
		{
			outer.lastFailedId = _id;
		}
	}
}
