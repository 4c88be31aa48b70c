/*
 * Relays a RemoteInfoTask download to the AudioPlayer: results go to showTrackInfo with the stored
 * item, and only error codes -1 and -3 leave their message in lastDownloadMessage.
 */
package com.cytavel.lagumandarin.offline;

final class AudioPlayerDownloadListener
	implements RemoteInfoTask.DownloadListener
{
	final AudioPlayer player;
	final AudioItem item;

	AudioPlayerDownloadListener(AudioPlayer player, AudioItem item) {
		super();
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			player.lastDownloadMessage = message;
		}
	}
}
