package welrenex;

/**
 * A response expression as AdSchemaParser builds it; the same thing as {@link SchemaDefinition}.
 */
public class ExpressionEntry extends SchemaDefinition {

	/**
	 * A fixed id keeps stored instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -3306925014517441202L;

	public ExpressionEntry(String expression, String defaultValue, String expressionStart, String expressionEnd,
			int endOffset, int startOffset, String expressionTrueValue) {
		// Passed in the same order, with endOffset before startOffset.
		super(expression, defaultValue, expressionStart, expressionEnd, endOffset, startOffset, expressionTrueValue);
	}
}
