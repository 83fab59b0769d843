package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.util.I18n;

/**
 * Identifies the sections a {@link Script} can group under in the {@code 'Scripts'} menu, in the order
 * declared here.
 */
public enum ScriptCategory {

	/** Persons section. */
	PERSONS("script.category.persons"),

	/** Media section. */
	MEDIA("script.category.media"),

	/** Database section. */
	DATABASE("script.category.database");

	/**
	 * A key, not text, is stored, so getTitle resolves it in the current language on each call.
	 */
	private final String titleKey;

	ScriptCategory(final String titleKey) {
		this.titleKey = titleKey;
	}

	/** @return the i18n key of this section's display title. */
	public String getTitleKey() {
		return titleKey;
	}

	public String getTitle() {
		return I18n.t(titleKey);
	}
}
