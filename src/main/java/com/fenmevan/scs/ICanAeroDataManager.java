package com.fenmevan.scs;

/**
 * Takes the data frames and the service requests that the bus connector passes on.
 */
public interface ICanAeroDataManager {

    void incomingData(can_t msg);

    boolean handleDRS(long id);

    void handleMCS(int module, int mode);

    void handleSTS();

    void handleMIS();
}
