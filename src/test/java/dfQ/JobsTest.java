package dfQ;

import static dfQ.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import dfQ.io.files.FileList;
import dfQ.io.files.FileUtilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** One test for each job of the three components, the shutdown files, the cleaner, Recoverer and BootLoader. */
class JobsTest {

	/**
	 * Two pairs each from experiments 12 and 13, all under handle bob, so a result set built from
	 * them spans two experiments.
	 */
	private static final String[] TWO_EXPERIMENTS = {"protein_12_1_bob.val", "protein_12_2_bob.val",
		"protein_13_1_bob.val", "protein_13_2_bob.val"};

	/**
	 * The storage directory must exist before the Server is built; both directory arguments go
	 * through path() so they end in a separator.
	 */
	private static Server server(File dir, int uploadPort, int downloadPort) {
		new File(dir, "storage").mkdir();
		return new Server(path(dir), new File(dir, "storage").getPath(), uploadPort, downloadPort);
	}

	/**
	 * The info line sets current experiment 12, generation 1 and no pairs uploaded, the field
	 * order FileList reads in RulesTest.
	 */
	private static File results() throws IOException {
		return distribfold(newDir("results"), "CurrentStruc 12 0 0 1 0", TWO_EXPERIMENTS);
	}

	/** Starts a Server whose storage already holds one result set, and returns that file. */
	private static File queuedOnServer(File dir, int uploadPort) throws IOException {
		// The result set is written into storage before the Server starts, so it is already queued
		// when the Server begins serving its upload port.
		new File(dir, "storage").mkdir();
		File queued = resultSet(results(), new File(dir, "storage/1.dfq"));
		server(dir, uploadPort, freePort());
		return queued;
	}

	@Test
	void serverTakesFileInOnDownloadPortAndRecordsIt() throws Exception {
		// The Server's download port is the one it receives on; the upload port is given a
		// separate free port that this test never uses.
		File dir = newDir("server");
		int downloadPort = freePort();
		Server server = server(dir, freePort(), downloadPort);
		File dfq = resultSet(results(), new File(newDir("send"), "a.dfq"));
		try (Socket s = connect(downloadPort)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// The test announces 1 before sending the file, matching the 1 the Server announces on
			// its upload port before its own file.
			out.writeInt(1);
			FileUtilities.uploadFile(out, new DataInputStream(s.getInputStream()), dfq);
		}
		// The Server records transfers under the handle stored in the result set, so the stats for
		// bob appear only after the file has been read and its handle taken from it.
		assertTrue(waitFor(() -> server.getStats().getTransferDetails("bob") != null
				&& server.getStats().getTransferDetails("bob").length == 1, 10000));
		assertTrue(server.getStats().getTransferDetails("bob")[0].wasLastTransferSuccessful());
		File[] stored = dfqFiles(new File(dir, "storage"));
		assertEquals(1, stored.length);
		// The stored copy must match byte for byte, not only in count.
		assertArrayEquals(bytes(dfq), bytes(stored[0]));
	}

	@Test
	void serverHandsQueuedFileOutOnUploadPortAndDeletesIt() throws Exception {
		int uploadPort = freePort();
		File queued = queuedOnServer(newDir("server"), uploadPort);
		byte[] sent = bytes(queued);
		File received = new File(newDir("received"), "b.dfq");
		// The Server may not offer the file on the first connection, so up to 50 attempts about
		// 100 ms apart are made until the download has produced the file.
		for (int i = 0; !received.exists() && i < 50; i++) {
			try (Socket s = connect(uploadPort)) {
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Only an announced 1 means a file follows; after it the Server must send 0, so
				// exactly one file goes out per connection.
				if (in.readInt() == 1) {
					FileUtilities.downloadFile(out, in, received);
					assertEquals(0, in.readInt());
				}
			}
			Thread.sleep(100);
		}
		assertArrayEquals(sent, bytes(received));
		// Deletion of the queued file is polled because it may happen after the socket closes.
		assertTrue(waitFor(() -> !queued.exists(), 10000));
	}

