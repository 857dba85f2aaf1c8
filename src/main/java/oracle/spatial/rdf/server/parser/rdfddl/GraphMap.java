/*
 * Holds one graph entry. Its type and value live in TermMap, and for a reference graph it also
 * holds the referencing key columns and the referenced map name.
 */
package oracle.spatial.rdf.server.parser.rdfddl;

import java.util.ArrayList;
import java.util.List;

class GraphMap extends TermMap {
    List<QuotedString> refKeys;
    String refRmap;

    /**
     * This short form starts with an empty, mutable key list and no referenced map.
     */
    GraphMap(String type, String value) {
        this(type, value, new ArrayList<QuotedString>(), null);
    }

    GraphMap(String type, String value, List<QuotedString> refKeys, String refRmap) {
        super(type, value);
        this.refKeys = refKeys;
        this.refRmap = refRmap;
    }

    public List<QuotedString> getRefKeys() {
        return this.refKeys;
    }

    public String getRefRmap() {
        return this.refRmap;
    }
}
