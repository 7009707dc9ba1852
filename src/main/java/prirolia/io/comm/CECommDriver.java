package prirolia.io.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

/**
 * This class implements the driver inteface needed by the Java 
 * Comm API.
 * This class searches for the Serial and Parrallel ports on the system and 
 * adds them to the port list
 **/

public class CECommDriver implements CommDriver
{
    /**
     * Both this driver and CESerialPort load the same native library, so a change to this name has
     * to be made in both places.
     */
    private static final String library = "commapi";

    /**
       Loads the platform native library and retrieves a list of
       parrallel and serial ports and setups up a list of those CommPorts
     **/
    public void initialize()
                {
        Vector parallel_ports;
        Vector serial_ports;
        try
        {
            System.loadLibrary(library);
        }
        catch (SecurityException e)
        {
            System.err.println("Security Exception " + library + " " + e);
            return;
        }
        catch( UnsatisfiedLinkError e)
        {
            System.err.println("Error loading " + library + " " +e);
            return;
        }
        System.err.println("Succesfully loaded " + library);

        // The native finders must be called only after the library has loaded, otherwise they
        // throw UnsatisfiedLinkError.
        serial_ports=findSerialPorts();
        parallel_ports=findParallelPorts();

        
        // Each element is expected to be a String port name; anything else fails the cast with a
        // ClassCastException.
        Enumeration i;
        i=serial_ports.elements();
        while(i.hasMoreElements())
        {
            String s=(String)i.nextElement();
            System.err.println("Adding serial port: "+s);
            CommPortIdentifier.addPortName( s,
                                            CommPortIdentifier.PORT_SERIAL,
                                            this);
        }
        i=parallel_ports.elements();
        while(i.hasMoreElements())
        {
            String s=(String)i.nextElement();
            System.err.println("Adding parrallel port: "+s);
            CommPortIdentifier.addPortName( s,
                                            CommPortIdentifier.PORT_PARALLEL,
                                            this);
        }
    }

    /**
     * Returns a CESerialPort for PORT_SERIAL; parallel and unknown types give null, as does a
     * serial port that fails to open.
     */
    public CommPort getCommPort(String portName, int portType)
    {
        CommPort rc=null;
        try {
            switch(portType)
            {
            case CommPortIdentifier.PORT_SERIAL:
                rc=new CESerialPort(portName);
                break;
            case CommPortIdentifier.PORT_PARALLEL:
                break;
            }
        }
        catch(IOException e)
        {
            rc=null;
        }
        return rc;
    }

    /*            NATIVE METHODS            */
    private native Vector findSerialPorts();
    private native Vector findParallelPorts();

}
