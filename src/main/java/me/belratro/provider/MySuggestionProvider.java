package me.belratro.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that the search box suggests.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = MySuggestionProvider.class.getName();

	public MySuggestionProvider() {
		setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
	}
}
