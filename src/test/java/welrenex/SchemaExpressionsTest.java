package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.welrenex.android.configuration.AdSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A schema read by AdSchemaParser, its request sent by the engine AdEngineFactory picks to a
 * local server, and ExpressionEvaluator computing values from the response: the schema's own
 * POST_REQUEST_IDENTIFIERS expressions and the expressions of its response block.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaExpressionsTest {

    private static final String SEP = "<-!->";

    private HttpServer server;
    private volatile String responseBody = "";
    private ExecutorService executor;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ad", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = responseBody.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        executor = Executors.newSingleThreadExecutor();
    }

    @After
    public void stopServer() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String adUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/ad";
    }

    private static String op(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            sb.append(i == 0 ? "" : SEP).append(fields[i]);
        }
        return sb.toString();
    }

    /** EXTRACT of key from the response with the given pattern, prefix and suffix cut, default. */
    private static String extract(String key, String pattern, String start, String end, String defaultValue) {
        return op("EXTRACT", key, pattern, start, end, "${SOLICIT_RESPONSE}", defaultValue, "", "0", "0");
    }

    /**
     * A schema for ad spec 1: request engine 1 with the given expressions as EXPRESSION:0.. run in
     * that order after the response; expressions after the first 'programLength' are only reached
     * through IF.
     */
    private String solicitSchema(int programLength, String... expressions) throws Exception {
        JSONArray properties = new JSONArray();
        StringBuilder program = new StringBuilder();
        for (int i = 0; i < expressions.length; i++) {
            properties.put(new JSONArray().put("EXPRESSION:" + i).put(expressions[i]));
            if (i < programLength) {
                program.append(i == 0 ? "" : ",").append("EXPRESSION:").append(i);
            }
        }
        properties.put(new JSONArray().put("POST_REQUEST_IDENTIFIERS").put(program.toString()));
        JSONObject entry = new JSONObject().put("request-engine", 1).put("render-engine", 1).put("request", request(properties));
        return new JSONObject().put("1", entry).toString();
    }

    /** A schema for ad spec 1: request engine 3, whose response block holds the given expressions. */
    private String responseBlockSchema(JSONObject... expressions) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject e : expressions) {
            list.put(e);
        }
        JSONObject entry = new JSONObject().put("request-engine", 3).put("render-engine", 1)
                .put("request", request(new JSONArray()))
                .put("response", new JSONObject().put("expressions", list));
        return new JSONObject().put("1", entry).toString();
    }

    private JSONObject request(JSONArray properties) throws Exception {
        return new JSONObject().put("url", adUrl()).put("body", "").put("method", "GET")
                .put("headers", new JSONArray()).put("properties", properties);
    }

    private static SchemaEntry parse(String schema) {
        Map<AdSpec, SchemaEntry> parsed = new AdSchemaParser().parse(new ByteArrayInputStream(schema.getBytes(StandardCharsets.UTF_8)));
        SchemaEntry entry = parsed.get(AdSpec.VIDEO);
        assertNotNull(entry);
        return entry;
    }

    private SolicitEngine engineFor(SchemaEntry entry) {
        return (SolicitEngine) AdEngineFactory.create(null, entry, null, new HashMap<String, String>(), executor);
    }

    /** Parses the schema, sends its request, and returns the values the expressions computed. */
    private Map<String, String> load(String schema, String response) throws Exception {
        responseBody = response;
        EngineConfig config = (EngineConfig) parse(schema);
        SolicitEngine engine = engineFor(config);
        return engine.buildParams(config.getRequest(), engine.getParams());
    }

    // --- the schema's own expressions (POST_REQUEST_IDENTIFIERS) ---

    @Test
    public void extractReadsAJsonPathOfTheResponse() throws Exception {
        Map<String, String> values = load(solicitSchema(1, extract("PRICE", "JSON:ad:price", "", "", "0")),
                "{\"ad\":{\"price\":\"42\"}}");
        assertEquals("42", values.get("PRICE"));
    }

    @Test
    public void extractCutsARegexMatchBetweenItsStartAndEnd() throws Exception {
        Map<String, String> values = load(solicitSchema(1, extract("TEXT", "<ad>.*?</ad>", "<ad>", "</ad>", "none")),
                "<html><ad>hello</ad></html>");
        assertEquals("hello", values.get("TEXT"));
    }

    @Test
    public void extractGivesTheDefaultWhenNothingMatches() throws Exception {
        Map<String, String> values = load(solicitSchema(1, extract("TEXT", "<ad>.*?</ad>", "<ad>", "</ad>", "none")),
                "<html></html>");
        assertEquals("none", values.get("TEXT"));
    }

    @Test
    public void ifRunsTheBranchItsComparisonPicks() throws Exception {
        String schema = solicitSchema(2,
                extract("PRICE", "JSON:price", "", "", "0"),
                op("IF", "${PRICE}>10", "EXPRESSION:2", "EXPRESSION:3"),
                op("ASSIGN", "TIER", "high"),
                op("ASSIGN", "TIER", "low"));
        assertEquals("high", load(schema, "{\"price\":\"42\"}").get("TIER"));
        assertEquals("low", load(schema, "{\"price\":\"7\"}").get("TIER"));
    }

    @Test
    public void ifEqualityComparesLongNumbersExactlyAndEmptyValuesAsText() throws Exception {
        String schema = solicitSchema(2,
                extract("ID", "JSON:id", "", "", "none"),
                op("IF", "${ID}==1700000000001", "EXPRESSION:2", "EXPRESSION:3"),
                op("ASSIGN", "MATCH", "yes"),
                op("ASSIGN", "MATCH", "no"));
        assertEquals("yes", load(schema, "{\"id\":\"1700000000001\"}").get("MATCH"));
        assertEquals("no", load(schema, "{\"id\":\"1700000000000\"}").get("MATCH"));
        assertEquals("no", load(schema, "{\"id\":\"\"}").get("MATCH"));
    }

    @Test
    public void assignFillsTemplatesWithComputedValues() throws Exception {
        Map<String, String> values = load(solicitSchema(2,
                extract("PRICE", "JSON:price", "", "", "0"),
                op("ASSIGN", "CLICK", "https://example.com/click?p=${PRICE}")), "{\"price\":\"42\"}");
        assertEquals("https://example.com/click?p=42", values.get("CLICK"));
    }

    @Test
    public void arithmeticComputesFromTheResponse() throws Exception {
        Map<String, String> values = load(solicitSchema(5,
                extract("PRICE", "JSON:price", "", "", "0"),
                op("ADD", "SUM", "${PRICE}", "8"),
                op("SUBTRACT", "DIFF", "${PRICE}", "2"),
                op("MULTIPLY", "TWICE", "${PRICE}", "2"),
                op("DIVIDE", "QUARTER", "${PRICE}", "4")), "{\"price\":\"42\"}");
        assertEquals("50", values.get("SUM"));
        assertEquals("40", values.get("DIFF"));
        assertEquals("84", values.get("TWICE"));
        assertEquals("10.5", values.get("QUARTER"));
    }

    @Test
    public void encode64AndDecode64RoundTripAResponseValue() throws Exception {
        Map<String, String> values = load(solicitSchema(5,
                extract("TOKEN", "<WHOLE_STRING>", "", "", ""),
                op("ASSIGN", "ENCODED", "${TOKEN}"),
                op("ENCODE_64", "ENCODED"),
                op("ASSIGN", "DECODED", "${ENCODED}"),
                op("DECODE_64", "DECODED")), "token-42");
        assertEquals(java.util.Base64.getEncoder().encodeToString("token-42".getBytes(StandardCharsets.UTF_8)), values.get("ENCODED"));
        assertEquals("token-42", values.get("DECODED"));
    }

    @Test
    public void xorWithTheSameKeyTwiceGivesTheResponseValueBack() throws Exception {
        Map<String, String> values = load(solicitSchema(3,
                extract("TEXT", "<WHOLE_STRING>", "", "", ""),
                op("XOR", "MASKED", "key", "${TEXT}"),
                op("XOR", "PLAIN", "key", "${MASKED}")), "hello");
        assertTrue(!"hello".equals(values.get("MASKED")));
        assertEquals("hello", values.get("PLAIN"));
    }

    // --- the expressions of a schema's response block ---

    @Test
    public void responseBlockExpressionsAreEvaluatedOnTheResponse() throws Exception {
        JSONObject html = new JSONObject().put("key", "AD_HTML").put("expression", "<ad>[\\s\\S]*?</ad>")
                .put("default", "").put("expressionStart", "<ad>").put("expressionEnd", "</ad>");
        Map<String, String> values = load(responseBlockSchema(html), "<html><ad>hello</ad></html>");
        assertEquals("hello", values.get("AD_HTML"));
    }

    @Test
    public void responseBlockExpressionsRunAfterTheSchemasOwnProgram() throws Exception {
        JSONObject price = new JSONObject().put("key", "PRICE").put("expression", "JSON:price").put("default", "0");
        JSONObject entry = new JSONObject(responseBlockSchema(price)).getJSONObject("1");
        entry.getJSONObject("request").put("properties", new JSONArray()
                .put(new JSONArray().put("EXPRESSION:0").put(op("ASSIGN", "OWN", "yes")))
                .put(new JSONArray().put("POST_REQUEST_IDENTIFIERS").put("EXPRESSION:0")));
        Map<String, String> values = load(new JSONObject().put("1", entry).toString(), "{\"price\":\"42\"}");
        assertEquals("yes", values.get("OWN"));
        assertEquals("42", values.get("PRICE"));
    }

    @Test
    public void anErrorNoAdsResponseEndsInNoAd() throws Exception {
        JSONObject noAds = new JSONObject().put("key", "ERROR_NO_ADS").put("expression", "no_fill")
                .put("default", "").put("expressionTrueValue", "true");
        responseBody = "{\"status\":\"no_fill\"}";
        EngineConfig config = (EngineConfig) parse(responseBlockSchema(noAds));
        try {
            engineFor(config).loadAd(config, null);
            fail("an ERROR_NO_ADS response must give no ad");
        } catch (RenderException e) {
            assertEquals("NO ADS", e.getMessage());
        }
    }

    @Test
    public void aFilledResponseSetsNoErrorNoAds() throws Exception {
        JSONObject noAds = new JSONObject().put("key", "ERROR_NO_ADS").put("expression", "no_fill")
                .put("default", "").put("expressionTrueValue", "true");
        Map<String, String> values = load(responseBlockSchema(noAds), "{\"status\":\"ok\"}");
        assertEquals("", values.get("ERROR_NO_ADS"));
    }
}
