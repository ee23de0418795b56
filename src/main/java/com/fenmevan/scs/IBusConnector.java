package com.fenmevan.scs;

import java.util.Vector;

/**
 * The bus side of a node: sends messages and takes the ones that the network connector receives.
 */
public interface IBusConnector<T> {

    short ownNodeId();

    void send(T msg);

    void send(Vector<T> msg);

    void receiveMessage(T msg);

    void receiveMessage(Vector<T> msg);
}
