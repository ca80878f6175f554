package app.binary;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Utility class for reading primitives from a binary input stream. All methods
 * assume the first byte of the stream is at offset "0". (The caller is
 * responsible for reblocking the stream if unwanted bytes at the beginning
 * should be ignored.)
 */
public abstract class BinaryReader {
	private boolean bigEndian = true;

	/*
	 * All read methods first check the range of the index by calling
	 * checkRange and then read the data through byteAt, which does no range
	 * check of its own.
	 */

	/**
	 * Gets a 32-bit floating point value from the buffer. Floating point numbers
	 * are represented in standard IEEE 754 format.
	 * 
	 * @param index
	 *            The index where the float should be retrieved.
	 * @return The float value at the given index.
	 * @throws IOException
	 *             If the buffer's data is not available.
	 * @throws BufferBoundsException
	 *             If the index is negative or the buffer is not large enough to
	 *             satisfy the request.
	 */
	public float readFloat(int index) throws IOException {
		return Float.intBitsToFloat(readInt(index));
	}

	public double readDouble(int index) throws IOException {
		return Double.longBitsToDouble(readLong(index));
	}

	public boolean readBoolean(int bitIndex) throws IOException {
		int index = bitIndex / 8;
		int bitOffset = bitIndex % 8;

		checkRange(index, 1);

		int b = byteAt(index) >> bitOffset & 1;
		return b == 1;
	}

	/**
	 * Gets an 8-bit signed integer.
	 * 
	 * @param index
	 *            The index where the byte should be retrieved.
	 * @return The byte value at the given index.
	 * @throws IOException
	 *             If the buffer's data is not available.
	 * @throws BufferBoundsException
	 *             If the index is negative or the buffer is not large enough to
	 *             satisfy the request.
	 */
	public byte readByte(int index) throws IOException {
		checkRange(index, 1);
		return byteAt(index);
	}

	/**
	 * Returns an 8-bit unsigned int.
	 */
	public short readUnsignedByte(int index) throws IOException {
		checkRange(index, 1);
		return (short)(byteAt(index) & 0xFF);
	}

	/**
	 * Gets a 16-bit signed integer.
	 * 
	 * @param index
	 *            The index where the short should be retrieved.
	 * @return The short value at the given index.
	 * @throws IOException
	 *             If the buffer's data is not available.
	 * @throws BufferBoundsException
	 *             If the index is negative or the buffer is not large enough to
	 *             satisfy the request.
	 */
	public short readShort(int index) throws IOException {
		checkRange(index, 2);

		if (isBigEndian()) {
			int i1 = (short)byteAt(index);
			byte byte2 = byteAt(index + 1);
			return (short)((short)(i1 << 8 & 0xFF00) | (short)byte2 & 0xFF);
		} 
		
		int i1 = (short)byteAt(index + 1);
		byte byte2 = byteAt(index);
		return (short)((short)(i1 << 8 & 0xFF00) | (short)byte2 & 0xFF);
	}

	/**
	 * Gets an unsigned 16-bit integer.
	 */
	public int readUnsignedShort(int index) throws IOException {
		checkRange(index, 2);
		
		if (isBigEndian()) {
			int i1 = byteAt(index);
			byte byte2 = byteAt(index + 1);
			return (i1 << 8 & 0xFF00) | byte2 & 0xFF;
		}

		int i1 = byteAt(index + 1);
		byte byte2 = byteAt(index);
		return (i1 << 8 & 0xFF00) | byte2 & 0xFF;
	}

	/**
	 * Gets an unsigned 24-bit integer.
	 */
	public int readMedium(int index) throws IOException {
		checkRange(index, 3);

		if (isBigEndian()) {
			int i1 = byteAt(index);
			int i2 = byteAt(index + 1);
			byte byte3 = byteAt(index + 2);
			return (i1 << 16 & 0xFF0000) | (i2 << 8 & 0xFF00) | byte3 & 0xFF;
		}
		
		int i1 = byteAt(index + 2);
		int i2 = byteAt(index + 1);
		byte byte3 = byteAt(index);
		return (i1 << 16 & 0xFF0000) | (i2 << 8 & 0xFF00)	| byte3 & 0xFF;
	}

