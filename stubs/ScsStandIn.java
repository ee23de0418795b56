/*
 * Stand-in for the SCS, node 1 of the CAN Aerospace bus, which can't be had here. It hands out node
 * ids (NCS), answers IDS requests and serves the values typed on its standard input, on request
 * (DRS) too. It is no SCS: only what the project's nodes ask of node 1 is served.
 */
package com.fenmevan.scs;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ScsStandIn implements IBusConnector<can_t> {

	public static void main(String[] args) {
		if (args.length < 4) {
			System.out.println("usage: java -cp target/classes:target/stubs com.fenmevan.scs.ScsStandIn <group> <incoming_port> <outgoing_port> <software_revision>");
			return;
		}
		ScsStandIn scs = new ScsStandIn(new UDPConnector(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2])), Short.parseShort(args[3]));
		Main.readInput((key, value) -> scs.publish(new CanAeroMetadata(Long.parseLong(key[1]), Main.idWidth(key), SCS_NODE_ID), value));
	}

	ScsStandIn(INetworkConnector<can_t> connector, short software_revision) {
		m_network_connector = connector;
		m_software_revision = software_revision;
		connector.setListener(this);
	}

	/**
	 * Keeps the value as the item's current one and sends it at once.
	 */
	void publish(CanAeroMetadata meta, Object value) {
		CanAeroMetadata item = m_items.computeIfAbsent(meta.id(), k -> meta);
		m_values.put(item.id(), value);
		sendValue(item, value);
		System.out.println("Published " + (item.id() & 0x7fffffffL) + " = " + value);
	}

	private void sendValue(CanAeroMetadata item, Object value) {
		if (value instanceof Vector) {
			// One frame per element, the index in the service code.
			short index = 0;
			for (Object f : (Vector<?>) value) {
				send(can_t.writeIndexedFloatToCan(item.id(), (Float) f, index++, item.increaseMessageCode(), SCS_NODE_ID));
			}
		} else if (value instanceof ArrayList) {
			short[] chars = new short[4];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (Short) ((ArrayList<?>) value).get(i);
			}
			send(can_t.writeChar4ToCan(item.id(), chars, item.increaseMessageCode(), SCS_NODE_ID));
		} else if (value instanceof Integer) {
			send(can_t.writeIntToCan(item.id(), (Integer) value, item.increaseMessageCode(), SCS_NODE_ID));
		} else if (value instanceof Number) {
			// Floats and doubles both go out as float frames.
			send(can_t.writeFloatToCan(item.id(), ((Number) value).floatValue(), item.increaseMessageCode(), SCS_NODE_ID));
		} else if (value instanceof Boolean) {
			send(can_t.writeBoolToCan(item.id(), (Boolean) value, item.increaseMessageCode(), SCS_NODE_ID));
		} else {
			send(can_t.writeStringToCan(item.id(), (String) value, item.increaseMessageCode(), SCS_NODE_ID));
		}
	}

	@Override
	public short ownNodeId() {
		return SCS_NODE_ID;
	}

	@Override
	public void send(can_t msg) {
		m_network_connector.send(msg);
	}

	@Override
	public void send(Vector<can_t> msg) {
		for (can_t can : msg) {
			send(can);
		}
	}

	@Override
	public void receiveMessage(Vector<can_t> msg) {
		for (can_t can : msg) {
			receiveMessage(can);
		}
	}

	/**
	 * Answers the service requests (id 128) of other nodes; the requester is in the message code.
	 */
	@Override
	public void receiveMessage(can_t message) {
		short requestor = message.message_code;
		if ((message.id & 0x7fffffffL) != 128 || requestor == SCS_NODE_ID) {
			return;
		}
		switch (message.service_code) {
			case 0: // IDS, to every node or to us
				if (message.node_id == 0 || message.node_id == SCS_NODE_ID) {
					byte[] buf = { 1, (byte) m_software_revision, 100, 0 };
					send(can_t.writeNodeServiceResponse(SCS_NODE_ID, (short) 0, (short) 16, buf, requestor, 0x81));
					System.out.println("Answered IDS of node " + requestor);
				}
				break;
			case 0x64: { // DRS, the requested id with its width bit in the data
				long requested_id = message.getUnsignedIntFromCan();
				AS_IDwidth id29 = (requested_id & 0x80000000L) != 0 ? AS_IDwidth.BIT29 : AS_IDwidth.BIT11;
				CanAeroMetadata item = m_items.get(new CanAeroMetadata(requested_id & 0x7fffffffL, id29, SCS_NODE_ID).id());
				if (item != null) {
					sendValue(item, m_values.get(item.id()));
					System.out.println("Answered DRS of node " + requestor + " for " + (requested_id & 0x7fffffffL));
				}
				break;
			}
			case 0x66: { // NCS, the uuid in the data; a uuid asking again gets the same id
				short node_id = m_assigned_ids.computeIfAbsent(message.getUnsignedIntFromCan(), k -> m_next_node_id++);
				send(can_t.writeNodeServiceResponse(SCS_NODE_ID, (short) 0x66, message.data_type, message.msg, node_id, 0x81));
				System.out.println("Assigned node id " + node_id);
				break;
			}
			default:
				break;
		}
	}

	private static final short SCS_NODE_ID = 1;
	private final INetworkConnector<can_t> m_network_connector;
	private final short m_software_revision;
	private final Map<Long, CanAeroMetadata> m_items = new ConcurrentHashMap<>();
	private final Map<Long, Object> m_values = new ConcurrentHashMap<>();
	private final Map<Long, Short> m_assigned_ids = new ConcurrentHashMap<>();
	private short m_next_node_id = 2;
}
