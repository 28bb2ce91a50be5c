/*
 * Watches a directory tree through the JNotify native library and passes each file creation,
 * deletion, modification or rename event to the supplied listener. When the class loads, it picks
 * the library file for the current OS and architecture, copies it from the classpath into a temp
 * folder, and points jnotify.library.path at that copy. So the class must load before any watch is
 * added. start registers the watch and keeps its id, and stop removes the watch with that id.
 */
package com.valnovo.service.file.monitor;

import com.valnovo.service.file.monitor.lib.LibUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LocalFileMonitor {

	private Logger log = Logger.getLogger(LocalFileMonitor.class);
	private String path;
	private JNotifyListener callback;
	private boolean watchSubtree = true;
	/**
	 * Set only by a successful start; stop passes whatever value this holds, which is 0 if start
	 * never succeeded.
	 */
	private int watchId;
	/**
	 * This mask covers all four event kinds the listener handles, and watchSubtree being true
	 * extends the watch into subdirectories.
	 */
	private int mask = JNotify.FILE_CREATED | JNotify.FILE_DELETED
			| JNotify.FILE_MODIFIED | JNotify.FILE_RENAMED;

	static {
		String arch = System.getProperty("os.arch");
		String name = System.getProperty("os.name");
		String libname = null;
		// Only four OS and architecture pairs are recognized. For example, os.arch amd64 with an
		// os.name containing Linux picks libjnotify64.so, and any other pair leaves libname null
		// so class loading fails.
		if (StringUtils.equalsIgnoreCase(arch, "x86")
				&& StringUtils.containsIgnoreCase(name, "windows")) {
			libname = "jnotify.dll";
		} else if (StringUtils.equalsIgnoreCase(arch, "amd64")
				&& StringUtils.containsIgnoreCase(name, "windows")) {
			libname = "jnotify_64bit.dll";
		} else if (StringUtils.equalsIgnoreCase(arch, "i386")
				&& StringUtils.containsIgnoreCase(name, "linux")) {
			libname = "libjnotify32.so";
		} else if (StringUtils.equalsIgnoreCase(arch, "amd64")
				&& StringUtils.containsIgnoreCase(name, "linux")) {
			libname = "libjnotify64.so";
		}

		if (libname == null)
			throw new RuntimeException("無法確認jnotify的lib");

		// The library is copied to tmpdir/jnotify under the name JNotify loads, e.g.
		// /tmp/jnotify/libjnotify.so, and reused on later runs if it matches the jar's; the JVM is
		// started with -Djava.library.path=<tmpdir>/jnotify.
		String tmp = FilenameUtils.normalizeNoEndSeparator(System
				.getProperty("java.io.tmpdir"))
				+ File.separator + "jnotify";
		File dir = new File(tmp);
		if (!dir.exists())
			dir.mkdirs();
		File lib = new File(dir, StringUtils.endsWith(libname, ".so") ? "libjnotify.so" : libname); // 臨時目錄中的lib檔
		// An existing file that differs from the jar's (partly written, stale or foreign) is
		// overwritten; a failed copy fails class loading.
		// 將jar包中的lib複製到臨時目錄
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = LibUtils.getLibAsStream(libname);
			byte[] data = IOUtils.toByteArray(is);
			// The bytes in the jar are compared with the temp file's bytes, so an identical file
			// is left untouched.
			if (!lib.exists() || !Arrays.equals(data, FileUtils.readFileToByteArray(lib))) {
				fos = new FileOutputStream(lib);
				IOUtils.write(data, fos);
			}
		} catch (Exception e) {
			throw new RuntimeException("無法複製jnotify的lib", e);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fos);
		}

		System.setProperty("jnotify.library.path", lib.getAbsolutePath()); // 將臨時目錄中的lib作為jnotify的庫
		System.out.println(String.format("設置jnotify.library.path：%s",
				lib.getAbsolutePath()));
	}

	/**
	 * Only stores the arguments; nothing is watched until start is called.
	 */
	public LocalFileMonitor(String path, JNotifyListener callback) {
		this.path = path;
		this.callback = callback;
	}
 
	public void start() {
		try {
			// A failure is only logged, not rethrown, and leaves watchId unchanged.
			watchId = JNotify.addWatch(path, mask, watchSubtree, callback);
			log.info(String.format("文件監視器%s啟動, id=%d", path, watchId));
		} catch (JNotifyException e) {
			log.error(String.format("文件監視器%s啟動異常:%s", path, e.getMessage()), e);
		}
	}

	public void stop() {
		try {
			// A false result means JNotify did not know this id, and it is logged rather than
			// thrown.
			boolean res = JNotify.removeWatch(watchId);
			if (!res)
				log.info(String.format("文件監視器%s無法停止，id=%d無效", path, watchId));
			else
				log.info(String.format("文件監視器%s停止, id=%d", path, watchId));
		} catch (JNotifyException e) {
			log.error(String.format("文件監視器%s停止異常:%s", path, e.getMessage()), e);
		}
	}
}
