/*
 * Drives the bus connector of node 5, which requires SCS revision 2, by calling receiveMessage
 * directly, with Wire recording the frames a connector sends and Manager recording what reaches
 * the data manager. A second connector, node 9, only builds request frames, which are taken from
 * its wire and fed to node 5. Requests reach the manager only from nodes listed through an
 * accepted IDS response; any other requester gets an IDS request back instead.
 */
package com.fenmevan.scs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of the service requests and responses, driving the bus connector of node 5 directly.
 */
class CanAeroBusConnectorTest {

    /** Keeps what a connector sends. */
    static class Wire implements INetworkConnector<can_t> {
        final List<can_t> sent = new ArrayList<>();

        @Override
        public void send(can_t msg) {
            sent.add(msg);
        }

        /**
         * No listener is kept, because frames come in only through direct receiveMessage calls.
         */
        @Override
        public void setListener(IBusConnector<can_t> listener) {
        }

        can_t last() {
            return sent.get(sent.size() - 1);
        }
    }

    /** Keeps the calls that reach the data manager. */
    static class Manager implements ICanAeroDataManager {
        final List<String> calls = new ArrayList<>();

        @Override
        public void incomingData(can_t msg) {
            calls.add("data");
        }

        @Override
        public boolean handleDRS(long id) {
            calls.add("DRS " + id);
            return true;
        }

        @Override
        public void handleMCS(int module, int mode) {
            calls.add("MCS " + module + " " + mode);
        }

        @Override
        public void handleSTS() {
            calls.add("STS");
        }

        @Override
        public void handleMIS() {
            calls.add("MIS");
        }
    }

    private final Wire wire = new Wire();
    private final Manager manager = new Manager();
    private final CanAeroBusConnector bus = new CanAeroBusConnector(manager, wire, (short) 5, (short) 2);
    private final Wire node9_wire = new Wire();
    private final CanAeroBusConnector node9 = new CanAeroBusConnector(new Manager(), node9_wire, (short) 9, (short) 1);

    /**
     * Builds an IDS response from the given node to requester 5: service code 0, data type 16, CAN
     * id 0x81, and data bytes 1, software revision, distribution and header type.
     */
    static can_t idsResponse(int node, int software_revision, int distribution, int header_type) {
        byte[] buf = { 1, (byte) software_revision, (byte) distribution, (byte) header_type };
        return can_t.writeNodeServiceResponse((short) node, (short) 0, (short) 16, buf, (short) 5, 0x81);
    }

    @Test
    void requestsOfListedNodesReachTheManager() {
        bus.receiveMessage(idsResponse(9, 1, 100, 0));
        // 0xabcd is 43981, which is why the expected MCS entry reads 43981.
        node9.sendMCS((short) 5, 0xabcd, 300);
        bus.receiveMessage(node9_wire.last());
        node9.sendDRS(321, false, (short) 9);
        bus.receiveMessage(node9_wire.last());
        node9.sendSTS((short) 5);
        bus.receiveMessage(node9_wire.last());
        // Service code 0x0c from node 9 reaches the manager as MIS.
        bus.receiveMessage(can_t.writeNodeServiceRequest((short) 5, (short) 0x0c, (short) 0, new byte[4], (short) 9, 0x80));
        assertEquals(List.of("MCS 43981 300", "DRS 321", "STS", "MIS"), manager.calls);

        // Node 11 never sent an IDS response, so its DRS is not passed on and node 5 instead sends
        // an IDS request, service code 0, to node 11.
        bus.receiveMessage(can_t.writeDRSNodeServiceRequest((short) 0, 321, (short) 11, 0x80));
        assertEquals(4, manager.calls.size());
        assertEquals(11, wire.last().node_id);
        assertEquals(0, wire.last().service_code);
    }

    @Test
    void idsResponsesListOnlyAcceptedNodesAndCheckTheScsRevision() {
        // Header type 1 for node 9, and distribution 99 for node 10, are each enough to leave that
        // node unlisted.
        bus.receiveMessage(idsResponse(9, 1, 100, 1));
        bus.receiveMessage(idsResponse(10, 1, 99, 0));
        for (short node = 9; node <= 10; node++) {
            bus.receiveMessage(can_t.writeDRSNodeServiceRequest((short) 0, 321, node, 0x80));
            assertEquals(node, wire.last().node_id);
        }
        assertTrue(manager.calls.isEmpty());

        // Node 1 is the SCS, so its revision 1 is checked against the required 2 and throws, while
        // node 9's revision 1 in the other test is not checked.
        RuntimeException e = assertThrows(RuntimeException.class, () -> bus.receiveMessage(idsResponse(1, 1, 100, 0)));
        assertTrue(e.getMessage().contains("requires SCS with minimum config revision 2"));
    }
}
