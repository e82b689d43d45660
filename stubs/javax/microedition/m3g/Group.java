// Stand-in for the M3G renderer (JSR 184): keeps state, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector children = new Vector();

    public void addChild(Node child) {
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (children.removeElement(child)) child.parent = null;
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
