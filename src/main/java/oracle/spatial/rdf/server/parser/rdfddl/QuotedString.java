package oracle.spatial.rdf.server.parser.rdfddl;

/**
 * A quoted token image such as "A \"B\"", kept as read.
 */
class QuotedString {
    private final String quoted;

    QuotedString(String quoted) {
        this.quoted = quoted;
    }

    /** The text between the outer quotes, with \" turned back into a plain quote. */
    public String getUnquoted() {
        String v = this.quoted;
        if (v.startsWith("\"") && v.endsWith("\"")) {
            v = v.substring(1, v.length() - 1);
        }
        return v.replace("\\\"", "\"");
    }

    @Override
    public String toString() {
        return this.quoted;
    }
}