	/**
	 * Gets a 32-bit signed integer.
	 * 
	 * @param index
	 *            The index where the int should be retrieved.
	 * @return The int value at the given index.
	 * @throws IOException
	 *             If the buffer's data is not available.
	 * @throws BufferBoundsException
	 *             If the index is negative or the buffer is not large enough to
	 *             satisfy the request.
	 */
	public int readInt(int index) throws IOException {
		checkRange(index, 4);
		
		if (isBigEndian()) {
			int i1 = byteAt(index);
			int i2 = byteAt(index + 1);
			int i3 = byteAt(index + 2);
			byte byte4 = byteAt(index + 3);
			return (i1 << 24 & 0xFF000000)
					| (i2 << 16 & 0xFF0000)
					| (i3 << 8 & 0xFF00) 
					| (byte4 & 0xFF);
		}
		
		int i1 = byteAt(index + 3);
		int i2 = byteAt(index + 2);
		int i3 = byteAt(index + 1);
		byte byte4 = byteAt(index);
        return (i1 << 24 & 0xFF000000)
                | (i2 << 16 & 0xFF0000)
                | (i3 << 8 & 0xFF00)
                | (byte4 & 0xFF);
	}

	/**
	 * Gets an unsigned 32-bit integer.
	 */
	public long readUnsignedInt(int index) throws IOException {
		checkRange(index, 4);
		
		if (isBigEndian()) {
			long i1 = byteAt(index);
			long i2 = byteAt(index + 1);
			long i3 = byteAt(index + 2);
			byte byte4 = byteAt(index + 3);
			return (i1 << 24 & 0xFF000000L)
					| (i2 << 16 & 0xFF0000L)
					| (i3 <<  8 & 0xFF00L)
					| (byte4 & 0xFFL);
		}
		
		long i1 = byteAt(index + 3);
		long i2 = byteAt(index + 2);
        long i3 = byteAt(index + 1);
        byte byte4 = byteAt(index);
        return (i1 << 24 & 0xFF000000L)
                | (i2 << 16 & 0xFF0000L)
                | (i3 <<  8 & 0xFF00L)
                | (byte4 & 0xFFL);
	}

	/**
	 * Gets a 32-bit fixed-point value, fixed [16.16].
	 * 
	 * @param index
	 *            The index where the float should be retrieved.
	 * @return The float value at the given index.
	 * @throws IOException
	 *             If the buffer's data is not available.
	 * @throws BufferBoundsException
	 *             If the index is negative or the buffer is not large enough to
	 *             satisfy the request.
	 */
	public float readFixedPoint(int index) throws IOException {
		checkRange(index, 4);
		if (isBigEndian()) {
			float integer = (byteAt(index) & 0xFF) << 8 | byteAt(index + 1) & 0xFF;
			int fraction = (byteAt(index + 2) & 0xFF) << 8 | byteAt(index + 3) & 0xFF;
			return (float) (integer + fraction / 65536.0);
		} 
		
		float integer = (byteAt(index + 3) & 0xFF) << 8 | byteAt(index + 2) & 0xFF;
		int fraction = (byteAt(index + 1) & 0xFF) << 8 | byteAt(index) & 0xFF;
		return (float) (integer + fraction / 65536.0);
	}

	/**
	 * Returns a string that is <code>byteCount</code> long, starting from
	 * <code>index</code>.
	 */
	public String readString(int index, int byteCount) throws IOException {
		return new String(getBytes(index, byteCount));
	}

	/**
	 * Returns a string that is <code>byteCount</code> long, starting from
	 * <code>index</code>.
	 */
	public String readStringWithCharset(int index, int byteCount, String charset) throws IOException {
		final byte[] bytes = getBytes(index, byteCount);
		String out = null;
		try {
			out = new String(bytes, charset);
		} catch (UnsupportedEncodingException e) {
			out = new String(bytes);
		}
		return out;
	}

	/**
	 * Gets a zero-terminated string.
	 */
	public String readNullTerminatedString(int index, int maxLengthBytes) throws IOException {
		final byte[] bytes = getBytes(index, maxLengthBytes);
		// Find the null.
		int count = 0;
		while (count < bytes.length && bytes[count] != '\0')
			++count;
		return new String(bytes, 0, count);
	}

