/*
 * Holds one CAN data id with its owning node and a rolling 8-bit message code. The constructor
 * validates the id and encodes its width into the stored value. Writers advance the code with
 * increaseMessageCode, and readers check each received code with checkMessageCode. Ordering,
 * equality and hashing depend on the stored id alone.
 */
package com.fenmevan.scs;

/**
 * Class to hold data regarding a CAN message id.
 *
 */
public class CanAeroMetadata implements Comparable<CanAeroMetadata> {

    public CanAeroMetadata(long can_id, AS_IDwidth id29, short node_id) {
        // Accepts ids 1..2^29. An 11-bit id must also be at most 2^11, and the node id must be
        // 1..255.
        if ((can_id <= 0) || (can_id > Math.pow(2, 29))) {
            throw new IllegalArgumentException();
        }
        if (id29 == AS_IDwidth.BIT11) {
            if (can_id > Math.pow(2, 11)) {
                throw new IllegalArgumentException();
            }
        }
        if ((node_id <= 0) || (node_id > 255)) {
            throw new IllegalArgumentException();
        }
        if (id29 == AS_IDwidth.BIT29) {
            // A 29-bit id is tagged by setting every bit from 31 upward, which isId29 tests. An
            // 11-bit id keeps only its low 31 bits.
            m_can_id = (can_id | 0xffffffff80000000L);
        } else {
            m_can_id = (can_id & 0x7fffffffL);
        }
        m_message_code = 0;
        m_node_id = node_id;
    }

    public long id() {
        return m_can_id;
    }

    public boolean isId29() {
        return (m_can_id & ~0x7fffffffL) != 0;
    }

    public short nodeId() {
        return m_node_id;
    }

    public short increaseMessageCode() {
        m_message_code = inc8(m_message_code);
        return m_message_code;
    }

    public boolean checkMessageCode(short new_code) {
        // Codes wrap from 255 to 0. Example: stored 254 and received 1 gives an expected 255, so
        // mod(1 - 255, 256) = 2 lost packets are reported. The counter then adopts the received
        // code to stay in step.
        m_message_code = inc8(m_message_code);
        if (m_message_code != new_code) {
            // Apparently, some packets were lost.
            System.out.println("Lost " + mod(new_code - m_message_code, 256) + " packets on id " + (id() & 0x7fffffffL));
            m_message_code = new_code;
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(CanAeroMetadata o) {
        // Sorts in descending id order, so larger ids come first.
        if (m_can_id < o.id()) {
            return 1;
        } else if (m_can_id > o.id()) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CanAeroMetadata) {
            CanAeroMetadata other = (CanAeroMetadata) o;
            return other.id() == id();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) m_can_id;
    }

    private short inc8(short i) {
        i = (short) (i + 1);
        return (short) (i % 256);
    }

    private int mod(int x, int y) {
        int result = x % y;
        if (result < 0) {
            result += y;
        }
        return result;
    }

    private long m_can_id;
    private short m_message_code;
    private short m_node_id;
}
