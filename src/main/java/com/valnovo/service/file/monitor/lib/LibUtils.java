/*
 * Opens a named resource, resolved relative to this class's package, as a stream.
 */
package com.valnovo.service.file.monitor.lib;

import java.io.InputStream;

public class LibUtils {

	public static InputStream getLibAsStream(String filename){
		return LibUtils.class.getResourceAsStream(filename);
	}
}
