package unnamed;

/**
 * A simple name-value pair.
 */
public final class NameValuePair implements NamedValue
{
	/** The name or label. */
	private final String name;
	
	/** The value. */
	private final String value;
	
	/**
	 * Creates a new name-value pair
	 * 
	 * @param name the name
	 * @param value the value
	 */
	public NameValuePair (String name, String value)
	{
		// Both fields are stored as given and never change, so either may be null.
		this.name = name;
		this.value = value;
	}
	
	public final String getName ()
	{
		return name;
	}
	
	public final String getValue ()
	{
		return value;
	}
}
