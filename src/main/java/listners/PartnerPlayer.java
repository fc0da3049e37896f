/*
 * Player control contract: load or play by video id or URL, optionally from a start offset in
 * seconds, then control playback, seeking, fullscreen and ads, and save or play offline copies.
 */
package listners;

public interface PartnerPlayer {


    void loadVideo(String videoId);

    void loadVideo(String videoId, int startTimeSeconds);

    void playVideo(String videoUrl);

    void playVideo(String videoUrl, int startTimeSeconds);

    void play();

    void pause();

    boolean isPlaying();

    int getCurrentTimeSeconds();

    int getDurationSeconds();

    void seekTo(int timeSeconds);

    void setFullscreen(boolean fullscreen);

    void closeAd();

    boolean isAdPlaying();

    void saveVideoOffline(String offlineUrl);

    void playOfflineVideo(String offlineUrl);


}
