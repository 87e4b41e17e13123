package welrenex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One expression of a schema's response block (keys expression, default, expressionStart,
 * expressionEnd, endOffset, startOffset, expressionTrueValue). It is an EXTRACT on the response:
 * the first match of expression in the response, cut after expressionStart (plus startOffset) and
 * before expressionEnd (plus endOffset); expressionTrueValue, when set, is stored instead of the
 * match, and default when nothing matches. {@link ExpressionEntry} is the same thing.
 */
public class SchemaDefinition implements Serializable {

	private static final long serialVersionUID = 2651337810248145391L;

	/** Where the response expressions are numbered from, clear of a schema's own EXPRESSION:n. */
	static final int RESPONSE_EXPRESSION_BASE = 1000;

	/**
	 * The params key holding the comma-separated list of expressions run after the response.
	 */
	static final String PROGRAM_KEY = "POST_REQUEST_IDENTIFIERS";

	/**
	 * A regex, used when neither map sets CONDITIONAL_DELIMITER. separatorFor turns it into the
	 * literal "<-!->".
	 */
	static final String DEFAULT_DELIMITER = "<-!.*?->";

	private final String expression;
	private final String defaultValue;
	private final String expressionStart;
	private final String expressionEnd;
	private final int endOffset;
	private final int startOffset;
	private final String expressionTrueValue;

	public SchemaDefinition(String expression, String defaultValue, String expressionStart, String expressionEnd,
			int endOffset, int startOffset, String expressionTrueValue) {
		this.expression = expression;
		this.defaultValue = defaultValue;
		this.expressionStart = expressionStart;
		this.expressionEnd = expressionEnd;
		this.endOffset = endOffset;
		this.startOffset = startOffset;
		this.expressionTrueValue = expressionTrueValue;
	}

	public String getExpression() {
		return expression;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getExpressionStart() {
		return expressionStart;
	}

	public String getExpressionEnd() {
		return expressionEnd;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public String getExpressionTrueValue() {
		return expressionTrueValue;
	}

	/**
	 * The EXTRACT instruction ExpressionEvaluator runs for this definition: the value read from
	 * source (a template such as ${SOLICIT_RESPONSE}) is stored under key.
	 */
	public String toExtractInstruction(String key, String source, String separator) {
		// This field order is the instruction's format. There are 10 fields, so always 9
		// separators.
		String[] fields = { "EXTRACT", key, expression, expressionStart, expressionEnd, source, defaultValue,
				expressionTrueValue, String.valueOf(startOffset), String.valueOf(endOffset) };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// A null field is written as empty, so the fields after it keep their positions.
			sb.append(fields[i] == null ? "" : fields[i]);
		}
		return sb.toString();
	}

	/**
	 * Adds the definition to an engine's params as the next free EXPRESSION:n (from
	 * {@link #RESPONSE_EXPRESSION_BASE}) reading SOLICIT_RESPONSE, and appends it to the
	 * POST_REQUEST_IDENTIFIERS program after the schema's own entries, so SolicitEngine evaluates
	 * it once the response is in. requestProperties are the request's own properties, which the
	 * params override.
	 */
	public static void addToProgram(Map<String, String> params, Map<String, String> requestProperties, String key,
			SchemaDefinition definition) {
		// Request properties come first and params override them. Only params is written to.
		Map<String, String> merged = new HashMap<String, String>(requestProperties);
		merged.putAll(params);
		int index = RESPONSE_EXPRESSION_BASE;
		// Numbers taken in either map are skipped. For example, with EXPRESSION:1000 and
		// EXPRESSION:1001 present, this definition becomes EXPRESSION:1002.
		while (merged.containsKey("EXPRESSION:" + index)) {
			index++;
		}
		String delimiter = merged.containsKey("CONDITIONAL_DELIMITER") ? merged.get("CONDITIONAL_DELIMITER") : DEFAULT_DELIMITER;
		params.put("EXPRESSION:" + index, definition.toExtractInstruction(key, "${SOLICIT_RESPONSE}", separatorFor(delimiter)));
		String program = merged.get(PROGRAM_KEY);
		// A missing or blank program gets just this entry. Otherwise the entry is appended after a
		// comma, e.g. "EXPRESSION:1" becomes "EXPRESSION:1,EXPRESSION:1000".
		params.put(PROGRAM_KEY, (program == null || program.trim().isEmpty() ? "" : program + ",") + "EXPRESSION:" + index);
	}

	/**
	 * A literal text the delimiter regex matches: "<-!->" for the default one, otherwise the
	 * regex with its escapes removed when that matches it.
	 */
	static String separatorFor(String delimiterRegex) {
		// Candidates are tried in order. For the regex "\|", the unescaped candidate "|" is the
		// one that matches.
		String[] candidates = { "<-!->", delimiterRegex.replaceAll("\\\\(.)", "$1"), delimiterRegex };
		for (String candidate : candidates) {
			try {
				if (Pattern.matches(delimiterRegex, candidate)) {
					return candidate;
				}
			} catch (RuntimeException e) {
				// not a usable pattern; try the next candidate
			}
		}
		return "<-!->";
	}
}
