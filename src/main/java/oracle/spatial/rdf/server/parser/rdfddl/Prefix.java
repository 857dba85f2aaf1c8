package oracle.spatial.rdf.server.parser.rdfddl;

class Prefix {
    /** Includes its colon, as declared: ex: */
    String prefix;
    String uri;

    public String getPrefix() {
        return this.prefix;
    }

    public String getUri() {
        return this.uri;
    }
}
