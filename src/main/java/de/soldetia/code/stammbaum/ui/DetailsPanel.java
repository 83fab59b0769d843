package de.soldetia.code.stammbaum.ui;

import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.comp.PersonEditPanel;
import de.soldetia.code.stammbaum.ui.pm.DialogEditManager;
import de.soldetia.code.stammbaum.ui.scale.ScaleMode;
import de.soldetia.code.stammbaum.ui.scale.ScaleTextArea;

/**
 * Panel holding only the free-text notes of a person.
 */
public class DetailsPanel extends PersonEditPanel<Person> {

	private static final long serialVersionUID = 1L;

	private ScaleTextArea txtNotes;

	private DialogEditManager<Person> em;

	public DetailsPanel(PersonView personView) {
		super(ScaleMode.SCALE, true, personView.getEditManager());

		em = personView.getEditManager();

		txtNotes = addTextArea("Notizen:", 420, 400);

		// Registers the notes field with the shared edit manager so its changes are tracked with
		// the other person fields.
		em.addField(txtNotes, 28);

		// set slider scale values to sensefull starting value
		setZoomSlider(90, 200);
	}

	public ScaleTextArea getTxtNotes() {
		return txtNotes;
	}

	@Override
	public boolean valid() {
		// currently no check
		return true;
	}

	@Override
	public void derive() {
		// nothing to do
	}

}
