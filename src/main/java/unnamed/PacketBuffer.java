/*
 * Holds bytes in a pooled array where the unread content is data[offset] through data[offset +
 * size - 1]. Appends write at data[size], which works because every append first calls
 * ensureCapacity, and that both grows the array and moves the content down to offset 0. Reads take
 * bytes from the front. Most read, take and to methods consume what they return and call reset or
 * trim, which hands arrays back to BufferPool. The frame readers look at a header without
 * consuming it and split off a frame only once all of it has arrived, returning null until then.
 * Several string codecs share this state: length-prefixed ASCII and UTF-16, Base64 and hex.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Growable byte buffer with a read offset: little- and big-endian readers and writers,
// strings, images and nested framed buffers.
public final class PacketBuffer {

	/**
	 * Backing array. When the buffer is empty it is the shared Registry.rawBytes, so code must not
	 * write into it before ensureCapacity has replaced it.
	 */
	public byte[] data;
	/**
	 * Count of unread bytes starting at offset. It is not the end index.
	 */
	public int size;
	/**
	 * Index of the first unread byte. Only ensureCapacity and its callers bring it back to 0.
	 */
	public int offset;

	/**
	 * Starts empty on the shared placeholder array, so no pooled array is held until the first
	 * append.
	 */
	public PacketBuffer() {
		data = Registry.rawBytes;
	}

	public PacketBuffer(HttpClient connection) {
		// drains a connection stream into the buffer
		data = BufferPool.newBuffer(2048);
		// readCounted returning a negative value ends the loop. Any Throwable also ends it
		// quietly, and the bytes appended so far are kept.
		try {
			byte[] chunk = BufferPool.newBuffer(2048);
			int n;
			while ((n = connection.readCounted(chunk)) >= 0) {
				appendRange(chunk, 0, n);
			}
			BufferPool.releaseBuffer(chunk);
		} catch (Throwable ignored) {
		}
	}

	public PacketBuffer(String resourcePath) {
		this(resourcePath, 2048);
	}

	/**
	 * resourcePath.getClass() is String.class, so a path without a leading slash resolves relative
	 * to the java.lang package, as Class.getResourceAsStream defines.
	 */
	public PacketBuffer(String resourcePath, int initialCapacity) {
		// loads a classpath resource into the buffer
		this((InputStream) MenuController.track(resourcePath.getClass().getResourceAsStream(resourcePath)), initialCapacity);
	}

	private PacketBuffer(InputStream in, int initialCapacity) {
		data = BufferPool.newBuffer(initialCapacity);
		// Reads in 8192-byte chunks until end of stream. Any failure stops the loop and keeps the
		// partial content, and the stream is closed afterwards in either case.
		try {
			byte[] chunk = BufferPool.newBuffer(8192);
			int n;
			while ((n = in.read(chunk)) >= 0) {
				appendRange(chunk, 0, n);
			}
			BufferPool.releaseBuffer(chunk);
		} catch (Throwable ignored) {
		}
		MenuController.closeQuietly(in);
	}

	/**
	 * Reads exactly length bytes straight into the array. If the stream ends early it throws
	 * EOFException, and the bytes read before that stay counted in size.
	 */
	public final void appendFrom(InputStream in, int length) throws IOException {
		ensureCapacity(length);
		int destination = size;
		int read;
		while (length > 0) {
			read = in.read(data, destination, length);
			if (read < 0) {
				throw new EOFException();
			}
			destination += read;
			size += read;
			length -= read;
		}
	}

	/**
	 * Moves the array, size and offset to a new pooled packet and leaves this one empty without
	 * releasing the array. An empty buffer returns null, not an empty packet.
	 */
	public final PacketBuffer detach() {
		if (size == 0) {
			return null;
		}
		PacketBuffer other = BufferPool.newPacket();
		other.data = data;
		other.size = size;
		other.offset = offset;
		data = Registry.rawBytes;
		size = 0;
		offset = 0;
		return other;
	}

	/**
	 * Consumes length bytes from the front after writing and flushing them. The caller must keep
	 * length at or below size, because nothing here checks it.
	 */
	public final void writeTo(OutputStream out, int length) throws IOException {
		out.write(data, offset, length);
		out.flush();
		offset += length;
		size -= length;
		trim();
	}

	/**
	 * Pads with zero bytes up to a multiple of 8 before handing both arrays to encryptBlock. For
	 * example, size 13 gets 3 zeros and becomes 16. src is reset afterwards, which releases its
	 * array.
	 */
	public final PacketBuffer alignAndAppend(PacketBuffer src) {
		while ((size & 7) != 0) {
			appendByte(0);
		}
		MenuController.encryptBlock(src.data, src.size, data, size);
		src.reset();
		return this;
	}

	/**
	 * Passes src's array and this buffer's end position to decryptBlock, then resets src.
	 */
	public final PacketBuffer appendRaw(PacketBuffer src) {
		MenuController.decryptBlock(src.data, src.size, data, size);
		src.reset();
		return this;
	}

	/**
	 * Little-endian. The top byte is left unmasked because shifting it by 24 discards its sign
	 * extension anyway; bytes 01 00 00 80 give 0x80000001.
	 */
	private int readIntAt(int position) {
		return (data[position] & 0xff) | (data[position + 1] & 0xff) << 8 | (data[position + 2] & 0xff) << 16
				| data[position + 3] << 24;
	}

	/**
	 * An empty buffer releases its array. Otherwise the content is compacted to offset 0 and
	 * BufferPool may supply a smaller array of exactly size bytes; a null result keeps the current
	 * one.
	 */
	public final PacketBuffer trim() {
		if (size == 0) {
			reset();
		} else {
			byte[] current = data;
			if (size < current.length) {
				ensureCapacity(0);
				byte[] trimmed = BufferPool.acquireBuffer(current, size);
				if (trimmed != null) {
					data = trimmed;
				}
			}
		}
		return this;
	}

	public final PacketBuffer ensureCapacity(int length) {
		byte[] buffer;
		// The array is replaced only when its length is below size + length. For example, length
		// 10, size 8 and request 4 need 12, so a buffer of 44 is requested (32 spare bytes).
		int resize = ((buffer = data).length < size + length ? 1 : 0);
		byte[] destination = resize != 0 ? BufferPool.newBuffer(size + length + 32) : buffer;
		// Compacts even when no growth is needed, so callers can rely on offset being 0 and the
		// content starting at data[0]. System.arraycopy handles the overlapping copy within one
		// array.
		if (resize != 0 || offset != 0) {
			System.arraycopy(buffer, offset, destination, 0, size);
			if (resize != 0) {
				BufferPool.releaseBuffer(buffer);
				data = destination;
			}
		}
		offset = 0;
		return this;
	}

	/**
	 * Consumes the buffer, because toByteArray resets it.
	 */
	public final ByteArrayInputStream toInputStream() {
		return new ByteArrayInputStream(toByteArray());
	}

	/**
	 * Releases the array to the pool, so anyone still holding a reference to the old data must not
	 * use it.
	 */
	public final PacketBuffer reset() {
		BufferPool.releaseBuffer(data);
		data = Registry.rawBytes;
		size = 0;
		offset = 0;
		return this;
	}

	public final PacketBuffer appendBytes(byte[] bytes) {
		if (bytes != null) {
			appendRange(bytes, 0, bytes.length);
		}
		return this;
	}

	/**
	 * A length of zero or less is a no-op and does not even compact.
	 */
	public final PacketBuffer appendRange(byte[] src, int srcOffset, int length) {
		if (length > 0) {
			ensureCapacity(length);
			System.arraycopy(src, srcOffset, data, size, length);
			size += length;
		}
		return this;
	}

	/**
	 * Adopts the caller's array without copying it, after releasing the previous one.
	 */
	public final PacketBuffer wrap(byte[] bytes) {
		reset();
		data = bytes;
		size = bytes.length;
		return this;
	}

	/**
	 * Consumes length bytes. trim may then shrink or release the array, so data must be re-read
	 * after this call.
	 */
	public final byte[] readInto(byte[] destination, int destPosition, int length) {
		System.arraycopy(data, offset, destination, destPosition, length);
		size -= length;
		offset += length;
		trim();
		return destination;
	}

	public final PacketBuffer appendZeros(int count) {
		ensureCapacity(count);
		while (count-- > 0) {
			data[size++] = 0;
		}
		return this;
	}

	/**
	 * A nonzero tag selects the UTF-16 form; zero selects the 8-bit form.
	 */
	public final PacketBuffer appendTaggedString(String value, int tag) {
		Dispatcher.doNothing();
		if (tag != 0) {
			return appendPrefixedUtf16(value);
		}
		return appendPrefixedAscii(value);
	}

	/**
	 * Writes a 4-byte little-endian char count, then the low byte of each char; "ab" gives 02 00
	 * 00 00 61 62. Null or empty writes only a zero count. Capacity is reserved up front so the
	 * direct data[size++] writes stay in bounds.
	 */
	public final PacketBuffer appendPrefixedAscii(String value) {
		Dispatcher.doNothing();
		int length;
		if (value == null || (length = value.length()) <= 0) {
			return appendIntLE(0);
		}
		ensureCapacity(length + 4);
		appendIntLE(length);
		for (int i = 0; i < length; i++) {
			data[size++] = (byte) value.charAt(i);
		}
		return this;
	}

	/**
	 * The prefix is the byte length, twice the char count, and each char is written low byte
	 * first; "A" gives 02 00 00 00 41 00.
	 */
	public final PacketBuffer appendPrefixedUtf16(String value) {
		Dispatcher.doNothing();
		int length;
		if (value == null || (length = value.length()) <= 0) {
			return appendIntLE(0);
		}
		int byteLength = length << 1;
		ensureCapacity(4 + byteLength);
		appendIntLE(byteLength);
		for (int i = 0; i < length; i++) {
			char c = value.charAt(i);
			data[size++] = (byte) c;
			data[size++] = (byte) (c >> 8);
		}
		return this;
	}

	public final PacketBuffer appendVarInt(int value) {
		// Values above 5599 are packed: the low 16 bits are a start index into table 300 and the
		// high bits a length. For example, 0x00050010 appends 5 bytes from index 16; smaller
		// values append a whole table.
		if (value > 5599) {
			return appendRange(Registry.getBytes(300), value & 0xffff, value >> 16);
		}
		return appendBytes(Registry.getBytes(value));
	}

	public final PacketBuffer appendShortCode(int code) {
		return appendAsciiRaw(Registry.getString(code));
	}

	public final PacketBuffer appendIntCode(int code) {
		// The low 16 bits pick the string. A nonzero high part is appended as one extra byte, and
		// appendByte keeps only its low 8 bits.
		appendAsciiRaw(Registry.getString(code & 0xffff));
		int hi;
		if ((hi = code >>> 16) != 0) {
			appendByte(hi);
		}
		return this;
	}

	public final PacketBuffer appendEncodedString(String value) {
		Dispatcher.doNothing();
		return appendAsciiRaw(Encoder.urlEncode(value));
	}

	/**
	 * No length prefix is written, and only the low 8 bits of each char are kept. Null or empty
	 * appends nothing.
	 */
	public final PacketBuffer appendAsciiRaw(String value) {
		int length;
		if (value == null || (length = value.length()) <= 0) {
			return this;
		}
		ensureCapacity(length);
		for (int i = 0; i < length; i++) {
			data[size++] = (byte) value.charAt(i);
		}
		return this;
	}

	public final PacketBuffer appendEncodedRaw(String value) {
		Dispatcher.doNothing();
		int length;
		if (value == null || (length = value.length()) <= 0) {
			return this;
		}
		ensureCapacity(length);
		for (int i = 0; i < length; i++) {
			data[size++] = Lists.toByte(value.charAt(i));
		}
		return this;
	}

	public final PacketBuffer appendObject(Object value) {
		Dispatcher.doNothing();
		Dispatcher.doNothing();
		// The cast throws ClassCastException for anything other than a String.
		return appendAsciiRaw(MenuController.encodeStringFlag((String) value, true));
	}

	public final PacketBuffer appendStringRaw(String value) {
		Dispatcher.doNothing();
		return appendAsciiRaw(value);
	}

	public final PacketBuffer appendObjectAlt(Object value) {
		Dispatcher.doNothing();
		return appendStringRaw((String) value);
	}

	public final String takeString() {
		// An empty buffer yields Registry.getAppName(). Otherwise the bytes are decoded with the
		// platform default charset and interned, and the buffer is consumed in both cases.
		String s = size == 0 ? Registry.getAppName() : new String(data, offset, size).intern();
		reset();
		return s;
	}

	public final PacketBuffer appendStringArray(String[] values) {
		Dispatcher.doNothing();
		PacketBuffer temp = BufferPool.newPacket();
		// The element count is fixed at 2, so values must hold at least two entries. The temporary
		// packet is consumed by toBase64String.
		temp.appendIntLE(2);
		for (int i = 0; i < 2; i++) {
			temp.appendPrefixedUtf16(values[i]);
		}
		return appendPrefixedAscii(temp.toBase64String());
	}

	private static char base64Char(int index) {
		// Masks with 63 so callers can pass unshifted combined values.
		return (char) Registry.getBytes(951)[index & 63];
	}

	// Base64 of the raw bytes from start; the two high symbols and padding are written percent-escaped.
	public final int encodeBase64Into(int start, byte[] out, int outLength) {
		// start indexes data directly, not relative to offset. outLength limits the input bytes,
		// not the output bytes, so out needs up to 12 bytes per 3 input bytes when every symbol is
		// escaped. Returns the number of bytes written.
		int i = start;
		int end = Lists.min(start + outLength, size);
		int destination = 0;
		byte[] alphabet = Registry.getBytes(951);
		boolean more = true;
		while (more) {
			int v0 = 0;
			int v1 = 0;
			int v2 = 0;
			int count = 0;
			if (i < end) {
				v0 = data[i++] & 0xff;
				count++;
			}
			if (i < end) {
				v1 = data[i++] & 0xff;
				count++;
			}
			if (i < end) {
				v2 = data[i++] & 0xff;
				count++;
			} else {
				more = false;
			}
			// When the input length is a multiple of 3, a final pass reads nothing; it has already
			// cleared more, so this continue ends the loop.
			if (count <= 0) continue;
			int combined = v0 << 16 | v1 << 8 | v2;
			int a = (combined >> 18) & 63;
			if (a < 62) {
				out[destination++] = alphabet[a];
			} else {
				out[destination++] = 37;
				out[destination++] = 50;
				out[destination++] = (byte) (a == 62 ? 66 : 70);
			}
			int b = (combined >> 12) & 63;
			if (b < 62) {
				out[destination++] = alphabet[b];
			} else {
				out[destination++] = 37;
				out[destination++] = 50;
				out[destination++] = (byte) (b == 62 ? 66 : 70);
			}
			// With one input byte left, only two real symbols are produced and both later
			// positions get the three-byte padding sequence.
			if (count > 1) {
				int c = (combined >> 6) & 63;
				if (c < 62) {
					out[destination++] = alphabet[c];
				} else {
					out[destination++] = 37;
					out[destination++] = 50;
					out[destination++] = (byte) (c == 62 ? 66 : 70);
				}
			} else {
				out[destination++] = 37;
				out[destination++] = 51;
				out[destination++] = 68;
			}
			if (count > 2) {
				int d = combined & 63;
				if (d < 62) {
					out[destination++] = alphabet[d];
				} else {
					out[destination++] = 37;
					out[destination++] = 50;
					out[destination++] = (byte) (d == 62 ? 66 : 70);
				}
			} else {
				out[destination++] = 37;
				out[destination++] = 51;
				out[destination++] = 68;
			}
		}
		return destination;
	}

	public final String toBase64String() {
		StringBuffer out = BufferPool.acquireStringBuffer();
		// Compaction makes offset 0, so i starts at the first content byte. The whole buffer is
		// consumed at the end.
		ensureCapacity(0);
		int i = offset;
		int end = offset + size;
		boolean more = true;
		while (more) {
			int v0 = 0;
			int v1 = 0;
			int v2 = 0;
			int count = 0;
			if (i < end) {
				v0 = data[i++] & 0xff;
				count++;
			}
			if (i < end) {
				v1 = data[i++] & 0xff;
				count++;
			}
			if (i < end) {
				v2 = data[i++] & 0xff;
				count++;
			} else {
				more = false;
			}
			if (count <= 0) continue;
			int combined = v0 << 16 | v1 << 8 | v2;
			// A single trailing byte produces two symbols and "==", and two trailing bytes produce
			// three symbols and "=".
			out.append(base64Char(combined >> 18))
					.append(base64Char(combined >> 12))
					.append(count > 1 ? base64Char(combined >> 6) : '=')
					.append(count > 2 ? base64Char(combined) : '=');
		}
		reset();
		return BufferPool.buildNameString(out);
	}

	public final PacketBuffer appendByte(int v) {
		ensureCapacity(1);
		data[size++] = (byte) v;
		return this;
	}

	public final PacketBuffer appendBoolean(boolean value) {
		return appendByte(value ? 1 : 0);
	}

	/**
	 * Eight bytes, little-endian: the low int first, then the high int.
	 */
	public final PacketBuffer appendLong(long value) {
		appendIntLE((int) value);
		appendIntLE((int) (value >> 32));
		return this;
	}

	/**
	 * Consumes length bytes from src through a pooled temporary array. It throws RuntimeException
	 * before copying anything if src holds fewer bytes.
	 */
	public final PacketBuffer appendSlice(PacketBuffer src, int length) {
		src.requireAvailable(length);
		byte[] buffer = BufferPool.newBuffer(length);
		src.readInto(buffer, 0, length);
		appendRange(buffer, 0, length);
		BufferPool.releaseBuffer(buffer);
		return this;
	}

	/**
	 * Copies without consuming src, unlike appendSlice.
	 */
	public final PacketBuffer appendBuffer(PacketBuffer src) {
		appendRange(src.data, src.offset, src.size);
		return this;
	}

	public final PacketBuffer appendIfNotNull(PacketBuffer src) {
		if (src != null) {
			appendSlice(src, src.size);
		}
		return this;
	}

	/**
	 * The 2-byte big-endian prefix keeps only the low 16 bits of src.size. src is consumed.
	 */
	public final PacketBuffer appendWithLength(PacketBuffer src) {
		if (src != null) {
			appendShortBE(src.size).appendSlice(src, src.size);
		}
		return this;
	}

	/**
	 * A null src writes a zero length, so readers still find a prefix.
	 */
	public final PacketBuffer appendPrefixed(PacketBuffer src) {
		if (src != null) {
			return appendIntLE(src.size).appendSlice(src, src.size);
		}
		return appendIntLE(0);
	}

	/**
	 * Reads a little-endian length, then moves that many bytes into a new packet. A length of zero
	 * or below returns an empty packet after consuming only the 4-byte prefix. A length beyond
	 * what remains throws.
	 */
	public final PacketBuffer splitOff() {
		PacketBuffer part = BufferPool.newPacket();
		int length;
		if ((length = readInt()) > 0) {
			requireAvailable(length);
			part.appendRange(data, offset, length);
			skip(length);
		}
		return part;
	}

	/**
	 * The only bounds check used by the consuming readers. readShortBE, readShortLE, readIntBE and
	 * the peek methods skip it.
	 */
	private void requireAvailable(int length) {
		if (length < 0 || length > size) {
			throw new RuntimeException();
		}
	}

	/**
	 * Little-endian; bytes 2A 00 00 00 give 42.
	 */
	public final int readInt() {
		requireAvailable(4);
		int v = peekInt(0);
		offset += 4;
		size -= 4;
		return v;
	}

	public final PacketBuffer skip(int count) {
		requireAvailable(count);
		offset += count;
		// Draining to zero resets the buffer, which releases the array.
		if ((size -= count) == 0) {
			reset();
		}
		return this;
	}

	public final int peekInt(int i) {
		return readIntAt(offset + i);
	}

	public final int peekUnsignedByte(int i) {
		return data[offset + i] & 0xff;
	}

	public final void setByteAt(int i, int value) {
		data[offset + i] = (byte) value;
	}

	/**
	 * Decodes with BufferPool.decodeUtf8 over offset through offset + length, which is why the end
	 * is passed as an absolute index.
	 */
	public final String readPrefixedString() {
		int length = readInt();
		requireAvailable(length);
		String s = BufferPool.decodeUtf8(data, offset, offset + length);
		skip(length);
		return s;
	}

	public final String readStringOrNull(int flag) {
		if (flag != 0) {
			return readAsciiString();
		}
		return readStringWithDefault(null);
	}

	/**
	 * A negative count reads nothing past the 4-byte prefix and yields an empty string.
	 */
	public final String readAsciiString() {
		StringBuffer sb = BufferPool.acquireStringBuffer();
		int count = readInt();
		while (--count >= 0) {
			sb.append(Lists.toChar(readByte()));
		}
		return BufferPool.buildNameString(sb);
	}

	public final String readCharString() {
		StringBuffer sb = BufferPool.acquireStringBuffer();
		int count = readInt();
		while (--count >= 0) {
			sb.append((char) readUnsignedByte());
		}
		return BufferPool.buildNameString(sb);
	}

	/**
	 * count is a byte length read as little-endian UTF-16 pairs. With count 5, two chars are read,
	 * then the odd byte is consumed and dropped. In that odd case a non-null defaultValue is
	 * returned in place of the decoded text.
	 */
	public final String readStringWithDefault(String defaultValue) {
		Dispatcher.doNothing();
		StringBuffer sb = BufferPool.acquireStringBuffer();
		int count = readInt();
		while (true) {
			count -= 2;
			if (count >= 0) {
				int ch = readUnsignedByte();
				int hi = readByte();
				// hi is a signed byte, so hi << 8 may sign-extend, but the char cast keeps only 16
				// bits.
				sb.append((char) (ch | hi << 8));
			} else {
				if (count == -1) {
					readByte();
					if (defaultValue != null) {
						return defaultValue;
					}
				}
				return BufferPool.buildNameString(sb);
			}
		}
	}

	public final String readRemainingChars() {
		StringBuffer sb = BufferPool.acquireStringBuffer();
		// Reads pairs until empty. An odd leftover byte makes the second readByte throw
		// RuntimeException.
		while (size > 0) {
			int ch = readUnsignedByte();
			int hi = readByte();
			sb.append((char) (ch | hi << 8));
		}
		reset();
		return BufferPool.buildNameString(sb);
	}

	/**
	 * Maps 0 to 9 onto ASCII digits and 10 to 15 onto lowercase letters.
	 */
	private static int hexDigit(int v) {
		if (v <= 9) {
			return v + 48;
		}
		return v + 87;
	}

	public final PacketBuffer appendPercentHex(int value) {
		// Expects value in 0 to 255; 0x2F writes 37, then the codes of '2' and 'f'.
		return appendByte(37).appendByte(hexDigit(value >> 4)).appendByte(hexDigit(value & 15));
	}

	public final String readRemainingAscii() {
		StringBuffer sb = BufferPool.acquireStringBuffer();
		while (size > 0) {
			sb.append(Lists.toChar(readByte()));
		}
		reset();
		return BufferPool.buildNameString(sb);
	}

	/**
	 * Returns an exact-size copy and consumes the buffer.
	 */
	public final byte[] toByteArray() {
		byte[] out = new byte[size];
		System.arraycopy(data, offset, out, 0, size);
		reset();
		return out;
	}

	public final boolean readBoolean() {
		return readByte() != 0;
	}

	public final long readUnsignedInt64() {
		int lo = readInt();
		int hi = readInt();
		// lo is masked so its sign bit does not spread into the high half.
		return (long) hi << 32 | (long) lo & 0xffffffffL;
	}

	public final long peekLong(int i) {
		return (long) peekInt(4 + i) << 32 | (long) peekInt(i) & 0xffffffffL;
	}

	/**
	 * Returns -1 when empty, because readByte throws and the exception is swallowed.
	 */
	public final int readSafeByte() {
		try {
			return readUnsignedByte();
		} catch (Throwable ignored) {
			return -1;
		}
	}

	public final int peekUnsignedByteAt(int i) {
		return data[offset + i] & 0xff;
	}

	public final byte readByte() {
		if (size <= 0) {
			throw new RuntimeException();
		}
		--size;
		return data[offset++];
	}

	/**
	 * The first int is a presence flag and the second an element count. Each element is a
	 * little-endian length plus body, copied together with its 4-byte prefix: length 3 copies 7
	 * bytes.
	 */
	public final Vector readVector() {
		Vector result = BufferPool.acquireVector();
		if (readInt() != 0) {
			int count = readInt();
			while (--count >= 0) {
				requireAvailable(4);
				int length = peekInt(0);
				if (length < 0) {
					throw new RuntimeException();
				}
				PacketBuffer element = BufferPool.newPacket();
				element.appendSlice(this, length + 4);
				result.addElement(element);
			}
		}
		return result;
	}

	public final short readShort() {
		int lo = readByte() & 0xff;
		int hi = readByte() & 0xff;
		return (short) (lo | hi << 8);
	}

	public final int readUnsignedByte() {
		return readByte() & 0xff;
	}

	/**
	 * Works like InputStream.read: -1 when empty, otherwise up to out.length bytes consumed.
	 */
	public final int readAvailable(byte[] out) {
		if (size == 0) {
			return -1;
		}
		int n = Lists.min(out.length, size);
		readInto(out, 0, n);
		return n;
	}

	private Image toImage() {
		return Image.createImage(data, offset, size);
	}

	/**
	 * The buffer is reset whether decoding succeeds or not, and the original throwable is rethrown
	 * unchanged after that.
	 */
	public final Image readImage() {
		Image result = null;
		Throwable error = null;
		try {
			result = toImage();
		} catch (Throwable thrown) {
			error = thrown;
		} finally {
			reset();
		}

		if (error != null) {
			throw rethrow(error);
		}
		return result;
	}

	public final PacketBuffer readFrameOrNull() {
		int size;
		// Bytes 1 and 2 hold a little-endian body length after a 3-byte header. Bytes xx 05 00
		// need 8 bytes in total before a frame is returned.
		if ((size = this.size) >= 3 && size >= 3 + peekShortLE(1)) {
			return AppCommands.readSlice(this, 3 + peekShortLE(1));
		}
		return null;
	}

	public final PacketBuffer readEmbeddedOrNull() {
		int size;
		// When at least 4 bytes are present, the first little-endian int must equal this marker or
		// a RuntimeException is thrown. A complete frame is 44 bytes plus the little-endian int at
		// byte 16.
		if ((size = this.size) >= 4 && peekInt(0) != -559038737) {
			throw new RuntimeException();
		}
		if (size >= 44 && size >= 44 + peekInt(16)) {
			return readSubBuffer().trim();
		}
		return null;
	}

	public final PacketBuffer readNestedOrNull() {
		int size;
		if ((size = this.size) >= 6) {
			// Header byte 0 must be 42 and byte 1 must lie in 1 to 5, otherwise RuntimeException.
			// Bytes 4 and 5 hold the big-endian body length, which fixHeader writes. With fewer
			// than 6 bytes the method returns null without checking anything.
			if (peekUnsignedByte(0) != 42) {
				throw new RuntimeException();
			}
			int count;
			if ((count = peekUnsignedByte(1)) > 0 && count <= 5) {
				int bodyLength;
				if ((bodyLength = peekShortBE(4)) + 6 <= size) {
					return AppCommands.readSlice(this, bodyLength + 6).trim();
				}
			} else {
				throw new RuntimeException();
			}
		}
		return null;
	}

	public final int peekShortBE(int i) {
		return (data[offset + i] & 0xff) << 8 | data[offset + i + 1] & 0xff;
	}

	public final int peekShortLE(int i) {
		return (data[1 + i + offset] & 0xff) << 8 | data[i + offset] & 0xff;
	}

	/**
	 * There is no bounds check. size is decremented before the bytes are read.
	 */
	public final int readShortBE() {
		size -= 2;
		return (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
	}

	public final int readShortLE() {
		size -= 2;
		return (data[offset++] & 0xff) | (data[offset++] & 0xff) << 8;
	}

	public final int readIntBE() {
		int v = peekIntBE();
		offset += 4;
		size -= 4;
		return v;
	}

	private int peekIntBE() {
		int v = (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
		v = v << 8 | data[offset + 2] & 0xff;
		return v << 8 | data[offset + 3] & 0xff;
	}

	/**
	 * Big-endian int at bytes 12 to 15 of the content; it is not consumed.
	 */
	public final int peekLastInt() {
		int v = (data[12 + offset] & 0xff) << 8 | data[13 + offset] & 0xff;
		v = v << 8 | data[14 + offset] & 0xff;
		return v << 8 | data[15 + offset] & 0xff;
	}

	public final PacketBuffer appendShortBE(int v) {
		ensureCapacity(2);
		data[size++] = (byte) (v >> 8);
		data[size++] = (byte) v;
		return this;
	}

	public final PacketBuffer appendShortLE(int v) {
		ensureCapacity(2);
		data[size++] = (byte) v;
		data[size++] = (byte) (v >> 8);
		return this;
	}

	public final PacketBuffer appendIntBE(int v) {
		ensureCapacity(4);
		data[size++] = (byte) (v >> 24);
		data[size++] = (byte) (v >> 16);
		data[size++] = (byte) (v >> 8);
		data[size++] = (byte) v;
		return this;
	}

	public final PacketBuffer appendIntLE(int v) {
		ensureCapacity(4);
		data[size++] = (byte) v;
		data[size++] = (byte) (v >> 8);
		data[size++] = (byte) (v >> 16);
		data[size++] = (byte) (v >> 24);
		return this;
	}

	/**
	 * A null value throws NullPointerException. Lengths above 65535 keep only their low 16 bits in
	 * the prefix.
	 */
	public final PacketBuffer appendPrefixedRaw(String value) {
		int length = value.length();
		ensureCapacity(2 + length);
		appendShortBE(length);
		for (int i = 0; i < length; i++) {
			data[size++] = (byte) value.charAt(i);
		}
		return this;
	}

	/**
	 * Fills the whole destination, starting sourcePosition bytes into the content, without
	 * consuming anything.
	 */
	public final byte[] copyInto(byte[] destination, int sourcePosition) {
		int length = destination.length;
		System.arraycopy(data, offset + sourcePosition, destination, 0, length);
		return destination;
	}

	public final PacketBuffer fixHeader() {
		// Compacting first makes data[4] the fifth content byte. It stores size - 6 big-endian, so
		// 26 bytes give 00 14, matching readNestedOrNull.
		ensureCapacity(0);
		int length;
		data[4] = (byte) ((length = size - 6) >> 8);
		data[5] = (byte) length;
		return this;
	}

	public final String readPascalString() {
		requireAvailable(1);
		// A 1-byte length, then that many bytes decoded with the platform default charset.
		// Consumes 1 + length bytes by adjusting offset and size directly, so the array is not
		// released when the buffer drains.
		int length = data[offset] & 0xff;
		requireAvailable(length + 1);
		String value = TileLoader.internString(new String(data, ++offset, length));
		offset += length;
		size -= length + 1;
		return value;
	}

	public final String readStringFromNext() {
		requireAvailable(2);
		// Checks both the 2-byte big-endian prefix and the body it announces before
		// BufferPool.readUtf8 parses them at offset.
		requireAvailable(2 + peekShortBE(0));
		String value = BufferPool.readUtf8(data, offset);
		skip(2 + peekShortBE(0));
		return value;
	}

	public final PacketBuffer resetTo16() {
		// Replaces the content with the 16 bytes from BufferPool.md5, adopting that array as data.
		// Compaction makes data[0] the first content byte.
		ensureCapacity(0);
		byte[] digest = BufferPool.md5(data, size);
		reset();
		data = digest;
		size = 16;
		return this;
	}

	// Converts a packed year/month/day/hour/minute stamp to epoch milliseconds.
	public final long readDate() {
		int year = readShortLE();
		byte month = readByte();
		byte day = readByte();
		byte hour = readByte();
		byte minute = readByte();
		// The day count starts from 1970 with one day per elapsed four-year span and adjusts for
		// February up front. For example, year 1972, month 3, day 1 gives 730 + 1 + 1 + 28 - 29 =
		// 731, and the month loop then adds lengths[0] and 29.
		int febDays = (year % 4 == 0 && year != 2000) ? 29 : 28;
		int days = (year - 1970) * 365 + (year - 1968) / 4 + day + 28 - febDays;
		if (year >= 2000) {
			--days;
		}
		// Table entries are indexed from month 0. Index 1 is replaced by febDays.
		byte[] lengths = Registry.getBytes(933);
		for (int i = 0; i < month - 1; ++i) {
			byte len = (i == 1) ? (byte) febDays : lengths[i];
			days += len;
		}
		return 1000L * (86400L * days + hour * 3600 + minute * 60);
	}

	public final String readOptionalString() {
		int length;
		// The little-endian length here counts a trailing byte, matching the inner layout
		// appendTaggedPrefix writes. The prefix is rewritten in place as a big-endian length - 1
		// for readLengthPrefixed: 03 00 'a' 'b' 00 yields "ab" and drops the 00.
		if ((length = peekShortLE(0) - 1) > 0) {
			setByteAt(0, length >> 8);
			setByteAt(1, length);
			String value = readLengthPrefixed();
			readByte();
			return value;
		}
		// A stored length of 0 or 1 skips 3 bytes and returns the app name.
		skip(3);
		return Registry.getAppName();
	}

	public final String readPrefixedMaybeUtf8() {
		int length;
		// Rewrites the little-endian prefix as big-endian in place, so either reader below can
		// consume it. A zero length fails the check and reads as an empty string.
		setByteAt(0, (length = peekShortLE(0)) >> 8);
		setByteAt(1, length);
		if (isValidUtf8(offset + 2, length)) {
			return readStringFromNext();
		}
		return readLengthPrefixed();
	}

	public final String readPrefixedTrimmed() {
		int length;
		setByteAt(0, (length = peekShortLE(0)) >> 8);
		setByteAt(1, length);
		String value = isValidUtf8(offset + 2, length) ? readStringFromNext() : readLengthPrefixed();
		int valueLength;
		// Passes the value and one less than its length to TileLoader.headIntern.
		if ((valueLength = value.length()) > 0) {
			value = TileLoader.headIntern(value, valueLength - 1);
		}
		return value;
	}

	private String readLengthPrefixed() {
		return readCharsEncoded(readShortBE());
	}

	/**
	 * count is in bytes. Each pair is read as a big-endian char, and an odd final byte is left
	 * unread: count 5 reads 2 chars.
	 */
	public final String readUtf16Chars(int count) {
		StringBuffer sb = BufferPool.acquireStringBuffer();
		while (true) {
			count -= 2;
			if (count >= 0) {
				sb.append((char) readShortBE());
			} else {
				return BufferPool.buildNameString(sb);
			}
		}
	}

	public final String readAsciiChars(int count) {
		StringBuffer sb = BufferPool.acquireStringBuffer();
		while (--count >= 0) {
			sb.append((char) readUnsignedByte());
		}
		return BufferPool.buildNameString(sb);
	}

	public final String readCharsEncoded(int count) {
		StringBuffer sb = BufferPool.acquireStringBuffer();
		while (--count >= 0) {
			sb.append(Lists.toChar(readUnsignedByte()));
		}
		return BufferPool.buildNameString(sb);
	}

	public final PacketBuffer appendEncodedChars(String value) {
		Dispatcher.doNothing();
		int length = value.length();
		for (int i = 0; i < length; i++) {
			appendByte(Lists.toByte(value.charAt(i)));
		}
		return this;
	}

	public final PacketBuffer appendTaggedPrefix(int tag, String value) {
		int length;
		if ((length = value.length()) > 0) {
			// Writes the tag big-endian, then little-endian lengths of length + 3 and length + 1,
			// the chars, and a zero byte; tag 7 with "ab" gives 00 07 05 00 03 00 x x 00. Empty
			// values write nothing.
			return appendShortBE(tag).appendShortLE(length + 3).appendShortLE(length + 1).appendEncodedChars(value).appendByte(0);
		}
		return this;
	}

	public final PacketBuffer appendLengthAndChars(String value) {
		Dispatcher.doNothing();
		int length;
		// The 1-byte prefix keeps only the low 8 bits of the length.
		appendByte(length = value.length());
		for (int i = 0; i < length; i++) {
			appendByte(value.charAt(i));
		}
		return this;
	}

	public final PacketBuffer appendShortChars(String value) {
		Dispatcher.doNothing();
		int length = value.length();
		for (int i = 0; i < length; i++) {
			appendShortBE(value.charAt(i));
		}
		return this;
	}

	public final PacketBuffer appendLengthTrimmed(String value) {
		byte[] bytes = Lists.toBytes(value);
		// The first 2 bytes from Lists.toBytes are dropped. The little-endian prefix counts only
		// what follows, and the array is returned to the pool afterwards.
		appendIntLE(bytes.length - 2);
		appendRange(bytes, 2, bytes.length - 2);
		BufferPool.releaseBuffer(bytes);
		return this;
	}

	public final PacketBuffer appendEncodedBytes(String value) {
		byte[] bytes = Lists.toBytes(value);
		appendBytes(bytes);
		BufferPool.releaseBuffer(bytes);
		return this;
	}

	public final PacketBuffer appendEncodedSlice(String value) {
		byte[] bytes = Lists.toBytes(value);
		appendRange(bytes, 2, bytes.length - 2);
		BufferPool.releaseBuffer(bytes);
		return this;
	}

	private boolean isValidUtf8(int position, int remaining) {
		// An empty range is reported as not valid, so callers fall back to per-byte decoding.
		if (remaining <= 0) {
			return false;
		}
		byte[] buffer = data;
		while (remaining > 0) {
			byte value = buffer[position++];
			--remaining;
			int seq;
			// A lead byte of the form 110xxxxx, 1110xxxx and so on announces 1 to 5 continuation
			// bytes, and each must match 10xxxxxx. C3 A9 passes; C3 41 fails.
			if ((value & 0xE0) == 0xC0) {
				seq = 1;
			} else if ((value & 0xF0) == 0xE0) {
				seq = 2;
			} else if ((value & 0xF8) == 0xF0) {
				seq = 3;
			} else if ((value & 0xFC) == 0xF8) {
				seq = 4;
			} else if ((value & 0xFE) == 0xFC) {
				seq = 5;
			} else {
				seq = 0;
			}
			if (seq == 0) {
				// A stray continuation byte, or 0xFE or 0xFF, in lead position fails the check.
				if ((value & 0x80) == 0x80) {
					return false;
				}
			} else {
				while (--seq >= 0) {
					if (remaining <= 0) {
						return false;
					}
					value = buffer[position++];
					if ((value & 0xC0) != 0x80) {
						return false;
					}
					--remaining;
				}
				// Returns true as soon as a multi-byte sequence ends exactly at the end of the
				// range.
				if (remaining == 0) {
					return true;
				}
			}
		}
		return true;
	}

	/**
	 * Copies without consuming.
	 */
	public final PacketBuffer copyRemainder() {
		return BufferPool.newPacket().appendRange(data, offset, size);
	}

	public final String readStringWithLength() {
		// Compacts and reserves 2 bytes, then shifts the content right and writes size big-endian
		// in front. readUtf8 can then parse it like readStringFromNext. Sizes above 65535 keep
		// only their low 16 bits, and the buffer is consumed.
		ensureCapacity(2);
		byte[] buffer = data;
		System.arraycopy(buffer, 0, buffer, 2, size);
		buffer[0] = (byte) (size >>> 8);
		buffer[1] = (byte) size;
		String result = BufferPool.readUtf8(buffer, offset);
		reset();
		return result;
	}

	public final PacketBuffer appendIntText(int value) {
		return appendStringRaw(TileLoader.internString(Integer.toString(value)));
	}

	public final PacketBuffer appendConstantInt() {
		return appendIntText(Registry.getInt(1551));
	}

	public final PacketBuffer appendLongText(long value) {
		return appendStringRaw(TileLoader.internString(Long.toString(value)));
	}

	public final PacketBuffer appendLengthedIntText(int value) {
		String s = TileLoader.internString(Integer.toString(value));
		// The prefix is the little-endian char count of the decimal text; -42 gives 03 00 00 00
		// then '-' '4' '2'.
		return appendIntLE(s.length()).appendStringRaw(s);
	}

	public final PacketBuffer appendUnsignedInt(int value) {
		return appendLongBytes((long) value & 0xffffffffL);
	}

	public final PacketBuffer appendLongBytes(long value) {
		// Little-endian bytes without trailing zeros: 0x0102 gives 02 01, zero writes nothing, and
		// appendUnsignedInt therefore writes at most 4 bytes.
		while (value != 0L) {
			appendByte((int) value);
			value >>>= 8;
		}
		return this;
	}

	/**
	 * Lowercase hex, two chars per byte (0xAB gives "ab"). The buffer is consumed.
	 */
	public final String toHexString() {
		StringBuffer sb = BufferPool.acquireStringBuffer();
		int start = offset;
		int length = size;
		for (int i = 0; i < length; i++) {
			int v = data[start + i] & 0xff;
			int hi = v >> 4;
			sb.append(hi < 10 ? (char) (hi + 48) : (char) (hi + 87));
			int lo = v & 0xf;
			sb.append(lo < 10 ? (char) (lo + 48) : (char) (lo + 87));
		}
		reset();
		return BufferPool.buildNameString(sb);
	}

	public final void writeToArray(Object[] messages) throws IOException {
		Dispatcher.doNothing();
		// Copies and consumes all content under this buffer's lock. The send happens while the
		// lock is still held.
		synchronized (this) {
			int total;
			if ((total = size) > 0) {
				byte[] chunk = BufferPool.newBuffer(total);
				System.arraycopy(data, offset, chunk, 0, total);
				offset += total;
				size -= total;
				trim();
				TileLoader.sendBytes(messages, chunk, total);
				BufferPool.releaseBuffer(chunk);
			}
		}
	}

	public final void readFromArray(Object[] messages) throws IOException {
		Dispatcher.doNothing();
		int total;
		// Reads the whole available amount outside the lock. Only appending to this buffer is
		// synchronized.
		if ((total = TileLoader.availableBytes(messages)) > 0) {
			byte[] chunk = BufferPool.newBuffer(total);
			int off = 0;
			do {
				off += TileLoader.readRange(messages, chunk, off, total - off);
			} while (off != total);
			synchronized (this) {
				ensureCapacity(total);
				System.arraycopy(chunk, 0, data, size, total);
				size += total;
				trim();
			}
			BufferPool.releaseBuffer(chunk);
		}
	}

	public final void moveTo(PacketBuffer destination) {
		int transferred;
		// size is checked before locking. Only this buffer is locked while its content is appended
		// to destination and then consumed.
		if ((transferred = size) > 0) {
			synchronized (this) {
				destination.appendRange(data, offset, transferred);
				offset += transferred;
				size -= transferred;
				trim();
				return;
			}
		}
	}

	public final void appendFromBuffer(PacketBuffer source) {
		int transferred;
		// Locks this buffer and moves all of source into it, resetting source.
		if ((transferred = source.size) > 0) {
			synchronized (this) {
				ensureCapacity(transferred);
				System.arraycopy(source.data, source.offset, data, size, transferred);
				source.reset();
				size += transferred;
				trim();
				return;
			}
		}
	}

	public final XmlNode parseFromString() {
		// Consumes the buffer, reading it as a 2-byte-prefixed string.
		MarkupParser parser = new MarkupParser(readStringWithLength());
		return parser.parse();
	}

	public final XmlNode parseFromText() {
		// Consumes the buffer as default-charset text through takeString.
		MarkupParser parser = new MarkupParser(takeString());
		return parser.parse();
	}

	public final XmlNode parseBuffer() {
		MarkupParser parser = new MarkupParser(this);
		return parser.parse();
	}

	public final PacketBuffer appendUnsignedShort(int value) {
		// Writes 5 bytes: the low byte as a little-endian int, then value >>> 8 as one byte.
		// 0x1234 gives 34 00 00 00 12.
		return appendIntLE(0xff & value).appendByte(value >>> 8);
	}

	public final PacketBuffer appendAlignedFrom(PacketBuffer source) {
		// Same padding and hand-off as alignAndAppend.
		while ((size & 7) != 0) {
			appendByte(0);
		}
		MenuController.encryptBlock(source.data, source.size, data, size);
		source.reset();
		return this;
	}

	public final PacketBuffer appendBitsFrom(PacketBuffer source) {
		// Same hand-off as appendRaw.
		MenuController.decryptBlock(source.data, source.size, data, size);
		source.reset();
		return this;
	}

	public final PacketBuffer appendStringList(String[] values) {
		Dispatcher.doNothing();
		PacketBuffer temp = BufferPool.newPacket();
		// A null array writes a count of 0. The list is wrapped in a 4-byte little-endian length.
		int count = values == null ? 0 : values.length;
		temp.appendIntLE(count);
		for (int i = 0; i < count; i++) {
			temp.appendPrefixedAscii(values[i]);
		}
		return appendPrefixed(temp);
	}

	public final PacketBuffer appendEmptyVector() {
		Dispatcher.doNothing();
		// Produces 04 00 00 00 00 00 00 00: a length of 4 around a zero count.
		PacketBuffer temp = BufferPool.newPacket();
		temp.appendIntLE(0);
		return appendPrefixed(temp);
	}

	private PacketBuffer readSubBuffer() {
		// Frame length is 44 plus the little-endian int at byte 16, as checked by
		// readEmbeddedOrNull.
		return BufferPool.newPacket().appendSlice(this, 44 + peekInt(16));
	}

	// Prepends a stored-block header: type byte, length and its one's complement.
	public final PacketBuffer appendBlock(boolean allowStored) {
		if (allowStored) {
			int dataLength = size;
			ensureCapacity(5 + dataLength);
			byte[] buffer = data;
			// Relies on the compaction in ensureCapacity, so content starts at data[0]. Size 3
			// gets the header 00 03 00 FC FF.
			System.arraycopy(buffer, 0, buffer, 5, dataLength);
			buffer[0] = 0;
			buffer[1] = (byte) dataLength;
			buffer[2] = (byte) (dataLength >> 8);
			int complement;
			buffer[3] = (byte) (complement = ~dataLength);
			buffer[4] = (byte) (complement >> 8);
			size += 5;
		}
		return this;
	}

	public final PacketBuffer decodeHex() {
		// byteCount is taken before takeString consumes the buffer. An odd length gains a leading
		// '0', so "abc" becomes "0abc" and then 0a bc. Non-hex characters throw
		// NumberFormatException.
		int byteCount = size / 2;
		String hex = takeString();
		if ((hex.length() % 2) != 0) {
			++byteCount;
			hex = new StringBuffer().append('0').append(hex).toString();
		}
		PacketBuffer out = BufferPool.newPacket();
		for (int i = 0; i < byteCount; i++) {
			StringBuffer sb = BufferPool.acquireStringBuffer();
			sb.append(hex.charAt(i << 1)).append(hex.charAt((i << 1) + 1));
			out.appendByte(Integer.parseInt(sb.toString(), 16));
		}
		return wrap(out.toByteArray());
	}

	public final PacketBuffer decodeHexInPlace() {
		// Reads pairs from data[0] and writes each result over the front, then halves size; "4f"
		// becomes 0x4f.
		int writeIndex = 0;
		byte[] bytes = data;
		int readIndex = 0;
		while (readIndex < size) {
			bytes[writeIndex++] = (byte) ((hexValue(bytes[readIndex++]) << 4) + hexValue(bytes[readIndex++]));
		}
		size >>= 1;
		return this;
	}

	/**
	 * Accepts digits and lowercase letters only.
	 */
	private static int hexValue(int v) {
		if (v >= 48 && v <= 57) {
			return v - 48;
		}
		return v - 87;
	}

	public final PacketBuffer fillTo56() {
		// Repeats the content cyclically until size is 56; 01 02 03 gives 01 02 03 01 02 03 and so
		// on. An empty buffer throws ArithmeticException from the modulo.
		int length = size;
		int i = 0;
		while (size != 56) {
			appendByte(data[i % length]);
			++i;
		}
		return this;
	}

	/**
	 * The unchecked cast to the type variable lets any throwable, checked ones included, leave a
	 * method that does not declare it. The return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
