/*
 * A settings entry that deletes the saved recent search queries of MySuggestionProvider once the
 * user confirms its dialog. Cancelling leaves them in place.
 */
package me.belratro.activity;

import android.content.Context;
import android.preference.DialogPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;

import me.app.App;
import me.belratro.provider.MySuggestionProvider;

class ClearHistoryDialog extends DialogPreference {
    public ClearHistoryDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // The mode 1 must match the mode the provider was set up with.
            new SearchRecentSuggestions(App.getContext(), MySuggestionProvider.AUTHORITY, 1)
                    .clearHistory();
        }
    }
}
