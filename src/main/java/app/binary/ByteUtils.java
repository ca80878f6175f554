/*
 * Packs the first four array bytes into an int, first byte most significant.
 */
package app.binary;

public class ByteUtils {
	public static int bytesToInt(byte[] b) {
		return b[0] << 24 & 0xFF000000 | 
		      b[1] << 16 & 0x00FF0000 | 
		      b[2] <<  8 & 0x0000FF00 | 
		      b[3]       & 0x000000FF;
	}
}
