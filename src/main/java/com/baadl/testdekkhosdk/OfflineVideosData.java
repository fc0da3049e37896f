/*
 * Read-only holder for one row of the offline videos table, filled by
 * OfflineVideosHandler.getAllOfflineVideos from its six columns in table order.
 */
package com.baadl.testdekkhosdk;

public class OfflineVideosData {

    private int id;
    private String videoUrl;
    private String localPath;
    private String videoDetails;
    /**
     * The state is kept as text; the tests use values such as 1, 2, 4 and 5 here.
     */
    private String downloadedState;
    /**
     * The table defaults this to 0, and the tests expect 100 once a download finishes.
     */
    private int progress;

    public OfflineVideosData(int id, String videoUrl, String localPath, String videoDetails, String downloadedState, int progress) {
        this.id = id;
        this.videoUrl = videoUrl;
        this.localPath = localPath;
        this.videoDetails = videoDetails;
        this.downloadedState = downloadedState;
        this.progress = progress;
    }

    public int getId() {
        return id;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getVideoDetails() {
        return videoDetails;
    }

    public String getDownloadedState() {
        return downloadedState;
    }

    public int getProgress() {
        return progress;
    }
}
