/*
 * Turns item events into apply calls on the ApplyListener given at construction, reacting only
 * when an item becomes selected.
 */
package de.soldetia.code.stammbaum.ui.comp;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/** ItemListener fuer Aenderungen im View */
public class ItemChangeAdapter implements ItemListener
{
	private ApplyListener                   applyHandler;

	/** Konstruktor */
	public ItemChangeAdapter(ApplyListener applyHandler)
	{
		this.applyHandler = applyHandler;
	}

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // DESELECTED events are ignored, so a DESELECTED and SELECTED pair triggers apply just
        // once.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            applyHandler.apply();
        }
    }
}
