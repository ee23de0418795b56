package com.fenmevan.scs;

import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridges the network connector and the data manager. It sorts incoming frames into service
 * requests, service responses and data, and keeps a list of the nodes heard from. A node id of 255
 * means this node has not been assigned an id yet.
 */
public class CanAeroBusConnector implements IBusConnector<can_t> {

    public CanAeroBusConnector(ICanAeroDataManager manager, INetworkConnector<can_t> connector, short own_node_id, short config_revision) {
        m_manager = manager;
        m_network_connector = connector;
        m_config_revision = config_revision;
        // A random value in 0..2^31-2 identifies this node in NCS requests until an NCS response
        // carrying the same value arrives. 255 means no id has been assigned; a node with a fixed
        // id asks too once it loses the SCS, so it needs its own value as well.
        m_gen_uuid = new Random().nextInt(Integer.MAX_VALUE);
        if (own_node_id == 255) {
            m_own_node_id = 255;
        } else {
            m_own_node_id = own_node_id;
            // m_network_connector must already be assigned, because sendIDS sends through it. Node
            // 0 is the address that every node accepts requests on.
            sendIDS((short) 0);
        }
        m_connected_clients = new ConcurrentHashMap<>();
        // Registered last so that no incoming message can reach receiveMessage before
        // m_connected_clients exists.
        connector.setListener(this);
    }

    @Override
    public short ownNodeId() {
        return m_own_node_id;
    }

    @Override
    public void send(can_t msg) {
        m_network_connector.send(msg);
    }

    @Override
    public void send(Vector<can_t> msg) {
        throw new RuntimeException("Writing of vectors not implemented yet");
    }

    @Override
    public void receiveMessage(can_t message) {
        long id = message.id;
        // Bit 31 marks a 29-bit id, so it is masked off before comparing. Service requests use id
        // 0x80 (128), responses 0x81, and data ids lie strictly between 300 and 1900.
        if ((id & 0x7fffffffL) == 128) {
            // Node service request
            if (((message.node_id == 0) || (message.node_id == m_own_node_id)) && (message.message_code != m_own_node_id)) {
                processServiceRequests(message);
            }
        } else if ((id & 0x7fffffffL) == 0x81) {
            // Node service response
            if (message.node_id != m_own_node_id) {
                processServiceResponses(message);
            }
        } else if ((id & 0x7fffffffL) > 300 && (id & 0x7fffffffL) < 1900) {
            // Node data message
            if (message.node_id != m_own_node_id) {
                // We forward to the data manager.
                m_manager.incomingData(message);
                // A data frame from a listed node counts as a keep-alive.
                ConnectedClient known_client = m_connected_clients.get(message.node_id);
                if (known_client != null) {
                    // This node is known to us.
                    known_client.resetTimer();
                }
            }
        } else {
            System.err.println("Received CAN ID " + (id & 0x7fffffffL) + ", not a supported ID. See SCS standards addendum document.");
        }
    }

    @Override
    public void receiveMessage(Vector<can_t> msg) {
        for (can_t can : msg) {
            receiveMessage(can);
        }
    }

    /**
     * Each listed node gets two time-outs. On the first, it is sent an IDS and poked, which
     * restarts its timer. If nothing resets the timer before the second, it is removed. Losing
     * node 1, the SCS, sets the own id back to 255, so the next cycle asks for an id again.
     */
    void doHouseKeeping() {
        if (m_own_node_id == 255) {
            // We have not received a node id from the SCS, so we send a new
            // NCS in every house keeping cycle
            can_t req_node_id = can_t.writeNCSNodeServiceRequest(m_gen_uuid, 128);
            send(req_node_id);
        }

        Set<Short> keyset = m_connected_clients.keySet();
        for (Short key : keyset) {
            if (m_connected_clients.get(key).hasTimedOut() && m_connected_clients.get(key).wasPoked()) {
                // Client is dead, we remove it from the list.
                if (m_connected_clients.get(key).nodeId() == 1) {
                    System.out.println("Lost connection with SCS, resetting into uninitialized state.");
                    m_own_node_id = 255;
                }
                m_connected_clients.remove(key);
            } else if (m_connected_clients.get(key).hasTimedOut()) {
                // Client needs a poke.
                sendIDS(m_connected_clients.get(key).nodeId());
                m_connected_clients.get(key).poke();
            }
        }
    }

