/*
 * Integer CAN value that starts at 0 and is written with the next message code.
 */
package com.fenmevan.scs;

public class DataReferenceInt extends DataReference<Integer> {

    public DataReferenceInt(IUpdateable<Integer> updateable) {
        super(updateable);
        m_cached_value = 0;
    }

    @Override
    public void readFromCan(CanAeroMetadata meta, can_t can) {
        received();
        checkMessageCode(meta, can.message_code);
        m_cached_value = can.getIntFromCan();
        // Compares unboxed values, since == on two Integer objects compares references and could
        // miss or invent a change.
        if (m_cached_value.intValue() != m_history_value.intValue()) {
            m_has_changed = true;
        }
    }

    @Override
    protected can_t writeToCan(CanAeroMetadata meta, Object value) {
        if (value instanceof Integer) {
            return can_t.writeIntToCan(meta.id(), (Integer) value, meta.increaseMessageCode(), meta.nodeId());
        }
        throw new RuntimeException("Wrong type");
    }
}
