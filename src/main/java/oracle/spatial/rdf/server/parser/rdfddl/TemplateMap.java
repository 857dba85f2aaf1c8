package oracle.spatial.rdf.server.parser.rdfddl;

class TemplateMap {
    String name;
    /** The raw token image, delimiters included. */
    String expression;

    public String getName() {
        return this.name;
    }

    public String getExpression() {
        return this.expression;
    }
}
