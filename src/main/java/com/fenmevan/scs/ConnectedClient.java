/*
 * Tracks when a CAN node was last heard from. resetTimer and poke both restart the 15-second
 * clock, but poke also marks the node as probed. This lets the bus connector probe a silent node
 * once and drop it if it stays silent for a second period.
 */
package com.fenmevan.scs;

import java.util.Date;

/**
 * Class that represents a node in the CAN network.
 *
 */
public class ConnectedClient implements Comparable<ConnectedClient> {

    public ConnectedClient(short node_id, short hardware_revision, short software_revision, short identifier_distribution, short header_type) {
        m_node_id = node_id;
        m_last_heard_of = new Date();
        m_poked = false;
    }

    public void resetTimer() {
        m_last_heard_of = new Date();
        m_poked = false;
    }

    /**
     * True once more than 15000 ms have passed since the last reset or poke.
     */
    public boolean hasTimedOut() {
        long last_hear = m_last_heard_of.getTime();
        long now = new Date().getTime();
        return (now - last_hear) > time_out;
    }

    void poke() {
        m_last_heard_of = new Date();
        m_poked = true;
    }

    boolean wasPoked() {
        return m_poked;
    }

    public short nodeId() {
        return m_node_id;
    }

    @Override
    public int compareTo(ConnectedClient rhs) {
        if (m_node_id < rhs.nodeId()) {
            return 1;
        } else if (m_node_id > rhs.nodeId()) {
            return -1;
        }
        return 0;
    }

    private Date m_last_heard_of;
    private static final float time_out = 15000.0f;
    private boolean m_poked;
    private short m_node_id;
}
