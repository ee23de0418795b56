package com.fenmevan.scs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The CAN data structure. Creating an instance of this object is preferred way
 * of data exchange between classes.
 * 
 */

public class can_t {

	/**
	 * The actual 32 bit id of CAN messages. Can be written as decimal or
	 * hexadecimal. Extended IDs (29 bit) are specified by the MSB being set. 
	 */
	long id;
	/**
	 * Datalength code, specifying the length of the dataframe in bytes.
	 */
	short dlc;
	/**
	 * Node id of sending node. Each instance of the driver must have it's own
	 * unique node id, otherwise communication is prevented, as multiple
	 * participants could not be differentioated.
	 */
	short node_id;
	/**
	 * The ASType is part of the CAN-aerospace documentation and specifies the data format.
	 */
	short data_type;
	/**
	 * The service code is only present in certain EAS types, for instance to
	 * request device informations or installed firmware version. For normal
	 * data, this field is not to be touched, as it is overwritten by array
	 * indexing values, if the used data format makes it necessary.
	 */
	short service_code;
	/**
	 * Only present, if SC is present. With the MC it is possible to refine or
	 * alter the meaning of an embedded SC, IDI for instance.
	 */
	short message_code;
	/**
	 * Buffer for the 4 byte message. Format has to match the specifications
	 * of the data type specifying the data format.
	 */
	byte msg[];

	/**
	 * Default constructor of the main can network data structure class.
	 * 
	 */
	public can_t(long id, short dlc, short node_id, short data_type, short service_code, short message_code, byte[] msg_buffer) {
		assert (msg_buffer.length == 4);
		this.id = id;
		this.dlc = dlc;
		this.node_id = node_id;
		this.data_type = data_type;
		this.service_code = service_code;
		this.message_code = message_code;
		msg = msg_buffer;
	}

	public int getIntFromCan() {
		assert (data_type == 3);
		return getSigned32FromRaw(msg, 0);
	}

	public short[] getChar4FromCan() {
		assert (data_type == 15);
		short[] char4 = new short[4];
		for (int i = 0; i < 4; i++) {
			char4[i] = getUnsigned8FromRaw(msg, i);
		}
		return char4;
	}

	public long getUnsignedIntFromCan() {
		assert (data_type == 3);
		return getUnsigned32FromRaw(msg, 0);
	}
	
	public int getFirstUnsignedShortFromCan() {
		
		assert (data_type == 13);
		return getUnsigned16FromRaw(msg, 0);		
	}

	public int getSecondUnsignedShortFromCan() {
		
		assert (data_type == 13);
		return getUnsigned16FromRaw(msg, 2);		
	}

	public float getFloatFromCan() {
		assert (data_type == 2);
		return getFloatFromRaw(msg, 0);
	}

	public double getDoubleFromCan() {
		// doubles are read as floats
		return getFloatFromCan();
	}

	public boolean getBoolFromCan() {
		assert (data_type == 10);
		return getUnsigned8FromRaw(msg, 0) != 0;
	}

	public String getStringFromCan() {
		assert (data_type == 100);
		int length = Math.max(0, dlc - 4);
		char[] chars = new char[length];
		for (int i = 0; i < length && i < 4; i++) {
			short c = getUnsigned8FromRaw(msg, i);
			if (c == 0) {
				// null is not a character, replace with space
				chars[i] = ' ';
			} else {
				chars[i] = (char) c;
			}
		}
		if (length == 5) {
			if (service_code == 0) {
				chars[4] = ' ';
			} else {
				chars[4] = (char) service_code;
			}
		}
		return String.copyValueOf(chars);
	}

	public String getStringChunkFromCan(String data) {
		assert (data_type == 25);
		char[] chars = new char[4];
		for (int i = 0; i < 4; i++) {
			short c = getUnsigned8FromRaw(msg, i);
			if (c == 0) {
				// null is not a character, replace with space
				chars[i] = ' ';
			} else {
				chars[i] = (char) c;
			}
		}
		int startpos = service_code;
		String temp = data.substring(0, startpos * 4);
		temp = temp.concat(String.copyValueOf(chars));
		temp = temp.concat(data.substring((startpos + 1) * 4, data.length()));
		return temp;
	}

