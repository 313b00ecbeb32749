package lib.player.core.util.xml;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Common base of the parsed XML nodes (XMLObject, XMLArray). Each node carries the Context it was
 * parsed with; the context is an opaque, nullable value that is passed along to nested parses.
 */
public class XMLNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Parse options keyed by name (e.g. TemplateType.XML_PARSE_OPTION_KEY_TMEPLETE_TYPE).
     */
    public static class Context extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;
    }

    private Context context;

    public Context getContext() {
        return context;
    }

    protected void setContext(Context context) {
        this.context = context;
    }
}
