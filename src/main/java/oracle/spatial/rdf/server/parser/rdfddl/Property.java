/*
 * Groups one property's predicate term maps with the single object map shared by all of them. The
 * predicate list is stored as passed, and graph maps start as an empty, mutable list.
 */
package oracle.spatial.rdf.server.parser.rdfddl;

import java.util.ArrayList;
import java.util.List;

class Property {
    List<TermMap> predicates;
    ObjectTermMap objectMap;
    List<GraphMap> graphMaps;

    Property(List<TermMap> predicates, ObjectTermMap objectMap) {
        this.predicates = predicates;
        this.objectMap = objectMap;
        this.graphMaps = new ArrayList<>();
    }

    public List<TermMap> getPredicates() {
        return this.predicates;
    }

    public ObjectTermMap getObjectMap() {
        return this.objectMap;
    }

    public List<GraphMap> getGraphMaps() {
        return this.graphMaps;
    }
}
