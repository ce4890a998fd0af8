// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public abstract class IndexBuffer extends Object3D {
    IndexBuffer() {}
}
