package jp.melrovio.streaksplayer.model;

import java.io.Serializable;

/**
 * The base of the models that the STREAKS APIs return (STREPG, STREPGEvent, STRLiveInfo,
 * STRTracks).
 */
public abstract class STRApiObject implements Serializable {
}
