/*
 * Reports playback of a Streaks player to the Youbora plugin by registering itself as the player's
 * listener and translating its callbacks into adapter events. State changes, lifecycle events,
 * position discontinuities and errors become start, join, pause, resume, seek, buffer, stop and
 * fatal-error events. Format and size callbacks fill private caches that the getters read, and
 * each getter falls back to the base adapter when its cache is empty. A stop clears every cache,
 * so the next view starts from zero.
 */
package com.npaw.youbora.lib6.streaks

import com.google.android.exoplayer2.StreaksExoPlaybackException
import com.google.android.exoplayer2.StreaksFormat
import com.npaw.youbora.lib6.Timer
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.YouboraUtil
import com.npaw.youbora.lib6.adapter.PlayerAdapter
import jp.melrovio.streaksplayer.enums.LifecycleEvent
import jp.melrovio.streaksplayer.vast.STRAdLoadException
import jp.melrovio.streaksplayer.model.STRAd
import jp.melrovio.streaksplayer.model.STRMeta
import jp.melrovio.streaksplayer.model.STRSource
import jp.melrovio.streaksplayer.model.STRTrackGroupArray
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener

open class StreaksAdapter(player: STRPlayBackController) : PlayerAdapter<STRPlayBackController>(player), STRPlayerListener {
    /**
     * Delays reporting a buffer: set up in registerListeners and stopped and cleared in
     * unregisterListeners.
     */
    private var bufferTimer: Timer? = null
    /**
     * Last content playhead in seconds. It is kept so the playhead stays frozen while an ad plays.
     */
    private var lastPosition: Double = 0.0
    private var startPlayhead: Double = 0.0

    private var videoCodecs: String? = null
    private var audioCodecs: String? = null
    private var videoBitrate: Int? = null
    private var audioBitrate: Int? = null

    /**
     * Frame rate, codecs, bitrates and video size stay null until the matching format or size
     * callback arrives, so their getters use the base adapter's values until then.
     */
    private var fps: Double? = null
    private var width: Int? = null

