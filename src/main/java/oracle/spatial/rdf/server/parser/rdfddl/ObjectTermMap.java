/*
 * Holds the object side of a property: the type and value from TermMap, plus an optional term
 * type, datatype and language, and the key columns and map name used when the object references
 * another map.
 */
package oracle.spatial.rdf.server.parser.rdfddl;

import java.util.ArrayList;
import java.util.List;

class ObjectTermMap extends TermMap {
    String termType;
    String datatype;
    String language;
    List<QuotedString> refKeys;
    String refRmap;

    ObjectTermMap(String type, String value, String termType, String datatype, String language) {
        super(type, value);
        this.termType = termType;
        this.datatype = datatype;
        this.language = language;
        // Reference keys start as an empty, mutable list. This constructor never sets refRmap, so
        // it stays null until code elsewhere in the package assigns the field.
        this.refKeys = new ArrayList<>();
    }

    public String getTermType() {
        return this.termType;
    }

    public String getDatatype() {
        return this.datatype;
    }

    public String getLanguage() {
        return this.language;
    }

    public List<QuotedString> getRefKeys() {
        return this.refKeys;
    }

    public String getRefRmap() {
        return this.refRmap;
    }
}