	public short getUCharFromCan(short position) {
		assert (data_type == 10 || data_type == 16);
		if (position > 0) {
			assert (position < 4);
			assert (data_type == 16);
		}
		return getUnsigned8FromRaw(msg, position);
	}

	/**
	 * The different getters for the stored CAN element.
	 */
	public long getUnflaggedIdFromCan() {
		return id & 0x7FFFFFFFL;
	}

	public AS_IDwidth getFlagFromCan() {
		return (id & ~0x7FFFFFFFL) != 0 ? AS_IDwidth.BIT29 : AS_IDwidth.BIT11;
	}

	public int getIndexFromCan() {
		return service_code;
	}

	public short getASDataTypeFromCan() {
		return data_type;
	}

	/**
	 * Builds a CAN message holding a float type number.
	 * 
	 * 
	 */
	public static can_t writeFloatToCan(long id, float data, short message_code, short node_id) {
		long bits = Float.floatToIntBits(data);
		byte[] buf = getRawFromUnsigned32(bits);
		return new can_t(id, (short) 8, node_id /* ownnode */, (short) 2, (short) 0, message_code, buf);
	}

	public static can_t writeChar4ToCan(long id, short[] data, short message_code, short node_id) {
		// type 15 in CAN aerospace
		byte[] buf = new byte[4];
		for (int i = 0; i < 4; i++) {
			buf[i] = (byte) (data[i]);
		}
		return new can_t(id, (short) 8, node_id /* ownnode */, (short) 15, (short) 0, message_code, buf);
	}

	public static can_t writeIndexedFloatToCan(long id, float data, short index, short message_code, short node_id) {
		can_t can = writeFloatToCan(id, data, message_code, node_id);
		can.service_code = index;
		return can;
	}

	public static can_t writeIndexedIntToCan(long id, int data, short index, short message_code, short node_id) {
		can_t can = writeIntToCan(id, data, message_code, node_id);
		can.service_code = index;
		return can;
	}

	public static can_t writeIntToCan(long id, int data, short message_code, short node_id) {
		byte[] buf = getRawFromUnsigned32(data);
		return new can_t(id, (short) 8, node_id, (short) 3, (short) 0, message_code, buf);

	}

	public static can_t writeBoolToCan(long id, boolean data, short message_code, short node_id) {
		byte[] buf = new byte[4];
		buf[0] = data ? (byte) 1 : (byte) 0;
		buf[1] = 0;
		buf[2] = 0;
		buf[3] = 0;
		return new can_t(id, (short) 5, node_id, (short) 10, (short) 0, message_code, buf);
	}

	/**
	 * Builds a CAN string message of up to 5 characters; the fifth character
	 * is carried in the service code.
	 * 
	 * @param id ID of message
	 * @param data String data to be sent
	 * @param message_code message code for ID
	 * @param node_id own node ID
	 */
	public static can_t writeStringToCan(long id, String data, short message_code, short node_id) {
		// data length is 4 + strlen
		short dlc = 4;
		int strlen = data.length();
		short service_code = 0;
		if (strlen > 0) {
			assert (strlen <= 5);
			byte[] buf = new byte[4];
			buf[0] = (byte) data.charAt(0);
			if (strlen > 1) {
				buf[1] = (byte) data.codePointAt(1);
			}
			if (strlen > 2) {
				buf[2] = (byte) data.codePointAt(2);
			}
			if (strlen > 3) {
				buf[3] = (byte) data.codePointAt(3);
			}
			if (strlen > 4) {
				service_code = (byte) data.codePointAt(4);
			}
			dlc += strlen;
			return new can_t(id, dlc, node_id, (short) 100, service_code, message_code, buf);
		} else {
			// empty string gets sent with a zeroed buffer and a dlc of 4
			return new can_t(id, dlc, node_id, (short) 0, service_code, message_code, new byte[4]);
		}
	}

