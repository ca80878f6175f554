package app.binary;

import java.io.IOException;
import com.drew.lang.BufferBoundsException;

/**
 * A straightforward implementation of {@link BinaryReader} backed by a byte array.
 */
public class ByteArrayInput extends BinaryReader {

	private final byte[] data;

	/**
	 * Creates a binary reader from a byte array. The byte array is
	 * dereferenced and directly accessed (no copy).
	 */
	public ByteArrayInput(byte[] data) {
		if (data == null)
			throw new NullPointerException();
		this.data = data;
	}

	@Override
	protected byte byteAt(int offset) throws IOException {
		return data[offset];
	}

	@Override
	public byte[] getBytes(int index, int count) throws IOException {
		checkRange(index, count);

		byte[] bytes = new byte[count];
		System.arraycopy(data, index, bytes, 0, count);

		return bytes;
	}

	@Override
	public long length() {
		return data.length;
	}

	/**
	 * Checks the specified signed <tt>index</tt> to ensure that the given
	 * number of bytes would be accessible if this is a valid index.
	 * Successfully returning from this method does not guarantee that the given
	 * range is readable, it simply ensures that an attempt to read this range
	 * will not result immediately in an {@link BufferBoundsException}, if the
	 * stream is not long enough.
	 * 
	 * @param index
	 *            the index into the array
	 * @param bytesRequested
	 *            the number of bytes required following and including
	 *            <tt>index</tt>
	 * @throws BufferBoundsException
	 *             if <tt>bytesRequested</tt> bytes do not exist at or
	 *             after <tt>index</tt>
	 * @throws IOException
	 *             if you wish to close the stream if this exception is thrown
	 */
	@Override
	protected void checkRange(int index, int bytesRequested) throws IOException {
		if (!isInRange(index, bytesRequested))
			throw new BufferBoundsException(index, bytesRequested, data.length);
	}

	/**
	 * Checks the specified signed <tt>index</tt> to ensure that the given
	 * number of bytes would be accessible if this is a valid index.
	 * <p>
	 * Successfully returning from this method does not guarantee that the given
	 * range is readable, it simply ensures that an attempt to read this range
	 * will not result immediately in an {@link BufferBoundsException}, if the
	 * stream is not long enough.
	 * 
	 * @param index
	 *            the index into the array
	 * @param bytesRequested
	 *            the number of bytes required following and including
	 *            <tt>index</tt>
	 * @return <tt>false</tt> if <tt>bytesRequested</tt> bytes do not exist at or
	 *         after <tt>index</tt>
	 */
	protected boolean isInRange(int index, int bytesRequested) throws IOException {
		if (bytesRequested < 0 || index < 0 || (long) index + bytesRequested - 1 >= data.length)
			return false;
		return true;
	}
}
