/*
 * Unchecked exception, with or without a message, that callers can throw without declaring it.
 */
package javax.realtime;

public class ScopedCycleException extends RuntimeException
{
	public ScopedCycleException()
	{
	}

	public ScopedCycleException(String description)
	{
		super(description);
	}
}
