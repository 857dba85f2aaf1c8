/*
 * Reads an RDFDDL mapping document (namespaces, optional named templates, resource maps and link
 * maps) with a recursive-descent parser that looks one token ahead, and turns the result into
 * R2RML Turtle text or returns the parsed objects. Parsing fills the shared public lists prefixes,
 * templateMaps, rmaps and lmaps, plus baseIri. Each grammar method for a map adds that map to its
 * list first, and later clause methods change it through getCurrentRmap or getCurrentLmap. The
 * generators read those lists only after parse() has finished. During generation,
 * resolveAndEvaluateTemplate expands ${TABLE}, ${LOOP}, ${COLNAME} and ${COLVAL} from a map's
 * table and keys, and hasTemplatePlaceholders and isIriLike then choose between rr:template,
 * rr:constant and bare IRI forms. The escapeEnquoteAll flag decides whether column names are
 * always written as quoted SQL identifiers.
 */
package oracle.spatial.rdf.server.parser.rdfddl;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements RdfDdlParserConstants, which brings the token kind constants used in every switch and
 * the tokenImage table used in parse error messages into scope without qualification.
 */
public class RdfDdlParser implements RdfDdlParserConstants {
    /**
     * Filled by prefix() in document order. expandCuriePrefix and processIri scan it from the
     * front, so the first matching declaration wins when two share a prefix.
     */
    public List<Prefix> prefixes = new ArrayList<Prefix>();
    /**
     * Named template bodies from the TEMPLATES block. When two templates share a name,
     * findTemplateExpression returns the earlier one.
     */
    public List<TemplateMap> templateMaps = new ArrayList<TemplateMap>();
    /**
     * Resource maps in document order. This list is also the lookup table for every REFERENCES by
     * name, and each lookup uses the first RMAP whose name matches exactly.
     */
    public List<RMAP> rmaps = new ArrayList<RMAP>();
    /**
     * Link maps in document order. Both Turtle generators write them after all resource maps.
     */
    public List<LMAP> lmaps = new ArrayList<LMAP>();
    /**
     * Set by baseDecl to the BASE IRI with its delimiters removed. parsePrefixes refuses to
     * generate while it is null or empty, and prependBaseIfRelative prefixes relative templates
     * with it.
     */
    public String baseIri = null;
    /** When true, always enquote column names and table parts in generated templates. */
    private boolean escapeEnquoteAll = true;
    /**
     * Lexer for this parser. templatesBlock switches its lexical state directly while the template
     * definitions are read.
     */
    public RdfDdlParserTokenManager token_source;
    /**
     * Character source behind token_source. ReInit re-points it at new input so the same token
     * manager can be reused.
     */
    SimpleCharStream jj_input_stream;
    /**
     * Last consumed token. Lookahead tokens hang off its next chain, so each token is read from
     * token_source only once.
     */
    public Token token;
    /**
     * Next token as cached by jj_ntk_f during lookahead.
     */
    public Token jj_nt;
    /**
     * Kind of the next token, or -1 when it must be fetched again. Every consume resets it to -1.
     */
    private int jj_ntk;
    /**
     * Counts consumed tokens. Choice points stamp jj_la1 with this value so generateParseException
     * can tell which alternatives were tried at the current position.
     */
    private int jj_gen;

    /**
     * Returns a new parser instance with no input reader.
     * @return initialized parser
     */
    public static RdfDdlParser getParser() {
        // The instance is built on a null Reader and so has no input yet. Input must come from
        // parse(InputStream, String) or a ReInit call before parse() reads a token.
        return new RdfDdlParser((Reader) null);
    }

    /**
     * Parses RDFDDL from an input stream.
     *
     * @param is source stream
     * @param genType requested output type (R2RML or UI_COMPONENTS)
     * @return output object (String or map)
     * @throws ParseException when input grammar is invalid
     */
    public Object parse(InputStream is, String genType)
            throws ParseException {
        // ReInit resets only the token chain and the lookahead marks. Prefixes, templates and maps
        // from an earlier call stay in the lists, so a reused instance adds to them and writes the
        // old maps again.
        ReInit(is);
        parse();

        // Any genType other than the two names, for example "EXTENDED", selects the extended
        // output. A null genType throws NullPointerException here.
        if (genType.equals("R2RML")) {
            return generateR2RML();
        } else if (genType.equals("UI_COMPONENTS")) {
            return getRdfDdlObjects();
        }
        return generateR2RML_extended();
    }
  /**
   * Controls template generation style for identifiers.
   *
   * @param value true to always enquote identifiers, false to enquote only
   *        non-Oracle-safe names
   */
  public void setEscapeEnquoteAll(boolean value) {
      this.escapeEnquoteAll = value;
  }

    /**
     * Appends one output line using the platform line separator.
     *
     * @param sb output builder
     * @param line line to append
     */
    public void appendLine(StringBuilder sb, String line) {
        // Line endings follow the running platform, so the same document gives \n-separated output
        // on one system and \r\n-separated output on another.
        sb.append(line).append(System.lineSeparator());
    }

    /**
     * Formats a join key for template/literal emission.
     *
     * @param keyQuoted parsed key (possibly enquoted)
     * @return escaped placeholder key literal
     */
    private String formatJoinKeyLiteral(QuotedString keyQuoted) {
        // A null key gives a fixed literal that holds no key text.
        if (keyQuoted == null) {
            return "\"\\\"\\\"";
        }
        String raw = keyQuoted.getUnquoted();
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled. Example: the unquoted key DEPT_ID becomes "\"DEPT_ID\"", which Turtle reads as
        // the quoted identifier "DEPT_ID".
        String escaped = raw.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"\\\"" + escaped + "\\\"\"";
    }

    /**
     * Formats a join key from string form.
     *
     * @param key raw key text
     * @return escaped placeholder key literal
     */
    private String formatJoinKeyLiteral(String key) {
        if (key == null) {
            return "\"\\\"\\\"";
        }
        String raw = key;
        // One pair of outer quotes is removed only when both ends have one, so "ID" becomes ID. A
        // quote inside the name, as in A"B, is escaped to A\"B before the value is wrapped.
        if (raw.startsWith("\"") && raw.endsWith("\"")) {
            raw = raw.substring(1, raw.length() - 1);
        }
        String escaped = raw.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"\\\"" + escaped + "\\\"\"";
    }

    /**
     * Emits @base and @prefix declarations.
     *
     * @param sb output builder
     */
    public void parsePrefixes(StringBuilder sb) {
        // baseDecl sets this during parse(), so the exception only fires when output is requested
        // before a successful parse. Both Turtle generators pass through here first.
        if (baseIri == null || baseIri.isEmpty()) {
            throw new IllegalStateException("BASE IRI was not set. Ensure the input contains NAMESPACES(BASE <...> ...). ");
        }
        appendLine(sb, "@base <" + baseIri + "> .");

        for (Prefix pre : prefixes) {
            // The stored prefix text is written directly before the IRI, so it must already end in
            // its colon. expandCuriePrefix compares against the same form.
            appendLine(sb, "@prefix " + pre.prefix + " <" + pre.uri + "> .");
        }
        appendLine(sb, "");
    }

    /**
     * Generates extended R2RML mixed output (R2RML plus custom helper terms).
     *
     * @return serialized output
     */
    public String generateR2RML_extended(){
        // Writes the parsed values almost exactly as stored: there is no template evaluation, base
        // expansion, identifier quoting or key formatting, and the rr:ResourceMap and
        // rr:resourceMap helper terms are used. generateR2RML is the path that evaluates
        // templates.
        StringBuilder sb = new StringBuilder();
        parsePrefixes(sb);
        for (RMAP rmap : rmaps) {
            appendLine(sb, rmap.name + " a rr:ResourceMap;");
            appendLine(sb, "\trr:logicalTable [rr:tableName " + rmap.table+"];");
            appendLine(sb,"\trr:subjectMap [");
            appendLine(sb,"\t\trr:template " + rmap.iri);
            // Static classes share one rr:class line, separated by commas and kept in declaration
            // order.
            if(!rmap.classNamesStatic.isEmpty()){
                StringBuilder clsStr = new StringBuilder();
                for (int i=0; i < rmap.classNamesStatic.size(); i++) {
                    clsStr.append(rmap.classNamesStatic.get(i).value);
                    if (i < rmap.classNamesStatic.size() - 1) {
                        clsStr.append(", ");
                    }
                }
                appendLine(sb, "\t\trr:class " + clsStr.toString());
            }
            appendLine(sb,"\t] .");

            // Handle dynamic class names
            if(!rmap.classNamesDynamic.isEmpty()){
                // Each dynamic class becomes its own rdf:type predicate-object map whose object
                // has an IRI term type.
                for (int k = 0; k < rmap.classNamesDynamic.size(); k++) {
                    TermMap classMap = rmap.classNamesDynamic.get(k);
                    appendLine(sb,"\trr:predicateObjectMap [");
                    appendLine(sb,"\t\trr:predicate rdf:type;");
                    appendLine(sb,"\t\trr:objectMap [");
                    String cType = classMap.type.toLowerCase();
                    String cVal = classMap.value;
                    // Quote the value if it's a string
                    if (!(cVal.startsWith("\"") && cVal.endsWith("\""))) {
                        cVal = "\"" + cVal + "\"";
                    }
                    appendLine(sb,"\t\t\trr:" + cType + " " + cVal + ";");
                    appendLine(sb,"\t\t\trr:termType rr:IRI");
                    appendLine(sb,"\t\t]");
                    // '.' ends the resource map on the last dynamic class only when no property
                    // block follows; otherwise ',' continues it.
                    String dynClsSep = (k == rmap.classNamesDynamic.size() - 1 && !rmap.hasProperties) ? "." : ",";
                    appendLine(sb,"\t]" + dynClsSep);
                }
            }

            if (rmap.hasProperties){
                // All properties sit inside one outer predicate-object bracket, each as an inner [
                // ... ] entry. The last entry gets '.' and the others get ','.
                appendLine(sb,"\trr:predicateObjectMap [");
                for (int i = 0; i < rmap.properties.size(); i++) {
                    Property prop = rmap.properties.get(i);
                    StringBuilder predStr = new StringBuilder();
                    for(int j=0;j<prop.predicates.size();j++){
                        TermMap pred = prop.predicates.get(j);
                        predStr.append(pred.value);
                        if (j < prop.predicates.size() - 1) {
                            predStr.append(", ");
                        }
                    }
                    appendLine(sb,"\t\t[ rr:predicate " + predStr.toString() + ";");
                    String toObjectSep = i == rmap.properties.size() - 1 ? "." : ",";
                    ObjectTermMap om = prop.objectMap;
                    // Empty strings replace an absent term type or datatype, so the line never
                    // contains the text null.
                    String term = (om.termType != null && !om.termType.isEmpty()) ? om.termType : "";
                    String dtype = (om.datatype != null && !om.datatype.isEmpty()) ? om.datatype : "";
                    appendLine(sb,"\t\trr:objectMap [ rr:" + om.type.toLowerCase() + " " + om.value + " " + term + " " + dtype + "]]" + toObjectSep);

                }
                appendLine(sb,"\t] .");
            }
            appendLine(sb,"");
        }

        // LMAPs
        for (LMAP lmap : lmaps) {
            // Link maps keep their raw names and key lists. Only RMAP keys that were left out are
            // filled in from the referenced RMAP by getReferencedRmapKey.
            appendLine(sb,lmap.name + " a rr:TriplesMap;");
            if (lmap.hasProperties) {
                // An LMAP's hasProperties is set by its KEY ... REFERENCES clause, so this line
                // appears only when that clause was present.
                appendLine(sb,"\trr:resourceMap [ rr:resource " + lmap.keyRMAP.toLowerCase() + " ];");
            }
            appendLine(sb,"\trr:logicalTable [ rr:tableName " + lmap.table +" ];");
            appendLine(sb,"\trr:predicateObjectMap [");
            appendLine(sb,"\t\trr:predicate " + lmap.predicateMap.value + ";");
            appendLine(sb,"\t\trr:source [ rr:parentTriplesMap rr:" + lmap.sourceRmap + ";");

            List<QuotedString> updatedSourceRMAPKeys = getReferencedRmapKey(lmap.sourceRmapKeys, lmap.sourceRmap);
            // Key lists are printed through List.toString, which puts them in square brackets
            // separated by commas.
            appendLine(sb,"\t\t\trr:join [ rr:child " + lmap.sourceKeys + "; rr:parent " + updatedSourceRMAPKeys + " ];");
            appendLine(sb,"\t\t];");
            appendLine(sb,"\t\trr:parentTriplesMap rr:" + lmap.targetRmap + ";");
            List<QuotedString> updatedTargetRMAPKeys = getReferencedRmapKey(lmap.targetRmapKeys, lmap.targetRmap);
            appendLine(sb,"\t\trr:join [ rr:child " +  lmap.targetKeys + "; rr:parent "+updatedTargetRMAPKeys +" ];");
            appendLine(sb,"\t] .");
            appendLine(sb,"");
        }

        return sb.toString();
    }

