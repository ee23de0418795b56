/*
 * Text CAN value that starts empty, so receiving an empty string first raises no change.
 */
package com.fenmevan.scs;

public class DataReferenceString extends DataReference<String> {

    public DataReferenceString(IUpdateable<String> updateable) {
        super(updateable);
        m_cached_value = "";
    }

    @Override
    public void readFromCan(CanAeroMetadata meta, can_t can) {
        received();
        checkMessageCode(meta, can.message_code);
        m_cached_value = can.getStringFromCan();
        // Compares contents with equals. An identical string leaves the change flag as it was,
        // including a still-pending true.
        if (!m_cached_value.equals(m_history_value)) {
            m_has_changed = true;
        }
    }

    @Override
    protected can_t writeToCan(CanAeroMetadata meta, Object value) {
        if (value instanceof String) {
            return can_t.writeStringToCan(meta.id(), (String) value, meta.increaseMessageCode(), meta.nodeId());
        }
        throw new RuntimeException("Wrong type");
    }
}
