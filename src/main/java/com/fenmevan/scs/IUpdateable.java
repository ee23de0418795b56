package com.fenmevan.scs;

/**
 * Callback of a subscriber to a data item.
 */
public interface IUpdateable<T> {

    void update(T value);
}
