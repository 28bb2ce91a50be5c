/*
 * Runs a file monitor over a JUnit temporary folder and checks its behaviour through two captured
 * outputs: the listener appends one line per event to a shared buffer, and a log4j appender copies
 * the monitor's log into a string. Each check waits with the polling helper at the end, because
 * events and log lines arrive from another thread. The tests cover the event sequence and silence
 * after stopping, replacing a native library copy during class loading, start and stop failures,
 * and the console program.
 */
package com.valnovo.service.file.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import com.valnovo.service.file.monitor.lib.LibUtils;

import net.contentobjects.jnotify.JNotifyListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

public class LocalFileMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * StringBuffer is synchronized, so monitor callbacks from another thread and polling from the
	 * test thread can share it.
	 */
	private final StringBuffer events = new StringBuffer();
	private final StringWriter log = new StringWriter();
	private final JNotifyListener listener = new JNotifyListener() {

		public void fileCreated(int wd, String rootPath, String name) {
			events.append("created " + name + "\n");
		}

		public void fileModified(int wd, String rootPath, String name) {
			events.append("modified " + name + "\n");
		}

		public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
			events.append("renamed " + oldName + " " + newName + "\n");
		}

		public void fileDeleted(int wd, String rootPath, String name) {
			events.append("deleted " + name + "\n");
		}
	};

	@Before
	public void captureLog() {
		Logger.getLogger(LocalFileMonitor.class).addAppender(new WriterAppender(new SimpleLayout(), log));
	}

	@After
	public void releaseLog() {
		Logger.getLogger(LocalFileMonitor.class).removeAllAppenders();
	}

	@org.junit.Test
	public void reportsChangesUnderTreeUntilStopped() throws Exception {
		LocalFileMonitor monitor = new LocalFileMonitor(tmp.getRoot().getPath(), listener);
		monitor.start();
		// Waiting for the start log line before touching files keeps early changes from being
		// missed.
		await(log::toString, "啟動, id=");
		assertTrue(new File(System.getProperty("jnotify.library.path")).isFile());
		File sub = tmp.newFolder("sub");
		await(events::toString, "created sub\n");
		File a = new File(sub, "a.txt");
		FileUtils.write(a, "a", "UTF-8");
		// Names arrive relative to the watched root, so a file in "sub" is reported as
		// "sub/a.txt".
		await(events::toString, "created sub/a.txt\n");
		FileUtils.write(a, "b", "UTF-8", true);
		await(events::toString, "modified sub/a.txt\n");
		File b = new File(sub, "b.txt");
		assertTrue(a.renameTo(b));
		await(events::toString, "renamed sub/a.txt sub/b.txt\n");
		assertTrue(b.delete());
		await(events::toString, "deleted sub/b.txt\n");

		monitor.stop();
		await(log::toString, "停止, id=");
		tmp.newFile("c.txt");
		// There is no event to wait for here, so a fixed two-second pause gives any late event
		// time to show up before the absence check.
		Thread.sleep(2000);
		assertFalse(events.toString(), events.toString().contains("c.txt"));
	}

	@org.junit.Test
	public void replacesForeignLibraryCopy() throws Exception {
		// Plants a library file with other contents at the path under java.io.tmpdir that class
		// loading is expected to overwrite.
		File lib = new File(tmp.newFolder("jnotify"), "libjnotify.so");
		FileUtils.write(lib, "foreign", "UTF-8");
		Properties saved = (Properties) System.getProperties().clone();
		System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		URL[] classpath = new URL[] { LocalFileMonitor.class.getProtectionDomain().getCodeSource().getLocation(),
				StringUtils.class.getProtectionDomain().getCodeSource().getLocation(),
				IOUtils.class.getProtectionDomain().getCodeSource().getLocation(),
				JNotifyListener.class.getProtectionDomain().getCodeSource().getLocation() };
		// A loader with a null parent sees only bootstrap classes and the four listed locations,
		// so LocalFileMonitor is defined anew and its static initialisation runs again with the
		// redirected temp directory.
		try (URLClassLoader loader = new URLClassLoader(classpath, null)) {
			Class.forName(LocalFileMonitor.class.getName(), true, loader);
		} finally {
			// Restoring the properties right after loading keeps the changed tmpdir from leaking
			// into later tests.
			System.setProperties(saved);
		}
		assertArrayEquals(IOUtils.toByteArray(LibUtils.getLibAsStream("libjnotify64.so")),
				FileUtils.readFileToByteArray(lib));
	}

	@org.junit.Test
	public void logsFailedStartAndInvalidStop() throws Exception {
		new LocalFileMonitor(new File(tmp.getRoot(), "missing").getPath(), listener).start();
		await(log::toString, "啟動異常");
		LocalFileMonitor monitor = new LocalFileMonitor(tmp.getRoot().getPath(), listener);
		monitor.start();
		monitor.stop();
		// The second stop on the same monitor is the call expected to log the invalid-stop
		// message.
		monitor.stop();
		await(log::toString, "無效");
	}

	@org.junit.Test
	public void checkProgramPrintsEventsUntilEnter() throws Exception {
		File c = new File("C:");
		// Removes any directory left by an earlier run so that mkdir can succeed; on non-Windows
		// systems "C:" is just a relative directory.
		FileUtils.deleteQuietly(c);
		assertTrue(c.mkdir());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PipedOutputStream enter = new PipedOutputStream();
		InputStream in = System.in;
		PrintStream out = System.out;
		System.setIn(new PipedInputStream(enter));
		System.setOut(new PrintStream(printed, true));
		try {
			Future<?> main = Executors.newSingleThreadExecutor().submit(() -> {
				Test.main(new String[0]);
				return null;
			});
			await(log::toString, "C:/啟動");
			FileUtils.touch(new File(c, "t.txt"));
			await(printed::toString, "fileCreated C: t.txt");
			// Writing a newline to the piped stdin ends the program; the get call then fails if
			// main has not returned within 30 seconds.
			enter.write('\n');
			main.get(30, TimeUnit.SECONDS);
			assertTrue(printed.toString().contains(System.getProperty("os.arch")));
			await(log::toString, "C:/停止");
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
	}

	/**
	 * Polls every 50 ms for up to 30 seconds, then asserts once more with the captured text as the
	 * message, so a failure shows what was actually seen.
	 */
	private static void await(Supplier<String> seen, String expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!seen.get().contains(expected) && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue(seen.get(), seen.get().contains(expected));
	}
}
