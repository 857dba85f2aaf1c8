package oracle.spatial.rdf.server.parser.rdfddl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RdfDdlParserTest {
    private static final String NS = "NAMESPACES ( BASE <http://e.com/> PREFIX ex: <http://e.com/ns#> )\n";
    private static final String EMP = "RMAP Emp TABLE \"EMP\" KEY (\"EMPNO\") IRI \"emp/${LOOP}\" PROPERTIES NONE\n";

    /**
     * Text results have the platform line separator turned into \n, so expected strings can use \n
     * on every OS. Map results pass through unchanged.
     */
    private static Object parse(RdfDdlParser parser, String doc, String genType) throws ParseException {
        Object out = parser.parse(new ByteArrayInputStream(doc.getBytes(StandardCharsets.UTF_8)), genType);
        return out instanceof String ? ((String) out).replace(System.lineSeparator(), "\n") : out;
    }

    /**
     * Puts NS in front of every helper-driven document so all of them share one base and prefix.
     * The cast holds because R2RML output is text.
     */
    private static String r2rml(String maps) throws ParseException {
        return (String) parse(RdfDdlParser.getParser(), NS + maps, "R2RML");
    }

    /**
     * Uses substring checks rather than full equality, so each test pins only the fragments it
     * cares about. On failure the message prints the whole output.
     */
    private static void assertHas(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing: " + line + "\nin:\n" + out);
        }
    }

    /**
     * Expects an IllegalArgumentException, not a ParseException, whose message contains the given
     * fragment.
     */
    private static void assertFails(String maps, String message) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> r2rml(maps));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void resourceMapsGiveR2rml() throws Exception {
        String out = r2rml("RESOURCE_MAPS ( " + EMP
                + "RMAP Site TABLE \"SITE\" KEY (\"ID\") IRI \"<http://e.com/site>\" CLASS TEMPLATE \"http://e.com/c/${TABLE}\"\n"
                + "RMAP Dept TABLE \"HR\".\"DEPT\" KEY (\"DEPTNO\") IRI \"ex:dept/${COLVAL}\" CLASS ex:Department\n"
                + " PROPERTIES PROPERTY ex:name COLUMN \"DNAME\" LANGUAGE @en\n"
                + "  PROPERTY ex:size 42 xsd:integer\n"
                + "  PROPERTY [ex:home, <http://e.com/ns#page>] <http://e.com/home>\n"
                + "  PROPERTY ex:head KEY (\"MGR\") REFERENCES Emp\n"
                + ") LINK_MAPS ( )");
        assertHas(out, "@base <http://e.com/> .\n@prefix ex: <http://e.com/ns#> .\n",
                "\t\trr:constant <http://e.com/site>;\n\t\trr:class <http://e.com/c/SITE>;\n\t] .\n",
                "<#Dept>\n\trr:logicalTable [ rr:tableName \"\\\"HR\\\".\\\"DEPT\\\"\" ];\n\trr:subjectMap [\n"
                        + "\t\trr:template \"http://e.com/ns#dept/{\\\"DEPTNO\\\"}\";\n\t\trr:class ex:Department;\n\t];",
                "\t\trr:predicate ex:name;\n\t\trr:objectMap [\n\t\t\trr:column \"\\\"DNAME\\\"\";\n\t\t\trr:language \"en\";",
                "\t\trr:object \"42\"^^xsd:integer;",
                "\t\trr:predicate ex:home, <http://e.com/ns#page>;\n\t\trr:object <http://e.com/home>;",
                "\t\t\trr:parentTriplesMap <#Emp>;\n\t\t\trr:joinCondition [\n\t\t\t\trr:child \"\\\"MGR\\\"\";\n"
                        + "\t\t\t\trr:parent \"\\\"EMPNO\\\"\";\n\t\t\t]\n\t\t];\n\t] .");
    }

    @Test
    void linkMapsGiveR2rml() throws Exception {
        String out = r2rml("RESOURCE_MAPS ( " + EMP + ") LINK_MAPS (\n"
                + " LMAP Manages TABLE \"EMP\" PREDICATE ex:manages\n"
                + "  SOURCE KEY (\"MGR\") REFERENCES Emp TARGET KEY (\"EMPNO\") REFERENCES Emp )");
        assertHas(out, "<#Manages>\n\trr:logicalTable [ rr:tableName \"\\\"EMP\\\"\" ];\n\trr:subjectMap [\n"
                + "\t\trr:template \"http://e.com/emp/EMPNO={\\\"MGR\\\"}\";\n\t\trr:sourceTriplesMap <#Emp>;\n"
                + "\t\trr:joinCondition [\n\t\t\trr:child \"\\\"MGR\\\"\";\n\t\t\trr:parent \"\\\"EMPNO\\\"\";\n\t\t];\n\t];\n"
                + "\trr:predicateObjectMap [\n\t\trr:predicate ex:manages;\n\t\trr:objectMap [\n"
                + "\t\t\trr:parentTriplesMap <#Emp>;\n\t\t\trr:joinCondition [\n\t\t\t\trr:child \"\\\"EMPNO\\\"\";\n"
                + "\t\t\t\trr:parent \"\\\"EMPNO\\\"\";\n\t\t\t]\n\t\t]\n\t] .\n");
    }

    @Test
    void graphsOnSubjectsPropertiesAndLinkMaps() throws Exception {
        String out = r2rml("RESOURCE_MAPS ( " + EMP
                + "RMAP T TABLE \"T\" KEY (\"ID\") IRI \"t/${COLVAL}\"\n"
                + " GRAPH [ex:gs, TEMPLATE \"ex:gs/${COLVAL}\", COLUMN \"GS\", KEY (\"S\") REFERENCES Emp]\n"
                + " PROPERTIES PROPERTY ex:p COLUMN \"V\"\n"
                + "  GRAPH [ex:gp, TEMPLATE \"ex:gp/${COLVAL}\", CONSTANT \"GP\", KEY (\"P\") REFERENCES Emp]\n"
                + ") LINK_MAPS ( LMAP L TABLE \"T\" KEY (\"ID\") REFERENCES ex:T PREDICATE ex:l\n"
                + "  SOURCE KEY (\"ID\") REFERENCES T TARGET KEY (\"E\") REFERENCES Emp\n"
                + "  GRAPH [ex:gl, TEMPLATE \"ex:gl/${COLVAL}\", COLUMN \"GL\", KEY (\"L\") REFERENCES Emp] )");
        assertHas(out, "\t\trr:graph ex:gs;\n\t\trr:graphMap [ rr:template \"http://e.com/ns#gs/{\\\"ID\\\"}\" ];\n"
                        + "\t\trr:graphMap [ rr:column \"\\\"GS\\\"\" ];\n"
                        + "\t\trr:graphMap [ rr:template \"http://e.com/emp/S={\\\"S\\\"}\" ];\n\t];",
                "\t\trr:graph ex:gp;\n\t\trr:graphMap [ rr:template \"http://e.com/ns#gp/{\\\"ID\\\"}\" ];\n"
                        + "\t\trr:graphMap [ rr:constant \"GP\" ];\n"
                        + "\t\trr:graphMap [ rr:template \"http://e.com/emp/P={\\\"P\\\"}\" ];\n\t] .",
                "\t\t];\n\t\trr:graph ex:gl;\n\t\trr:graphMap [ rr:template \"http://e.com/ns#gl/{\\\"ID\\\"}\" ];\n"
                        + "\t\trr:graphMap [ rr:column \"\\\"GL\\\"\" ];\n"
                        + "\t\trr:graphMap [ rr:template \"http://e.com/emp/L={\\\"L\\\"}\" ]\n\t] .");
    }

    @Test
    void templatesAreResolvedByName() throws Exception {
        // The -- text inside TEMPLATES is a comment, and the parser skips it.
        String out = r2rml("TEMPLATES ( -- comments are skipped here too\n"
                + " row \"${TABLE}/${LOOP}(${SEP}=\"/\")\"\n cls <http://e.com/class/${TABLE}>\n"
                + " item ex:item/${LOOP}\n abs http://e.com/a/${TABLE}\n)\n"
                + "RESOURCE_MAPS ( RMAP T TABLE \"T\" KEY (\"A\", \"B\") IRI TEMPLATE row (\"A\") CLASS TEMPLATE cls\n"
                + " PROPERTIES PROPERTY ex:p TEMPLATE row PROPERTY TEMPLATE item (\"B\") COLUMN \"V\"\n"
                + " PROPERTY TEMPLATE abs TEMPLATE abs GRAPH TEMPLATE abs ) LINK_MAPS ( )");
        // Templates are substituted by name. row with the argument ("A") loops over A alone,
        // giving T/A={"A"}. Without arguments it loops over both keys A and B, joined by the /
        // that ${SEP} sets. item ("B") becomes a predicate map. abs has no loop or quotes, so it
        // resolves to a constant IRI for the predicate, the object and the graph alike.
        assertHas(out, "\t\trr:template \"http://e.com/T/A={\\\"A\\\"}\";\n\t\trr:class <http://e.com/class/T>;\n\t];",
                "\t\trr:objectMap [\n\t\t\trr:template \"http://e.com/T/A={\\\"A\\\"}/B={\\\"B\\\"}\";\n\t\t];",
                "\t\trr:predicateMap [ rr:template \"http://e.com/ns#item/B={\\\"B\\\"}\" ];",
                "\t\trr:predicate <http://e.com/a/T>;\n\t\trr:object <http://e.com/a/T>;\n\t\trr:graph <http://e.com/a/T>;");
    }

    @Test
    void otherGenTypesGiveTheExtendedDialect() throws Exception {
        String out = (String) parse(RdfDdlParser.getParser(), NS + "RESOURCE_MAPS ( " + EMP + ") LINK_MAPS (\n"
                + " LMAP M TABLE \"EMP\" PREDICATE ex:m SOURCE KEY (\"MGR\") REFERENCES Emp\n"
                + "  TARGET KEY (\"EMPNO\") REFERENCES Emp KEY (\"EMPNO\") )", "EXTENDED");
        // With EXTENDED the output keeps the raw template emp/${LOOP} and the quoted table name.
        // It names maps bare, as Emp and rr:Emp, and writes each join as bracketed key lists.
        assertHas(out, "Emp a rr:ResourceMap;\n\trr:logicalTable [rr:tableName \"EMP\"];\n\trr:subjectMap [\n"
                        + "\t\trr:template \"emp/${LOOP}\"\n\t] .\n",
                "M a rr:TriplesMap;\n\trr:logicalTable [ rr:tableName \"EMP\" ];\n\trr:predicateObjectMap [\n"
                        + "\t\trr:predicate ex:m;\n\t\trr:source [ rr:parentTriplesMap rr:Emp;\n"
                        + "\t\t\trr:join [ rr:child [\"MGR\"]; rr:parent [\"EMPNO\"] ];\n\t\t];\n"
                        + "\t\trr:parentTriplesMap rr:Emp;\n\t\trr:join [ rr:child [\"EMPNO\"]; rr:parent [\"EMPNO\"] ];\n\t] .");
    }

    @Test
    void uiComponentsHoldTheParsedObjects() throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> out = (Map<String, Object>) parse(RdfDdlParser.getParser(), NS
                + "TEMPLATES ( row \"r/${LOOP}\"\n) RESOURCE_MAPS ( " + EMP + ") LINK_MAPS (\n"
                + " LMAP M TABLE \"EMP\" PREDICATE ex:m SOURCE KEY (\"MGR\") REFERENCES Emp\n"
                + "  TARGET KEY (\"EMPNO\") REFERENCES Emp )", "UI_COMPONENTS");
        // UI_COMPONENTS returns a map instead of text, keyed by baseIri, prefixes, templateMaps,
        // rmaps and lmaps. The base IRI is stored without angle brackets and the prefix keeps its
        // colon. Table, IRI and template expressions keep their quotes, while keys read back
        // unquoted.
        assertEquals("http://e.com/", out.get("baseIri"));
        Prefix prefix = (Prefix) ((List<?>) out.get("prefixes")).get(0);
        assertEquals("ex: http://e.com/ns#", prefix.getPrefix() + " " + prefix.getUri());
        TemplateMap template = (TemplateMap) ((List<?>) out.get("templateMaps")).get(0);
        assertEquals("row \"r/${LOOP}\"", template.getName() + " " + template.getExpression());
        RMAP rmap = (RMAP) ((List<?>) out.get("rmaps")).get(0);
        assertEquals("Emp \"EMP\" EMPNO \"emp/${LOOP}\" false", rmap.getName() + " " + rmap.getTable() + " "
                + rmap.getKeys().get(0).getUnquoted() + " " + rmap.getIri() + " " + rmap.isHasProperties());
        LMAP lmap = (LMAP) ((List<?>) out.get("lmaps")).get(0);
        assertEquals("M ex:m Emp MGR Emp EMPNO", lmap.getName() + " " + lmap.getPredicateMap().getValue() + " "
                + lmap.getSourceRmap() + " " + lmap.getSourceKeys().get(0).getUnquoted() + " "
                + lmap.getTargetRmap() + " " + lmap.getTargetKeys().get(0).getUnquoted());
    }

    @Test
    void escapeEnquoteAllOffWritesSimpleNamesPlainly() throws Exception {
        RdfDdlParser parser = RdfDdlParser.getParser();
        parser.setEscapeEnquoteAll(false);
        String out = (String) parse(parser, NS + "RESOURCE_MAPS ( RMAP T TABLE \"T\" KEY (\"ID\", \"DEPT NO\")\n"
                + " IRI \"t/${LOOP}\" PROPERTIES PROPERTY ex:v COLUMN \"VAL\" ) LINK_MAPS ( )", "R2RML");
        // With escape-enquote-all off, simple names such as ID and VAL are written without inner
        // quotes. DEPT NO contains a space, so it stays quoted and appears as DEPT%20NO in the IRI
        // text, and the table name stays quoted too.
        assertHas(out, "rr:tableName \"\\\"T\\\"\"", "\t\trr:template \"http://e.com/t/ID={ID};DEPT%20NO={\\\"DEPT NO\\\"}\";",
                "\t\t\trr:column \"VAL\";");
    }

    @Test
    void syntaxErrorsAreReported() {
        ParseException e = assertThrows(ParseException.class,
                () -> r2rml("RESOURCE_MAPS (\n RMAP T KEY (\"ID\") ) LINK_MAPS ( )"));
        assertTrue(e.getMessage().contains("line 3, column 9") && e.getMessage().contains("\"TABLE\""), e.getMessage());
        // This document leaves out NS, so BASE <> is the only namespace, and its empty IRI is
        // rejected with this exact message.
        e = assertThrows(ParseException.class, () -> parse(RdfDdlParser.getParser(),
                "NAMESPACES ( BASE <> ) RESOURCE_MAPS ( ) LINK_MAPS ( )", "R2RML"));
        assertEquals("Invalid BASE IRI: <>", e.getMessage());
    }

    @Test
    void templateEvaluationRules() throws Exception {
        String out = r2rml("TEMPLATES ( pair \"${LOOP}(${COLNAME}-${COLVAL}, ${SEP}=\",\")\" )\n"
                + "RESOURCE_MAPS ( RMAP T TABLE \"Order Items\" KEY (\"A\", \"B\") IRI \"${TABLE}/${LOOP}\"\n"
                + " PROPERTIES PROPERTY ex:p TEMPLATE pair PROPERTY ex:q TEMPLATE pair (\"C \\\"D\\\"\") ) LINK_MAPS ( )");
        // ${LOOP} alone writes NAME={column} pairs joined by ;. ${LOOP}(...) repeats its body once
        // per key with ${COLNAME} and ${COLVAL} bound, joined by the ${SEP} value, here a comma. A
        // space or quote in the table name or in the argument key C "D" is percent-encoded in the
        // name part, while inside the braces the quotes are escaped instead.
        assertHas(out, "\t\trr:template \"http://e.com/Order%20Items/A={\\\"A\\\"};B={\\\"B\\\"}\";",
                "\t\t\trr:template \"http://e.com/A-{\\\"A\\\"},B-{\\\"B\\\"}\";",
                "\t\t\trr:template \"http://e.com/C%20%22D%22-{\\\"C \\\"D\\\"\\\"}\";");
        String twoKeys = "RMAP T TABLE \"T\" KEY (\"A\", \"B\") IRI ";
        // With two keys, ${COLVAL} used outside a loop fails, and so does indexing ${LOOP} with
        // brackets. A misplaced brace, as in {$LOOP}, is rejected as invalid syntax.
        assertFails("RESOURCE_MAPS ( " + twoKeys + "\"t/${COLVAL}\" ) LINK_MAPS ( )", "require a single key");
        assertFails("RESOURCE_MAPS ( " + twoKeys + "\"t/${LOOP}[\\\"A\\\"]\" ) LINK_MAPS ( )", "iterable lists");
        assertFails("RESOURCE_MAPS ( " + twoKeys + "\"t/{$LOOP}\" ) LINK_MAPS ( )", "Invalid template syntax");
        // This link map has no KEY clause of its own, so a ${LOOP} predicate template fails with a
        // message that keys are required.
        assertFails("RESOURCE_MAPS ( " + EMP + ") LINK_MAPS ( LMAP L TABLE \"EMP\" PREDICATE TEMPLATE \"p/${LOOP}\"\n"
                + " SOURCE KEY (\"EMPNO\") REFERENCES Emp TARGET KEY (\"EMPNO\") REFERENCES Emp )", "requires keys");
    }

    @Test
    void referenceObjectsNeedAKnownMapWithTheSameKeyCount() {
        String prop = "RESOURCE_MAPS ( " + EMP + "RMAP T TABLE \"T\" KEY (\"ID\") IRI \"t/${LOOP}\" PROPERTIES PROPERTY ex:p KEY ";
        // The referencing KEY list must have as many columns as Emp's single key, and the
        // referenced name must be a declared map that has a KEY.
        assertFails(prop + "(\"A\", \"B\") REFERENCES Emp ) LINK_MAPS ( )", "Mismatch in number of keys: referenced RMAP Emp has 1 keys, but 2");
        assertFails(prop + "(\"A\") REFERENCES Nope ) LINK_MAPS ( )", "Referenced RMAP not found or has no KEY: Nope");
    }

    @Test
    void linkMapSubjectFollowsTheSourceKeyCount() throws Exception {
        String head = "RESOURCE_MAPS ( RMAP S TABLE \"S\" KEY (\"K1\", \"K2\") IRI \"s/${LOOP}\" PROPERTIES NONE )\n"
                + "LINK_MAPS ( LMAP L TABLE \"S\" PREDICATE ex:l SOURCE KEY ";
        String tail = " REFERENCES S TARGET KEY (\"K1\", \"K2\") REFERENCES S )";
        // When the SOURCE key count matches S's two keys, the subject IRI keeps K1 and K2 as
        // labels, with A and B as the values.
        assertHas(r2rml(head + "(\"A\", \"B\")" + tail), "\t\trr:template \"http://e.com/s/K1={\\\"A\\\"};K2={\\\"B\\\"}\";");
        // With one source key the label falls back to A itself, and the join links A to K1, the
        // first of S's keys.
        assertHas(r2rml(head + "(\"A\")" + tail),
                "\t\trr:template \"http://e.com/s/A={\\\"A\\\"}\";\n\t\trr:sourceTriplesMap <#S>;\n\t\trr:joinCondition [\n"
                        + "\t\t\trr:child \"\\\"A\\\"\";\n\t\t\trr:parent \"\\\"K1\\\"\";\n\t\t];\n\t];");
    }

    @Test
    void mapsWithoutPropertiesEndTheirStatement() throws Exception {
        String out = r2rml("TEMPLATES ( cls ex:Unit ) RESOURCE_MAPS ( " + EMP
                + "RMAP B TABLE \"B\" KEY (\"ID\") IRI \"ex:b\"\n"
                + "RMAP C TABLE \"C\" KEY (\"ID\") IRI \"c/${LOOP}\" CLASS [COLUMN \"TYPE\", TEMPLATE cls] ) LINK_MAPS ( )");
        // Maps without PROPERTIES close their statement with ] . right after the subject map, and
        // the IRI ex:b becomes rr:constant. The static class from template cls stays rr:class. The
        // dynamic COLUMN class turns into an rdf:type property whose object is an IRI-typed
        // column.
        assertHas(out, "\t\trr:template \"http://e.com/emp/EMPNO={\\\"EMPNO\\\"}\";\n\t] .\n",
                "\t\trr:constant ex:b;\n\t] .\n",
                "\t\trr:class ex:Unit;\n\t];\n\trr:predicateObjectMap [\n\t\trr:predicate rdf:type;\n\t\trr:objectMap [\n"
                        + "\t\t\trr:column \"\\\"TYPE\\\"\";\n\t\t\trr:termType rr:IRI;\n\t\t]\n\t] .\n");
    }

    @Test
    void referencedGraphWithWrongKeyCountWritesAnErrorComment() throws Exception {
        String out = r2rml("RESOURCE_MAPS ( RMAP P TABLE \"P\" KEY (\"A\") IRI \"p/{A}/{B}\" PROPERTIES NONE\n"
                + "RMAP T TABLE \"T\" KEY (\"ID\") IRI \"t/${LOOP}\" GRAPH KEY (\"ID\") REFERENCES P ) LINK_MAPS ( )");
        // P's IRI has two {..} placeholders but only one key, so the graph reference from T cannot
        // fill it. Generation still succeeds: it writes P's template expanded against the base and
        // appends an # Error comment instead of throwing.
        assertHas(out, "\t\trr:graphMap [ rr:template \"http://e.com/p/{A}/{B}\" ]; # Error: Mismatch in number of keys: "
                + "template expects 2 keys, but 1 were provided.");
    }
}
