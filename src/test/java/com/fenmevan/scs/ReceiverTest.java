/*
 * Checks each Receiver job against an IPv6 multicast group, every test on its own port so the
 * tests don't hear one another. A Peer socket on the same port plays the other nodes: it sends
 * frames built by can_t and reads everything sent on the port, keeping each frame in seen.
 * Incoming and outgoing ports are equal throughout, so peer and receivers hear each other. Tests
 * drive a receiver by calling run() by hand or through runUntil.
 */
package com.fenmevan.scs;

import static com.fenmevan.scs.AS_IDwidth.BIT11;
import static com.fenmevan.scs.AS_IDwidth.BIT29;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/**
 * The jobs of a Receiver, each on its own port of the group, with a plain socket playing the
 * other nodes.
 */
class ReceiverTest {

    /**
     * An ff01:: address is in the IPv6 interface-local multicast scope, so the datagrams stay on
     * this host.
     */
    private static final String GROUP = "ff01::114";

    /** A plain socket on the group that sends and reads frames as another node. */
    static class Peer {
        final List<can_t> seen = new ArrayList<>();
        private final MulticastSocket m_socket;
        private final InetAddress m_group;
        private final int m_port;

        Peer(int port) throws IOException {
            m_port = port;
            m_group = InetAddress.getByName(GROUP);
            // Binding to the group port lets the peer read what the receivers send there, and the
            // 3 s time-out makes expect fail instead of hanging when nothing matches.
            m_socket = new MulticastSocket(port);
            m_socket.joinGroup(m_group);
            m_socket.setSoTimeout(3000);
        }

        void send(can_t msg) throws IOException {
            m_socket.send(new DatagramPacket(msg.getBuff(), msg.getLength(), m_group, m_port));
        }

        /** The next frame that matches; every frame read on the way is kept in seen. */
        can_t expect(Predicate<can_t> match) throws IOException {
            while (true) {
                byte[] buf = new byte[16];
                m_socket.receive(new DatagramPacket(buf, buf.length));
                can_t can = can_t.receiveRaw(buf);
                seen.add(can);
                if (match.test(can)) {
                    return can;
                }
            }
        }
    }

    static Predicate<can_t> request(int service_code) {
        // Service requests use CAN id 128 and responses 0x81; the service code picks the request,
        // such as 0 for IDS, 100 for DRS and 0x66 for NCS.
        return can -> can.id == 128 && can.service_code == service_code;
    }

