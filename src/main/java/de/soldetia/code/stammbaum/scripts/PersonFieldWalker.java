/*
 * Walks the editable text fields of every person, each person's addresses, events, jobs, contacts
 * and relations, and every medium, handing each field to a FieldVisitor. Each visit carries a
 * field id, owner labels, a getter and setter on the in-memory object, a persist callback and a
 * navigation target. The walk methods differ in which fields they cover and in how they route
 * single-line, plain-notes and rich-notes fields to separate visitors. The two
 * add...FindingIfChanged helpers turn one visited field plus a string transformer into a
 * ScriptFinding whose fix writes the transformed text and persists it. App.persons, App.relations
 * and App.media are read on every walk, and cancellation is polled once per person or medium, not
 * once per field.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.DatasetType;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Central traversal helpers for person-, subtable-, and medium-backed script fields.
 */
final class PersonFieldWalker {

	/**
	 * Holds only static helpers, so no instance is ever created.
	 */
	private PersonFieldWalker() {
	}

	/**
	 * Writes a record that was already changed in memory back through DbManager; each walker binds
	 * it to the update call for the record that owns the field, and it may throw any exception.
	 */
	@FunctionalInterface
	interface SqlUpdater {

		void persist() throws Exception;
	}

	/**
	 * Receives one field per call; the getter and setter touch only the in-memory object, so a
	 * visitor that changes a value must also call persist to store it.
	 */
	@FunctionalInterface
	interface FieldVisitor {

		/**
		 * fieldId has the form prefix:recordId:suffix, for example "a:7:city" for the city of
		 * address 7; legacyOwningLabel is "personId, person" with " (tag)" appended for
		 * subrecords.
		 */
		void visit(String fieldId,
				String owningSubjectHint,
				String legacyOwningLabel,
				String fieldLabel,
				Supplier<String> getter,
				Consumer<String> setter,
				SqlUpdater persist,
				ScriptNavigationTarget navigationTarget);
	}

	/** Visits all editable text-bearing script fields. */
	static void walkAllTextFields(final BooleanSupplier cancelled, final FieldVisitor singleLineVisitor,
			final FieldVisitor plainNotesVisitor, final FieldVisitor richNotesVisitor) {
		// A null person list skips only the person part; media below are still walked.
		if (App.persons != null) {
			// Labels are resolved once through I18n and Script.stripColon and then reused for
			// every person.
			final String lblLast = Script.stripColon(I18n.t("overview.lastName"));
			final String lblFirst = Script.stripColon(I18n.t("overview.firstName"));
			final String lblBirthName = Script.stripColon(I18n.t("overview.nameOfBirth"));
			final String lblBirthPlace = Script.stripColon(I18n.t("overview.placeOfBirth"));
			final String lblDeathPlace = Script.stripColon(I18n.t("overview.placeOfDeath"));
			final String lblNotes = Script.stripColon(I18n.t("subpanel.notesLabel"));
			for (final Person p : App.persons) {
				// Cancellation is checked only before each person, so a person already started is
				// walked to the end, subrecords included; after the break the media loop polls
				// again and stops at its first medium.
				if (cancelled != null && cancelled.getAsBoolean()) {
					break;
				}
				final String subj = Script.formatPersonLabel(p);
				// For a person with id 12 this gives "12, " followed by the person's toString.
				final String legacyOwner = p.getId() + ", " + p;

				// One updater is shared by all six person fields, and each call saves the whole
				// person with DbManager.updatePerson(p, false).
				final SqlUpdater updatePerson = () -> DbManager.updatePerson(p, false);
				singleLineVisitor.visit("p:" + p.getId() + ":last", subj, legacyOwner, lblLast,
						p::getLastName, p::setLastName, updatePerson,
						new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.LAST_NAME_IDX));

				singleLineVisitor.visit("p:" + p.getId() + ":first", subj, legacyOwner, lblFirst,
						p::getFirstName, p::setFirstName, updatePerson,
						new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.FIRST_NAME_IDX));

				// The birth name setter does not store a value that NameAndPlaceRules calls
				// redundant against the current last name; it clears the field to "" instead.
				singleLineVisitor.visit(
						"p:" + p.getId() + ":birthName", subj, legacyOwner, lblBirthName,
						p::getNameOfBirth,
						val -> {
							// The last name is read when the setter runs, not when the field was
							// visited, so a last-name change applied earlier affects this check.
							if (NameAndPlaceRules.isRedundantBirthName(p.getLastName(), val)) {
								p.setNameOfBirth("");
							} else {
								p.setNameOfBirth(val);
							}
						},
						updatePerson,
						new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.NAME_OF_BIRTH_IDX));

