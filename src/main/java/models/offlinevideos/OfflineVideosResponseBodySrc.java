/*
 * Serializable type with no fields or methods, so it carries no data.
 */
package models.offlinevideos;

import java.io.Serializable;

public class OfflineVideosResponseBodySrc implements Serializable
{
}
