// Stand-in for the Java Communications API: only what this driver, its example and its tests call.
package javax.comm;

public abstract class SerialPort extends CommPort
{
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int PARITY_NONE = 0;
    public static final int FLOWCONTROL_RTSCTS_IN = 1;

    public SerialPort()
    {
    }
    public abstract void setSerialPortParams(int baudrate, int dataBits,
                                             int stopBits, int parity)
        throws UnsupportedCommOperationException;
}
