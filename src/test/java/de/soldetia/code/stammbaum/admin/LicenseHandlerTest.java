package de.soldetia.code.stammbaum.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.TestApp;
import de.soldetia.code.stammbaum.model.AppLanguage;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.ui.PersonsTestSupport;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licence decisions: no key is the evaluation, a malformed or wrong key is refused, and
 * without a licence the 50-person write limit and the premium check hold (their prompt is
 * answered with Cancel). No valid key is made here.
 */
class LicenseHandlerTest {

	@BeforeEach
	void init() {
		// Config and models are static and shared, so each test starts from defaults, with no
		// stored licence left by another test.
		App.config.setDefault();
		I18n.init(AppLanguage.German);
		App.initModels();
	}

	@Test
	void noKeyIsTheEvaluationAndMalformedOrWrongKeysAreRefused() {
		assertTrue(LicenseHandler.isValid(null));
		// A blank key, even one of a non-breaking space, is taken as no key, and no key is valid
		// as the evaluation.
		assertTrue(LicenseHandler.isValid(" \u00A0"));
		// An empty key is valid but gives no licence.
		assertFalse(LicenseHandler.hasLicense(""));
		// Keys with too few parts and keys whose last part does not match are all refused.
		for (String key : List.of("ABCDEF", "B#Max Muster#", "B#Max Muster#XYZ", "B#Max Muster#" + "00".repeat(32)))
			assertFalse(LicenseHandler.isValid(key), key);

		App.config.setLicense("A#Max Muster#" + "0F".repeat(32));	// a stored wrong key counts as none
		assertEquals(I18n.t("license.evaluation"), LicenseHandler.getTitle());
		assertFalse(LicenseHandler.hasPremiumLicense());
		assertFalse(LicenseHandler.isAdminLicense());
	}

	@Test
	void withoutLicenceTheWriteLimitAndThePremiumCheckHold() throws Exception {
		// The list is filled exactly up to the evaluation limit.
		for (int id = 1; id <= LicenseHandler.EVALUATION_MAX_PERSONS; id++) {
			Person p = new Person();
			p.setId(id);
			App.persons.add(p);
		}
		// Adding 0 persons stays at the limit, so it is allowed without a prompt.
		assertTrue(LicenseHandler.requireWriteLicense(null, 0));
		boolean[] allowed = new boolean[2];
		TestApp.onEdt(() -> {
			// Each Cancel click is set up before its call, since the call waits for an answer to
			// its prompt.
			PersonsTestSupport.clickWhenShown(I18n.t("common.cancel"));
			allowed[0] = LicenseHandler.requireWriteLicense(null, 1);
			PersonsTestSupport.clickWhenShown(I18n.t("common.cancel"));
			allowed[1] = LicenseHandler.requirePremiumLicense(null);
		});
		assertFalse(allowed[0], "51st person");
		assertFalse(allowed[1], "premium");
	}
}