    /** Calls run() until the condition holds, failing after 3 s. */
    static void runUntil(Receiver receiver, BooleanSupplier condition) throws InterruptedException {
        // 150 rounds of run() with a 20 ms sleep give about 3 s; the assert after the loop reports
        // a condition that never became true.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            receiver.run();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void subscribersGetEachTypeOnceItChanges() throws Exception {
        Peer peer = new Peer(47101);
        Receiver receiver = new Receiver((short) 1, (short) 5, GROUP, 47101, 47101);
        Map<Long, List<Object>> got = new ConcurrentHashMap<>();
        for (long id = 301; id <= 307; id++) {
            got.put(id, new CopyOnWriteArrayList<>());
        }
        // The class of the initial value picks each item's type: int, float, double, char4, bool,
        // string and indexed floats for 301 to 307.
        receiver.requestData(301, BIT11, got.get(301L)::add, 0);
        receiver.requestData(302, BIT11, got.get(302L)::add, 0.0f);
        receiver.requestData(303, BIT11, got.get(303L)::add, 0.0);
        receiver.requestData(304, BIT11, got.get(304L)::add, new ArrayList<Short>());
        receiver.requestData(305, BIT11, got.get(305L)::add, false);
        receiver.requestData(306, BIT29, got.get(306L)::add, "");
        receiver.requestData(307, BIT11, got.get(307L)::add, new Vector<Float>());
        // A datagram that is no whole number of frames is dropped, and receiving goes on.
        peer.m_socket.send(new DatagramPacket(new byte[15], 15, peer.m_group, 47101));
        peer.send(can_t.writeIntToCan(301, 42, (short) 1, (short) 9));
        peer.send(can_t.writeFloatToCan(302, 1.5f, (short) 1, (short) 9));
        peer.send(can_t.writeFloatToCan(303, 2.25f, (short) 1, (short) 9));
        peer.send(can_t.writeChar4ToCan(304, new short[] { 1, 2, 3, 250 }, (short) 1, (short) 9));
        peer.send(can_t.writeBoolToCan(305, true, (short) 1, (short) 9));
        // Item 306 is 29 bit, so on the wire its id carries the top bit 0x80000000.
        peer.send(can_t.writeStringToCan(0x80000000L | 306, "hello", (short) 1, (short) 9));
        // The vector appends at index == size, ignores index 5 beyond it and overwrites index 0.
        peer.send(can_t.writeIndexedFloatToCan(307, 1.0f, (short) 0, (short) 1, (short) 9));
        peer.send(can_t.writeIndexedFloatToCan(307, 2.0f, (short) 1, (short) 2, (short) 9));
        peer.send(can_t.writeIndexedFloatToCan(307, 9.0f, (short) 5, (short) 3, (short) 9));
        peer.send(can_t.writeIndexedFloatToCan(307, 5.0f, (short) 0, (short) 4, (short) 9));
        // Tracing 307: index 0 set to 1.0 gives [1.0], index 1 set to 2.0 gives [1.0, 2.0], index
        // 5 is skipped, and index 0 set to 5.0 gives [5.0, 2.0].
        runUntil(receiver, () -> got.values().stream().noneMatch(List::isEmpty) && new Vector<>(List.of(5.0f, 2.0f)).equals(got.get(307L).get(0)));
        assertEquals(List.of(42), got.get(301L));
        assertEquals(List.of(1.5f), got.get(302L));
        assertEquals(List.of(2.25), got.get(303L));
        // 250 lies above the signed byte range, yet it comes back as 250.
        assertEquals(List.of(List.of((short) 1, (short) 2, (short) 3, (short) 250)), got.get(304L));
        assertEquals(List.of(true), got.get(305L));
        assertEquals(List.of("hello"), got.get(306L));

        // The same int again is not notified; the string change after it shows it was read.
        peer.send(can_t.writeIntToCan(301, 42, (short) 2, (short) 9));
        peer.send(can_t.writeStringToCan(0x80000000L | 306, "bye", (short) 2, (short) 9));
        runUntil(receiver, () -> got.get(306L).size() == 2);
        assertEquals(List.of(42), got.get(301L));

        List<Object> second = new ArrayList<>();
        // A subscriber added after a value has arrived gets the cached 42 at once, without any
        // run() call.
        receiver.requestData(301, BIT11, second::add, 0);
        assertEquals(List.of(42), second);
    }

    @Test
    void runRequestsUnheardItemsOnceIn15Seconds() throws Exception {
        Peer peer = new Peer(47102);
        Receiver receiver = new Receiver((short) 1, (short) 5, GROUP, 47102, 47102);
        receiver.requestData(331, BIT11, value -> { }, 0);
        receiver.requestData(332, BIT29, value -> { }, 0);
        for (int i = 0; i < 5; i++) {
            receiver.run();
        }
        // The data frame goes out after the requests, so reading up to it also collects those
        // requests in seen.
        receiver.sendData(331, BIT11, 1);
        peer.expect(can -> can.id == 331);
        List<Long> requested = new ArrayList<>();
        for (can_t can : peer.seen) {
            if (request(100).test(can)) {
                // The requester puts its own node id, 5, in the message code.
                assertEquals(5, can.message_code);
                // The data holds the requested id, with the top bit set for the 29-bit item 332.
                requested.add(can.getUnsignedIntFromCan());
            }
        }
        requested.sort(null);
        assertEquals(List.of(331L, 0x80000000L | 332), requested);
    }

