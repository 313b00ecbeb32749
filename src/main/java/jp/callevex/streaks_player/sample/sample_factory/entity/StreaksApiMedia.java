/*
 * Value object naming a media item reachable through the STREAKS API by API key, project ID and
 * media ID, plus a display name. Equality and hash code cover all four fields, so it can serve as
 * a key in hash-based collections.
 */
package jp.callevex.streaks_player.sample.sample_factory.entity;

import java.util.Objects;

/**
 * STREAKSのAPIで取得可能です.
 *
 */
public class StreaksApiMedia {

    public final String name;

    public final String apiKey;

    public final String projectId;

    public final String mediaId;

    public StreaksApiMedia(String name, String apiKey, String projectId, String mediaId) {
        this.name = name;
        this.apiKey = apiKey;
        this.projectId = projectId;
        this.mediaId = mediaId;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a StreaksApiMedia.
     * Objects.equals treats two null fields as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        StreaksApiMedia that = (StreaksApiMedia) other;
        return Objects.equals(name, that.name) &&
        Objects.equals(apiKey, that.apiKey) &&
        Objects.equals(projectId, that.projectId) &&
        Objects.equals(mediaId, that.mediaId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, apiKey, projectId, mediaId);
    }

    @Override
    public String toString() {
        return "StreaksApiMedia{" +
        "name='" + name + '\''+
        ", apiKey='" + apiKey + '\''+
        ", projectId='" + projectId + '\''+
        ", mediaId='" + mediaId + '\''+
        '}';
    }
}