	private static File fold(String infoLine, String... listed) throws IOException {
		// Nests the DF directory two levels under a fresh client directory, which capture() relies
		// on to find that directory.
		return distribfold(new File(newDir("client"), "dfClients/distribfold"), infoLine, listed);
	}

	/** Runs one capture of a Client whose only DF client directory is df, as its exit does. */
	private static File capture(File df, int numGensPerSnapshot) throws IOException {
		// From .../client123/dfClients/distribfold this yields .../client123, the Client's install
		// directory.
		File dir = df.getParentFile().getParentFile();
		File storage = new File(dir, "storage");
		storage.mkdir();
		installStandIn(df);
		new Client(new String[] {path(df)}, path(dir), storage.getPath(), new ServerConnectorParameters[0],
				numGensPerSnapshot).stopThenStart(false);
		return storage;
	}

	@Test
	void clientCapturesResultsIntoDfqOrSnapshot() throws Exception {
		// Experiment 13 is current at generation 250, and the two listed experiments form one
		// complete capture.
		File df = fold("CurrentStruc 13 0 0 250 0", TWO_EXPERIMENTS);
		// An unlisted result file of an old experiment and a trajectory file test what capture
		// deletes and what it leaves.
		write(df, "protein_11_1_bob.val", "no longer listed");
		write(df, "x_protein_11_bob.trj", "trajectory");
		File[] stored = capture(df, 25).listFiles();
		assertEquals(1, stored.length);
		Set names = Arrays.stream(extract(stored[0]).getFiles()).map(File::getName).collect(Collectors.toSet());
		assertTrue(names.containsAll(Arrays.asList(TWO_EXPERIMENTS)));
		assertTrue(names.containsAll(Arrays.asList("filelist.txt", "handle.txt")));
		assertFalse(new File(df, "protein_11_1_bob.val").exists());
		assertTrue(new File(df, "x_protein_11_bob.trj").exists());
		// After capture, filelist.txt lists only two files, so the captured ones are no longer
		// listed.
		assertEquals(2, new FileList(df).getNumFilesListed());

		// All four files belong to the current experiment 12, so with 25 generations per snapshot
		// the capture produces a snapshot; the expected suffix _010 matches 250 / 25 = 10.
		File snapshot = fold("CurrentStruc 12 0 0 250 0", "protein_12_1_bob.val", "protein_12_2_bob.val",
				"protein_12_3_bob.val", "protein_12_4_bob.val");
		stored = capture(snapshot, 25).listFiles();
		assertEquals(1, stored.length);
		assertTrue(stored[0].getName().endsWith("_010.snapshot"), stored[0].getName());

		// With a single pair of the current experiment and snapshots disabled by 0, capture stores
		// nothing.
		File tooFew = fold("CurrentStruc 12 0 0 250 0", "protein_12_1_bob.val", "protein_12_2_bob.val");
		assertEquals(0, capture(tooFew, 0).listFiles().length);
	}

