// Stand-in for the Java Communications API: only what this driver, its example and its tests call.
package javax.comm;

public interface CommDriver
{
    void initialize();
    CommPort getCommPort(String portName, int portType);
}
