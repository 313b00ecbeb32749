/*
 * Turns a Streaks playback controller's player callbacks and ad events into ad-tracking events of
 * the base AdAdapter: start, join, quartiles, pause and resume, buffering, stop and fatal errors.
 * The constructor attaches the adapter as a player listener through registerListeners, and
 * unregisterListeners detaches it. onAdEvent caches the current ad's title for getTitle before it
 * fires the matching event. notifyAdStatus records the content position and the expected break
 * count, which getPosition uses to detect a post-roll. The overridden fireStop clears the playhead
 * and break counters, so the next break starts from zero.
 */
package com.npaw.youbora.lib6.streaks

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.StreaksExoPlaybackException
import com.google.android.exoplayer2.StreaksFormat
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.AdAdapter
import jp.melrovio.streaksplayer.enums.LifecycleEvent
import jp.melrovio.streaksplayer.vast.STRAdLoadException
import jp.melrovio.streaksplayer.model.STRAd
import jp.melrovio.streaksplayer.model.STRAdPodInfo
import jp.melrovio.streaksplayer.model.STRMeta
import jp.melrovio.streaksplayer.model.STRSource
import jp.melrovio.streaksplayer.model.STRTrackGroupArray
import jp.melrovio.streaksplayer.player.STRPlayBackController
import jp.melrovio.streaksplayer.player.STRPlayerListener

open class StreaksAdAdapter(player: STRPlayBackController) : AdAdapter<STRPlayBackController>(player), STRPlayerListener {

    /**
     * These start with the base class defaults and keep them until the first ad event overwrites
     * them.
     */
    private var lastReportedAdTitle = super.getTitle()
    private var lastReportedAdDuration = super.getDuration()
    private var lastReportedAdId = super.getResource()
    private var lastReportedIsAdSkippable = super.getIsAdSkippable()

    private var startPlayhead: Double = 0.0
    private var lastPosition: Double = 0.0
    /**
     * Taken from the first notifyAdStatus call that finds it zero, and set back to zero by reset.
     */
    private var breaksExpected: Int = 0
    private var currentBreakIndex: Int = 0

    /**
     * Content position and length in seconds, sampled by notifyAdStatus only while no ad is
     * playing.
     */
    private var contentPlayhead: Double = 0.0
    private var contentDuration: Double = 0.0

    private var currentAd: STRAdPodInfo? = null

    init {
        // Attaching during construction means callbacks start arriving as soon as the adapter
        // exists.
        registerListeners()
    }

    override fun getVersion(): String {
        // For example, this yields "6.8.1-Streaks".
        return "6.8.1-" + playerName
    }

    override fun getPlayerName(): String {
        return "Streaks"
    }

    override fun registerListeners() {
        super.registerListeners()
        addListenersToPlayer()
    }

    override fun unregisterListeners() {
        // Detaches from the player before the base teardown, the reverse of the order in
        // registerListeners.
        removeListenersFromPlayer()
        super.unregisterListeners()
    }

    protected open fun addListenersToPlayer() {
        player?.addPlayerListener(this)
    }

    protected open fun removeListenersFromPlayer() {
        player?.removePlayerListener(this)
    }

    override fun getResource(): String? {
        // Uses the base resource when there is no player, no current source or no video URL.
        return player?.currentSource?.videoUrl ?: super.getResource()
    }

    override fun getExpectedBreaks(): Int {
        return breaksExpected
    }

    override fun getPlayhead(): Double? {
        // Converts milliseconds to seconds, so 12500 becomes 12.5. Without a player, the last
        // sampled value is returned.
        player?.let {
            lastPosition = it.currentMsPosition/1000.0
        }
        return lastPosition
    }

    override fun getPosition(): AdPosition {
        // Reports POST only when content is near its end and this is the last expected break.
        // Otherwise the base class decides.
        return if (contentFinishing() && lastBreak()) {
            AdPosition.POST
        } else {
            super.getPosition()
        }
    }

