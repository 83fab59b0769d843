/*
 * Checks that InLawsDetector.resolve rewrites a path of reference nodes in place, replacing step
 * and in-law patterns with InLawsNode entries. Paths are built from letter strings as stub nodes,
 * and each result is rendered as its in-law type name or, if not replaced, its letter.
 */
package de.soldetia.code.stammbaum.control;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import de.soldetia.code.stammbaum.control.model.InLawsNode;
import de.soldetia.code.stammbaum.control.model.InLawsType;
import de.soldetia.code.stammbaum.control.model.ReferenceNode;
import de.soldetia.code.stammbaum.util.I18n;

/**
 * A path is written as letters in label order, farthest person first ("MS" = spouse of the
 * sibling): M = marriage, S = sibling, P = parent, C = child.
 */
class InLawsDetectorTest {

	/**
	 * Each stub answers true only for the kind its letter names, and its label is that letter, so
	 * a node left unreplaced shows as "P", "S" and so on.
	 */
	private static ReferenceNode node(char kind, String sex) {
		return new ReferenceNode(sex) {
			@Override public boolean isMarriage() { return kind == 'M'; }
			@Override public boolean isSibling() { return kind == 'S'; }
			@Override public boolean isParent() { return kind == 'P'; }
			@Override public boolean isChild() { return kind == 'C'; }
			@Override public String getLabel() { return String.valueOf(kind); }
		};
	}

	/**
	 * All nodes get sex "M", and the list must be mutable because resolve swaps entries inside it.
	 */
	private static List<ReferenceNode> resolve(String kinds) {
		List<ReferenceNode> nodes = new ArrayList<>();
		for (char kind : kinds.toCharArray()) {
			nodes.add(node(kind, "M"));
		}
		InLawsDetector.resolve(nodes);
		return nodes;
	}

	/**
	 * For example "PCM" gives "P Stiefkinder": the last two nodes become one in-law node and the
	 * first is kept.
	 */
	private static String resolved(String kinds) {
		return resolve(kinds).stream()
			.map(n -> n instanceof InLawsNode in ? in.inLawsType().name() : n.getLabel())
			.collect(Collectors.joining(" "));
	}

	@Test
	void replacesStepAndInLawPatterns() {
		// assertAll runs every pattern and reports all failures together instead of stopping at
		// the first.
		assertAll(
			() -> assertEquals("Schwager1", resolved("MS")),
			() -> assertEquals("Schwager2", resolved("SM")),
			() -> assertEquals("Kindseltern", resolved("PC")),
			() -> assertEquals("Stiefeltern", resolved("MP")),
			() -> assertEquals("Stiefkinder", resolved("CM")),
			() -> assertEquals("Schwiegereltern", resolved("PM")),
			() -> assertEquals("Schwiegerkinder", resolved("MC")),
			() -> assertEquals("Schwippschwager1", resolved("MSM")),
			() -> assertEquals("Schwippschwager2", resolved("SMS")),
			() -> assertEquals("Stiefgeschwister", resolved("CMP")),
			() -> assertEquals("P P S", resolved("PPS")),
			// resolved from the end of the path (nearest to the base person) backwards
			() -> assertEquals("Schwager1 Schwippschwager1", resolved("MSMSM")),
			() -> assertEquals("P Stiefkinder", resolved("PCM")));
	}

	@Test
	void inLawTakesTheSexOfTheFarthestPersonForItsLabel() {
		// List.of is immutable, so it is copied into an ArrayList that resolve can rewrite.
		List<ReferenceNode> nodes = new ArrayList<>(List.of(node('M', "F"), node('S', "M")));
		InLawsDetector.resolve(nodes);
		InLawsNode inLaw = (InLawsNode) nodes.get(0);
		// The last check expects sex "P" to give the neutral label key.
		assertAll(
			() -> assertEquals("F", inLaw.sex()),
			() -> assertEquals(I18n.t("inlaws.siblingInLawF"), inLaw.getLabel()),
			() -> assertEquals(I18n.t("inlaws.siblingInLawN"), new InLawsNode(InLawsType.Schwager2, "P").getLabel()));
	}
}
