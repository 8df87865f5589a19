// A plain stand-in for the M3G renderer: a transform, only ever created.
package javax.microedition.m3g;

public class Transform
{
    public Transform()
    {
    }
}
