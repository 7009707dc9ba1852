/*
 * Implements the javax.comm SerialPort for one named port on top of native methods from the
 * commapi library, and CECommDriver.getCommPort creates it for serial ports. The port opens in the
 * constructor, and nativeHandle is the single marker of whether it is open. Nearly every method
 * checks that marker first: configuration and status methods throw IllegalStateException on a
 * closed port, while read, write and available throw IOException. The two stream wrappers forward
 * their calls back into this object, so byte traffic reaches nativeRead and nativeWrite. Line
 * settings are cached in fields and change only after the native layer accepts them.
 */
package prirolia.io.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPort;
import javax.comm.SerialPort;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

class CESerialPort extends SerialPort
{
    /**
     * Matches the library name CECommDriver loads, so the native methods here and in the driver
     * come from one library.
     */
    private static final String library = "commapi";
    /**
     * nativeOpen sets this field, so it stays -1 when the open fails; close sets it back to -1.
     */
    private long nativeHandle = -1;
    /**
     * Returns nothing, so the constructor learns whether the open worked only by reading
     * nativeHandle afterwards.
     */
    private native void nativeOpen( String portName );
    private native boolean nativeClose();
    private native int nativeRead(byte[] buffer, int offset, int count);
    private native void nativeWrite( int value );
    private native int nativeAvailable();
    /**
     * Returns false when the native layer rejects the settings, and setSerialPortParams then keeps
     * the old cached values.
     */
    private native boolean nativeSetSerialPortParams(int baudrate, 
                                                     int dataBits,
                                                     int stopBits, 
                                                     int parity);
    /**
     * Created once in the constructor and returned unchanged by every later getInputStream or
     * getOutputStream call.
     */
    private InputStream ins;
    private OutputStream outs;
    
    /**
     * Loads the library when the class is first used; failures are only printed, so the class
     * still loads and the first native call then fails with UnsatisfiedLinkError.
     */
    static
    {
        try
        {
            System.loadLibrary(library);
        }
        catch (SecurityException e )
        {
            System.err.println("Security Exception " + library + " " + e);
        }
        catch (UnsatisfiedLinkError e)
        {
            System.err.println("Error loading " + library + " " +e);
        }
    }
    /**
     * Package-private; CECommDriver.getCommPort calls it and turns the IOException into a null
     * return.
     */
    CESerialPort( String portName ) throws IOException {
        super();
        // name is the field inherited from CommPort that getName reports.
        this.name=portName;
        // Only Exceptions are caught and printed; an UnsatisfiedLinkError from a missing library
        // is an Error and propagates out of the constructor.
        try
        {
            nativeOpen( portName );
            // The streams are built only if nativeOpen returns without throwing, and each keeps a
            // reference back to this port.
            outs=new CESerialOutputStream(this);
            ins=new CESerialInputStream(this);
        }
        catch (Exception e)
        {
            System.err.println(e);
        }
        // The handle decides success: even after a printed exception, the caller gets an
        // IOException if nativeOpen never set the handle.
        if( nativeHandle == -1)
            throw new IOException( "Unable to open port: " + portName);
        else
            System.err.println("Opened port with handle: " + nativeHandle);
    }
    
