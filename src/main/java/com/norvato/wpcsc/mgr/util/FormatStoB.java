package com.norvato.wpcsc.mgr.util;

/**
 * Writes key bytes as hex text for the configuration file and reads such text back. A key that
 * was never stored (null) stays null both ways.
 */
public class FormatStoB {

	public static String ba2s(byte[] data) {
		if (data == null)
			return null;
		StringBuilder text = new StringBuilder();
		for (byte b : data)
			text.append(String.format("%02X", b & 0xFF));
		return text.toString();
	}

	public static byte[] s2ba(String text) {
		if (text == null)
			return null;
		byte[] data = new byte[text.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return data;
	}
}
