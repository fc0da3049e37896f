/*
 * Callbacks a player reports to its host. onInitializationDone hands over the PartnerPlayer that
 * controls playback, and the other methods report loading, ad, video, download, playback,
 * buffering, seek and fullscreen events and errors with a reason.
 */
package listners;

public interface PartnerPlayerCallbacksListener {


    public void onInitializationDone(PartnerPlayer player);

    public void onLoading();

    public void onLoaded();

    public void onAdStarted(boolean hasImaAd, int adDuration);

    public void onAdEnded();

    public void onVideoStarted();

    public void onVideoEnded();

    public void onDownloadStarted();

    public void onDownloadCompleted();

    public void onError(String reason);

    public void onPlaying();

    public void onPaused();

    public void onStopped(String msg);

    public void onBuffering(boolean isBuffering);

    public void onSeekTo(int positionSeconds);

    public void onFullscreen(boolean isLandscape);


}