    /**
     * Generates standard R2RML output from parsed RDFDDL objects.
     *
     * @return serialized R2RML
     */
    public String generateR2RML(){
        // Each RMAP becomes one triples map: the logical table, then a subject map with its IRI,
        // classes and graphs, then one predicate-object map per remaining dynamic class and per
        // property. Each LMAP then becomes a triples map whose subject joins its source RMAP and
        // whose object joins its target RMAP. Separators depend on what still follows: ';' between
        // blocks and ' .' after the last.
        StringBuilder sb = new StringBuilder();

        parsePrefixes(sb);

        for (int ridx = 0; ridx < rmaps.size(); ridx++) {
            RMAP rmap = rmaps.get(ridx);

            // Dynamic TEMPLATE classes that evaluate to a fixed IRI or prefixed name are collected
            // here so they can join rr:class. The rest are written later as rdf:type maps.
            List<String> classNamesDynamicTemplateResolved = new ArrayList<String>();
            if(!rmap.classNamesDynamic.isEmpty()){
                for (int k = 0; k < rmap.classNamesDynamic.size(); k++) {
                    TermMap classMap = rmap.classNamesDynamic.get(k);
                    // Only TEMPLATE classes can be folded into rr:class. COLUMN and the other
                    // value kinds vary per row and always need an object map.
                    if ("TEMPLATE".equals(classMap.type)) {
                        String resolvedTemplate = resolveAndEvaluateTemplate(classMap.value, rmap.table, rmap.keys);
                        resolvedTemplate = stripOuterQuotes(resolvedTemplate);

                        // Braces mean the class depends on row values, as in ex:{KIND}. Such a
                        // class cannot be fixed, even though it matches the IRI-like pattern.
                        if (hasTemplatePlaceholders(resolvedTemplate)) {
                            continue;
                        }
                        // Text that is neither bracketed nor in prefix:local form stays out of
                        // rr:class and is written later as an rdf:type map.
                        if (!isIriLike(resolvedTemplate)) {
                            continue;
                        }
                        classNamesDynamicTemplateResolved.add(bracketIri(resolvedTemplate));
                    }
                }
            }

            // The prefix is dropped from the map name, so ex:Employee becomes <#Employee>. A name
            // without a colon is used whole.
            appendLine(sb,buildMapName(rmap.name, "RMAP"));
            // rr:tableName always gets an enquoted identifier. Example: "HR"."EMP" is written as
            // \"HR\".\"EMP\" inside the Turtle string.
            appendLine(sb,"\trr:logicalTable [ rr:tableName \"" + formatTableNameLiteral(rmap.table) +"\" ];");
            appendLine(sb,"\trr:subjectMap [");
            // Keys given with IRI TEMPLATE name(...) take priority over the map's KEY list when
            // ${LOOP}, ${COLNAME} or ${COLVAL} expand.
            List<QuotedString> subjectMapKeys = rmap.iriLoopOverrideKeys.isEmpty() ? rmap.keys : rmap.iriLoopOverrideKeys;
            // rmap.iri is either "TEMPLATE name" or the raw inline IRI token from iriRmap.
            // resolveAndEvaluateTemplate handles both forms and returns the evaluated text.
            String rmapIri = resolveAndEvaluateTemplate(rmap.iri, rmap.table, subjectMapKeys);
            rmapIri = stripOuterQuotes(rmapIri);
            // Angle brackets are removed before the placeholder test. A template then gets the
            // base IRI, and any remaining brackets are stripped from the emitted string. A constant
            // gets its brackets back unless it is a prefixed name.
            if (rmapIri != null && rmapIri.startsWith("<") && rmapIri.endsWith(">")) {
                rmapIri = rmapIri.substring(1, rmapIri.length() - 1);
            }
            if(hasTemplatePlaceholders(rmapIri)){
                String expandedIri = applyBaseToTemplate(rmapIri);
                appendLine(sb,"\t\trr:template \"" + expandedIri.replaceAll("[<>]","") + "\";");
            }else{
                // A constant keeps or gains angle brackets through bracketIri, unless it starts
                // with a declared prefix.
                appendLine(sb,"\t\trr:constant " + bracketIri(rmapIri) + ";");
            }
            // Static classes are written as the parser stored them, followed by the resolved
            // dynamic ones, all on one rr:class line separated by commas.
            if(!rmap.classNamesStatic.isEmpty() || !classNamesDynamicTemplateResolved.isEmpty()){
                StringBuilder clsStr = new StringBuilder();
                clsStr.append("\t\trr:class ");
                boolean sbClsFirst = true;
                for (int i=0; i < rmap.classNamesStatic.size(); i++) {
                    String value = rmap.classNamesStatic.get(i).value;

                    if (!sbClsFirst) {
                        clsStr.append(", ");
                    }
                    clsStr.append(value);
                    sbClsFirst = false;
                }
                // resolved dynamic template iri classes
                for (int i = 0; i < classNamesDynamicTemplateResolved.size(); i++) {
                    String value = classNamesDynamicTemplateResolved.get(i);
                    // Blank entries are skipped so that no empty item or stray comma is written.
                    if (value == null || value.trim().isEmpty()) {
                        continue;
                    }
                    if (!sbClsFirst) {
                        clsStr.append(", ");
                    }
                    clsStr.append(value);
                    sbClsFirst = false;
                }
                clsStr.append(";");
                appendLine(sb,clsStr.toString());
            }

            if(!rmap.subjectGraphMaps.isEmpty()){
                // Graph maps are grouped by kind. Fixed IRI graphs share one line, the other value
                // kinds each get their own entry, and REFERENCE entries build a template from
                // another RMAP's IRI.
                List<GraphMap> iriSubjectGraphMaps = new ArrayList<GraphMap>();
                List<GraphMap> otherSubjectGraphMaps = new ArrayList<GraphMap>();
                List<GraphMap> referenceSubjectGraphMaps = new ArrayList<GraphMap>();
                for (GraphMap sgm : rmap.subjectGraphMaps) {
                    if(sgm.type.equals("IRI")){
                        iriSubjectGraphMaps.add(sgm);
                    }else if(sgm.type.equals("REFERENCE")){
                        referenceSubjectGraphMaps.add(sgm);
                    }else{
                        otherSubjectGraphMaps.add(sgm);
                    }
                }
                
                // Fixed IRI graphs share one rr:graph line, separated by commas and written as
                // stored.
                if(!iriSubjectGraphMaps.isEmpty()){
                    StringBuilder graphIri = new StringBuilder();
                    graphIri.append("\t\trr:graph ");
                    for (int i=0; i < iriSubjectGraphMaps.size(); i++) {
                        GraphMap g = iriSubjectGraphMaps.get(i);
                        graphIri.append(g.value);
                        if (i < iriSubjectGraphMaps.size() - 1) {
                            graphIri.append(", ");
                        }
                    }
                    graphIri.append(";");
                    appendLine(sb,graphIri.toString());
                }
                
                for (int i = 0; i < otherSubjectGraphMaps.size(); i++) {
                    GraphMap sgm = otherSubjectGraphMaps.get(i);
                    String type = sgm.type.toLowerCase();
                    // Only TEMPLATE values are evaluated. COLUMN and the other kinds keep their
                    // stored text.
                    String value = sgm.type.equals("TEMPLATE") ? resolveAndEvaluateTemplate(sgm.value, rmap.table, rmap.keys) : sgm.value;
                    String unquoted = value;
                    // Quoted values lose their outer quotes; unquoted values lose any angle
                    // brackets instead.
                    if (unquoted.startsWith("\"") && unquoted.endsWith("\"")) {
                        unquoted = unquoted.replaceAll("^\"|\"$", "");
                    } else {
                        unquoted = unquoted.replaceAll("[<>]", "");
                    }
                                        
                    // There are three outcomes. A template with braces becomes rr:graphMap [
                    // rr:template ]. A braceless IRI-like template becomes rr:graph with a
                    // bracketed or prefixed IRI. Anything else becomes rr:graphMap with the
                    // lowercased kind as the property, for example COLUMN becomes rr:column.
                    if (sgm.type.equals("TEMPLATE") && hasTemplatePlaceholders(unquoted)) {
                        String finalTemplate = applyBaseToTemplate(unquoted);
                        appendLine(sb,"\t\trr:graphMap [ rr:template \"" + finalTemplate.replaceAll("[<>]","") + "\" ];");
                    } else if (sgm.type.equals("TEMPLATE") && isIriLike(value)) {
                        appendLine(sb,"\t\trr:graph " + bracketIri(value) + ";");
                    } else {
                        if (sgm.type.equals("COLUMN")) {
                            // COLUMN values are written as column identifiers. They are enquoted
                            // when escapeEnquoteAll is set or when the name is not a simple
                            // identifier.
                            unquoted = formatColumnIdentifierLiteral(value);
                        }
                        appendLine(sb,"\t\trr:graphMap [ rr:" + type + " \"" + unquoted + "\" ];");
                    }
                }

                // REFERENCE graph maps name another RMAP. When no RMAP has that name, refIRI stays
                // empty and nothing is written for the entry.
                for (int i = 0; i < referenceSubjectGraphMaps.size(); i++) {
                    GraphMap sgm = referenceSubjectGraphMaps.get(i);
                    // Find the RMAP with given name
                    String refIRI = "";
                    for (RMAP rm : rmaps) {
                        if (rm.name.equals(sgm.refRmap)) {
                            refIRI = rm.iri;
                            break;
                        }
                    }
                    if (!refIRI.isEmpty()) {
                        try {
                            // The grammar requires at least one name inside KEY(...), so this call
                            // returns the explicit refKeys rather than the referenced RMAP's KEY
                            // list.
                            List<QuotedString> updatedSubjectGraphRMAPKeys = getReferencedRmapKey(sgm.refKeys, sgm.refRmap);
                            // The referenced RMAP's IRI is evaluated with this map's table for
                            // ${TABLE} and the reference keys for ${LOOP}, ${COLNAME} and
                            // ${COLVAL}.
                            refIRI = resolveAndEvaluateTemplate(refIRI, rmap.table, updatedSubjectGraphRMAPKeys);
                            // Each {...} placeholder left in the IRI is replaced in order by a
                            // placeholder for the matching reference key. Example with
                            // escapeEnquoteAll false: "dept/{DEPTNO}" with KEY("DNO") becomes
                            // "dept/{DNO}".
                            refIRI = replaceKeysInIriTemplate(refIRI, sgm.refKeys);
                            refIRI = stripOuterQuotes(refIRI);
                            String finalTemplate = applyBaseToTemplate(refIRI);
                            if(hasTemplatePlaceholders(refIRI)){
                                appendLine(sb,"\t\trr:graphMap [ rr:template \"" + finalTemplate.replaceAll("[<>]","") + "\" ];");
                            }else{
                                appendLine(sb,"\t\trr:graph " + finalTemplate + ";");
                            }
                        } catch (IllegalArgumentException e) {
                            // A key-count mismatch or a template error does not stop generation.
                            // The unreplaced template is still written, and the exception message
                            // is appended as a Turtle comment on the same line.
                            String safeTemplate = applyBaseToTemplate(stripOuterQuotes(refIRI));
                            appendLine(sb,"\t\trr:graphMap [ rr:template \"" + safeTemplate.replaceAll("[<>]","") + "\" ]; # Error: " + e.getMessage());
                        }
                    }
                }
            }
            // Dynamic classes not folded into rr:class above are written as rdf:type maps. The
            // subject map ends the statement with " ." when neither those nor properties follow.
            int remainingDynamicClasses = rmap.classNamesDynamic.size() - classNamesDynamicTemplateResolved.size();
            // Example: three dynamic classes with one folded into rr:class leave 2, so the subject
            // map ends with ';' and the rdf:type maps follow.
            appendLine(sb,"\t]" + (remainingDynamicClasses == 0 && !rmap.hasProperties ? " ." : ";"));


            // Handle dynamic class names
            if(!rmap.classNamesDynamic.isEmpty()){
                for (int k = 0; k < rmap.classNamesDynamic.size(); k++) {
                    TermMap classMap = rmap.classNamesDynamic.get(k);
                    // This repeats the test from the collecting loop, so each dynamic class is
                    // written exactly once: either in rr:class or as an rdf:type map.
                    if ("TEMPLATE".equals(classMap.type)) {
                        String resolvedTemplate = resolveAndEvaluateTemplate(classMap.value, rmap.table, rmap.keys);
                        resolvedTemplate = stripOuterQuotes(resolvedTemplate);
                        if (!hasTemplatePlaceholders(resolvedTemplate) && isIriLike(resolvedTemplate)) {
                            // Already included in rr:class for subject map.
                            continue;
                        }
                    }
                    // Each remaining dynamic class gets its own rdf:type predicate-object map.
                    appendLine(sb,"\trr:predicateObjectMap [");
                    appendLine(sb,"\t\trr:predicate rdf:type;");
                    appendLine(sb,"\t\trr:objectMap [");
                    String cType = classMap.type.toLowerCase();
                    String cVal = classMap.type.equals("TEMPLATE")
                        ? resolveAndEvaluateTemplate(classMap.value, rmap.table, rmap.keys) : classMap.value;
                    if (classMap.type.equals("TEMPLATE") && hasTemplatePlaceholders(cVal)) {
                        cType = "template";
                        String resolvedClassTemplate = applyBaseToTemplate(stripOuterQuotes(cVal));
                        appendLine(sb,"\t\t\trr:" + cType + " \"" + resolvedClassTemplate.replaceAll("[<>]", "") + "\";");
                    } else {
                        if (classMap.type.equals("TEMPLATE") && isIriLike(cVal)) {
                            cType = "constant";
                        }
                        // Quote the value if it's a string
                        if (cType.equals("constant") && isIriLike(cVal)) {
                            // no quotes for IRIs
                        } else if (classMap.type.equals("COLUMN")) {
                            // Column names become identifiers inside a Turtle string. With
                            // escapeEnquoteAll true, "KIND" is written as "\"KIND\"".
                            cVal = "\"" + formatColumnIdentifierLiteral(cVal) + "\"";
                        } else if (!(cVal.startsWith("\"") && cVal.endsWith("\""))) {
                            // Other unquoted values lose their angle brackets and gain quotes.
                            // Values that are already quoted are kept as they are.
                            cVal = "\"" + cVal.replaceAll("[<>]", "") + "\"";
                        }
                        appendLine(sb,"\t\t\trr:" + cType + " " + cVal + ";");
                    }
                    // Every rdf:type object is declared an IRI, so a column or constant value is
                    // read as a class IRI rather than a literal.
                    appendLine(sb,"\t\t\trr:termType rr:IRI;");
                    appendLine(sb,"\t\t]");
                    // " ." ends the whole triples map on the last rdf:type map written when no
                    // property maps follow. Otherwise ';' continues the predicate-object list.
                    remainingDynamicClasses--;
                    String dynClsSep = (remainingDynamicClasses == 0 && !rmap.hasProperties) ? " ." : ";";
                    appendLine(sb,"\t]" + dynClsSep);
                }
            }
            
            if (rmap.hasProperties){
                // Each property becomes its own rr:predicateObjectMap. The last one closes the
                // triples map with ' .'.
                for (int i = 0; i < rmap.properties.size(); i++) {
                    Property prop = rmap.properties.get(i);
                    appendLine(sb,"\trr:predicateObjectMap [");

                    // IRI predicates (prefixed names or <...>) are gathered on one rr:predicate
                    // line. Every other kind needs its own predicate map.
                    List<TermMap> iriPredicates = new ArrayList<TermMap>();
                    List<TermMap> otherPredicates = new ArrayList<TermMap>();
                    for (TermMap pm : prop.predicates) {
                        if (pm.type.equals("IRI")) {
                            iriPredicates.add(pm);
                        } else {
                            otherPredicates.add(pm);
                        }
                    }
                    if (!iriPredicates.isEmpty()) {
                        StringBuilder predStr = new StringBuilder();
                        predStr.append("\t\trr:predicate ");
                        for (int k = 0; k < iriPredicates.size(); k++) {
                            TermMap pred = iriPredicates.get(k);
                            // A leading and a trailing double quote are trimmed from the stored
                            // value on their own, so "ex:name" becomes ex:name.
                            predStr.append(pred.value.replaceAll("^\"|\"$", ""));
                            if (k < iriPredicates.size() - 1) {
                                predStr.append(", ");
                            }
                        }
                        predStr.append(";");
                        appendLine(sb,predStr.toString());
                    }
                    for (int k = 0; k < otherPredicates.size(); k++) {
                        TermMap tm = otherPredicates.get(k);
                        // These follow the same rules as graph maps: a template with braces
                        // becomes rr:template, a braceless IRI-like template becomes rr:predicate,
                        // and anything else becomes a predicate map.
                        String rawValue = tm.type.equals("TEMPLATE")
                            ? resolveAndEvaluateTemplate(tm.value, rmap.table, rmap.keys) : tm.value;
                        if (tm.type.equals("TEMPLATE") && hasTemplatePlaceholders(rawValue)) {
                            String predTemplate = applyBaseToTemplate(stripOuterQuotes(rawValue));
                            appendLine(sb,"\t\trr:predicateMap [ rr:template \"" + predTemplate.replaceAll("[<>]", "") + "\" ];");
                        } else if (tm.type.equals("TEMPLATE") && isIriLike(rawValue)) {
                            appendLine(sb,"\t\trr:predicate " + bracketIri(rawValue) + ";");
                        } else {
                            // A TEMPLATE that reaches this branch has no braces and is not
                            // IRI-like, yet it is still written as rr:template. Any kind other
                            // than COLUMN or TEMPLATE is written as rr:constant.
                            String type = tm.type.equals("COLUMN") ? "column" : (tm.type.equals("TEMPLATE") ? "template" : "constant");
                            String pVal = tm.type.equals("COLUMN")
                                ? formatColumnIdentifierLiteral(rawValue)
                                : (rawValue.startsWith("\"") && rawValue.endsWith("\"")
                                ? rawValue.substring(1, rawValue.length()-1)
                                : rawValue.replaceAll("[<>]", ""));
                            appendLine(sb,"\t\trr:predicateMap [ rr:" + type + " \"" + pVal + "\" ];");
                        }
                    }

                    // Handle object map
                    ObjectTermMap om = prop.objectMap;
                    // A KEY(...) REFERENCES object joins to the referenced RMAP. The listed keys
                    // are the child columns and the referenced RMAP's KEY list gives the parent
                    // columns, paired by position. Example: KEY("DEPT_ID") REFERENCES Dept, where
                    // Dept has KEY("ID"), gives rr:child "\"DEPT_ID\"" and rr:parent "\"ID\"".
                    if (om.refRmap != null && !om.refKeys.isEmpty()) {
                        // An empty explicit list forces a lookup of the RMAP's own KEY. An unknown
                        // name returns that empty list, which the check below rejects.
                        List<QuotedString> rmapKeys = getReferencedRmapKey(new ArrayList<QuotedString>(), om.refRmap);
                        if (rmapKeys == null || rmapKeys.isEmpty()) {
                            throw new IllegalArgumentException("Referenced RMAP not found or has no KEY: " + om.refRmap);
                        }
                        // Both lists must be the same length, because each listed key pairs with
                        // the parent key at the same position.
                        if (om.refKeys.size() != rmapKeys.size()) {
                            throw new IllegalArgumentException("Mismatch in number of keys: referenced RMAP " + om.refRmap + " has " + rmapKeys.size() + " keys, but " + om.refKeys.size() + " were provided.");
                        }
                        appendLine(sb,"\t\trr:objectMap [");
                        appendLine(sb,"\t\t\trr:parentTriplesMap <#" + om.refRmap + ">;");
                        for (int k = 0; k < om.refKeys.size(); k++) {
                            appendLine(sb,"\t\t\trr:joinCondition [");
                            appendLine(sb,"\t\t\t\trr:child " + formatJoinKeyLiteral(om.refKeys.get(k)) + ";");
                            appendLine(sb,"\t\t\t\trr:parent " + formatJoinKeyLiteral(rmapKeys.get(k)) + ";");
                            // The last join condition has no ';' because the object map's closing
                            // bracket follows it.
                            if (k == om.refKeys.size() - 1) {
                                appendLine(sb,"\t\t\t]");
                            } else {
                                appendLine(sb,"\t\t\t];");
                            }
                        }
                        appendLine(sb,"\t\t];");
                    }
                    else
                    {
                        // Generate R2RML object property string
                    String oVal = om.type.equals("TEMPLATE")
                        ? resolveAndEvaluateTemplate(om.value, rmap.table, rmap.keys) : om.value;

                    // IRI objects go through the constant branch. Other kinds use their own
                    // lowercased name, so COLUMN becomes column.
                    String oType = om.type.equals("IRI") ? "constant" : om.type.toLowerCase();
                    // The short form applies when the value is a constant, IRI, STRING, NUMBER or
                    // braceless IRI-like template, and the options ask for at most one of datatype
                    // or language, or the object is an IRI. Examples: STRING "Alice" with no
                    // options gives rr:object "Alice"; NUMBER 42 with xsd:integer gives rr:object
                    // "42"^^xsd:integer. A COLUMN always takes the block form.
                    boolean useShortForm =
                            (oType.equals("constant") || om.type.equals("IRI") || om.type.equals("STRING") || om.type.equals("NUMBER") || (om.type.equals("TEMPLATE") && !hasTemplatePlaceholders(oVal) && isIriLike(oVal))) &&
                            (om.type.equals("IRI") || ((om.termType == null || om.termType.isEmpty() || om.termType.equals("literal")) && (om.datatype == null || om.datatype.isEmpty()) && (om.language == null || om.language.isEmpty())) ||
                                (om.datatype != null && !om.datatype.isEmpty() && (om.language == null || om.language.isEmpty())) ||
                                (om.language != null && !om.language.isEmpty() && (om.datatype == null || om.datatype.isEmpty())));
                    if (useShortForm) {
                        // Short form: rr:object "literal" [ ^^datatype | @language ];
                        String value = oVal;
                        String suffix = "";
                        // IRI objects are written unquoted, exactly as stored. Constant IRI-like
                        // templates are too, in angle brackets unless they are a prefixed name.
                        if (om.type.equals("IRI") || (om.type.equals("TEMPLATE") && !hasTemplatePlaceholders(oVal) && isIriLike(oVal))) {
                            if (om.type.equals("TEMPLATE")) {
                                value = bracketIri(value);
                            }
                        } else {
                            // Literal values get quotes if they are bare. A datatype suffix takes
                            // precedence over a language tag.
                            if (!(value.startsWith("\"") && value.endsWith("\""))) {
                                value = "\"" + value + "\"";
                            }
                            if (om.datatype != null && !om.datatype.isEmpty()) {
                                suffix = "^^" + om.datatype;
                            } else if (om.language != null && !om.language.isEmpty()) {
                                // Quotes are removed from the stored language tag, so "en" is
                                // written as @en.
                                suffix = "@" + om.language.replace("\"", "");
                            }
                        }
                        appendLine(sb,"\t\trr:object " + value + suffix + ";");
                    } else {
                        // Block form: prettified
                        appendLine(sb,"\t\trr:objectMap [");
                        // The block form covers columns, templates with braces or without an IRI
                        // shape, and any value with an iri term type or with both a datatype and a
                        // language.
                        String value = oVal;
                        if (om.type.equals("IRI")) {
                            // IRI values are written as stored.
                        } else if (om.type.equals("TEMPLATE") && hasTemplatePlaceholders(oVal)) {
                            // A template with braces is base-expanded, has its angle brackets
                            // removed and is written as rr:template.
                            value = "\"" + applyBaseToTemplate(stripOuterQuotes(oVal)).replaceAll("[<>]", "") + "\"";
                            oType = "template";
                        } else if (om.type.equals("TEMPLATE") && isIriLike(oVal)) {
                            // A braceless IRI-like template becomes an rr:constant, either a
                            // bracketed IRI or a prefixed name.
                            value = bracketIri(oVal);
                            oType = "constant";
                        } else if (om.type.equals("COLUMN")) {
                            // Column names are written as identifier literals, enquoted according
                            // to escapeEnquoteAll.
                            value = "\"" + formatColumnIdentifierLiteral(oVal) + "\"";
                        } else {
                            if (!(value.startsWith("\"") && value.endsWith("\""))) {
                                value = "\"" + value.replaceAll("[<>]", "") + "\"";
                            }
                        }
                        appendLine(sb,"\t\t\trr:" + oType + " " + value + ";");
                        // Add other properties if needed
                        if (om.termType != null && !om.termType.isEmpty()) {
                            // The term type decides the extra line. literal adds rr:datatype when
                            // one is set, otherwise rr:termType rr:Literal except for columns.
                            // language adds rr:language, and iri adds rr:termType rr:IRI.
                            if (om.termType.equals("literal")) {
                                if (om.datatype != null && !om.datatype.isEmpty()) {
                                    appendLine(sb,"\t\t\trr:datatype " + om.datatype + ";");
                                } else if (!om.type.equals("COLUMN")) {
                                    // Columns skip rr:termType rr:Literal, because R2RML already
                                    // treats column-valued objects as literals.
                                    appendLine(sb,"\t\t\trr:termType rr:Literal;");
                                }
                            } else if (om.termType.equals("language")) {
                                // The language is written inside quotes exactly as stored.
                                appendLine(sb,"\t\t\trr:language \"" + om.language + "\";");
                            } else if (om.termType.equals("iri")) {
                                appendLine(sb,"\t\t\trr:termType rr:IRI;");
                            }
                        }
                        appendLine(sb,"\t\t];");
                    }
                }
                    // Output rr:graph / rr:graphMap entries grouped by kind
                    if (!prop.graphMaps.isEmpty()) {
                        // These use the same grouping and output rules as the subject graph maps,
                        // but they are written inside this property's predicate-object map and
                        // evaluated with the RMAP's table and keys.
                        List<GraphMap> iriPropGraphMaps = new ArrayList<GraphMap>();
                        List<GraphMap> otherPropGraphMaps = new ArrayList<GraphMap>();
                        List<GraphMap> referencePropGraphMaps = new ArrayList<GraphMap>();
                        for (GraphMap pgm : prop.graphMaps) {
                            if (pgm.type.equals("IRI")) {
                                iriPropGraphMaps.add(pgm);
                            } else if (pgm.type.equals("REFERENCE")) {
                                referencePropGraphMaps.add(pgm);
                            } else {
                                otherPropGraphMaps.add(pgm);
                            }
                        }
                        
                        if (!iriPropGraphMaps.isEmpty()) {
                            StringBuilder graphIri = new StringBuilder();
                            graphIri.append("\t\trr:graph ");
                            for (int k = 0; k < iriPropGraphMaps.size(); k++) {
                                GraphMap g = iriPropGraphMaps.get(k);
                                graphIri.append(g.value);
                                if (k < iriPropGraphMaps.size() - 1) {
                                    graphIri.append(", ");
                                }
                            }
                            graphIri.append(";");
                            appendLine(sb,graphIri.toString());
                        }
                        
                        for (int k = 0; k < otherPropGraphMaps.size(); k++) {
                            GraphMap pgm = otherPropGraphMaps.get(k);
                            String type = pgm.type.toLowerCase();
                            String value = pgm.type.equals("TEMPLATE") ? resolveAndEvaluateTemplate(pgm.value, rmap.table, rmap.keys) : pgm.value;
                            String unquoted = value;
                            if (unquoted.startsWith("\"") && unquoted.endsWith("\"")) {
                                unquoted = unquoted.replaceAll("^\"|\"$", "");
                            } else {
                                unquoted = unquoted.replaceAll("[<>]", "");
                            }
                            
                            if (pgm.type.equals("TEMPLATE") && hasTemplatePlaceholders(unquoted)) {
                                String finalTemplate = applyBaseToTemplate(unquoted);
                                appendLine(sb,"\t\trr:graphMap [ rr:template \"" + finalTemplate.replaceAll("[<>]","") + "\" ];");
                            } else if (pgm.type.equals("TEMPLATE") && isIriLike(value)) {
                                appendLine(sb,"\t\trr:graph " + bracketIri(value) + ";");
                            } else {
                                // Format COLUMN values as identifier literals
                                if (pgm.type.equals("COLUMN")) {
                                    unquoted = formatColumnIdentifierLiteral(value);
                                }
                                appendLine(sb,"\t\trr:graphMap [ rr:" + type + " \"" + unquoted + "\" ];");
                            }
                        }
                        
                        for (int k = 0; k < referencePropGraphMaps.size(); k++) {
                            GraphMap pgm = referencePropGraphMaps.get(k);
                            // Find the RMAP with given name
                            String refIRI = "";
                            for (RMAP rm : rmaps) {
                                if (rm.name.equals(pgm.refRmap)) {
                                    refIRI = rm.iri;
                                    break;
                                }
                            }
                            if (!refIRI.isEmpty()) {
                                try {
                                    List<QuotedString> updatedPropertyGraphRMAPKeys = getReferencedRmapKey(pgm.refKeys, pgm.refRmap);
                                    refIRI = resolveAndEvaluateTemplate(refIRI, rmap.table, updatedPropertyGraphRMAPKeys);
                                    refIRI = replaceKeysInIriTemplate(refIRI, pgm.refKeys);
                                    refIRI = stripOuterQuotes(refIRI);
                                    String finalTemplate = applyBaseToTemplate(refIRI);
                                    if(hasTemplatePlaceholders(refIRI)){
                                        appendLine(sb,"\t\trr:graphMap [ rr:template \"" + finalTemplate.replaceAll("[<>]","") + "\" ];");
                                    }else{
                                        appendLine(sb,"\t\trr:graph " + finalTemplate + ";");
                                    }
                                } catch (IllegalArgumentException e) {
                                    String safeTemplate = applyBaseToTemplate(stripOuterQuotes(refIRI));
                                    appendLine(sb,"\t\trr:graphMap [ rr:template \"" + safeTemplate.replaceAll("[<>]","") + "\" ]; # Error: " + e.getMessage());
                                }
                            }
                        }
                    }
                    // The last property's predicate-object map ends the whole triples map; earlier
                    // ones end with ';'.
                    String propMapEnd = i == rmap.properties.size() - 1 ? " ." : ";";
                    appendLine(sb,"\t]" + propMapEnd);
                }
            }
            // A blank line separates consecutive triples maps.
            appendLine(sb,"");
        }

        // ===== LMAPs -> R2RML TripleMaps =====
        for (int i = 0; i < lmaps.size(); i++) {
            // Each LMAP becomes a triples map. Its subject reuses the source RMAP's IRI rebuilt
            // over the LMAP's source key columns and joins back to that RMAP, and its object joins
            // to the target RMAP.
            LMAP lmap = lmaps.get(i);

            appendLine(sb,buildMapName(lmap.name, "LMAP"));
            appendLine(sb,"\trr:logicalTable [ rr:tableName \"" + formatTableNameLiteral(lmap.table) + "\" ];");

            List<QuotedString> sourceKeys = lmap.sourceKeys;
            String sourceRmap = lmap.sourceRmap;
            // Uses explicit source RMAP keys when they were given, otherwise the source RMAP's KEY
            // list.
            List<QuotedString> sourceRmapKeys = getReferencedRmapKey(lmap.sourceRmapKeys, lmap.sourceRmap);
            String iri = "";
            // Find the RMAP with the given source name
            for (RMAP rmap : rmaps) {
                if (rmap.name.equals(sourceRmap)) {
                    // The source RMAP's IRI override keys win here too, so both maps build the
                    // same IRI shape.
                    List<QuotedString> subjectMapKeys = rmap.iriLoopOverrideKeys.isEmpty() ? sourceRmapKeys : rmap.iriLoopOverrideKeys;
                    // The RMAP's own table, not the LMAP's, feeds ${TABLE}, so the IRI matches the
                    // subjects the source RMAP produces. An unknown source RMAP leaves iri empty,
                    // and either branch below then throws IllegalArgumentException.
                    iri = resolveAndEvaluateTemplate(rmap.iri, rmap.table, subjectMapKeys);
                    break;
                }
            }
            if (iri != null) {
                if (iri.startsWith("<") && iri.endsWith(">")) {
                    iri = iri.substring(1, iri.length() - 1);
                    iri = "\"" + iri + "\"";
                } else if (!iri.startsWith("\"") && hasTemplatePlaceholders(iri)) {
                    iri = expandCuriePrefix(iri);
                    iri = "\"" + iri.replaceAll("[<>]", "") + "\"";
                }
            }

            String modifiedSourceIri;
            // With equal counts, each placeholder in the source IRI is renamed in order to the
            // LMAP's own source column. Example with escapeEnquoteAll false: "emp/{ID}" with
            // SOURCE KEY("EMP_ID") becomes "emp/{EMP_ID}".
            if (sourceKeys.size() == sourceRmapKeys.size()) {
                modifiedSourceIri = replaceKeysInIriTemplate(iri, sourceKeys);
            } else {
                // Strip quotes from source IRI for processing
                if (!iri.startsWith("\"") || !iri.endsWith("\"")) {
                    // The rebuild below needs the quoted form produced above.
                    throw new IllegalArgumentException("IRI is not properly quoted: " + iri);
                }
                // With different counts, the key=value segments are removed and rebuilt from the
                // LMAP's keys. Example: "emp/ID={ID};DEPT={DEPT}" with SOURCE KEY("EMPNO") becomes
                // "emp/EMPNO={EMPNO}". Segments that are not in /name={...} or ;name={...} form
                // stay.
                String core = iri.substring(1, iri.length() - 1);
                // Remove all /name={...} or ;name={...} segments from the template
                core = core.replaceAll("[/;][^/={}]+=\\{[^}]+\\}", "");
                // Append the source keys as /NAME={NAME} for the first key and ;NAME={NAME} for the rest
                String formattedKeys = getR2RMLFormattedKeys(sourceKeys);
                core = core + formattedKeys;
                modifiedSourceIri = "\"" + core + "\"";
            }

            appendLine(sb,"\trr:subjectMap [");
            String sourceTemplate = stripOuterQuotes(modifiedSourceIri);
            // With braces, the template is base-expanded and written without angle brackets.
            // Without braces, it is written unchanged as a constant.
            if (hasTemplatePlaceholders(sourceTemplate)) {
                appendLine(sb,"\t\trr:template \"" + applyBaseToTemplate(sourceTemplate).replaceAll("[<>]", "") + "\";");
            } else {
                appendLine(sb,"\t\trr:constant " + sourceTemplate + ";");
            }
            // Names the RMAP that the join conditions below refer to, using the same <#name> form
            // as rr:parentTriplesMap.
            appendLine(sb,"\t\trr:sourceTriplesMap <#" + lmap.sourceRmap + ">;");
            // Each source key pairs by position with the resolved source RMAP key, so that list
            // must be at least as long as sourceKeys.
            if (sourceKeys.size() > sourceRmapKeys.size()) {
                throw new IllegalArgumentException("Mismatch in number of keys: source RMAP " + sourceRmap + " has " + sourceRmapKeys.size() + " keys, but " + sourceKeys.size() + " were provided.");
            }
            for (int j = 0; j < sourceKeys.size(); j++) {
                appendLine(sb,"\t\trr:joinCondition [");
                // Pairing is by position: the j-th LMAP source column joins the j-th source RMAP
                // key. When there are fewer source keys, only the leading RMAP keys are used.
                appendLine(sb,"\t\t\trr:child " + formatJoinKeyLiteral(sourceKeys.get(j)) + ";");
                appendLine(sb,"\t\t\trr:parent " + formatJoinKeyLiteral(sourceRmapKeys.get(j)) + ";");
                appendLine(sb,"\t\t];");
            }
            appendLine(sb,"\t];");

            List<QuotedString> targetKeys = lmap.targetKeys;
            // The target RMAP's raw name is used inside <#...>, without removing a prefix.
            String targetRmap = "<#" + lmap.targetRmap + ">";
            List<QuotedString> targetRmapKeys = getReferencedRmapKey(lmap.targetRmapKeys, lmap.targetRmap);

            // Predicate Object Map
            appendLine(sb,"\trr:predicateObjectMap [");
            // Output only the serialized value for predicate, without type
            if (lmap.predicateMap.type.equals("IRI")) {
                // IRI predicates keep their stored form, with only surrounding double quotes
                // trimmed.
                appendLine(sb,"\t\trr:predicate " + lmap.predicateMap.value.replaceAll("^\"|\"$","") + ";");
            } else {
                String predValue = lmap.predicateMap.type.equals("TEMPLATE")
                    ? resolveAndEvaluateTemplate(lmap.predicateMap.value, lmap.table, lmap.keys) : lmap.predicateMap.value;
                if (lmap.predicateMap.type.equals("TEMPLATE") && hasTemplatePlaceholders(predValue)) {
                    predValue = applyBaseToTemplate(stripOuterQuotes(predValue));
                    appendLine(sb,"\t\trr:predicateMap [ rr:template \"" + predValue.replaceAll("[<>]","") + "\" ];");
                } else if (lmap.predicateMap.type.equals("TEMPLATE") && isIriLike(predValue)) {
                    appendLine(sb,"\t\trr:predicate " + bracketIri(predValue) + ";");
                } else {
                    String type = lmap.predicateMap.type.toLowerCase();
                    String val = lmap.predicateMap.type.equals("COLUMN")
                        ? formatColumnIdentifierLiteral(predValue)
                        : (predValue.startsWith("\"") && predValue.endsWith("\"")
                        ? predValue.substring(1, predValue.length()-1)
                        : predValue.replaceAll("[<>]",""));
                    appendLine(sb,"\t\trr:predicateMap [ rr:" + type + " \"" + val + "\" ];");
                }
            }
            appendLine(sb,"\t\trr:objectMap [");
            appendLine(sb,"\t\t\trr:parentTriplesMap " + targetRmap + ";");
            // As on the source side, more target keys than the target RMAP has keys stops
            // generation. Fewer keys join only on the leading RMAP keys.
            if (targetKeys.size() > targetRmapKeys.size()) {
                throw new IllegalArgumentException("Mismatch in number of keys: target RMAP " + lmap.targetRmap + " has " + targetRmapKeys.size() + " keys, but " + targetKeys.size() + " were provided.");
            }
            for (int j = 0; j < targetKeys.size(); j++) {
                appendLine(sb,"\t\t\trr:joinCondition [");
                appendLine(sb,"\t\t\t\trr:child " + formatJoinKeyLiteral(targetKeys.get(j)) + ";");
                appendLine(sb,"\t\t\t\trr:parent " + formatJoinKeyLiteral(targetRmapKeys.get(j)) + ";");
                // The last join condition has no ';' because the object map's closing bracket
                // follows it.
                if (j == targetKeys.size() - 1) {
                    appendLine(sb,"\t\t\t]");
                } else {
                    appendLine(sb,"\t\t\t];");
                }
            }
            // ';' follows the object map only when graph entries come after it, because the last
            // entry of the predicate-object map must not end with a separator.
            boolean hasMoreObjectMapElements = !lmap.graphMaps.isEmpty() || lmap.referencedRmap != null;
            String objectMapEnd = hasMoreObjectMapElements ? ";" : "";
            appendLine(sb,"\t\t]" + objectMapEnd);

            // Handle referenced RMAP as graphMap if present
            boolean hasGraphMaps = false;
            // referencedRmap, when set, adds the referenced RMAP's IRI as a graph, evaluated with
            // the LMAP's table and keys.
            if (lmap.referencedRmap != null) {
                String referencedIRI = "";
                // Find the RMAP with the given name
                for (RMAP rmap : rmaps) {
                    if (rmap.name.equals(lmap.referencedRmap)) {
                        referencedIRI = rmap.iri;
                        break;
                    }
                }
                if (!referencedIRI.isEmpty()) {
                    String resolvedTemplate = resolveAndEvaluateTemplate(referencedIRI, lmap.table, lmap.keys);
                    resolvedTemplate = stripOuterQuotes(resolvedTemplate);
                    String finalTemplate = applyBaseToTemplate(resolvedTemplate);
                    if(hasTemplatePlaceholders(resolvedTemplate)){
                        appendLine(sb,"\t\trr:graphMap [ rr:template \"" + finalTemplate.replaceAll("[<>]", "") + "\" ];");
                    }else{
                        appendLine(sb,"\t\trr:graph " + finalTemplate + ";");
                    }
                    hasGraphMaps = true;
                }
            }

            // Output rr:graph / rr:graphMap entries grouped by kind
            if (!lmap.graphMaps.isEmpty()) {
                List<GraphMap> iriLmapGraphMaps = new ArrayList<GraphMap>();
                List<GraphMap> otherLmapGraphMaps = new ArrayList<GraphMap>();
                List<GraphMap> referenceLmapGraphMaps = new ArrayList<GraphMap>();
                for (GraphMap gm : lmap.graphMaps) {
                    if (gm.type.equals("IRI")) {
                        iriLmapGraphMaps.add(gm);
                    } else if (gm.type.equals("REFERENCE")) {
                        referenceLmapGraphMaps.add(gm);
                    } else {
                        otherLmapGraphMaps.add(gm);
                    }
                }
                
                if (!iriLmapGraphMaps.isEmpty()) {
                    StringBuilder graphIri = new StringBuilder();
                    graphIri.append("\t\trr:graph ");
                    for (int k = 0; k < iriLmapGraphMaps.size(); k++) {
                        GraphMap g = iriLmapGraphMaps.get(k);
                        graphIri.append(g.value);
                        if (k < iriLmapGraphMaps.size() - 1) {
                            graphIri.append(", ");
                        }
                    }
                    // The shared IRI graph line gets ';' only when non-IRI or reference graph
                    // entries follow it.
                    graphIri.append((!otherLmapGraphMaps.isEmpty() || !referenceLmapGraphMaps.isEmpty()) ? ";" : "");
                    appendLine(sb,graphIri.toString());
                    hasGraphMaps = true;
                }
                
                for (int k = 0; k < otherLmapGraphMaps.size(); k++) {
                    GraphMap gm = otherLmapGraphMaps.get(k);
                    String type = gm.type.toLowerCase();
                    String value = gm.type.equals("TEMPLATE") ? resolveAndEvaluateTemplate(gm.value, lmap.table, lmap.keys) : gm.value;
                    String unquoted = value;
                    if (unquoted.startsWith("\"") && unquoted.endsWith("\"")) {
                        unquoted = unquoted.replaceAll("^\"|\"$", "");
                    } else {
                        unquoted = unquoted.replaceAll("[<>]", "");
                    }
                    // A separator is added only when another entry follows, either a later non-IRI
                    // graph map or any reference entry.
                    String sep = (k < otherLmapGraphMaps.size() - 1 || !referenceLmapGraphMaps.isEmpty()) ? ";" : "";
                    
                    if (gm.type.equals("TEMPLATE") && hasTemplatePlaceholders(unquoted)) {
                        String finalTemplate = applyBaseToTemplate(unquoted);
                        appendLine(sb,"\t\trr:graphMap [ rr:template \"" + finalTemplate.replaceAll("[<>]","") + "\" ]" + sep);
                    } else if (gm.type.equals("TEMPLATE") && isIriLike(value)) {
                        appendLine(sb,"\t\trr:graph " + bracketIri(value) + sep);
                    } else {
                        // Format COLUMN values as identifier literals
                        if (gm.type.equals("COLUMN")) {
                            unquoted = formatColumnIdentifierLiteral(value);
                        }
                        appendLine(sb,"\t\trr:graphMap [ rr:" + type + " \"" + unquoted + "\" ]" + sep);
                    }
                    hasGraphMaps = true;
                }
                
                for (int k = 0; k < referenceLmapGraphMaps.size(); k++) {
                    GraphMap gm = referenceLmapGraphMaps.get(k);
                    // Find the RMAP with given name
                    String refIRI = "";
                    for (RMAP rm : rmaps) {
                        if (rm.name.equals(gm.refRmap)) {
                            refIRI = rm.iri;
                            break;
                        }
                    }
                    if (!refIRI.isEmpty()) {
                        try {
                            List<QuotedString> updatedLmapGraphRMAPKeys = getReferencedRmapKey(gm.refKeys, gm.refRmap);
                            refIRI = resolveAndEvaluateTemplate(refIRI, lmap.table, updatedLmapGraphRMAPKeys);
                            refIRI = replaceKeysInIriTemplate(refIRI, gm.refKeys);
                            refIRI = stripOuterQuotes(refIRI);
                            String finalTemplate = applyBaseToTemplate(refIRI);
                            if(hasTemplatePlaceholders(refIRI)){
                                // Only the last reference entry is left without ';', because "\t]
                                // ." closes the map right after it.
                                appendLine(sb,"\t\trr:graphMap [ rr:template \"" + finalTemplate.replaceAll("[<>]","") + "\" ]" + (k < referenceLmapGraphMaps.size() - 1 ? ";" : ""));
                            }else{
                                appendLine(sb,"\t\trr:graph " + finalTemplate + (k < referenceLmapGraphMaps.size() - 1 ? ";" : ""));
                            }
                            hasGraphMaps = true;
                        } catch (IllegalArgumentException e) {
                            String safeTemplate = applyBaseToTemplate(stripOuterQuotes(refIRI));
                            appendLine(sb,"\t\trr:graphMap [ rr:template \"" + safeTemplate.replaceAll("[<>]","") + "\" ]" + (k < referenceLmapGraphMaps.size() - 1 ? ";" : "") + " # Error: " + e.getMessage());
                        }
                    }
                }
            }

            // Closes the predicate-object map and the link triples map together.
            appendLine(sb,"\t] .");
            appendLine(sb,"");
        }

        return sb.toString();
    }