    @Test
    void sendDataWritesRegisteredItemsOfTheirType() throws Exception {
        Peer peer = new Peer(47103);
        Receiver receiver = new Receiver((short) 1, (short) 5, GROUP, 47103, 47103);
        receiver.requestData(311, BIT11, value -> { }, 0);
        receiver.requestData(312, BIT11, value -> { }, 0.0f);
        receiver.requestData(313, BIT11, value -> { }, 0.0);
        receiver.requestData(314, BIT11, value -> { }, new ArrayList<Short>());
        receiver.requestData(315, BIT11, value -> { }, false);
        receiver.requestData(316, BIT11, value -> { }, "");

        // 319 was never registered, so nothing is sent for it, which is checked below once 311 has
        // arrived.
        receiver.sendData(319, BIT11, 7);
        receiver.sendData(311, BIT11, -7);
        can_t can = peer.expect(c -> c.id == 311);
        assertTrue(peer.seen.stream().noneMatch(c -> c.id == 319));
        assertEquals(5, can.node_id);
        // Data types on the wire are 3 for int, 2 for float and double, 15 for char4, 10 for bool
        // and 100 for string.
        assertEquals(3, can.data_type);
        assertEquals(-7, can.getIntFromCan());
        receiver.sendData(312, BIT11, 1.25f);
        assertEquals(1.25f, peer.expect(c -> c.id == 312 && c.data_type == 2).getFloatFromCan());
        receiver.sendData(313, BIT11, 2.5);
        assertEquals(2.5, peer.expect(c -> c.id == 313 && c.data_type == 2).getDoubleFromCan());
        receiver.sendData(314, BIT11, new ArrayList<>(List.of((short) 1, (short) 2, (short) 3, (short) 200)));
        assertEquals(200, peer.expect(c -> c.id == 314 && c.data_type == 15).getChar4FromCan()[3]);
        receiver.sendData(315, BIT11, true);
        assertTrue(peer.expect(c -> c.id == 315 && c.data_type == 10).getBoolFromCan());
        receiver.sendData(316, BIT11, "abcde");
        assertEquals("abcde", peer.expect(c -> c.id == 316 && c.data_type == 100).getStringFromCan());

        RuntimeException e = assertThrows(RuntimeException.class, () -> receiver.sendData(311, BIT11, "7"));
        assertEquals("Wrong type", e.getMessage());
        // A group that can't be joined fails at once, not with a node that has no socket.
        assertThrows(UncheckedIOException.class, () -> new Receiver((short) 1, (short) 5, "[" + GROUP, 47103, 47103));
    }

    @Test
    void emptiedStringReachesOtherReceivers() throws Exception {
        // Two receivers share one port as nodes 5 and 6, so each hears the other's frames.
        Receiver sender = new Receiver((short) 1, (short) 5, GROUP, 47104, 47104);
        Receiver receiver = new Receiver((short) 1, (short) 6, GROUP, 47104, 47104);
        List<String> got = new CopyOnWriteArrayList<>();
        sender.requestData(341, BIT11, value -> { }, "");
        receiver.requestData(341, BIT11, got::add, "");
        sender.sendData(341, BIT11, "abc");
        runUntil(receiver, () -> got.size() == 1);
        // The empty string still counts as a change from "abc" and reaches the second receiver.
        sender.sendData(341, BIT11, "");
        runUntil(receiver, () -> got.size() == 2);
        assertEquals(List.of("abc", ""), got);
    }

    @Test
    void stringChunkMergesAtItsIndex() {
        // Chunk index 1 of four-character chunks covers offsets 4 to 7, so "abcd" stays and "efgh"
        // becomes "WXYZ".
        can_t chunk = can_t.writeIndexedStringChunkToCan(342, "WXYZ", (short) 1, (short) 0, (short) 5);
        assertEquals("abcdWXYZ", chunk.getStringChunkFromCan("abcdefgh"));
    }