    private fun contentFinishing(): Boolean {
        // The content counts as finishing within its last 10 seconds. With a duration of 600 and a
        // playhead of 592, 592 >= 590 is true. A zero duration means unknown and gives false.
        return contentDuration != 0.0 && contentPlayhead >= contentDuration - 10
    }

    private fun lastBreak(): Boolean {
        // With 3 breaks expected, this is true only at index 2. With 0 expected, 0 + 1 == 0 is
        // false.
        return currentBreakIndex + 1 == breaksExpected
    }

    override fun getDuration(): Double? {
        // The player reports milliseconds, so 30000 becomes 30.0 seconds.
        val adDuration: Long? = player?.msDuration
        // C.TIME_UNSET marks an unset duration
        return if (adDuration !in listOf(C.TIME_UNSET, null)) {
            adDuration!!/1000.0
        } else {
            super.getDuration()
        }
    }

    // Listeners
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        var debugStr = "AdsAdapter: onPlaybackStateChanged: playWhenReady $playWhenReady - "
        // Codes 1 to 4 follow the idle, buffering, ready and ended states. Any other value runs no
        // state handler but still reaches the pause or resume step below.
        when (playbackState) {
            1 -> {
                debugStr += "STATE_IDLE"
                stateChangedIdle()
            }
            2 -> {
                debugStr += "STATE_BUFFERING"
                stateChangedBuffering()
            }
            3 -> {
                debugStr += "STATE_READY"
                stateChangedReady()
            }
            4 -> {
                debugStr += "STATE_ENDED"
                stateChangedEnded()
            }
        }
        // Runs on every state callback, so a pause or resume is fired even when playWhenReady has
        // not changed.
        onPlayWhenReadyChanged(playWhenReady)

