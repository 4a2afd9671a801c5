/*
 * Checks the rules the jobs rest on, directly and without child JVMs: the FileUtilities transfer
 * handshake and its retry after a corrupted byte, result set writing, reading and validation,
 * configuration reading, filelist.txt parsing, the name filters, server ordering by reward, and
 * the logger's standard-error fallback. transfer() runs the uploading side on a thread against a
 * loopback listener while the test thread downloads through a stream that counts and can corrupt
 * bytes. Byte counts from clean and corrupted runs can then be compared.
 */
package dfQ;

import static dfQ.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import dfQ.data.ResultSet;
import dfQ.io.files.FileList;
import dfQ.io.files.FileUtilities;
import dfQ.io.files.filters.DfFileSelectFilter;
import dfQ.io.files.filters.DfQFileFilter;
import dfQ.io.files.filters.SnapshotFileFilter;
import dfQ.util.DfQLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: transfer protocol, result sets, configuration, filelist.txt, filters, server choice. */
class RulesTest {

	/** Bytes the downloader reads before the first file byte: two synch rounds and the length. */
	private static final int FIRST_FILE_BYTE = 16 + 16 + 16 + 8;

	/** Downloads src over loopback, flipping the stream byte at corruptAt; returns the bytes read. */
	private static long transfer(File src, File dst, final long corruptAt) throws Exception {
		// One-element arrays let the stream subclass and the uploading thread update values that a
		// lambda or an anonymous class could not reassign.
		final long[] position = {0};
		final Exception[] failure = {null};
		// Port 0 picks any free port; the backlog of 1 and the loopback binding suffice for the
		// single connection.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread uploader = new Thread(() -> {
				try (Socket s = listener.accept()) {
					// A read timeout makes a stalled handshake fail the thread instead of hanging
					// the test.
					s.setSoTimeout(10000);
					FileUtilities.uploadFile(new DataOutputStream(s.getOutputStream()), new DataInputStream(s.getInputStream()), src);
				} catch (IOException e) {
					failure[0] = e;
				}
			});
			uploader.start();
			try (Socket s = connect(listener.getLocalPort())) {
				InputStream in = new FilterInputStream(s.getInputStream()) {
					// FilterInputStream's single-byte read goes straight to the wrapped stream, so
					// it is routed through the counting read below.
					public int read() throws IOException {
						byte[] b = new byte[1];
						return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
					}
					public int read(byte[] b, int off, int len) throws IOException {
						int n = super.read(b, off, len);
						// Flips the low bit of the byte at stream offset corruptAt if it falls in
						// this chunk: with 50 bytes already read, 10 new ones and corruptAt 56,
						// b[off + 6] changes; -1 never matches.
						if (corruptAt >= position[0] && corruptAt < position[0] + n) b[off + (int) (corruptAt - position[0])] ^= 1;
						// An end-of-stream result of -1 must not lower the count.
						position[0] += Math.max(n, 0);
						return n;
					}
				};
				FileUtilities.downloadFile(new DataOutputStream(s.getOutputStream()), new DataInputStream(in), dst);
			}
			// The join is bounded, and the uploader's failure is checked only after it.
			uploader.join(10000);
		}
		assertNull(failure[0]);
		// The copy must be exact even after corruption, so the downloader must have detected the
		// bad copy and fetched it again.
		assertArrayEquals(bytes(src), bytes(dst));
		return position[0];
	}

	@Test
	void transferProtocolDeliversFileAndRetriesCorruptCopy() throws Exception {
		File dir = newDir("protocol");
		File src = write(dir, "src.bin", "bytes of a result set going over the wire");
		long clean = transfer(src, new File(dir, "clean.bin"), -1);
		// Offset 56 is the first file byte, so the first copy of the file is corrupted.
		long retried = transfer(src, new File(dir, "retried.bin"), FIRST_FILE_BYTE);
		// The retry must read more than the clean run plus one extra copy of the file.
		assertTrue(retried > clean + src.length());
		// A zero-length file still completes the handshake.
		transfer(write(dir, "empty.bin", ""), new File(dir, "empty-copy.bin"), -1);
	}

	@Test
	void resultSetWritesReadsAndValidates() throws Exception {
		File results = distribfold(newDir("results"), "CurrentStruc 12 0 0 1 0", "protein_12_1_bob.val", "protein_12_2_bob.val");
		File dfq = resultSet(results, new File(newDir("rs"), "1.dfq"));
		assertTrue(ResultSet.isValid(dfq));
		assertEquals("bob", ResultSet.getHandle(dfq));

		ResultSet read = extract(dfq);
		assertEquals("bob", read.getHandle());
		assertEquals(results.listFiles().length, read.getFiles().length);
		assertTrue(read.isValid());
		File extracted = read.getFiles()[0];
		// Extraction keeps each file's modification time.
		assertEquals(new File(results, extracted.getName()).lastModified(), extracted.lastModified());

		byte[] data = bytes(dfq);
		File truncated = new File(dfq.getParentFile(), "2.dfq");
		// Cutting the last 10 bytes is enough for validation to fail.
		Files.write(truncated.toPath(), java.util.Arrays.copyOf(data, data.length - 10));
		assertFalse(ResultSet.isValid(truncated));
		File foreign = write(dfq.getParentFile(), "3.dfq", "not a result set at all");
		// Text that is no result set at all makes getHandle throw rather than return a value.
		assertThrows(IOException.class, () -> ResultSet.getHandle(foreign));
	}

	@Test
	void configurationReaderSkipsCommentsAndBlankLinesInOrder() throws Exception {
		File f = write(newDir("config"), "configuration.txt",
				"# count\n\n3\n# period\n2\n #indented\n# servers\nhost:2000\n\n");
		ConfigurationFileReader reader = new ConfigurationFileReader(f.getPath());
		assertEquals(3, reader.getInteger());
		// A period is read in minutes and returned in milliseconds: 2 gives 120000.
		assertEquals(2 * 60 * 1000L, reader.getPeriod());
		assertEquals("# period", reader.getLastComment());
		// getNextLine returns the indented line as it stands; since the last comment later reads
		// "# servers", it is not taken as a comment.
		assertEquals(" #indented", reader.getNextLine());
		ServerConnectorParameters server = reader.getServerConnectorParameters();
		assertEquals("host", server.name);
		assertEquals(2000, server.port);
		assertEquals("# servers", reader.getLastComment());
		assertEquals(8, reader.getCurrentLineNumber());
		// Only a blank line remains, so no further server is read.
		assertNull(reader.getServerConnectorParameters());
		reader.close();
	}

	@Test
	void fileListReadsInfoLineExperimentsAndFilesNotYetUploaded() throws Exception {
		File df = distribfold(newDir("fold"), "CurrentStruc 14 0 0 250 1", "protein_12_1_bob.val", "protein_12_2_bob.val",
				"protein_13_1_bob.val", "protein_13_2_bob.val", "protein_13_3_bob.val", "protein_13_4_bob.val");
		new File(df, "protein_13_1_bob.val").delete();
		FileList list = new FileList(df);
		assertEquals(250, list.getGenerationNumber());
		// The info line gives experiment 14, generation 250 and one pair uploaded.
		assertEquals(1, list.getNumPairsUploaded());
		assertEquals(14, list.getCurrentExperimentNumber());
		assertEquals(3, list.getNumExperiments());
		assertEquals(6, list.getNumFilesListed());
		// Six listed files minus the uploaded pair of two leaves four still to upload.
		assertEquals(4, list.getNumNotUploadedFiles());
		assertTrue(list.hasFilesForUpload());
		// The files not yet uploaded are 13_1 to 13_4, so index 2 is 13_3.
		assertEquals("protein_13_3_bob.val", list.getFileNameAt(2, true));
		// The uploaded pair is skipped even though its files exist.
		assertEquals(new File(df, "protein_13_2_bob.val"), list.getFirstExistingFile());
		assertEquals(4, list.getFirstExperiment().length);
		FileFilter listed = list.createFileFilter();
		assertTrue(listed.accept(new File("protein_14_1_bob.val")));
		assertFalse(listed.accept(new File("protein_11_1_bob.val")));
		// None of the files still to upload exists: the last of them is the candidate, and there is no experiment.
		for (int i = 2; i <= 4; i++) new File(df, "protein_13_" + i + "_bob.val").delete();
		assertEquals(new File(df, "protein_13_4_bob.val"), list.getFirstExistingFile());
		assertEquals(0, list.getFirstExperiment().length);

		// A non-numeric generation field must throw when read.
		write(df, "filelist.txt", "protein_12_1_bob.val\nCurrentStruc 14 0 0 x 0\n");
		assertThrows(IOException.class, () -> new FileList(df).getGenerationNumber());
		// Without an info line, reading the pairs uploaded throws.
		write(df, "filelist.txt", "protein_12_1_bob.val\n");
		assertThrows(IOException.class, () -> new FileList(df).getNumPairsUploaded());
		assertFalse(new FileList(newDir("empty")).exists());
	}

	@Test
	void nameFiltersSelectCaptureAndCleaningFiles() {
		// With handle bob, the capture filter takes filelist.txt, handle.txt and bob's files of
		// any kind, but neither the DF client's own files nor another handle's.
		FileFilter capture = new DfFileSelectFilter("bob");
		String[] captured = {"filelist.txt", "handle.txt", "protein_12_1_bob.val", "protein_12_bob.log", "x_protein_12_bob.trj", "notes_bob"};
		for (int i = 0; i < captured.length; i++) assertTrue(capture.accept(new File(captured[i])), captured[i]);
		assertFalse(capture.accept(new File("foldit.bat")));
		assertFalse(capture.accept(new File("protein_12_1_amy.val")));

		// With no handle, result files of any handle and handle.txt pass, but a non-result file
		// named for bob does not.
		FileFilter cleaning = new DfFileSelectFilter(null);
		assertTrue(cleaning.accept(new File("protein_12_1_amy.val")));
		assertTrue(cleaning.accept(new File("handle.txt")));
		assertFalse(cleaning.accept(new File("notes_bob")));
		assertFalse(cleaning.accept(new File("foldit.bat")));

		assertTrue(new SnapshotFileFilter("abc").accept(new File("abc_010.snapshot")));
		assertFalse(new SnapshotFileFilter("abc").accept(new File("abd_010.snapshot")));
		assertFalse(new SnapshotFileFilter().accept(new File("abc.dfq")));
		assertTrue(DfQFileFilter.DFQ_FILE_FILTER.accept(new File("1.dfq")));
		assertFalse(DfQFileFilter.DFQ_FILE_FILTER.accept(new File("1.snapshot")));
		// Two calls in a row must give different names, so stored result sets do not overwrite
		// each other.
		assertFalse(DfQFileFilter.generateFileName().equals(DfQFileFilter.generateFileName()));
	}

	/** Opens the connector and counts how often the server named first comes first. */
	private static int timesFirst(ServerConnectorMultiplex m, String first, int opens) {
		// Each open() decides the order anew, so counting over many opens measures how strongly
		// one server is preferred.
		int count = 0;
		for (int i = 0; i < opens; i++) {
			m.open();
			try {
				m.connectNext();
			} catch (IOException e) {
			}
			if (first.equals(m.getCurrentServerName())) count++;
		}
		return count;
	}

	/** Runs action once on the server named name; no server listens, so every connection is refused. */
	private static void on(ServerConnectorMultiplex m, String name, Runnable action) {
		// Rewards apply to whichever server connectNext just tried, so every server is tried in
		// turn and the action runs while the named one is current.
		m.open();
		for (int i = 0; i < m.length; i++) {
			try {
				m.connectNext();
			} catch (IOException e) {
			}
			if (name.equals(m.getCurrentServerName())) action.run();
		}
	}

	@Test
	void connectorPrefersRewardedServersAndPunishmentsUndoIt() throws Exception {
		ServerConnectorMultiplex m = new ServerConnectorMultiplex(new ServerConnectorParameters[] {
			new ServerConnectorParameters("localhost", freePort()), new ServerConnectorParameters("127.0.0.1", freePort())});
		on(m, "localhost", () -> { for (int i = 0; i < 100; i++) m.rewardConnection(true); });
		// After 100 connection rewards localhost comes first in all 50 opens.
		assertEquals(50, timesFirst(m, "localhost", 50));
		on(m, "localhost", () -> { m.rewardConnection(false); m.rewardConnection(false); });
		int first = timesFirst(m, "localhost", 200);
		// Two connection failures undo that lead: out of 200 opens it comes first between 20 and
		// 80 percent of the time.
		assertTrue(first > 40 && first < 160, "" + first);

		on(m, "127.0.0.1", () -> { for (int i = 0; i < 50000; i++) m.rewardTransfer(true); });
		assertEquals(50, timesFirst(m, "127.0.0.1", 50));
		on(m, "127.0.0.1", () -> { for (int i = 0; i < 17; i++) m.rewardTransfer(false); });
		first = timesFirst(m, "127.0.0.1", 200);
		assertTrue(first > 40 && first < 160, "" + first);

		ServerConnectorParameters[] many = new ServerConnectorParameters[64];
		java.util.Arrays.fill(many, new ServerConnectorParameters("127.0.0.1", freePort()));
		ServerConnectorMultiplex large = new ServerConnectorMultiplex(many);
		// 64 identical entries opened 1000 times must not throw.
		for (int i = 0; i < 1000; i++) large.open();
	}

	@Test
	void loggerRedirectedToStandardErrorLeavesItOpenWhenClosed() throws Exception {
		PrintStream err = System.err;
		try {
			System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
			// The log file's parent directory does not exist, so the logger writes to standard
			// error instead.
			DfQLogger log = new DfQLogger(new File(newDir("log"), "missing/dfQ.log").getPath(), true);
			log.log("to standard error");
			log.close();
			System.err.println("still open");
			// checkError stays false only if closing the logger left System.err open.
			assertFalse(System.err.checkError());
		} finally {
			System.setErr(err);
		}
	}
}
