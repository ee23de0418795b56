package com.fenmevan.scs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.BiConsumer;

/**
 * Console start of a node: subscribes to the items named on the command line and prints each
 * update, sends the values typed on standard input and calls run() every 100 ms.
 */
public class Main {

	public static void main(String[] args) throws InterruptedException {
		if (args.length < 6) {
			System.out.println("usage: java -jar target/scs.jar <group> <incoming_port> <outgoing_port> <own_node_id> <required_revision> <type>:<id>[:29] ...");
			return;
		}
		Receiver receiver = new Receiver(Short.parseShort(args[4]), Short.parseShort(args[3]), args[0], Integer.parseInt(args[1]),
				Integer.parseInt(args[2]));
		for (int i = 5; i < args.length; i++) {
			subscribe(receiver, args[i].split(":"));
		}
		Thread input = new Thread(() -> readInput((key, value) -> receiver.sendData(Long.parseLong(key[1]), idWidth(key), value)));
		input.setDaemon(true);
		input.start();
		while (true) {
			receiver.run();
			Thread.sleep(100);
		}
	}

	/**
	 * Subscribes to the item "<type>:<id>[:29]", split at the colons, printing "<id> = <value>" on
	 * each update.
	 */
	static void subscribe(Receiver receiver, String[] key) {
		long id = Long.parseLong(key[1]);
		switch (key[0]) {
		case "int":
			receiver.requestData(id, idWidth(key), value -> print(id, value), 0);
			break;
		case "float":
			receiver.requestData(id, idWidth(key), value -> print(id, value), 0.0f);
			break;
		case "double":
			receiver.requestData(id, idWidth(key), value -> print(id, value), 0.0);
			break;
		case "bool":
			receiver.requestData(id, idWidth(key), value -> print(id, value), false);
			break;
		case "char4":
			receiver.requestData(id, idWidth(key), value -> print(id, value), new ArrayList<Short>());
			break;
		case "string":
			receiver.requestData(id, idWidth(key), value -> print(id, value), "");
			break;
		case "floats":
			receiver.requestData(id, idWidth(key), value -> print(id, value), new Vector<Float>());
			break;
		default:
			throw new IllegalArgumentException("Unknown type " + key[0]);
		}
	}

	private static void print(long id, Object value) {
		System.out.println(id + " = " + value);
	}

	/**
	 * ":29" after the id selects the 29 bit width, else it is 11 bit.
	 */
	static AS_IDwidth idWidth(String[] key) {
		return key.length > 2 && key[2].equals("29") ? AS_IDwidth.BIT29 : AS_IDwidth.BIT11;
	}

	/**
	 * Parses the text of a value into the class that sendData takes for the type: char4 is four
	 * numbers and floats any count of numbers, separated by commas.
	 */
	static Object parseValue(String type, String text) {
		switch (type) {
		case "int":
			return Integer.valueOf(text);
		case "float":
			return Float.valueOf(text);
		case "double":
			return Double.valueOf(text);
		case "bool":
			return Boolean.valueOf(text);
		case "string":
			return text;
		case "char4": {
			ArrayList<Short> chars = new ArrayList<>();
			for (String c : text.split(",")) {
				chars.add(Short.valueOf(c.trim()));
			}
			return chars;
		}
		case "floats": {
			Vector<Float> floats = new Vector<>();
			for (String f : text.split(",")) {
				floats.add(Float.valueOf(f.trim()));
			}
			return floats;
		}
		default:
			throw new IllegalArgumentException("Unknown type " + type);
		}
	}

	/**
	 * Reads lines "<type>:<id>[:29] <value>" from standard input and hands each key, split at the
	 * colons, with its parsed value on. What a line throws is printed, and reading goes on.
	 */
	static void readInput(BiConsumer<String[], Object> handler) {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int space = line.indexOf(' ');
				try {
					String[] key = (space < 0 ? line : line.substring(0, space)).split(":");
					handler.accept(key, parseValue(key[0], space < 0 ? "" : line.substring(space + 1)));
				} catch (RuntimeException e) {
					System.out.println(line + ": " + e);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
