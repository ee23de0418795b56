package com.fenmevan.scs;

/**
 * The network side of a node: puts messages on the wire and hands received ones to its listener.
 */
public interface INetworkConnector<T> {

    void send(T msg);

    void setListener(IBusConnector<T> listener);
}
