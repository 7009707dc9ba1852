/*
 * Adapts a CESerialPort to InputStream by forwarding every read and available call to the port,
 * adding no buffering of its own.
 */
package prirolia.io.comm;

import java.io.IOException;
import java.io.InputStream;

class CESerialInputStream extends InputStream
{
    private CESerialPort port;
    
    CESerialInputStream(CESerialPort port)
    {
        this.port=port;
    }
    public int read() throws IOException
    {
        return port.read();
    }
    public int read(byte[] buffer, int offset, int count)
        throws IOException
    {
        return port.read(buffer, offset, count);
    }
    public int available() throws IOException
    {
        return port.available();
    }
    /**
     * Does nothing, so the port stays open after this stream is closed.
     */
    public void close() throws IOException
    {
    }
}
