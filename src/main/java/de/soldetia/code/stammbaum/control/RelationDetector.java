/*
 * Collects the partner-like persons of one person (spouses, partners and the other parents of
 * their children), each tagged with a PartnerType. It also maps relation categories and partner
 * types to localized labels. Relation rows come from the table model of a RelationsTablePanel
 * built for the PersonView given at construction.
 */
package de.soldetia.code.stammbaum.control;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.control.model.PartnerEntry;
import de.soldetia.code.stammbaum.control.model.PartnerType;
import de.soldetia.code.stammbaum.control.model.RelationNode;
import de.soldetia.code.stammbaum.model.PartnerView;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.model.Relation;
import de.soldetia.code.stammbaum.ui.PersonView;
import de.soldetia.code.stammbaum.ui.comp.AdvancedTableModel;
import de.soldetia.code.stammbaum.ui.subpanels.RelationsTablePanel;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class RelationDetector {

	private PersonView personView;
	
	public RelationDetector(PersonView personView) {
		this.personView = personView;
	}

	/**
	 * All spouses and partners plus co-parents.
	 */
	public Set<PartnerEntry> getPartners(Person person) {
		return getPartners(person, PartnerView.AllPartners, true);
	}
	
	/**
	 * partnerView decides who enters the result: NoPartners adds no spouses or partners,
	 * AllPartners adds both, and any other value adds spouses only. Every row still sets the type
	 * map. Spouse always overwrites, while Partner and Parent are set only if absent, so Spouse
	 * wins over both and Partner over Parent.
	 */
	public Set<PartnerEntry> getPartners(Person person, PartnerView partnerView, boolean relParents) {
		// Builds a fresh panel per call, and setPerson loads this person's relation rows into its
		// model.
		RelationsTablePanel tblRelations = new RelationsTablePanel(personView);
		AdvancedTableModel<Relation> relationsTableModel = tblRelations.getTableModel();
		relationsTableModel.setPerson(person);

		Map<Person, PartnerType> relationMap = new HashMap<>();
		Set<Person> relations = new HashSet<>();
		
		for (int i = 0; i < relationsTableModel.getRowCount(); i++) {
			Relation r = relationsTableModel.getDatasetAt(i);
			// Identity comparison picks the other side of the row; a row without that person is
			// skipped.
			Person p = (r.getPerson1() == person) ? r.getPerson2() : r.getPerson1();
			if (p == null)
				continue;
			if (r.getCategoryId() == App.CAT_RELATION_MARRIAGE_ID
					|| r.getCategoryId() == App.CAT_RELATION_REL_MARRIAGE_ID) {
				relationMap.put(p, PartnerType.Spouse);
				if (partnerView != PartnerView.NoPartners)
					relations.add(p);
			} else if (r.getCategoryId() == App.CAT_RELATION_PARTNER_ID) {
				if (!relationMap.containsKey(p))
					relationMap.put(p, PartnerType.Partner);
				if (partnerView == PartnerView.AllPartners)
					relations.add(p);
			}
		}    		
		
		
		if (relParents) {
			// A child's other parent counts as co-parent. Children where this person is neither
			// father nor mother are skipped, as are missing parents (null or id 0).
			for (Person child : person.getChildren()) {
				Person parent;
				if (child.getFatherId() == person.getId())
					parent = child.getMother();
				else if (child.getMotherId() == person.getId())
					parent = child.getFather();
				else
					continue;
				if (parent == null || parent.getId() == 0 || parent == person)
					continue;
				if (!relationMap.containsKey(parent))
					relationMap.put(parent, PartnerType.Parent);
				if (relParents)
					relations.add(parent);
			}
		}
		// Sorted and deduplicated by the ordering of PartnerEntry.
		Set<PartnerEntry> relationEntries = new TreeSet<>();
		for (Person p : relations) {
			PartnerType rt = relationMap.get(p);
			relationEntries.add(new PartnerEntry(p, rt));
		}
		return relationEntries;
	}

	/**
	 * Uses the gendered key for "M" and "F" and the neutral key for any other code such as "P"; an
	 * unknown category throws.
	 */
	public static String getLabel(RelationNode relationNode) {
		String sex = relationNode.sex();
		return switch (relationNode.categoryId()) {
		case App.CAT_RELATION_MARRIAGE_ID, App.CAT_RELATION_REL_MARRIAGE_ID
			-> (switch (sex) {
					case "M" -> I18n.t("relation.husband");
					case "F" -> I18n.t("relation.wife");
					default -> I18n.t("relation.marriage");
				});
		case App.CAT_RELATION_FRIENDSHIP_ID
			-> (switch (sex) {
					case "M" -> I18n.t("relation.friendM");
					case "F" -> I18n.t("relation.friendF");
					default -> I18n.t("relation.friendship");
				});
		case App.CAT_RELATION_PARTNER_ID
			-> (switch (sex) {
					case "M" -> I18n.t("relation.partnerM");
					case "F" -> I18n.t("relation.partnerF");
					default -> I18n.t("relation.partnership");
				});
		default
			-> throw new RuntimeException("unknown relation category id: " + relationNode.categoryId());
		};
	}
	
	/**
	 * Any sex other than "F" gets the male key. PartnerType values other than Spouse and Partner
	 * get the child-mother or child-father key.
	 */
	public static String getLabel(Person person, PartnerType partnerType) {
		String label;
		if (partnerType.equals(PartnerType.Spouse))
			if (person.getSex().equals("F"))
				label = I18n.t("relation.wife");
			else
				label = I18n.t("relation.husband");
		else if (partnerType.equals(PartnerType.Partner))		
			if (person.getSex().equals("F"))
				label = I18n.t("relation.partnerF");
			else
				label = I18n.t("relation.partnerM");
		else
			if (person.getSex().equals("F"))
				label = I18n.t("relation.childMother");
			else
				label = I18n.t("relation.childFather");
		return label;
	}
	
}
