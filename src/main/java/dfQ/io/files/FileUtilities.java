package dfQ.io.files;

import com.twmacinta.util.MD5OutputStream;

import dfQ.data.MD5Factory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * Contains various useful methods for working with files.
 */
public abstract class FileUtilities {

    /** The number of tries for file transfers over the internet. */
    private static final int _NUM_TRIES_TO_TRANSFER = 3;

    /** Size of buffer used for various I/O functions; currently 64K. */
    private static final int _BUFFER_SIZE = 65536;

    /**
     * Trims the prefix of a file name--anything before the first alphabetical character, up to
     * length.
     * 
     * @param name the file name to be trimmed.
     * 
     * @return the file name without any non-alphabetical characters preceding it.
     */
    public static String trimFileName(String name) {
        if (name == null) {
            return null;
        }
        int alphaPosition = 0;
        // Skips leading characters until the first letter; for example "12 abc.rat" becomes
        // "abc.rat". A name with no letters becomes empty.
        while (alphaPosition < name.length() && !Character.isLetter(name.charAt(alphaPosition))) {
            alphaPosition++;
        }
        return name.substring(alphaPosition);
    }

    /**
     * Deletes a file from the disk.
     * 
     * @throws IOException if the file cannot be deleted.
     */
    public static void deleteFileFromDisk(File mutex, File dataFile) throws IOException {

        if ((dataFile != null) && (dataFile.exists())) {
            // The existence check happens before taking the lock, so another holder of mutex may
            // delete the file first; a file gone by the second attempt counts as deleted.
            synchronized (mutex) {
                // A second delete attempt is made before failing, to ride out a transient failure.
                if (!dataFile.delete()) {

                    // Attempt to delete the file again...
                    if (!dataFile.delete() && dataFile.exists()) {
                        throw new IOException("Could not delete file: " + dataFile.getPath());
                    }
                }
            }
        }
    }

    /**
     * Deletes files from the disk.
     * 
     * @param mutex the mutex object that indicates who has the file list. This may quite often be
     *        set to some <code>static final</code> object that has meaning within the application.
     * @param files the files to be deleted.
     * @throws IOException if any of the files cannot be deleted.
     */
    public static void deleteFilesFromDisk(File mutex, File[] files) throws IOException {
        if (files == null) {
            return; // Nothing to delete
        }
        for (int i = 0; i < files.length; i++) {
            deleteFileFromDisk(mutex, files[i]);
        }
    }

    /**
     * Deletes the files in a directory that are accepted by the named filter.
     * 
     * @param mutex the mutex object that indicates who has the file list. This may quite often be
     *        set to some <code>static final</code> object that has meaning within the application.
     * @param filter the filter specifying the files to delete from the directory.
     * @throws IOException if any of the files cannot be deleted.
     */
    public static void deleteFilesFromDisk(File mutex, FileFilter filter) throws IOException {
        deleteFilesFromDisk(mutex, listFilesInDirectory(mutex, filter));
    }

    /**
     * Gets a list of files in a directory.
     * 
     * @param mutex the mutex object that indicates who has the file list. This may quite often be
     *        set to some <code>static final</code> object that has meaning within the application.
     * @param filter the filter specifying the files to delete from the directory.
     * @return the files in the directory that meet the filter criteria.
     */
    public static File[] listFilesInDirectory(File mutex, FileFilter filter) throws IOException {
        synchronized (mutex) {
            // The mutex doubles as the directory that is listed; listFiles returns null if it is
            // not a readable directory.
            return mutex.listFiles(filter);
        }
    }

