package com.zalnenex.jk.config;

import com.zalnenex.server.adapter.tomcat.IISVDGenerate;

import java.io.File;
import java.io.PrintWriter;
import java.util.Locale;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jk.config.IISConfig;

public class ZalnenexIISConfig extends IISConfig
{
	private static Log			log			= LogFactory.getLog(ZalnenexIISConfig.class);
	protected boolean generateVBScript = true;
	protected File vbScriptFile = null;
	protected IISVDGenerate IISVDGen = null;
	public static final String VIRTUAL_DIR_SCRIPT = "conf/auto/IISVDGen.vbs";
	
	/**
	 * Read once at class load; VB Script generation in executeEngine only happens when this is
	 * true.
	 */
	private static final boolean isWindows = 
		(System.getProperty("os.name").toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0);

	/*
	 * Sets whether we should generate VBScript or not.
	 */
	public void setGenerateVBScript(boolean gen) {
		generateVBScript = gen;
	}
	
	/*
	 * Sets the VB Script file to be created. 
	 */
	public void setVirtualDirectoryFile(String str) {
		vbScriptFile = (str == null) ? null : new File(str);
	}

	public File getVirtualDirectoryFile() {
		return (vbScriptFile);
	}

	/*
	 * Sets the IISVDGenerate object into the config.
	 */
	public void setIISVDGen(IISVDGenerate gen) {
		IISVDGen = gen;
	}
	
	protected boolean addMapping(String mapping, String path, PrintWriter writer)
	{
		if (log.isDebugEnabled())
			log.debug("Adding extension map for " + mapping + path);
		
		// A path given without a leading slash is written the same as one with it, so "examples"
		// and "/examples" both produce mapping + "/examples".
		if (path.startsWith("/") == false)
			path = "/" + path;

		// No mapping is written for the root path "/".
		if (path.length() > 1) {
			writer.println(mapping + path + "=$(default.worker)");
		}

		// Returns true even for the root path, where nothing is written.
		return true;
	}

	/**
	 * Writes the engine's configuration and, on Windows, generates the
	 * VB Script that creates the IIS virtual directories.
	 */
	protected void executeEngine(Engine engine, PrintWriter writer) {
		super.executeEngine(engine, writer);
		// A generator supplied through setIISVDGen is kept; one is created only if none was set.
		if (IISVDGen == null)
			IISVDGen = new IISVDGenerate();
		// Create the Virtual Directories from Tomcat's Context configs.
		createVirtualDirs(engine, IISVDGen);
		// Generate the VB Script for the Virtual Directories.
		if (isWindows && generateVBScript && IISVDGen.getVirtualDirsSize() > 0) {
			if (log.isDebugEnabled())
				log.debug("Generating Virtual Directory VB Script " + vbScriptFile);
			// The resolved file replaces the field, so later calls start from it rather than the
			// value given to setVirtualDirectoryFile.
			vbScriptFile = getConfigFile(vbScriptFile, configHome, VIRTUAL_DIR_SCRIPT);
			IISVDGen.createVBScript(vbScriptFile);
		}
	}
	
	/*
	 * Finds all of the top level web application directory names 
	 * and the full path to those directories. Adds all of the 
	 * top-level web directories to the <code>IISVDGenerate</code>.
	 */
	public void createVirtualDirs(Engine engine, IISVDGenerate iisvdg) {
		Container[] hosts = engine.findChildren();
		for (int i = 0; i < hosts.length; i++) {
			Container host = hosts[i];
			// Children that are not a Host, or not a Context, are skipped.
			if (host instanceof Host) {
				Container[] contexts = host.findChildren();
				for  (int j = 0; j < contexts.length; j++) {
					Container context = contexts[j];
					if (context instanceof Context) {
						String path = ((Context)context).getPath();
						String name = "";
						// A null or zero length path keeps the empty name.
						if (!(path == null || path.equals(""))) {
							// Select the first part of the string until
							// the next "/" or the end of the string.
							int idx = path.indexOf("/", 1);
							if (idx < 0)
								idx = path.length();
							name = path.substring(1, idx);
						}
						// The root context adds the empty name, and "/a/b" and "/a/c" both add
						// "a"; contexts from every host go into the same generator.
						iisvdg.addVirtualDirs(name, ((Context)context).getServletContext().getRealPath(""));
					}
				}
			}
		}
	}
}
