/*
 * Checked exception raised by the XML accessors, built from a message or wrapping a cause.
 */
package jp.melrovio.streaksplayer.vast.xml;

public class XMLDomParseException extends Exception {

    public XMLDomParseException(String message) {
        super(message);
    }

    public XMLDomParseException(Exception e) {
        super(e);
    }
}