    /**
     * Uploads a file reliably using the DfQ byte protocol.
     * 
     * @param out the output stream, typically a server socket output stream
     * @param in the input stream, typically a server socket input stream
     * @param source the local file to upload
     * @throws IOException if the upload fails after three tries
     */
    public static void uploadFile(DataOutputStream out, DataInputStream in, File source) throws IOException {

        try {

            // After synchronization, upload the file three times before giving up
            synchUp(out, in);
            for (int ntries = 0; ntries < _NUM_TRIES_TO_TRANSFER; ntries++) {

                synchDown(out, in);

                // Send the file length (can be 0) and the file (if any)
                out.writeLong(source.length());
                StreamTransfer.transferFile(source, out);

                // Calculate the hash of the file and the hash hash
                // Read back the hash of the server's copy of the data file
                byte[] fileHash = hashFile(source);
                byte[] fileHashHash = MD5Factory.hash(fileHash);
                byte[] serverHash = new byte[fileHash.length];
                byte[] serverHashHash = new byte[fileHashHash.length];
                // The server echoes the hash and the hash of that hash; only the second one is
                // compared.
                in.readFully(serverHash);
                in.readFully(serverHashHash);

                // Compare hashes
                synchUp(out, in);
                if (Arrays.equals(fileHashHash, serverHashHash)) {
                    // Scramble the hash hash for the response.
                    out.write(scramble(fileHashHash));
                    out.flush();
                    return;
                } else {
                    // Tell the server the hash, for it to check
                    out.write(fileHashHash);
                    out.flush();
                }
            }

            // The file was not transferred. Give up
            throw new IOException("Couldn't upload file.");

        } finally {

            // The final responder round runs even after a failure, matching the downloader's final
            // synchUp so both sides stay in step.
            synchDown(out, in);

        }
    }

    /**
     * Downloads a file reliably using the DfQ byte protocol.
     * 
     * @param out the output stream, typically a server socket output stream
     * @param in the input stream, typically a server socket input stream
     * @param destination the local file (name) to write downloaded data to
     * @throws IOException if the download fails after three tries
     */
    public static void downloadFile(DataOutputStream out, DataInputStream in, File destination) throws IOException {

        try {

            // After synchronization, download the file three times before giving up
            synchDown(out, in);
            for (int ntries = 0; ntries < _NUM_TRIES_TO_TRANSFER; ntries++) {

                synchUp(out, in);

                // Read the file length, then the file (if any)
                long fileLength = in.readLong();
                // Exactly that many bytes are read, none for an empty file.
                StreamTransfer.transferFile(destination, in, fileLength);

                // Calculate the hash of the file and the hash hash
                // Send the hash and the hash hash back to the server
                byte[] fileHash = hashFile(destination);
                byte[] fileHashHash = MD5Factory.hash(fileHash);
                out.write(fileHash);
                out.write(fileHashHash);
                out.flush();
                byte[] serverHashHash = new byte[fileHashHash.length];

                // Get the server's acknowledgement, read the hash hash back
                synchDown(out, in);
                in.readFully(serverHashHash);
                // Success only when the uploader sent the scrambled form of this side's hash hash;
                // the unscrambled echo means another try.
                if (Arrays.equals(serverHashHash, scramble(fileHashHash))) {
                    return; // The bytes were successfullly transferre
                }
            }

            // The file was not successfully transferred
            throw new IOException("Couldn't download file");

        } finally {

            // Matches the uploader's final synchDown in its finally block.
            synchUp(out, in);

        }
    }

    /**
     * Calculates an MD5 hash for the named file.
     * 
     * @param file the file to hash.
     * @return the MD5 hash of the file.
     */
    public static byte[] hashFile(File file) throws IOException {
        return hashFile(file, false);
    }

    /**
     * Calculates an MD5 hash for the named file.
     * 
     * @param file the file to hash.
     * @return the MD5 hash of the file.
     */
    public static byte[] hashFile(File file, boolean hashPathName) throws IOException {
        MD5OutputStream md5 = MD5Factory.createMD5OutputStream();
        try {
            // Hash the absolute path name as well as the contents?
            if (hashPathName) {
                (new DataOutputStream(md5)).writeUTF(file.getAbsolutePath());
            }
            StreamTransfer.transferFile(file, md5);
        } finally {
            md5.close();
        }
        return md5.hash();
    }