	@Test
	void clientUploadsToNextServerWhenFirstRefuses() throws Exception {
		File serverDir = newDir("server");
		int downloadPort = freePort();
		server(serverDir, freePort(), downloadPort);
		// A connection that sends only 0 and closes; the Server must still accept the Client's two
		// uploads afterwards.
		try (Socket s = connect(downloadPort)) {
			new DataOutputStream(s.getOutputStream()).writeInt(0);
		}
		File dir = newDir("client");
		File storage = new File(dir, "storage");
		storage.mkdir();
		File results = results();
		resultSet(results, new File(storage, "1.dfq"));
		resultSet(results, new File(storage, "2.dfq"));
		// Three servers: localhost on a port with no listener, a host under the reserved .invalid
		// domain that never resolves, and the real Server last.
		Client client = new Client(new String[] {path(new File(dir, "dfClients/distribfold"))}, path(dir), storage.getPath(),
				new ServerConnectorParameters[] {new ServerConnectorParameters("localhost", freePort()),
					new ServerConnectorParameters("no-such-server.invalid", freePort()),
					new ServerConnectorParameters("127.0.0.1", downloadPort)}, 0);
		// The refusing and the unknown server have good records, so the connector tries them first.
		ServerConnectorMultiplex connector = client._connector;
		// Rewards go to whichever server connectNext just tried, so each of the two bad servers is
		// rewarded 100 times to push it ahead of the real one.
		connector.open();
		for (int i = 0; i < connector.length; i++) {
			try {
				// Connecting to the bad servers throws, but getCurrentServerName still names the
				// server just tried.
				connector.connectNext();
			} catch (IOException e) {
			}
			if (!"127.0.0.1".equals(connector.getCurrentServerName())) {
				for (int j = 0; j < 100; j++) connector.rewardConnection(true);
			}
		}
		connector.close();

		// Both result sets must get past the two bad servers to reach the real one, leaving the
		// Client's storage empty.
		client.transferRemoteFiles();
		assertEquals(0, dfqFiles(storage).length);
		assertTrue(waitFor(() -> dfqFiles(new File(serverDir, "storage")).length == 2, 10000));
	}

	@Test
	void uploaderDownloadsFromServerIntoStorage() throws Exception {
		int uploadPort = freePort();
		File queued = queuedOnServer(newDir("server"), uploadPort);
		byte[] sent = bytes(queued);
		File dir = newDir("uploader");
		File storage = new File(dir, "storage");
		storage.mkdir();
		// The Uploader is given only the Server's upload port, so it pulls the queued file from
		// there.
		Uploader uploader = new Uploader(new String[] {path(new File(dir, "dfClients/distribfold"))}, path(dir), storage.getPath(),
				new ServerConnectorParameters[] {new ServerConnectorParameters("localhost", uploadPort)}, true, false, -1);
		// The Server may not be listening yet, so transfers are retried up to 50 times until a
		// result set lands in storage.
		for (int i = 0; dfqFiles(storage).length == 0 && i < 50; i++) {
			uploader.transferRemoteFiles();
			Thread.sleep(100);
		}
		File[] stored = dfqFiles(storage);
		assertEquals(1, stored.length);
		assertArrayEquals(sent, bytes(stored[0]));
		assertTrue(waitFor(() -> !queued.exists(), 10000));
	}

	@Test
	void uploaderSendsDfqOnThroughDfClient() throws Exception {
		File dir = newDir("install folder");
		File df = new File(dir, "dfClients/distribfold");
		df.mkdirs();
		installStandIn(df);
		File storage = new File(dir, "storage");
		storage.mkdir();
		File dfq = resultSet(distribfold(newDir("results"), "CurrentStruc 13 0 0 250 0", TWO_EXPERIMENTS), new File(storage, "1.dfq"));
		// Without servers the Uploader only forwards local storage; 2000 is passed as its final
		// argument.
		Uploader uploader = new Uploader(new String[] {path(df)}, path(dir), storage.getPath(),
				new ServerConnectorParameters[0], false, true, 2000);
		uploader.upload();
		// The result set disappears from storage only once the DF client has taken it, which may
		// take many seconds.
		assertTrue(waitFor(() -> !dfq.exists(), 30000));
		assertTrue(read(new File(dir, "dfQ.log")).contains("successfully uploaded to DF.org"));
		// The DF client found the extracted filelist.txt with its four listed files.
		assertTrue(read(new File(df, "foldit.log")).contains("marked 2 pairs"));
	}

	private static Process boot(File dir, String component, String configuration, String mode) throws IOException {
		// Each component runs in its own subdirectory holding its storage and configuration.txt;
		// BootLoader is started in the parent with the mode as its single argument.
		new File(dir, component + "/storage").mkdirs();
		write(new File(dir, component), "configuration.txt", configuration);
		return java(dir, "dfQ.BootLoader", mode);
	}

