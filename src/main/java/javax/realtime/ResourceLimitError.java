/*
 * Unchecked Error for a resource limit, with an optional message.
 */
package javax.realtime;

public class ResourceLimitError extends Error
{
	public ResourceLimitError()
	{
	}

	public ResourceLimitError(String description)
	{
		super(description);
	}
}