    /**
     * Returns the stream made at construction; the closed check throws IllegalStateException here,
     * not IOException.
     */
    public InputStream getInputStream() throws IOException
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return ins;        
    }
    public OutputStream getOutputStream() throws IOException
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return outs;
    }
    public void enableReceiveThreshold(int thresh)
        throws UnsupportedCommOperationException
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        throw new UnsupportedCommOperationException("Not yet implemented");
    }
    public void disableReceiveThreshold()
    {
        // Setting -1 is what makes isReceiveThresholdEnabled report false.
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        rcvThreshold=-1;
    }
    public boolean isReceiveThresholdEnabled()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        if(rcvThreshold == -1) return false;
        else return true;
    }
    public int getReceiveThreshold()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return rcvThreshold;
    }
    public void enableReceiveTimeout(int timeout)
        throws UnsupportedCommOperationException
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        throw new UnsupportedCommOperationException("Not yet implemented");
    }
    public void disableReceiveTimeout()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        // -1 marks the timeout as disabled.
        rcvTimeout=-1;
    }
    public int getReceiveTimeout()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return rcvTimeout;
    }
    public boolean isReceiveTimeoutEnabled()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        if(rcvTimeout == -1) return false;
        else return true;
    }
    /**
     * Both use -1 for disabled; the matching is...Enabled methods report true for any other value.
     */
    private int rcvThreshold=-1;
    private int rcvTimeout=-1;
    private boolean framing=false;
    /**
     * Starts at 0 and is reported by getReceiveFramingByte even while framing is off.
     */
    private int framingByte;
    boolean framingByteReceived;
    public void enableReceiveFraming(int framingByte)
        throws UnsupportedCommOperationException
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        throw new UnsupportedCommOperationException("Not yet implemented");
    }
    public void disableReceiveFraming()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        framing=false;
    }
    public int getReceiveFramingByte()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return framingByte;
    }
    public boolean isReceiveFramingEnabled()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return framing;
    }
    /**
     * The requested size is not stored, and both buffer-size getters report 0.
     */
    public void setInputBufferSize(int size)
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public int getInputBufferSize()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return 0;
    }
    public void setOutputBufferSize(int size)
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public int getOutputBufferSize()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return 0;
    }

    /**
     * Goes through the three-argument read so the same closed, null and range checks apply.
     */
    public int read() throws IOException
    {
        if( nativeHandle == -1)
            throw new IOException("Port closed");
        byte[] a=new byte[1];
        // Any result other than exactly one byte becomes -1; otherwise masking with 0xff keeps
        // data apart from -1: a received 0xF0 is -16 as a Java byte, and -16 & 0xff gives 240, so
        // data values run 0 to 255.
        if(read(a, 0, 1) != 1)
            return -1;
        else
            return a[0] & 0xff;
    }
    
    public int read(byte[] buffer, int offset, int count) throws IOException
    {
        if( nativeHandle == -1)
            throw new IOException("Port closed");
        // Null is rejected before the range test, which reads buffer.length.
        if( buffer == null )
            throw new NullPointerException("Attempted read into" + 
                                           " a null byte array");
        // Rejects a range ending past the array: with length 8, offset 6 and count 3, 6+3=9
        // exceeds 8 and throws, while offset 5 and count 3 reach exactly 8 and pass.
        if( buffer.length < offset+count)
            throw new ArrayIndexOutOfBoundsException("Read attempted"+
                                                     " passed end of" +
                                                     " buffer");
        // Returns nativeRead's count as it comes back.
        return nativeRead(buffer, offset, count);
    }
    
    /**
     * The whole int goes to nativeWrite; under the OutputStream contract only its low eight bits
     * are the byte.
     */
    public void write(int i) throws IOException
    {
        if( nativeHandle == -1)
            throw new IOException("Port closed");
        nativeWrite(i);
    }

    /**
     * Package-private so CESerialInputStream.available can reach it; the native count comes back
     * unchanged.
     */
    int available() throws IOException
    {
        if( nativeHandle == -1)
            throw new IOException("Port closed");
        return nativeAvailable();
    }
        
    /**
     * These defaults are what the getters report until setSerialPortParams succeeds; the
     * constructor does not send them to the native side.
     */
    private int baudrate=4800;
    private int parity=SerialPort.PARITY_NONE;
    private int dataBits=SerialPort.DATABITS_8;
    private int stopBits=SerialPort.STOPBITS_1;
    /**
     * setDTR and setRTS test this mask for FLOWCONTROL_RTSCTS_IN.
     */
    private int flowcontrol=0;
    public int getBaudRate()
    {
       if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
       return baudrate;
    }
    public int getDataBits()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return dataBits;
    }
    public int getStopBits()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return stopBits;
    }
    public int getParity()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return parity;
    }
    public void setFlowControlMode(int flowcontrol)
        throws UnsupportedCommOperationException
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        throw new UnsupportedCommOperationException("Not yet implemented");
    }
    public int getFlowControlMode()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return flowcontrol;
    }
    
    /**
     * Values are cached only after nativeSetSerialPortParams returns true, so a rejected call
     * leaves all four getters reporting the previous settings.
     */
    public void setSerialPortParams(int baudrate, int dataBits,
				    int stopBits, int parity) 
        throws UnsupportedCommOperationException
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        // Locking this keeps the native change and the four field updates together, so close and
        // the other synchronized methods cannot run between them.
        synchronized(this)
        {
            if( nativeSetSerialPortParams(baudrate,
                                          dataBits,
                                          stopBits,
                                          parity) )
            {
                this.baudrate=baudrate;
                this.parity=parity;
                this.dataBits=dataBits;
                this.stopBits=stopBits;
            }
            else
                throw new UnsupportedCommOperationException();
        }
    }
    public void sendBreak(int millis)
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    
    /**
     * Cached line state, starting true; isDTR and isRTS return these fields.
     */
    private boolean dtr=true;
    public void setDTR(boolean dtr)
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        // DTR is left unchanged while hardware flow control is on
        if((flowcontrol & SerialPort.FLOWCONTROL_RTSCTS_IN)
           ==SerialPort.FLOWCONTROL_RTSCTS_IN)
            return;
        this.dtr=dtr;
    }
    public boolean isDTR()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return dtr;
    }
    private boolean rts=true;
    public void setRTS(boolean rts)
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        // Unlike setDTR, which returns silently, this throws; the mask test passes whenever the
        // FLOWCONTROL_RTSCTS_IN bit is set, even alongside other flow-control bits.
        if((flowcontrol & SerialPort.FLOWCONTROL_RTSCTS_IN)
           ==SerialPort.FLOWCONTROL_RTSCTS_IN)
            throw new IllegalStateException(
                "Cannot modify RTS when Hardware flowcontrol is on.");
        this.rts=rts;
    }
    public boolean isRTS()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return rts;
    }
    
    /**
     * The modem-status methods return fixed values once the open check passes, without calling the
     * native layer.
     */
    public boolean isCTS()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
	return true;
    }
    public boolean isDSR()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return true;
    }
    public boolean isRI()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return false;
    }
    public boolean isCD()
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
        return true;
    }
    /**
     * The listener and notify methods share the lock on this with close and setSerialPortParams
     * and only perform the open check.
     */
    public synchronized void addEventListener(SerialPortEventListener listener)
        throws TooManyListenersException
    {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void removeEventListener() {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnDataAvailable(boolean enable) {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnOutputEmpty(boolean enable) {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnCTS(boolean enable) {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnDSR(boolean enable) {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnCarrierDetect(boolean enable) {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnRingIndicator(boolean enable) {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnOverrunError(boolean enable) {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnParityError(boolean enable) {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnFramingError(boolean enable) {
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }
    public synchronized void notifyOnBreakInterrupt(boolean enable) {       
        if( nativeHandle == -1)
            throw new IllegalStateException("Port Closed");
    }

    /**
     * Empty, so garbage collection releases no native handle; callers must call close themselves.
     */
    protected void finalize() throws Throwable
    {
    }

    /**
     * Closing a port that is already closed does nothing. nativeHandle is reset here, so after
     * close the -1 checks treat the port as closed.
     */
    public synchronized void close()
    {
        if(nativeHandle == -1) return;
        // The handle is reset whatever nativeClose returns, so even a failed native close leaves
        // this object closed.
        nativeClose(); 
        nativeHandle=-1;
        super.close();        
    }    
}