    private void processServiceRequests(can_t message) {
        switch (message.service_code) {
            case 0: // IDS Identify device
                // IDS is only answered once this node has an id. Without one, housekeeping sends
                // another NCS request instead.
                if (m_own_node_id != 255) {
                    short requestor_node_id = message.message_code;
                    System.out.println("Got IDS from node " + requestor_node_id);
                    byte[] buf = new byte[4];
                    buf[0] = 1; // Byte 0: id distribution mode. We cannot deal with others at this time.
                    buf[1] = (byte) m_config_revision; // Byte 1: We only accept configuration files at this revision and above.
                    buf[2] = 100; // Byte 2: We support DRS but nothing else
                    buf[3] = 0; // Byte 3: Ignored by NCS, this is the MCS/MIS length.
                    // Our IDS reply goes back to the requester on the response id 0x81.
                    can_t response = can_t.writeNodeServiceResponse(m_own_node_id, (short) 0, (short) 0x10, buf, requestor_node_id, 0x81);
                    send(response);

                    // An IDS from an unlisted node is answered with our own IDS. Its reply then
                    // adds it to the list.
                    ConnectedClient known_client = m_connected_clients.get(requestor_node_id);
                    if (known_client == null) {
                        // This node is not known to us, we demand that it identifies itself.
                        System.out.println("Node " + requestor_node_id + " is unknown, IDS sent");
                        sendIDS(requestor_node_id);
                    } else {
                        // This node is known to us, it keeps alive, resetting the clock.
                        System.out.println("Node " + requestor_node_id + " is known, its timer was reset.");
                        known_client.resetTimer();
                    }
                } else {
                    doHouseKeeping();
                }
                break;
            case 0x07: // STS
                m_manager.handleSTS();
                break;
            case 0x0c: // MIS
            // MIS and MCS are served only for listed nodes. MCS passes its first and second
            // unsigned shorts on to the manager.
            case 0x0d: { // MCS
                short requestor_node_id = message.message_code;
                ConnectedClient known_client = m_connected_clients.get(requestor_node_id);
                if (known_client == null) {
                    // This node is not known to us.
                    System.out.println("Received MCS from unknown client.");
                } else {
                    if (message.service_code == 0x0d) {
                        m_manager.handleMCS(message.getFirstUnsignedShortFromCan(), message.getSecondUnsignedShortFromCan());
                    } else {
                        m_manager.handleMIS();
                    }
                }
                break;
            }
            case 0x64: // DRS Data request service
            {
                short requestor_node_id = message.message_code;
                ConnectedClient known_client = m_connected_clients.get(requestor_node_id);
                if (known_client != null) {
                    // This node is known to us.
                    known_client.resetTimer();
                    // The requested id is passed on with bit 31 intact. It is masked only for the
                    // log line.
                    long requested_id = message.getUnsignedIntFromCan();
                    System.out.println("Will handle DRS " + (requested_id & 0x7fffffffL));
                    m_manager.handleDRS(requested_id);
                } else {
                    // This node is not known to us, we demand that it identifies itself.
                    System.out.println("Node " + requestor_node_id + " is unknown, IDS sent.");
                    sendIDS(requestor_node_id);
                }
                break;
            }
            case 0x66: // NCS
                // NCS requests are left to the SCS. A request carrying our own uuid is not logged.
                if (message.getUnsignedIntFromCan() != m_gen_uuid) {
                    System.out.println("DEBUG: Someone asked for an NCS, I won't answer. SCS must do this.");
                }
                break;
            default:
                System.err.println("Unknown Node Service Request with service code " + message.service_code);
                break;
        }
    }

    private void processServiceResponses(can_t message) {
        switch (message.service_code) {
            case 0: { // IDS Identify device response
                short client_node_id = message.node_id;
                short client_hardware_revision = message.getUCharFromCan((short) 0);
                short client_software_revision = message.getUCharFromCan((short) 1);
                short client_identifier_distribution = message.getUCharFromCan((short) 2);
                short client_header_type = message.getUCharFromCan((short) 3);
                // Only header type 0 with id distribution 100 is accepted. Any other IDS reply is
                // dropped without listing the node.
                if ((client_header_type != 0) || (client_identifier_distribution != 100)) {
                    System.err.println("Node " + message.node_id + " has unacceptable id distribution or header type and was refused.");
                    break;
                }
                // Node 1's software revision must be at least m_config_revision. Otherwise the
                // exception propagates out of receiveMessage.
                if ((client_node_id == 1) && (m_config_revision > client_software_revision)) {
                    throw new RuntimeException("This application requires SCS with minimum config revision " + m_config_revision
                            + ", but your SCS has only " + client_software_revision + ". You must update SCS to run this application.");
                }
                ConnectedClient client = new ConnectedClient(client_node_id, client_hardware_revision, client_software_revision, client_identifier_distribution,
                        client_header_type);
                ConnectedClient known_client = m_connected_clients.get(client_node_id);
                if (known_client != null) {
                    // Node already in the list. We refresh the timer.
                    known_client.resetTimer();
                } else {
                    // Node unknown, we will add it to the list.
                    System.out.println("Node " + client_node_id + " with hardware rev " + client_hardware_revision + ", software rev "
                            + client_software_revision + " added to list of known clients.");
                    m_connected_clients.put(client_node_id, client);
                }
                break;
            }
            case 0x66: { // NCS
                long uuid = message.getUnsignedIntFromCan();
                // An NCS reply is ours only if it echoes our uuid. message_code holds the assigned
                // id, and the IDS to node 0 then announces us.
                if (uuid == m_gen_uuid) {
                    m_own_node_id = message.message_code;
                    sendIDS((short) 0);
                }
                break;
            }
            default:
                System.out.println("Unknown Node Service Response with service code " + message.service_code + " from node " + message.node_id);
                break;
        }
    }

    public void sendSTS(short node_id) {
        byte[] buf = new byte[4];
        can_t request = can_t.writeNodeServiceRequest(node_id, (short) 7, (short) 0, buf, m_own_node_id, 0x80);
        send(request);
    }

    public void sendMCS(short node_id, int module, int mode) {
        can_t request = can_t.writeMCSNodeServiceRequest(node_id, module, mode, m_own_node_id, 0x80);
        send(request);
    }

    public void sendDRS(long request_id, boolean id29, short node_id) {
        // For 29-bit ids, bit 31 and above are set; for 11-bit ids they are cleared. For example,
        // 0x123 becomes 0xFFFFFFFF80000123 or 0x123.
        long id = id29 ? (request_id | 0xffffffff80000000L) : (request_id & 0x7fffffffL);
        can_t request = can_t.writeDRSNodeServiceRequest((short) 0, id, node_id, 0x80);
        send(request);
    }

    public void sendIDS(short node_id) {
        can_t request = can_t.writeIDSNodeServiceRequest(node_id, m_own_node_id, 0x80);
        send(request);
    }

    private short m_config_revision;
    private ICanAeroDataManager m_manager;
    private INetworkConnector<can_t> m_network_connector;
    private short m_own_node_id;
    private long m_gen_uuid;
    private ConcurrentHashMap<Short, ConnectedClient> m_connected_clients;
}
