// Stand-in for Play services' com.google.android.gms.wearable.CapabilityInfo.
package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Holds only the nodes; Play services' CapabilityInfo also gives the capability's name.
 */
public class CapabilityInfo {
    private final Set<Node> nodes;

    public CapabilityInfo(Set<Node> nodes) {
        this.nodes = nodes;
    }

    public Set<Node> getNodes() {
        return nodes;
    }
}