	/**
	 * Builds an indexed string chunk message (up to 4 chars, the index is carried in the SC). The string MUST be smaller than 5 chars.
	 * 
	 * @param id the CAN ID of the message
	 * @param data The string data to be sent
	 * @param index The index of the chunk.
	 * @param message_code message code for ID
	 * @param node_id The local node id
	 * @return prepared CAN telegram
	 */
	public static can_t writeIndexedStringChunkToCan(long id, String data, short index, short message_code, short node_id) {
		short dlc = 4;
		int strlen = data.length();
		assert (strlen <= 4);
		if (strlen > 0) {
			byte[] buf = new byte[4];
			buf[0] = (byte) data.charAt(0);
			if (strlen > 1) {
				buf[1] = (byte) data.codePointAt(1);
			}
			if (strlen > 2) {
				buf[2] = (byte) data.codePointAt(2);
			}
			if (strlen > 3) {
				buf[3] = (byte) data.codePointAt(3);
			}
			return new can_t(id, (short) (dlc + strlen), node_id, (short) 25, index, message_code, buf);
		} else {
			return new can_t(id, dlc, node_id, (short) 0, index, message_code, new byte[4]);
		}
	}

	/**
	 * Builds a CAN Aerospace Data Request message.
	 * 
	 * @param node_id
	 *            node id to be used as source for data
	 * @param param
	 *            parameter specifying the data to be sent
	 * @param requestor
	 *            node id of node requesting data
	 * @param channel
	 *            specific ID for the request, to discern other messages from the node
	 */
	public static can_t writeDRSNodeServiceRequest(short node_id, long param, short requestor, long channel) {
		return writeNodeServiceRequest(node_id, (short) 100, (short) 4, getRawFromUnsigned32(param),
				requestor, channel);
	}

	/**
	 * Builds an MCS node service request.
	 * 
	 * @param node_id
	 *            node id of the addressed node
	 * @param module
	 *            16 bit module value, sent in the first two bytes
	 * @param mode
	 *            16 bit mode value, sent in the last two bytes
	 * @param requestor
	 *            node id of the requesting node
	 * @param channel
	 *            ID of the request
	 */
	public static can_t writeMCSNodeServiceRequest(short node_id, int module, int mode, short requestor, long channel) {
		byte buf[] = new byte[4];
		buf[0] = (byte) ((module & 0xFF00) >> 8);
		buf[1] = (byte) (module & 0x00FF);
		buf[2] = (byte) ((mode & 0xFF00) >> 8);
		buf[3] = (byte) (mode & 0x00FF);
		return writeNodeServiceRequest(node_id, (short) 13, (short) 13, buf, requestor, channel);
	}

	/**
	 * Request an IDS service.
	 * 
	 * @param node_id
	 *            node id of the addressed node
	 * @param requestor
	 *            node id of the requesting node
	 * @param channel
	 *            ID of the request
	 */
	public static can_t writeIDSNodeServiceRequest(short node_id, short requestor, long channel) {
		byte[] buf = new byte[4];
		return writeNodeServiceRequest(node_id, (short) 0, (short) 0, buf, requestor, channel);
	}

	/**
	 * Request the NCS. 
	 * 
	 * @param node_uuid
	 *            identifying serial number of the device
	 * @param channel
	 *            identifies the NCS request
	 */
	public static can_t writeNCSNodeServiceRequest(long node_uuid, long channel) {
		byte buf[] = getRawFromUnsigned32(node_uuid);
		return writeNodeServiceRequest((short) 0, (short) 102, (short) 4, buf, (short) 0, channel);
	}

	public static can_t writeNodeServiceRequest(short node_id, short service_code, short type, byte[] msg_buffer, short msg_code,
			long channel) {
		return new can_t(channel, (short) 8, node_id, type, service_code, msg_code, msg_buffer);
	}

	/**
	 * Response to the node service request
	 * @param node_id the node id of the message
	 * @param service_code the service code of the service to be issued
	 * @param data_type data type (EAS)
	 * @param message_data data converted to according ASType
	 * @param message_code message code
	 * @param channel channel (CAN ID) on which the response will be issued
	 * @return prepared CAN telegram
	 */
	public static can_t writeNodeServiceResponse(short node_id, short service_code, short data_type, byte[] message_data,
			short message_code, long channel) {
		return new can_t(channel, (short) 8, node_id, data_type, service_code, message_code, message_data);
	}

