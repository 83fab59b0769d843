/*
 * Converts genealogy data between the app's model (the App collections, written through DbManager)
 * and the org.folg.gedcom object model. exportFile walks App.persons once to build INDI records
 * and to group children by parent pair. It then attaches relations to those pairs, numbers the
 * families F1, F2 and so on, and hands the whole model to GedcomWriter. importFile parses the file
 * and gives every imported record a fresh id above the current last id. It builds all persons
 * first so that references resolve, then adds details, parent links and relations, and inserts the
 * persons last, all inside one transaction.
 */
package de.soldetia.code.stammbaum.persist;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Address;
import de.soldetia.code.stammbaum.model.Categories;
import de.soldetia.code.stammbaum.model.Category;
import de.soldetia.code.stammbaum.model.Contact;
import de.soldetia.code.stammbaum.model.Event;
import de.soldetia.code.stammbaum.model.Job;
import de.soldetia.code.stammbaum.model.MediaContent;
import de.soldetia.code.stammbaum.model.MediaMap;
import de.soldetia.code.stammbaum.model.MediaType;
import de.soldetia.code.stammbaum.model.Medium;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.ui.comp.ProgressDialog;
import de.soldetia.code.stammbaum.ui.media.MediaCategoryTableModel;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.folg.gedcom.model.Association;
import org.folg.gedcom.model.CharacterSet;
import org.folg.gedcom.model.ChildRef;
import org.folg.gedcom.model.DateTime;
import org.folg.gedcom.model.EventFact;
import org.folg.gedcom.model.ExtensionContainer;
import org.folg.gedcom.model.Family;
import org.folg.gedcom.model.Gedcom;
import org.folg.gedcom.model.GedcomTag;
import org.folg.gedcom.model.GedcomVersion;
import org.folg.gedcom.model.Generator;
import org.folg.gedcom.model.Header;
import org.folg.gedcom.model.Media;
import org.folg.gedcom.model.Name;
import org.folg.gedcom.model.Note;
import org.folg.gedcom.model.ParentFamilyRef;
import org.folg.gedcom.model.ParentRelationship;
import org.folg.gedcom.model.Person;
import org.folg.gedcom.model.Source;
import org.folg.gedcom.model.SourceCitation;
import org.folg.gedcom.model.SpouseFamilyRef;
import org.folg.gedcom.model.SpouseRef;
import org.folg.gedcom.model.Submitter;
import org.folg.gedcom.parser.ModelParser;
import org.folg.gedcom.visitors.GedcomWriter;

/**
 * Import and export of GEDCOM files (export writes GEDCOM 5.5.1).
 * 
 * <p>
 * Transforms the app-internal DB objects into a GEDCOM model (org.folg.gedcom.model)
 * and writes it out, and vice versa. Depending on the chosen filter, either
 * everything or only the selected persons are exported.
 * </p>
 *
 */
public class GedComManager {

