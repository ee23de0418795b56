package com.fenmevan.scs;

/**
 * A data item held by the receiver: its cached value, its subscribers and its CAN codec.
 */
public interface IDataReference {

    void signUp(IUpdateable ref);

    boolean hasChanged();

    boolean needsRequest();

    void requested();

    void readFromCan(CanAeroMetadata meta, can_t can);

    void update();

    can_t write(CanAeroMetadata meta, Object value);
}
