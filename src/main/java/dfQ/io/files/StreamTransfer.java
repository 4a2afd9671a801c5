package dfQ.io.files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transfers data between streams and files.
 */
class StreamTransfer {

    /** Size of buffer used by StreamTransfer. Currently 64K. */
    private static final int BUFFER_SIZE = 65536;

    /** Opens and closes source and destination appropriately. */
    public static void transferFile(File source, File destination) throws IOException {
        // Both streams are closed even if the transfer fails, output before input.
        InputStream inSource = new BufferedInputStream(new FileInputStream(source));
        try {
            OutputStream outDest = new BufferedOutputStream(new FileOutputStream(destination));
            try {
                (new StreamTransfer(inSource, outDest)).transferAll();
            } finally {
                outDest.close();
            }
        } finally {
            inSource.close();
        }
    }

    /** Opens and closes the input stream appropriately. */
    public static void transferFile(File source, OutputStream destination) throws IOException {
        InputStream inSource = new BufferedInputStream(new FileInputStream(source));
        try {
            (new StreamTransfer(inSource, destination)).transferAll();
        } finally {
            inSource.close();
        }
    }

    /** Opens and closes the destination file appropriately. */
    public static long transferFile(File destination, InputStream source, long length) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(destination));
        try {
            // Reading stops after length bytes, so nothing is read for a length of 0 or less.
            return (new StreamTransfer(source, out)).transfer(length);
        } finally {
            out.close();
        }
    }

    /** The source (input) stream to read from. */
    private InputStream source;

    /** The destination (output) stream to write to. */
    private OutputStream destination;

    /**
     * Creates a StreamTransfer object with the specified source and destination streams.
     * 
     * @param source the source stream to read from. If this is a file, InputStream should be
     *        wrapped a <code>BufferedInputStream</code>.
     * @param destination the destination stream to write to. If this is a file, OutputStream should
     *        be wrapped a <code>BufferedOutputStream</code>.
     */
    public StreamTransfer(InputStream source, OutputStream destination) {
        this.source = source;
        this.destination = destination;
    }

    /**
     * Transfers the source stream to the destination.
     * 
     * @return the number of bytes transferred.
     * @throws IOException if an error occurs reading or writing to the I/O streams.
     */
    public long transferAll() throws IOException {
        // With all set, nbytes is ignored and the read size stays at the buffer length.
        return transfer(Long.MAX_VALUE, true);
    }

    /**
     * Transfers a specified number of bytes from the source stream to the destination.
     * 
     * @param nbytes the number of bytes to transfer.
     * @return the number of bytes transferred. If the source stream contains less that
     *         <code>nbytes</code>, the number of bytes in the source stream is returned.
     * @throws IOException if an error occurs reading or writing to the I/O streams.
     */
    public long transfer(long nbytes) throws IOException {
        return transfer(nbytes, false);
    }

    /**
     * Transfers a specified number of bytes from the source stream to the destination, or the
     * entire contents of the source stream.
     * 
     * @param nbytes the number of bytes to transfer.
     * @param all a <code>boolean</code> indicating whether to transfer the entire contents of the
     *        source stream; if the value of <code>all</code> is <code>true</code>, the value of
     *        <code>nbytes</code> is ignored and the entire contents of the source stream are
     *        transferred.
     * @return the number of bytes transferred. If the source stream contains less that
     *         <code>nbytes</code>, the number of bytes in the source stream is returned.
     * @throws IOException if an error occurs reading or writing to the I/O streams.
     */
    private long transfer(long nbytes, boolean all) throws IOException {
        long nBytesRead = 0;
        byte[] byte_array = new byte[BUFFER_SIZE];
        int nbhere;

        // Keep reading and copying to the output stream until we transfer nbytes
        long remaining = nbytes;
        // The cast is safe because the min never exceeds the 64K buffer. With all false, reading
        // stops at nbytes or end of stream, whichever comes first.
        while ((all || (remaining > 0)) && ((nbhere = source.read(byte_array, 0, (int) Math.min(byte_array.length,
                remaining))) != -1)) {
            destination.write(byte_array, 0, nbhere);
            // Flushing after every chunk pushes data onward at once, at the cost of more writes.
            destination.flush();
            nBytesRead += nbhere;
            remaining -= nbhere;
        }

        return nBytesRead;
    }

    /**
     * Returns the source stream that this object reads from.
     * 
     * @return the source that this StreamTransfer object was given to read from in its constructor
     *         or set with <code>setSource</code>.
     */
    public InputStream getSource() {
        return source;
    }

    /**
     * Returns the destination stream that this object write to.
     * 
     * @return the destination set with the constructor or <code>setDestination</code> method.
     */
    public OutputStream getDestination() {
        return destination;
    }

    /**
     * Sets the source stream.
     * 
     * @param source the source stream to read from.
     */
    public void setSource(InputStream source) {
        this.source = source;
    }

    /**
     * Sets the destination stream.
     * 
     * @param destination the destination stream to write to.
     */
    public void setDestination(OutputStream destination) {
        this.destination = destination;
    }

}
