/*
 * Boolean CAN value that starts false, so a first received false raises no change.
 */
package com.fenmevan.scs;

public class DataReferenceBool extends DataReference<Boolean> {

    public DataReferenceBool(IUpdateable<Boolean> updateable) {
        super(updateable);
        m_cached_value = false;
    }

    @Override
    public void readFromCan(CanAeroMetadata meta, can_t can) {
        received();
        checkMessageCode(meta, can.message_code);
        m_cached_value = can.getBoolFromCan();
        // XOR is true only when the new value differs from the previous one.
        if (m_cached_value ^ m_history_value) {
            m_has_changed = true;
        }
    }

    @Override
    protected can_t writeToCan(CanAeroMetadata meta, Object value) {
        if (value instanceof Boolean) {
            // Each write advances the id's message code before the frame is built.
            return can_t.writeBoolToCan(meta.id(), (Boolean) value, meta.increaseMessageCode(), meta.nodeId());
        }
        throw new RuntimeException("Wrong type");
    }
}
