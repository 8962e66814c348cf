package com.obvilor.myfiles.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that SearchResultActivity saves and Utils.clearSearchHistory
 * clears.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "com.obvilor.myfiles.provider.SuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}//ctor

}//class SuggestionProvider
