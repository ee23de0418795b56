package com.fenmevan.scs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class UDPConnector implements INetworkConnector<can_t> {


	public UDPConnector(String host_addr, int incoming_port, int outgoing_port) {
		port_outgoing = outgoing_port;
		try {
			group = InetAddress.getByName(host_addr);
			m_socket = new MulticastSocket(incoming_port);
			m_socket.setReuseAddress(true);
			m_socket.setTimeToLive(2);
			m_socket.joinGroup(group);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		m_receiver_thread = new Thread(receiver);
	}

	@Override
	protected void finalize() throws Throwable {
		m_thread_should_stop = true;
		try {
			m_socket.leaveGroup(group);
		} catch (IOException e) {
			e.printStackTrace();
		}
		m_socket.close();
	}

	private InetAddress group;
	private MulticastSocket m_socket;
	private IBusConnector<can_t> m_connector;
	private Thread m_receiver_thread;
	private int port_outgoing;

	public void send(can_t msg) {
		DatagramPacket p = new DatagramPacket(msg.getBuff(), msg.getLength(), group, port_outgoing);
		try {
			m_socket.send(p);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the receiving thread, so that no message arrives before the listener is there.
	 */
	public void setListener(IBusConnector<can_t> listener) {
		m_connector = listener;
		m_receiver_thread.start();
	}

	private void receive(can_t msg) {
		m_connector.receiveMessage(msg);
	}

	private boolean m_thread_should_stop = false;
	private Runnable receiver = new Runnable() {
		public void run() {
			byte buf[] = new byte[0x5A0];
			// a closed socket ends the thread as well
			while (!m_thread_should_stop && !m_socket.isClosed()) {
				DatagramPacket pack = new DatagramPacket(buf, buf.length);
				try {
					m_socket.receive(pack);
				} catch (IOException e) {
					// nothing was received, the buffer holds no new dataframe
					e.printStackTrace();
					continue;
				}
				if (pack.getLength() % 16 != 0) {
					// the dataframe is dropped, the thread goes on receiving
					System.err.println("Corrupted or malformed CAN Aerospace dataframe received.");
					continue;
				}
				// parse dataframe
				// it is possible that more than one message was received within
				// the dataframe, each message takes 16 bytes
				int num_of_can = pack.getLength() / 16;
				for (int i = 0; i < num_of_can; i++) {
					byte[] can_buffer = new byte[16];
					for (int j = 0; j < 16; j++) {
						can_buffer[j] = buf[j + i * 16];
					}
					receive(can_t.receiveRaw(can_buffer));
				}
			}
		}
	};

}
