/*
 * Listens for the system volume-change broadcast and forwards the previous and new volume of the
 * music stream to a VolumeListener supplied at construction.
 */
package jp.melrovio.streaksplayer.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Volume change receiver
 */
public class VolumeChangeReceiver extends BroadcastReceiver {

    public static final String TAG = VolumeChangeReceiver.class.getSimpleName();

    /**
     * Volume change listener
     */
    public interface VolumeListener {
        void onVolumeChanged(int before, int after);
    }

    private final VolumeListener listener;

    public VolumeChangeReceiver(VolumeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action, or with any other action, is ignored.
        if (null == intent || null == intent.getAction() || !intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
            return;
        }

        // Missing extras read as 0, so an intent without a stream type is dropped because 0 does
        // not equal STREAM_MUSIC.
        int volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
        int beforeVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
        int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);

        // Only music-stream changes reach the listener, and with a null listener they are dropped.
        if (streamType == AudioManager.STREAM_MUSIC && listener != null) {
            listener.onVolumeChanged(beforeVolume, volume);
        }
    }
}
