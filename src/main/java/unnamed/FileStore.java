/*
 * Reads and writes one file through a javax.microedition FileConnection, opening the connection
 * and each stream only when first needed and rethrowing IOExceptions unchecked. position counts
 * the bytes moved through the streams and sets the offset where the next output stream opens,
 * while opening a new input stream resets it to 0. A SecurityException on any open is kept in a
 * static field shared by all instances, after which every open rethrows it. closeStreams keeps the
 * connection for reuse, closeAll closes it too, and both reset position.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

public final class FileStore
{

    private String path;
    private FileConnection connection;
    private InputStream input;
    private OutputStream output;
    public long position;
    private static Throwable failure;

    public FileStore(final String path)
    {
        this.path = path;
        Dispatcher.doNothing();
    }

    public final void closeAll()
    {
        MenuController.closeQuietly(input);
        input = null;
        MenuController.closeQuietly(output);
        output = null;
        MenuController.closeQuietly(connection);
        connection = null;
        position = 0;
    }

    public final void closeStreams()
    {
        MenuController.closeQuietly(input);
        input = null;
        MenuController.closeQuietly(output);
        output = null;
        position = 0;
    }

    private final FileConnection openConnection()
    {
        if(failure != null)
            throw rethrow(failure);
        else if(connection == null)
        {
            try
            {
                connection = (FileConnection) MenuController.openConnection(TileLoader.formatPrefixed(464138, path));
            }
            catch(final IOException e)
            {
                // I/O errors are rethrown but not recorded, so a later call tries to open again;
                // nothing in this class clears a recorded SecurityException.
                throw rethrow(e);
            }
            catch(final SecurityException e)
            {
                failure = e;
                throw e;
            }
        }
        return connection;
    }

    public static final boolean noFailure()
    {
        return failure == null;
    }

    private final InputStream openInput()
    {
        if(failure != null)
        {
            throw rethrow(failure);
        }
        else if(input == null)
        {
            try
            {
                input = (InputStream) MenuController.track(openConnection().openInputStream());
                // A fresh input stream starts at the beginning of the file, so position restarts
                // at 0.
                position = 0;
            }
            catch(final IOException e)
            {
                throw rethrow(e);
            }
            catch(final SecurityException e)
            {
                failure = e;
                throw e;
            }
        }
        return input;
    }

    /**
     * Uses the connection as it is, so one must already be open, for example through exists or
     * size.
     */
    public final String getName()
    {
        return TileLoader.internString(connection.getName());
    }

    private final OutputStream openOutput()
    {
        if(failure != null)
        {
            throw rethrow(failure);
        }
        if(output == null)
        {
            try
            {
                // Output opens at position, so seekTo or earlier reads decide where writing
                // starts.
                output = (OutputStream) MenuController.track(openConnection().openOutputStream(position));
            }
            catch(final IOException e)
            {
                throw rethrow(e);
            }
            catch(final SecurityException e)
            {
                failure = e;
                throw e;
            }
        }
        return output;
    }

    public final PacketBuffer readInto(final PacketBuffer buffer, final int size) throws IOException
    {
        // Appends size bytes from the input to buffer and advances position by size.
        buffer.appendFrom(openInput(), size);
        position += size;
        return buffer;
    }

    private void writeFrom(final PacketBuffer buffer, final int size) throws IOException
    {
        buffer.writeTo(openOutput(), size);
        position += size;
    }

    public final void write(final PacketBuffer buffer) throws IOException
    {
        if(buffer != null)
            writeFrom(buffer, buffer.size);
    }

    public final long size()
    {
        try
        {
            return openConnection().fileSize();
        }
        catch(final IOException e)
        {
            throw rethrow(e);
        }
    }

    public final boolean exists()
    {
        return openConnection().exists();
    }

    public final void create()
    {
        try
        {
            openConnection().create();
        }
        catch(final IOException e)
        {
            throw rethrow(e);
        }
    }

    public final void mkdir()
    {
        try
        {
            openConnection().mkdir();
        }
        catch(final IOException e)
        {
            throw rethrow(e);
        }
    }

    public final long availableSize()
    {
        return openConnection().availableSize();
    }

    // mode 1 seeks relative to the current position, any other mode to an absolute offset
    public final void seek(long offset, int mode) throws IOException
    {
        // Example: at position 100, seek(-30, 1) gives a distance of -30, so the streams close and
        // the target becomes 70 with mode 0; the second pass then skips 70 bytes from the start.
        long distance;
        while(true)
        {
            final long position = this.position;
            if((distance = mode == 1 ? offset : offset - position) >= 0)
                break;
            // backwards: reopen the stream and seek from the start
            closeStreams();
            mode = 0;
            offset = position + distance;
        }
        if(distance > 0)
        {
            final InputStream stream = openInput();
            // Loops because skip can skip fewer bytes than asked; it stops where skip moves no
            // further (at end of file).
            for(long skipped = 0, step; skipped < distance && (step = stream.skip(distance - skipped)) > 0; skipped += step)
            {
            }
            this.position += distance;
        }
    }

    /**
     * Only sets the offset for the next output stream, because opening input resets position to 0.
     */
    public final void seekTo(final long location)
    {
        closeStreams();
        position = location;
    }

    public final int readInt() throws IOException
    {
        final InputStream input = openInput();
        // Little-endian, so bytes 78 56 34 12 give 0x12345678; at end of stream read returns -1,
        // which masks to 255 instead of failing.
        final int result = input.read() & 255 | ((input.read() & 255) << 8) | ((input.read() & 255) << 16) | ((input.read() & 255) << 24);
        position += 4;
        return result;
    }

    public final void writeInt(final int value) throws IOException
    {
        final OutputStream output = openOutput();
        // Writes the low byte first, matching readInt; OutputStream.write keeps only the low 8
        // bits of each shifted value.
        output.write(value);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    public final void writeBytes(final byte[] buffer, final int size) throws IOException
    {
        openOutput().write(buffer, 0, size);
    }

    public final void writeMedium(final int value) throws IOException
    {
        final OutputStream output = openOutput();
        // Writes three bytes low first, in the order readMedium reads them; bits above 24 are
        // dropped.
        output.write(value);
        output.write(value >> 8);
        output.write(value >> 16);
    }

    public final int readMedium() throws IOException
    {
        final InputStream input = openInput();
        final int result = input.read() & 255 | ((input.read() & 255) << 8) | ((input.read() & 255) << 16);
        position += 3;
        return result;
    }

    // rethrows the stored failure without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so the original exception object propagates
        // unchanged; the RuntimeException return type lets callers write throw rethrow(e) to end a
        // branch.
        throw (T) thrown;
    }

}
