// Stand-in for Play services' com.google.android.gms.wearable.Node.
package com.google.android.gms.wearable;

/**
 * Has no display name, unlike Play services' Node, which also offers getDisplayName.
 */
public class Node {
    private final String id;
    private final boolean nearby;

    public Node(String id, boolean nearby) {
        this.id = id;
        this.nearby = nearby;
    }

    public String getId() {
        return id;
    }

    public boolean isNearby() {
        return nearby;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Node && id.equals(((Node) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Node{id=" + id + ", nearby=" + nearby + "}";
    }
}