    /**
     * Returns parsed RDFDDL structures for UI components.
     *
     * @return map containing baseIri, prefixes, rmaps, lmaps, templateMaps
     */
    public Map<String, Object> getRdfDdlObjects() {
        // The map holds the live lists, not copies, so changes the caller makes show up in later
        // generation on this instance.
        Map<String,Object> parsedInformation = new HashMap<String, Object>();
        parsedInformation.put("baseIri",baseIri);
        parsedInformation.put("prefixes",prefixes);
        parsedInformation.put("templateMaps", templateMaps);
        parsedInformation.put("rmaps",rmaps);
        parsedInformation.put("lmaps",lmaps);
        return parsedInformation;
    }

    /**
     * Resolves referenced keys from an RMAP name when explicit keys are omitted.
     *
     * @param keys explicit keys or empty
     * @param referencedRmap referenced RMAP name
     * @return resolved key list
     */
    public List<QuotedString> getReferencedRmapKey(List<QuotedString> keys, String referencedRmap){
        // Only an empty explicit list triggers the lookup. The first RMAP with that exact name
        // supplies its own KEY list object, which is shared with the RMAP. When no RMAP matches,
        // the empty input list comes back, and callers reject it through their key-count checks.
        if(keys.size() == 0){
            for(RMAP rmap: rmaps){
                if(rmap.name.equals(referencedRmap)){
                    return rmap.keys;
                }
            }
        }
        return keys;
    }