	/**
	 * Prepares telegram to be sent onto the bus. The sizes of the class members are interpreted, as they have to match the sizes of their
	 * designated counterparts in the CAN aerospace protocol.
	 * Static length is given for the 4 byte message between SC and DLC.
	 * 
	 * @return byte array with necessary parameters to send a CAN message.
	 */
	byte[] getBuff() {
		// check the member vars to really contain valid data
		assert (node_id < 128 && node_id >= 0);
		assert (data_type < 128 && data_type >= 0);
		assert (service_code < 128 && service_code >= 0);
		assert (message_code < 128 && message_code >= 0);
		byte[] buf = new byte[16];
		buf[0] = (byte) ((id & 0xFF000000L) >> 24);
		buf[1] = (byte) ((id & 0x00FF0000L) >> 16);
		buf[2] = (byte) ((id & 0x0000FF00L) >> 8);
		buf[3] = (byte) (id & 0x000000FFL);
		buf[4] = (byte) (node_id & 0x00FF);
		buf[5] = (byte) (data_type & 0x00FF);
		buf[6] = (byte) (service_code & 0x00FF);
		buf[7] = (byte) (message_code & 0x00FF);
		for (int i = 0; i < 4; i++) {
			buf[8 + i] = msg[i];
		}
		buf[12] = (byte) (dlc & 0x00FF);
		for (int i = 1; i < 4; i++) {
			buf[12 + i] = 0;
		}
		return buf;
	}

	public int getLength() {
		return 16;
	}

	static can_t receiveRaw(byte[] buf) {
		int index = 0;
		// store id
		long can_id = getUnsigned32FromRaw(buf, index);
		index += 4;
		short node_id = getUnsigned8FromRaw(buf, index);
		index++;
		// asType
		short data_type = getUnsigned8FromRaw(buf, index);
		index++;
		short service_code = getUnsigned8FromRaw(buf, index);
		index++;
		short message_code = getUnsigned8FromRaw(buf, index);
		index++;
		byte[] msg_buffer = new byte[4];
		for (int i = 0; i < 4; i++) {
			msg_buffer[i] = buf[index++];
		}
		short dlc = getUnsigned8FromRaw(buf, index);
		index++;
		// remaining bytes are padding
		assert (index == 13);
		return new can_t(can_id, dlc, node_id, data_type, service_code, message_code, msg_buffer);
	}

	private static long getUnsigned32FromRaw(byte[] buff, int offset) {
		final int[] bytes = new int[4];
		bytes[0] = 0xFF & buff[offset];
		bytes[1] = 0xFF & buff[offset + 1];
		bytes[2] = 0xFF & buff[offset + 2];
		bytes[3] = 0xFF & buff[offset + 3];
		return (bytes[0] << 24 | bytes[1] << 16 | bytes[2] << 8 | bytes[3]) & 0xFFFFFFFFL;
	}

	private static byte[] getRawFromUnsigned32(final long arg) {
		byte[] buf = new byte[4];
		buf[0] = (byte) ((arg & 0xFF000000L) >> 24);
		buf[1] = (byte) ((arg & 0x00FF0000L) >> 16);
		buf[2] = (byte) ((arg & 0x0000FF00L) >> 8);
		buf[3] = (byte) (arg & 0x000000FFL);
		return buf;
	}

	private static int getSigned32FromRaw(byte[] buff, int offset) {
		final ByteArrayInputStream byte_stream = new ByteArrayInputStream(buff);
		final DataInputStream stream = new DataInputStream(byte_stream);
		int signed = 0;
		try {
			signed = stream.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return signed;
	}

	private static short getUnsigned8FromRaw(byte[] buff, int offset) {
		return (short) (0xFF & buff[offset]);
	}

	private static float getFloatFromRaw(byte[] buff, int offset) {
		// IEEE 754
		int bits = (int) getUnsigned32FromRaw(buff, offset);
		return Float.intBitsToFloat(bits);
	}

	private static int getUnsigned16FromRaw(byte[] buff, int offset) {
		final int[] bytes = new int[2];
		bytes[0] = 0xFF & buff[offset];
		bytes[1] = 0xFF & buff[offset + 1];
		return (bytes[0] << 8 | bytes[1]) & 0xFFFF;
	}

}
