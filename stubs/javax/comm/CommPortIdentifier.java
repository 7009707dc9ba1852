// Stand-in for the Java Communications API: only what this driver, its example and its tests call.
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;
    public static final int PORT_PARALLEL = 2;
    private static final Vector identifiers = new Vector();
    private final String name;
    private final int portType;

    private CommPortIdentifier(String name, int portType)
    {
        this.name=name;
        this.portType=portType;
    }
    public static void addPortName(String portName, int portType, CommDriver driver)
    {
        // The driver argument is dropped in this stub, unlike javax.comm, which keeps it with the
        // port.
        identifiers.addElement(new CommPortIdentifier(portName, portType));
    }
    public static Enumeration getPortIdentifiers()
    {
        return ((Vector)identifiers.clone()).elements();
    }
    public String getName()
    {
        return name;
    }
    public int getPortType()
    {
        return portType;
    }
}