    /**
     * Builds an internal RDFDDL map name token.
     *
     * @param mapName prefixed source map name
     * @param callerType RMAP or LMAP
     * @return internal map name
     */
    public String buildMapName(String mapName, String callerType) {
        // Remove prefix
        int i = mapName.indexOf(":");
        // indexOf returns -1 when there is no colon, so substring(0) keeps the whole name. Only
        // the text after the first colon is used, so ex:a:b becomes <#a:b>.
        String localName = mapName.substring(i+1);
        if(callerType.equals("RMAP")){
            return "<#"+localName+">";
        } else if (callerType.equals("LMAP")) {
            return "<#"+localName+">";
        } else {
            throw new IllegalArgumentException("Unexpected caller type: " + callerType);
        }
    }

    /**
     * Linear lookup of a template body by exact name. It returns null for a null name or no match,
     * and callers then use the text itself as the template.
     */
    private String findTemplateExpression(String templateName) {
        if (templateName == null) {
            return null;
        }
        for (TemplateMap t : templateMaps) {
            if (templateName.equals(t.name)) {
                return t.expression;
            }
        }
        return null;
    }

    /**
     * Produces the ${TABLE} text: outer quotes are removed, every remaining quote (escaped or not)
     * is dropped, and the result is percent-encoded. "HR"."EMP" gives HR.EMP, "ORDER LINES" gives
     * ORDER%20LINES, and null gives an empty string.
     */
    private String normalizeTableName(String table) {
        if (table == null) {
            return "";
        }
        String t = table;
        if (t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1);
        }
        t = t.replace("\\\"", "").replace("\"", "");
        return percentEncodeSqlNameForIri(t);
    }

    /**
     * Escapes backslashes before quotes so the backslashes added for quotes are not escaped again.
     * a"b becomes a\"b, and null becomes an empty string.
     */
    private String escapeForTemplateIdentifier(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Accepts names that start with an ASCII letter followed by letters, digits, _, $ or #. EMP_ID
     * passes, while 1COL, ORDER ID and an empty string fail. Names that pass are written without
     * SQL quotes when escapeEnquoteAll is false.
     */
    private boolean isSimpleOracleIdentifier(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        return value.matches("[A-Za-z][A-Za-z0-9_$#]*");
    }

    /**
     * With escapeEnquoteAll false, a simple name ID gives {ID}. Otherwise, for example ORDER ID,
     * the result is {\"ORDER ID\"}, which unescapes to {"ORDER ID"} inside the Turtle string. Null
     * is treated as an empty name.
     */
    private String formatTemplatePlaceholder(String colVal) {
        String raw = colVal == null ? "" : colVal;
        if (!escapeEnquoteAll && isSimpleOracleIdentifier(raw)) {
            return "{" + raw + "}";
        }
        return "{\\\"" + escapeForTemplateIdentifier(raw) + "\\\"}";
    }

    /**
     * Keeps unreserved and reserved IRI characters plus braces, and percent-encodes every other
     * char as its UTF-8 bytes in uppercase hex. A space becomes %20 and é becomes %C3%A9.
     */
    private String percentEncodeUnsafeForTemplate(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (isSafeTemplateChar(c)) {
                out.append(c);
                continue;
            }
            try {
                byte[] bytes = String.valueOf(c).getBytes("UTF-8");
                for (byte b : bytes) {
                    out.append('%');
                    // b & 0xFF turns the signed byte into 0..255 so toHexString gives at most two
                    // digits. A single digit is padded with a zero, so a newline gives %0A.
                    String hex = Integer.toHexString(b & 0xFF).toUpperCase();
                    if (hex.length() == 1) {
                        out.append('0');
                    }
                    out.append(hex);
                }
            } catch (UnsupportedEncodingException ex) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Percent-encodes table/column names for use inside IRI templates.
     *
     * @param value raw SQL identifier/value
     * @return encoded token
     */
    private String percentEncodeSqlNameForIri(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only unreserved characters survive, so '/', '=' and ';' inside a column name are
            // encoded and cannot break the /name=...;name=... segments built around them. A/B
            // becomes A%2FB.
            if (isUnreservedIriChar(c)) {
                out.append(c);
                continue;
            }
            try {
                byte[] bytes = String.valueOf(c).getBytes("UTF-8");
                for (byte b : bytes) {
                    out.append('%');
                    String hex = Integer.toHexString(b & 0xFF).toUpperCase();
                    if (hex.length() == 1) {
                        out.append('0');
                    }
                    out.append(hex);
                }
            } catch (UnsupportedEncodingException ex) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Only A-Z, a-z, 0-9 and - . _ ~ pass. Callers percent-encode everything else, including
     * spaces and non-ASCII letters.
     */
    private boolean isUnreservedIriChar(char c) {
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
            return true;
        }
        return "-._~".indexOf(c) >= 0;
    }

    /**
     * Removes one pair of outer quotes and turns \" back into a plain quote. Unlike
     * normalizeTableName, it keeps inner quotes and does no percent-encoding.
     */
    private String normalizeSqlIdentifierToken(String value) {
        if (value == null) {
            return "";
        }
        String v = value;
        if (v.startsWith("\"") && v.endsWith("\"")) {
            v = v.substring(1, v.length() - 1);
        }
        return v.replace("\\\"", "\"");
    }

    /**
     * With escapeEnquoteAll false, "SALARY" becomes SALARY. Otherwise, or for a name like "ORDER
     * ID", the result is \"ORDER ID\", which is a quoted identifier once the enclosing Turtle
     * string is read.
     */
    private String formatColumnIdentifierLiteral(String colVal) {
        String normalized = normalizeSqlIdentifierToken(colVal);
        if (!escapeEnquoteAll && isSimpleOracleIdentifier(normalized)) {
            return normalized;
        }
        return "\\\"" + escapeForTemplateIdentifier(normalized) + "\\\"";
    }

    private String formatTableNameLiteral(String tableName) {
        if (tableName == null) {
            return "";
        }
        String t = tableName.trim();
        // A qualified name is split at the first "." sequence, and each part is escaped
        // separately: "HR"."EMP" becomes \"HR\".\"EMP\". idx is 0 only when the text begins with
        // "." itself, and that case falls through to single-name handling.
        if (t.startsWith("\"") && t.endsWith("\"") && t.contains("\".\"")) {
            int idx = t.indexOf("\".\"");
            if (idx > 0) {
                String schema = t.substring(1, idx).replace("\\\"", "\"");
                String table = t.substring(idx + 3, t.length() - 1).replace("\\\"", "\"");
                return "\\\"" + escapeForTemplateIdentifier(schema) + "\\\".\\\"" + escapeForTemplateIdentifier(table) + "\\\"";
            }
        }
        // Any other name, including an unquoted one, becomes a single quoted identifier, so table
        // names are enquoted whatever escapeEnquoteAll says.
        String normalized = normalizeSqlIdentifierToken(t);
        return "\\\"" + escapeForTemplateIdentifier(normalized) + "\\\"";
    }

    /**
     * Adds the IRI delimiter characters and the template braces to the unreserved set, so
     * percentEncodeUnsafeForTemplate leaves template structure such as {ID} and /a=b;c intact.
     */
    private boolean isSafeTemplateChar(char c) {
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
            return true;
        }
        return "-._~:/?#[]@!$&'()*+,;={}".indexOf(c) >= 0;
    }

    /**
     * Keys ID and DEPT with sep ";" and escapeEnquoteAll false give ID={ID};DEPT={DEPT}. A null or
     * empty list gives an empty string.
     */
    private String joinKeyPlaceholders(List<QuotedString> keys, String sep) {
        if (keys == null || keys.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(sep);
            }
            String keyName = keys.get(i).getUnquoted();
            sb.append(percentEncodeSqlNameForIri(keyName))
                .append("=").append(formatTemplatePlaceholder(keyName));
        }
        return sb.toString();
    }

    /**
     * Builds the key tail that replaces stripped segments in a link map's subject IRI. ID and DEPT
     * with escapeEnquoteAll false give /ID={ID};DEPT={DEPT}, and an empty list gives an empty
     * string.
     */
    private String getR2RMLFormattedKeys(List<QuotedString> keys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i).getUnquoted();
            if (i == 0) {
                sb.append("/").append(percentEncodeSqlNameForIri(k))
                    .append("=").append(formatTemplatePlaceholder(k));
            } else {
                sb.append(";").append(percentEncodeSqlNameForIri(k))
                    .append("=").append(formatTemplatePlaceholder(k));
            }
        }
        return sb.toString();
    }

    /**
     * A prefix test at idx with bounds checks, so a token near the end of the text returns false
     * instead of throwing.
     */
    private boolean startsWithToken(String text, int idx, String token) {
        if (idx < 0 || idx + token.length() > text.length()) {
            return false;
        }
        return text.substring(idx, idx + token.length()).equals(token);
    }

    private int skipWhitespace(String text, int idx) {
        int i = idx;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Returns the first comma that is outside double-quoted text and outside () and [] nesting, or
     * -1. In "a,b", ${SEP}="/" the comma inside the quotes is skipped and the one after the
     * closing quote is returned.
     */
    private int findTopLevelComma(String text) {
        int depthP = 0;
        int depthB = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A quote preceded by a backslash does not toggle string mode, so \" inside a quoted
            // separator does not end it.
            if (ch == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (ch == '[') {
                depthB++;
            } else if (ch == ']') {
                depthB--;
            } else if (ch == '(') {
                depthP++;
            } else if (ch == ')') {
                depthP--;
            } else if (ch == ',' && depthB == 0 && depthP == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Expects text.charAt(openIdx) to be openCh and returns the index of its partner, skipping
     * quoted text, or -1 when the text is unbalanced. For (a(b)c) starting at 0 it returns 6.
     */
    private int findMatching(String text, int openIdx, char openCh, char closeCh) {
        int depth = 0;
        boolean inString = false;
        for (int i = openIdx; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            if (ch == openCh) {
                depth++;
            } else if (ch == closeCh) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Runs on the evaluated text, after evaluateTemplateExpression has already consumed the
     * single-backslash brace escapes.
     */
    private String unescapeTemplateBraces(String templateStr) {
        // Templates use doubled backslashes for braces; expand to single braces.
        return templateStr.replace("\\\\{", "{").replace("\\\\}", "}");
    }

    /**
     * content runs from just after ${LOOP} to the end of its optional (...) group. Keys are
     * required because the output has one entry per key.
     */
    private String evaluateLoopContent(String content, List<QuotedString> keys) {
        int i = skipWhitespace(content, 0);
        List<String> keyList = new ArrayList<String>();
        if (keys == null || keys.isEmpty()) {
            throw new IllegalArgumentException("${LOOP} requires keys in current context (or TEMPLATE <name>(\"COL1\",...) override).");
        }
        for (QuotedString key : keys) {
            keyList.add(key.getUnquoted());
        }

        int j = skipWhitespace(content, i);
        // By default each key renders as NAME={NAME} and entries are joined with ';'. Keys ID and
        // DEPT with escapeEnquoteAll false give ID={ID};DEPT={DEPT}.
        String format = "${COLNAME}=${COLVAL}";
        String sep = ";";
        if (j < content.length() && content.charAt(j) == '(') {
            int end = findMatching(content, j, '(', ')');
            if (end < 0) {
                throw new IllegalArgumentException("Malformed ${LOOP}: missing closing ')'");
            }
            String innerContent = content.substring(j + 1, end);
            String trimmed = innerContent.trim();
            // A ${SEP}="..." clause on its own keeps the default format and changes only the
            // separator, so (${SEP}="/") gives ID={ID}/DEPT={DEPT}.
            if (trimmed.startsWith("${SEP}")) {
                // Allow ${LOOP}(${SEP}="...") to reuse default format.
                String remainder = trimmed;
                if (!remainder.startsWith("${SEP}")) {
                    throw new IllegalArgumentException("Malformed ${LOOP}: expected ${SEP}=\"...\" separator clause");
                }
                remainder = remainder.substring("${SEP}".length()).trim();
                if (!remainder.startsWith("=")) {
                    throw new IllegalArgumentException("Malformed ${LOOP}: expected '=' after ${SEP}");
                }
                remainder = remainder.substring(1).trim();
                if (!(remainder.startsWith("\"") && remainder.endsWith("\""))) {
                    throw new IllegalArgumentException("Malformed ${LOOP}: separator must be a quoted string");
                }
                sep = remainder.substring(1, remainder.length() - 1);
            } else {
                // Inner content format plus optional ${SEP}.
                int commaIdx = findTopLevelComma(innerContent);
                // Otherwise a top-level comma splits a custom format from a separator clause, so
                // (${COLVAL}, ${SEP}="/") gives {ID}/{DEPT}. Without a comma the whole text is the
                // format and ';' stays the separator.
                if (commaIdx >= 0) {
                    String formatPart = innerContent.substring(0, commaIdx).trim();
                    String sepPart = innerContent.substring(commaIdx + 1).trim();
                    if (!sepPart.startsWith("${SEP}")) {
                        throw new IllegalArgumentException("Malformed ${LOOP}: expected ${SEP}=\"...\" separator clause");
                    }
                    sepPart = sepPart.substring("${SEP}".length()).trim();
                    if (!sepPart.startsWith("=")) {
                        throw new IllegalArgumentException("Malformed ${LOOP}: expected '=' after ${SEP}");
                    }
                    sepPart = sepPart.substring(1).trim();
                    if (!(sepPart.startsWith("\"") && sepPart.endsWith("\""))) {
                        throw new IllegalArgumentException("Malformed ${LOOP}: separator must be a quoted string");
                    }
                    sep = sepPart.substring(1, sepPart.length() - 1);
                    format = formatPart;
                } else {
                    format = trimmed;
                }
            }
            // An empty format, as in (), falls back to the default.
            if (format.isEmpty()) {
                format = "${COLNAME}=${COLVAL}";
            }
        }

        StringBuilder out = new StringBuilder();
        for (int k = 0; k < keyList.size(); k++) {
            if (k > 0) {
                out.append(sep);
            }
            String col = keyList.get(k);
            String rendered = format;
            // ${COLNAME} gets the percent-encoded name and ${COLVAL} the placeholder. The column
            // ORDER ID renders as ORDER%20ID={\"ORDER ID\"}, because a name with a space is always
            // enquoted.
            rendered = rendered.replace("${COLNAME}", percentEncodeSqlNameForIri(col));
            String colValFormatted = formatTemplatePlaceholder(col);
            rendered = rendered.replace("${COLVAL}", colValFormatted);
            out.append(rendered);
        }
        return out.toString();
    }

    /**
     * A single left-to-right pass that copies ordinary characters and expands each token where it
     * starts. A null template stays null.
     */
    private String evaluateTemplateExpression(String template, String tableName, List<QuotedString> keys) {
        if (template == null) {
            return null;
        }
        String t = template;
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < t.length()) {
            // A backslash before a brace emits the bare brace and skips both characters, so \{ and
            // \} give literal braces in the result.
            if (i + 1 < t.length() && t.charAt(i) == '\\' &&
                (t.charAt(i + 1) == '{' || t.charAt(i + 1) == '}')) {
                result.append(t.charAt(i + 1));
                i += 2;
                continue;
            }
            // ${TABLE} becomes the normalized, percent-encoded table name, so "HR"."EMP" becomes
            // HR.EMP.
            if (startsWithToken(t, i, "${TABLE}")) {
                result.append(normalizeTableName(tableName));
                i += "${TABLE}".length();
                continue;
            }
            if (startsWithToken(t, i, "${LOOP}")) {
                int start = i + "${LOOP}".length();
                int idx = start;
                idx = skipWhitespace(t, idx);
                // A list after ${LOOP}, as in ${LOOP}[...], is rejected. Keys come only from the
                // map context or from an override at the point of use.
                if (idx < t.length() && t.charAt(idx) == '[') {
                    throw new IllegalArgumentException("Invalid ${LOOP} syntax: iterable lists in template definitions are not supported. Use TEMPLATE <name>(\"COL1\",...) at use-site.");
                }
                // Parse optional parenthesized inner content
                idx = skipWhitespace(t, idx);
                if (idx < t.length() && t.charAt(idx) == '(') {
                    int end = findMatching(t, idx, '(', ')');
                    if (end < 0) {
                        throw new IllegalArgumentException("Malformed ${LOOP}: missing closing ')'");
                    }
                    idx = end + 1;
                }
                // seg runs from just after ${LOOP} to the end of its (...) group. When there is no
                // group, it holds only the skipped whitespace.
                String seg = t.substring(start, idx);
                String loopOutput = evaluateLoopContent(seg, keys);
                result.append(loopOutput);
                i = idx;
                continue;
            }
            if (startsWithToken(t, i, "${COLNAME}") || startsWithToken(t, i, "${COLVAL}")) {
                // Outside a loop, ${COLNAME} and ${COLVAL} need exactly one key. With KEY("ID")
                // and escapeEnquoteAll false, id/${COLVAL} gives id/{ID}.
                if (keys == null || keys.size() != 1) {
                    throw new IllegalArgumentException("${COLNAME}/${COLVAL} require a single key in context; use ${LOOP} for multiple keys.");
                }
                String col = keys.get(0).getUnquoted();
                String colNameFormatted = percentEncodeSqlNameForIri(col);
                String colValFormatted = formatTemplatePlaceholder(col);
                if (startsWithToken(t, i, "${COLNAME}")) {
                    result.append(colNameFormatted);
                    i += "${COLNAME}".length();
                } else {
                    result.append(colValFormatted);
                    i += "${COLVAL}".length();
                }
                continue;
            }
            result.append(t.charAt(i));
            i++;
        }
        return unescapeTemplateBraces(result.toString());
    }

    /**
     * Reads a use-site key list such as ("A", "B") into two QuotedStrings, each re-wrapped in
     * double quotes. Null, blank or () gives an empty list, which callers treat as no override.
     */
    private List<QuotedString> parseTemplateInvocationKeys(String segment) {
        List<QuotedString> keys = new ArrayList<QuotedString>();
        if (segment == null) {
            return keys;
        }
        String seg = segment.trim();
        if (seg.isEmpty()) {
            return keys;
        }
        if (!seg.startsWith("(") || !seg.endsWith(")")) {
            throw new IllegalArgumentException("Invalid TEMPLATE invocation override. Expected (\"COL1\",\"COL2\",...)");
        }
        String inner = seg.substring(1, seg.length() - 1).trim();
        if (inner.isEmpty()) {
            return keys;
        }
        int i = 0;
        while (i < inner.length()) {
            while (i < inner.length() && Character.isWhitespace(inner.charAt(i))) {
                i++;
            }
            if (i >= inner.length() || inner.charAt(i) != '"') {
                throw new IllegalArgumentException("Invalid TEMPLATE invocation override; expected quoted column names");
            }
            i++;
            StringBuilder col = new StringBuilder();
            while (i < inner.length()) {
                char c = inner.charAt(i);
                // A backslash copies the next character literally, so \" inside a name does not
                // end it.
                if (c == '\\' && i + 1 < inner.length()) {
                    col.append(inner.charAt(i + 1));
                    i += 2;
                    continue;
                }
                if (c == '"') {
                    i++;
                    break;
                }
                col.append(c);
                i++;
            }
            // A name whose closing quote is missing is still added once the text runs out.
            keys.add(new QuotedString("\"" + col.toString() + "\""));
            while (i < inner.length() && Character.isWhitespace(inner.charAt(i))) {
                i++;
            }
            // After a name only a comma or the end may follow. A trailing comma ends the loop
            // without adding another name.
            if (i < inner.length()) {
                if (inner.charAt(i) != ',') {
                    throw new IllegalArgumentException("Invalid TEMPLATE invocation override; expected ',' between columns");
                }
                i++;
            }
        }
        return keys;
    }

    /**
     * Accepts three shapes: "TEMPLATE name" with optional (...) keys, "name(...)", or plain text.
     * A name found in templateMaps is replaced by its body. Otherwise the text itself is evaluated
     * as the template, so an inline string like "emp/${LOOP}" works. Override keys replace the
     * context keys only when at least one is given.
     */
    private String resolveAndEvaluateTemplate(String template, String tableName, List<QuotedString> keys) {
        if (template == null) {
            return null;
        }
        String tpl = template;
        List<QuotedString> effectiveKeys = keys;
        if (template.startsWith("TEMPLATE ")) {
            String rest = template.substring("TEMPLATE ".length()).trim();
            String name = rest;
            int paren = rest.indexOf('(');
            if (paren >= 0) {
                // A '(' requires the text to end with ')', so TEMPLATE t("A" throws here.
                if (!rest.endsWith(")")) {
                    throw new IllegalArgumentException("Invalid TEMPLATE invocation override. Expected closing ')'.");
                }
                name = rest.substring(0, paren).trim();
                String overridePart = rest.substring(paren);
                List<QuotedString> overrideKeys = parseTemplateInvocationKeys(overridePart);
                if (!overrideKeys.isEmpty()) {
                    effectiveKeys = overrideKeys;
                }
            }
            String resolved = findTemplateExpression(name);
            if (resolved != null) {
                tpl = resolved;
            }
        } else {
            String name = template.trim();
            // Plain text that contains '(' is also read as a use-site override. It must end with
            // ')', and the part in parentheses must be a list of quoted names.
            int paren = name.indexOf('(');
            if (paren >= 0) {
                if (!name.endsWith(")")) {
                    throw new IllegalArgumentException("Invalid TEMPLATE invocation override. Expected closing ')'.");
                }
                String base = name.substring(0, paren).trim();
                String overridePart = name.substring(paren);
                List<QuotedString> overrideKeys = parseTemplateInvocationKeys(overridePart);
                if (!overrideKeys.isEmpty()) {
                    effectiveKeys = overrideKeys;
                }
                String resolved = findTemplateExpression(base);
                if (resolved != null) {
                    tpl = resolved;
                }
            } else {
                String resolved = findTemplateExpression(name);
                if (resolved != null) {
                    tpl = resolved;
                }
            }
        }

        // Disallow legacy token syntax (e.g., {$LOOP ...}).
        if (tpl != null && tpl.contains("{$")) {
            throw new IllegalArgumentException("Invalid template syntax. Use reserved tokens like ${TABLE} and ${LOOP}.");
        }
        String evaluated = evaluateTemplateExpression(tpl, tableName, effectiveKeys);
        // Leftover {TABLE} or LOOP({KEY}) forms are rejected as well. Evaluation does not expand
        // them, so they would otherwise reach the output as ordinary placeholders.
        if (evaluated != null && (evaluated.contains("{TABLE}") || evaluated.contains("LOOP({KEY})") || evaluated.contains("LOOP({KEY},"))) {
            throw new IllegalArgumentException("Invalid template syntax. Use reserved tokens like ${TABLE} and ${LOOP}.");
        }
        return evaluated;
    }

    private boolean isIriLike(String value) {
        if (value == null) {
            return false;
        }
        // Treat angle-bracketed IRIs as constants.
        if (value.startsWith("<") && value.endsWith(">")) {
            return true;
        }
        // Treat CURIE-like values (prefix:local) as constants.
        return value.matches("[A-Za-z0-9_\\-.]+:[^\\s\"]+");
    }

    /**
     * A single brace of either kind counts, so any text containing { or } is treated as
     * row-dependent.
     */
    private boolean hasTemplatePlaceholders(String value) {
        return value != null && (value.contains("{") || value.contains("}"));
    }

    private String expandCuriePrefix(String value) {
        if (value == null || value.startsWith("<") || value.startsWith("\"")) {
            return value;
        }
        int idx = value.indexOf(":");
        if (idx <= 0) {
            return value;
        }
        String prefix = value.substring(0, idx + 1);
        String local = value.substring(idx + 1);
        for (Prefix p : prefixes) {
            if (p.prefix.equals(prefix)) {
                return p.uri + local;
            }
        }
        return value;
    }

    /**
     * An unquoted IRI that is not a prefixed name with a declared prefix is written in angle
     * brackets, so that it stays valid Turtle.
     */
    private String bracketIri(String value) {
        return value.startsWith("<") ? value : processIri(value);
    }

    /**
     * The order matters. Quotes and brackets come off first so that prefix expansion and the
     * absolute-IRI test see bare text, and only then is the base prepended. Null stays null.
     */
    private String applyBaseToTemplate(String template) {
        if (template == null) {
            return null;
        }
        String value = stripOuterQuotes(template);
        if (value.startsWith("<") && value.endsWith(">")) {
            value = value.substring(1, value.length() - 1);
        }
        value = expandCuriePrefix(value);
        return prependBaseIfRelative(value);
    }

    /**
     * Any scheme-like start counts, so a prefixed name with an undeclared prefix, such as foo:bar,
     * is treated as absolute and gets no base.
     */
    private boolean isAbsoluteIri(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        if (v.startsWith("<")) {
            return true;
        }
        if (v.startsWith("\"") && v.endsWith("\"")) {
            String inner = v.substring(1, v.length() - 1).trim();
            return inner.matches("^[A-Za-z][A-Za-z0-9+\\-.]*:.*");
        }
        return v.matches("^[A-Za-z][A-Za-z0-9+\\-.]*:.*");
    }

    private String prependBaseIfRelative(String value) {
        if (value == null) {
            return null;
        }
        if (baseIri == null || baseIri.isEmpty()) {
            return value;
        }
        if (isAbsoluteIri(value)) {
            return value;
        }
        String base = baseIri;
        String v = value;
        boolean quoted = v.startsWith("\"") && v.endsWith("\"");
        if (quoted) {
            v = v.substring(1, v.length() - 1);
        }
        if (base.endsWith("/") && v.startsWith("/")) {
            v = v.substring(1);
        } else if (base.endsWith("#") && v.startsWith("#")) {
            v = v.substring(1);
        }
        String combined = base + v;
        return quoted ? "\"" + combined + "\"" : combined;
    }

    private String stripOuterQuotes(String value) {
        if (value == null) {
            return null;
        }
        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Replaces IRI template key placeholders with formatted column-value placeholders.
     *
     * @param iriTemplate IRI template
     * @param keys key list for placeholder substitution
     * @return updated IRI template
     * @throws IllegalArgumentException when key count does not match placeholders
     */
    public String replaceKeysInIriTemplate(String iriTemplate, List<QuotedString> keys) throws IllegalArgumentException {
        if (iriTemplate == null || iriTemplate.isEmpty()) {
            throw new IllegalArgumentException("IRI template is empty or null");
        }

        // Extract keys from the IRI template (e.g., ".../A/{KEY1}/B/{KEY2}")
        List<String> templateKeys = new ArrayList<String>();
        // Collects {...} groups in order. A '{' inside a group restarts it, and an empty {} is
        // ignored.
        boolean inBraces = false;
        StringBuilder currentKey = new StringBuilder();
        for (int i = 0; i < iriTemplate.length(); i++) {
            char c = iriTemplate.charAt(i);
            if (c == '{') {
                inBraces = true;
                currentKey = new StringBuilder();
            } else if (c == '}' && inBraces) {
                inBraces = false;
                if (currentKey.length() > 0) {
                    templateKeys.add("{" + currentKey.toString() + "}");
                }
            } else if (inBraces) {
                currentKey.append(c);
            }
        }

        // Validate the number of keys in IRI and referencing LMAP
        if (templateKeys.size() != keys.size()) {
            // Every placeholder needs exactly one key. "x/{A}/{B}" with a single key fails here,
            // and callers either catch the exception or let it end generation.
            throw new IllegalArgumentException("Mismatch in number of keys: template expects " + templateKeys.size() + " keys, but " + keys.size() + " were provided.");
        }

        // Replace in order: the nth template key with the nth key in keys
        String result = iriTemplate;
        // Two passes keep replacements from matching each other. With keys [B, A] over {A}/{B}, a
        // single pass would turn {A} into {B} and then rewrite both occurrences to {A}. The
        // temporary markers keep the intended swap.
        List<String> replacedKeys = new ArrayList<String>();
        for (int i = 0; i < templateKeys.size(); i++) {
            replacedKeys.add("__TEMP_KEY_" + i + "__");
        }
        
        // First pass: replace each template key with a unique temporary placeholder by position
        for (int i = 0; i < templateKeys.size() && i < keys.size(); i++) {
            String templateKey = templateKeys.get(i);
            String tempPlaceholder = replacedKeys.get(i);
            result = result.replace(templateKey, tempPlaceholder);
        }
        
        // Second pass: replace temporary placeholders with the corresponding keys
        for (int i = 0; i < templateKeys.size() && i < keys.size(); i++) {
            String tempPlaceholder = "__TEMP_KEY_" + i + "__";
            String actualKey = keys.get(i).getUnquoted();
            // Format as a template placeholder
            String keyPlaceholder = formatTemplatePlaceholder(actualKey);
            // String.replace changes every occurrence. A repeated placeholder such as {A}/{A}
            // counts twice above, and both occurrences get the first key.
            result = result.replace(tempPlaceholder, keyPlaceholder);
        }

        return result;
    }

    // ===== Helpers to add prefixes/maps =====
    private void addPrefix(Prefix prefix) {
        prefixes.add(prefix);
    }

    private void addRMAP(RMAP rmap) {
        rmaps.add(rmap);
    }

    private void addLMAP(LMAP lmap) {
        lmaps.add(lmap);
    }

    /**
     * Returns the most recently added RMAP. rmap() adds its map before reading any clause, so
     * clause methods always modify the map being parsed.
     */
    private RMAP getCurrentRmap() {
        if (rmaps.isEmpty()) {
            throw new IllegalStateException("No RMAP available to modify.");
        }
        return rmaps.get(rmaps.size() - 1);
    }

    private LMAP getCurrentLmap() {
        if (lmaps.isEmpty()) {
            throw new IllegalStateException("No LMAP available to modify.");
        }
        return lmaps.get(lmaps.size() - 1);
    }

    private String processIri(String iri) {
        // If prefix: => keep for later expansion
        for (Prefix prefix : prefixes) {
            if (iri.startsWith(prefix.prefix)) {
                return iri;
            }
        }
        // Else treat as absolute IRI <...>
        return "<" + iri + ">";
    }

    private void setRmapTable(String tableName) throws ParseException {
        getCurrentRmap().table = tableName;
    }

    private void setLmapTable(String tableName) throws ParseException {
        getCurrentLmap().table = tableName;
    }

    /**
     * Like lmapKeyRef, this also marks the LMAP as having properties.
     */
    private void addLMAPKey(List<QuotedString> key) throws ParseException {
        getCurrentLmap().keys = key;
        getCurrentLmap().hasProperties = true;
    }

    private void setLmapKeyRmap(String rmapName) throws ParseException {
        getCurrentLmap().keyRMAP = rmapName;
    }

    private void setRmapIri(String iri) throws ParseException {
        getCurrentRmap().iri = iri;
    }
    /**
     * Replaces any static classes with a single one built through processIri.
     */
    private void setRmapClassname(String classname) throws ParseException {
        TermMap t = new TermMap("IRI", processIri(classname));
        List<TermMap> cls = new ArrayList<TermMap>();
        cls.add(t);
        getCurrentRmap().classNamesStatic= cls;
    }
    private void rmapHasProperties(boolean hasProperties) throws ParseException {
        getCurrentRmap().hasProperties = hasProperties;
    }

    private void addRmapProperty(Property prop) throws ParseException {
        getCurrentRmap().properties.add(prop);
    }

    private void addLMAPSourceKey(List<QuotedString> key) throws ParseException {
        getCurrentLmap().sourceKeys = key;
    }

    private void setLmapSourceRmap(String rmapName) throws ParseException {
        getCurrentLmap().sourceRmap = rmapName;
    }

    private void addLMAPTargetKey(List<QuotedString> key) throws ParseException {
        getCurrentLmap().targetKeys = key;
    }

    private void setLmapTargetRmap(String rmapName) throws ParseException {
        getCurrentLmap().targetRmap = rmapName;
    }

    private void addLMAPSourceRmapKey(List<QuotedString> key) throws ParseException {
        getCurrentLmap().sourceRmapKeys = key;
    }
    private void addLMAPTargetRmapKey(List<QuotedString> key) throws ParseException {
        getCurrentLmap().targetRmapKeys = key;
    }



    /**
     * Parses top-level RDFDDL document structure.
     */
    final public void parse() throws ParseException {
        // NAMESPACES must come first because it sets baseIri and the prefixes that processIri
        // already checks while later predicates are parsed.
        namespacesBlock();
        // TEMPLATES is optional. When it is absent, the default branch stamps jj_la1[0] so an
        // error at this token can list TEMPLATES as expected.
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case TEMPLATES:
            templatesBlock();
            break;
        default:
            jj_la1[0] = jj_gen;
        }
        resourceMapsBlock();
        linkMapsBlock();
        jj_consume_token(EOF);
    }

    /**
     * Reads TEMPLATES( ... ). It switches the lexer to the TEMPLATE_BODY state so each definition
     * arrives as TEMPLATE_NAME plus one body token, until TEMPLATE_END.
     */
    final public void templatesBlock() throws ParseException {
        jj_consume_token(TEMPLATES);
        jj_consume_token(LPAREN);
                                                          // The lexer switches to TEMPLATE_BODY right after
                                                          // the opening tokens. No token after them has been
                                                          // fetched at this point. A lookahead inserted here
                                                          // would tokenise the first definition in the default
                                                          // state.
                                                          token_source.SwitchTo(TEMPLATE_BODY);
        label_1:
        while (true) {
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case TEMPLATE_NAME:
                templateDef();
                break;
            default:
                jj_la1[1] = jj_gen;
                break label_1;
            }
        }
                                              jj_consume_token(TEMPLATE_END);
    }

    final public void templateDef() throws ParseException {
        TemplateMap t = new TemplateMap();
        Token name = jj_consume_token(TEMPLATE_NAME);
        Token expr;
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case TEMPLATE_STRING:
            expr = jj_consume_token(TEMPLATE_STRING);
            break;
        case TEMPLATE_IRI:
            expr = jj_consume_token(TEMPLATE_IRI);
            break;
        case TEMPLATE_TEXT:
            expr = jj_consume_token(TEMPLATE_TEXT);
            break;
        default:
            jj_la1[2] = jj_gen;
            // Kind -1 never matches, so this call always throws the detailed ParseException that
            // lists the expected tokens.
            jj_consume_token(-1);
            throw new ParseException();
        }
        // Token images are stored unmodified. A later definition with the same name is kept but
        // never found by findTemplateExpression.
        t.name = name.image;
        t.expression = expr.image;
        templateMaps.add(t);
    }

    final public void namespacesBlock() throws ParseException {
        jj_consume_token(NAMESPACES);
        jj_consume_token(LPAREN);
    baseDecl();
    label_2:
    while (true) {
      // The loop keeps calling prefix() while the next token is PREFIX. Any other token ends the
      // list and is left for RPAREN.
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case PREFIX:
        ;
        break;
      default:
        jj_la1[3] = jj_gen;
        break label_2;
      }
      prefix();
    }
                                        jj_consume_token(RPAREN);
  }

    final public void baseDecl() throws ParseException {
        jj_consume_token(BASE);
        Token iri = jj_consume_token(IRIREF);
        // An image of two characters or fewer holds nothing between its delimiters and is
        // rejected. Otherwise its first and last characters are cut off.
        if (iri.image.length() > 2) {
            this.baseIri = iri.image.substring(1, iri.image.length() - 1);
        } else {
            throw new ParseException("Invalid BASE IRI: " + iri.image);
        }
    }

    final public void resourceMapsBlock() throws ParseException {
        jj_consume_token(RESOURCE_MAPS);
        jj_consume_token(LPAREN);
    label_3:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case RMAP:
        ;
        break;
      default:
        jj_la1[4] = jj_gen;
        break label_3;
      }
      rmap();
    }
                                            jj_consume_token(RPAREN);
  }

    final public void linkMapsBlock() throws ParseException {
        jj_consume_token(LINK_MAPS);
        jj_consume_token(LPAREN);
    label_4:
    while (true) {
      switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
      case LMAP:
        ;
        break;
      default:
        jj_la1[5] = jj_gen;
        break label_4;
      }
      lmap();
    }
                                        jj_consume_token(RPAREN);
  }

    final public void prefix() throws ParseException {
        Prefix p = new Prefix();
        jj_consume_token(PREFIX);
        Token prefix = jj_consume_token(PNAME_NS);
        // Same delimiter rule as baseDecl: the IRI must have at least one character between the
        // first and last.
        Token iri = jj_consume_token(IRIREF);       if(iri.image.length() > 2)  
        {
                                                                p.prefix = prefix.image;
                                                p.uri=iri.image.substring(1,iri.image.length()-1);
                                                            prefixes.add(p);
                                                        }
                                                        else 
                                                        {
                                                            throw new ParseException("Invalid URI in prefix: " + iri.image);
                                                        }
    }

    final public void rmap() throws ParseException {
        RMAP rmap = new RMAP();
        jj_consume_token(RMAP);
        Token name = jj_consume_token(NAME);
 rmap.name=name.image;
    // The RMAP is listed before its clauses are read, so getCurrentRmap in the clause methods
    // addresses this map. A ParseException part-way through leaves a partial RMAP in rmaps.
    rmaps.add(rmap);
    // Clause order is fixed. TABLE, KEY and IRI are required, while CLASS, GRAPH and PROPERTIES
    // are optional but must appear in this order.
    tableRmap();
    keyRmap();
    iriRmap();
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case CLASS:
      classNameRmap();
      break;
    default:
      jj_la1[6] = jj_gen;
      ;
    }
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case GRAPH:
      subjectGraphMaps();
      break;
    default:
      jj_la1[7] = jj_gen;
      ;
    }
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case PROPERTIES:
      propertiesRmap();
      break;
    default:
      jj_la1[8] = jj_gen;
    }
  }

    final public void lmap() throws ParseException {
        LMAP lmap = new LMAP();
        jj_consume_token(LMAP);
        Token name = jj_consume_token(NAME);
 lmap.name=name.image;
    // Listed before its clauses for the same reason as in rmap(): getCurrentLmap must find it.
    lmaps.add(lmap);
    // TABLE, then optional KEY ... REFERENCES, then the required PREDICATE, SOURCE and TARGET,
    // then an optional GRAPH.
    tableLmap();
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case KEY:
      lmapKeyRef();
      break;
    default:
      jj_la1[9] = jj_gen;
      ;
    }
    predicateLmap();
    sourceLmap();
    targetLmap();
    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
    case GRAPH:
      lmapGraphMaps();
      break;
    default:
      jj_la1[10] = jj_gen;
    }
  }

    final public void tableRmap() throws ParseException {
        jj_consume_token(TABLE);
        Token table=tableNameToken();
        getCurrentRmap().table = table.image;
    }

    final public void tableLmap() throws ParseException {
        jj_consume_token(TABLE);
        Token table=tableNameToken();
        getCurrentLmap().table = table.image;
    }

    final public Token tableNameToken() throws ParseException {
        // Accept plain table names or "SCHEMA"."TABLE"
        Token t1 = jj_consume_token(ENQUOTED_STRING);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case DOT:
            jj_consume_token(DOT);
            Token t2 = jj_consume_token(ENQUOTED_STRING);
            // A new token carries both parts joined by a dot and keeps the first part's kind, so
            // callers handle a qualified name like any single image. "HR" . "EMP" gives
            // "HR"."EMP", the form formatTableNameLiteral splits.
            Token t = new Token();
            t.kind = t1.kind;
            t.image = t1.image + "." + t2.image;
            {if (true) return t;}
        default:
            jj_la1[11] = jj_gen;
            return t1;
        }
    }

    final public void keyRmap() throws ParseException {
        jj_consume_token(KEY);
        jj_consume_token(LPAREN);
        List<QuotedString> key = ENQUOTED_STRING_LIST();
        jj_consume_token(RPAREN);
        // One or more quoted column names. They feed ${LOOP} and ${COLVAL}, and they are the
        // default parent columns for link maps and object references to this RMAP.
        getCurrentRmap().keys = key;
    }

    final public void lmapKeyRef() throws ParseException {
        jj_consume_token(KEY);
        jj_consume_token(LPAREN);
        List<QuotedString> key = ENQUOTED_STRING_LIST();
        jj_consume_token(RPAREN);
        jj_consume_token(REFERENCES);
        Token refRmap = jj_consume_token(PNAME_LN);
        // Setting hasProperties here is what makes generateR2RML_extended write the rr:resourceMap
        // line for this LMAP.
        getCurrentLmap().keys = key;
        getCurrentLmap().hasProperties = true;
        getCurrentLmap().keyRMAP = refRmap.image;
    }

    final public void iriRmap() throws ParseException {
        Token iri;
        List<QuotedString> iriOverrideKeys = new ArrayList<QuotedString>();
        jj_consume_token(IRI);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case TEMPLATE:
            jj_consume_token(TEMPLATE);
            Token templateName = jj_consume_token(NAME);
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case LPAREN:
                jj_consume_token(LPAREN);
                iriOverrideKeys = ENQUOTED_STRING_LIST();
                jj_consume_token(RPAREN);
                break;
            default:
                jj_la1[12] = jj_gen;
            }
                    // The override keys are kept next to the plain "TEMPLATE name" string rather
                    // than appended to it. generateR2RML passes them as the key list when the list
                    // is not empty.
                    getCurrentRmap().iri = "TEMPLATE " + templateName.image;
                    getCurrentRmap().iriLoopOverrideKeys = iriOverrideKeys;
            break;
        case ENQUOTED_STRING:
            iri = jj_consume_token(ENQUOTED_STRING);
                    // An inline IRI keeps its raw token image and is later evaluated directly as a
                    // template body.
                    getCurrentRmap().iri = iri.image;
            break;
        default:
            jj_la1[13] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
    }

    final public void referenceRmap() throws ParseException {
        jj_consume_token(REFERENCES);
        Token refRmap = jj_consume_token(NAME);
            getCurrentLmap().referencedRmap = refRmap.image;
    }

    final public void predicateLmap() throws ParseException {
        Token predToken = null;
        Token iri = null;
        List<QuotedString> predicateLoopKeys = new ArrayList<QuotedString>();
        jj_consume_token(PREDICATE);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case VALUE_KIND:
            predToken = jj_consume_token(VALUE_KIND);
            iri = jj_consume_token(ENQUOTED_STRING);
                TermMap p = new TermMap(predToken.image,iri.image);
                    getCurrentLmap().predicateMap = p;
            break;
        case PNAME_LN:
            predToken = jj_consume_token(PNAME_LN);
            // A prefixed name goes through processIri now, so its prefix must already be declared
            // in NAMESPACES to stay unbracketed.
            TermMap p1 = new TermMap("IRI", processIri(predToken.image));
                    getCurrentLmap().predicateMap = p1;
            break;
        case IRIREF:
            predToken = jj_consume_token(IRIREF);
            // A full IRI keeps its token image unchanged, so the brackets written in the input are
            // kept.
            TermMap p2 = new TermMap("IRI", predToken.image);
                    getCurrentLmap().predicateMap=p2;
            break;
        case TEMPLATE:
            jj_consume_token(TEMPLATE);
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case NAME:
                predToken = jj_consume_token(NAME);
                switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
                case LPAREN:
                    jj_consume_token(LPAREN);
                    predicateLoopKeys = ENQUOTED_STRING_LIST();
                    jj_consume_token(RPAREN);
                    break;
                default:
                    jj_la1[14] = jj_gen;
                }
                String templateExpr = predToken.image;
                // Override keys are appended in parentheses through QuotedStringUtils.joinQuoted.
                // resolveAndEvaluateTemplate later reads them back with
                // parseTemplateInvocationKeys, which expects quoted names separated by commas.
                if (!predicateLoopKeys.isEmpty()) {
                    templateExpr = templateExpr + "(" + QuotedStringUtils.joinQuoted(predicateLoopKeys, ",") + ")";
                }
                TermMap pr = new TermMap("TEMPLATE", templateExpr);
                        getCurrentLmap().predicateMap = pr;
                break;
            case ENQUOTED_STRING:
                predToken = jj_consume_token(ENQUOTED_STRING);
                TermMap pr2 = new TermMap("TEMPLATE", predToken.image);
                        getCurrentLmap().predicateMap = pr2;
                break;
            default:
                jj_la1[15] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
            }
            break;
        default:
            jj_la1[16] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
    }

    final public void classNameRmap() throws ParseException {
        List<TermMap> iriValue = new ArrayList<TermMap>();
        List<TermMap> nonIriValue = new ArrayList<TermMap>();
        List<TermMap> classes = null;
        jj_consume_token(CLASS);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case TEMPLATE:
        case VALUE_KIND:
        case PNAME_LN:
        case IRIREF:
            classes = classTermMapSingle();
            for (TermMap classname : classes) {
              if (classname.type.equals("IRI")) {
                iriValue.add(classname);
              } else {
                nonIriValue.add(classname);
              }
            }
            // Only IRI entries (prefixed names and <...>) become static classes. TEMPLATE and
            // value-kind entries go to classNamesDynamic, and both lists are replaced rather than
            // appended.
            getCurrentRmap().classNamesStatic = iriValue;
            getCurrentRmap().classNamesDynamic = nonIriValue;
            break;
        case LBRACKET:
            jj_consume_token(LBRACKET);
            classes = classTermMapList();
            jj_consume_token(RBRACKET);
            for (TermMap classname : classes) {
              if (classname.type.equals("IRI")) {
                iriValue.add(classname);
              }else {
                nonIriValue.add(classname);
              }
            }
            getCurrentRmap().classNamesStatic = iriValue;
            getCurrentRmap().classNamesDynamic = nonIriValue;
            break;
        default:
            jj_la1[17] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
    }

    final public List<TermMap> classTermMapList() throws ParseException {
        List<TermMap> values = new ArrayList<TermMap>();
        TermMap clsVal;
        clsVal = classTermMap();
                                    values.add(clsVal);
        label_5:
        while (true) {
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case COMMA:
                ;
                break;
            default:
                jj_la1[18] = jj_gen;
                break label_5;
            }
            jj_consume_token(COMMA);
            clsVal = classTermMap();
                          values.add(clsVal);
        }
                {if (true) return values;}
        throw new Error("Missing return statement in function");
    }

    final public List<TermMap> classTermMapSingle() throws ParseException {
        List<TermMap> values = new ArrayList<TermMap>();
        TermMap clsVal;
        clsVal = classTermMap();
                           values.add(clsVal);
                {if (true) return values;}
        throw new Error("Missing return statement in function");
    }

    /**
     * A prefixed name or <...> gives an IRI entry, and a value kind followed by a quoted string
     * keeps the kind's token text as its type. TEMPLATE accepts a named template with optional
     * keys, or an inline quoted body.
     */
    final public TermMap classTermMap() throws ParseException {
        Token predToken = null;
        Token iri = null;
        List<QuotedString> keyList = new ArrayList<QuotedString>();
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case PNAME_LN:
            predToken = jj_consume_token(PNAME_LN);
                    {if (true) return new TermMap("IRI", predToken.image);}
            break;
        case VALUE_KIND:
            predToken = jj_consume_token(VALUE_KIND);
            iri = jj_consume_token(ENQUOTED_STRING);
                {if (true) return new TermMap(predToken.image, iri.image);}
            break;
        case IRIREF:
            predToken = jj_consume_token(IRIREF);
                {if (true) return new TermMap("IRI", predToken.image);}
            break;
        case TEMPLATE:
            jj_consume_token(TEMPLATE);
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case NAME:
                predToken = jj_consume_token(NAME);
                switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
                case LPAREN:
                    jj_consume_token(LPAREN);
                    keyList = ENQUOTED_STRING_LIST();
                    jj_consume_token(RPAREN);
                    break;
                default:
                    jj_la1[19] = jj_gen;
                }
                String templateExpr = predToken.image;
                if (!keyList.isEmpty()) {
                    templateExpr = templateExpr + "(" + QuotedStringUtils.joinQuoted(keyList, ",") + ")";
                }
                {if (true) return new TermMap("TEMPLATE", templateExpr);}
                break;
            case ENQUOTED_STRING:
                predToken = jj_consume_token(ENQUOTED_STRING);
                {if (true) return new TermMap("TEMPLATE", predToken.image);}
                break;
            default:
                jj_la1[20] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
            }
            break;
        default:
            jj_la1[21] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        throw new Error("Missing return statement in function");
    }

    final public void subjectGraphMaps() throws ParseException {
        List<GraphMap> graphMaps = new ArrayList<GraphMap>();
        jj_consume_token(GRAPH);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case TEMPLATE:
        case KEY:
        case VALUE_KIND:
        case PNAME_LN:
        case IRIREF:
            graphMaps = graphMapSingle();
            getCurrentRmap().subjectGraphMaps = graphMaps;
            break;
        case LBRACKET:
            jj_consume_token(LBRACKET);
            graphMaps = graphMapList();
            jj_consume_token(RBRACKET);
            getCurrentRmap().subjectGraphMaps = graphMaps;
            break;
        default:
            jj_la1[22] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
    }

    final public void lmapGraphMaps() throws ParseException {
        List<GraphMap> graphMaps = new ArrayList<GraphMap>();
        jj_consume_token(GRAPH);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case TEMPLATE:
        case KEY:
        case VALUE_KIND:
        case PNAME_LN:
        case IRIREF:
            graphMaps = graphMapSingle();
            getCurrentLmap().graphMaps = graphMaps;
            break;
        case LBRACKET:
            jj_consume_token(LBRACKET);
            graphMaps = graphMapList();
            jj_consume_token(RBRACKET);
            getCurrentLmap().graphMaps = graphMaps;
            break;
        default:
            jj_la1[23] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
    }

    final public List<GraphMap> graphMapList() throws ParseException {
        List<GraphMap> values = new ArrayList<GraphMap>();
        GraphMap graphMapResult;
        graphMapResult = graphMap();
                                     values.add(graphMapResult);
        label_6:
        while (true) {
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case COMMA:
                ;
                break;
            default:
                jj_la1[24] = jj_gen;
                break label_6;
            }
            jj_consume_token(COMMA);
            graphMapResult = graphMap();
                         values.add(graphMapResult);
        }
                {if (true) return values;}
        throw new Error("Missing return statement in function");
    }

    final public List<GraphMap> graphMapSingle() throws ParseException {
        List<GraphMap> values = new ArrayList<GraphMap>();
        GraphMap graphMapResult;
        graphMapResult = graphMap();
                           values.add(graphMapResult);
                {if (true) return values;}
        throw new Error("Missing return statement in function");
    }

    final public GraphMap graphMap() throws ParseException {
        Token predToken = null;
        Token iri = null;
        List<QuotedString> keyList = new ArrayList<QuotedString>();
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case PNAME_LN:
            predToken = jj_consume_token(PNAME_LN);
                {if (true) return new GraphMap("IRI", predToken.image);}
            break;
        case VALUE_KIND:
            predToken = jj_consume_token(VALUE_KIND);
            iri = jj_consume_token(ENQUOTED_STRING);
                {if (true) return new GraphMap(predToken.image,iri.image);}
            break;
        case IRIREF:
            predToken = jj_consume_token(IRIREF);
                {if (true) return new GraphMap("IRI", predToken.image);}
            break;
        case TEMPLATE:
            jj_consume_token(TEMPLATE);
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case NAME:
                predToken = jj_consume_token(NAME);
                switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
                case LPAREN:
                    jj_consume_token(LPAREN);
                    keyList = ENQUOTED_STRING_LIST();
                    jj_consume_token(RPAREN);
                    break;
                default:
                    jj_la1[25] = jj_gen;
                }
                String templateExpr = predToken.image;
                if (!keyList.isEmpty()) {
                    templateExpr = templateExpr + "(" + QuotedStringUtils.joinQuoted(keyList, ",") + ")";
                }
                {if (true) return new GraphMap("TEMPLATE", templateExpr);}
                break;
            case ENQUOTED_STRING:
                predToken = jj_consume_token(ENQUOTED_STRING);
                {if (true) return new GraphMap("TEMPLATE", predToken.image);}
                break;
            default:
                jj_la1[26] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
            }
            break;
        // KEY(...) REFERENCES name gives a REFERENCE entry with an empty value. Generators look up
        // the named RMAP's IRI only at output time, so that RMAP may be declared later in the
        // document.
        case KEY:
            jj_consume_token(KEY);
            jj_consume_token(LPAREN);
            keyList = ENQUOTED_STRING_LIST();
            jj_consume_token(RPAREN);
            jj_consume_token(REFERENCES);
            predToken = jj_consume_token(NAME);
                {if (true) return new GraphMap("REFERENCE", "", keyList, predToken.image);}
            break;
        default:
            jj_la1[27] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        throw new Error("Missing return statement in function");
    }

    final public void propertiesRmap() throws ParseException {
        jj_consume_token(PROPERTIES);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case PROPERTY:
                label_7:
                while (true) {
                    propertyDefinition();
                    switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
                    case PROPERTY:
                        ;
                        break;
                    default:
                        jj_la1[28] = jj_gen;
                        break label_7;
                    }
                }
                ;
                // This branch needs at least one PROPERTY, so hasProperties true always comes with
                // a non-empty properties list. The generators' punctuation for the last property
                // depends on that.
                getCurrentRmap().hasProperties = true;
            break;
        case NONE:
            jj_consume_token(NONE);
                // NONE marks the RMAP as having no properties, so its subject map or last rdf:type
                // map closes the triples map.
                getCurrentRmap().hasProperties = false;
            break;
        default:
            jj_la1[29] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
    }

    final public void propertyDefinition() throws ParseException {
        List<TermMap> values = new ArrayList<TermMap>();
        List<GraphMap> graphMaps = new ArrayList<GraphMap>();
        Map<String, String> opts = null;
        ObjectTermMap otm = null;
        jj_consume_token(PROPERTY);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case TEMPLATE:
        case VALUE_KIND:
        case PNAME_LN:
        case IRIREF:
            values = termMapSingle();
            break;
        case LBRACKET:
            jj_consume_token(LBRACKET);
            values = termMapList();
            jj_consume_token(RBRACKET);
            break;
        default:
            jj_la1[30] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        // The object is required. Term options and a GRAPH clause may follow it, in that order.
        otm = objectTermMapValue();
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case IRI:
        case LITERAL:
        case LANGUAGE:
        case XSD_DATATYPE:
        case PNAME_LN:
        case IRIREF:
            opts = termOptions();
            break;
        default:
            jj_la1[31] = jj_gen;
        }
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case GRAPH:
            graphMaps = propertyGraphMaps();
            break;
        default:
            jj_la1[32] = jj_gen;
        }
        if (opts != null) {
            // termOptions always sets termType, so get never returns null here. The value is
            // lowercased so that the LITERAL set for a datatype option compares as "literal".
            String termType = opts.get("termType").toLowerCase();
            String dataType = opts.get("dataType");
            otm.termType = termType;
            // A language option carries its tag in the dataType slot, so the tag moves to language
            // and datatype is cleared.
            if (termType.equals("language")) {
                otm.language = dataType;
                otm.datatype = "";
            } else {
                // An xsd datatype option gives termType literal with that datatype. An iri option
                // gives termType iri with empty datatype and language.
                if (termType.equals("literal") && dataType != null) {
                    otm.datatype = dataType;
                    otm.language = "";
                } else {
                    otm.datatype = dataType != null ? dataType : "";
                    otm.language = "";
                }
            }
        } else {
            // Defaults by object type
            if (otm.type.equals("COLUMN")) {
                // Without options, columns default to literal and IRIs to iri. Strings, numbers,
                // templates and references get an empty termType, which the short-form test in
                // generateR2RML treats like literal.
                otm.termType = "literal";
            } else if (otm.type.equals("IRI")) {
                otm.termType = "iri";
            } else {
                otm.termType = "";
            }
            otm.datatype = "";
            otm.language = "";
        }
        // The property goes straight onto the RMAP currently being parsed.
        Property property = new Property(values, otm);
        property.graphMaps = graphMaps;
        getCurrentRmap().properties.add(property);
    }

    final public List<TermMap> termMapIRIList() throws ParseException {
        List<TermMap> values = new ArrayList<TermMap>();
        TermMap tMap;
        tMap = termMapIRI();
                           values.add(tMap);
        label_8:
        while (true) {
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case COMMA:
                ;
                break;
            default:
                jj_la1[33] = jj_gen;
                break label_8;
            }
            jj_consume_token(COMMA);
            tMap = termMapIRI();
                 values.add(tMap);
        }
                {if (true) return values;}
        throw new Error("Missing return statement in function");
    }

    final public List<TermMap> termMapIRISingle() throws ParseException {
        List<TermMap> values = new ArrayList<TermMap>();
        TermMap tMap;
        tMap = termMapIRI();
                      values.add(tMap);
                {if (true) return values;}
        throw new Error("Missing return statement in function");
    }

    final public TermMap termMapIRI() throws ParseException {
        Token predToken = null;
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case PNAME_LN:
            predToken = jj_consume_token(PNAME_LN);
                {if (true) return new TermMap("IRI", predToken.image);}
            break;
        case IRIREF:
            predToken = jj_consume_token(IRIREF);
                {if (true) return new TermMap("IRI", predToken.image);}
            break;
        default:
            jj_la1[34] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        throw new Error("Missing return statement in function");
    }

    final public List<TermMap> termMapList() throws ParseException {
        List<TermMap> values = new ArrayList<TermMap>();
        TermMap tMap;
        tMap = termMap();
                        values.add(tMap);
        label_9:
        while (true) {
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case COMMA:
                ;
                break;
            default:
                jj_la1[35] = jj_gen;
                break label_9;
            }
            jj_consume_token(COMMA);
            tMap = termMap();
              values.add(tMap);
        }
                {if (true) return values;}
        throw new Error("Missing return statement in function");
    }

    final public List<TermMap> termMapSingle() throws ParseException {
        List<TermMap> values = new ArrayList<TermMap>();
        TermMap tMap;
        tMap = termMap();
                   values.add(tMap);
                {if (true) return values;}
        throw new Error("Missing return statement in function");
    }

    final public TermMap termMap() throws ParseException {
        Token predToken = null;
        Token iri = null;
        List<QuotedString> keyList = new ArrayList<QuotedString>();
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case PNAME_LN:
            predToken = jj_consume_token(PNAME_LN);
                {if (true) return new TermMap("IRI", predToken.image);}
            break;
        case VALUE_KIND:
            predToken = jj_consume_token(VALUE_KIND);
            iri = jj_consume_token(ENQUOTED_STRING);
                {if (true) return new TermMap(predToken.image, iri.image);}
            break;
        case IRIREF:
            predToken = jj_consume_token(IRIREF);
                {if (true) return new TermMap("IRI", predToken.image);}
            break;
        case TEMPLATE:
            jj_consume_token(TEMPLATE);
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case NAME:
                predToken = jj_consume_token(NAME);
                switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
                case LPAREN:
                    jj_consume_token(LPAREN);
                    keyList = ENQUOTED_STRING_LIST();
                    jj_consume_token(RPAREN);
                    break;
                default:
                    jj_la1[36] = jj_gen;
                }
                String templateExpr = predToken.image;
                if (!keyList.isEmpty()) {
                    templateExpr = templateExpr + "(" + QuotedStringUtils.joinQuoted(keyList, ",") + ")";
                }
                {if (true) return new TermMap("TEMPLATE", templateExpr);}
                break;
            case ENQUOTED_STRING:
                predToken = jj_consume_token(ENQUOTED_STRING);
                {if (true) return new TermMap("TEMPLATE", predToken.image);}
                break;
            default:
                jj_la1[37] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
            }
            break;
        default:
            jj_la1[38] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        throw new Error("Missing return statement in function");
    }

    /**
     * The first token picks the object kind: a prefixed name or <...> gives IRI, a quoted string
     * STRING, a number NUMBER, and a value kind keeps its own token text. TEMPLATE works as in
     * termMap, and KEY(...) REFERENCES gives a REFERENCE with refKeys and refRmap set.
     * propertyDefinition fills in termType, datatype and language afterwards.
     */
    final public ObjectTermMap objectTermMapValue() throws ParseException {
        Token iri = null;
        Token predToken = null;
        List<QuotedString> keyList = new ArrayList<QuotedString>();
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case PNAME_LN:
            predToken = jj_consume_token(PNAME_LN);
                {if (true) return new ObjectTermMap("IRI", predToken.image, "", "", "");}
            break;
        case VALUE_KIND:
            predToken = jj_consume_token(VALUE_KIND);
            iri = jj_consume_token(ENQUOTED_STRING);
                {if (true) return new ObjectTermMap(predToken.image, iri.image, "", "", "");}
            break;
        case IRIREF:
            predToken = jj_consume_token(IRIREF);
                {if (true) return new ObjectTermMap("IRI", predToken.image, "", "", "");}
            break;
        case ENQUOTED_STRING:
            predToken = jj_consume_token(ENQUOTED_STRING);
                {if (true) return new ObjectTermMap("STRING", predToken.image, "", "", "");}
            break;
        case NUMBER:
            predToken = jj_consume_token(NUMBER);
                {if (true) return new ObjectTermMap("NUMBER", predToken.image, "", "", "");}
            break;
        case TEMPLATE:
            jj_consume_token(TEMPLATE);
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case NAME:
                predToken = jj_consume_token(NAME);
                switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
                case LPAREN:
                    jj_consume_token(LPAREN);
                    keyList = ENQUOTED_STRING_LIST();
                    jj_consume_token(RPAREN);
                    break;
                default:
                    jj_la1[39] = jj_gen;
                }
                String templateExpr = predToken.image;
                if (!keyList.isEmpty()) {
                    templateExpr = templateExpr + "(" + QuotedStringUtils.joinQuoted(keyList, ",") + ")";
                }
                {if (true) return new ObjectTermMap("TEMPLATE", templateExpr, "", "", "");}
                break;
            case ENQUOTED_STRING:
                predToken = jj_consume_token(ENQUOTED_STRING);
                {if (true) return new ObjectTermMap("TEMPLATE", predToken.image, "", "", "");}
                break;
            default:
                jj_la1[40] = jj_gen;
                jj_consume_token(-1);
                throw new ParseException();
            }
            break;
        case KEY:
            jj_consume_token(KEY);
            jj_consume_token(LPAREN);
            keyList = ENQUOTED_STRING_LIST();
            jj_consume_token(RPAREN);
            jj_consume_token(REFERENCES);
            predToken = jj_consume_token(NAME);
                ObjectTermMap om = new ObjectTermMap("REFERENCE", "", "", "", "");
                om.refKeys = keyList;
                om.refRmap = predToken.image;
                {if (true) return om;}
            break;
        default:
            jj_la1[41] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        throw new Error("Missing return statement in function");
    }

    final public Token propertyValue() throws ParseException {
        Token iriPredValue = null;
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case NUMBER:
            iriPredValue = jj_consume_token(NUMBER);
                {if (true) return iriPredValue;}
            break;
        case ENQUOTED_STRING:
            iriPredValue = jj_consume_token(ENQUOTED_STRING);
                {if (true) return iriPredValue;}
            break;
        case IRIREF:
            iriPredValue = jj_consume_token(IRIREF);
                {if (true) return iriPredValue;}
            break;
        default:
            jj_la1[42] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        throw new Error("Missing return statement in function");
    }

    /**
     * Maps the option token to a termType and dataType pair. IRI or LITERAL keep their token text
     * with no datatype. LANGUAGE takes the tag without its first character. An XSD datatype,
     * prefixed name or <...> means a literal of that datatype.
     */
    final public Map<String, String> termOptions() throws ParseException {
        Token optionToken = null;
        Token langTagToken = null;
        Map<String, String> opts = new HashMap<String, String>();
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case IRI:
            optionToken = jj_consume_token(IRI);
                opts.put("termType", optionToken.image);
                opts.put("dataType", null);
                {if (true) return opts;}
            break;
        case LITERAL:
            optionToken = jj_consume_token(LITERAL);
                opts.put("termType", optionToken.image);
                opts.put("dataType", null);
                {if (true) return opts;}
            break;
        case LANGUAGE:
            optionToken = jj_consume_token(LANGUAGE);
            langTagToken = jj_consume_token(LANGTAG);
                opts.put("termType", optionToken.image);
                // The tag's first character is cut off before storing, and the rest is later
                // written after '@' or as rr:language.
                opts.put("dataType", langTagToken.image.substring(1)); {if (true) return opts;}
            break;
        case XSD_DATATYPE:
            optionToken = jj_consume_token(XSD_DATATYPE);
                opts.put("termType", "LITERAL");
                opts.put("dataType", optionToken.image);
                {if (true) return opts;}
            break;
        case PNAME_LN:
            optionToken = jj_consume_token(PNAME_LN);
                opts.put("termType", "LITERAL");
                opts.put("dataType", optionToken.image);
                {if (true) return opts;}
            break;
        case IRIREF:
            optionToken = jj_consume_token(IRIREF);
                opts.put("termType", "LITERAL");
                opts.put("dataType", optionToken.image);
                {if (true) return opts;}
            break;
        default:
            jj_la1[43] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        throw new Error("Missing return statement in function");
    }

    final public List<GraphMap> propertyGraphMaps() throws ParseException {
        List<GraphMap> graphMaps = new ArrayList<GraphMap>();
        jj_consume_token(GRAPH);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case TEMPLATE:
        case KEY:
        case VALUE_KIND:
        case PNAME_LN:
        case IRIREF:
            graphMaps = graphMapSingle();
            break;
        case LBRACKET:
            jj_consume_token(LBRACKET);
            graphMaps = graphMapList();
            jj_consume_token(RBRACKET);
            break;
        default:
            jj_la1[44] = jj_gen;
            jj_consume_token(-1);
            throw new ParseException();
        }
        {if (true) return graphMaps;}
        throw new Error("Missing return statement in function");
    }

    final public void sourceLmap() throws ParseException {
        List<QuotedString> sourceKeys = new ArrayList<QuotedString>();
        Token rmapName;
        jj_consume_token(SOURCE);
        jj_consume_token(KEY);
        jj_consume_token(LPAREN);
        sourceKeys = ENQUOTED_STRING_LIST();
        jj_consume_token(RPAREN);
        jj_consume_token(REFERENCES);
        rmapName = jj_consume_token(NAME);
        // The optional second KEY(...) names the source RMAP columns to join on. Without it, the
        // generators fall back to that RMAP's KEY.
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case KEY:
            keyRefSource();
            break;
        default:
            jj_la1[45] = jj_gen;
        }
                    // keyRefSource has already stored its list on the LMAP. These assignments
                    // finish the clause once all of it has parsed.
                    getCurrentLmap().sourceKeys = sourceKeys;
                    getCurrentLmap().sourceRmap = rmapName.image;
    }

    final public void targetLmap() throws ParseException {
        List<QuotedString> targetKeys = new ArrayList<QuotedString>();
        Token rmapName;
        jj_consume_token(TARGET);
        jj_consume_token(KEY);
        jj_consume_token(LPAREN);
        targetKeys = ENQUOTED_STRING_LIST();
        jj_consume_token(RPAREN);
        jj_consume_token(REFERENCES);
        rmapName = jj_consume_token(NAME);
        switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
        case KEY:
            keyRefTarget();
            break;
        default:
            jj_la1[46] = jj_gen;
        }
                    getCurrentLmap().targetKeys = targetKeys;
                    getCurrentLmap().targetRmap = rmapName.image;
    }

    final public void keyRefSource() throws ParseException {
        List<QuotedString> sourceRmapKeys = new ArrayList<QuotedString>();
        jj_consume_token(KEY);
        jj_consume_token(LPAREN);
        sourceRmapKeys = ENQUOTED_STRING_LIST();
        jj_consume_token(RPAREN);
                    getCurrentLmap().sourceRmapKeys = sourceRmapKeys;
    }

    final public void keyRefTarget() throws ParseException {
        List<QuotedString> targetRmapKeys = new ArrayList<QuotedString>();
        jj_consume_token(KEY);
        jj_consume_token(LPAREN);
        targetRmapKeys = ENQUOTED_STRING_LIST();
        jj_consume_token(RPAREN);
                    getCurrentLmap().targetRmapKeys = targetRmapKeys;
    }

    /**
     * One or more quoted strings separated by commas, each wrapped in a QuotedString. An empty
     * KEY() is a ParseException.
     */
    final public List<QuotedString> ENQUOTED_STRING_LIST() throws ParseException {
        Token k1 = null;
        List<QuotedString> values = new ArrayList<QuotedString>();
        k1 = jj_consume_token(ENQUOTED_STRING);
            values.add(new QuotedString(k1.image));
        label_10:
        while (true) {
            switch ((jj_ntk==-1)?jj_ntk_f():jj_ntk) {
            case COMMA:
                ;
                break;
            default:
                jj_la1[47] = jj_gen;
                break label_10;
            }
            jj_consume_token(COMMA);
            k1 = jj_consume_token(ENQUOTED_STRING);
                    values.add(new QuotedString(k1.image));
        }
        {if (true) return values;}
        throw new Error("Missing return statement in function");
    }

  /**
   * For each choice point, the jj_gen value at which its default branch was last taken, or -1
   * after a reset. generateParseException treats an entry equal to the current jj_gen as tried at
   * the failing position.
   */
  private final int[] jj_la1 = new int[48];
  /**
   * Static bitmasks, one per choice point. Bit j in jj_la1_0 marks token kind j, and bit j in
   * jj_la1_1 marks kind 32+j, as a valid start for that point.
   */
  private static int[] jj_la1_0;
  private static int[] jj_la1_1;
  static {
      jj_la1_init_0();
      jj_la1_init_1();
   }
   private static void jj_la1_init_0() {
      jj_la1_0 = new int[] {0x1000,0x0,0x0,0x4000,0x10000,0x20000,0x800000,0x1000000,0x2000000,0x100000,0x1000000,0x0,0x0,0x8000,0x0,0x0,0x8000,0x8000,0x0,0x0,0x0,0x8000,0x108000,0x108000,0x0,0x0,0x0,0x108000,0x4000000,0x24000000,0x8000,0xc0200000,0x1000000,0x0,0x0,0x0,0x0,0x0,0x8000,0x0,0x0,0x108000,0x0,0xc0200000,0x108000,0x100000,0x100000,0x0,};
   }
   private static void jj_la1_init_1() {
      jj_la1_1 = new int[] {0x0,0x20000,0x1c0000,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x80,0x10,0x8000,0x10,0x9000,0x14004,0x14404,0x40,0x10,0x9000,0x14004,0x14404,0x14404,0x40,0x10,0x9000,0x14004,0x0,0x0,0x14404,0x14002,0x0,0x40,0x14000,0x40,0x10,0x9000,0x14004,0x10,0x9000,0x1c00c,0x18008,0x14002,0x14404,0x0,0x0,0x40,};
   }

  /** Constructor with InputStream. */
  public RdfDdlParser(java.io.InputStream stream) {
     this(stream, null);
  }
  /** Constructor with InputStream and supplied encoding */
  public RdfDdlParser(java.io.InputStream stream, String encoding) {
    // An unknown encoding name raises UnsupportedEncodingException, which is rethrown as an
    // unchecked RuntimeException.
    try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source = new RdfDdlParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // All 48 marks start at -1, which never equals jj_gen, so no choice point counts as tried
    // before parsing begins.
    for (int i = 0; i < 48; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(java.io.InputStream stream) {
     ReInit(stream, null);
  }
  /** Reinitialise. */
  public void ReInit(java.io.InputStream stream, String encoding) {
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(java.io.UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 48; i++) jj_la1[i] = -1;
  }

  /** Constructor. */
  public RdfDdlParser(java.io.Reader stream) {
    jj_input_stream = new SimpleCharStream(stream, 1, 1);
    token_source = new RdfDdlParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 48; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(java.io.Reader stream) {
    // The stream or the token manager can be missing when the parser was built from a token
    // manager alone. Whichever exists is reused and re-pointed at the new reader.
    if (jj_input_stream == null) {
       jj_input_stream = new SimpleCharStream(stream, 1, 1);
    } else {
       jj_input_stream.ReInit(stream, 1, 1);
    }
    if (token_source == null) {
 token_source = new RdfDdlParserTokenManager(jj_input_stream);
    }

    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 48; i++) jj_la1[i] = -1;
  }

  /** Constructor with generated Token Manager. */
  public RdfDdlParser(RdfDdlParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 48; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(RdfDdlParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 48; i++) jj_la1[i] = -1;
  }

  /**
   * On success it advances and increments jj_gen. On a kind mismatch it restores the previous
   * token, records the wanted kind in jj_kind and throws.
   */
  private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    // Lookahead may have fetched this token already. Otherwise it is read now and linked, so later
    // lookahead sees the same token.
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    // Restoring the old token leaves the position at the failing point for the exception's report.
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /** Get the next Token. */
  final public Token getNextToken() {
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /** Get the specific Token. */
  final public Token getToken(int index) {
    // Walks index tokens ahead without consuming them, fetching and linking as needed. Index 0 is
    // the current token.
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  private int jj_ntk_f() {
    // Caches the next token's kind in jj_ntk, so repeated switch tests at one position do not
    // fetch again.
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private java.util.List<int[]> jj_expentries = new java.util.ArrayList<int[]>();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /** Generate ParseException. */
  public ParseException generateParseException() {
    // The expected set is the kind that consume was waiting for, plus every kind allowed at choice
    // points whose default branch was taken at this same jj_gen, meaning no token has been
    // consumed since.
    jj_expentries.clear();
    // One flag per token kind, 54 in all. Each kind that is set becomes a single-token expected
    // sequence.
    boolean[] la1tokens = new boolean[54];
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 48; i++) {
      // Only choice points stamped with the current jj_gen count. Those passed before the last
      // consumed token no longer apply.
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
          if ((jj_la1_1[i] & (1<<j)) != 0) {
            la1tokens[32+j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 54; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.add(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = jj_expentries.get(i);
    }
    // tokenImage supplies the printable token names used in the message.
    return new ParseException(token, exptokseq, tokenImage);
  }

  private boolean trace_enabled;

  /** Trace enabled. */
  final public boolean trace_enabled() {
    return trace_enabled;
  }

  /** Enable tracing. */
  final public void enable_tracing() {
  }

  /** Disable tracing. */
  final public void disable_tracing() {
  }

}
