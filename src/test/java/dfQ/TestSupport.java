package dfQ;

import dfQ.data.ResultSet;
import dfQ.io.files.filters.DfQFileFilter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: work directories under target/ (kept, since a running component exits the
 * JVM when its lock file disappears), loopback ports, result sets, bounded waits and child JVMs.
 */
class TestSupport {

	static File newDir(String name) throws IOException {
		File base = new File("target/test-work").getAbsoluteFile();
		base.mkdirs();
		return Files.createTempDirectory(base.toPath(), name).toFile();
	}

	static String path(File dir) {
		return dir.getPath() + File.separator;
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Connects to a loopback port, retrying while its listener is not up yet. */
	static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
				s.setSoTimeout(20000);
				return s;
			} catch (IOException e) {
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(100);
		}
		return true;
	}

	static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static byte[] bytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	static File[] dfqFiles(File dir) {
		return dir.listFiles(DfQFileFilter.DFQ_FILE_FILTER);
	}

	/** A DF client directory: handle.txt, the named result files and a filelist.txt listing them. */
	static File distribfold(File dir, String infoLine, String... listed) throws IOException {
		dir.mkdirs();
		write(dir, "handle.txt", "bob\n");
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < listed.length; i++) {
			write(dir, listed[i], "result " + listed[i]);
			list.append(listed[i]).append('\n');
		}
		write(dir, "filelist.txt", list.append(infoLine).append('\n').toString());
		return dir;
	}

	/** Copies the DF client stand-in from stubs/ into a distribfold directory. */
	static void installStandIn(File dfDir) throws IOException {
		for (String name : new String[] {"foldit.bat", "foldtrajlite.exe"}) {
			File target = new File(dfDir, name);
			Files.copy(new File("stubs", name).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			target.setExecutable(true);
		}
	}

	/** Saves every file of a directory as a result set of handle bob. */
	static File resultSet(File source, File saveTo) throws IOException {
		File[] files = source.listFiles();
		Arrays.sort(files);
		DfQApplication.saveDfQFile("bob", files, saveTo);
		return saveTo;
	}

	static ResultSet extract(File dfq) throws IOException {
		return ResultSet.extract(dfq, newDir("extract"));
	}

	/** Starts java with the test class path in dir; output and errors go to dir/out.txt. */
	static Process java(File dir, String... args) throws IOException {
		String[] command = new String[args.length + 3];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, command, 3, args.length);
		return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
	}
}