	@Test
	void uploaderRunOnceSendsDownloadedFileOnThenEnds() throws Exception {
		int uploadPort = freePort();
		File queued = queuedOnServer(newDir("server"), uploadPort);
		File dir = newDir("boot");
		File df = new File(dir, "Uploader/dfClients/distribfold");
		df.mkdirs();
		installStandIn(df);
		// Mode 3 runs the Uploader; its configuration ends with the Server's upload port as
		// host:port.
		Process uploader = boot(dir, "Uploader", "1\n1\n1\n1\n1\n1\nlocalhost:" + uploadPort + "\n", "3");
		try {
			// The DF client gets its one minute for the file before the Uploader ends.
			assertTrue(uploader.waitFor(150, TimeUnit.SECONDS));
			assertEquals(0, uploader.exitValue());
		} finally {
			uploader.descendants().forEach(ProcessHandle::destroy);
			uploader.destroyForcibly();
		}
		assertFalse(queued.exists());
		assertEquals(0, new File(dir, "Uploader/storage").list().length);
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one counts occurrences:
		// "a marked 2 pairs b" gives two pieces, one occurrence, showing the file went through the
		// DF client exactly once.
		assertEquals(1, read(new File(df, "foldit.log")).split("marked 2 pairs", -1).length - 1);
		// A run that ends on its own leaves no kill file behind.
		assertFalse(new File(dir, "Uploader/dfQ.kill").exists());
	}

