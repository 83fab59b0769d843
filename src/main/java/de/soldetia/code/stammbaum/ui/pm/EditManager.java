/*
 * Base for panel managers that drive the save, reset, delete, new and duplicate buttons. Every
 * added panel receives the same five listeners, which call the do methods. Subclasses decide
 * through the can methods which actions are enabled, and applyEditButtonStates pushes those
 * answers to the panel actions. dissonant derives unsaved state from the same rules.
 */
package de.soldetia.code.stammbaum.ui.pm;

import de.soldetia.code.stammbaum.ui.comp.AbstractPanel;
import de.soldetia.code.stammbaum.ui.comp.PanelAction;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Objects;

public abstract class EditManager extends PanelManager
{
	// Listener
	private final ActionListener saveHandler = l -> doSave();
	/**
	 * Each handler is created once per manager and registered on every panel, so every panel
	 * triggers the same do methods.
	 */
	private final ActionListener resetHandler = l -> doReset();
	private final ActionListener deleteHandler = l -> doDelete();
	private final ActionListener newHandler = l -> doNew();
	private final ActionListener duplicateHandler = l -> doDuplicate();

	// Attribute
	private final Window     parent;
	private final EditDialogs dialogs;

	// Konstruktor
	public EditManager(Window parent, EditDialogs dialogs)
	{
		super();
		this.parent = parent;
		this.dialogs = Objects.requireNonNull(dialogs, "dialogs");
	}

	public Window getParent()
	{
		return parent;
	}

	public EditDialogs getDialogs()
	{
		return dialogs;
	}

	public ActionListener getSaveHandler()
	{
		return saveHandler;
	}

	@Override
	public void addPanel(AbstractPanel panel)
	{
		// The superclass receives the panel first, even a null one. Only non-null panels get the
		// action listeners.
		super.addPanel(panel);

		if (panel == null)
		{
			return;
		}

		panel.addActionHandler(PanelAction.SAVE, saveHandler);
		panel.addActionHandler(PanelAction.RESET, resetHandler);
		panel.addActionHandler(PanelAction.DELETE, deleteHandler);
		panel.addActionHandler(PanelAction.NEW, newHandler);
		panel.addActionHandler(PanelAction.DUPLICATE, duplicateHandler);
	}

	protected final void applyEditButtonStates()
	{
		setPanelActionEnabled(PanelAction.SAVE, canSave());
		setPanelActionEnabled(PanelAction.RESET, canReset());
		setPanelActionEnabled(PanelAction.NEW, canNew());
		setPanelActionEnabled(PanelAction.DELETE, canDelete());
		setPanelActionEnabled(PanelAction.DUPLICATE, canDuplicate());
	}

	// Unsaved changes?
	public final boolean dissonant()
	{
		// Unsaved work is inferred from the button rules. A possible save or reset, or a blocked
		// new action, counts as dissonant; with the canNew rules of DialogEditManager, an edited
		// or unsaved new dataset blocks new.
		if (canSave() || canReset() || !canNew())
		{
			return true;
		}

		return false;
	}

	public abstract boolean changed();

	// Buttons enablement
	public abstract boolean canSave();

	public abstract boolean canReset();

	public abstract boolean canNew();

	public abstract boolean canDelete();

	public abstract boolean canDuplicate();

	// Buttons action
	public void doSave()
	{
		// The do methods delegate directly by default, so subclasses can override them to add
		// prompts around save and reset.
		save();
	}

	public abstract void save();

	public void doReset()
	{
		reset();
	}

	public abstract void reset();

	// Button action
	public abstract boolean doNew();

	public abstract boolean doDelete();

	public abstract void doDuplicate();
}
