package com.fenmevan.scs;

import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receiver class owns the data objects received from the network and provides data to
 * consumers who want to get data published via CAN.
 * 
 */
public class Receiver implements ICanAeroDataManager {

	// private maps
	/**
	 * register of all data items in the receiver.
	 */
	private ConcurrentHashMap<CanAeroMetadata, IDataReference> m_data_map;
	// utilities
	private UDPConnector m_network_connector;
	private CanAeroBusConnector m_bus_connector;

	/**
	 * Constructor of main Receiver class.
	 * 
	 * @param required_software_revision
	 *            the required revision of the CAN-aerospace software.
	 * @param own_node_id
	 *            the node ID that identifies this instance.
	 */
	Receiver(short required_software_revision, short own_node_id, String host_addr, int incoming_port, int outgoing_port) {
		m_data_map = new ConcurrentHashMap<CanAeroMetadata, IDataReference>();
		m_network_connector = new UDPConnector(host_addr, incoming_port, outgoing_port);
		m_bus_connector = new CanAeroBusConnector(this, m_network_connector, own_node_id, required_software_revision);
	}

	/**
	 * Request Integer data from the network.
	 * 
	 * @see requestData(long id, AS_IDwidth id29, IUpdateable<Integer> update, Integer ref)
	 */
	public void requestData(long id, AS_IDwidth id29, IUpdateable<Integer> update, Integer ref) {
		CanAeroMetadata meta = new CanAeroMetadata(id, id29, m_bus_connector.ownNodeId());
		if (!m_data_map.containsKey(meta)) {
			IDataReference data = new DataReferenceInt(update);
			m_data_map.put(meta, data);
		} else {
			m_data_map.get(meta).signUp(update);
		}
	}

	/**
	 * Request Float data from the network.
	 * 
	 * @see requestData(long id, AS_IDwidth id29, IUpdateable<Float> update, Float ref)
	 */
	public void requestData(long id, AS_IDwidth id29, IUpdateable<Float> update, Float ref) {
		CanAeroMetadata meta = new CanAeroMetadata(id, id29, m_bus_connector.ownNodeId());
		if (!m_data_map.containsKey(meta)) {
			IDataReference data = new DataReferenceFloat(update);
			m_data_map.put(meta, data);
		} else {
			m_data_map.get(meta).signUp(update);
		}
	}

	/**
	 * Request Double data from the network.
	 * 
	 * @see requestData(long id, AS_IDwidth id29, IUpdateable<Double> update, Double ref)
	 */
	public void requestData(long id, AS_IDwidth id29, IUpdateable<Double> update, Double ref) {
		CanAeroMetadata meta = new CanAeroMetadata(id, id29, m_bus_connector.ownNodeId());
		if (!m_data_map.containsKey(meta)) {
			IDataReference data = new DataReferenceDouble(update);
			m_data_map.put(meta, data);
		} else {
			m_data_map.get(meta).signUp(update);
		}
	}

	/**
	 * Request 4 shorts data from the network.
	 * 
	 * @see requestData(long id, AS_IDwidth id29, IUpdateable<ArrayList<Short>> update, ArrayList<Short> ref)
	 */
	public void requestData(long id, AS_IDwidth id29, IUpdateable<ArrayList<Short>> update, ArrayList<Short> ref) {
		CanAeroMetadata meta = new CanAeroMetadata(id, id29, m_bus_connector.ownNodeId());
		if (!m_data_map.containsKey(meta)) {
			IDataReference data = new DataReferenceChar4(update);
			m_data_map.put(meta, data);
		} else {
			m_data_map.get(meta).signUp(update);
		}
	}

	/**
	 * Request Boolean data from the network.
	 * 
	 * @see requestData(long id, AS_IDwidth id29, IUpdateable<Boolean> update, Boolean ref)
	 */
	public void requestData(long id, AS_IDwidth id29, IUpdateable<Boolean> update, Boolean ref) {
		CanAeroMetadata meta = new CanAeroMetadata(id, id29, m_bus_connector.ownNodeId());
		if (!m_data_map.containsKey(meta)) {
			IDataReference data = new DataReferenceBool(update);
			m_data_map.put(meta, data);
		} else {
			m_data_map.get(meta).signUp(update);
		}
	}

