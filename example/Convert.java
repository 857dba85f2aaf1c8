/*
 * Parses the file named by the first argument using the generation type given by the second, then
 * prints what comes back. A map result, such as UI_COMPONENTS returns in the tests, is summarised
 * as its base IRI plus the size of each list-valued entry. Any other result is printed as it is.
 */
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import oracle.spatial.rdf.server.parser.rdfddl.RdfDdlParser;

/**
 * Converts one RDFDDL file: java -cp target/classes example/Convert.java FILE TYPE [simple]
 */
public class Convert {
    public static void main(String[] args) throws Exception {
        RdfDdlParser parser = RdfDdlParser.getParser();
        // Any third argument other than simple leaves escape-enquote-all at its default.
        if (args.length > 2 && args[2].equals("simple")) {
            parser.setEscapeEnquoteAll(false);
        }
        Object result;
        try (FileInputStream in = new FileInputStream(args[0])) {
            result = parser.parse(in, args[1]);
        }
        if (result instanceof Map) {
            Map<?, ?> objects = (Map<?, ?>) result;
            System.out.println("baseIri: " + objects.get("baseIri"));
            for (Map.Entry<?, ?> entry : objects.entrySet()) {
                if (entry.getValue() instanceof List) {
                    System.out.println(entry.getKey() + ": " + ((List<?>) entry.getValue()).size());
                }
            }
        } else {
            System.out.print(result);
        }
    }
}
