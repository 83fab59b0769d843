package de.soldetia.code.stammbaum.ui.comp;

/**
 * Listener interface for applying changes.
 */
public interface ApplyListener {
	
	/**
	 * Applies the changes.
	 */
	void apply();

}