    private var height: Int? = null
    private  var latestSegmentURL: String? = null
    /**
     * Cleared on every buffering state and on reset.
     */
    private  var skipAdBuffer = false
    /**
     * Registers at construction, so the adapter starts listening as soon as it is created.
     */
    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        bufferTimer = createBufferTimer()
        addListenersToPlayer()
    }

    override fun unregisterListeners() {
        bufferTimer?.stop()
        bufferTimer = null
        removeListenersFromPlayer()
        super.unregisterListeners()
    }

    protected open fun addListenersToPlayer() {
        if (player != null) {
            player!!.addPlayerListener(this)
        }
    }

    protected open fun removeListenersFromPlayer() {
        if (player != null) {
            player!!.removePlayerListener(this)
        }
    }

    open val isPlayerPlayingAd: Boolean
        get() = if (player != null) player!!.isPlayingAd else false

    /**
     * On tracks changed listener.
     *
     *
     * Stops the view when no tracks are left.
     *
     * @param trackGroups player track groups.
     */
    override fun onTracksChanged(trackGroups: STRTrackGroupArray?) {
        // Only an array of exactly zero groups stops the view; a null array compares unequal to 0
        // and is ignored.
        YouboraLog.Companion.debug("onTracksChanged " + trackGroups?.length)
        if (trackGroups?.length == 0) {
            fireStop()
        }
    }

    /**
     * Reports a fatal error, using the class name of the cause as error code.
     *
     * @param error the playback exception.
     */
    override fun onPlayerError(error: StreaksExoPlaybackException?) {
        YouboraLog.Companion.debug("onPlayerError: $error")
        // The code is the cause's class name, for example "java.io.IOException". It is null when
        // the exception or its cause is null.
        val code = error?.cause?.javaClass?.name
        fireFatalError(code, error?.message)
    }

    override fun onPlayerStateChanged(
        playWhenReady: Boolean,
        playbackState: Int
    ) {
        var stateString = "onPlaybackStateChanged: playWhenReady " + playWhenReady + " - "
        // Only the values 1 to 4 are handled; any other state only logs, with no suffix.
        when (playbackState) {
            1 -> {
                stateString += "STATE_IDLE"
                stateChangedIdle()
            }
            2 -> {
                stateString += "STATE_BUFFERING"
                stateChangedBuffering()
            }
            3 -> {
                stateString += "STATE_READY"
                stateChangedReady()
            }
            4 -> {
                stateString += "STATE_ENDED"
                stateChangedEnded()
            }
        }
        // Runs after the state handler on every state change, so each callback also reports a
        // pause or resume.
        onPlayWhenReadyChanged(playWhenReady)
        YouboraLog.Companion.debug(stateString)
    }

    override fun onReceiveLifecycleEvent(event: LifecycleEvent?) {
        YouboraLog.Companion.debug("onReceiveLifecycleEvent = ${event?.name}")
        when(event){
            LifecycleEvent.PLAY -> {
                // Start is skipped during an ad, and the fireJoin override below does the same
                // check.
                startIfNoAdStarted()
                fireJoin()
            }
            LifecycleEvent.TERMINATE -> {
                fireStop()
            }
            else -> {

            }
        }
    }

    override fun onVideoInputFormatChanged(format: StreaksFormat?) {
        // A null format nulls all three fields, so the getters fall back to the base adapter.
        this.videoBitrate = format?.bitrate
        this.fps = format?.frameRate?.toDouble()
        this.videoCodecs = format?.codecs
        YouboraLog.Companion.debug(
            "onVideoInputFormatChanged videoBitrate:" + videoBitrate
                    + " fps:" + fps + " videoCodecs:" + videoCodecs
        )
    }

    override fun onVideoSizeChanged(
        width:Int,
        height: Int,
        unAppliedRotationDegrees: Int,
        aspectRatioCorrectionValue: Float
    ) {
        this.width = width
        this.height = height
    }

    override fun notifyAdStatus(
        loadExtremes: LongArray,
        loadIndices: BooleanArray,
        size: Int
    ) {

    }

    override fun notifyLiveAdStatus(livePreloadList: Array<LongArray>) {

    }

    override fun onSeekProcessed() {

    }

    /**
     * On play when ready changed listener.
     *
     *
     * Fires resume or pause unless an ad is playing.
     *
     * @param playWhenReady whether or not the player will start playing
     */
    private fun onPlayWhenReadyChanged(playWhenReady: Boolean) {
        // During an ad no pause or resume is reported, so ad playback does not affect content
        // pause state.
        if (!isPlayerPlayingAd) {
            if (playWhenReady) {
                fireResume()
            } else {
                firePause()
            }
        }
    }


    protected open fun stateChangedBuffering() {
        // A buffer is only scheduled when neither the player nor the plugin's ads adapter reports
        // an ad as started. The flag is then cleared whatever the outcome.
        if (!isPlayerPlayingAd && !skipAdBuffer) {
            val adFlags = plugin?.adsAdapter?.adFlags
            if (adFlags == null || !adFlags.isStarted) {
                bufferTimer?.start()
            }
        }
        skipAdBuffer = false
    }

    private fun startIfNoAdStarted()
    {
        if (!isPlayerPlayingAd) {
            fireStart()
        }
    }

    protected open fun stateChangedEnded() {
        fireStop()
    }


    protected open fun stateChangedIdle() {

    }

    protected open fun stateChangedReady() {
        // A ready state ends any seek and any buffer in progress, and the fireBufferEnd override
        // also cancels a pending buffer timer.
        fireSeekEnd()
        fireBufferEnd()
    }

    /**
     * On position discontinuity listener.
     *
     *
     * Detects when a seek starts
     *
     * @param reason the reason for discontinuity
     */
    override fun onPositionDiscontinuity(reason: Int) {
        var discontinuityStr = "onPositionDiscontinuity: "
        when (reason) {
            0 -> {
                discontinuityStr += "PERIOD_TRANSITION"
            }
            1 -> {
                discontinuityStr += "SEEK"
                // Only reason 1 begins a seek; the other reasons only label the log line.
                fireSeekBegin(false)
            }
            2 -> {
                discontinuityStr += "SEEK_ADJUSTMENT"
            }
            3 -> {
                discontinuityStr += "AD_INSERTION"
            }
            4 -> {
                discontinuityStr += "INTERNAL"
            }
        }
        YouboraLog.Companion.debug(discontinuityStr)
        // Any discontinuity may also start the view when no ad is playing. The start playhead is
        // captured from getPlayhead, which returns -1.0 on live.
        startIfNoAdStarted()
        startPlayhead = playhead!!
    }

    override fun getIsLive(): Boolean? {
        // Never null here; a missing player counts as not live.
        return if (player != null) player!!.isLive else false
    }

    override fun getVersion(): String {
        return "6.8.1-" + playerName
    }

    override fun getPlayerName(): String {
        return "Streaks"
    }

    override fun getVideoCodec(): String? {
        return videoCodecs ?: super.getVideoCodec()
    }

    override fun getAudioCodec(): String? {
        return audioCodecs ?: super.getAudioCodec()
    }

    override fun getBitrate(): Long? {
        // Audio bitrate adds to video bitrate but is not used on its own. For example, 2000000
        // video plus 128000 audio gives 2128000, while a null video bitrate makes the whole value
        // null and uses the base adapter.
        val bitrate = videoBitrate?.plus(audioBitrate ?: 0)
        return bitrate?.toLong() ?: super.getBitrate()
    }

    override fun getFramesPerSecond(): Double? {
        return fps ?: super.getFramesPerSecond()
    }

    override fun getUrlToParse(): String? {
        return latestSegmentURL ?: super.getUrlToParse()
    }

    override fun getResource(): String? {
        return player?.currentSource?.videoUrl ?: super.getResource()
    }

    override fun getPlayrate(): Double {
        val playRate = player?.speed?.toDouble()
        // While the flags say paused, or when no speed is known, the base adapter's play rate is
        // used.
        return if (!flags.isPaused && playRate != null) {
            playRate
        } else super.getPlayrate()
    }

    override fun getPlayhead(): Double? {
        // Order matters: live gives -1.0 before the ad check, and during an ad the cached content
        // position is returned instead of the player's position.
        if (getIsLive() == true) {
            return -1.0
        }
        if (isPlayerPlayingAd) {
            return lastPosition
        }
        if (player != null) {
            // Converts milliseconds to seconds, e.g. 12345 ms gives 12.345.
            lastPosition = player!!.getCurrentMsPosition().toDouble() / 1000.0
        }
        return lastPosition
    }

    override fun getRendition(): String? {
        val bitrate: Int? = videoBitrate
        val height: Int? = height
        val width: Int? = width
        // A rendition needs all three values; if any is missing, null is returned with no fallback
        // to the base adapter.
        return if (bitrate == null || height == null || width == null) null else YouboraUtil.buildRenditionString(
            width,
            height,
            bitrate
        )
    }

    override fun getDuration(): Double? {
        var msDuration = player?.getMsDuration()
        // An unset duration from the player, TIME_UNSET, is passed to the base adapter rather than
        // converted. Otherwise milliseconds become seconds.
        return if (msDuration != null && msDuration != com.google.android.exoplayer2.C.TIME_UNSET) msDuration.toDouble() / 1000.0 else super.getDuration()
    }

    override fun fireJoin(params: Map<String, String>) {
        if(!isPlayerPlayingAd) {
            super.fireJoin(params)
        }
    }

    override fun fireStop(params: Map<String, String>) {
        super.fireStop(params)
        // Clears cached formats and positions after the stop is reported, so they do not carry
        // over to the next view.
        reset()
    }

    private fun createBufferTimer(): Timer {
        // The listener stops its own timer after the first tick, so each buffering state reports
        // at most one buffer begin. Buffers that end before the 150 interval cancel the timer and
        // are never reported.
        return Timer(object  : Timer.TimerEventListener{
            override fun onTimerEvent(delta: Long) {
                fireBufferBegin()
                bufferTimer?.stop()
            }

        }, 150)
    }

    override fun fireBufferEnd(params: Map<String, String>) {
        // Stopping first cancels a buffer begin that has not fired yet before the end is reported.
        bufferTimer?.stop()
        super.fireBufferEnd(params)
    }

    private fun reset() {
        startPlayhead = 0.0
        lastPosition = 0.0

        videoCodecs = null
        audioCodecs = null
        videoBitrate = null
        audioBitrate = null
        fps = null
        width = null
        height = null
        latestSegmentURL = null
        skipAdBuffer = false
    }

    override fun onAdError(error: STRAdLoadException?) {

    }

    override fun onAdEvent(ad: STRAd?) {

    }

    override fun onAdModeChanged(
        isAd: Boolean,
        numberOfSources: Int,
        numberOfBumpers: Int
    ) {

    }

    override fun onAdPositionDiscontinuity(reason: Int) {

    }

    override fun onAdPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

    }

    override fun onAdPlayerError(error: StreaksExoPlaybackException?) {

    }

    override fun onReachToLiveEdge(remainingMs: Long) {

    }

    override fun onLoadSucceed(url: String) {
        // The most recent loaded URL feeds getUrlToParse and is cleared on stop.
        latestSegmentURL = url
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {

    }

    override fun onAudioInputFormatChanged(format: StreaksFormat?) {
        audioBitrate = format?.bitrate
        audioCodecs = format?.codecs
        // The audio track's language is written into the plugin options as the content language; a
        // null format passes null.
        plugin?.options?.setContentLanguage(format?.language)
        YouboraLog.Companion.debug("onAudioInputFormatChanged audioBitrate:$audioBitrate audioCodecs:$audioCodecs")
    }

    override fun onDetectMetadata(meta: STRMeta?) {

    }

    override fun onRenderedFirstFrame() {

    }

    override fun onLoadFailed(url: String, error: Throwable) {

    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onCSAILoadingChanged(isLoading: Boolean, readyBufferMs: Int) {

    }

    override fun onFallBackExecuted(failedUrl: String?, nextUrl: String?) {

    }

    override fun onCurrentMediaSet(source: STRSource?) {

    }
}