	@Test
	void deletingLockShutsDownAndDeletingKillStopsAtOnce() throws Exception {
		File serverDir = newDir("boot");
		File clientDir = newDir("boot");
		File df = new File(clientDir, "Client/dfClients/distribfold");
		df.mkdirs();
		installStandIn(df);
		// The same ports are reused when the Server is booted a second time.
		String serverConfiguration = freePort() + "\n" + freePort() + "\n";
		Process server = boot(serverDir, "Server", serverConfiguration, "2");
		// The Client's server port has no listener; this test only checks its shutdown.
		Process client = boot(clientDir, "Client", "0\n1\n1\nlocalhost:" + freePort() + "\n", "1");
		try {
			File serverLog = new File(serverDir, "Server/dfQ.log");
			File clientLog = new File(clientDir, "Client/dfQ.log");
			assertTrue(waitFor(() -> new File(serverDir, "Server/dfQ.lock").exists(), 20000));
			assertTrue(waitFor(() -> new File(df, "foldtrajlite.lock").exists(), 20000));
			// Collected while the Client runs, so those DF client processes can still be checked
			// after the Client has exited.
			List<ProcessHandle> dfClient = client.descendants().collect(Collectors.toList());
			assertFalse(dfClient.isEmpty());

			// Deleting dfQ.lock asks each component to shut down in order, which should end with a
			// zero exit and "system shutdown complete." in its log.
			new File(serverDir, "Server/dfQ.lock").delete();
			new File(clientDir, "Client/dfQ.lock").delete();
			assertTrue(server.waitFor(20, TimeUnit.SECONDS));
			assertTrue(client.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
			assertTrue(read(serverLog).contains("Server Started"));
			assertTrue(read(serverLog).contains("system shutdown complete."));
			assertTrue(read(clientLog).contains("Shutting down ...\nStopping DF client 1..."));
			assertTrue(read(clientLog).contains("system shutdown complete."));
			assertTrue(waitFor(() -> dfClient.stream().noneMatch(ProcessHandle::isAlive), 10000));

			// A second Server in the same directory; its kill file is polled, then deleted to
			// force an immediate stop.
			server = boot(serverDir, "Server", serverConfiguration, "2");
			assertTrue(waitFor(() -> new File(serverDir, "Server/dfQ.kill").exists(), 20000));
			new File(serverDir, "Server/dfQ.kill").delete();
			assertTrue(server.waitFor(10, TimeUnit.SECONDS));
			assertTrue(read(serverLog).contains("KILLING SYSTEM NOW!!!"));
		} finally {
			client.descendants().forEach(ProcessHandle::destroy);
			server.destroyForcibly();
			client.destroyForcibly();
		}
	}

	@Test
	void invalidAndOldFilesAreClearedFromStorage() throws Exception {
		File dir = newDir("uploader");
		File storage = new File(dir, "storage");
		storage.mkdir();
		File valid = resultSet(results(), new File(storage, "1.dfq"));
		byte[] data = bytes(valid);
		File truncated = new File(storage, "2.dfq");
		// Half of a valid result set, which the cleaner must recognise as invalid.
		Files.write(truncated.toPath(), Arrays.copyOf(data, data.length / 2));
		File old = write(storage, "old.txt", "old");
		// 61 days is just past OldFileFilter's 60-day limit.
		old.setLastModified(System.currentTimeMillis() - 61L * 24 * 60 * 60 * 1000);
		// Building the Uploader runs the cleaner: the old file is gone at once, the truncated one
		// within ten seconds, and the valid one stays.
		new Uploader(new String[] {path(new File(dir, "dfClients/distribfold"))}, path(dir), storage.getPath(),
				new ServerConnectorParameters[0], false, false, -1);
		assertFalse(old.exists());
		assertTrue(waitFor(() -> !truncated.exists(), 10000));
		assertTrue(valid.exists());
	}

	/** Waits at most 30 seconds for a child JVM, which is ended in any case. */
	private static int exitValue(Process p) throws InterruptedException {
		// The child is killed in every case, so a hanging JVM cannot outlive the test.
		try {
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			return p.exitValue();
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	void recovererExtractsDfqIntoRecovery() throws Exception {
		File dir = newDir("recover");
		new File(dir, "Recovery").mkdir();
		File results = results();
		resultSet(results, new File(dir, "r.dfq"));
		// Recoverer runs in dir with the result set's name and extracts into the Recovery
		// directory created beforehand.
		assertEquals(0, exitValue(java(dir, "dfQ.Recoverer", "r.dfq")));
		File[] originals = results.listFiles();
		for (int i = 0; i < originals.length; i++) {
			// Every original file must come back unchanged under its own name.
			assertArrayEquals(bytes(originals[i]), bytes(new File(dir, "Recovery/" + originals[i].getName())));
		}
		assertFalse(read(new File(dir, "out.txt")).contains("Verification failed"));
	}

	@Test
	void bootLoaderRefusesBadConfigurationAndParameters() throws Exception {
		// Each row gives the component, its configuration text, the BootLoader mode and the reason
		// expected in error.log.
		String[][] cases = {
			{"Server", "7001\n7001\n", "2", "Upload port and download port may not be the same port!"},
			{"Server", "1023\n7001\n", "2", "Port must be > 1023"},
			{"Client", "0\n0\n1\nlocalhost:7002\n", "1", "Period must be > 0"},
			{"Client", "0\n1\n1\nlocalhost-7002\n", "1", "Invalid server:port"}};
		for (int i = 0; i < cases.length; i++) {
			File dir = newDir("boot");
			// Created for every case, so the Client cases fail on their configuration rather than
			// on a missing DF directory.
			new File(dir, "Client/dfClients/distribfold").mkdirs();
			assertEquals(1, exitValue(boot(dir, cases[i][0], cases[i][1], cases[i][2])));
			String log = read(new File(dir, "error.log"));
			assertTrue(log.contains("Reason: " + cases[i][3]), log);
			assertTrue(log.contains("Error occurred at line"), log);
			// A refused configuration must leave no lock file behind.
			assertFalse(new File(dir, cases[i][0] + "/dfQ.lock").exists());
		}
		// A mode that is not a number and a number outside the accepted modes; both are reported
		// on standard output with the list of valid modes.
		String[][] parameters = {{"x", "Parameter entered is not a number"}, {"9", "Invalid parameter entered."}};
		for (int i = 0; i < parameters.length; i++) {
			File dir = newDir("boot");
			assertEquals(1, exitValue(java(dir, "dfQ.BootLoader", parameters[i][0])));
			String out = read(new File(dir, "out.txt"));
			assertTrue(out.contains(parameters[i][1]) && out.contains("Parameter should be one of"), out);
		}
	}
}
