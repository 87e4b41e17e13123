/*
 * Turns a JSON schema stream into a map from AdSpec to the request and render settings for that ad
 * type. The text is read whole, tagged <strippedN> blocks are cut out and kept as params, and the
 * rest is parsed as JSON. Each numeric top-level key maps to an AdSpec through adSpecForCode. Its
 * object, possibly followed through one redirect, is parsed by its request-engine value into a
 * solicit, JS or oauth entry holding request templates and a params map. The helpers also get the
 * full schema object, so a request body can point at another object in it.
 */
package welrenex;

import com.welrenex.android.configuration.AdSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdSchemaParser {

    private static final Logger log = LoggerFactory.getLogger(AdSchemaParser.class);


    /**
     * The stopwatch logs only trace timing and don't change the result. Keys that are not numbers
     * or not known codes, and objects with an unknown request engine, are left out rather than
     * failing the parse.
     */
    public Map<AdSpec, SchemaEntry> parse(InputStream schemaStream) {
        Stopwatch2 stopwatch2 = new Stopwatch2();
        stopwatch2.start();
        Set<Map.Entry<AdSpec, SchemaEntry>> toReturn = new HashSet<>();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String jstring;
        log.debug("SchemaParser.parse 1: " + stopwatch2.elapsed());
        // The stream is closed even if copying fails; any IOException while reading or decoding
        // UTF-8 gives an empty map.
        try {
            try {
                StreamUtils.copy(schemaStream, baos);
            log.debug("SchemaParser.parse 2: " + stopwatch2.elapsed());
            }
            finally {
                schemaStream.close();
            }
            jstring = new String(baos.toByteArray(), "UTF-8");
            log.debug("SchemaParser.parse 3: " + stopwatch2.elapsed());
        } catch (IOException e) {
            log.error("failed to parse");
            return new SpecEntryMap(new HashSet<Map.Entry<AdSpec, SchemaEntry>>());
        }
        log.debug("SchemaParser.parse 4: " + stopwatch2.elapsed());
        log.info("Full schema " + jstring);
        // cut <strippedN> blocks out of the schema before it is parsed as JSON
        Map<String, String> stripedStrings = new HashMap<>();
        // Indices 0 to 49 are each tried in turn, with a lazy match that spans line breaks. For
        // "a<stripped3>x</stripped3>b", index 3 leaves "ab" and stores "x" under strip3. A block
        // numbered above 49 stays in the text.
        for (int i = 0; i < 50; i++) {
            log.debug("SchemaParser.parse 5: " + stopwatch2.elapsed());
            // Compiled inside the loop because the index is part of the pattern.
            Pattern p2 = Pattern.compile("<stripped" + i + ">[\\s\\S]*?<\\/stripped" + i + ">");
            log.debug("SchemaParser.parse 6: " + stopwatch2.elapsed());
            Matcher m = p2.matcher(jstring);
            if (m.find()) {
                log.debug("SchemaParser.parse 7: " + stopwatch2.elapsed());
                String region = jstring.substring(m.start(), m.end());
                // replace drops every copy of the matched text, but a later block with the same
                // index and different contents is left in place.
                jstring = jstring.replace(region, "");
                region = region.replace("<stripped" + i + ">", "").replace("</stripped" + i + ">", "");
                log.info("stripped" + i + ":" + region);
                stripedStrings.put("strip" + i, region);
                log.debug("SchemaParser.parse 8: " + stopwatch2.elapsed());
            }
        }
        log.debug("SchemaParser.parse 9: " + stopwatch2.elapsed());
        // The JSON is parsed only after stripping, so the blocks need not be valid JSON
        // themselves.
        JsonObject schemaOb = new JsonObject(new JsonTokener(jstring));
        List<AdSpec> adTypes = new ArrayList<>();
        adTypes.add(AdSpec.VIDEO);
        adTypes.add(AdSpec.RICH_MEDIA_GENERIC);
        adTypes.add(AdSpec.STATIC_MED_RECT);
        adTypes.add(AdSpec.RICH_MEDIA_BANNER);
        adTypes.add(AdSpec.RICH_MEDIA_MED_RECT);
        adTypes.add(AdSpec.STATIC_BANNER);
        adTypes.add(AdSpec.STATIC_INTERSTITIAL);
        adTypes.add(AdSpec.RICH_MEDIA_INTERSTITIAL);
        adTypes.add(AdSpec.STATIC_INTERSTITIAL_LANDSCAPE);
        adTypes.add(AdSpec.RICH_MEDIA_INTERSTITIAL_LANDSCAPE);
        adTypes.add(AdSpec.TABLET_STATIC_INTERSTITIAL_LANDSCAPE);
        adTypes.add(AdSpec.TABLET_STATIC_INTERSTITIAL);
        adTypes.add(AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL);
        adTypes.add(AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE);
        adTypes.add(AdSpec.STATIC_LEADERBOARD);
        adTypes.add(AdSpec.STATIC_SKYSCRAPER);
        adTypes.add(AdSpec.RICH_MEDIA_LEADERBOARD);
        adTypes.add(AdSpec.RICH_MEDIA_SKYSCRAPER);
        adTypes.add(AdSpec.VIDEO_TABLET);
        adTypes.add(AdSpec.DATA_PUSH);
        log.debug("SchemaParser.parse 10: " + stopwatch2.elapsed());
        // A key like "7" maps to RICH_MEDIA_BANNER; a non-numeric key is logged and skipped, and a
        // number with no AdSpec is skipped silently.
        for (String adTypeString : schemaOb.keys()) {
            int adType;
            try {
                adType = Integer.parseInt(adTypeString);
            } catch (NumberFormatException e) {
                log.error("ERROR", e);
                continue;
            }
            AdSpec adTypeEnum = adSpecForCode(adType);
            if (adTypeEnum == null) {
                continue;
            }
            log.debug("SchemaParser.parse 11: " + stopwatch2.elapsed());
            log.debug("SchemaParser.parse 12: " + stopwatch2.elapsed());
            log.debug("SchemaParser.parse 13: " + stopwatch2.elapsed());
            log.debug("SchemaParser.parse 14: " + stopwatch2.elapsed());
            log.debug("SchemaParser.parse 15: " + stopwatch2.elapsed());
            JsonObject adTypeObject = schemaOb.getObject(adTypeString);
            log.debug("SchemaParser.parse 16: " + stopwatch2.elapsed());

            // A redirect replaces the object with the top-level object it names, for one hop only:
            // the target's own redirect key is not followed, and its request engine is the one
            // used.
            if (adTypeObject.has("redirect")) {
                String toReplace = adTypeObject.getString("redirect");
                adTypeObject = schemaOb.getObject(toReplace);
                log.debug("SchemaParser.parse 17: " + stopwatch2.elapsed());
            }
            EngineConfig scheme = null;
            log.debug("SchemaParser.parse 18: " + stopwatch2.elapsed());
            log.debug("AdTypeObject " + adTypeObject);
            int requestEngine = adTypeObject.getInt("request-engine");
            log.debug("SchemaParser.parse 19: " + stopwatch2.elapsed());
            // Engines 1 and 4 both use the solicit parser, 2 the oauth parser and 3 the JS parser;
            // any other value leaves scheme null, so no entry is added.
            switch (requestEngine) {
                case 1: {
                    log.debug("derpderp SOLICIT_REQUEST_ENGINE ");
                    scheme = parseSolicitSchema(adTypeObject, stripedStrings);
                    break;
                }
                case 2:
                    log.debug("derpderp OAUTH_SOLICIT_REQUEST_ENGINE ");
                    scheme = parseOauthSchema(adTypeObject,stripedStrings);
                    break;
                case 3:
                    log.debug("derpderp JS_SOLICIT_REQUEST_ENGINE ");
                    scheme = parseJsSchema(adTypeObject, stripedStrings);
                    break;
                case 4:
                    log.debug("derpderp REDIRECT_SOLICIT_REQUEST_ENGINE ");
                    scheme = parseSolicitSchema(adTypeObject, stripedStrings);
                    break;
                default:
                    break;
            }
            log.debug("SchemaParser.parse 20: " + stopwatch2.elapsed());
            if (scheme != null) {
                Map.Entry<AdSpec, SchemaEntry> entry = new AbstractMap.SimpleEntry<AdSpec, SchemaEntry>(adTypeEnum, scheme);
                toReturn.add(entry);
            }
        }
        log.debug("SchemaParser.parse 21: " + stopwatch2.elapsed());
        log.debug("DERPDERPDERP RETURN PARSED SCHEMAS");
        return new SpecEntryMap(toReturn);
    }

    /**
     * The response expressions are kept in the params, as expressions of the
     * POST_REQUEST_IDENTIFIERS program (see SchemaDefinition.addToProgram).
     */
    private EngineConfig parseJsSchema(JsonObject schemaOb,Map<String, String> stripedStringsIn) {
        int requestEngine = schemaOb.getInt("request-engine");
        int renderEngine = schemaOb.getInt("render-engine");
        JsonObject firstRequestOb = schemaOb.getObject("request");
        RequestTemplate firstRequest = parseRequest(firstRequestOb,schemaOb);
        JsonObject parsingExpressionsOb = schemaOb.getObject("response");
        // A per-entry copy, so the expressions this entry adds stay out of the shared
        // stripped-block map.
        Map<String, String> params = new HashMap<>(stripedStringsIn);
        SchemaRegistry parseExpressions = parseExpressions(parsingExpressionsOb, params, firstRequest);
        log.debug("DERPDERPDERP PARSEJSREDIRECTSCHEMA");
        return new EngineConfig(requestEngine, renderEngine, firstRequest,params);
    }

    /**
     * Reads the request template only; no response expressions are parsed, and the shared
     * stripped-block map is passed as is rather than copied.
     */
    private EngineConfig parseSolicitSchema(JsonObject schemaOb,Map<String, String> stripedStringsIn) {
        int requestEngine = schemaOb.getInt("request-engine");
        int renderEngine = schemaOb.getInt("render-engine");
        JsonObject firstRequestOb = schemaOb.getObject("request");
        RequestTemplate firstRequest = parseRequest(firstRequestOb,schemaOb);
        return new EngineConfig(requestEngine, renderEngine, firstRequest,stripedStringsIn);
    }

    /**
     * Both expression blocks are kept in the params, as for the JS schema, next to the two
     * request templates.
     */
    private TemplatedSchemaEntry parseOauthSchema(JsonObject schemaOb,Map<String, String> stripedStringsIn) {
        int requestEngine = schemaOb.getInt("request-engine");
        int renderEngine = schemaOb.getInt("render-engine");
        JsonObject firstRequestOb = schemaOb.getObject("request");
        RequestTemplate firstRequest = parseRequest(firstRequestOb,schemaOb);
        JsonObject parsingExpressionsOb = schemaOb.getObject("response");
        Map<String, String> params = new HashMap<>(stripedStringsIn);
        // Both expression blocks are registered against the first request's params.
        parseExpressions(parsingExpressionsOb, params, firstRequest);
        JsonObject oauthRequestSchemaOb = schemaOb.getObject("oauth-request");
        RequestTemplate oauthRequestScheme = parseRequest(oauthRequestSchemaOb,schemaOb);
        JsonObject oauthParseExpressionsOb = schemaOb.getObject("oauth-response");
        parseExpressions(oauthParseExpressionsOb, params, firstRequest);
        return new TemplatedSchemaEntry(requestEngine, renderEngine, firstRequest, oauthRequestScheme,params);
    }

    /**
     * Builds a RequestTemplate from an object's url, body, method, headers and optional
     * properties; fullSchemaForTemplates is read only to resolve a JSON: body.
     */
    private RequestTemplate parseRequest(JsonObject schemaOb,JsonObject fullSchemaForTemplates) {
        String url = schemaOb.getString("url");
        String body = schemaOb.getString("body");
        Map<String, String> properties = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        String type = schemaOb.getString("method");
        // a "JSON:" body names another object of the schema to send as the body
        if (body.startsWith("JSON:")) {
            // For example, a body of "JSON:videoBody" is replaced by the serialized top-level
            // object named videoBody.
            JsonObject bodyOb = fullSchemaForTemplates.getObject(body.substring("JSON:".length(), body.length()));
            log.debug("bodyOb: " + bodyOb.toString());
            body = bodyOb.toString();
        }
        // headers must be present while properties may be absent; each item of either is a [name,
        // value] array, and a repeated name keeps its last value.
        JsonArray headersOb = schemaOb.getArray("headers");
        for (int i = 0; i < headersOb.length(); i++) {
            JsonArray headerOb = headersOb.getArray(i);
            headers.put(headerOb.getString(0),headerOb.getString(1));
        }
        if (schemaOb.has("properties")) {
            JsonArray propertiesOb = schemaOb.getArray("properties");
            for (int i = 0; i < propertiesOb.length(); i++) {
                JsonArray property = propertiesOb.getArray(i);
                    properties.put(property.getString(0), property.getString(1));
            }
        }
        RequestTemplate formattedRequest = new RequestTemplate(url,body,type, properties, headers);
        return formattedRequest;
    }

    /**
     * Reads the expressions array into ExpressionEntry objects keyed by key. Each one is also
     * passed to SchemaDefinition.addToProgram, with params and the request's params, so it is
     * recorded there too.
     */
    private SchemaRegistry parseExpressions(JsonObject parsingExpObj, Map<String, String> params, RequestTemplate request) {
        Map<String, SchemaDefinition> toReturn = new HashMap<>();
        JsonArray expressions = parsingExpObj.getArray("expressions");
        for (int i = 0; i < expressions.length(); i++) {
            JsonObject expObj = expressions.getObject(i);
            String default1 = expObj.getString("default");
            String key = expObj.getString("key");
            String expression = expObj.getString("expression");
            String expressionStart;
            // expressionStart, expressionTrueValue and expressionEnd default to empty strings, and
            // the two offsets to 0.
            if (expObj.has("expressionStart")) {
                expressionStart = expObj.getString("expressionStart");
            } else {
                expressionStart = "";
            }
            String expressionTrueValue;
            if (expObj.has("expressionTrueValue")) {
                expressionTrueValue = expObj.getString("expressionTrueValue");
            } else {
                expressionTrueValue = "";
            }
            String expressionEnd;
            if (expObj.has("expressionEnd")) {
                expressionEnd = expObj.getString("expressionEnd");
            } else {
                expressionEnd = "";
            }

            int endOffset;
            if (expObj.has("endOffset")) {
                endOffset = expObj.getInt("endOffset");
            } else {
                endOffset = 0;
            }

            int startOffset;
            if (expObj.has("startOffset")) {
                startOffset = expObj.getInt("startOffset");
            } else {
                startOffset = 0;
            }
            // ExpressionEntry takes endOffset before startOffset; keep that order if the arguments
            // change.
            ExpressionEntry expressionEntry = new ExpressionEntry(expression, default1, expressionStart, expressionEnd, endOffset, startOffset, expressionTrueValue);
            // A repeated key replaces the earlier entry here, though addToProgram still receives
            // both.
            toReturn.put(key, expressionEntry);
            SchemaDefinition.addToProgram(params, request.getParams(), key, expressionEntry);
        }
        SchemaRegistry parsingExpressions = new SchemaRegistry(toReturn);
        return parsingExpressions;
    }

    /**
     * Maps schema codes 1 to 19 and 900 to AdSpec values; any other code gives null, which parse
     * treats as an unknown type.
     */
    public static AdSpec adSpecForCode(int adType) {
        switch (adType) {
            case 1:
                return AdSpec.VIDEO;
            case 2:
                return AdSpec.RICH_MEDIA_GENERIC;
            case 3:
                return AdSpec.STATIC_INTERSTITIAL;
            case 4:
                return AdSpec.STATIC_MED_RECT;
            case 5:
                return AdSpec.STATIC_BANNER;
            case 6:
                return AdSpec.RICH_MEDIA_MED_RECT;
            case 7:
                return AdSpec.RICH_MEDIA_BANNER;
            case 8:
                return AdSpec.RICH_MEDIA_INTERSTITIAL;
            case 9:
                return AdSpec.STATIC_INTERSTITIAL_LANDSCAPE;
            case 10:
                return AdSpec.RICH_MEDIA_INTERSTITIAL_LANDSCAPE;
            case 11:
                return AdSpec.TABLET_STATIC_INTERSTITIAL_LANDSCAPE;
            case 12:
                return AdSpec.TABLET_STATIC_INTERSTITIAL;
            case 13:
                return AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL;
            case 14:
                return AdSpec.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE;
            case 15:
                return AdSpec.STATIC_LEADERBOARD;
            case 16:
                return AdSpec.STATIC_SKYSCRAPER;
            case 17:
                return AdSpec.RICH_MEDIA_LEADERBOARD;
            case 18:
                return AdSpec.RICH_MEDIA_SKYSCRAPER;
            case 19:
                return AdSpec.VIDEO_TABLET;
            case 900:
                return AdSpec.DATA_PUSH;
            default:
                return null;
        }
    }

    /**
     * Map view over a fixed set of entries. AbstractMap supplies get, containsKey and size by
     * scanning that set, so lookups are linear, and put is unsupported. The set is held, not
     * copied.
     */
    static class SpecEntryMap extends AbstractMap<AdSpec, SchemaEntry> implements Serializable {

        private final Set<Map.Entry<AdSpec, SchemaEntry>> entries;

        public SpecEntryMap(Set<Map.Entry<AdSpec, SchemaEntry>> in) {
            this.entries = in;
        }

        @Override
        public Set<Entry<AdSpec, SchemaEntry>> entrySet() {
            return this.entries;
        }
    }

}
