/*
 * Turns a property string into PhenotypeID matchers, keeping token order: each lowercased token is
 * first tried as a prefixed numeric id, and a token that is not one becomes a wildcard for "*" or
 * a name matcher otherwise.
 */
package genetics.lib.resources.phenotypes.id;

import genetics.lib.tools.Utils;

public class PhenotypeIDFactory {
	public static PhenotypeID[] getIds(String propertyValue) {
		// Null or empty input yields an empty array, not null.
		if (propertyValue == null || propertyValue.isEmpty()) {
			return new PhenotypeID[] {};
		}
		// Lowercasing here makes the prefix checks in getPhenotype case-insensitive and suits
		// PhenotypeIDName, which compares against lowercase names.
		String[] tokens = Utils.tokenizeWithQuotes(propertyValue.toLowerCase());
		PhenotypeID[] phenotypeIDs = new PhenotypeID[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			final String token = tokens[i];
			phenotypeIDs[i] = getPhenotype(token);
			// A prefixed token whose id cannot be read, such as "hp:abc", also falls through to
			// here and is matched as a plain name.
			if (phenotypeIDs[i] == null) {
				if (token.equals("*")) {
					phenotypeIDs[i] = new PhenotypeIDWildcard();
				} else {
					phenotypeIDs[i] = new PhenotypeIDName(token);
				}
			}
		}
		return phenotypeIDs;
	}

	/**
	 * Handles the hp:, omim:, orphanet: and orpha: prefixes, with orpha: and orphanet: giving the
	 * same matcher; an id part of "*" becomes -1, meaning any id of that kind, so "omim:*" gives
	 * PhenotypeIDOMIM(-1), while -2 marks an unreadable id and leads to null, as does an unknown
	 * prefix.
	 */
	public static PhenotypeID getPhenotype(final String token) {
		if (token.startsWith("hp:")) {
			String idString = token.substring(3);
			int id = -2;
			if (idString.equals("*")) {
				id = -1;
			} else {
				id = Utils.parseInt(idString, -2);
			}
			if (id != -2) {
				return new PhenotypeIDHPO(id);
			}
		} else if (token.startsWith("omim:")) {
			String idString = token.substring(5);
			int id = -2;
			if (idString.equals("*")) {
				id = -1;
			} else {
				id = Utils.parseInt(idString, -2);
			}
			if (id != -2) {
				return new PhenotypeIDOMIM(id);
			}
		} else if (token.startsWith("orphanet:")) {
			String idString = token.substring(9);
			int id = -2;
			if (idString.equals("*")) {
				id = -1;
			} else {
				id = Utils.parseInt(idString, -2);
			}
			if (id != -2) {
				return new PhenotypeIDOrpha(id);
			}
		} else if (token.startsWith("orpha:")) {
			String idString = token.substring(6);
			int id = -2;
			if (idString.equals("*")) {
				id = -1;
			} else {
				id = Utils.parseInt(idString, -2);
			}
			if (id != -2) {
				return new PhenotypeIDOrpha(id);
			}
		}
		return null;
	}
}
