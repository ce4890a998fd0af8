// Stand-in for JSR-184 (javax.microedition.m3g): no registry serves it. Renders nothing; Transform math is real.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
    private int userID;
    private Vector tracks = new Vector();

    Object3D() {}

    public int getUserID() { return userID; }
    public void setUserID(int id) { userID = id; }
    public int animate(int time) { return 0; }
    public void addAnimationTrack(AnimationTrack t) { tracks.addElement(t); }
    public AnimationTrack getAnimationTrack(int i) { return (AnimationTrack) tracks.elementAt(i); }
    public int getAnimationTrackCount() { return tracks.size(); }

    public Object3D duplicate() {
        try {
            Object3D o = (Object3D) clone();
            o.tracks = (Vector) tracks.clone();
            o.copied();
            return o;
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    /** Called on a fresh shallow copy to detach state it must not share. */
    void copied() {}
}
