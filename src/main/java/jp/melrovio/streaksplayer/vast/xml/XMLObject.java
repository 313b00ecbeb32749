/*
 * Represents one parsed XML element as a map of child elements, a map of attributes and its own
 * text. Each get method checks presence with hasChild or hasAttribute and type with isOfType, and
 * throws XMLDomParseException on a mismatch. The OrDefault and find variants turn that exception
 * into a default value or null.
 */
package jp.melrovio.streaksplayer.vast.xml;

import lib.player.core.util.xml.XMLNode;
import lib.player.core.util.xml.XMLParser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class XMLObject extends XMLNode implements Serializable {

    /**
     * Values may be String, XMLObject or XMLArray, and the accessors below choose between them by
     * exact class.
     */
    public Map<String, Object> elements;
    public Map<String, String> attributes;
    public String text;

    public XMLObject() {
        this.elements = new HashMap<>();
        this.attributes = new HashMap<>();
        this.text = null;
    }

    /**
     * The context is set only when it is non-null.
     */
    public XMLObject(Context context) {
        this();

        if (context != null) {
            setContext(context);
        }
    }

    // Parses the given XML text and takes over the parsed contents
    public XMLObject(String xmlText, Context context) throws XMLDomParseException {
        this(context);
        XMLObject o = XMLParser.parse(xmlText, getContext());

        this.elements = o.getElements();
        this.attributes = o.getAttributes();
        this.text = o.getText();
        // The context from the parse result replaces the given one.
        setContext(o.getContext());
    }

    /**
     * Requires the key to exist and its value to be exactly an XMLObject; a String or XMLArray
     * child throws.
     */
    public XMLObject getObject(String key) throws XMLDomParseException {
        hasChild(key, true);
        isOfType(key, XMLObject.class, true);
        return (XMLObject) elements.get(key);
    }

    public XMLObject findObject(String key) {
        try {
            return getObject(key);
        } catch (XMLDomParseException e) {
            return null;
        }
    }

    /**
     * Attribute text is converted with Integer.valueOf, so "12" gives 12, while "12px" or an empty
     * string throws, wrapped in XMLDomParseException.
     */
    public int getInt(String key) throws XMLDomParseException {
        hasAttribute(key, true);
        Object value = attributes.get(key);
        if (value instanceof String) {
            try {
                return Integer.valueOf((String) value);
            } catch (Exception e) {
                throw new XMLDomParseException(e);
            }
        } else if (value instanceof Integer) {
            return (int) value;
        }

        throw new XMLDomParseException("'" + key + "' is not a integer value");
    }

    public int getIntOrDefault(String key, int defaultValue) {
        try {
            return getInt(key);
        } catch (XMLDomParseException e) {
            return defaultValue;
        }
    }

    /**
     * A present key whose value is null comes back as the text "null" through String.valueOf.
     */
    public String getString(String key) throws XMLDomParseException {
        hasAttribute(key, true);
        Object value = attributes.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        return String.valueOf(value);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        try {
            return getString(key);
        } catch (XMLDomParseException e) {
            return defaultValue;
        }
    }

    /**
     * Boolean.valueOf turns "true" in any letter case into true and every other text, such as
     * "yes" or "1", into false, so a present text value never throws here.
     */
    public boolean getBoolean(String key) throws XMLDomParseException {
        hasAttribute(key, true);
        Object value = attributes.get(key);
        if (value instanceof String) {
            try {
                return Boolean.valueOf((String) value);
            } catch (Exception e) {
                throw new XMLDomParseException(e);
            }
        } else if (value instanceof Boolean) {
            return (boolean) value;
        }

        throw new XMLDomParseException("'" + key + "' is not a integer value");
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        try {
            return getBoolean(key);
        } catch (XMLDomParseException e) {
            return defaultValue;
        }
    }

    /**
     * A String child is returned directly and an XMLObject child returns its own text; an XMLArray
     * child throws.
     */
    public String getText(String key) throws XMLDomParseException {
        hasChild(key, true);
        if (isOfType(key, String.class, false)) {
            return (String) elements.get(key);
        } else if (isOfType(key, XMLObject.class, false)) {
            return ((XMLObject) elements.get(key)).getText();
        }

        throw new XMLDomParseException("'" + key + "' is not a text-only tag");
    }

    public String getTextOrDefault(String key, String defaultValue) {
        try {
            return getText(key);
        } catch (XMLDomParseException e) {
            return defaultValue;
        }
    }

    /**
     * May be null, as the no-argument constructor sets it.
     */
    public String getText() {
        return text;
    }

    /**
     * A single XMLObject child is wrapped in a new one-item XMLArray, so callers can iterate one
     * tag and a list the same way. A String child throws.
     */
    public XMLArray getArray(String key) throws XMLDomParseException {
        hasChild(key, true);
        if (isOfType(key, XMLArray.class, false)) {
            return (XMLArray) elements.get(key);
        } else if (isOfType(key, XMLObject.class, false)) {
            XMLObject o = (XMLObject) elements.get(key);
            XMLArray a = new XMLArray();
            a.items.add(o);
            return a;
        }
        throw new XMLDomParseException("'" + key + "' array was not found");
    }

    public XMLArray findArray(String key) {
        try {
            return getArray(key);
        } catch (XMLDomParseException e) {
            return null;
        }
    }

    public boolean containsChild(String key) {
        return elements.containsKey(key);
    }

    public boolean hasChild(String key) {
        return containsChild(key);
    }

    public XMLObject getChild(String key) throws XMLDomParseException {
        return getObject(key);
    }

    public final boolean hasChild(String key, boolean throwable) throws XMLDomParseException {
        if (!elements.containsKey(key)) {
            if (throwable)
                throw new XMLDomParseException("key '" + key + "' is not exists.");
            else
                return false;
        }

        return true;
    }

    /**
     * Compares exact classes, so subclasses do not match. It reads the value's class directly, so
     * the key must already be present, which is why callers run hasChild first.
     */
    public final boolean isOfType(String key, Class<?> clazz, boolean throwable) throws XMLDomParseException {
        if (elements.get(key).getClass() != clazz) {
            if (throwable)
                throw new XMLDomParseException("key '" + key + "' is not " + clazz.getSimpleName());
            else
                return false;
        }

        return true;
    }

    public final boolean hasAttribute(String key, boolean throwable) throws XMLDomParseException {
        if (!attributes.containsKey(key)) {
            if (throwable) {
                throw new XMLDomParseException("key '" + key + "' attribute item is not exists.");
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the maps themselves, so changes made through them alter this object.
     */
    public final Map<String, Object> getElements() {
        return elements;
    }

    public final Map<String, String> getAttributes() {
        return attributes;
    }
}
