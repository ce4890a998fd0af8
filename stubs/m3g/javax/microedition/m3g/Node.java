// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;


public abstract class Node extends Transformable {
    public static final int NONE = 144;
    public static final int Z_AXIS = 148;

    Node parent;
    private boolean rendering = true;
    private Node zRef, yRef;
    private int zTarget = NONE, yTarget = NONE;

    Node() {}

    void copied() { super.copied(); parent = null; }

    public Node getParent() { return parent; }
    public void setRenderingEnable(boolean on) { rendering = on; }

    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
        this.zRef = zRef; this.zTarget = zTarget; this.yRef = yRef; this.yTarget = yTarget;
    }

    /** Nothing is rendered, so alignment is a no-op. */
    public void align(Node ref) {}

    /** Transform from this node's coordinates to target's, through the common ancestor. */
    public boolean getTransformTo(Node target, Transform out) {
        Node anc = null;
        for (Node p = this; p != null && anc == null; p = p.parent)
            for (Node q = target; q != null; q = q.parent)
                if (q == p) { anc = p; break; }
        if (anc == null) return false;
        Transform a = toAncestor(this, anc), b = toAncestor(target, anc);
        b.invert();
        b.postMultiply(a);
        out.set(b);
        return true;
    }

    private static Transform toAncestor(Node n, Node anc) {
        Transform t = new Transform(), c = new Transform();
        for (; n != anc; n = n.parent) {
            n.getCompositeTransform(c);
            c.postMultiply(t);
            t.set(c);
        }
        return t;
    }
}
