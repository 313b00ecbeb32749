package jp.melrovio.streaksplayer.util;

/**
 * Decides whether an input passes (e.g. an ad filter).
 *
 * @param <T> the input type
 */
public interface STRPredicate<T> {

    /**
     * @return whether the input passes
     */
    boolean evaluate(T input);
}
