/*
 * Returns the Implementation-Version from the package's manifest, caches it, and falls back to
 * DEVENV when it is absent or blank.
 */
package de.soldetia.code.stammbaum.persist;

public class ManifestManager {

	private static String version = null;

	public static String getVersion() {
		if (version == null) {
			final String value = ManifestManager.class.getPackage().getImplementationVersion();
			if (value != null && !value.isBlank()) {
				version = value;
			}
			if (version == null) {
				version = "DEVENV";
			}
		}
		return version;
	}
}
