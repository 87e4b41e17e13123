package welrenex;

/**
 * Represents a label and value pair.
 *
 */
public class LabeledValue extends AdResponse
{
	public LabeledValue(String label, String value)
	{
		super(label, "", value);
	}
}
