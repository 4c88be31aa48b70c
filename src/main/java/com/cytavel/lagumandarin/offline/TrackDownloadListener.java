package com.cytavel.lagumandarin.offline;

final class TrackDownloadListener implements RemoteInfoTask.DownloadListener {
    final Audio545291 this$0;
    final AudioItem val$item;

    TrackDownloadListener(Audio545291 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio545291.showTrackInfo(this.this$0, this.val$item, result);
    }

    /**
     * Only codes -3 and -1 keep the response in lastBadHtml. Any other code is ignored.
     */
    @Override
    public final void onError(String html, int code) {
        // Keep the response for these error codes.
        if(code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }

    }
}