				singleLineVisitor.visit("p:" + p.getId() + ":birthPlace", subj, legacyOwner, lblBirthPlace,
						p::getPlaceOfBirth, p::setPlaceOfBirth, updatePerson,
						new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.PLACE_OF_BIRTH_IDX));

				singleLineVisitor.visit("p:" + p.getId() + ":deathPlace", subj, legacyOwner, lblDeathPlace,
						p::getPlaceOfDeath, p::setPlaceOfDeath, updatePerson,
						new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.PLACE_OF_DEATH_IDX));

				// Person notes go to the rich-notes visitor, while subrecord and medium notes
				// below go to the plain-notes visitor.
				richNotesVisitor.visit("p:" + p.getId() + ":notes", subj, legacyOwner, lblNotes,
						p::getNotes, p::setNotes, updatePerson,
						new ScriptNavigationTarget.PersonNotes(p.getId()));

				// All five address fields share one navigation target and one updater, and all use
				// the tag as their field label, so only the id suffix tells them apart.
				for (final Address a : p.getAddresses()) {
					final ScriptNavigationTarget nav =
							new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Address, a.getId());
					final SqlUpdater up = () -> DbManager.updateAddress(a);
					// The tag is the section title plus " #" plus the record id, and it is also
					// appended in parentheses to the legacy owner label.
					final String tag = Script.stripColon(I18n.t("subpanel.addresses.title")) + " #" + a.getId();
					singleLineVisitor.visit("a:" + a.getId() + ":street", subj, legacyOwner + " (" + tag + ")", tag,
							a::getStreet, a::setStreet, up, nav);
					singleLineVisitor.visit("a:" + a.getId() + ":city", subj, legacyOwner + " (" + tag + ")", tag,
							a::getCity, a::setCity, up, nav);
					singleLineVisitor.visit("a:" + a.getId() + ":zip", subj, legacyOwner + " (" + tag + ")", tag,
							a::getZipCode, a::setZipCode, up, nav);
					singleLineVisitor.visit("a:" + a.getId() + ":country", subj, legacyOwner + " (" + tag + ")", tag,
							a::getCountry, a::setCountry, up, nav);
					plainNotesVisitor.visit("a:" + a.getId() + ":notes", subj, legacyOwner + " (" + tag + ")", tag,
							a::getNotes, a::setNotes, up, nav);
				}
				// Each event yields its label and location as single-line fields plus its notes.
				for (final Event ev : p.getEvents()) {
					final ScriptNavigationTarget nav =
							new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Event, ev.getId());
					final SqlUpdater up = () -> DbManager.updateEvent(ev);
					final String tag = Script.stripColon(I18n.t("subpanel.events.title")) + " #" + ev.getId();
					singleLineVisitor.visit("e:" + ev.getId() + ":label", subj, legacyOwner + " (" + tag + ")", tag,
							ev::getLabel, ev::setLabel, up, nav);
					singleLineVisitor.visit("e:" + ev.getId() + ":loc", subj, legacyOwner + " (" + tag + ")", tag,
							ev::getLocation, ev::setLocation, up, nav);
					plainNotesVisitor.visit("e:" + ev.getId() + ":notes", subj, legacyOwner + " (" + tag + ")", tag,
							ev::getNotes, ev::setNotes, up, nav);
				}
				// Each job yields label, organisation and location as single-line fields plus its
				// notes.
				for (final Job j : p.getJobs()) {
					final ScriptNavigationTarget nav =
							new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Job, j.getId());
					final SqlUpdater up = () -> DbManager.updateJob(j);
					final String tag = Script.stripColon(I18n.t("subpanel.jobs.title")) + " #" + j.getId();
					singleLineVisitor.visit("j:" + j.getId() + ":label", subj, legacyOwner + " (" + tag + ")", tag,
							j::getLabel, j::setLabel, up, nav);
					singleLineVisitor.visit("j:" + j.getId() + ":org", subj, legacyOwner + " (" + tag + ")", tag,
							j::getOrganisation, j::setOrganisation, up, nav);
					singleLineVisitor.visit("j:" + j.getId() + ":loc", subj, legacyOwner + " (" + tag + ")", tag,
							j::getLocation, j::setLocation, up, nav);
					plainNotesVisitor.visit("j:" + j.getId() + ":notes", subj, legacyOwner + " (" + tag + ")", tag,
							j::getNotes, j::setNotes, up, nav);
				}
				// Each contact yields its contact id as a single-line field plus its notes.
				for (final Contact c : p.getContacts()) {
					final ScriptNavigationTarget nav =
							new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Contact, c.getId());
					final SqlUpdater up = () -> DbManager.updateContact(c);
					final String tag = Script.stripColon(I18n.t("subpanel.contacts.title")) + " #" + c.getId();
					singleLineVisitor.visit("c:" + c.getId() + ":id", subj, legacyOwner + " (" + tag + ")", tag,
							c::getContactId, c::setContactId, up, nav);
					plainNotesVisitor.visit("c:" + c.getId() + ":notes", subj, legacyOwner + " (" + tag + ")", tag,
							c::getNotes, c::setNotes, up, nav);
				}
				// Relations are skipped unless this person is person1, so a relation that is also
				// listed under its other person is visited only once.
				if (App.relations != null) {
					for (final Relation r : App.relations.get(p)) {
						if (r.getPerson1Id() != p.getId()) {
							continue;
						}
						final ScriptNavigationTarget nav =
								new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Relation, r.getId());
						final SqlUpdater up = () -> DbManager.updateRelation(r);
						final String tag = Script.stripColon(I18n.t("subpanel.relations.title")) + " #" + r.getId();
						// p1 and p2 are the relation's place of begin and place of end.
						singleLineVisitor.visit("r:" + r.getId() + ":p1", subj, legacyOwner + " (" + tag + ")", tag,
								r::getPlaceOfBegin, r::setPlaceOfBegin, up, nav);
						singleLineVisitor.visit("r:" + r.getId() + ":p2", subj, legacyOwner + " (" + tag + ")", tag,
								r::getPlaceOfEnd, r::setPlaceOfEnd, up, nav);
						plainNotesVisitor.visit("r:" + r.getId() + ":notes", subj, legacyOwner + " (" + tag + ")", tag,
								r::getNotes, r::setNotes, up, nav);
					}
				}
			}
		}

		// Media are walked after all persons, and each medium's notes go to the plain-notes
		// visitor.
		if (App.media != null) {
			final String lblNotes = Script.stripColon(I18n.t("subpanel.notesLabel"));
			for (final Medium m : App.media) {
				if (cancelled != null && cancelled.getAsBoolean()) {
					break;
				}
				// The medium's "#id name" text serves as both the subject hint and the legacy
				// owner label.
				final String subj = "#" + m.getId() + " " + m;
				final ScriptNavigationTarget nav =
						new ScriptNavigationTarget.MediumEntry(0, m.getId(), m.getActualPath());
				plainNotesVisitor.visit("m:" + m.getId() + ":notes", subj, subj, lblNotes,
						m::getNotes, m::setNotes, () -> DbManager.updateMedium(m), nav);
			}
		}
	}

	/** Visits the last name, first name and birth name fields of all persons. */
	static void walkPersonNameFields(final BooleanSupplier cancelled, final FieldVisitor visitor) {
		// Unlike the other walkers, a null person list ends the walk at once; this method never
		// visits media.
		if (App.persons == null) {
			return;
		}
		final String lblLast = Script.stripColon(I18n.t("overview.lastName"));
		final String lblFirst = Script.stripColon(I18n.t("overview.firstName"));
		final String lblBirthName = Script.stripColon(I18n.t("overview.nameOfBirth"));
		for (final Person p : App.persons) {
			if (cancelled != null && cancelled.getAsBoolean()) {
				break;
			}
			final String subj = Script.formatPersonLabel(p);
			final String legacyOwner = p.getId() + ", " + p;
			// Field ids, labels and the birth-name rule match walkAllTextFields, so findings from
			// either walk name the same field in the same way.
			final SqlUpdater updatePerson = () -> DbManager.updatePerson(p, false);
			visitor.visit("p:" + p.getId() + ":last", subj, legacyOwner, lblLast,
					p::getLastName, p::setLastName, updatePerson,
					new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.LAST_NAME_IDX));
			visitor.visit("p:" + p.getId() + ":first", subj, legacyOwner, lblFirst,
					p::getFirstName, p::setFirstName, updatePerson,
					new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.FIRST_NAME_IDX));
			// The birth name is cleared rather than stored when it is redundant against the last
			// name read at set time.
			visitor.visit("p:" + p.getId() + ":birthName", subj, legacyOwner, lblBirthName,
					p::getNameOfBirth,
					val -> {
						if (NameAndPlaceRules.isRedundantBirthName(p.getLastName(), val)) {
							p.setNameOfBirth("");
						} else {
							p.setNameOfBirth(val);
						}
					},
					updatePerson,
					new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.NAME_OF_BIRTH_IDX));
		}
	}

	/** Visits all plain and rich notes-like fields. */
	static void walkAllNotesFields(
			final BooleanSupplier cancelled,
			final FieldVisitor plainNotesVisitor,
			final FieldVisitor richNotesVisitor) {
		// Resolved once, this label is used for person notes, for the subrecord field labels and
		// for media notes.
		final String lblNotes = Script.stripColon(I18n.t("subpanel.notesLabel"));
		if (App.persons != null) {
			for (final Person p : App.persons) {
				if (cancelled != null && cancelled.getAsBoolean()) {
					break;
				}
				final String subj = Script.formatPersonLabel(p);
				final String legacyOwner = p.getId() + ", " + p;
				// Person notes are the only field routed to the rich-notes visitor.
				richNotesVisitor.visit("p:" + p.getId() + ":notes", subj, legacyOwner, lblNotes,
						p::getNotes, p::setNotes, () -> DbManager.updatePerson(p, false),
						new ScriptNavigationTarget.PersonNotes(p.getId()));
				for (final Address a : p.getAddresses()) {
					final String tag = Script.stripColon(I18n.t("subpanel.addresses.title")) + " #" + a.getId();
					// Here the field label adds the notes label, so tag T and notes label N give
					// "T (N)"; walkAllTextFields passes only T for the same field id.
					plainNotesVisitor.visit("a:" + a.getId() + ":notes", subj, legacyOwner + " (" + tag + ")",
							tag + " (" + lblNotes + ")", a::getNotes, a::setNotes, () -> DbManager.updateAddress(a),
							new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Address, a.getId()));
				}
				for (final Event ev : p.getEvents()) {
					final String tag = Script.stripColon(I18n.t("subpanel.events.title")) + " #" + ev.getId();
					plainNotesVisitor.visit("e:" + ev.getId() + ":notes", subj, legacyOwner + " (" + tag + ")",
							tag + " (" + lblNotes + ")", ev::getNotes, ev::setNotes, () -> DbManager.updateEvent(ev),
							new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Event, ev.getId()));
				}
				for (final Job j : p.getJobs()) {
					final String tag = Script.stripColon(I18n.t("subpanel.jobs.title")) + " #" + j.getId();
					plainNotesVisitor.visit("j:" + j.getId() + ":notes", subj, legacyOwner + " (" + tag + ")",
							tag + " (" + lblNotes + ")", j::getNotes, j::setNotes, () -> DbManager.updateJob(j),
							new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Job, j.getId()));
				}
				for (final Contact c : p.getContacts()) {
					final String tag = Script.stripColon(I18n.t("subpanel.contacts.title")) + " #" + c.getId();
					plainNotesVisitor.visit("c:" + c.getId() + ":notes", subj, legacyOwner + " (" + tag + ")",
							tag + " (" + lblNotes + ")", c::getNotes, c::setNotes, () -> DbManager.updateContact(c),
							new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Contact, c.getId()));
				}
				// As elsewhere, only relations where this person is person1 are visited.
				if (App.relations != null) {
					for (final Relation r : App.relations.get(p)) {
						if (r.getPerson1Id() != p.getId()) {
							continue;
						}
						final String tag = Script.stripColon(I18n.t("subpanel.relations.title")) + " #" + r.getId();
						plainNotesVisitor.visit("r:" + r.getId() + ":notes", subj, legacyOwner + " (" + tag + ")",
								tag + " (" + lblNotes + ")", r::getNotes, r::setNotes, () -> DbManager.updateRelation(r),
								new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Relation, r.getId()));
					}
				}
			}
		}
		// Media are walked even when the person list is null.
		if (App.media != null) {
			for (final Medium m : App.media) {
				if (cancelled != null && cancelled.getAsBoolean()) {
					// Returning here ends the method just as a break would, since the media loop
					// is the last step.
					return;
				}
				final String subj = "#" + m.getId() + " " + m;
				plainNotesVisitor.visit("m:" + m.getId() + ":notes", subj, subj, lblNotes,
						m::getNotes, m::setNotes, () -> DbManager.updateMedium(m),
						new ScriptNavigationTarget.MediumEntry(0, m.getId(), m.getActualPath()));
			}
		}
	}

	/** Visits place-bearing fields, optionally including subtable place fields. */
	static void walkPlaceFields(final boolean includeSubtables, final BooleanSupplier cancelled, final FieldVisitor v) {
		// Without persons nothing is visited; media carry no place fields.
		if (App.persons == null) {
			return;
		}
		final String lblBirthPlace = Script.stripColon(I18n.t("overview.placeOfBirth"));
		final String lblDeathPlace = Script.stripColon(I18n.t("overview.placeOfDeath"));
		for (final Person p : App.persons) {
			if (cancelled != null && cancelled.getAsBoolean()) {
				break;
			}
			final String subj = Script.formatPersonLabel(p);
			final String legacyOwner = p.getId() + ", " + p;
			final SqlUpdater updatePerson = () -> DbManager.updatePerson(p, false);
			// These ids use the suffixes "bp" and "dp", while walkAllTextFields uses "birthPlace"
			// and "deathPlace", so the same field has different ids in the two walks.
			v.visit("p:" + p.getId() + ":bp", subj, legacyOwner, lblBirthPlace,
					p::getPlaceOfBirth, p::setPlaceOfBirth, updatePerson,
					new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.PLACE_OF_BIRTH_IDX));
			v.visit("p:" + p.getId() + ":dp", subj, legacyOwner, lblDeathPlace,
					p::getPlaceOfDeath, p::setPlaceOfDeath, updatePerson,
					new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.PLACE_OF_DEATH_IDX));

			// With includeSubtables false, each person yields only its birth and death place.
			if (!includeSubtables) {
				continue;
			}

			// The subtable place fields are address city, event location, job location, and
			// relation begin and end place.
			for (final Address a : p.getAddresses()) {
				final String tag = Script.stripColon(I18n.t("subpanel.addresses.title")) + " #" + a.getId();
				v.visit("a:" + a.getId() + ":city", subj, legacyOwner + " (" + tag + ")", tag,
						a::getCity, a::setCity, () -> DbManager.updateAddress(a),
						new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Address, a.getId()));
			}
			for (final Event ev : p.getEvents()) {
				final String tag = Script.stripColon(I18n.t("subpanel.events.title")) + " #" + ev.getId();
				v.visit("e:" + ev.getId() + ":loc", subj, legacyOwner + " (" + tag + ")", tag,
						ev::getLocation, ev::setLocation, () -> DbManager.updateEvent(ev),
						new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Event, ev.getId()));
			}
			for (final Job j : p.getJobs()) {
				final String tag = Script.stripColon(I18n.t("subpanel.jobs.title")) + " #" + j.getId();
				v.visit("j:" + j.getId() + ":loc", subj, legacyOwner + " (" + tag + ")", tag,
						j::getLocation, j::setLocation, () -> DbManager.updateJob(j),
						new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Job, j.getId()));
			}
			if (App.relations != null) {
				for (final Relation r : App.relations.get(p)) {
					if (r.getPerson1Id() != p.getId()) {
						continue;
					}
					final String tag = Script.stripColon(I18n.t("subpanel.relations.title")) + " #" + r.getId();
					final ScriptNavigationTarget nav =
							new ScriptNavigationTarget.SubDataset(p.getId(), DatasetType.Relation, r.getId());
					final SqlUpdater up = () -> DbManager.updateRelation(r);
					v.visit("r:" + r.getId() + ":p1", subj, legacyOwner + " (" + tag + ")", tag,
							r::getPlaceOfBegin, r::setPlaceOfBegin, up, nav);
					v.visit("r:" + r.getId() + ":p2", subj, legacyOwner + " (" + tag + ")", tag,
							r::getPlaceOfEnd, r::setPlaceOfEnd, up, nav);
				}
			}
		}
	}

	/**
	 * Adds one finding when transformer changes a non-empty plain field; for example "berlin"
	 * becoming "Berlin" gives the detail "secondary: berlin -> Berlin", where secondary is
	 * ownerSecondaryLabel.
	 */
	static void addPlainFieldFindingIfChanged(
			final ScriptReport report,
			final String fieldId,
			final String ownerLabel,
			final String ownerSecondaryLabel,
			final String fieldLabel,
			final Supplier<String> getter,
			final Consumer<String> setter,
			final SqlUpdater persist,
			final ScriptNavigationTarget navigationTarget,
			final UnaryOperator<String> transformer,
			final boolean ignorable) {
		final String v = getter.get();
		// Null or empty values are skipped without calling the transformer.
		if (v == null || v.isEmpty()) {
			return;
		}
		final String updated = transformer.apply(v);
		// A null result from the transformer means no change, as does an equal string.
		if (updated == null || Objects.equals(v, updated)) {
			return;
		}
		// The value seen now is captured so the fix can later tell whether the field was edited in
		// the meantime.
		final String expected = v;
		final String replacement = updated;
		final String before = v;
		final String after = updated;
		final String detail = ownerSecondaryLabel + ": " + before + " -> " + after;
		// isStillApplicable compares the live value with the value seen at scan time; apply writes
		// the precomputed replacement without running the transformer again, then persists it.
		final ScriptFinding.FixAction fix = new ScriptFinding.FixAction() {
			@Override
			public boolean isStillApplicable() {
				return Objects.equals(getter.get(), expected);
			}

			@Override
			public boolean apply() throws Exception {
				setter.accept(replacement);
				persist.persist();
				// apply returns true once persist returns, and any exception from persist
				// propagates.
				return true;
			}
		};
		// The before and after columns are shortened with Script.abbreviate, while the detail
		// keeps the full text.
		report.addFinding(new ScriptFinding(
				fieldId,
				ownerLabel,
				fieldLabel,
				Script.abbreviate(before),
				Script.abbreviate(after),
				detail,
				navigationTarget,
				fix,
				ignorable));
	}

	/**
	 * Works like addPlainFieldFindingIfChanged, but the transformer runs on the plain text inside
	 * the stored rich notes through RichNotesCodec, and the change test compares the stored forms.
	 */
	static void addRichNotesFindingIfChanged(
			final ScriptReport report,
			final String fieldId,
			final String ownerLabel,
			final String ownerSecondaryLabel,
			final String fieldLabel,
			final Supplier<String> getter,
			final Consumer<String> setter,
			final SqlUpdater persist,
			final ScriptNavigationTarget navigationTarget,
			final UnaryOperator<String> transformer,
			final boolean ignorable) {
		final String stored = getter.get();
		if (stored == null || stored.isEmpty()) {
			return;
		}
		// transformPlainText gets the whole stored value and applies transformer to the text
		// inside it.
		final String updatedStored = RichNotesCodec.transformPlainText(stored, transformer);
		if (Objects.equals(stored, updatedStored)) {
			return;
		}
		// The finding displays the plain text of both forms, not the stored markup.
		final String before = RichNotesCodec.toPlainText(stored);
		final String after = RichNotesCodec.toPlainText(updatedStored);
		// The stored form, not the plain text, is the reference for isStillApplicable.
		final String expectedRaw = stored;
		final String detail = ownerSecondaryLabel + ": " + before + " -> " + after;
		final ScriptFinding.FixAction fix = new ScriptFinding.FixAction() {
			@Override
			public boolean isStillApplicable() {
				return Objects.equals(getter.get(), expectedRaw);
			}

			@Override
			public boolean apply() throws Exception {
				// apply does not store the result computed at scan time; it re-runs the
				// transformation on the current stored value, which equals expectedRaw whenever
				// isStillApplicable held.
				final String currentRich = getter.get();
				setter.accept(RichNotesCodec.transformPlainText(currentRich, transformer));
				persist.persist();
				return true;
			}
		};
		// The finding uses the same fields and abbreviation as plain findings, so callers treat
		// both kinds alike.
		report.addFinding(new ScriptFinding(
				fieldId,
				ownerLabel,
				fieldLabel,
				Script.abbreviate(before),
				Script.abbreviate(after),
				detail,
				navigationTarget,
				fix,
				ignorable));
	}
}
