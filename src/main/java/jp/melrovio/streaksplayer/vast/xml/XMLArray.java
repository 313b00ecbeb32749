/*
 * An ordered list of parsed XML children that can be iterated and read by index as XMLObject.
 */
package jp.melrovio.streaksplayer.vast.xml;

import lib.player.core.util.xml.XMLNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class XMLArray extends XMLNode implements Serializable, Iterable<Object> {

    public ArrayList<Object> items = new ArrayList<>();

    /**
     * Raises XMLDomParseException, and does not return, for an index at or past size (such as 3 in
     * a three-item array) or for an item whose class is not exactly XMLObject.
     */
    public XMLObject getObject(int index) throws XMLDomParseException {
        if (index >= items.size()) {
            throw new XMLDomParseException("index " + index + " is out of index. array size is " + items.size());
        }

        if (items.get(index).getClass() != XMLObject.class) {
            throw new XMLDomParseException("index " + index + " '" + items.get(index).getClass() + "' is not " + XMLObject.class.getSimpleName());
        }

        return (XMLObject) items.get(index);
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

}
