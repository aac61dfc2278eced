/*
 * Fires the engine's start event at a ZalnenexIISConfig for a host with a root context and a /jaas
 * context. It then checks the URI worker map written under the temporary folder, which serves as
 * catalina.home, and the VBScript that the filled IISVDGenerate writes.
 */
package com.zalnenex.jk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnenex.server.adapter.tomcat.IISVDGenerate;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.core.StandardService;
import org.apache.naming.resources.FileDirContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IIS listener at the start of an engine with a root and a named context.
 */
public class ZalnenexIISConfigTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each context points at its own folder inside the temporary folder, so the script's Path
	 * lines can be matched against those folders' paths.
	 */
	private StandardContext context(String path, File docBase) {
		StandardContext context = new StandardContext();
		context.setPath(path);
		context.setDocBase(docBase.getPath());
		// What the context's start sets for a folder.
		context.setResources(new FileDirContext());
		return context;
	}

	@Test
	public void writesTheMappingsAndTheVirtualDirectoriesOfTheContexts() throws Exception {
		// Tomcat's start sets catalina.home, the listener's default configHome.
		System.setProperty("catalina.home", folder.getRoot().getPath());
		File root = folder.newFolder("ROOT");
		File app = folder.newFolder("app");
		StandardEngine engine = new StandardEngine();
		engine.setName("Catalina");
		StandardService service = new StandardService();
		service.setServer(new StandardServer());
		service.setContainer(engine);
		StandardHost host = new StandardHost();
		host.setName("localhost");
		host.setAppBase(folder.getRoot().getPath());
		engine.addChild(host);
		// The empty path is the root context, which IISVDGenerate writes as root.Path of the
		// default web site instead of a Create line.
		host.addChild(context("", root));
		host.addChild(context("/jaas", app));

		ZalnenexIISConfig config = new ZalnenexIISConfig();
		// As in example/conf/server.xml: IISConfig's defaults are absolute outside Windows.
		config.setUriConfig("conf/auto/uriworkermap.properties");
		config.setRegConfig("conf/auto/iis_redirect.reg");
		config.setWorkersConfig("conf/jk/workers.properties");
		config.setJkLog("logs/iis_redirect.log");
		IISVDGenerate generate = new IISVDGenerate();
		config.setIISVDGen(generate);
		// Only the engine's start event is fired and the engine itself is never started, which is
		// why catalina.home and the resources are set by hand.
		config.lifecycleEvent(new LifecycleEvent(engine, Lifecycle.START_EVENT));

		String map = new String(Files.readAllBytes(new File(folder.getRoot(), "conf/auto/uriworkermap.properties").toPath()));
		assertTrue(map, map.contains("/jaas/*=$(default.worker)"));
		// One entry for each context: the empty name and, as the script check below shows, jaas
		// without its slash.
		assertEquals(2, generate.getVirtualDirsSize());

		File script = folder.newFile("IISVDGen.vbs");
		generate.createVBScript(script);
		String vbs = new String(Files.readAllBytes(script.toPath()));
		// IISVDGenerate quotes each path and doubles any double quote in it, so this plain match
		// holds for a path without quotes.
		assertTrue(vbs, vbs.contains("root.Path = \"" + root.getPath() + "\""));
		assertTrue(vbs, vbs.contains("root.Create(\"IIsWebVirtualDir\", \"jaas\")"));
		assertTrue(vbs, vbs.contains("dir.Path = \"" + app.getPath() + "\""));
	}
}
