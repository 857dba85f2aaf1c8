package oracle.spatial.rdf.server.parser.rdfddl;

import java.util.List;

class QuotedStringUtils {
    /** Joins the quoted forms, so that the result reads back as a quoted column list. */
    static String joinQuoted(List<QuotedString> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }
}
