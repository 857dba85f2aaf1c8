/*
 * Plain holder for one parsed resource map, read back through the getters that the UI_COMPONENTS
 * test uses. The constructor gives every list field an empty ArrayList, so entries can be appended
 * without null checks. The name, table and IRI strings stay null, and hasProperties stays false,
 * until they are assigned.
 */
package oracle.spatial.rdf.server.parser.rdfddl;

import java.util.ArrayList;
import java.util.List;

class RMAP {
    String name;
    /**
     * Table and IRI keep their quoted token text, so the test reads "EMP" and "emp/${LOOP}" back
     * with their quotes. Keys are QuotedString and give the bare EMPNO through getUnquoted.
     */
    String table;
    List<QuotedString> keys;
    String iri;
    List<QuotedString> iriLoopOverrideKeys;
    List<TermMap> classNamesStatic;
    List<TermMap> classNamesDynamic;
    List<GraphMap> subjectGraphMaps;
    /**
     * A map declared with PROPERTIES NONE reads back false here in the test.
     */
    boolean hasProperties;
    List<Property> properties;

    RMAP() {
        this.keys = new ArrayList<>();
        this.iriLoopOverrideKeys = new ArrayList<>();
        this.classNamesStatic = new ArrayList<>();
        this.classNamesDynamic = new ArrayList<>();
        this.subjectGraphMaps = new ArrayList<>();
        this.properties = new ArrayList<>();
    }

    public String getName() {
        return this.name;
    }

    public String getTable() {
        return this.table;
    }

    public List<QuotedString> getKeys() {
        return this.keys;
    }

    public String getIri() {
        return this.iri;
    }

    public List<QuotedString> getIriLoopOverrideKeys() {
        return this.iriLoopOverrideKeys;
    }

    public List<TermMap> getClassNamesStatic() {
        return this.classNamesStatic;
    }

    public List<TermMap> getClassNamesDynamic() {
        return this.classNamesDynamic;
    }

    public List<GraphMap> getSubjectGraphMaps() {
        return this.subjectGraphMaps;
    }

    public boolean isHasProperties() {
        return this.hasProperties;
    }

    public List<Property> getProperties() {
        return this.properties;
    }
}