        // The state is logged only while the player reports an ad as playing.
        if (player?.isPlayingAd == true) {
            YouboraLog.debug(debugStr)
        }
    }

    override fun onAdPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        YouboraLog.debug("onAdPlayerStateChanged: var1:$playWhenReady var2:$playbackState")
    }

    override fun onAdPlayerError(error: StreaksExoPlaybackException?) {
        YouboraLog.debug("onAdPlayerError: $error")
    }

    override fun onAdPositionDiscontinuity(reason: Int) {
        YouboraLog.debug("onAdPositionDiscontinuity: $reason")
    }

    override fun onAdEvent(adEvent: STRAd?) {
        YouboraLog.debug("onAdEvent: $adEvent")
        if (adEvent != null) {
            if (adEvent.eventType != STRAd.STRAdEventType.AD_PROGRESS) {
                YouboraLog.debug(adEvent.eventType.toString())
            }
            // Metadata is cached before the event fires so the getters return the current ad.
            // Title and id are kept when the event lacks them, while duration and skippable are
            // always overwritten.
            currentAd = adEvent.adPodInfo
            adEvent.title?.let { lastReportedAdTitle = it }
            lastReportedAdDuration = adEvent.duration
            adEvent.adId?.let { lastReportedAdId = it }
            lastReportedIsAdSkippable = adEvent.isSkippable
            when (adEvent.eventType) {
                STRAd.STRAdEventType.AD_PROGRESS -> {
                    // Join is fired on every progress event, not only the first one.
                    fireJoin()
                }
                STRAd.STRAdEventType.FIRST_QUARTILE -> {
                    fireQuartile(1)
                }
                STRAd.STRAdEventType.MIDPOINT -> {
                    fireQuartile(2)
                }
                STRAd.STRAdEventType.THIRD_QUARTILE -> {
                    fireQuartile(3)
                }
                STRAd.STRAdEventType.STARTED -> {
                    fireStart()
                }
                STRAd.STRAdEventType.COMPLETED -> {
                    // This goes through the overridden fireStop, which also clears the counters.
                    fireStop()
                }
                else -> {
                }
            }
        }
    }

    override fun getTitle(): String? {
        return lastReportedAdTitle
    }

    override fun onReachToLiveEdge(liveEdgePosition: Long) {
        // Nothing by default
    }

    override fun onCurrentMediaSet(source: STRSource?) {
        // Nothing by default
    }

    override fun onDetectMetadata(meta: STRMeta?) {
        // Nothing by default
    }

    private fun onPlayWhenReadyChanged(playWhenReady: Boolean) {
        // Maps playWhenReady straight to resume (true) or pause (false).
        if (playWhenReady) {
            fireResume()
        } else {
            firePause()
        }
    }

    protected open fun stateChangedIdle() {
        // Nothing by default
    }

    protected open fun stateChangedBuffering() {
        fireBufferBegin()
    }

    protected open fun stateChangedReady() {
        fireBufferEnd()
    }

    protected open fun stateChangedEnded() {
        // Playback ending stops the ad view, and the overridden fireStop resets the counters.
        fireStop()
    }

    override fun onPlayerError(error: StreaksExoPlaybackException?) {
        YouboraLog.debug("AdsAdapter: onPlayerError: $error")
        // The error type is the class name of the cause, or null when there is no cause or no
        // error.
        fireFatalError(error?.cause?.javaClass?.name, error?.message)
    }

    override fun onPositionDiscontinuity(reason: Int) {
        // Nothing by default
    }

    override fun onLoadSucceed(url: String) {
        // Nothing by default
    }

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        // Nothing by default
    }

    override fun onTracksChanged(trackGroups: STRTrackGroupArray?) {
        // Nothing by default
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // Nothing by default
    }

    override fun onSeekProcessed() {
        // Nothing by default
    }

    override fun onLoadFailed(url: String, error: Throwable) {
        // Nothing by default
    }

    override fun onAdError(error: STRAdLoadException?) {
        // Ad load failures are reported as fatal, in the same form as player errors.
        fireFatalError(error?.cause?.javaClass?.name, error?.message)
    }

    override fun onFallBackExecuted(fromUrl: String?, toUrl: String?) {
        // Nothing by default
    }

    override fun onRenderedFirstFrame() {
        // Nothing by default
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        // Nothing by default
    }

    override fun onAudioInputFormatChanged(format: StreaksFormat?) {
        // Nothing by default
    }

    override fun onVideoInputFormatChanged(format: StreaksFormat?) {
        // Nothing by default
    }

    override fun onAdModeChanged(isAdMode: Boolean, adGroupIndex: Int, adIndex: Int) {
        // Nothing by default
    }

    override fun onReceiveLifecycleEvent(event: LifecycleEvent?) {
        if (player?.isPlayingAd == true) {
            YouboraLog.debug("AdsAdapter: onReceiveLifecycleEvent = ${event?.name}")
        }
        // A TERMINATE lifecycle event closes the ad view through fireStop.
        if (event == LifecycleEvent.TERMINATE) {
            fireStop()
        }
    }
    // Ad Adapter

    override fun fireStart(params: MutableMap<String, String>) {
        super.fireStart(params)
    }

    override fun fireStop(params: MutableMap<String, String>) {
        // Reset comes after the base stop, so the stop is still reported with the current values.
        super.fireStop(params)
        reset()
    }

    override fun notifyAdStatus(positions: LongArray?, remaining: BooleanArray?, breaksCount: Int) {
        // A false check skips a null result, so nothing is sampled without a player. The playhead
        // and duration used here come from this adapter's own getters, which read the controller.
        if (player?.isPlayingAd == false) {
            contentPlayhead = playhead ?: 0.0
            contentDuration = duration ?: 0.0
        }
        // Set only once until reset. A first call with 3 sets 3, and a later call with 2 is
        // ignored.
        if (breaksExpected == 0) {
            breaksExpected = breaksCount
        }
    }

    private fun reset() {
        // Only the counters are cleared. Cached ad metadata such as the title survives until the
        // next ad event.
        this.startPlayhead = 0.0
        this.lastPosition = 0.0
        this.breaksExpected = 0
        this.currentBreakIndex = 0
    }

    override fun notifyLiveAdStatus(adStatus: Array<LongArray>?) {
        // Nothing by default
    }

    override fun onCSAILoadingChanged(isLoading: Boolean, state: Int) {
        // Loading changes are only logged and trigger no tracking event.
        YouboraLog.debug("onCSAILoadingChanged: var1:$isLoading var2:$state")
    }
}
