/*
 * Numeric CAN value cached as a double and initialised to 0.0. When written it is narrowed to
 * float precision.
 */
package com.fenmevan.scs;

public class DataReferenceDouble extends DataReference<Double> {

    public DataReferenceDouble(IUpdateable<Double> updateable) {
        super(updateable);
        m_cached_value = 0.0;
    }

    @Override
    public void readFromCan(CanAeroMetadata meta, can_t can) {
        received();
        checkMessageCode(meta, can.message_code);
        m_cached_value = can.getDoubleFromCan();
        // Any difference larger than the smallest positive double counts as a change.
        if (Math.abs(m_cached_value - m_history_value) > Double.MIN_VALUE) {
            m_has_changed = true;
        }
    }

    @Override
    protected can_t writeToCan(CanAeroMetadata meta, Object value) {
        if (value instanceof Double) {
            return can_t.writeFloatToCan(meta.id(), ((Double) value).floatValue(), meta.increaseMessageCode(), meta.nodeId());
        }
        throw new RuntimeException("Wrong type");
    }
}