	/**
	 * Request String data from the network.
	 * 
	 * @see requestData(long id, AS_IDwidth id29, IUpdateable<String> update, String ref)
	 */
	public void requestData(long id, AS_IDwidth id29, IUpdateable<String> update, String ref) {
		CanAeroMetadata meta = new CanAeroMetadata(id, id29, m_bus_connector.ownNodeId());
		if (!m_data_map.containsKey(meta)) {
			IDataReference data = new DataReferenceString(update);
			m_data_map.put(meta, data);
		} else {
			m_data_map.get(meta).signUp(update);
		}
	}

	/**
	 * Request Float vector data from the network.
	 * 
	 * @param id
	 *            identifies the item on the bus.
	 * @param id29
	 *            is set to BIT29, if extended ID shall be used.
	 * @param update
	 *            the method to be called when new data is available.
	 * @param ref
	 *            reference to the variable to be updated.
	 */
	public void requestData(long id, AS_IDwidth id29, IUpdateable<Vector<Float>> update, Vector<Float> ref) {
		CanAeroMetadata meta = new CanAeroMetadata(id, id29, m_bus_connector.ownNodeId());
		if (!m_data_map.containsKey(meta)) {
			IDataReference data = new DataReferenceFloatVector(update);
			m_data_map.put(meta, data);
		} else {
			m_data_map.get(meta).signUp(update);
		}
	}	

	public boolean handleDRS(long id) {
		// not implemented
		return false;
	}

	public void handleMCS(int module, int mode) {
		// not implemented
	}

	public void handleSTS() {
		// not implemented
	}

	public void handleMIS() {
		// not implemented
	}

	/**
	 * Imports recently received data from the network and puts it into the
	 * DataReference item if the data is registered.
	 * 
	 * @see incomingData(can_t msg)
	 */
	public void incomingData(can_t msg) {
		CanAeroMetadata meta = new CanAeroMetadata(msg.getUnflaggedIdFromCan(), msg.getFlagFromCan(), m_bus_connector.ownNodeId());
		Set<CanAeroMetadata> keyset = m_data_map.keySet();
		for (CanAeroMetadata m : keyset) {
			if (m.equals(meta)) {
				meta = m;
			}
		}
		IDataReference reference = m_data_map.get(meta);
		// do we have the data? and is it accessible?
		if (reference != null) {
			reference.readFromCan(meta, msg);
		}
	}

	/**
	 * Sends the given value for a registered data item to the bus. Values for
	 * unregistered items are ignored.
	 */
	public void sendData(long id, AS_IDwidth id29, Object value) {
		CanAeroMetadata meta = new CanAeroMetadata(id & 0x7FFFFFFFL, id29, m_bus_connector.ownNodeId());
		Set<CanAeroMetadata> keyset = m_data_map.keySet();
		for (CanAeroMetadata key : keyset) {
			if (meta.id() == key.id()) {
				meta = key;
			}
		}
		IDataReference reference = m_data_map.get(meta);
		if (reference != null) {
			m_bus_connector.send(reference.write(meta, value));
		}
	}

	// helpers for run method
	private long counter;

	/**
	 * Does housekeeping every tenth call, sends pending data requests and
	 * updates all registered data items.
	 * 
	 */
	public void run() {
		counter++;
		if (counter % 10 == 0) {
			m_bus_connector.doHouseKeeping();
		}
		for (CanAeroMetadata meta : m_data_map.keySet()) {
			if (m_data_map.get(meta).needsRequest()) {
				m_bus_connector.sendDRS(meta.id() & 0x7FFFFFFFL, (meta.id() & ~0x7FFFFFFFL) != 0, m_bus_connector.ownNodeId());
				m_data_map.get(meta).requested();
			}
			m_data_map.get(meta).update();
		}
	}
}
