/*
 * Checked exception whose only constructor is package-private, so only javax.realtime code can
 * create it.
 */
package javax.realtime;

public class ResourceLimitException extends Exception
{
	ResourceLimitException()
	{
	}
}
