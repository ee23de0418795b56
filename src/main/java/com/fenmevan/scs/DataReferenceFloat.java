/*
 * Float data item: reading a frame marks it received, checks its message code, caches the float
 * and flags a change from the history value; writing encodes a Float with the item's next message
 * code.
 */
package com.fenmevan.scs;

public class DataReferenceFloat extends DataReference<Float> {

    public DataReferenceFloat(IUpdateable<Float> updateable) {
        super(updateable);
        m_cached_value = 0.0f;
    }

    @Override
    public void readFromCan(CanAeroMetadata meta, can_t can) {
        received();
        checkMessageCode(meta, can.message_code);
        m_cached_value = can.getFloatFromCan();
        // Float.MIN_VALUE as the threshold means any nonzero difference counts as a change.
        if (Math.abs(m_cached_value - m_history_value) > Float.MIN_VALUE) {
            m_has_changed = true;
        }
    }

    @Override
    protected can_t writeToCan(CanAeroMetadata meta, Object value) {
        // Only a boxed Float passes; a Double or any other class ends in the exception below.
        if (value instanceof Float) {
            return can_t.writeFloatToCan(meta.id(), (Float) value, meta.increaseMessageCode(), meta.nodeId());
        }
        throw new RuntimeException("Wrong type");
    }
}
