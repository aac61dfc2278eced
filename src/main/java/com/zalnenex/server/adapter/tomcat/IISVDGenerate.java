package com.zalnenex.server.adapter.tomcat;

import com.zalnenex.util.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The IIS virtual directories to create, name to physical path, and the
 * VBScript that creates them. The empty name is Tomcat's root context, for
 * which the script points the home directory of the default web site.
 */
public class IISVDGenerate {

	/**
	 * Sorted by name, so the empty root name is written first; a repeated name replaces the
	 * earlier path.
	 */
	private Map virtualDirs = new TreeMap();

	public void addVirtualDirs(String name, String path) {
		virtualDirs.put(name, path);
	}

	public int getVirtualDirsSize() {
		return virtualDirs.size();
	}

	/**
	 * Writes the VBScript that, run on the IIS machine, creates each virtual
	 * directory of the default web site.
	 */
	public void createVBScript(File file) {
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			try {
				writer.println("' Creates the IIS virtual directories of the Tomcat contexts.");
				writer.println("Dim root, dir");
				writer.println("Set root = GetObject(\"IIS://localhost/W3SVC/1/Root\")");
				for (Iterator i = virtualDirs.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					String name = (String) entry.getKey();
					// A VBScript string literal doubles its quotes: C:\a"b becomes "C:\a""b".
					String path = "\"" + ((String) entry.getValue()).replaceAll("\"", "\"\"") + "\"";
					// Tomcat's root context sets the site's own home directory instead of creating
					// a virtual directory.
					if (name.length() == 0) {
						writer.println("root.Path = " + path);
						writer.println("root.SetInfo");
					} else {
						writer.println("Set dir = root.Create(\"IIsWebVirtualDir\", \"" + name + "\")");
						writer.println("dir.Path = " + path);
						writer.println("dir.AccessRead = True");
						writer.println("dir.SetInfo");
					}
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// A write failure is logged as an error and not rethrown; the file may be left partly
			// written.
			new Message(6, getClass().getName(), e).send();
		}
	}
}
