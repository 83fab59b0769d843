/*
 * Defines three choices for which partners of a person are shown, each displayed through a label
 * looked up by key with I18n.t.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.util.I18n;

/**
 * Enumeration of which partners of a person are shown.
 */
public enum PartnerView {
	
	NoPartners, SpousesOnly, AllPartners;
	
	/**
	 * Each constant maps to its own key; a constant added without a case would fall to default and
	 * return null.
	 */
	public String toString() {
		String s = null;
		switch (this) {
		case NoPartners:
			s = I18n.t("enum.partnerView.noPartners");
			break;
		case SpousesOnly:
			s = I18n.t("enum.partnerView.spousesOnly");
			break;
		case AllPartners:
			s = I18n.t("enum.partnerView.allPartners");
			break;
		default:
			break;
		}
		return s;
	}
}