	/**
	 * Gets a long value from the buffer.
	 * 
	 * @param index
	 *            The index where the long should be retrieved.
	 * @return The long value at the given index.
	 * @throws IOException
	 *             If the buffer's data is not available.
	 * @throws BufferBoundsException
	 *             If the index is negative or the buffer is not large enough to
	 *             satisfy the request.
	 */
	public long readLong(int index) throws IOException {
		checkRange(index, 8);
		
		if (isBigEndian()) {
			int byte1 = byteAt(index);
			int byte2 = byteAt(index + 1);
			int byte3 = byteAt(index + 2);
			int byte4 = byteAt(index + 3);
			int byte5 = byteAt(index + 4);
			int byte6 = byteAt(index + 5);
			int byte7 = byteAt(index + 6);
			int byte8 = byteAt(index + 7);
			return (byte1 & 0xFFL) << 56 & 0xFF00000000000000L
					| (byte2 & 0xFFL) << 48 & 0x00FF000000000000L
					| (byte3 & 0xFFL) << 40 & 0x0000FF0000000000L
					| (byte4 & 0xFFL) << 32 & 0x000000FF00000000L
					| (byte5 & 0xFFL) << 24 & 0x00000000FF000000L
					| (byte6 & 0xFFL) << 16 & 0x0000000000FF0000L
					| (byte7 & 0xFFL) << 8  & 0x000000000000FF00L
					| (byte8 & 0xFFL);
		}
		
		int byte1 = byteAt(index + 7);
		int byte2 = byteAt(index + 6);
		int byte3 = byteAt(index + 5);
		int byte4 = byteAt(index + 4);
		int byte5 = byteAt(index + 3);
		int byte6 = byteAt(index + 2);
		int byte7 = byteAt(index + 1);
		int byte8 = byteAt(index);
		return (byte1 & 0xFFL) << 56 & 0xFF00000000000000L
				| (byte2 & 0xFFL) << 48 & 0x00FF000000000000L
				| (byte3 & 0xFFL) << 40 & 0x0000FF0000000000L
				| (byte4 & 0xFFL) << 32 & 0x000000FF00000000L
				| (byte5 & 0xFFL) << 24 & 0x00000000FF000000L
				| (byte6 & 0xFFL) << 16 & 0x0000000000FF0000L
				| (byte7 & 0xFFL) << 8  & 0x000000000000FF00L
				| (byte8 & 0xFFL);
	}

    /**
     * Returns <tt>count</tt> bytes starting at <tt>index</tt>.
     */
    public abstract byte[] getBytes(final int index, final int count) throws IOException;

    /**
     * For a 'big-endian' system, the higher value bytes come first.
     * For a 'little-endian' system, the lower value bytes come first.
     *
     * @return Returns <tt>true</tt> if this is a big-endian sequence.
     */
    public boolean isBigEndian() {
        return bigEndian;
    }

    /**
     * Set the 'endian' order.
     */
    public void setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
    }

    /**
     * @return Returns the number of bytes available to be read.
     */
    public abstract long length() throws IOException;

    /**
     * Returns the byte at the given index without checking the range.
     *
     * @param index the byte index into the stream
     * @return Returns the byte at the given index.
     * @throws IOException if the underlying stream cannot be read
     */
    protected abstract byte byteAt(final int index) throws IOException;

    /**
     * Checks the specified signed <tt>index</tt> to ensure that the given
     * number of bytes would be accessible if this is a valid index.
     * <p>
     * Successfully returning from this method does not guarantee that the given
     * range is readable; it simply ensures that an attempt to read this range
     * will not immediately result in an {@link BufferBoundsException}  if the
     * stream is not long enough.
     *
     * @param index the index into the array
     * @param bytesRequested the number of bytes required following and including <tt>index</tt>
     * @throws BufferBoundsException if <tt>bytesRequested</tt> bytes do not exist at or after <tt>index</tt>
     * @throws IOException if you wish to close the stream if this exception is thrown
     */
    protected abstract void checkRange(final int index, final int bytesRequested) throws IOException;
}