	/**
	 * Key of one exported family: the app ids of the husband and wife slots, with 0 for an empty
	 * slot. Equality is ordered, so (5, 7) and (7, 5) are different keys; resolveFamilyKey looks
	 * up both orders before it chooses one.
	 */
	private static class FamilyKey {
		final int husbId;
		final int wifeId;
		FamilyKey(int husbId, int wifeId) {
			this.husbId = husbId;
			this.wifeId = wifeId;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof FamilyKey fk)) {
				return false;
			}
			return husbId == fk.husbId && wifeId == fk.wifeId;
		}
		@Override
		public int hashCode() {
			// Combines both ids so that swapped pairs usually hash apart: (5, 7) gives 31*5+7 =
			// 162 and (7, 5) gives 31*7+5 = 222. On a collision, equals still decides.
			return 31 * husbId + wifeId;
		}
	}

	/**
	 * Parents and children of one GEDCOM family together with all
	 * relations of the same pair of persons — ONE GEDCOM family
	 * can therefore hold SEVERAL relations (e.g. a civil and a
	 * religious marriage).
	 */
	private static class FamilyData {
		/**
		 * Slot ids as in FamilyKey; a value of 0 means the family gets no HUSB or WIFE line.
		 */
		final int husbId;
		final int wifeId;
		/**
		 * Children in the order App.persons yields them; each becomes a CHIL line and gets a FAMC
		 * reference back to this family.
		 */
		final List<de.soldetia.code.stammbaum.model.Person> children = new ArrayList<de.soldetia.code.stammbaum.model.Person>();
		/** All the app relationships that belong to this family, in the order in which they were discovered. */
		final List<Relation> relations = new ArrayList<Relation>();
		FamilyData(int husbId, int wifeId) {
			this.husbId = husbId;
			this.wifeId = wifeId;
		}
	}

	/**
	 * Exports all persons accepted by the filter to the GEDCOM file
	 * 
	 * @param filename file name
	 * @param filter selects the exported persons and the protected ones
	 * @throws Exception on errors
	 */
	public static void exportFile(String filename, ExportFilter filter) throws Exception {

		// Progress runs 1 here, then 5 to 55 while persons are built, 60 for families and 85
		// before writing.
		ProgressDialog.getInstance().setProgress(1, I18n.t("gedcom.buildStructure"));

		// Header building
		Gedcom gedcom = new Gedcom();
		Header header = new Header();
		Generator gen = new Generator();
		// Identifies the producing program in HEAD: the value is the short id and the name is the
		// readable name.
		gen.setValue("STAMMBAUM");
		gen.setName("Stammbaum");
		header.setGenerator(gen);
		GedcomVersion gv = new GedcomVersion();
		// Declares GEDCOM 5.5.1 in lineage-linked form, the INDI/FAM record structure built below.
		gv.setVersion("5.5.1");
		gv.setForm("LINEAGE-LINKED");
		header.setGedcomVersion(gv);
		CharacterSet cs = new CharacterSet();
		cs.setValue("UTF-8");
		header.setCharacterSet(cs);
		// HEAD.DATE: today's date in GEDCOM format; omitted if it
		// cannot be converted.
		String todayGed = DateUtil.toGedcomDateStr(LocalDate.now().toString());
		if (todayGed != null) {
			DateTime dt = new DateTime();
			dt.setValue(todayGed);
			header.setDateTime(dt);
		}
		// HEAD.FILE: the name of the file is stored in the header.
		header.setFile(new File(filename).getName());
		// SUBM block, referenced from the HEAD via
		// SUBM @SUBM1@.
		Submitter subm = new Submitter();
		// The fixed submitter id must match the submitter reference set on the header; otherwise
		// HEAD would point to a SUBM record that does not exist.
		subm.setId("SUBM1");
		subm.setName("Stammbaum");
		gedcom.addSubmitter(subm);
		header.setSubmitterRef("SUBM1");
		gedcom.setHeader(header);

		// Media grouped by category id, each group sorted by position.
		Map<Integer, List<Medium>> mediaByCat = new HashMap<Integer, List<Medium>>();
		for (Medium m : App.media) {
			// Media belong to categories, not directly to persons. A person reaches them through
			// its MediaMap entries, so all media are bucketed by category id once instead of
			// scanning App.media for each person.
			mediaByCat.computeIfAbsent(m.getCategoryId(), k -> new ArrayList<Medium>()).add(m);
		}
		for (List<Medium> l : mediaByCat.values()) {
			// Sorted by ascending position so FILE lines follow the order the app shows. Equal
			// positions keep their App.media order because List.sort is stable.
			l.sort((m1, m2) -> Integer.compare(m1.getPosition(), m2.getPosition()));
		}

		// Persons are written first; while iterating, the children are collected
		// per parent pair for the families written afterwards.
		Map<Integer, Person> gedPersonMap = new LinkedHashMap<Integer, Person>();
		// Insertion-ordered, so families are numbered F1, F2 and so on in the order their parent
		// pair was first seen: first through children, then through relations of childless
		// couples.
		Map<FamilyKey, FamilyData> familyMap = new LinkedHashMap<FamilyKey, FamilyData>();

		// Math.max keeps the division and the modulo below valid when there are no persons. step
		// is a tenth of the total, so 250 persons give step 25 and about ten progress updates.
		int totalPersons = Math.max(1, App.persons.getSize());
		int step = Math.max(1, totalPersons / 10);
		int idx = 0;
		ProgressDialog.getInstance().setProgress(5, I18n.t("gedcom.preparePersons"));
		for (de.soldetia.code.stammbaum.model.Person person : App.persons) {

			Person gedPerson = new Person();
			gedPerson.setId("I" + person.getId());

			// Persons excluded by the export filter are skipped.
			if (!filter.includes(person)) {
				continue;
			}

			// Protected persons are still written, with only a placeholder name and their sex, so
			// that family links through them stay intact.
			if (!filter.isProtected(person)) {

				// Names: the birth name is the primary NAME, a differing last name is added as married NAME
				Name gedName = new Name();
				// isEmpty is called on these values directly, so the getters must return empty
				// strings rather than null.
				String firstName = person.getFirstName();
				String lastName = person.getLastName();
				String nameOfBirth = person.getNameOfBirth();
				if (!firstName.isEmpty()) {
					gedName.setGiven(firstName);
				}
				// Example: first name Anna, birth name Meier and last name Schulz give NAME Anna
				// /Meier/ plus a second NAME Anna /Schulz/ with TYPE married. On import,
				// populatePersonNames turns the married record back into last name and name of
				// birth.
				if (!nameOfBirth.isEmpty()) {
					gedName.setSurname(nameOfBirth);
					gedName.setValue((firstName.isEmpty() ? "" : firstName + " ") + "/" + nameOfBirth + "/");
					gedPerson.addName(gedName);
					// The comparison ignores case, so a last name that differs from the birth name
					// only in case yields no second NAME record.
					if (!lastName.isEmpty() && !lastName.equalsIgnoreCase(nameOfBirth)) {
						Name marriedGedName = new Name();
						if (!firstName.isEmpty()) {
							marriedGedName.setGiven(firstName);
						}
						marriedGedName.setSurname(lastName);
						marriedGedName.setType("married");
						marriedGedName.setTypeTag("TYPE");
						marriedGedName.setValue((firstName.isEmpty() ? "" : firstName + " ") + "/" + lastName + "/");
						gedPerson.addName(marriedGedName);
					}
				}
				else {
					if (!lastName.isEmpty()) {
						gedName.setSurname(lastName);
					}
					// Without a birth name the slashes are still written (first name only gives
					// Anna //), so the value keeps the given /surname/ shape.
					gedName.setValue((firstName.isEmpty() ? "" : firstName + " ") + "/" + lastName + "/");
					gedPerson.addName(gedName);
				}

				if (!person.getSex().isEmpty()) {
					EventFact sexFact = new EventFact();
					sexFact.setTag("SEX");
					sexFact.setValue(person.getSex());
					gedPerson.addEventFact(sexFact);
				}

				// Birth
				String dobStr = person.getDateOfBirthString();
				// toGedcomDateStr returns null when the app date text cannot be converted. The
				// BIRT fact is then written only if a place exists.
				String dobGed = DateUtil.toGedcomDateStr(dobStr);
				String pob = person.getPlaceOfBirth();
				if (dobGed != null || !pob.isEmpty()) {
					EventFact birt = new EventFact();
					birt.setTag("BIRT");
					if (dobGed != null) {
						birt.setDate(dobGed);
					}
					if (!pob.isEmpty()) {
						birt.setPlace(pob);
					}
					gedPerson.addEventFact(birt);
				}

				// Death ("+" marks a death without known date)
				String dodStr = person.getDateOfDeathString();
				String dodGed = DateUtil.toGedcomDateStr(dodStr);
				String pod = person.getPlaceOfDeath();
				// A death is written when there is a convertible date, a place, or the bare marker
				// +.
				if (dodGed != null || !pod.isEmpty() || dodStr.equals("+")) {
					EventFact deat = new EventFact();
					deat.setTag("DEAT");
					if (dodGed != null) {
						deat.setDate(dodGed);
					}
					else if (dodStr.equals("+") && pod.isEmpty()) {
						deat.setValue("Y");
					}
					if (!pod.isEmpty()) {
						deat.setPlace(pod);
					}
					gedPerson.addEventFact(deat);
				}

				// A GEDCOM NOTE carries plain text, so rich-note formatting is dropped here. On
				// import, addPersonNote can restore formatting only from RTF text.
				String plainNotes = RichNotesCodec.toPlainText(person.getNotes());
				if (!plainNotes.isEmpty()) {
					Note note = new Note();
					note.setValue(plainNotes);
					gedPerson.addNote(note);
				}

				// Addresses as RESI
				for (Address addr : person.getAddresses()) {
					EventFact resi = new EventFact();
					resi.setTag("RESI");
					// The residence category is the import default, so it gets no TYPE. Any other
					// category writes its label as TYPE, which findCategoryIdByLabel maps back on
					// import.
					if (addr.getCategoryId() != App.CAT_ADDRESS_RESIDENCE && addr.getCategory() != null) {
						resi.setType(addr.getCategory().getLabel());
					}
					// Begin and end become one GEDCOM date range. Null means neither could be
					// converted, and no DATE line is written.
					String dateRange = DateUtil.toGedcomDateRangeStr(addr.getDateOfBegin(), addr.getDateOfEnd());
					if (dateRange != null) {
						resi.setDate(dateRange);
					}
					org.folg.gedcom.model.Address gedAddr = new org.folg.gedcom.model.Address();
					if (!addr.getStreet().isEmpty()) {
						gedAddr.setAddressLine1(addr.getStreet());
					}
					if (!addr.getCity().isEmpty()) {
						gedAddr.setCity(addr.getCity());
					}
					if (!addr.getZipCode().isEmpty()) {
						gedAddr.setPostalCode(addr.getZipCode());
					}
					if (!addr.getCountry().isEmpty()) {
						gedAddr.setCountry(addr.getCountry());
					}
					// Address notes travel as the ADDR value; addAddress reads that value back
					// into the address notes.
					if (!addr.getNotes().isEmpty()) {
						gedAddr.setValue(addr.getNotes());
					}
					resi.setAddress(gedAddr);
					gedPerson.addEventFact(resi);
				}

				// Contacts as RESI with EMAIL, PHON or WWW
				for (Contact contact : person.getContacts()) {
					EventFact resi = new EventFact();
					resi.setTag("RESI");
					String contactTagName;
					// Email and phone categories map to their own lines. Every other contact
					// category is treated as a web contact and carries its label as TYPE.
					if (contact.getCategoryId() == App.CAT_CONTACT_EMAIL) {
						resi.setEmail(contact.getContactId());
						resi.setEmailTag("EMAIL");
						contactTagName = "EMAIL";
					}
					else if (contact.getCategoryId() == App.CAT_CONTACT_PHONE) {
						resi.setPhone(contact.getContactId());
						contactTagName = "PHON";
					}
					else {
						if (contact.getCategory() != null) {
							resi.setType(contact.getCategory().getLabel());
						}
						resi.setWww(contact.getContactId());
						resi.setWwwTag("WWW");
						contactTagName = "WWW";
					}
					// GedcomWriter writes no PHON, EMAIL or WWW of a fact, so the contact also
					// goes along as an extra tag below RESI; the parser reads it back into the fact.
					GedcomTag contactTag = new GedcomTag(null, contactTagName, null);
					contactTag.setValue(contact.getContactId());
					// folg.more_tags is the extension slot in which the library keeps tags it has
					// no property for; getMoreTags reads the same key on import.
					resi.putExtension("folg.more_tags", new ArrayList<GedcomTag>(List.of(contactTag)));
					if (!contact.getNotes().isEmpty()) {
						Note cn = new Note();
						cn.setValue(contact.getNotes());
						resi.addNote(cn);
					}
					gedPerson.addEventFact(resi);
				}

				// Jobs as OCCU, education as EDUC
				for (Job job : person.getJobs()) {
					EventFact jobFact = new EventFact();
					// EDUC on export, and GRAD or EDUC on import, both map to the education
					// category. OCCU keeps its category through TYPE, except the work category,
					// which is the import default.
					if (job.getCategoryId() == App.CAT_JOB_EDUCATION) {
						jobFact.setTag("EDUC");
					}
					else {
						jobFact.setTag("OCCU");
						if (job.getCategoryId() != App.CAT_JOB_WORK && job.getCategory() != null) {
							jobFact.setType(job.getCategory().getLabel());
						}
					}
					String dateRange = DateUtil.toGedcomDateRangeStr(job.getDateOfBegin(), job.getDateOfEnd());
					if (dateRange != null) {
						jobFact.setDate(dateRange);
					}
					if (!job.getLocation().isEmpty()) {
						jobFact.setPlace(job.getLocation());
					}
					if (!job.getLabel().isEmpty()) {
						jobFact.setValue(job.getLabel());
					}
					// The organisation is written as the ADDR value; addJob reads the address
					// value back into the organisation.
					if (!job.getOrganisation().isEmpty()) {
						org.folg.gedcom.model.Address orgAddr = new org.folg.gedcom.model.Address();
						orgAddr.setValue(job.getOrganisation());
						jobFact.setAddress(orgAddr);
					}
					if (!job.getNotes().isEmpty()) {
						Note jn = new Note();
						jn.setValue(job.getNotes());
						jobFact.addNote(jn);
					}
					gedPerson.addEventFact(jobFact);
				}

				// Events: built-in categories map to their GEDCOM tags, others to EVEN
				for (Event event : person.getEvents()) {
					EventFact ef = new EventFact();
					// Ids 2 and 3 are written as FCOM and CONF, and importFile maps FCOM and CONF
					// back to 2 and 3. findBilingualCategoryId uses the same ids for those labels.
					switch (event.getCategoryId()) {
					case App.CAT_EVENT_CHRISTENING:
						ef.setTag("BAPM");
						break;
					case 2:
						ef.setTag("FCOM");
						break;
					case 3:
						ef.setTag("CONF");
						break;
					case App.CAT_EVENT_FUNERAL:
						ef.setTag("BURI");
						break;
					case App.CAT_EVENT_NATIONALITY:
						ef.setTag("NATI");
						break;
					case App.CAT_EVENT_EMIGRATION:
						ef.setTag("EMIG");
						break;
					case App.CAT_EVENT_IMMIGRATION:
						ef.setTag("IMMI");
						break;
					case App.CAT_EVENT_ADOPTION:
						ef.setTag("ADOP");
						break;
					// Any other event category is written as EVEN with its label as TYPE. On
					// import, an EVEN whose TYPE matches an event category label becomes that
					// event again.
					default:
						ef.setTag("EVEN");
						if (event.getCategory() != null) {
							ef.setType(event.getCategory().getLabel());
						}
						break;
					}
					String evDate = DateUtil.toGedcomDateStr(event.getDate());
					if (evDate != null) {
						ef.setDate(evDate);
					}
					if (!event.getLocation().isEmpty()) {
						ef.setPlace(event.getLocation());
					}
					if (!event.getLabel().isEmpty()) {
						ef.setValue(event.getLabel());
					}
					if (!event.getNotes().isEmpty()) {
						Note en = new Note();
						en.setValue(event.getNotes());
						ef.addNote(en);
					}
					gedPerson.addEventFact(ef);
				}

				// Media in the order of the person's media categories
				List<MediaMap> mms = new ArrayList<MediaMap>(person.getMediaMaps());
				mms.sort((a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
				// Shared across all media categories of the person, so only the first Profile
				// medium gets PRIM Y. isPrimaryMedia uses that flag on import to pick the profile
				// picture.
				boolean primaryAssigned = false;
				for (MediaMap mm : mms) {
					List<Medium> catMedia = mediaByCat.get(mm.getCategoryId());
					if (catMedia == null) {
						continue;
					}
					// Custom categories (ids above 1000000000) are exported as TITL
					Category mediaCat = mm.getCategory();
					// Only categories with ids above ID_OFFSET and a non-empty label get a TITL.
					// importFile creates one custom category per distinct title, so this grouping
					// survives a round trip.
					String catTitle = (mediaCat != null && mediaCat.getId() > MediaCategoryTableModel.ID_OFFSET && !mediaCat.getLabel().isEmpty())
							? mediaCat.getLabel() : null;
					for (Medium m : catMedia) {
						Media gedMedium = new Media();
						String exportPath = resolveExportMediaPath(m);
						gedMedium.setFile(exportPath);
						gedMedium.setFileTag("FILE");
						List<GedcomTag> fileSubTags = new ArrayList<GedcomTag>();
						// The format is taken from the text after the last dot; a path without a
						// dot, or one ending in a dot, gets no FORM. Example: photo.JPEG gives
						// JPEG, which is normalised to jpg.
						int dotIdx = exportPath.lastIndexOf('.');
						if (dotIdx >= 0 && dotIdx < exportPath.length() - 1) {
							String ext = normalizeGedcomMediaFormat(exportPath.substring(dotIdx + 1));
							if (!ext.isEmpty()) {
								GedcomTag formTag = new GedcomTag(null, "FORM", null);
								formTag.setValue(ext);
								formTag.setParentTagName("FILE");
								// The TYPE under FORM separates pictures from everything else;
								// only MediaType.Image counts as photo.
								String mediaKind = (m.getType() == MediaType.Image) ? "photo" : "document";
								GedcomTag typeTag = new GedcomTag(null, "TYPE", null);
								typeTag.setValue(mediaKind);
								formTag.addChild(typeTag);
								fileSubTags.add(formTag);
							}
						}
						if (catTitle != null) {
							GedcomTag titlTag = new GedcomTag(null, "TITL", null);
							titlTag.setValue(catTitle);
							titlTag.setParentTagName("FILE");
							fileSubTags.add(titlTag);
						}
						if (!fileSubTags.isEmpty()) {
							gedMedium.putExtension("folg.more_tags", fileSubTags);
						}
						// PRIM is set only on a medium whose content is Profile, and only once per
						// person.
						if (!primaryAssigned && m.getContent() == MediaContent.Profile) {
							gedMedium.setPrimary("Y");
							primaryAssigned = true;
						}
						if (!m.getNotes().isEmpty()) {
							Note mn = new Note();
							mn.setValue(m.getNotes());
							gedMedium.addNote(mn);
						}
						gedPerson.addMedia(gedMedium);
					}
				}

			}
			else {

				// Protected persons: placeholder name and sex only.
				Name livingName = new Name();
				livingName.setGiven(I18n.t("gedcom.livingName"));
				livingName.setValue(I18n.t("gedcom.livingName") + " //");
				gedPerson.addName(livingName);
				if (!person.getSex().isEmpty()) {
					EventFact livingSex = new EventFact();
					livingSex.setTag("SEX");
					livingSex.setValue(person.getSex());
					gedPerson.addEventFact(livingSex);
				}

			}

			// Only included persons reach this point, so gedPersonMap later answers null for ids
			// the filter dropped.
			gedPersonMap.put(person.getId(), gedPerson);
			gedcom.addPerson(gedPerson);

			// Collect children for Family (only if parents are present)
			int fatherId = filter.includes(person.getFatherId()) ? person.getFatherId() : 0;
			int motherId = filter.includes(person.getMotherId()) ? person.getMotherId() : 0;
			// A parent id must also resolve in App.persons. Example: father 12 included and found,
			// with mother 0, gives family key (12, 0) and a family with a HUSB line only. Siblings
			// with the same parents share one key and therefore one family.
			if (
				(fatherId > 0 && App.persons.getById(fatherId) != null)
				|| (motherId > 0 && App.persons.getById(motherId) != null)
			) {
				int validFatherId = (fatherId > 0 && App.persons.getById(fatherId) != null) ? fatherId : 0;
				int validMotherId = (motherId > 0 && App.persons.getById(motherId) != null) ? motherId : 0;
				FamilyKey fk = new FamilyKey(validFatherId, validMotherId);
				FamilyData fd = familyMap.computeIfAbsent(fk, k -> new FamilyData(validFatherId, validMotherId));
				fd.children.add(person);
			}

			// idx counts only exported persons. With 200 persons, idx 100 reports 5 + 50*100/200 =
			// 30 percent.
			if (idx % step == 0) {
				int progress = 5 + 50 * idx / totalPersons;
				ProgressDialog.getInstance().setProgress(progress);
			}
			idx++;

		}

		// Relations are attached to the family of their person pair (in either
		// order); each relation is visited once. Relations with an excluded or
		// protected person are skipped.
		ProgressDialog.getInstance().setProgress(60, I18n.t("gedcom.prepareFamilies"));
		// A relation appears in the lists of both partners, so this set makes each relation attach
		// only once.
		Set<Relation> visitedRelations = new HashSet<>();
		for (de.soldetia.code.stammbaum.model.Person person : App.persons) {
			for (Relation r : App.relations.get(person)) {
				if (!visitedRelations.add(r)) {
					continue;
				}
				de.soldetia.code.stammbaum.model.Person p1 = r.getPerson1();
				de.soldetia.code.stammbaum.model.Person p2 = r.getPerson2();
				// Relations are written only when both partners are exported and neither is
				// protected.
				if (!filter.includes(p1) || !filter.includes(p2) || filter.isProtected(p1) || filter.isProtected(p2)
						|| p1 == null || p2 == null) {
					continue;
				}
				// Reuses a family already created for the pair, in either slot order, so a
				// marriage joins the family that holds the couple's children. Childless couples
				// get a new family in the next step.
				FamilyKey fk = resolveFamilyKey(p1, p2, familyMap);
				FamilyData fd = familyMap.computeIfAbsent(fk, k -> new FamilyData(fk.husbId, fk.wifeId));
				fd.relations.add(r);
			}
		}

		// Family ids are F plus a running counter in familyMap order, starting at F1.
		int famCounter = 0;
		for (FamilyData fd : familyMap.values()) {
			famCounter++;
			String famId = "F" + famCounter;
			Family gedFamily = new Family();
			gedFamily.setId(famId);
			if (fd.husbId > 0) {
				SpouseRef hr = new SpouseRef();
				hr.setRef("I" + fd.husbId);
				gedFamily.addHusband(hr);
				// FAMS is added only when the spouse has an INDI record built in this export.
				Person gedHusb = gedPersonMap.get(fd.husbId);
				if (gedHusb != null) {
					SpouseFamilyRef sfr = new SpouseFamilyRef();
					sfr.setRef(famId);
					gedHusb.addSpouseFamilyRef(sfr);
				}
			}
			if (fd.wifeId > 0) {
				SpouseRef wr = new SpouseRef();
				wr.setRef("I" + fd.wifeId);
				gedFamily.addWife(wr);
				Person gedWife = gedPersonMap.get(fd.wifeId);
				if (gedWife != null) {
					SpouseFamilyRef sfr = new SpouseFamilyRef();
					sfr.setRef(famId);
					gedWife.addSpouseFamilyRef(sfr);
				}
			}
			for (de.soldetia.code.stammbaum.model.Person child : fd.children) {
				ChildRef cr = new ChildRef();
				cr.setRef("I" + child.getId());
				gedFamily.addChild(cr);
				Person gedChild = gedPersonMap.get(child.getId());
				if (gedChild != null) {
					ParentFamilyRef pfr = new ParentFamilyRef();
					pfr.setRef(famId);
					gedChild.addParentFamilyRef(pfr);
				}
			}
			// Both flags are needed before any tag is chosen, because a civil marriage is tagged
			// differently when a religious one exists for the same family.
			boolean hasCivilMarriage = false;
			boolean hasRelMarriage = false;
			for (Relation r : fd.relations) {
				if (r.getCategoryId() == App.CAT_RELATION_MARRIAGE_ID) {
					hasCivilMarriage = true;
				}
				else if (r.getCategoryId() == App.CAT_RELATION_REL_MARRIAGE_ID) {
					hasRelMarriage = true;
				}
			}
			// With both marriages the civil one is written as MARL and the religious one as MARR
			boolean hasBothMarriages = hasCivilMarriage && hasRelMarriage;
			for (Relation r : fd.relations) {
				// Each relation becomes its own family event
				EventFact ef = new EventFact();
				// Civil marriage alone gives MARR. A religious marriage alone gives MARR with the
				// religious label as TYPE, which resolveMarriageCategoryId recognises on import.
				// With both, importFile reads the MARL back as civil and the MARR as religious.
				if (r.getCategoryId() == App.CAT_RELATION_MARRIAGE_ID) {
					ef.setTag(hasBothMarriages ? "MARL" : "MARR");
				}
				else if (r.getCategoryId() == App.CAT_RELATION_REL_MARRIAGE_ID) {
					ef.setTag("MARR");
					if (!hasBothMarriages) {
						ef.setType(I18n.t("category.relation.religiousMarriage"));
					}
				}
				else {
					ef.setTag("EVEN");
					if (r.getCategory() != null) {
						ef.setType(r.getCategory().getLabel());
					}
				}

				String beginDate = DateUtil.toGedcomDateStr(r.getDateOfBegin());
				if (beginDate != null) {
					ef.setDate(beginDate);
				}
				if (!r.getPlaceOfBegin().isEmpty()) {
					ef.setPlace(r.getPlaceOfBegin());
				}
				if (!r.getNotes().isEmpty()) {
					Note rn = new Note();
					rn.setValue(r.getNotes());
					ef.addNote(rn);
				}
				gedFamily.addEventFact(ef);
				// An end date or an end place adds a DIV fact right after the relation's own
				// event. On import, the first DIV of a family ends its first relation.
				if (!r.getDateOfEnd().isEmpty() || !r.getPlaceOfEnd().isEmpty()) {
					EventFact divEf = new EventFact();
					divEf.setTag("DIV");
					String endDate = DateUtil.toGedcomDateStr(r.getDateOfEnd());
					if (endDate != null) {
						divEf.setDate(endDate);
					}
					if (!r.getPlaceOfEnd().isEmpty()) {
						divEf.setPlace(r.getPlaceOfEnd());
					}
					gedFamily.addEventFact(divEf);
				}
			}
			gedcom.addFamily(gedFamily);
		}

		// Write the GEDCOM file to disk
		ProgressDialog.getInstance().setProgress(85, I18n.t("gedcom.writeFile"));
		GedcomWriter writer = new GedcomWriter();
		// Nothing is written to disk before this call; the whole model is built in memory first.
		writer.write(gedcom, new File(filename));

	}

	/**
	 * Picks the FILE path for export: empty for a missing path, the stored path if that file
	 * exists, else the actual path if it exists, else the stored path unchanged. An empty result
	 * gives FILE with no FORM, because it has no dot.
	 */
	private static String resolveExportMediaPath(Medium m) {
		String path = m.getPath();
		if (path == null || path.isEmpty()) {
			return "";
		}
		if (new File(path).exists()) {
			return path;
		}
		String actual = m.getActualPath();
		if (actual != null && !actual.isEmpty() && new File(actual).exists()) {
			return actual;
		}
		// Fallback: keep the original value.
		return path;
	}

	/**
	 * Trims and lowercases the extension and maps three alternates to one spelling each: " JPEG "
	 * becomes jpg and TIF becomes tiff. Anything else passes through lowercased.
	 */
	private static String normalizeGedcomMediaFormat(String rawExt) {
		if (rawExt == null) {
			return "";
		}
		String ext = rawExt.trim().toLowerCase(Locale.ROOT);
		return switch (ext) {
			case "jpeg" -> "jpg";
			case "htm" -> "html";
			case "tif" -> "tiff";
			default -> ext;
		};
	}

	/**
	 * Chooses the slot order of a couple for FamilyKey. An existing family of the pair, in either
	 * order, always wins, so relations join families already built from children.
	 */
	private static FamilyKey resolveFamilyKey(de.soldetia.code.stammbaum.model.Person p1, de.soldetia.code.stammbaum.model.Person p2, Map<FamilyKey, FamilyData> existingFamilies) {

		FamilyKey direct = new FamilyKey(p1.getId(), p2.getId());
		if (existingFamilies.containsKey(direct)) {
			return direct;
		}
		FamilyKey reverse = new FamilyKey(p2.getId(), p1.getId());
		if (existingFamilies.containsKey(reverse)) {
			return reverse;
		}

		// Cases: M then F keeps the order, and F then M swaps it. A woman first with any other
		// partner is swapped into the wife slot, and a man second is swapped into the husband
		// slot. Otherwise, for example two persons without sex, the relation's order stays.
		if ("M".equals(p1.getSex()) && "F".equals(p2.getSex())) {
			return direct;
		}
		if ("F".equals(p1.getSex()) && "M".equals(p2.getSex())) {
			return reverse;
		}
		if ("F".equals(p1.getSex())) {
			return reverse;
		}
		if ("M".equals(p2.getSex())) {
			return reverse;
		}

		// Fallback: keep the relation's order
		return direct;

	}

	/**
	 * Finds the category id for a GEDCOM TYPE text. Null or empty gives defaultId; otherwise a
	 * case-insensitive match on a category label wins, then a built-in label in any language, else
	 * defaultId. Callers pass -1 as default when they must tell a miss from a hit.
	 */
	private static int findCategoryIdByLabel(Categories categories, String label, int defaultId) {
		if (label == null || label.isEmpty()) {
			return defaultId;
		}
		// Exact label match first, then the language-independent mapping
		// of the built-in categories.
		for (Category c : categories) {
			if (c.getLabel().equalsIgnoreCase(label)) {
				return c.getId();
			}
		}
		int bilingualId = findBilingualCategoryId(categories, label);
		return bilingualId != -1 ? bilingualId : defaultId;
	}

	/**
	 * Maps a label to the fixed id of a built-in category if it matches
	 * that category's label in any language; -1 otherwise.
	 */
	private static int findBilingualCategoryId(Categories categories, String label) {
		// The collection is compared by identity with the App instances, so only those exact
		// objects get the built-in mapping; any other Categories object gives -1.
		if (categories == App.contactCategories) {
			if (I18n.matchesAllLanguages("category.contact.phone", label)) {
				return App.CAT_CONTACT_PHONE;
			}
			if (I18n.matchesAllLanguages("category.contact.email", label)) {
				return App.CAT_CONTACT_EMAIL;
			}
		}
		else if (categories == App.addressCategories) {
			if (I18n.matchesAllLanguages("category.address.residence", label)) {
				return App.CAT_ADDRESS_RESIDENCE;
			}
			if (I18n.matchesAllLanguages("category.address.leisure", label)) {
				// The literal id 2 here matches the literal ids returned for the hobby job and
				// communion event below; only some built-in ids have named constants.
				return 2;
			}
		}
		else if (categories == App.jobCategories) {
			if (I18n.matchesAllLanguages("category.job.education", label)) {
				return App.CAT_JOB_EDUCATION;
			}
			if (I18n.matchesAllLanguages("category.job.work", label)) {
				return App.CAT_JOB_WORK;
			}
			if (I18n.matchesAllLanguages("category.job.hobby", label)) {
				return 2;
			}
		}
		else if (categories == App.eventCategories) {
			if (I18n.matchesAllLanguages("category.event.christening", label)) {
				return App.CAT_EVENT_CHRISTENING;
			}
			if (I18n.matchesAllLanguages("category.event.communion", label)) {
				return 2;
			}
			if (I18n.matchesAllLanguages("category.event.confirmation", label)) {
				return 3;
			}
			if (I18n.matchesAllLanguages("category.event.funeral", label)) {
				return App.CAT_EVENT_FUNERAL;
			}
			if (I18n.matchesAllLanguages("category.event.nationality", label)) {
				return App.CAT_EVENT_NATIONALITY;
			}
			if (I18n.matchesAllLanguages("category.event.emigration", label)) {
				return App.CAT_EVENT_EMIGRATION;
			}
			if (I18n.matchesAllLanguages("category.event.immigration", label)) {
				return App.CAT_EVENT_IMMIGRATION;
			}
			if (I18n.matchesAllLanguages("category.event.adoption", label)) {
				return App.CAT_EVENT_ADOPTION;
			}
		}
		else if (categories == App.relationCategories) {
			if (I18n.matchesAllLanguages("category.relation.marriage", label)) {
				return App.CAT_RELATION_MARRIAGE_ID;
			}
			if (I18n.matchesAllLanguages("category.relation.partnership", label)) {
				return App.CAT_RELATION_PARTNER_ID;
			}
			if (I18n.matchesAllLanguages("category.relation.friendship", label)) {
				return App.CAT_RELATION_FRIENDSHIP_ID;
			}
			if (I18n.matchesAllLanguages("category.relation.religiousMarriage", label)) {
				return App.CAT_RELATION_REL_MARRIAGE_ID;
			}
		}
		return -1;
	}

	/**
	 * Imports a GEDCOM file into the DB. Media paths are resolved relative
	 * to the GEDCOM file where possible.
	 * 
	 * @param filename file name
	 * @throws Exception on errors
	 */
	public static void importFile(String filename) throws Exception {

		// Progress runs 1 while reading, 2 to 34 for persons, 34 for families and 45 to 93 while
		// persons are inserted.
		ProgressDialog.getInstance().setProgress(1, I18n.t("gedcom.readFile"));
		File file = new File(filename);
		Gedcom gedcom = parseGedcomFile(file);
		
		// New ids continue after the existing ones
		int personOffset = App.persons.getLastId();
		int mediumOffset = App.media.getLastId();
		int mediaMapOffset = App.mediaMaps.getLastId();
		int mediaCategoryOffset = App.mediaCategories.getLastId();
		// Imported custom media categories get ids above 1000000000.
		if (mediaCategoryOffset < MediaCategoryTableModel.ID_OFFSET) {
			mediaCategoryOffset = MediaCategoryTableModel.ID_OFFSET;
		}
		int contactOffset = App.contacts.getLastId();
		int addressOffset = App.addresses.getLastId();
		int eventOffset = App.events.getLastId();
		int jobOffset = App.jobs.getLastId();
		int relationOffset = App.relations.getLastId();
		// Maps the GEDCOM xref of each INDI to its new app person. Insertion order is the file
		// order, which is also the order in which persons are inserted at the end.
		Map<String, de.soldetia.code.stammbaum.model.Person> idMap = new LinkedHashMap<String, de.soldetia.code.stammbaum.model.Person>();

		// Back up the local database file before the import changes it.
		DbManager.backupLocalFileIfApplicable();

		// The whole import runs in one transaction: commit at the end,
		// rollback on any error.
		Connection conn = DbManager.getConnection();
		// Remembered so that the finally block can restore the caller's auto-commit mode.
		boolean prevAutoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		// Throwable is caught below, so errors as well as exceptions roll the whole import back.
		try {

		// First create the persons with their names
		ProgressDialog.getInstance().setProgress(2, I18n.t("gedcom.processPersons"));
		// This first pass only builds persons in memory, so later passes can resolve any xref,
		// including references to persons further down the file.
		List<Person> persons = gedcom.getPeople();
		int size = persons.size();
		for (Person gedPerson : persons) {

			// App persons get fresh ids; GEDCOM ids are mapped via idMap.
			personOffset++;
			de.soldetia.code.stammbaum.model.Person person = new de.soldetia.code.stammbaum.model.Person();
			person.setId(personOffset);
			populatePersonNames(person, gedPerson);
			// A repeated xref replaces the earlier entry, so only the last person with that id is
			// inserted later.
			idMap.put(gedPerson.getId(), person);
		}

		// Then import the person details: notes, addresses, contacts, events, jobs, media
		int i = 0;
		for (Person gedPerson : persons) {

			de.soldetia.code.stammbaum.model.Person person = idMap.get(gedPerson.getId());
			if (person == null) {
				continue;
			}

			// Titles already added to the person
			Set<String> seenTitles = new HashSet<String>();

			// Name-level supplements (PREFIX as title, SUFFIX, NICK,
			// AKA, notes, sources of each NAME block).
			for (Name gn : gedPerson.getNames()) {
				// Name parts that populatePersonNames does not keep become labelled notes, for
				// every NAME record of the person.
				if (gn.getPrefix() != null && !gn.getPrefix().isEmpty()) {
					addPersonTitleNote(person, gn.getPrefix(), seenTitles);
				}
				if (gn.getSuffix() != null && !gn.getSuffix().isEmpty()) {
					addPersonNote(person, I18n.t("gedcom.note.nameSuffix"), gn.getSuffix());
				}
				if (gn.getNickname() != null && !gn.getNickname().isEmpty()) {
					addPersonNote(person, I18n.t("gedcom.note.nickname"), gn.getNickname());
				}
				if (gn.getAka() != null && !gn.getAka().isEmpty()) {
					addPersonNote(person, I18n.t("gedcom.note.aka"), gn.getAka());
				}
				for (Note nn : gn.getNotes()) {
					addPersonNote(person, nn.getValue());
				}
				for (SourceCitation sc : gn.getSourceCitations()) {
					addPersonNote(person, I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
				}
			}

			// Person-level notes and source citations
			for (Note note : gedPerson.getNotes()) {
				addPersonNote(person, note.getValue());
			}
			for (SourceCitation sc : gedPerson.getSourceCitations()) {
				addPersonNote(person, I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
			}

			// Person-level address
			if (gedPerson.getAddress() != null) {
				// A person-level ADDR has no fact, so the residence address it creates gets no
				// dates.
				addressOffset = addAddress(App.CAT_ADDRESS_RESIDENCE, addressOffset, person, gedPerson.getAddress(), null, gedcom);
			}

			// Person-level email, phone, fax and web become contacts
			if (gedPerson.getEmail() != null && !gedPerson.getEmail().isEmpty()) {
				contactOffset = addContact(App.CAT_CONTACT_EMAIL, contactOffset, person, gedPerson.getEmail(), null);
			}
			if (gedPerson.getPhone() != null && !gedPerson.getPhone().isEmpty()) {
				contactOffset = addContact(App.CAT_CONTACT_PHONE, contactOffset, person, gedPerson.getPhone(), null);
			}
			if (gedPerson.getFax() != null && !gedPerson.getFax().isEmpty()) {
				// A fax is stored as a phone contact, with the translated fax prefix in front of
				// the number.
				contactOffset = addContact(App.CAT_CONTACT_PHONE, contactOffset, person, I18n.t("gedcom.note.faxPrefix") + gedPerson.getFax(), null);
			}
			if (gedPerson.getWww() != null && !gedPerson.getWww().isEmpty()) {
				// Category id 3 is the web contact default here, the same value passed for WWW
				// facts below when their TYPE matches no label.
				contactOffset = addContact(3, contactOffset, person, gedPerson.getWww(), null);
			}

			// Person events and facts
			for (EventFact gedEventFact : gedPerson.getEventsFacts()) {
				String rawDate = gedEventFact.getDate();
				// getGedcomDateStr returns null for a date it cannot convert. rawDate is kept so
				// that such text can still reach the notes.
				String date = DateUtil.getGedcomDateStr(rawDate);
				switch (gedEventFact.getTag()) {
				case "SEX":
					person.setSex(gedEventFact.getValue());
					for (Note note : gedEventFact.getNotes()) addPersonNote(person, note.getValue());
					break;
				// Christening and baptism
				case "CHR", "CHRA", "BAPM":
					eventOffset = addEvent(App.CAT_EVENT_CHRISTENING, eventOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				// Residence: an ADDR block or a bare place becomes an address;
				// contact fields of the fact become contacts.
				case "RESI":
					// An ADDR block wins. Without one, a bare PLAC becomes an address with the
					// place as city, but only if the fact has no contact line. So RESI with only
					// PLAC gives an address, while RESI with PLAC and EMAIL gives just the
					// contact.
					org.folg.gedcom.model.Address gedAddress = gedEventFact.getAddress();
					if (gedAddress != null) {
						addressOffset = addAddress(findCategoryIdByLabel(App.addressCategories, gedEventFact.getType(), App.CAT_ADDRESS_RESIDENCE), addressOffset, person, gedAddress, gedEventFact, gedcom);
					} else if (gedEventFact.getPlace() != null && !gedEventFact.getPlace().isEmpty()
					 		&& gedEventFact.getEmail() == null && gedEventFact.getPhone() == null
							&& gedEventFact.getFax() == null && gedEventFact.getWww() == null) {
						org.folg.gedcom.model.Address placeAddr = new org.folg.gedcom.model.Address();
						placeAddr.setCity(gedEventFact.getPlace());
						addressOffset = addAddress(findCategoryIdByLabel(App.addressCategories, gedEventFact.getType(), App.CAT_ADDRESS_RESIDENCE), addressOffset, person, placeAddr, gedEventFact, gedcom);
					}
					// Each contact line on the RESI becomes its own contact, alongside any
					// address. This is how the extra tags written by exportFile come back.
					String gedEmail = gedEventFact.getEmail();
					if (gedEmail != null) contactOffset = addContact(App.CAT_CONTACT_EMAIL, contactOffset, person, gedEmail, gedEventFact);
					String gedPhone = gedEventFact.getPhone();
					if (gedPhone != null) contactOffset = addContact(App.CAT_CONTACT_PHONE, contactOffset, person, gedPhone, gedEventFact);
					String gedFax = gedEventFact.getFax();
					if (gedFax != null) contactOffset = addContact(App.CAT_CONTACT_PHONE, contactOffset, person, I18n.t("gedcom.note.faxPrefix") + gedFax, gedEventFact);
					String gedWww = gedEventFact.getWww();
					if (gedWww != null) {
						int webCatId = findCategoryIdByLabel(App.contactCategories, gedEventFact.getType(), 3);
						contactOffset = addContact(webCatId, contactOffset, person, gedWww, gedEventFact);
					}
					break;
				case "OCCU":
					// TYPE picks the job category, which defaults to work when TYPE matches no
					// label.
					int jobCatId = findCategoryIdByLabel(App.jobCategories, gedEventFact.getType(), App.CAT_JOB_WORK);
					jobOffset = addJob(jobCatId, jobOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				// Graduation and education become education jobs
				case "GRAD", "EDUC":
					jobOffset = addJob(App.CAT_JOB_EDUCATION, jobOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				case "ADOP":
					eventOffset = addEvent(App.CAT_EVENT_ADOPTION, eventOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				// Birth is stored on the person, not as an event. A date text that cannot be
				// converted, and the cause, go to the notes under the birth label.
				case "BIRT":
					person.setDateOfBirth(date);
					person.setPlaceOfBirth(gedEventFact.getPlace());
					if (date == null && rawDate != null && !rawDate.isBlank()) addPersonNote(person, I18n.t("gedcom.note.birthNote"), rawDate.trim());
					addPersonNote(person, I18n.t("gedcom.note.birthNote"), gedEventFact.getCause());
					for (Note note : gedEventFact.getNotes()) addPersonNote(person, note.getValue());
					for (SourceCitation sc : gedEventFact.getSourceCitations()) addPersonNote(person, I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
					appendAssociations(gedEventFact, null, idMap, (k, v) -> addPersonNote(person, k, v));
					break;
				case "BURI":
					eventOffset = addEvent(App.CAT_EVENT_FUNERAL, eventOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				case "CONF":
					eventOffset = addEvent(3, eventOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				case "CREM":
					eventOffset = addEvent(App.CAT_EVENT_FUNERAL, eventOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				case "DEAT":
					// "+" marks a death without known date
					boolean hadUnparsedDeathDate = (date == null && rawDate != null && !rawDate.isBlank());
					if (date == null) date = "+";
					person.setDateOfDeath(date);
					person.setPlaceOfDeath(gedEventFact.getPlace());
					if (hadUnparsedDeathDate) addPersonNote(person, rawDate.trim());
					addPersonNote(person, I18n.t("gedcom.note.causeOfDeath"), gedEventFact.getCause());
					for (Note note : gedEventFact.getNotes()) addPersonNote(person, note.getValue());
					for (SourceCitation sc : gedEventFact.getSourceCitations()) addPersonNote(person, I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
					appendAssociations(gedEventFact, null, idMap, (k, v) -> addPersonNote(person, k, v));
					break;
				case "EMIG":
					eventOffset = addEvent(App.CAT_EVENT_EMIGRATION, eventOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				case "IMMI":
					eventOffset = addEvent(App.CAT_EVENT_IMMIGRATION, eventOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				case "NATU", "NATI":
					eventOffset = addEvent(App.CAT_EVENT_NATIONALITY, eventOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				case "FCOM":
					eventOffset = addEvent(2, eventOffset, person, date, gedEventFact, gedcom, idMap);
					break;
				// Titles become title notes
				case "NPFX", "TITL":
					// NPFX and TITL facts feed the same per-person title set as NAME prefixes.
					addPersonTitleNote(person, gedEventFact.getValue(), seenTitles);
					for (Note note : gedEventFact.getNotes()) addPersonNote(person, note.getValue());
					for (SourceCitation sc : gedEventFact.getSourceCitations()) addPersonNote(person, I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
					break;
				// Phone/email/fax/web as their own facts: the value, or else the
				// fact's contact field, becomes a contact.
				case "PHON": {
					// The fact's value takes precedence; the fact's phone property is used only
					// when the value is null. The three cases below work the same way.
					String directPhone = (gedEventFact.getValue() != null) ? gedEventFact.getValue() : gedEventFact.getPhone();
					if (directPhone != null && !directPhone.isEmpty()) {
						contactOffset = addContact(App.CAT_CONTACT_PHONE, contactOffset, person, directPhone, gedEventFact);
					}
					break;
				}
				case "EMAIL": {
					String directEmail = (gedEventFact.getValue() != null) ? gedEventFact.getValue() : gedEventFact.getEmail();
					if (directEmail != null && !directEmail.isEmpty()) {
						contactOffset = addContact(App.CAT_CONTACT_EMAIL, contactOffset, person, directEmail, gedEventFact);
					}
					break;
				}
				case "FAX": {
					String directFax = (gedEventFact.getValue() != null) ? gedEventFact.getValue() : gedEventFact.getFax();
					if (directFax != null && !directFax.isEmpty()) {
						contactOffset = addContact(App.CAT_CONTACT_PHONE, contactOffset, person, I18n.t("gedcom.note.faxPrefix") + directFax, gedEventFact);
					}
					break;
				}
				case "WWW": {
					String directWww = (gedEventFact.getValue() != null) ? gedEventFact.getValue() : gedEventFact.getWww();
					if (directWww != null && !directWww.isEmpty()) {
						int webCatId = findCategoryIdByLabel(App.contactCategories, gedEventFact.getType(), 3);
						contactOffset = addContact(webCatId, contactOffset, person, directWww, gedEventFact);
					}
					break;
				}
				// Generic events: a TYPE matching an event category becomes an event,
				// otherwise the fact goes to the person notes.
				case "EVEN", "FACT":
					// -1 as the default separates a miss from a hit. Only a TYPE matching an event
					// category creates an event; otherwise the fact's text goes to the notes.
					int evCatId = findCategoryIdByLabel(App.eventCategories, gedEventFact.getType(), -1);
					if (evCatId > 0) {
						eventOffset = addEvent(evCatId, eventOffset, person, date, gedEventFact, gedcom, idMap);
					} else {
						appendEventFactToPersonNotes(person, gedEventFact, date, gedcom, idMap);
					}
					break;
				default:
					// Tags without an app counterpart, such as RELI or CENS, become a labelled
					// note line through translatePersonTag.
					appendEventFactToPersonNotes(person, gedEventFact, date, gedcom, idMap);
					break;
				}
			}

			// Person-level associations and multimedia
			appendAssociations(gedPerson, gedPerson.getAssociations(), idMap, (k, v) -> addPersonNote(person, k, v));

			// Media with a title get a custom media category per title
			Map<String, Integer> customMediaCatMap = new LinkedHashMap<String, Integer>();
			// catMediaPosMap counts positions per category from 1. seenPersonMediaPaths skips a
			// file reached twice, for example from the person and from a citation. mediaMapPos
			// orders the person's custom categories.
			Map<Integer, Integer> catMediaPosMap = new HashMap<Integer, Integer>();
			Set<String> seenPersonMediaPaths = new HashSet<String>();
			int mediaMapPos = 1;
			boolean profileMarked = false;
			for (Media gedMedium : collectPersonMedia(gedPerson, gedcom)) {
				if (gedMedium.getFile() == null || gedMedium.getFile().isEmpty()) {
					continue;
				}
				// Paths are resolved against the GEDCOM file before the duplicate check. Two
				// spellings of one file can therefore collapse when both resolve to the same
				// absolute path.
				String resolvedPath = resolveImportedMediaPath(gedMedium.getFile(), file);
				if (resolvedPath.isEmpty() || !seenPersonMediaPaths.add(resolvedPath)) {
					continue;
				}

				// The person's own media category uses the person's id as its category id; export
				// finds media through MediaMap category ids in the same way.
				int targetCatId = person.getId();
				String title = extractMediaTitle(gedMedium);
				// A title equal to the personal category label in any language keeps the medium in
				// the person's own category.
				if (title != null && !title.isEmpty()
						&& !I18n.matchesAllLanguages("category.media.personal", title)) {
					Integer existingCatId = customMediaCatMap.get(title);
					if (existingCatId == null) {
						// A new title creates its category and its MediaMap link once; later media
						// with the same title reuse the id stored in customMediaCatMap.
						mediaCategoryOffset++;
						existingCatId = mediaCategoryOffset;
						customMediaCatMap.put(title, existingCatId);
						Category cat = new Category(existingCatId, 0, title);
						MediaMap mm = new MediaMap();
						mediaMapOffset++;
						mm.setId(mediaMapOffset);
						mm.setCategoryId(existingCatId);
						mm.setPersonId(person.getId());
						mm.setPosition(mediaMapPos++);
						DbManager.insertMediaMap(mm);
						DbManager.insertMediaCategory(cat);
					}
					targetCatId = existingCatId;
				}

				// Example: the first medium of a category gets position 1 and the next one 2.
				int pos = catMediaPosMap.getOrDefault(targetCatId, 0) + 1;
				catMediaPosMap.put(targetCatId, pos);

				Medium medium = new Medium();
				mediumOffset++;
				medium.setId(mediumOffset);
				medium.setCategoryId(targetCatId);
				medium.setPath(resolvedPath);
				medium.setPosition(pos);
				// collectPersonMedia puts primary media first, so the first primary medium becomes
				// the profile picture and any later ones stay plain.
				if (!profileMarked && isPrimaryMedia(gedMedium)) {
					medium.setContent(MediaContent.Profile);
					profileMarked = true;
				}
				for (Note note : gedMedium.getNotes()) {
					medium.addNotes(cleanNotePlainText(note.getValue()));
				}
				DbManager.insertMedium(medium);
			}

			// Updates about ten times; with 300 persons it reports at every 30th person.
			if (i % Math.max(1, size / 10) == 0) {
				int progress = 2 + 32 * i / Math.max(1, size);
				ProgressDialog.getInstance().setProgress(progress);
			}
			i++;
		}

		// Then import families
		ProgressDialog.getInstance().setProgress(34, I18n.t("gedcom.processFamilies"));
		for (Family gedFamily : gedcom.getFamilies()) {
			// Only the first husband and the first wife serve as parents. A lookup that finds no
			// person in idMap leaves that parent null.
			List<Person> gedFathers = gedFamily.getHusbands(gedcom);
			List<Person> gedMothers = gedFamily.getWives(gedcom);
			de.soldetia.code.stammbaum.model.Person father = null;
			de.soldetia.code.stammbaum.model.Person mother = null;
			if (gedFathers.size() > 0) {
				father = idMap.get(gedFathers.get(0).getId());
			}
			if (gedMothers.size() > 0) {
				mother = idMap.get(gedMothers.get(0).getId());
			}

			// Same-sex couples: two WIFE or two HUSB entries become the two spouses.
			de.soldetia.code.stammbaum.model.Person spouse1 = father;
			de.soldetia.code.stammbaum.model.Person spouse2 = mother;
			// With no husband and two wives, the wives become spouse1 and spouse2; with no wife
			// and two husbands, the husbands do. father and mother keep the first entries, so
			// children still get one parent from that list.
			if (spouse1 == null && gedMothers.size() > 1) {
				spouse1 = idMap.get(gedMothers.get(0).getId());
				spouse2 = idMap.get(gedMothers.get(1).getId());
			}
			else if (spouse2 == null && gedFathers.size() > 1) {
				spouse1 = idMap.get(gedFathers.get(0).getId());
				spouse2 = idMap.get(gedFathers.get(1).getId());
			}

			// Child references by child id, for the pedigree lookup
			Map<String, ChildRef> childRefMap = new HashMap<String, ChildRef>();
			for (ChildRef cr : gedFamily.getChildRefs()) {
				if (cr.getRef() != null) {
					childRefMap.put(cr.getRef(), cr);
				}
			}

			// Parents of the children; non-biological or additional parents go to the child's notes
			for (Person child : gedFamily.getChildren(gedcom)) {
				de.soldetia.code.stammbaum.model.Person p = idMap.get(child.getId());
				if (p == null) {
					continue;
				}

				ChildRef cr = childRefMap.get(child.getId());
				// Pedigree is looked up per parent, because a child may be natural to one parent
				// and adopted by the other.
				String fatherPedi = getChildPedigree(child, cr, gedFamily.getId(), true);
				String motherPedi = getChildPedigree(child, cr, gedFamily.getId(), false);
				boolean isNonBirthFather = fatherPedi != null && !isNaturalPedigree(fatherPedi);
				boolean isNonBirthMother = motherPedi != null && !isNaturalPedigree(motherPedi);

				// Cases per parent: with no parent yet and a natural pedigree, the id is set. With
				// no parent yet and another pedigree, it is set and a labelled note such as
				// adoptive father is added. A different existing parent, for example from an
				// earlier family, is kept and this one is only noted; the same parent again
				// changes nothing.
				if (father != null) {
					if (p.getFatherId() == 0 && !isNonBirthFather) {
						p.setFatherId(father.getId());
					}
					else if (p.getFatherId() == 0) {
						p.setFatherId(father.getId());
						addPersonNote(p, translatePedigreeLabel(fatherPedi, true), (father.getFirstName() + " " + father.getLastName()).trim());
					}
					else if (p.getFatherId() != father.getId()) {
						addPersonNote(p, translatePedigreeLabel(fatherPedi, true), (father.getFirstName() + " " + father.getLastName()).trim());
					}
				}
				if (mother != null) {
					if (p.getMotherId() == 0 && !isNonBirthMother) {
						p.setMotherId(mother.getId());
					}
					else if (p.getMotherId() == 0) {
						p.setMotherId(mother.getId());
						addPersonNote(p, translatePedigreeLabel(motherPedi, false), (mother.getFirstName() + " " + mother.getLastName()).trim());
					}
					else if (p.getMotherId() != mother.getId()) {
						addPersonNote(p, translatePedigreeLabel(motherPedi, false), (mother.getFirstName() + " " + mother.getLastName()).trim());
					}
				}
			}

			// Family media are attached to the first spouse
			List<Media> famMedia = collectFamilyMedia(gedFamily, gedcom);
			if (!famMedia.isEmpty()) {
				de.soldetia.code.stammbaum.model.Person mediaOwner = (spouse1 != null) ? spouse1 : spouse2;
				if (mediaOwner != null) {
					Set<String> seenFamMedia = new HashSet<String>();
					int pos = 1000;
					for (Media gedMedium : famMedia) {
						if (gedMedium.getFile() == null || gedMedium.getFile().isEmpty()) {
							continue;
						}
						String resolvedPath = resolveImportedMediaPath(gedMedium.getFile(), file);
						if (resolvedPath.isEmpty() || !seenFamMedia.add(resolvedPath)) {
							continue;
						}
						Medium medium = new Medium();
						mediumOffset++;
						medium.setId(mediumOffset);
						medium.setCategoryId(mediaOwner.getId());
						medium.setPath(resolvedPath);
						medium.setPosition(pos++);
						String famMediaTitle = extractMediaTitle(gedMedium);
						if (famMediaTitle != null && !famMediaTitle.isEmpty()) {
							medium.addNotes(famMediaTitle);
						}
						for (Note note : gedMedium.getNotes()) {
							medium.addNotes(cleanNotePlainText(note.getValue()));
						}
						DbManager.insertMedium(medium);
					}
				}
			}

			// Family facts become relations of the spouse pair
			if (spouse1 != null && spouse2 != null) {
				// Family-level _UST tag (union type), -1 if absent
				int ustCatId = resolveHeredisUnionCategory(gedFamily);

				List<EventFact> marrFacts = new ArrayList<EventFact>();
				List<EventFact> marlFacts = new ArrayList<EventFact>();
				List<EventFact> preliminaryFacts = new ArrayList<EventFact>();
				List<EventFact> otherRelFacts = new ArrayList<EventFact>();
				EventFact divFact = null;

				// Facts are sorted into marriage, civil-marriage, end, preliminary and other
				// groups; facts without a tag are ignored.
				for (EventFact gedEventFact : gedFamily.getEventsFacts()) {
					String tag = gedEventFact.getTag();
					if (tag == null || tag.isEmpty()) {
						continue;
					}
					switch (tag) {
					case "MARR": marrFacts.add(gedEventFact); break;
					case "MARL": marlFacts.add(gedEventFact); break;
					// Only the first DIV/DIVF/ANUL fact ends the relation
					case "DIV", "DIVF", "ANUL":
						if (divFact == null) {
							divFact = gedEventFact;
						}
						break;
					case "ENGA", "MARB", "MARC", "MARS": preliminaryFacts.add(gedEventFact); break;
					default: otherRelFacts.add(gedEventFact); break;
					}
				}

				// MARL together with MARR: MARL is the civil marriage, MARR the religious one.
				// Divorce, family notes/sources and preliminary facts go to the first
				// relation only.
				boolean familyExtrasAttached = false;
				// Example: MARL and MARR together with a DIV give a civil relation that carries
				// the end date and family notes, and a religious relation with only its own fact.
				// The religious relations never receive the family extras.
				if (!marrFacts.isEmpty() && !marlFacts.isEmpty()) {
					for (EventFact ef : marlFacts) {
						relationOffset = addRelation(App.CAT_RELATION_MARRIAGE_ID, relationOffset, spouse1.getId(), spouse2.getId(), ef,
								familyExtrasAttached ? null : divFact, familyExtrasAttached ? null : gedFamily,
								familyExtrasAttached ? Collections.<EventFact>emptyList() : preliminaryFacts, gedcom, idMap);
						familyExtrasAttached = true;
					}
					for (EventFact ef : marrFacts) {
						relationOffset = addRelation(App.CAT_RELATION_REL_MARRIAGE_ID, relationOffset, spouse1.getId(), spouse2.getId(), ef,
								null, null, Collections.<EventFact>emptyList(), gedcom, idMap);
					}
				}
				else if (!marrFacts.isEmpty()) {
					for (EventFact marrFact : marrFacts) {
						// Each MARR's TYPE, then the _UST tag, decides between civil marriage,
						// religious marriage and partnership.
						int marrCatId = resolveMarriageCategoryId(marrFact.getType(), ustCatId);
						relationOffset = addRelation(marrCatId, relationOffset, spouse1.getId(), spouse2.getId(), marrFact,
								familyExtrasAttached ? null : divFact, familyExtrasAttached ? null : gedFamily,
								familyExtrasAttached ? Collections.<EventFact>emptyList() : preliminaryFacts, gedcom, idMap);
						familyExtrasAttached = true;
					}
				}
				else if (!marlFacts.isEmpty()) {
					for (EventFact ef : marlFacts) {
						relationOffset = addRelation(App.CAT_RELATION_MARRIAGE_ID, relationOffset, spouse1.getId(), spouse2.getId(), ef,
								familyExtrasAttached ? null : divFact, familyExtrasAttached ? null : gedFamily,
								familyExtrasAttached ? Collections.<EventFact>emptyList() : preliminaryFacts, gedcom, idMap);
						familyExtrasAttached = true;
					}
				}

				// Other family facts become relations of their own, categorised by TYPE, with the
				// _UST category or partnership as fallback.
				for (EventFact gedEventFact : otherRelFacts) {
					int fallbackCat = (ustCatId != -1) ? ustCatId : App.CAT_RELATION_PARTNER_ID;
					int relCatId = resolveOtherRelationCategoryId(gedEventFact.getType(), fallbackCat);
					relationOffset = addRelation(relCatId, relationOffset, spouse1.getId(), spouse2.getId(), gedEventFact,
							familyExtrasAttached ? null : divFact, familyExtrasAttached ? null : gedFamily,
							familyExtrasAttached ? Collections.<EventFact>emptyList() : preliminaryFacts, gedcom, idMap);
					familyExtrasAttached = true;
				}

				if (!familyExtrasAttached) {
					// No main fact: preliminary facts alone form the relation; otherwise a
					// relation without a fact is created if the family carries data of its own
					// or has no children.
					if (!preliminaryFacts.isEmpty()) {
						// relationOffset is raised here because buildPreliminaryOnlyRelation,
						// unlike addRelation, takes a ready id and does not insert.
						int preCatId = (ustCatId != -1) ? ustCatId : App.CAT_RELATION_PARTNER_ID;
						EventFact primaryPre = preliminaryFacts.get(0);
						List<EventFact> remainingPre = (preliminaryFacts.size() > 1) ? preliminaryFacts.subList(1, preliminaryFacts.size()) : Collections.<EventFact>emptyList();
						relationOffset++;
						Relation preRel = buildPreliminaryOnlyRelation(relationOffset, preCatId, spouse1.getId(), spouse2.getId(),
								primaryPre, remainingPre, divFact, gedFamily, gedcom, idMap);
						DbManager.insertRelation(preRel);
					}
					else if (ustCatId != -1 || !gedFamily.getNotes().isEmpty() || !gedFamily.getSourceCitations().isEmpty() || divFact != null || hasMoreTagAssociations(gedFamily) || gedFamily.getChildRefs().isEmpty()) {
						int synCatId = (ustCatId != -1) ? ustCatId : App.CAT_RELATION_PARTNER_ID;
						EventFact syntheticFact = new EventFact();
						// The empty fact gives no date, place or value, so the relation carries
						// only the family extras.
						relationOffset = addRelation(synCatId, relationOffset, spouse1.getId(), spouse2.getId(), syntheticFact, divFact, gedFamily, Collections.<EventFact>emptyList(), gedcom, idMap);
					}
				}
			}

			// Family notes, source citations and associations also go to the
			// first spouse (or the only parent) as person notes.
			de.soldetia.code.stammbaum.model.Person singleParent = (spouse1 != null) ? spouse1 : spouse2;
			if (singleParent != null) {
				for (Note fn : gedFamily.getNotes()) {
					addPersonNote(singleParent, fn.getValue());
				}
				for (SourceCitation sc : gedFamily.getSourceCitations()) {
					addPersonNote(singleParent, I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
				}
				appendAssociations(gedFamily, null, idMap, (k, v) -> addPersonNote(singleParent, k, v));
			}
		}

		// At the end insert all persons, now with parents and notes complete
		ProgressDialog.getInstance().setProgress(45, I18n.t("gedcom.transferData"));
		// Persons are inserted after their contacts, media, relations and other records, once
		// every parent id and note is final. All of this happens inside the one transaction.
		size = idMap.size();
		i = 0;
		for (de.soldetia.code.stammbaum.model.Person person : idMap.values()) {
			DbManager.insertPerson(person);

			if (i % Math.max(1, size / 10) == 0) {
				// Example: 200 persons at i = 100 report 45 + 48*100/200 = 69 percent.
				int progress = 45 + 48 * i / Math.max(1, size);
				ProgressDialog.getInstance().setProgress(progress);
			}
			i++;
		}

		conn.commit();

		}
		catch (Throwable t) {
			// Undo the partial import; the original error is rethrown.
			try {
				conn.rollback();
			} catch (SQLException rollbackEx) {
				// A failed rollback is only printed, so the caller still sees the original error.
				rollbackEx.printStackTrace();
			}
			throw t;
		}
		finally {
			// Restore the auto-commit state.
			try {
				conn.setAutoCommit(prevAutoCommit);
			} catch (SQLException acEx) {
				acEx.printStackTrace();
			}
		}
	}
	/**
	 * Fills first name, last name and name of birth from the GEDCOM NAME
	 * records. A married name or typed NAME records (birth/maiden, married)
	 * decide which surname is the last name and which the name of birth;
	 * otherwise a differing surname in the second NAME record becomes the
	 * name of birth. With only one surname, that is the last name and the
	 * name of birth stays empty.
	 */
	private static void populatePersonNames(de.soldetia.code.stammbaum.model.Person person, Person gedPerson) {

		// Without NAME records, first name, last name and name of birth are left as they are.
		if (gedPerson.getNames().isEmpty()) {
			return;
		}

		// The first NAME record is the primary one.
		Name primaryName = gedPerson.getNames().get(0);
		String given = primaryName.getGiven();
		String marriedName = primaryName.getMarriedName();
		String surname = primaryName.getSurname();
		String birthSurname = null;
		String marriedSurname = null;

		// Missing given and married names are taken from later NAME records;
		// typed records provide birth and married surnames.
		for (Name gn : gedPerson.getNames()) {

			// Later records only fill a given name or married name that the primary record lacks,
			// and the first non-empty one wins.
			if ((given == null || given.isEmpty())
				&& gn.getGiven() != null && !gn.getGiven().isEmpty()) {
				given = gn.getGiven();
			}
			if ((marriedName == null || marriedName.isEmpty())
				&& gn.getMarriedName() != null && !gn.getMarriedName().isEmpty()) {
				marriedName = gn.getMarriedName();
			}
			String currentSurn = buildFullSurname(gn);
			String type = gn.getType();
			if (type != null && currentSurn != null && !currentSurn.isEmpty()) {
				// The recognised types are English and French words, including the accented
				// spelling, compared ignoring case. If several records share a type, the last one
				// wins.
				if ("BIRTH".equalsIgnoreCase(type) || "MAIDEN".equalsIgnoreCase(type) || "NAISSANCE".equalsIgnoreCase(type)) {
					birthSurname = currentSurn;
				}
				else if (
					"MARRIED".equalsIgnoreCase(type)
					|| "MARIAGE".equalsIgnoreCase(type)
					|| "EPOUSE".equalsIgnoreCase(type)
					|| "\u00c9POUSE".equalsIgnoreCase(type)
				) {
					marriedSurname = currentSurn;
				}
			}

			// The primary record's surname wins; later records only fill a
			// missing surname.
			if (surname == null || surname.isEmpty()) {
				if (currentSurn != null && !currentSurn.isEmpty()) {
					surname = currentSurn;
				}
			} else if (gn == primaryName && currentSurn != null && !currentSurn.isEmpty()) {
				surname = currentSurn;
			}
		}

		// Fallback: take missing parts from the primary NAME value ("given /surname/").
		boolean missingSurname = (surname == null || surname.isEmpty());
		boolean missingGiven = (given == null || given.isEmpty());
		if (
			(missingSurname || missingGiven)
			&& primaryName.getValue() != null
		) {
			String val = primaryName.getValue().trim();
			int s1 = val.indexOf('/');
			int s2 = val.lastIndexOf('/');
			if (s1 >= 0 && s2 > s1) {
				if (missingSurname) {
					surname = val.substring(s1 + 1, s2).trim();
				}
				if (missingGiven) {
					given = val.substring(0, s1).trim();
				}
			} else if (missingGiven) {
				given = val;
			}
		}

		// Cases, in order: a married name; typed birth and married surnames that differ; a typed
		// married surname differing from the surname; a typed birth surname differing from the
		// surname; a second untyped NAME with another surname; otherwise the surname alone.
		// Example: NAME Anna /Schulz/ followed by NAME Anna /Meier/ gives last name Schulz and
		// name of birth Meier.
		if (marriedName != null && !marriedName.isEmpty()) {
			// Married name present: last name = married name, birth = surname if different
			person.setLastName(marriedName);
			// A surname equal to the married name, ignoring case, leaves the name of birth empty.
			person.setNameOfBirth(surname != null && !surname.equalsIgnoreCase(marriedName)
				? surname : "");
		}
		else if (marriedSurname != null && birthSurname != null && !marriedSurname.equalsIgnoreCase(birthSurname)) {
			// Explicit BIRTH/MAIDEN + MARRIED blocks
			person.setLastName(marriedSurname);
			person.setNameOfBirth(birthSurname);
		}
		else if (marriedSurname != null && surname != null && !marriedSurname.equalsIgnoreCase(surname)) {
			// Married block differs from the surname: the surname is the name of birth
			person.setLastName(marriedSurname);
			person.setNameOfBirth(surname);
		}
		else if (birthSurname != null && surname != null
				&& !birthSurname.equalsIgnoreCase(surname)) {
			// Birth block differs from the surname: the surname is the last name
			person.setLastName(surname);
			person.setNameOfBirth(birthSurname);
		}
		else if (gedPerson.getNames().size() > 1) {
			String secondSurname = buildFullSurname(gedPerson.getNames().get(1));
			if (
				secondSurname != null && !secondSurname.isEmpty()
				&& surname != null && !secondSurname.equalsIgnoreCase(surname)
			) {
				// more than 1 name: primary = last name, second = birth
				person.setLastName(surname);
				person.setNameOfBirth(secondSurname);
			}
			else {
				person.setLastName(surname != null ? surname : "");
				person.setNameOfBirth("");
			}
		}
		else {
			// only a name
			person.setLastName(surname != null ? surname : "");
			person.setNameOfBirth("");
		}

		person.setFirstName(given != null ? given : "");

	}

	/**
	 * Charset for passing RTF text to the Swing RTF reader.
	 */
	private static final Charset CP1252 = Charset.forName("windows-1252");

	/**
	 * Parses an RTF string into a styled document. Characters that
	 * windows-1252 cannot encode are written as RTF Unicode escapes
	 * before parsing. Returns null if parsing fails.
	 */
	private static DefaultStyledDocument parseRtfDocument(String raw) {
		try {
			// The Swing reader gets the text as windows-1252 bytes through CP1252. Each character
			// that charset cannot hold is therefore written as the RTF u control word with its
			// signed 16-bit value, followed by ? as the fallback. Example: code unit 0xFF01
			// (65281) is written with the value -255.
			StringBuilder rtfAscii = new StringBuilder(raw.length() + 32);
			for (int i = 0; i < raw.length(); i++) {
				char ch = raw.charAt(i);
				if (ch <= 0x7F) {
					rtfAscii.append(ch);
				}
				else if (CP1252.newEncoder().canEncode(ch)) {
					rtfAscii.append(ch);
				}
				else {
					rtfAscii.append("\\u").append((short) ch).append('?');
				}
			}
			RTFEditorKit kit = new RTFEditorKit();
			DefaultStyledDocument doc = new DefaultStyledDocument();
			// The whole text is read at offset 0 into a fresh DefaultStyledDocument.
			kit.read(new ByteArrayInputStream(rtfAscii.toString().getBytes(CP1252)), doc, 0);

			// Remove the trailing newline appended by the RTF reader
			int len = doc.getLength();
			if (len > 0 && "\n".equals(doc.getText(len - 1, 1))) {
				doc.remove(len - 1, 1);
			}
			return doc;
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * HTML tags that mark a note as HTML in cleanNotePlainText.
	 * Deliberately tight list, so that other angle brackets
	 * (e.g. around email addresses) are not taken as HTML.
	 */
	private static final Pattern HTML_TAG_DETECT = Pattern.compile(
		"<\\s*/?\\s*(?:p|br|div|span|b|strong|i|em|u|s|strike|ul|ol|li|font|a|h[1-6])\\b[^>]*>",
		Pattern.CASE_INSENSITIVE
	);

	/**
	 * Line-ending tags are br in any form and the closing tags of p, div, li and h1 to h6. They
	 * become newlines before all tags are stripped, so a paragraph a followed by a paragraph b
	 * turns into a, newline, b.
	 */
	private static final Pattern HTML_BLOCK_BREAK = Pattern.compile(
		"<\\s*br\\s*/?\\s*>|<\\s*/\\s*(?:p|div|li|h[1-6])\\s*>",
		Pattern.CASE_INSENSITIVE
	);

	/**
	 * Removes every remaining tag once the line breaks are in place.
	 */
	private static final Pattern HTML_ALL_TAGS = Pattern.compile("<[^>]+>");

	/**
	 * Decimal entities take up to 7 digits and hex entities up to 6; longer forms stay as text.
	 */
	private static final Pattern HTML_DEC_ENTITY = Pattern.compile("&#(\\d{1,7});");
	private static final Pattern HTML_HEX_ENTITY = Pattern.compile("&#[xX]([0-9a-fA-F]{1,6});");
	/**
	 * Names of 2 to 8 letters. The lookup in NAMED_HTML_ENTITIES is case-sensitive, so Auml and
	 * auml are different keys.
	 */
	private static final Pattern HTML_NAMED_ENTITY = Pattern.compile("&([a-zA-Z]{2,8});");

	/**
	 * Entity names mapped to their characters; a name not listed stays in the text as written.
	 */
	private static final Map<String, String> NAMED_HTML_ENTITIES = Map.ofEntries(
		Map.entry("nbsp", " "), Map.entry("quot", "\""),
		Map.entry("apos", "'"), Map.entry("lt", "<"),
		Map.entry("gt", ">"), Map.entry("amp", "&"),
		Map.entry("aacute", "á"), Map.entry("agrave", "à"), Map.entry("acirc", "â"),
		Map.entry("auml", "ä"), Map.entry("atilde", "ã"), Map.entry("aring", "å"), Map.entry("aelig", "æ"),
		Map.entry("Aacute", "Á"), Map.entry("Agrave", "À"), Map.entry("Acirc", "Â"),
		Map.entry("Auml", "Ä"), Map.entry("Atilde", "Ã"), Map.entry("Aring", "Å"), Map.entry("AElig", "Æ"),
		Map.entry("ccedil", "ç"), Map.entry("Ccedil", "Ç"),
		Map.entry("eacute", "é"), Map.entry("egrave", "è"), Map.entry("ecirc", "ê"), Map.entry("euml", "ë"),
		Map.entry("Eacute", "É"), Map.entry("Egrave", "È"), Map.entry("Ecirc", "Ê"), Map.entry("Euml", "Ë"),
		Map.entry("iacute", "í"), Map.entry("igrave", "ì"), Map.entry("icirc", "î"), Map.entry("iuml", "ï"),
		Map.entry("Iacute", "Í"), Map.entry("Igrave", "Ì"), Map.entry("Icirc", "Î"), Map.entry("Iuml", "Ï"),
		Map.entry("ntilde", "ñ"), Map.entry("Ntilde", "Ñ"),
		Map.entry("oacute", "ó"), Map.entry("ograve", "ò"), Map.entry("ocirc", "ô"), Map.entry("ouml", "ö"),
		Map.entry("otilde", "õ"), Map.entry("oslash", "ø"), Map.entry("oelig", "œ"),
		Map.entry("Oacute", "Ó"), Map.entry("Ograve", "Ò"), Map.entry("Ocirc", "Ô"), Map.entry("Ouml", "Ö"),
		Map.entry("Otilde", "Õ"), Map.entry("Oslash", "Ø"), Map.entry("OElig", "Œ"),
		Map.entry("uacute", "ú"), Map.entry("ugrave", "ù"), Map.entry("ucirc", "û"), Map.entry("uuml", "ü"),
		Map.entry("Uacute", "Ú"), Map.entry("Ugrave", "Ù"), Map.entry("Ucirc", "Û"), Map.entry("Uuml", "Ü"),
		Map.entry("yacute", "ý"), Map.entry("yuml", "ÿ"), Map.entry("Yacute", "Ý"), Map.entry("Yuml", "Ÿ"),
		Map.entry("szlig", "ß"), Map.entry("euro", "€"), Map.entry("deg", "°"),
		Map.entry("laquo", "«"), Map.entry("raquo", "»"),
		Map.entry("ndash", "–"), Map.entry("mdash", "—"),
		Map.entry("hellip", "…"),
		Map.entry("lsquo", "‘"), Map.entry("rsquo", "’"),
		Map.entry("ldquo", "“"), Map.entry("rdquo", "”")
	);

	/**
	 * Decodes decimal, then hex, then named entities, each pass working on the result of the
	 * previous one. Because &amp; is decoded last, &amp;#65; ends as the text &#65; and is not
	 * decoded again. Example: &#65; and &#x41; both become A.
	 */
	private static String decodeHtmlEntities(String text) {

		// numerical forms
		Matcher dec = HTML_DEC_ENTITY.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (dec.find()) {
			try {
				int cp = Integer.parseInt(dec.group(1));
				// Character.toString throws for a value above the Unicode range, such as 9999999,
				// and the catch then keeps the entity text unchanged.
				dec.appendReplacement(sb, Matcher.quoteReplacement(Character.toString(cp)));
			} catch (Exception e) {
				dec.appendReplacement(sb, Matcher.quoteReplacement(dec.group(0)));
			}
		}
		dec.appendTail(sb);

		Matcher hex = HTML_HEX_ENTITY.matcher(sb.toString());
		StringBuilder sb2 = new StringBuilder();
		while (hex.find()) {
			try {
				int cp = Integer.parseInt(hex.group(1), 16);
				hex.appendReplacement(sb2, Matcher.quoteReplacement(Character.toString(cp)));
			} catch (Exception e) {
				hex.appendReplacement(sb2, Matcher.quoteReplacement(hex.group(0)));
			}
		}
		hex.appendTail(sb2);

		// Named forms (unknown names remain as text)
		Matcher named = HTML_NAMED_ENTITY.matcher(sb2.toString());
		StringBuilder sb3 = new StringBuilder();
		while (named.find()) {
			String replacement = NAMED_HTML_ENTITIES.get(named.group(1));
			// quoteReplacement stops $ and backslash in the replacement from being read as group
			// references.
			named.appendReplacement(sb3, Matcher.quoteReplacement(replacement != null ? replacement : named.group(0)));
		}
		named.appendTail(sb3);

		return sb3.toString();
	}

	/**
	 * Turns a note (rich-notes payload, RTF, HTML or plain text) into
	 * plain text: formatting is dropped and HTML entities are resolved.
	 */
	private static String cleanNotePlainText(String raw) {

		// Null or empty input gives an empty string, which callers treat as nothing to add.
		if (raw == null || raw.isEmpty()) {
			return "";
		}
		// App rich-notes payload
		if (RichNotesCodec.isRichPayload(raw)) {
			return RichNotesCodec.toPlainText(raw);
		}
		// RTF body: text of the parsed document
		String s = raw.stripLeading();
		// Leading whitespace is ignored when detecting RTF. If parsing or text extraction fails,
		// the note continues to the HTML check and may come back unchanged.
		if (s.startsWith("{\\rtf")) {
			DefaultStyledDocument doc = parseRtfDocument(s);
			if (doc != null) {
				try {
					return doc.getText(0, doc.getLength()).stripTrailing();
				} catch (Exception ignored) {
				}
			}
		}
		// HTML text: block tags become line breaks, other tags are stripped
		if (HTML_TAG_DETECT.matcher(raw).find()) {
			String withBreaks = HTML_BLOCK_BREAK.matcher(raw).replaceAll("\n");
			String stripped = HTML_ALL_TAGS.matcher(withBreaks).replaceAll("");
			// After decoding, CR LF and lone CR become LF, three or more newlines shrink to one
			// blank line, and outer whitespace is removed.
			return decodeHtmlEntities(stripped)
				.replaceAll("\r\n?", "\n")
				.replaceAll("\n{3,}", "\n\n")
				.strip();
		}
		return raw;
	}

	/**
	 * Adds a note to the person. An RTF body keeps its formatting if
	 * the person has no notes yet; otherwise it is added as plain text.
	 */
	private static void addPersonNote(de.soldetia.code.stammbaum.model.Person person, String raw) {
		if (person == null || raw == null || raw.isEmpty()) {
			return;
		}
		// Rich payloads skip this branch and are flattened to plain text by cleanNotePlainText.
		if (!RichNotesCodec.isRichPayload(raw)) {
			String s = raw.stripLeading();
			if (s.startsWith("{\\rtf")) {
				DefaultStyledDocument doc = parseRtfDocument(s);
				if (doc != null) {
					String serialized = RichNotesCodec.serialize(doc);
					if (!serialized.isEmpty()) {
						// Formatting is kept only when the RTF note is the person's first note;
						// later RTF notes are appended as plain text.
						if (person.getNotes().isEmpty()) {
							person.setNotes(serialized);
						}
						else {
							person.addNotes(RichNotesCodec.toPlainText(serialized));
						}
					}
					// A parsed RTF note that serialises to nothing adds no note and does not fall
					// through to plain-text handling.
					return;
				}
			}
		}
		String cleaned = cleanNotePlainText(raw);
		if (!cleaned.isEmpty()) {
			person.addNotes(cleaned);
		}
	}
	
	/**
	 * Adds a labelled plain-text note to the person.
	 */
	private static void addPersonNote(de.soldetia.code.stammbaum.model.Person person, String key, String raw) {
		// Labelled notes are always plain text, even when the value is RTF.
		if (person == null || raw == null || raw.isEmpty()) {
			return;
		}
		String cleaned = cleanNotePlainText(raw);
		if (!cleaned.isEmpty()) {
			person.addNotes(key, cleaned);
		}
	}	
	
	/**
	 * Adds a title note; each title is added only once per person.
	 */
	private static void addPersonTitleNote(de.soldetia.code.stammbaum.model.Person person, String rawTitle, Set<String> seenTitles) {
		if (person == null || rawTitle == null || rawTitle.isEmpty()) {
			return;
		}
		String cleaned = cleanNotePlainText(rawTitle).trim();
		// Duplicates are detected on the cleaned, trimmed title, case-sensitively.
		if (!cleaned.isEmpty() && seenTitles.add(cleaned)) {
			person.addNotes(I18n.t("gedcom.note.title"), cleaned);
		}
	}

	/**
	 * Reads the folg.more_tags extension, in which the library keeps tags it has no property for;
	 * the export stores its extra tags under the same key. A null container or any other value
	 * type gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	private static List<GedcomTag> getMoreTags(ExtensionContainer container) {
		if (container == null) {
			return Collections.emptyList();
		}
		Object ext = container.getExtension("folg.more_tags");
		if (ext instanceof List<?>) {
			return (List<GedcomTag>) ext;
		}
		return Collections.emptyList();
	}

	/**
	 * True when the container has an ASSO or _ASSO extension tag; importFile uses this to decide
	 * whether a family without facts still deserves a relation.
	 */
	private static boolean hasMoreTagAssociations(ExtensionContainer container) {
		for (GedcomTag tag : getMoreTags(container)) {
			if ("ASSO".equalsIgnoreCase(tag.getTag()) || "_ASSO".equalsIgnoreCase(tag.getTag())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds notes for associations: typed associations as well as ASSO/_ASSO
	 * tags kept as extension tags. The role comes from RELA, ROLE or TYPE.
	 */
	private static void appendAssociations(ExtensionContainer container, List<Association> typedAssocs, Map<String, de.soldetia.code.stammbaum.model.Person> idMap, BiConsumer<String, String> noteSink) {

		// Typed associations
		if (typedAssocs != null) {
			// The role comes from the association's relation value, then a ROLE or RELA child tag,
			// then its type unless that is the record type INDI or EVEN.
			for (Association assoc : typedAssocs) {
				String role = assoc.getRelation();
				if (role == null || role.isEmpty()) {
					for (GedcomTag child : getMoreTags(assoc)) {
						if (("ROLE".equalsIgnoreCase(child.getTag()) || "RELA".equalsIgnoreCase(child.getTag()))
								&& child.getValue() != null && !child.getValue().isEmpty()) {
							role = child.getValue();
							break;
						}
					}
				}
				// Fallback: the association type, unless it is the record type INDI/EVEN
				if ((role == null || role.isEmpty())
					&& assoc.getType() != null
					&& !"INDI".equalsIgnoreCase(assoc.getType())
					&& !"EVEN".equalsIgnoreCase(assoc.getType())
				) {
					role = assoc.getType();
				}
				emitAssociationNote(assoc.getRef(), role, getMoreTags(assoc), idMap, noteSink);
			}
		}

		// ASSO/_ASSO extension tags; the reference is taken from the pointer or,
		// failing that, from the value.
		for (GedcomTag tag : getMoreTags(container)) {
			if (!"ASSO".equalsIgnoreCase(tag.getTag()) && !"_ASSO".equalsIgnoreCase(tag.getTag())) {
				continue;
			}
			String ref = tag.getRef();
			if ((ref == null || ref.isEmpty()) && tag.getValue() != null) {
				String v = tag.getValue().trim();
				// @I5@ becomes I5; @@ and plain text are used as they are.
				if (v.startsWith("@") && v.endsWith("@") && v.length() > 2) {
					ref = v.substring(1, v.length() - 1);
				}
				else {
					ref = v;
				}
			}
			String rela = null;
			String roleTag = null;
			String typeTag = null;
			for (GedcomTag child : tag.getChildren()) {
				String ct = child.getTag();
				String cv = child.getValue();
				if (cv == null || cv.isEmpty()) {
					continue;
				}
				if ("RELA".equalsIgnoreCase(ct)) {
					rela = cv;
				}
				else if ("ROLE".equalsIgnoreCase(ct)) {
					roleTag = cv;
				}
				// TYPE counts as role unless it is the record type INDI/EVEN
				else if ("TYPE".equalsIgnoreCase(ct)) {
					if (!"INDI".equalsIgnoreCase(cv) && !"EVEN".equalsIgnoreCase(cv)) {
						typeTag = cv;
					}
				}
			}
			// RELA takes precedence over ROLE, and ROLE over TYPE.
			String chosenRole = (rela != null) ? rela : ((roleTag != null) ? roleTag : typeTag);
			emitAssociationNote(ref, chosenRole, tag.getChildren(), idMap, noteSink);
		}
	}

	private static void emitAssociationNote(String ref, String rawRole, List<GedcomTag> subTags, Map<String, de.soldetia.code.stammbaum.model.Person> idMap, BiConsumer<String, String> noteSink) {
		// Without a role the generic person label is used; otherwise the role is translated
		// through translateAssociationRelation.
		String label = (rawRole != null && !rawRole.isEmpty()) ? translateAssociationRelation(rawRole) : I18n.t("gedcom.assoc.person");
		String targetDisplay = null;
		de.soldetia.code.stammbaum.model.Person target = (ref != null && idMap != null) ? idMap.get(ref) : null;
		// The target shows as first and last name. A person without names shows as the number
		// prefix plus the new app id, and an unknown ref shows as the raw ref.
		if (target != null) {
			String targetName = (target.getFirstName() + " " + target.getLastName()).trim();
			targetDisplay = targetName.isEmpty() ? I18n.t("gedcom.note.numberPrefix") + target.getId() : targetName;
		}
		else if (ref != null && !ref.isEmpty()) {
			targetDisplay = ref;
		}

		// Collect sub-tag NOTES
		List<String> extraNotes = new ArrayList<String>();
		if (subTags != null) {
			for (GedcomTag sub : subTags) {
				if ("NOTE".equalsIgnoreCase(sub.getTag()) && sub.getValue() != null && !sub.getValue().isEmpty()) {
					String cleaned = cleanNotePlainText(sub.getValue());
					if (!cleaned.isEmpty()) {
						extraNotes.add(cleaned);
					}
				}
			}
		}

		// No target means no note. NOTE sub-tags are appended in parentheses, joined with
		// semicolons, so a target with two notes gives name (note1; note2).
		if (targetDisplay != null && !targetDisplay.isEmpty()) {
			String combined = extraNotes.isEmpty() ? targetDisplay : targetDisplay + " (" + String.join("; ", extraNotes)+ ")";
			noteSink.accept(label, combined);
		}
	}

	/**
	 * Orders a person's media for import: direct media marked primary, then the other direct
	 * media, then media of each fact and its citations, then media of the person's citations.
	 * Duplicates are not removed here; importFile skips repeated paths.
	 */
	private static List<Media> collectPersonMedia(Person gedPerson, Gedcom gedcom) {

		List<Media> primary = new ArrayList<Media>();
		List<Media> secondary = new ArrayList<Media>();

		for (Media m : gedPerson.getAllMedia(gedcom)) {
			if (isPrimaryMedia(m)) {
				primary.add(m);
			}
			else {
				secondary.add(m);
			}
		}

		// Media of the events and of the source citations follow.
		for (EventFact ef : gedPerson.getEventsFacts()) {
			secondary.addAll(ef.getAllMedia(gedcom));
			for (SourceCitation sc : ef.getSourceCitations()) {
				secondary.addAll(sc.getAllMedia(gedcom));
			}
		}
		for (SourceCitation sc : gedPerson.getSourceCitations()) {
			secondary.addAll(sc.getAllMedia(gedcom));
		}

		List<Media> all = new ArrayList<Media>(primary.size() + secondary.size());
		all.addAll(primary);
		all.addAll(secondary);
		return all;

	}

	/**
	 * The same gathering for a family, without the primary split: family media, then fact and
	 * fact-citation media, then family citation media.
	 */
	private static List<Media> collectFamilyMedia(Family gedFamily, Gedcom gedcom) {
		List<Media> all = new ArrayList<Media>(gedFamily.getAllMedia(gedcom));
		for (EventFact ef : gedFamily.getEventsFacts()) {
			all.addAll(ef.getAllMedia(gedcom));
			for (SourceCitation sc : ef.getSourceCitations()) {
				all.addAll(sc.getAllMedia(gedcom));
			}
		}
		for (SourceCitation sc : gedFamily.getSourceCitations()) {
			all.addAll(sc.getAllMedia(gedcom));
		}
		return all;
	}

	/**
	 * The title comes from the TITL property, else a TITL extension tag, else a TITL child of any
	 * extension tag. The last case covers the TITL that exportFile writes under FILE.
	 */
	private static String extractMediaTitle(Media gedMedium) {
		if (gedMedium == null) {
			return null;
		}
		if (gedMedium.getTitle() != null && !gedMedium.getTitle().isEmpty()) {
			return gedMedium.getTitle();
		}
		for (GedcomTag tag : getMoreTags(gedMedium)) {
			if ("TITL".equalsIgnoreCase(tag.getTag()) && tag.getValue() != null && !tag.getValue().isEmpty()) {
				return tag.getValue();
			}
			for (GedcomTag child : tag.getChildren()) {
				if ("TITL".equalsIgnoreCase(child.getTag()) && child.getValue() != null && !child.getValue().isEmpty()) {
					return child.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * A medium is primary when PRIM is Y, or when an extension _PRIM or _PHOTO tag has the value
	 * Y, compared ignoring case.
	 */
	private static boolean isPrimaryMedia(Media gedMedium) {
		if (gedMedium == null) {
			return false;
		}
		if ("Y".equalsIgnoreCase(gedMedium.getPrimary())) {
			return true;
		}
		for (GedcomTag tag : getMoreTags(gedMedium)) {
			if (("_PRIM".equalsIgnoreCase(tag.getTag()) || "_PHOTO".equalsIgnoreCase(tag.getTag()))
				&& "Y".equalsIgnoreCase(tag.getValue())
			) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves a FILE value to an existing file, trying in order: an absolute path, the path
	 * relative to the GEDCOM folder, the same file name in that folder, then the companion media
	 * folders and one level of their subfolders. Null or blank input gives an empty string, which
	 * importFile skips.
	 */
	private static String resolveImportedMediaPath(String rawPath, File gedFile) {
		if (rawPath == null) {
			return "";
		}
		String trimmed = rawPath.trim();
		if (trimmed.isEmpty()) {
			return "";
		}

		String candidatePath = trimmed;
		// file: URIs become paths, with spaces escaped first because URI rejects them. If URI
		// parsing fails, the scheme and leading slashes are cut and the rest is URL-decoded, which
		// also turns + into a space.
		if (trimmed.regionMatches(true, 0, "file:", 0, 5)) {
			try {
				candidatePath = new File(new URI(trimmed.replace(" ", "%20"))).getPath();
			}
			catch (Exception ignored) {
				String stripped = trimmed.replaceFirst("(?i)^file:/+", "");
				candidatePath = URLDecoder.decode(stripped, StandardCharsets.UTF_8);
			}
		}

		// Both separator kinds map to the platform separator, so a path written on another system
		// can still be found: Media/a.jpg and its backslash form match the same file.
		String osNormalized = candidatePath.replace('\\', File.separatorChar).replace('/', File.separatorChar); 

		File direct = new File(osNormalized);
		if (direct.isAbsolute() && direct.isFile()) {
			return direct.getAbsolutePath();
		}

		File gedDir = (gedFile != null) ? gedFile.getAbsoluteFile().getParentFile() : null;
		if (gedDir != null && gedDir.isDirectory()) {
			// 1. relative to the GEDCOM folder
			if (!direct.isAbsolute()) {
				File relCandidate = new File(gedDir, osNormalized);
				if (relCandidate.isFile()) {
					return relCandidate.getAbsolutePath();
				}
			}

			String fileName = direct.getName();
			if (!fileName.isEmpty()) {
				// 2. same file name in the GEDCOM folder
				File sameDirFile = new File(gedDir, fileName);
				if (sameDirFile.isFile()) {
					return sameDirFile.getAbsolutePath();
				}

				// 3. companion media folders next to the GEDCOM file; the file is
				//    searched directly in them or one subfolder level deeper.
				String gedName = gedFile.getName();
				int dot = gedName.lastIndexOf('.');
				// The base name drops the extension, so tree.ged gives tree; a name whose only dot
				// is its first character keeps the whole name.
				String gedBase = dot > 0 ? gedName.substring(0, dot) : gedName;
				String[] companionDirs = {
					"Media", "media", "Médias", "médias",
					gedBase + "-Media", gedBase + "_Media", gedBase + " Media",
					gedBase + "-Médias", gedBase + "_Médias"
				};
				// Folders are tried in array order and the first match wins. The order of
				// subfolders follows listFiles, which guarantees no order.
				for (String subName : companionDirs) {
					File compDir = new File(gedDir, subName);
					if (!compDir.isDirectory()) {
						continue;
					}
					File directInComp = new File(compDir, fileName);
					if (directInComp.isFile()) {
						return directInComp.getAbsolutePath();
					}
					File[] children = compDir.listFiles(File::isDirectory);
					if (children != null) {
						for (File subDir : children) {
							File nested = new File(subDir, fileName);
							if (nested.isFile()) {
								return nested.getAbsolutePath();
							}
						}
					}
				}
			}
		}

		// Fallback: keep the raw value.
		return trimmed;
	}

	/**
	 * Canonical form for comparing free-text types: accents are removed through NFD, the text is
	 * upper-cased, and hyphens and whitespace runs become underscores. Example: Mariage religieux
	 * gives MARIAGE_RELIGIEUX, and officier d'état civil gives OFFICIER_D'ETAT_CIVIL.
	 */
	private static String normalizeToken(String raw) {
		if (raw == null) {
			return "";
		}
		String nfd = Normalizer.normalize(raw.trim(), Normalizer.Form.NFD)
			.replaceAll("\\p{M}+", "");
		return nfd.toUpperCase(Locale.ROOT).replace('-', '_').replaceAll("\\s+", "_");
	}

	/**
	 * The first non-empty _UST tag decides the family's union category. Religious and civil
	 * marriage words map to their categories and any other value to partnership; no such tag gives
	 * -1.
	 */
	private static int resolveHeredisUnionCategory(Family gedFamily) {
		for (GedcomTag tag : getMoreTags(gedFamily)) {
			if (!"_UST".equalsIgnoreCase(tag.getTag()) || tag.getValue() == null || tag.getValue().isEmpty()) {
				continue;
			}
			String norm = normalizeToken(tag.getValue());
			return switch (norm) {
				case "RELIGIOUS_MARRIAGE", "MARIAGE_RELIGIEUX" -> App.CAT_RELATION_REL_MARRIAGE_ID;
				case "CIVIL_MARRIAGE", "MARIAGE", "MARRIED" -> App.CAT_RELATION_MARRIAGE_ID;
				default -> App.CAT_RELATION_PARTNER_ID;
			};
		}
		return -1;
	}

	/**
	 * TYPE is checked first: the religious or partnership label in any language, then normalised
	 * words such as CHURCH or anything containing RELIG, then civil-union words such as PACS.
	 * Without a decision, a religious or partnership _UST wins, otherwise civil marriage. So a
	 * MARR without TYPE in a family without _UST is a civil marriage.
	 */
	private static int resolveMarriageCategoryId(String type, int ustCatId) {
		if (type != null && !type.isEmpty()) {
			if (I18n.matchesAllLanguages("category.relation.religiousMarriage", type)) {
				return App.CAT_RELATION_REL_MARRIAGE_ID;
			}
			if (I18n.matchesAllLanguages("category.relation.partnership", type)) {
				return App.CAT_RELATION_PARTNER_ID;
			}
			String norm = normalizeToken(type);
			if (norm.contains("RELIG") || "CHURCH".equals(norm) || "KIRCHLICH".equals(norm)) {
				return App.CAT_RELATION_REL_MARRIAGE_ID;
			}
			if (
				"PACS".equals(norm) || "COHABITATION".equals(norm) || "CONCUBINAGE".equals(norm)
				|| "UNION_LIBRE".equals(norm) || "FREE_UNION".equals(norm) || "CIVIL_UNION".equals(norm)
			) {
				return App.CAT_RELATION_PARTNER_ID;
			}
		}
		if (ustCatId == App.CAT_RELATION_REL_MARRIAGE_ID || ustCatId == App.CAT_RELATION_PARTNER_ID) {
			return ustCatId;
		}
		return App.CAT_RELATION_MARRIAGE_ID;
	}

	/**
	 * An empty TYPE gives the default. Otherwise a relation category label wins, then a token
	 * containing RELIG, then the marriage words; anything else falls back to the default.
	 */
	private static int resolveOtherRelationCategoryId(String type, int defaultCatId) {
		if (type == null || type.isEmpty()) {
			return defaultCatId;
		}
		int matched = findCategoryIdByLabel(App.relationCategories, type, -1);
		if (matched != -1) {
			return matched;
		}

		String norm = normalizeToken(type);
		if (norm.contains("RELIG")) {
			return App.CAT_RELATION_REL_MARRIAGE_ID;
		}
		if ("MARRIAGE".equals(norm) || "MARIAGE".equals(norm) || "CIVIL_MARRIAGE".equals(norm)) {
			return App.CAT_RELATION_MARRIAGE_ID;
		}
		return defaultCatId;
	}

	/**
	 * Joins surname prefix and surname unless the surname already starts with the prefix and a
	 * space, ignoring case. So van and Berg give van Berg, while van and van Berg stay van Berg. A
	 * missing part returns the surname as it is.
	 */
	private static String buildFullSurname(Name gn) {
		if (gn == null) {
			return null;
		}
		String spfx = gn.getSurnamePrefix();
		String surn = gn.getSurname();
		if (spfx != null && !spfx.isEmpty() && surn != null && !surn.isEmpty()
			&& !surn.toLowerCase().startsWith(spfx.toLowerCase() + " ")
		) {
			return spfx.trim() + " " + surn.trim();
		}
		return surn;
	}

	/**
	 * Formats a source citation: the SOUR record's title (or abbreviation),
	 * author, publication facts and text, then the citation's value, page,
	 * text and notes, joined with commas. Null if nothing is present.
	 */
	private static String formatSourceCitation(SourceCitation sc, Gedcom gedcom) {
		// Example: a source titled Parish register, cited with page p. 12, gives Parish register,
		// p. 12. Text-like parts are cleaned to plain text, while title, author, publication facts
		// and page are used as they are.
		if (sc == null) {
			return null;
		}
		List<String> parts = new ArrayList<String>();

		// SOUR record facts, if the reference resolves
		Source src = (gedcom != null) ? sc.getSource(gedcom) : null;
		if (src != null) {
			if (src.getTitle() != null && !src.getTitle().isEmpty()) {
				parts.add(src.getTitle());
			}
			else if (src.getAbbreviation() != null && !src.getAbbreviation().isEmpty()) {
				parts.add(src.getAbbreviation());
			}
			if (src.getAuthor() != null && !src.getAuthor().isEmpty()) {
				parts.add(src.getAuthor());
			}
			if (src.getPublicationFacts() != null && !src.getPublicationFacts().isEmpty()) {
				parts.add(src.getPublicationFacts());
			}
			if (src.getText() != null && !src.getText().isEmpty()) {
				parts.add(cleanNotePlainText(src.getText()));
			}
		}
		// Citation-level value, page, text and notes
		if (sc.getValue() != null && !sc.getValue().isEmpty()) {
			parts.add(cleanNotePlainText(sc.getValue()));
		}
		if (sc.getPage() != null && !sc.getPage().isEmpty()) {
			parts.add(sc.getPage());
		}
		if (sc.getText() != null && !sc.getText().isEmpty()) {
			parts.add(cleanNotePlainText(sc.getText()));
		}
		for (Note n : sc.getNotes()) {
			if (n.getValue() != null && !n.getValue().isEmpty()) {
				String cleaned = cleanNotePlainText(n.getValue());
				if (!cleaned.isEmpty()) {
					parts.add(cleaned);
				}
			}
		}
		return parts.isEmpty() ? null : String.join(", ", parts);
	}

	/**
	 * Writes a GEDCOM fact that has no app counterpart to the person's notes:
	 * a labelled line with value, date, place and cause, followed by its notes,
	 * source citations and associations. The label is the fact's TYPE or
	 * the translated tag.
	 */
	private static void appendEventFactToPersonNotes(de.soldetia.code.stammbaum.model.Person person, EventFact ef, String date, Gedcom gedcom, Map<String, de.soldetia.code.stammbaum.model.Person> idMap) {

		// Example: RELI with value catholic and no TYPE gives a note with the translated religion
		// label and the text catholic. The converted date is preferred; the raw date text is used
		// only when conversion failed.
		String label = translatePersonTag(ef.getTag(), ef.getType());
		List<String> details = new ArrayList<String>();
		if (ef.getValue() != null && !ef.getValue().isEmpty()) {
			details.add(ef.getValue());
		}
		// Converted date, otherwise the raw date text
		if (date != null && !date.isEmpty()) {
			details.add(date);
		}
		else if (ef.getDate() != null && !ef.getDate().isBlank()) {
			details.add(ef.getDate().trim());
		}
		if (ef.getPlace() != null && !ef.getPlace().isEmpty()) {
			details.add(ef.getPlace());
		}
		if (ef.getCause() != null && !ef.getCause().isEmpty()) {
			details.add(ef.getCause());
		}
		if (!details.isEmpty()) {
			addPersonNote(person, label, String.join(", ", details));
		}
		for (Note note : ef.getNotes()) {
			addPersonNote(person, note.getValue());
		}
		for (SourceCitation sc : ef.getSourceCitations()) {
			addPersonNote(person, I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
		}
		appendAssociations(ef, null, idMap, (k, v) -> addPersonNote(person, k, v));
	}

	/**
	 * Person-level GEDCOM tag → readable label for the app notes.
	 * A TYPE takes precedence; unknown tags are returned unchanged.
	 */
	private static String translatePersonTag(String tag, String type) {
		// Tags are compared case-sensitively and exactly; an unknown tag becomes its own label.
		if (type != null && !type.isEmpty()) {
			return type;
		}
		if (tag == null) {
			return I18n.t("gedcom.tag.event");
		}
		return switch (tag) {
			case "SSN", "IDNO" -> I18n.t("gedcom.tag.idno");
			case "NMR" -> I18n.t("gedcom.tag.marriagesCount");
			case "NCHI" -> I18n.t("gedcom.tag.childrenCount");
			case "WILL" -> I18n.t("gedcom.tag.will");
			case "PROP" -> I18n.t("gedcom.tag.property");
			case "ORDN" -> I18n.t("gedcom.tag.ordination");
			case "PROB" -> I18n.t("gedcom.tag.probate");
			case "RETI" -> I18n.t("gedcom.tag.retirement");
			case "CAST" -> I18n.t("gedcom.tag.caste");
			case "RELI" -> I18n.t("gedcom.tag.religion");
			case "MILI", "_MILT" -> I18n.t("gedcom.tag.military");
			case "BASM", "BARM" -> I18n.t("gedcom.tag.barmitzvah");
			case "BLES" -> I18n.t("gedcom.tag.blessing");
			case "DSCR" -> I18n.t("gedcom.tag.description");
			case "CENS" -> I18n.t("gedcom.tag.census");
			default -> tag;
		};
	}

	/**
	 * Preliminary family tags (ENGA/MARB/MARC/MARS) → readable label
	 * for the relation notes; other tags are returned unchanged.
	 */
	private static String translateFamilyPreliminaryTag(String tag) {
		if (tag == null) {
			return I18n.t("gedcom.tag.event");
		}
		// Upper-cased first, so lower-case preliminary tags match too.
		return switch (tag.toUpperCase(Locale.ROOT)) {
			case "ENGA" -> I18n.t("gedcom.tag.engagement");
			case "MARB" -> I18n.t("gedcom.tag.marriageBann");
			case "MARC", "MARS" -> I18n.t("gedcom.tag.marriageContract");
			default -> tag;
		};
	}

	/**
	 * Association role (English, French or German terms) → label in the
	 * UI language. Unknown values remain unchanged.
	 */
	private static String translateAssociationRelation(String rel) {
		if (rel == null) {
			return I18n.t("gedcom.assoc.person");
		}
		// Comparison is on the normalised token, so Témoins, TEMOINS and temoins all give the
		// witness label. An unknown role is returned as originally written, not normalised.
		String norm = normalizeToken(rel);
		return switch (norm) {
			case "GODPARENT", "GODFATHER", "GODMOTHER", "PATE", "MARRAINE",
					"PARRAIN", "PATIN", "TAUFPATE", "TAUFPATIN" -> I18n.t("gedcom.assoc.godparent");
			case "WITNESS", "WITNESSES", "TEMOIN", "TEMOINS", "ZEUGE", "ZEUGIN",
					"TRAUZEUGE", "TRAUZEUGIN" -> I18n.t("gedcom.assoc.witness");
			case "CLERGY", "MINISTER", "PRIEST", "CURE", "PASTEUR", "PFARRER", "PRETRE",
					"OFFICIANT", "OFFICIATING" -> I18n.t("gedcom.assoc.clergy");
			case "DECLARANT", "DECLARANTE", "INFORMANT", "ANZEIGENDER", "AUSKUNFTGEBER" -> I18n.t("gedcom.assoc.informant");
			case "REGISTRAR", "CIVIL_REGISTRAR", "OFFICIER_D'ETAT_CIVIL", "OFFICIER_ETAT_CIVIL",
					"OFFICIER", "STANDESBEAMTER" -> I18n.t("gedcom.assoc.registrar");
			default -> rel;
		};
	}

	/**
	 * Whether a pedigree type denotes the biological parent. Null/empty
	 * counts as biological.
	 */
	private static boolean isNaturalPedigree(String pediType) {
		if (pediType == null || pediType.isEmpty()) {
			return true;
		}
		// Normalised first, so Birth, natural and legitimate child all count as biological.
		// Adopted, foster and step do not, and lead to a labelled parent note in importFile.
		String norm = normalizeToken(pediType);
		return "BIRTH".equals(norm) || "NATURAL".equals(norm)
			|| "BIOLOGICAL".equals(norm) || "LEGITIMATE".equals(norm)
			|| "LEGITIMATE_CHILD".equals(norm) || "NATURAL_CHILD".equals(norm)
			|| "ILLEGITIMATE_CHILD".equals(norm) || "RECOGNIZED_CHILD".equals(norm)
			|| "STILLBORN_CHILD".equals(norm) || "FOUNDLING".equals(norm);
	}

	/**
	 * Pedigree of a child relative to a family: from the child reference
	 * (father/mother relationship or _FIL tag), then from the child's FAMC
	 * reference to this family (PEDI or _FIL), then from a _FIL tag on the child.
	 */
	private static String getChildPedigree(Person child, ChildRef childRef, String familyId, boolean isFather) {
		// Sources in order: the CHIL line's father or mother relationship, its _FIL tag, the
		// child's FAMC to this family with PEDI or _FIL, and a _FIL tag on the child itself. The
		// first non-empty value wins; none gives null, which isNaturalPedigree counts as natural.
		if (childRef != null) {
			ParentRelationship pr = isFather ? childRef.getFatherRelationship() : childRef.getMotherRelationship();
			if (pr != null && pr.getValue() != null && !pr.getValue().isEmpty()) {
				return pr.getValue();
			}
			for (GedcomTag tag : getMoreTags(childRef)) {
				if ("_FIL".equalsIgnoreCase(tag.getTag())
					&& tag.getValue() != null && !tag.getValue().isEmpty()
				) {
					return tag.getValue();
				}
			}
		}
		if (child != null && familyId != null) {
			for (ParentFamilyRef pfr : child.getParentFamilyRefs()) {
				if (!familyId.equals(pfr.getRef())) {
					continue;
				}
				if (pfr.getRelationshipType() != null && !pfr.getRelationshipType().isEmpty()) {
					return pfr.getRelationshipType();
				}
				for (GedcomTag tag : getMoreTags(pfr)) {
					if ("_FIL".equalsIgnoreCase(tag.getTag())
						&& tag.getValue() != null && !tag.getValue().isEmpty()
					) {
						return tag.getValue();
					}
				}
			}
			for (GedcomTag tag : getMoreTags(child)) {
				if ("_FIL".equalsIgnoreCase(tag.getTag())
					&& tag.getValue() != null && !tag.getValue().isEmpty()
				) {
					return tag.getValue();
				}
			}
		}
		return null;
	}

	private static String translatePedigreeLabel(String pediType, boolean isFather) {
		// Null arrives when a child that already has a different parent has no pedigree data, and
		// it gets a generic other-father or other-mother label.
		if (pediType == null) {
			return isFather ? I18n.t("gedcom.pedigree.otherFather") : I18n.t("gedcom.pedigree.otherMother");
		}
		String norm = normalizeToken(pediType);
		// Known kinds give adoptive, foster or step labels; any other value is embedded raw into a
		// father or mother label.
		return switch (norm) {
			case "ADOPTED", "ADOPTED_CHILD", "ADOP", "ADOPTION" -> isFather ? I18n.t("gedcom.pedigree.adoptiveFather") : I18n.t("gedcom.pedigree.adoptiveMother");
			case "FOSTER", "FOSTER_CHILD" -> isFather ? I18n.t("gedcom.pedigree.fosterFather") : I18n.t("gedcom.pedigree.fosterMother");
			case "STEP", "STEP_CHILD" -> isFather ? I18n.t("gedcom.pedigree.stepFather") : I18n.t("gedcom.pedigree.stepMother");
			default -> isFather ? I18n.t("gedcom.pedigree.fatherOther", pediType) : I18n.t("gedcom.pedigree.motherOther", pediType);
		};
	}

	/**
	 * Adds a preliminary fact (engagement, banns, contract) to the relation
	 * notes: label with value, date and place, then notes, sources and associations.
	 */
	private static void appendPreliminaryFactNotes(Relation relation, EventFact preFact, Gedcom gedcom, Map<String, de.soldetia.code.stammbaum.model.Person> idMap) {
		// Without value, date or place the note is the label alone, so the fact's existence is
		// still recorded.
		String label = translateFamilyPreliminaryTag(preFact.getTag());
		List<String> details = new ArrayList<String>();
		if (preFact.getValue() != null && !preFact.getValue().isEmpty()) {
			details.add(preFact.getValue());
		}
		String preDate = DateUtil.getGedcomDateStr(preFact.getDate());
		if (preDate != null && !preDate.isEmpty()) {
			details.add(preDate);
		}
		else if (preFact.getDate() != null && !preFact.getDate().isBlank()) {
			details.add(preFact.getDate().trim());
		}
		if (preFact.getPlace() != null && !preFact.getPlace().isEmpty()) {
			details.add(preFact.getPlace());
		}
		if (!details.isEmpty()) {
			relation.addNotes(label, String.join(", ", details));
		}
		else {
			relation.addNotes(label);
		}
		for (Note n : preFact.getNotes()) {
			relation.addNotes(cleanNotePlainText(n.getValue()));
		}
		for (SourceCitation sc : preFact.getSourceCitations()) {
			relation.addNotes(I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
		}
		appendAssociations(preFact, null, idMap, relation::addNotes);
	}

	/**
	 * Builds a relation for a family that has only preliminary facts: the
	 * first one gives begin date and place, all of them go to the notes.
	 */
	private static Relation buildPreliminaryOnlyRelation(int relationId, int categoryId, int spouse1Id, int spouse2Id, EventFact primaryPre, List<EventFact> extraPre, EventFact divFact, Family gedFamily, Gedcom gedcom, Map<String, de.soldetia.code.stammbaum.model.Person> idMap) {
		// The caller supplies the id and inserts the returned relation. Only the first fact gives
		// the begin date and place, while every fact given is noted.
		Relation relation = new Relation();
		relation.setId(relationId);
		relation.setCategoryId(categoryId);
		relation.setPerson1Id(spouse1Id);
		relation.setPerson2Id(spouse2Id);
		String beginDate = DateUtil.getGedcomDateStr(primaryPre.getDate());
		relation.setDateOfBegin(beginDate);
		relation.setPlaceOfBegin(primaryPre.getPlace());
		appendPreliminaryFactNotes(relation, primaryPre, gedcom, idMap);
		for (EventFact extra : extraPre) {
			appendPreliminaryFactNotes(relation, extra, gedcom, idMap);
		}
		attachDivorceAndFamilyMetadata(relation, divFact, gedFamily, gedcom, idMap);
		return relation;
	}

	/**
	 * Adds the divorce fact (end date, place, notes) and the family-level
	 * notes, sources and associations to a relation.
	 */
	private static void attachDivorceAndFamilyMetadata(Relation relation, EventFact divFact, Family gedFamily, Gedcom gedcom, Map<String, de.soldetia.code.stammbaum.model.Person> idMap) {
		// An end date that cannot be converted goes to the notes instead. The end place is set
		// whenever it is non-null, even when it is empty.
		if (divFact != null) {
			String endDate = DateUtil.getGedcomDateStr(divFact.getDate());
			if (endDate != null) {
				relation.setDateOfEnd(endDate);
			}
			else if (divFact.getDate() != null && !divFact.getDate().isBlank()) {
				relation.addNotes(divFact.getDate().trim());
			}
			if (divFact.getPlace() != null) {
				relation.setPlaceOfEnd(divFact.getPlace());
			}
			for (Note dn : divFact.getNotes()) {
				relation.addNotes(cleanNotePlainText(dn.getValue()));
			}
			for (SourceCitation sc : divFact.getSourceCitations()) {
				relation.addNotes(I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
			}
			appendAssociations(divFact, null, idMap, relation::addNotes);
		}
		if (gedFamily != null) {
			for (Note fn : gedFamily.getNotes()) {
				relation.addNotes(cleanNotePlainText(fn.getValue()));
			}
			for (SourceCitation sc : gedFamily.getSourceCitations()) {
				relation.addNotes(I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
			}
			appendAssociations(gedFamily, null, idMap, relation::addNotes);
		}
	}

	/**
	 * Pre-increments the offset, inserts one relation and returns the new offset, which the caller
	 * must store before the next relation is created.
	 */
	private static int addRelation(int categoryId, int relationOffset, int spouse1Id, int spouse2Id, EventFact gedEventFact, EventFact divFact, Family gedFamily, List<EventFact> preliminaryFacts, Gedcom gedcom, Map<String, de.soldetia.code.stammbaum.model.Person> idMap) throws Exception {
		Relation relation = new Relation();
		relationOffset++;
		relation.setId(relationOffset);
		relation.setCategoryId(categoryId);
		relation.setPerson1Id(spouse1Id);
		relation.setPerson2Id(spouse2Id);
		// Date after conversion to app format
		String rawDate = gedEventFact.getDate();
		String date = DateUtil.getGedcomDateStr(rawDate);
		relation.setDateOfBegin(date);
		relation.setPlaceOfBegin(gedEventFact.getPlace());
		// An unconvertible date (e.g. "BET 1774 AND 1779") is kept in the relation notes
		if (date == null && rawDate != null && !rawDate.isBlank()) {
			relation.addNotes(rawDate.trim());
		}
		// The fact's value is cleaned and added as a note line of the relation.
		relation.addNotes(cleanNotePlainText(gedEventFact.getValue()));
		// Fact notes, sources and associations as relation notes
		for (Note note : gedEventFact.getNotes()) {
			relation.addNotes(cleanNotePlainText(note.getValue()));
		}
		for (SourceCitation sc : gedEventFact.getSourceCitations()) {
			relation.addNotes(I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
		}
		appendAssociations(gedEventFact, null, idMap, relation::addNotes);
		// Preliminary facts passed in are noted on this relation; importFile passes them only with
		// the first relation of a family.
		for (EventFact preFact : preliminaryFacts) {
			appendPreliminaryFactNotes(relation, preFact, gedcom, idMap);
		}
		attachDivorceAndFamilyMetadata(relation, divFact, gedFamily, gedcom, idMap);
		DbManager.insertRelation(relation);
		return relationOffset;
	}

	/**
	 * Same offset pattern as addRelation: pre-increment, insert, return. Notes of the source fact,
	 * if there is one, are added as plain text.
	 */
	private static int addContact(int categoryId, int contactOffset, de.soldetia.code.stammbaum.model.Person person, String value, EventFact eventFact) throws Exception {
		Contact contact = new Contact();
		contactOffset++;
		contact.setId(contactOffset);
		contact.setCategoryId(categoryId);
		contact.setPersonId(person.getId());
		contact.setContactId(value);
		if (eventFact != null) {
			for (Note note : eventFact.getNotes()) {
				contact.addNotes(cleanNotePlainText(note.getValue()));
			}
		}
		DbManager.insertContact(contact);
		return contactOffset;
	}

	/**
	 * Inserts an address of the person, with the date range and notes of
	 * the fact it comes from (if any).
	 */
	private static int addAddress(int categoryId, int addressOffset, de.soldetia.code.stammbaum.model.Person person,
								  org.folg.gedcom.model.Address gedAddress, EventFact eventFact, Gedcom gedcom) throws Exception {
		// Begin and end come from the same GEDCOM date: getGedcomDateStr gives the start and
		// getGedcomDateEndStr the end of a range.
		Address address = new Address();
		addressOffset++;
		address.setId(addressOffset);
		address.setCategoryId(categoryId);
		address.setPersonId(person.getId());
		if (eventFact != null && eventFact.getDate() != null) {
			String beginDate = DateUtil.getGedcomDateStr(eventFact.getDate());
			if (beginDate != null) {
				address.setDateOfBegin(beginDate);
			}
			String endDate = DateUtil.getGedcomDateEndStr(eventFact.getDate());
			if (endDate != null) {
				address.setDateOfEnd(endDate);
			}
		}
		// Street = ADR1 + ADR2; state goes into the notes
		// (App has no corresponding column).
		String street = gedAddress.getAddressLine1();
		if (gedAddress.getAddressLine2() != null && !gedAddress.getAddressLine2().isEmpty()) {
			// ADR1 and ADR2 are joined with a comma, so line one and line two become line one,
			// line two; ADR2 alone becomes the street.
			street = (street != null && !street.isEmpty()) ? street + ", " + gedAddress.getAddressLine2() : gedAddress.getAddressLine2();
		}
		address.setStreet(street);
		address.setCity(gedAddress.getCity());
		address.setZipCode(gedAddress.getPostalCode());
		address.setCountry(gedAddress.getCountry());
		// The ADDR value goes into the notes
		address.setNotes(cleanNotePlainText(gedAddress.getValue()));
		if (gedAddress.getState() != null && !gedAddress.getState().isEmpty()) {
			address.addNotes(I18n.t("gedcom.note.stateRegion"), gedAddress.getState());
		}
		if (eventFact != null) {
			for (Note note : eventFact.getNotes()) {
				address.addNotes(cleanNotePlainText(note.getValue()));
			}
			for (SourceCitation sc : eventFact.getSourceCitations()) {
				address.addNotes(I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
			}
		}
		DbManager.insertAddress(address);
		return addressOffset;
	}

	private static int addEvent(int categoryId, int eventOffset, de.soldetia.code.stammbaum.model.Person person, String date, EventFact eventFact, Gedcom gedcom, Map<String, de.soldetia.code.stammbaum.model.Person> idMap) throws Exception {
		Event event = new Event();
		eventOffset++;
		event.setId(eventOffset);
		event.setCategoryId(categoryId);
		event.setPersonId(person.getId());
		event.setDate(date);
		event.setLocation(eventFact.getPlace());
		// Unconvertible date as an event note (see above).
		if (date == null && eventFact.getDate() != null && !eventFact.getDate().isBlank()) {
			event.addNotes(eventFact.getDate().trim());
		}

		// Short values become the label, long ones (100+ characters) go to the notes.
		if (eventFact.getValue() != null && eventFact.getValue().length() >= 100) {
			event.addNotes(cleanNotePlainText(eventFact.getValue()));
		}
		else {
			event.setLabel(eventFact.getValue());
		}

		if (eventFact.getCause() != null && !eventFact.getCause().isEmpty()) {
			event.addNotes(I18n.t("gedcom.note.cause"), eventFact.getCause());
		}
		// Notes, source citations and associations of the fact
		for (Note note : eventFact.getNotes()) {
			event.addNotes(cleanNotePlainText(note.getValue()));
		}
		for (SourceCitation sc : eventFact.getSourceCitations()) {
			event.addNotes(I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
		}
		appendAssociations(eventFact, null, idMap, event::addNotes);

		DbManager.insertEvent(event);
		return eventOffset;
	}

	private static int addJob(int categoryId, int jobOffset, de.soldetia.code.stammbaum.model.Person person, String date, EventFact eventFact, Gedcom gedcom, Map<String, de.soldetia.code.stammbaum.model.Person> idMap) throws Exception {
		Job job = new Job();
		jobOffset++;
		job.setId(jobOffset);
		job.setCategoryId(categoryId);
		job.setPersonId(person.getId());
		job.setDateOfBegin(date);
		String endDate = DateUtil.getGedcomDateEndStr(eventFact.getDate());
		if (endDate != null) {
			job.setDateOfEnd(endDate);
		}
		// Unconvertible date as job note (see above).
		if (date == null && endDate == null && eventFact.getDate() != null && !eventFact.getDate().isBlank()) {
			job.addNotes(eventFact.getDate().trim());
		}
		job.setLocation(eventFact.getPlace());
		// The organisation comes from the ADDR value, which exportFile writes for jobs.
		if (eventFact.getAddress() != null && eventFact.getAddress().getValue() != null) {
			job.setOrganisation(eventFact.getAddress().getValue());
		}

		// Short values become the label, long ones (100+ characters) go to the notes.
		if (eventFact.getValue() != null && eventFact.getValue().length() >= 100) {
			job.addNotes(cleanNotePlainText(eventFact.getValue()));
		}
		else {
			job.setLabel(eventFact.getValue());
		}

		// Notes, source citations and associations of the fact
		for (Note note : eventFact.getNotes()) {
			job.addNotes(cleanNotePlainText(note.getValue()));
		}
		for (SourceCitation sc : eventFact.getSourceCitations()) {
			job.addNotes(I18n.t("gedcom.note.source"), formatSourceCitation(sc, gedcom));
		}
		appendAssociations(eventFact, null, idMap, job::addNotes);

		DbManager.insertJob(job);
		return jobOffset;
	}

	private static Gedcom parseGedcomFile(File file) throws Exception {
		// Reads three bytes after marking the stream. Anything other than the UTF-8 byte order
		// mark resets it, so the parser sees the file from its first byte.
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
		// Skip a UTF-8 byte order mark, if present.
		bis.mark(4);
		int b1 = bis.read();
		int b2 = bis.read();
		int b3 = bis.read();
		if (!(b1 == 0xEF && b2 == 0xBB && b3 == 0xBF)) {
			bis.reset();
		}
		ModelParser modelParser = new ModelParser();
		Gedcom gedcom = modelParser.parseGedcom(bis);
		// Built once after parsing, before the import resolves references by id.
		gedcom.createIndexes();
		return gedcom;
		}
	}

}
