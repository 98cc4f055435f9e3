/*
 * Inflates a zlib stream drawn from a BufferPool. read() calls inflate() until output is waiting,
 * and inflate() is a state machine over the zlib header, the block headers, stored blocks and
 * Huffman blocks. Every output byte goes into a 32 KiB circular window through put(), and pending
 * counts the bytes that read() has not yet copied out. Each block rebuilds the shared length and
 * distance tables, which decode() then walks. Bits are consumed lowest first from bitBuffer, and
 * nextByte() refills the input from the pool only when it is used up.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

/**
 * zlib inflater (RFC 1950/1951) between a BufferPool's compressed output and its reader thread:
 * read() pulls compressed bytes through BufferPool.readBytes and returns inflated bytes. Output
 * is handed over as soon as the compressed input runs dry at a block boundary, so a stream that
 * is sync-flushed after each message is delivered without waiting for more input.
 */
final class ByteSource {
    // Base lengths and extra bits of length codes 257..285, then of distance codes 0..29.
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    /**
     * Indexed by length symbol minus 257, as in inflate(): symbol 265 is index 8, base 11 with 1
     * extra bit, so lengths 11 or 12; symbol 285 is exactly 258.
     */
    private static final byte[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Indexed by the distance symbol: code 4 has base 5 and 1 extra bit, so distances 5 or 6.
     */
    private static final short[] DISTANCE_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final byte[] DISTANCE_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    // Order of the code length code lengths in a dynamic block header.
    private static final byte[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private final BufferPool pool;
    // BufferPool.readBytes fills this from offset 32768.
    private final byte[] input = new byte[32768 + 2048];
    /**
     * Next unread input byte and one past the last valid one; equal means empty.
     */
    private int inputPos;
    private int inputEnd;
    /**
     * Holds bitCount unread bits, the oldest in the lowest position; bits() leaves fewer than 8
     * after each call.
     */
    private int bitBuffer;
    private int bitCount;

    // The last 32 KiB of output; pending bytes before windowPos are not handed over yet.
    private final byte[] window = new byte[32768];
    /**
     * Next write index in window, wrapped with & 0x7FFF.
     */
    private int windowPos;
    /**
     * Can pass 1024 by at most one match (258 bytes), far below the window size, so unread bytes
     * are never overwritten by new output.
     */
    private int pending;

    // 0 zlib header, 1 block header, 2 stored block, 3 compressed block, 4 stream end
    private int state;
    /**
     * Read with each block header and acted on only when the next block header would be read.
     */
    private boolean lastBlock;
    private int storedLeft;

    /**
     * Per block: how many codes have each length, and the symbols sorted by code length then value
     * (canonical order).
     */
    private final short[] lengthCount = new short[16];
    private final short[] lengthSymbol = new short[288];
    private final short[] distanceCount = new short[16];
    private final short[] distanceSymbol = new short[30];

    public ByteSource(BufferPool pool) {
        this.pool = pool;
        // Starting empty makes the first nextByte() fetch input.
        this.inputPos = this.inputEnd = 32768;
    }

    /**
     * Blocks until at least one inflated byte is available and returns how many were copied to
     * data. Throws at the end of the stream or on corrupt input.
     */
    public final int read(byte[] data) throws IOException {
        while (pending == 0) {
            if (state == 4) {
                throw new EOFException();
            }
            inflate();
        }
        int count = pending < data.length ? pending : data.length;
        // Unread bytes end at windowPos, so they start pending bytes earlier: windowPos 10 and
        // pending 20 give 32758.
        int from = (windowPos - pending) & 0x7FFF;
        for (int i = 0; i < count; i++) {
            data[i] = window[from];
            from = (from + 1) & 0x7FFF;
        }
        pending -= count;
        return count;
    }

    private final int nextByte() {
        if (inputPos == inputEnd) {
            // The returned count is added to 32768 to find the end of the new data.
            inputEnd = 32768 + pool.readBytes(input);
            inputPos = 32768;
        }
        return input[inputPos++] & 0xFF;
    }

    private final int bits(int count) {
        while (bitCount < count) {
            // New bytes go above the bits already held, so earlier bits are used first.
            bitBuffer |= nextByte() << bitCount;
            bitCount += 8;
        }
        // bits(0) reads nothing and returns 0, which the zero extra-bit entries rely on.
        int value = bitBuffer & ((1 << count) - 1);
        bitBuffer >>>= count;
        bitCount -= count;
        return value;
    }

    private final void put(int b) {
        window[windowPos] = (byte) b;
        windowPos = (windowPos + 1) & 0x7FFF;
        pending++;
    }

    /**
     * Decodes until about 1 KiB is pending, the stream ends, or the input is used up at a block
     * boundary with output waiting.
     */
    private final void inflate() throws IOException {
        while (pending < 1024) {
            switch (state) {
                case 0: {
                    int cmf = nextByte();
                    int flg = nextByte();
                    // Method must be 8 (deflate), the two header bytes read as a number must be a
                    // multiple of 31, and a preset dictionary is refused; 0x78 0x9C passes since
                    // 30876 is 31 × 996.
                    if ((cmf & 0x0F) != 8 || ((cmf << 8) | flg) % 31 != 0 || (flg & 0x20) != 0) {
                        throw new IOException();
                    }
                    state = 1;
                    break;
                }
                case 1: {
                    if (lastBlock) {
                        state = 4;
                        return;
                    }
                    // Stopping here with output waiting and no buffered input keeps read() from
                    // blocking in nextByte() on data that may not come yet.
                    if (pending > 0 && inputPos == inputEnd) {
                        return;
                    }
                    lastBlock = bits(1) == 1;
                    int type = bits(2);
                    if (type == 0) {
                        // Dropping the fewer than 8 leftover bits aligns to the byte boundary
                        // where the stored length begins.
                        bitBuffer = 0;
                        bitCount = 0;
                        // Length and its one's complement, both little-endian; a mismatch means
                        // corrupt input.
                        int length = nextByte() | nextByte() << 8;
                        int check = nextByte() | nextByte() << 8;
                        if (length != (~check & 0xFFFF)) {
                            throw new IOException();
                        }
                        storedLeft = length;
                        state = 2;
                    } else if (type == 1) {
                        fixedTables();
                        state = 3;
                    } else if (type == 2) {
                        dynamicTables();
                        state = 3;
                    } else {
                        throw new IOException();
                    }
                    break;
                }
                case 2:
                    if (storedLeft == 0) {
                        state = 1;
                    } else {
                        put(nextByte());
                        storedLeft--;
                    }
                    break;
                case 3: {
                    int symbol = decode(lengthCount, lengthSymbol);
                    if (symbol < 256) {
                        put(symbol);
                    } else if (symbol == 256) {
                        state = 1;
                    } else {
                        // Turns symbol 257..285 into a table index; anything higher is invalid.
                        if ((symbol -= 257) >= 29) {
                            throw new IOException();
                        }
                        int length = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
                        int code = decode(distanceCount, distanceSymbol);
                        if (code >= 30) {
                            throw new IOException();
                        }
                        int distance = DISTANCE_BASE[code] + bits(DISTANCE_EXTRA[code]);
                        // Copying byte by byte lets a match overlap its own output: distance 1
                        // with length 5 repeats the last byte five times.
                        while (--length >= 0) {
                            put(window[(windowPos - distance) & 0x7FFF] & 0xFF);
                        }
                    }
                    break;
                }
                default:
                    return;
            }
        }
    }

    /**
     * Canonical Huffman decode, one bit at a time (codes are read most significant bit first).
     */
    private final int decode(short[] count, short[] symbol) throws IOException {
        // code holds the bits read so far, first is the first code of the current length, and
        // index counts the symbols with shorter codes; code lies in this length when it is below
        // first plus that length's count.
        int code = 0;
        int first = 0;
        int index = 0;
        for (int length = 1; length < 16; length++) {
            code |= bits(1);
            int n = count[length];
            if (code - n < first) {
                return symbol[index + code - first];
            }
            index += n;
            first = (first + n) << 1;
            code <<= 1;
        }
        // No code matched within 15 bits.
        throw new IOException();
    }

    private static final void build(short[] count, short[] symbol, byte[] lengths, int offset, int n) {
        short[] offs = new short[16];
        for (int i = 0; i < 16; i++) {
            count[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            // Unused symbols are counted under length 0, then dropped so they take no code space.
            count[lengths[offset + i]]++;
        }
        count[0] = 0;
        // offs[i] becomes where the symbols of length i start in symbol, giving canonical order.
        for (int i = 1; i < 15; i++) {
            offs[i + 1] = (short) (offs[i] + count[i]);
        }
        for (int i = 0; i < n; i++) {
            if (lengths[offset + i] != 0) {
                symbol[offs[lengths[offset + i]]++] = (short) i;
            }
        }
    }

    private final void fixedTables() {
        byte[] lengths = new byte[288 + 30];
        for (int i = 0; i < 288; i++) {
            // Fixed code lengths: literals 0..143 take 8 bits, 144..255 take 9, 256..279 take 7
            // and 280..287 take 8; every distance takes 5.
            lengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        for (int i = 0; i < 30; i++) {
            lengths[288 + i] = 5;
        }
        build(lengthCount, lengthSymbol, lengths, 0, 288);
        build(distanceCount, distanceSymbol, lengths, 288, 30);
    }

    private final void dynamicTables() throws IOException {
        // Counts of literal/length codes, distance codes and code-length codes, each with its base
        // added.
        int literals = bits(5) + 257;
        int distances = bits(5) + 1;
        int codes = bits(4) + 4;
        if (literals > 286 || distances > 30) {
            throw new IOException();
        }
        byte[] lengths = new byte[320];
        for (int i = 0; i < codes; i++) {
            // Code-length code lengths come in ORDER; those not sent stay 0.
            lengths[ORDER[i]] = (byte) bits(3);
        }
        short[] codeCount = new short[16];
        short[] codeSymbol = new short[19];
        build(codeCount, codeSymbol, lengths, 0, 19);
        for (int i = 0; i < 19; i++) {
            lengths[i] = 0;
        }
        int index = 0;
        while (index < literals + distances) {
            int symbol = decode(codeCount, codeSymbol);
            if (symbol < 16) {
                lengths[index++] = (byte) symbol;
            } else {
                int value = 0;
                int repeat;
                // 16 repeats the previous length 3..6 times, 17 writes 3..10 zeros and 18 writes
                // 11..138 zeros.
                if (symbol == 16) {
                    if (index == 0) {
                        throw new IOException();
                    }
                    value = lengths[index - 1];
                    repeat = 3 + bits(2);
                } else if (symbol == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                // A run may cross from literal lengths into distance lengths but not pass the end.
                if (index + repeat > literals + distances) {
                    throw new IOException();
                }
                while (--repeat >= 0) {
                    lengths[index++] = (byte) value;
                }
            }
        }
        // Distance lengths follow the literal lengths in the same array, starting at offset
        // literals.
        build(lengthCount, lengthSymbol, lengths, 0, literals);
        build(distanceCount, distanceSymbol, lengths, literals, distances);
    }
}
