package com.cytavel.lagumandarin.offline;

final class TrackDownloadListener implements RemoteInfoTask.DownloadListener {
    final Audio545291 activity;
    final AudioItem item;

    TrackDownloadListener(Audio545291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    /**
     * Only codes -3 and -1 keep the response in lastBadHtml. Any other code is ignored.
     */
    @Override
    public final void onError(String html, int code) {
        // Keep the response for these error codes.
        if(code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }

    }
}
