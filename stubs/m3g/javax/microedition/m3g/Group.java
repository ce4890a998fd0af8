// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null) throw new NullPointerException();
        // Unlike M3G, a child that is an ancestor of this group is not rejected.
        if (child == this || child.parent != null || child instanceof World)
            throw new IllegalArgumentException();
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public int getChildCount() { return children.size(); }
    public Node getChild(int i) { return (Node) children.elementAt(i); }

    void copied() {
        super.copied();
        Vector old = children;
        children = new Vector();
        for (int i = 0; i < old.size(); i++) addChild((Node) ((Node) old.elementAt(i)).duplicate());
    }
}
