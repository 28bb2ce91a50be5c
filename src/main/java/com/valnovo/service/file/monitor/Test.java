/*
 * Prints the JVM properties that library loading depends on, then watches C:/ and prints each
 * create, modify, delete or rename event until a key is read.
 */
package com.valnovo.service.file.monitor;

import net.contentobjects.jnotify.JNotifyListener;

public class Test {

	public static void main(String[] args) throws Exception {

		System.out.println(System.getProperty("java.library.path"));
		System.out.println(System.getProperty("os.arch"));
		System.out.println(System.getProperty("os.name"));
		System.out.println(System.getProperty("java.io.tmpdir"));

		LocalFileMonitor monitor = new LocalFileMonitor("C:/",
				new JNotifyListener() {

					@Override
					public void fileRenamed(int wd, String rootPath,
							String oldName, String newName) {
						System.out.println(String.format("fileRenamed %s %s",
								rootPath, newName));
					}

					@Override
					public void fileModified(int wd, String rootPath, String name) {
						System.out.println(String.format("fileModified %s %s",
								rootPath, name));
					}

					@Override
					public void fileDeleted(int wd, String rootPath, String name) {
						System.out.println(String.format("fileDeleted %s %s",
								rootPath, name));
					}

					@Override
					public void fileCreated(int wd, String rootPath, String name) {
						System.out.println(String.format("fileCreated %s %s",
								rootPath, name));
					}
				});
		monitor.start();
		// Blocks until input arrives, keeping the watch alive, and then stop releases it.
		System.in.read();
		monitor.stop();
	}

}
