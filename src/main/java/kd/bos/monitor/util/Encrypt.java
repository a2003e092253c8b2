/*
 * Turns lists of hex bytes back into text: the input splits into groups on "=", each group holds
 * comma-separated hex bytes decoded as UTF-8, and the decoded pieces are joined.
 */
package kd.bos.monitor.util;

public class Encrypt {
	
	public static String decrypt(String cookieValue) {
		StringBuilder sb = new StringBuilder();
		String[] bits = cookieValue.split("=");
		for (String bit: bits) {
		    String[] hexParts = bit.split(",");
		    byte[] bt = new byte[hexParts.length];
		    for (int i = 0 ; i < hexParts.length; i++) {
		        // For example, "48,69" yields the bytes 0x48 and 0x69, which decode to "Hi"; a
		        // part that is not hex throws NumberFormatException here, outside the try.
		        bt[i] = (byte) Integer.parseInt(hexParts[i], 16);
		    }
		    try {
				sb.append(new String(bt, "utf-8"));
			} catch (Exception e) {
				return "";
			}
		}
		return sb.toString();
	}

}
