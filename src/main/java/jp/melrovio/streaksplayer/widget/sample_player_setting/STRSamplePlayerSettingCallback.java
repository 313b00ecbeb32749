package jp.melrovio.streaksplayer.widget.sample_player_setting;

import jp.melrovio.streaksplayer.model.STRSwitchableTrackGroup;

/**
 * Results of the settings screens. The screens look for it on their parent fragment, then on the
 * activity.
 */
public interface STRSamplePlayerSettingCallback {

    void onFinishTrackSettings(STRSwitchableTrackGroup[] trackGroupArray);

    void onFinishSpeedSettings(int speedSelectIndex);

    void onFinishPitchSettings(int pitchSelectIndex);
}
