/*
 * Four-element list of short values read from and written to CAN, initialised to four zeros.
 */
package com.fenmevan.scs;

import java.util.ArrayList;

public class DataReferenceChar4 extends DataReference<ArrayList<Short>> {

    public DataReferenceChar4(IUpdateable<ArrayList<Short>> updateable) {
        super(updateable);
        m_cached_value = new ArrayList<>();
        m_cached_value.add((short) 0);
        m_cached_value.add((short) 0);
        m_cached_value.add((short) 0);
        m_cached_value.add((short) 0);
    }

    @Override
    public void readFromCan(CanAeroMetadata meta, can_t can) {
        received();
        checkMessageCode(meta, can.message_code);
        short[] char4 = can.getChar4FromCan();
        for (short i = 0; i < 4; ++i) {
            // Entries are overwritten in place in the same list, so subscribers that were handed
            // this list see the new values. Every read is marked as changed.
            m_cached_value.set(i, char4[i]);
        }
        m_has_changed = true;
    }

    @Override
    protected can_t writeToCan(CanAeroMetadata meta, Object value) {
        if (value instanceof ArrayList) {
            // Convert the list of shorts into the array expected by the CAN writer.
            ArrayList<?> list = (ArrayList<?>) value;
            // Each element must be a Short, otherwise the cast throws ClassCastException. The
            // array length follows the list size as given.
            short[] chars = new short[list.size()];
            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (Short) list.get(i);
            }
            return can_t.writeChar4ToCan(meta.id(), chars, meta.increaseMessageCode(), meta.nodeId());
        }
        throw new RuntimeException("Wrong type");
    }
}
