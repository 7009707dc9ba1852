/*
 * Starts the driver, prints each registered port as serial or parallel, and, given three
 * arguments, opens the first as a serial port at the baud rate given second. It then writes the
 * third argument plus a newline and prints the one line that comes back.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import prirolia.io.comm.CECommDriver;

/**
 * Does the javax.comm host's part: starts the driver, lists its ports and, given PORT BAUD TEXT,
 * sends TEXT through PORT and prints the line that comes back.
 */
public class CommExample
{
    public static void main(String[] args) throws Exception
    {
        CECommDriver driver=new CECommDriver();
        driver.initialize();
        Enumeration i=CommPortIdentifier.getPortIdentifiers();
        while(i.hasMoreElements())
        {
            CommPortIdentifier id=(CommPortIdentifier)i.nextElement();
            // Any port type other than PORT_SERIAL is printed as parallel.
            System.out.println(id.getName() + " " +
                (id.getPortType() == CommPortIdentifier.PORT_SERIAL ? "serial" : "parallel"));
        }
        // With fewer than three arguments the program only lists the ports.
        if(args.length < 3)
            return;
        // The port comes straight from the driver rather than through an identifier; null means it
        // could not be opened as a serial port.
        SerialPort port=(SerialPort)driver.getCommPort(args[0], CommPortIdentifier.PORT_SERIAL);
        if(port == null)
        {
            System.out.println("Cannot open " + args[0]);
            return;
        }
        try
        {
            port.setSerialPortParams(Integer.parseInt(args[1]), SerialPort.DATABITS_8,
                                     SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            OutputStream out=port.getOutputStream();
            out.write((args[2] + "\n").getBytes());
            BufferedReader in=new BufferedReader(new InputStreamReader(port.getInputStream()));
            // readLine blocks until the other end sends a line ending or the stream ends.
            System.out.println(in.readLine());
        }
        catch(UnsupportedCommOperationException e)
        {
            System.out.println(e);
        }
        port.close();
    }
}
