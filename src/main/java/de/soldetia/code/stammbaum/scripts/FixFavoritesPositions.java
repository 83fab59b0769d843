/*
 * Renumbers favorites so that their positions run 1, 2, 3 with no gaps. buildReport sorts a copy
 * of App.favorites by position and walks it with a counter. Each favorite whose position differs
 * from the counter becomes a finding with a fix action. Applying a fix stores the new position and
 * re-sorts the shared in-memory list.
 */
package de.soldetia.code.stammbaum.scripts;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Favorite;
import de.soldetia.code.stammbaum.model.Person;
import de.soldetia.code.stammbaum.persist.DbManager;
import de.soldetia.code.stammbaum.ui.PersonIndexes;
import de.soldetia.code.stammbaum.util.I18n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This {@linkplain Script} fixes gaps in the positions of {@link App#favorites}.
 */
public class FixFavoritesPositions extends Script {
	@Override
	public String getName() {
		return I18n.t("script.fixFavoritesPositions.name");
	}

	@Override
	public String getDescription() {
		return I18n.t("script.fixFavoritesPositions.desc");
	}

	@Override
	public ScriptCategory getCategory() {
		return ScriptCategory.DATABASE;
	}

	@Override
	protected ScriptReport buildReport() {
		ScriptReport report = new ScriptReport();
		// With no favorites loaded, the report stays empty.
		if (App.favorites == null)
			return report;

		List<Favorite> favs = new ArrayList<>(App.favorites.getList());
		// Sorting the copy lets the counter equal each favorite's rank, so positions 1, 3, 7
		// become 1, 2, 3.
		favs.sort(Comparator.comparingInt(Favorite::getPosition));
		String lblPos = I18n.t("media.col.position");
		int posFav = 1;
		for (final Favorite fav : favs) {
			if (fav.getPosition() != posFav) {
				final Favorite targetFav = fav;
				final int oldPos = fav.getPosition();
				final int newPos = posFav;

				Person p = App.persons != null ? App.persons.getById(fav.getId()) : null;
				String subj = p != null ? formatPersonLabel(p) : "#" + fav.getId();
				String line = fav + " =>" + newPos;
				report.addFinding(new ScriptFinding("fixFavPos:" + fav.getId(), subj, lblPos, String.valueOf(oldPos), String.valueOf(newPos), line,
						p != null ? new ScriptNavigationTarget.PersonField(p.getId(), PersonIndexes.ID_IDX) : null,
						new ScriptFinding.FixAction() {
					@Override
					public boolean isStillApplicable() {
						// The fix applies only while the position still matches the one seen when
						// the report was built.
						if (targetFav.getPosition() == oldPos)
							return true;
						return false;
					}

					@Override
					public boolean apply() throws Exception {
						// Set position and store it in the database
						targetFav.setPosition(newPos);
						DbManager.updateFavorite(targetFav);
						// Keep the in-memory favorites list sorted by position
						App.favorites.getList().sort(Comparator.comparingInt(Favorite::getPosition));
						return true;
					}
				}, false));
			}
			// The counter advances for every favorite, including ones that already have the right
			// position.
			posFav++;
		}
		return report;
	}
}