    @Test
    void ncsResponseWithOurUuidGivesTheNodeId() throws Exception {
        Peer peer = new Peer(47105);
        // With own node id 255, the receiver asks for an id by NCS during run().
        Receiver receiver = new Receiver((short) 1, (short) 255, GROUP, 47105, 47105);
        for (int i = 0; i < 10; i++) {
            receiver.run();
        }
        can_t ncs = peer.expect(request(0x66));
        // The NCS request's data holds the receiver's uuid, and flipping one bit of byte 3 gives a
        // different uuid.
        byte[] other_uuid = ncs.msg.clone();
        other_uuid[3] ^= 1;
        // The answer for the other uuid would give id 6 and must be ignored; only the matching
        // answer gives 7.
        peer.send(can_t.writeNodeServiceResponse((short) 1, (short) 0x66, (short) 4, other_uuid, (short) 6, 0x81));
        peer.send(can_t.writeNodeServiceResponse((short) 1, (short) 0x66, (short) 4, ncs.msg, (short) 7, 0x81));
        can_t ids = peer.expect(request(0).and(can -> can.node_id == 0));
        assertEquals(7, ids.message_code);
    }

    @Test
    void idsRequestIsAnsweredAndUnknownRequesterAsked() throws Exception {
        Peer peer = new Peer(47106);
        Receiver receiver = new Receiver((short) 3, (short) 5, GROUP, 47106, 47106);
        // The broadcast IDS request, with node id 0, goes out from the constructor before any
        // run(), carrying own id 5 as message code.
        assertEquals(5, peer.expect(request(0).and(can -> can.node_id == 0)).message_code);
        peer.send(can_t.writeIDSNodeServiceRequest((short) 0, (short) 9, 0x80));
        // The response comes from node 5 and carries requester 9 as its message code.
        can_t response = peer.expect(can -> can.id == 0x81);
        assertEquals(5, response.node_id);
        assertEquals(9, response.message_code);
        // Byte 1 holds the 3 given as the receiver's first constructor argument.
        assertEquals(List.of(1, 3, 100, 0), List.of((int) response.msg[0], (int) response.msg[1], (int) response.msg[2], (int) response.msg[3]));
        // Node 9 was not known, so the receiver then asks it with an IDS request addressed to node
        // 9.
        assertEquals(5, peer.expect(request(0).and(can -> can.node_id == 9)).message_code);
    }

    /** The only slow test: it waits out two real 15 s time-outs. */
    @Test
    void silentScsIsPokedThenDroppedAndAnIdAskedFor() throws Exception {
        Peer peer = new Peer(47107);
        Receiver receiver = new Receiver((short) 1, (short) 5, GROUP, 47107, 47107);
        Receiver other = new Receiver((short) 1, (short) 6, GROUP, 47107, 47107);
        // The peer announces node 1, revision 1, in an IDS response to node 5, then stays silent.
        peer.send(can_t.writeNodeServiceResponse((short) 1, (short) 0, (short) 16, new byte[] { 1, 1, 100, 0 }, (short) 5, 0x81));
        Thread.sleep(15100);
        for (int i = 0; i < 10; i++) {
            receiver.run();
            other.run();
        }
        // After the first time-out, node 1 is poked with an IDS request addressed to it.
        assertEquals(5, peer.expect(request(0).and(can -> can.node_id == 1)).message_code);
        // A second silent 15 s drops node 1, after which both receivers ask for node ids by NCS.
        Thread.sleep(15100);
        for (int i = 0; i < 20; i++) {
            receiver.run();
            other.run();
        }
        // Nodes that had fixed ids ask with different uuids, so they can't take the same id.
        long uuid = peer.expect(request(0x66)).getUnsignedIntFromCan();
        peer.expect(request(0x66).and(can -> can.getUnsignedIntFromCan() != uuid));
    }
}
