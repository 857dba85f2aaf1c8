/*
 * Holds the values of one map definition in package-private fields that code in the same package
 * assigns directly, and exposes them through public getters. The constructor gives each of the six
 * list fields an empty list, so the list getters never return null after construction. The string
 * fields and the term map stay null until assigned.
 */
package oracle.spatial.rdf.server.parser.rdfddl;

import java.util.ArrayList;
import java.util.List;

class LMAP {
    String name;
    String table;
    List<QuotedString> keys;
    String keyRMAP;
    TermMap predicateMap;
    List<QuotedString> sourceKeys;
    String sourceRmap;
    List<QuotedString> sourceRmapKeys;
    List<QuotedString> targetKeys;
    String targetRmap;
    List<QuotedString> targetRmapKeys;
    boolean hasProperties;
    String referencedRmap;
    List<GraphMap> graphMaps;

    /**
     * The hasProperties flag starts false and referencedRmap starts null; each stays that way
     * unless assigned later.
     */
    LMAP() {
        this.keys = new ArrayList<>();
        this.sourceKeys = new ArrayList<>();
        this.sourceRmapKeys = new ArrayList<>();
        this.targetKeys = new ArrayList<>();
        this.targetRmapKeys = new ArrayList<>();
        this.hasProperties = false;
        this.referencedRmap = null;
        this.graphMaps = new ArrayList<>();
    }

    public String getName() {
        return this.name;
    }

    public String getTable() {
        return this.table;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or removing from the result changes
     * this object; the other list getters behave the same way.
     */
    public List<QuotedString> getKeys() {
        return this.keys;
    }

    public String getKeyRMAP() {
        return this.keyRMAP;
    }

    public TermMap getPredicateMap() {
        return this.predicateMap;
    }

    public List<QuotedString> getSourceKeys() {
        return this.sourceKeys;
    }

    public String getSourceRmap() {
        return this.sourceRmap;
    }

    public List<QuotedString> getSourceRmapKeys() {
        return this.sourceRmapKeys;
    }

    public List<QuotedString> getTargetKeys() {
        return this.targetKeys;
    }

    public String getTargetRmap() {
        return this.targetRmap;
    }

    public List<QuotedString> getTargetRmapKeys() {
        return this.targetRmapKeys;
    }

    public boolean isHasProperties() {
        return this.hasProperties;
    }

    public String getReferencedRmap() {
        return this.referencedRmap;
    }

    public List<GraphMap> getGraphMaps() {
        return this.graphMaps;
    }
}
