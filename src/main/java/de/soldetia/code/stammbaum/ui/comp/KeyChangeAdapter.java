package de.soldetia.code.stammbaum.ui.comp;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Listener fuer Tastatureingaben, loest bei jedem Loslassen einer Taste apply aus */
public class KeyChangeAdapter extends KeyAdapter
{
	private ApplyListener                   applyHandler;

	/** Konstruktor */
	public KeyChangeAdapter(ApplyListener applyHandler)
	{
		this.applyHandler = applyHandler;
	}

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Runs on every key release, including keys that do not change the text.
        applyHandler.apply();
    }
}
