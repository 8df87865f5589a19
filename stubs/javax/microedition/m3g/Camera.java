// A plain stand-in for the M3G renderer: a camera node.
package javax.microedition.m3g;

public class Camera extends Node
{
    private float fovy, aspectRatio, near, far;

    public Camera()
    {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
