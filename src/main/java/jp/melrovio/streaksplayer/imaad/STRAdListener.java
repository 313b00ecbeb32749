package jp.melrovio.streaksplayer.imaad;

/**
 * The ad listener the SSAI player takes; it is an {@link AdEventListener}, so the player can hand
 * it on to the composite player.
 */
public interface STRAdListener extends AdEventListener {
}
