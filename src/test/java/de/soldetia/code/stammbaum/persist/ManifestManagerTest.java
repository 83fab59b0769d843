/*
 * Checks both ways ManifestManager finds its version. The first is the class folder the tests run
 * from. The second is a jar built here that holds only ManifestManager's class file and a manifest
 * with an Implementation-Version.
 */
package de.soldetia.code.stammbaum.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help › About shows ManifestManager's version: the jar manifest's Implementation-Version (the
 * jar plugin writes the pom's version there), and "DEVENV" when the classes run from a folder.
 */
class ManifestManagerTest {

	@Test
	void versionComesFromTheJarManifest(@TempDir Path dir) throws Exception {
		assertEquals("DEVENV", ManifestManager.getVersion());	// the tests run from target/classes

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "2.3.4");
		// The class file's resource name, with the package dots turned into slashes.
		String entry = ManifestManager.class.getName().replace('.', '/') + ".class";
		Path jar = dir.resolve("stammbaum.jar");
		try (OutputStream file = Files.newOutputStream(jar);
				JarOutputStream out = new JarOutputStream(file, manifest);
				InputStream in = ManifestManager.class.getClassLoader().getResourceAsStream(entry)) {
			out.putNextEntry(new JarEntry(entry));
			in.transferTo(out);
		}
		// With the platform loader as parent, delegation cannot find ManifestManager, so the class
		// is defined from the jar and looks up the jar's manifest.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() },
				ClassLoader.getPlatformClassLoader())) {
			Class<?> fromJar = loader.loadClass(ManifestManager.class.getName());
			// Called by reflection because the class from the jar is a different Class from the
			// one this test links to; invoke(null) fits a static method.
			assertEquals("2.3.4", fromJar.getMethod("getVersion").invoke(null));
		}
	}
}
