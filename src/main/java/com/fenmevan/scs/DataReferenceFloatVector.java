/*
 * Each message carries one index and one float. The vector grows by one when the index equals its
 * current size and is overwritten in place otherwise.
 */
package com.fenmevan.scs;

import java.util.Vector;

/**
 * A class that collects repeated float32 CAN messages into a float vector.
 *
 */
public class DataReferenceFloatVector extends DataReference<Vector<Float>> {

    public DataReferenceFloatVector(IUpdateable<Vector<Float>> updateable) {
        super(updateable);
        m_cached_value = new Vector<>();
    }

    @Override
    public void readFromCan(CanAeroMetadata meta, can_t can) {
        received();
        checkMessageCode(meta, can.message_code);
        // Marked as changed no matter what.
        m_has_changed = true;
        int index = can.getIndexFromCan();
        float f = can.getFloatFromCan();
        // Example with size 3: index 3 appends and the size becomes 4, and index 1 overwrites.
        // Index 5 or -1 is logged and dropped, though the receipt time and change flag were
        // already set above.
        if (index < 0 || index > m_cached_value.size()) {
            System.err.println("Received float vector index " + index + " outside of vector with size " + m_cached_value.size() + ", ignored.");
            return;
        }
        if (m_cached_value.size() == index) {
            // Resize vector
            m_cached_value.insertElementAt(f, index);
        } else {
            // re-insert
            m_cached_value.setElementAt(f, index);
        }
    }

    @Override
    protected can_t writeToCan(CanAeroMetadata meta, Object value) {
        throw new RuntimeException("Not implemented yet");
    }
}
