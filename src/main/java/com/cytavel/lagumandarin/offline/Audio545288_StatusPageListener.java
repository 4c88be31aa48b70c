package com.cytavel.lagumandarin.offline;

/**
 * Passes the status-page download for one AudioItem back to its Audio545288 screen. A result goes
 * to showTrackInfo. An error with code -3 or -1 stores its message in the screen's lastBadHtml.
 */
final class Audio545288_StatusPageListener implements RemoteInfoTask.DownloadListener {

    final Audio545288 audio;
    final AudioItem item;

    Audio545288_StatusPageListener(Audio545288 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // onResult passes the result straight to showTrackInfo for this item.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String errmsg, int errCode) {
        // Only codes -3 and -1 keep the message; every other error is ignored.
        if (errCode == -3 || errCode == -1)
            this.audio.lastBadHtml = errmsg;
    }
}
