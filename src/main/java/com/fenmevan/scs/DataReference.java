/*
 * Base for typed values received over CAN and the subscribers notified of them. A subclass's
 * readFromCan calls received first, which moves the previous value into m_history_value; it then
 * compares old and new to set m_has_changed. update later pushes the value to every subscriber and
 * clears the flag, while needsRequest and requested pace data requests on a 15-second clock.
 */
package com.fenmevan.scs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class DataReference<T> implements IDataReference {

    public DataReference(IUpdateable<T> updateable) {
        m_subscribers.add(updateable);
        // Initialize such that it triggers a request immediately
        m_last_received = new Date(0);
    }

    @Override
    public void signUp(IUpdateable ref) {
        // A new subscriber gets the current cached value at once instead of waiting for the next
        // change.
        ref.update(m_cached_value);
        m_subscribers.add(ref);
    }

    @Override
    public boolean hasChanged() {
        return m_has_changed;
    }

    @Override
    public boolean needsRequest() {
        // Counts from the last receipt or request. requested restarts the clock, so a pending
        // request is not repeated within 15000 ms.
        long last = m_last_received.getTime();
        long now = new Date().getTime();
        return (now - last) > 15000;
    }

    @Override
    public void requested() {
        m_last_received = new Date();
    }

    @Override
    public abstract void readFromCan(CanAeroMetadata meta, can_t can);

    @Override
    public void update() {
        if (m_has_changed) {
            for (IUpdateable<T> subscriber : m_subscribers) {
                subscriber.update(m_cached_value);
            }
            m_has_changed = false;
        }
    }

    @Override
    public can_t write(CanAeroMetadata meta, Object value) {
        return writeToCan(meta, value);
    }

    protected abstract can_t writeToCan(CanAeroMetadata meta, Object value);

    protected void checkMessageCode(CanAeroMetadata meta, short msg_code) {
        meta.checkMessageCode(msg_code);
    }

    protected void received() {
        m_history_value = m_cached_value;
        m_last_received = new Date();
    }

    protected boolean m_has_changed;
    protected T m_cached_value;
    protected T m_history_value;
    protected Date m_last_received;
    private List<IUpdateable<T>> m_subscribers = new ArrayList<>();
}
