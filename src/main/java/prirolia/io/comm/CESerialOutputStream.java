/*
 * Adapts a CESerialPort to OutputStream by sending each byte through the port's write.
 */
package prirolia.io.comm;

import java.io.IOException;
import java.io.OutputStream;

public class CESerialOutputStream extends OutputStream
{
    private CESerialPort port;
    
    CESerialOutputStream(CESerialPort port)
    {
        this.port=port;
    }
    public void write(int value) throws IOException
    {
        port.write(value);
    }
    /**
     * Closing this stream closes the whole port.
     */
    public void close() throws IOException
    {
        port.close();
    }
}