    /**
     * Scrambles a hash by bitwise complementing the even positions and setting each odd position
     * to the bitwise complement of its exclusive or with the preceding even position. This is used
     * to denote a confirmed connection.
     * 
     * @param hash a hash value
     * @return the scrambled value
     */
    private static byte[] scramble(byte[] hash) {
        // For bytes a,b the output is ~a, ~(a^b). With odd length, the last byte is complemented
        // only. An empty input gives an empty output.
        byte[] scrambled = new byte[hash.length];

        // First do the even positions
        for (int i = 0; i < hash.length; i += 2) {
            scrambled[i] = (byte) ~hash[i];
        }
        // Now the odd positions
        for (int i = 1; i < hash.length; i += 2) {
            scrambled[i] = (byte) ~(hash[i] ^ hash[i - 1]);
        }
        return scrambled;

    }

    /**
     * (Re)synchronizes with the other side as the initiator. A nonce (number used once) is sent,
     * the other side answers with its scrambled form, and on a match the scrambled answer is sent
     * back as confirmation. Up to three tries are made.
     * 
     * @param out the output stream, typically a server socket output stream
     * @param in the input stream, typically a server socket input stream
     */
    private static void synchUp(DataOutputStream out, DataInputStream in) throws IOException {

        // Create the nonce
        byte[] nonce = MD5Factory.createMD5().Final();
        (new Random(System.currentTimeMillis())).nextBytes(nonce);

        // This is the hash of the local nonce that's expected from the server
        byte[] localHash = scramble(nonce);
        // This is what the server sent back
        byte[] remoteHash = new byte[localHash.length];

        // Have three tries with the server
        for (int i = 0; i < _NUM_TRIES_TO_TRANSFER; i++) {
            // Write the nonce
            out.write(nonce);
            out.flush();
            // Read back the hash
            in.readFully(remoteHash);
            // See if the remote hash is the expected local hash
            if (Arrays.equals(remoteHash, localHash)) {
                // Scramble the remote hash and send back to the server
                out.write(scramble(remoteHash));
                out.flush();
                return;
            } else {
                // The hashes don't match up. Send back the received hash for the server to
                // sort out
                out.write(remoteHash);
                out.flush();
            }
        }

        throw new IOException("Synch-Up failed.");

    }

    /**
     * (Re)synchronizes with the other side as the responder. A nonce is read, its scrambled form is
     * sent back, and the other side must confirm with the scrambled form of that. Up to three
     * tries are made.
     * 
     * @param out the output stream, typically a server socket output stream
     * @param in the input stream, typically a server socket input stream
     */
    private static void synchDown(DataOutputStream out, DataInputStream in) throws IOException {

        // Only the digest length matters here; the buffer is overwritten by each read.
        byte[] remoteNonce = MD5Factory.createMD5().Final();
        byte[] localNonce = new byte[remoteNonce.length];

        // Copy the remote --> local nonce over three tries
        for (int i = 0; i < _NUM_TRIES_TO_TRANSFER; i++) {

            // Read the nonce
            in.readFully(remoteNonce);
            // Scramble the nonce, send back
            localNonce = scramble(remoteNonce);
            out.write(localNonce);
            out.flush();

            // Read back the confirmation
            in.readFully(remoteNonce);

            // The confirmation should be the scrambled version of the local nonce
            if (Arrays.equals(remoteNonce, scramble(localNonce))) {
                return;
            }
        }

        throw new IOException("Synch-Down failed.");
    }

    /**
     * Moves a file. This tries the <code>java.io.File</code> <code>renameTo</code> on the file
     * first. If that doesn't work, it transfers the data to the new location, deleting the file
     * once the transfer is complete.
     * 
     * @param sourceFile the source file
     * @param destinationFile the destination file; the location to which the source will be moved
     * @return <code>true</code> if the move succeeded
     * @throws IOException if anything goes wrong working with the files
     */
    public static boolean move(File sourceFile, File destinationFile) throws IOException {

        // Use a native rename function if available
        if (sourceFile.renameTo(destinationFile)) {
            return true;
        }

        // Renaming failed; transfer the data to the new file
        StreamTransfer.transferFile(sourceFile, destinationFile);

        // Delete the original file
        if (!sourceFile.delete()) {
            // Try deleting again
            if (!sourceFile.delete()) {
                // False means the copy exists but the source remains.
                return false;
            }
        }

        return true;

    }

    public static void copy(File sourceFile, File destinationFile) throws IOException {
        StreamTransfer.transferFile(sourceFile, destinationFile);
    }

}
