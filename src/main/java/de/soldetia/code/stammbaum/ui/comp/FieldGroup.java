/*
 * Mirrors typed changes between two paired fields, one in each of the frame's two person views,
 * while both views edit the same dataset. Document listeners on both fields call synchronize with
 * the source and target swapped, and the views are looked up lazily from the frame singleton on
 * the first change.
 */
package de.soldetia.code.stammbaum.ui.comp;

import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;
import de.soldetia.code.stammbaum.ui.comp.listener.DocumentAdapter;
import de.soldetia.code.stammbaum.ui.scale.ScaleComponent;

import javax.swing.event.DocumentEvent;

public class FieldGroup {
	private PersonView pv1;
	private PersonView pv2;
	private ScaleComponent field1;
	private ScaleComponent field2;
	/**
	 * This guard blocks the echo within this pair, and the static one below lets any code pause
	 * syncing for every group.
	 */
	private boolean programmaticChange;
	
	class DocumentHandler1 extends DocumentAdapter {
		public void insertUpdate(DocumentEvent e) {
			setPersonViews();
			synchronize(pv1, pv2, field1, field2);
		}
		public void removeUpdate(DocumentEvent e) {
			setPersonViews();
			synchronize(pv1, pv2, field1, field2);
		}
		public void changedUpdate(DocumentEvent e) {
			setPersonViews();
			synchronize(pv1, pv2, field1, field2);
		}
	}
	
	class DocumentHandler2 extends DocumentAdapter {
		public void insertUpdate(DocumentEvent e) {
			setPersonViews();
			synchronize(pv2, pv1, field2, field1);
		}
		public void removeUpdate(DocumentEvent e) {
			setPersonViews();
			synchronize(pv2, pv1, field2, field1);
		}
		public void changedUpdate(DocumentEvent e) {
			setPersonViews();
			synchronize(pv2, pv1, field2, field1);
		}
	}
	
	private static boolean globalProgrammaticChange = false;
	
	public FieldGroup(ScaleComponent field1, ScaleComponent field2) {
		this.field1 = field1;
		this.field2 = field2;
		this.pv1 = null;
		this.pv2 = null;
		this.programmaticChange = false;
		field1.addDocumentListener(new DocumentHandler1());
		field2.addDocumentListener(new DocumentHandler2());
	}
	
	public static void setProgrammaticChange() {
		globalProgrammaticChange = true;
	}
	
	public static void unsetProgrammaticChange() {
		globalProgrammaticChange = false;
	}
	
	public static boolean isProgrammaticChange() {
		return globalProgrammaticChange;
	}
	
	private void setPersonViews() {
		// The views are cached once pv1 is non-null; while it is still null, the lookup is
		// repeated on each change.
		if (this.pv1 != null)
			return;
		this.pv1 = StammbaumFrame.getInstance().getPersonView();
		this.pv2 = StammbaumFrame.getInstance().getPersonView2();
	}
	
	private void synchronize(PersonView pvFrom, PersonView pvTo, ScaleComponent fieldFrom, ScaleComponent fieldTo) {
		if (StammbaumFrame.getInstance().isSimpleView())
			return;
		// Writing into fieldTo fires its own listener; these flags make that call return here
		// instead of copying the value back.
		if (this.programmaticChange || globalProgrammaticChange)
			return;
		// The datasets are compared by reference, so the copy only happens when both views hold
		// the very same dataset object.
		if (pvFrom.getEditManager().getDataset() != pvTo.getEditManager().getDataset())
			return;
		this.programmaticChange = true;
		setProgrammaticChange();
		// The finally block clears both flags even if the copy or updateStates throws, so syncing
		// is not left switched off.
		try {
			fieldTo.setComponentValue(fieldFrom.getComponentValue());
			pvTo.getEditManager().updateStates();
		} finally {
			unsetProgrammaticChange();
			this.programmaticChange = false;
		}
	}
}
