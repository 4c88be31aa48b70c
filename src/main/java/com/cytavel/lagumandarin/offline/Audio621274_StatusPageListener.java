/*
 * Forwards one AudioItem's status-page download to Audio621274.showTrackInfo. On error codes -3
 * and -1 it keeps the message in lastBadHtml; other errors change nothing.
 */
package com.cytavel.lagumandarin.offline;

/**
 * Receives the remote info download result for one AudioItem.
 */
final class Audio621274_StatusPageListener implements RemoteInfoTask.DownloadListener {

	final Audio621274	activity;
	final AudioItem  item;

	Audio621274_StatusPageListener(Audio621274 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadResult)
	{
		activity.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onError(String html, int statusCode)
	{
		// Only status codes -3 and -1 keep the returned html in lastBadHtml. Other errors are
		// ignored here.
		if(statusCode == -3 || statusCode == -1)
			activity.lastBadHtml = html;
	}
}
