package jp.melrovio.streaksplayer.enums;

/**
 * プレイヤーのライフサイクルイベント
 */
public enum LifecycleEvent {
    /** Player state idle. */
    IDLE,
    /** Player state buffering. */
    BUFFERING,
    /** Player ready and playing. */
    PLAY,
    /** Player ready and paused. */
    PAUSE,
    /** Player state ended. */
    END,
    /** First frame rendered, once per session. */
    READY,
    TIMELINE_UPDATE,
    /** The content has ended (sent once). */
    CONTENT_COMPLETE,
    /** The content and its post-roll have both ended. */
    ALL_COMPLETE,
    SOURCE_ERROR,
    RENDERER_ERROR,
    OUT_OF_MEMORY_ERROR,
    DRM_ERROR,
    LICENSE_ERROR,
    ERROR,
    /** No DRM session could be built for any remaining source. */
    DRM_UNSUPPORTED_ERROR,
    /** The live stream fell behind its window and no retry is left. */
    LIVE_BEHIND_ERROR,
    BUFFERING_TIMEOUT,
    PLAYBACK_PARAMETER_CHANGE,
    VOLUME_CHANGE,
    SSAI_SESSION_INVALID,
    /** The player was released. */
    TERMINATE
}
