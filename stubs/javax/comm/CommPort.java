// Stand-in for the Java Communications API: only what this driver, its example and its tests call.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort
{
    protected String name;

    /**
     * Does nothing here, unlike the real close, which releases ownership.
     */
    public void close()
    {
    }
    public abstract InputStream getInputStream() throws IOException;
    public abstract OutputStream getOutputStream() throws IOException;
}
