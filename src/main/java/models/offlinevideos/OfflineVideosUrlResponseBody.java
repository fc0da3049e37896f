/*
 * Serializable response body that holds a single src value, read and written through a plain
 * getter and setter.
 */
package models.offlinevideos;

import java.io.Serializable;

public class OfflineVideosUrlResponseBody implements Serializable
{


    private OfflineVideosResponseBodySrc src;

    public OfflineVideosResponseBodySrc getSrc() {
        return src;
    }

    public void setSrc(OfflineVideosResponseBodySrc src) {
        this.src = src;
    }
}
