// Stand-in for the Java Communications API: only what this driver, its example and its tests call.
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
    public UnsupportedCommOperationException()
    {
    }
    public UnsupportedCommOperationException(String message)
    {
        super(message);
    }
}
