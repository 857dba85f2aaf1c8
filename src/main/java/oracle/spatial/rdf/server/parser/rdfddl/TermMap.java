package oracle.spatial.rdf.server.parser.rdfddl;

class TermMap {
    /** IRI, TEMPLATE, COLUMN or CONSTANT; object maps add STRING, NUMBER and REFERENCE. */
    String type;
    String value;

    TermMap(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }
}
