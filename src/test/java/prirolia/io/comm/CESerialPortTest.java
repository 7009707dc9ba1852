/*
 * Tests CECommDriver and CESerialPort against a socat pseudo-terminal pair, so no serial hardware
 * is needed. Before each test, socat is started, setup waits for both links, DEVICE is opened
 * through the driver and PEER is opened as a plain file. After each test, both are closed and
 * socat is stopped. Each test writes on one side and reads on the other, or sets options and reads
 * them back.
 */
package prirolia.io.comm;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Each test gets a socat pseudo-terminal pair: the port is opened on DEVICE, and the test plays
 * the other end of the line through PEER.
 */
public class CESerialPortTest
{
    static final String DEVICE = "/dev/ttyUSB97";
    static final String PEER = "/tmp/prirolia-comm-peer";

    /**
     * This limit matters because readFully on PEER and the available() polling loop would
     * otherwise block forever.
     */
    @Rule public Timeout timeout = Timeout.seconds(20);
    private final CECommDriver driver = new CECommDriver();
    private Process socat;
    private SerialPort port;
    private RandomAccessFile peer;

    @Before
    public void openPair() throws Exception
    {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + DEVICE, "pty,raw,echo=0,link=" + PEER)
            .inheritIO().start();
        // Polls up to 100 times at 50 ms, about 5 s, then carries on anyway; a missing link then
        // makes getCommPort give null and the assert fail.
        for (int i = 0; i < 100 && !(new File(DEVICE).exists() && new File(PEER).exists()); i++)
            Thread.sleep(50);
        port = (SerialPort) driver.getCommPort(DEVICE, CommPortIdentifier.PORT_SERIAL);
        assertNotNull(port);
        peer = new RandomAccessFile(PEER, "rw");
    }

    @After
    public void closePair() throws Exception
    {
        // Setup may fail before port or peer is set, so each is closed only if present.
        if (port != null)
            port.close();
        if (peer != null)
            peer.close();
        socat.destroy();
        socat.waitFor();
    }

    /**
     * Blocks until exactly count bytes have come through the line, or throws EOFException if it
     * ends first.
     */
    private byte[] readPeer(int count) throws IOException
    {
        byte[] b = new byte[count];
        peer.readFully(b);
        return b;
    }

    @Test
    public void initializeRegistersSerialAndParallelPorts() throws Exception
    {
        // Linking /dev/lp97 to /dev/null gives initialize a parallel port to register, and finally
        // removes the link even if initialize throws.
        Path lp = Paths.get("/dev/lp97");
        Files.deleteIfExists(lp);
        Files.createSymbolicLink(lp, Paths.get("/dev/null"));
        try
        {
            driver.initialize();
        }
        finally
        {
            Files.delete(lp);
        }
        boolean serial = false, parallel = false;
        for (Enumeration e = CommPortIdentifier.getPortIdentifiers(); e.hasMoreElements(); )
        {
            CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
            // The |= keeps a match once found, so later identifiers cannot clear it.
            serial |= id.getName().equals(DEVICE) && id.getPortType() == CommPortIdentifier.PORT_SERIAL;
            parallel |= id.getName().equals("/dev/lp97") && id.getPortType() == CommPortIdentifier.PORT_PARALLEL;
        }
        assertTrue(serial);
        assertTrue(parallel);
    }

    @Test
    public void getCommPortGivesNullForWhatCannotBeOpened()
    {
        assertTrue(port instanceof CESerialPort);
        // Null is given for a missing path, for a path that is not a serial line, and for a serial
        // path requested as parallel.
        assertNull(driver.getCommPort("/dev/no-such-port", CommPortIdentifier.PORT_SERIAL));
        assertNull(driver.getCommPort("/dev/null", CommPortIdentifier.PORT_SERIAL));
        assertNull(driver.getCommPort(DEVICE, CommPortIdentifier.PORT_PARALLEL));
    }

    @Test
    public void bytesGoBothWays() throws Exception
    {
        port.getOutputStream().write('h');
        // Only the low 8 bits are sent, so 0x1ff arrives at PEER as 0xff.
        port.getOutputStream().write(0x1ff);
        assertArrayEquals(new byte[] { 'h', (byte) 0xff }, readPeer(2));

        peer.write(new byte[] { (byte) 0xff, 'a', 'b', 'c' });
        CESerialPort p = (CESerialPort) port;
        // Bytes from PEER arrive asynchronously, so the test waits until all four are available.
        while (p.available() < 4)
            Thread.sleep(20);
        assertEquals(4, p.available());
        InputStream in = port.getInputStream();
        // 0xff comes back as 255, not -1, so it is not mistaken for end of stream.
        assertEquals(255, in.read());
        byte[] b = new byte[5];
        // Asks for 4 bytes at offset 1 when only 3 are left, so read returns 3 and b[0] and b[4]
        // stay 0.
        assertEquals(3, in.read(b, 1, 4));
        assertArrayEquals(new byte[] { 0, 'a', 'b', 'c', 0 }, b);
    }

    @Test
    public void serialPortParamsChangeOnlyWhenTheLineTakesThem() throws Exception
    {
        port.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
        CESerialPort p = (CESerialPort) port;
        assertEquals(38400, p.getBaudRate());
        assertEquals(SerialPort.STOPBITS_2, p.getStopBits());
        // The asserts after this rejected call check that no setting kept any part of it.
        assertThrows(UnsupportedCommOperationException.class, () -> port.setSerialPortParams(
            12345, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE));
        assertEquals(38400, p.getBaudRate());
        assertEquals(SerialPort.DATABITS_8, p.getDataBits());
        assertEquals(SerialPort.STOPBITS_2, p.getStopBits());
        assertEquals(SerialPort.PARITY_NONE, p.getParity());
    }

    @Test
    public void readRejectsNullBufferAndCountPastTheEnd() throws Exception
    {
        InputStream in = port.getInputStream();
        assertThrows(NullPointerException.class, () -> in.read(null, 0, 1));
        // Offset 2 plus count 3 is 5, which is past the end of a 4-byte array.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> in.read(new byte[4], 2, 3));
    }

    @Test
    public void closingTheOutputStreamClosesThePort() throws Exception
    {
        CESerialPort p = (CESerialPort) port;
        // Closing only the input stream leaves the port usable, as the write below shows.
        port.getInputStream().close();
        port.getOutputStream().write('x');
        assertArrayEquals(new byte[] { 'x' }, readPeer(1));
        // Closing the output stream closes the whole port, after which reads throw IOException and
        // line queries throw IllegalStateException.
        port.getOutputStream().close();
        assertThrows(IOException.class, () -> p.read());
        assertThrows(IllegalStateException.class, () -> p.isDTR());
        port.close();
    }

    @Test
    public void freshPortHasNoReceiveOptions() throws Exception
    {
        CESerialPort p = (CESerialPort) port;
        assertFalse(p.isReceiveThresholdEnabled());
        // -1 is reported while an option is off.
        assertEquals(-1, p.getReceiveThreshold());
        assertFalse(p.isReceiveTimeoutEnabled());
        assertEquals(-1, p.getReceiveTimeout());
        assertFalse(p.isReceiveFramingEnabled());
        assertThrows(UnsupportedCommOperationException.class, () -> p.enableReceiveThreshold(1));
        assertThrows(UnsupportedCommOperationException.class, () -> p.enableReceiveTimeout(100));
        assertThrows(UnsupportedCommOperationException.class, () -> p.enableReceiveFraming('\n'));
        assertThrows(UnsupportedCommOperationException.class,
                     () -> p.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN));
    }
}
