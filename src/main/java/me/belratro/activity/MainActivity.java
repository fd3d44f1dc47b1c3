/*
 * Runs the main screen: it switches between two searchable list fragments, music and video, in one
 * content frame, and turns each incoming intent into work for whichever one becomes current. The
 * chosen tab is stored in activity preferences and restored on start. Search, view and
 * playlist-restore intents first select a tab, then queue one callback that runs once showTab has
 * attached that tab's fragment. The options menu handles login or logout, settings and sharing. A
 * first main launch queues catalog loading and offers to uninstall listed older packages.
 */
package me.belratro.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.decence.trandf.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.app.App;
import me.belratro.api.UsersGet;
import me.belratro.auth.AudioDownloadTask;
import me.belratro.auth.AuthDialogTask;
import me.belratro.auth.CachedFileList;
import me.belratro.auth.ErrorHandlingTask;
import me.belratro.auth.LogoutRequest;
import me.belratro.auth.LoginRedirectTask;
import me.belratro.legacy.OldVersionPackages;
import me.belratro.callback.ActionListener;
import me.belratro.callback.Callback;
import me.belratro.media.CatalogItem;
import me.belratro.media.CatalogSection;
import me.belratro.media.MediaFile;
import me.belratro.media.MediaItemList;
import me.belratro.media.UserProfile;
import me.belratro.media.VideoFile;
import me.belratro.provider.MySuggestionProvider;
import me.belratro.search.ListManager;
import me.belratro.search.MusicListFragment;
import me.belratro.search.SearchableListFragment;
import me.belratro.search.VideoSearchFragment;
import me.belratro.ui.BaseVideoList;
import me.belratro.ui.PopularTab;
import me.belratro.ui.SuggestedMusicTab;
import me.belratro.view.AdFrame;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends LifecycleActivity {
    private SharedPreferences prefs;
    private SearchRecentSuggestions searchSuggestions;
    private FragmentManager fragmentManager;
    private ActionBar actionBar;
    /**
     * The fragment in R.id.content, or null while a drop-down switch still waits for its listener;
     * queued actions are delivered only while it is set.
     */
    private Fragment currentFragment;
    /**
     * Static, so a handler set on one instance is still consulted after the activity is recreated.
     */
    private static ActivityResultHandler resultHandler;
    /**
     * Holds at most one queued action; a later setPendingAction replaces one not yet delivered.
     */
    private Callback<SearchableListFragment> pendingAction;
    public static final String SELECTED_TAB = "selected_tab";
    public static final String MUSIC_LIST = MusicListFragment.TAG;
    public static final String VIDEO_LIST = VideoSearchFragment.TAG;
    private List<CatalogItem> catalogItems;
    private List<CatalogSection> catalogSections;
    private Menu menu;
    /**
     * The order fixes the tab positions, MUSIC_LIST at 0 and VIDEO_LIST at 1, and drop-down
     * position i shows tabs[i]. Each entry is also the fragment class name passed to
     * Fragment.instantiate.
     */
    private static final String[] tabs = {MUSIC_LIST, VIDEO_LIST};
    public static final byte MUSIC_POSITION = (byte) Arrays.asList(tabs).indexOf(MUSIC_LIST);
    public static final byte VIDEO_POSITION = (byte) Arrays.asList(tabs).indexOf(VIDEO_LIST);

    InterstitialAd interstitialAd;
    private boolean tabsInitialized;

    public MainActivity() {
        super();
        searchSuggestions = new SearchRecentSuggestions(this, MySuggestionProvider.AUTHORITY, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.a_main);

        prefs = getPreferences(MODE_PRIVATE);
        fragmentManager = getSupportFragmentManager();
        actionBar = getActionBar();

        // When App.checkVo() is true no drop-down is built and selectTab shows tabs directly;
        // otherwise every tab change goes through the drop-down's listener.
        if(!App.checkVo()) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(actionBar.getThemedContext(),
                R.array.navigation_array, android.R.layout.simple_spinner_dropdown_item);
            actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
                    showTab(itemPosition);
                    return true;
                }
            });
        }

        // Restores the stored tab, then handles the launch intent with firstRun true. That is the
        // only path that loads the catalog and runs the first-launch prompts.
        super.onCreate(savedInstanceState);
        selectTab(getSelectedTab());
        handleIntent(getIntent(), true);

        // The interstitial is created only when App.checkNr() is true; onStart repeats that check
        // before it touches the field.
        if(App.checkNr()) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(AdFrame.getDefaultAdUnitId());
            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest interstitialAdRequest = builder.build();
            interstitialAd.loadAd(interstitialAdRequest);
        }
    }

    @Override
    protected void onStart() {
        // The ad is shown only if it has finished loading; one still loading is skipped here.
        if(App.checkNr() && interstitialAd.isLoaded()) interstitialAd.show();
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem loginItem = menu.findItem(R.id.action_login);
        UserProfile userData = UsersGet.getSessionUser();
        // Evaluated each time the menu is prepared, so the title follows the current session
        // user's name.
        loginItem.setTitle(userData != null? getString(R.string.log_out) + " (" + userData.getName() + ")"
                : getString(R.string.log_in));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_login:
                // With a session user this logs out and resets the title at once; without one it
                // starts a login task.
                if(UsersGet.getSessionUser() != null) {
                    new LogoutRequest(true).start(this);
                    item.setTitle(getString(R.string.log_in));
                } else {
                    new LoginRedirectTask().start(this);
                }
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, Preferences.class));
                break;
            case R.id.menu_item_share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Sends AppRater.URL_PLAY_STORE as plain text through a system chooser that has no
                // title.
                shareIntent.putExtra(Intent.EXTRA_TEXT, AppRater.URL_PLAY_STORE);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, null));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        handleIntent(intent, false);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Without a handler the result goes to the fragments. Once it reports the result handled
        // it is cleared, so it runs at most once.
        if (resultHandler != null && resultHandler.handleActivityResult(requestCode, resultCode, data)) resultHandler = null;
        else super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleIntent(final Intent intent, final boolean firstRun) {
        // Only ACTION_MAIN depends on firstRun: a main intent that arrives through onNewIntent
        // does nothing, while the other actions are handled on either path.
        final String intentAction = intent.getAction();
        if(intentAction != null) {
            if (intentAction.equals(Intent.ACTION_MAIN) && firstRun) {
                loadCatalog();
                promptUninstallOldVersions();
                if(App.isYandex()) new AppRater().maybePromptRating(this);
            } else if(intentAction.equals("me.belratro.action.RESTORE_PLAYLIST")) {
                selectTab(MUSIC_POSITION);
                setPendingAction(new Callback<SearchableListFragment>() {
                    @Override
                    public void onResult(SearchableListFragment fragment) {
                        ((MusicListFragment) fragment).restorePlaylist();
                    }
                });
            } else if(intent.getAction().equals(Intent.ACTION_SEARCH)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                // An empty query is still searched but is not saved as a recent suggestion.
                if(!query.equals("")) {
                    searchSuggestions.saveRecentQuery(query, null);
                }
                // The tab comes from the intent's SELECTED_TAB extra. Without it the tab is video
                // when App.checkVo() is true and music otherwise. The query runs once that tab's
                // fragment is current.
                int tabPosition = intent.getIntExtra(SELECTED_TAB, defaultTabPosition());
                selectTab(tabPosition);
                setPendingAction(new Callback<SearchableListFragment>() {
                    @Override
                    public void onResult(SearchableListFragment fragment) {
                        fragment.search(query);
                    }
                });
            } else if(intentAction.equals(AudioDownloadTask.ACTION)) {
                // Starts a download of the serialized MediaFile in the ENTITY extra, without
                // changing tabs.
                AuthDialogTask task = new AudioDownloadTask((MediaFile) intent.getExtras().getSerializable(AudioDownloadTask.ENTITY), true);
                task.start(this);
            } else if(intentAction.equals(Intent.ACTION_VIEW)) {
                int tabPosition = intent.getIntExtra(SELECTED_TAB, defaultTabPosition());
                selectTab(tabPosition);
                setPendingAction(new Callback<SearchableListFragment>() {
                    @Override
                    public void onResult(SearchableListFragment fragment) {
                        // The captured intent's data URI is read when the callback runs, after the
                        // tab is shown.
                        fragment.openUri(intent.getData());
                    }
                });
            }
        }
    }

    private byte defaultTabPosition() {
        return (byte) (App.checkVo() ? VIDEO_POSITION : MUSIC_POSITION);
    }

    public int getSelectedTab() {
        // Returns the last tab stored by showTab, or the default position if none has been stored
        // yet.
        return prefs.getInt(SELECTED_TAB, defaultTabPosition());
    }

    /**
     * With the drop-down, selection goes through the action bar, whose listener calls showTab, so
     * the drop-down and the content stay in step. The listener runs on the drop-down's next
     * layout: until then no tab counts as shown, so a pending action waits for the new one.
     */
    private void selectTab(final int position) {
        if(tabsInitialized || App.checkVo()) showTab(position);
        else {
            // Only a real change of index clears it. For an unchanged index currentFragment stays
            // set, so setPendingAction can deliver at once.
            if(actionBar.getSelectedNavigationIndex() != position) currentFragment = null;
            actionBar.setSelectedNavigationItem(position);
        }
    }

    private void showTab(final int position) {
        // Stored on every switch, so getSelectedTab restores this tab on the next start.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SELECTED_TAB, position);
        editor.apply();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The new fragment is added under the tab's class name as its tag.
        String tag = tabs[position];

        // Whatever is in the content frame is detached first. If it is the same tab, the attach
        // below re-adds it in the same transaction.
        Fragment previousTab = fragmentManager.findFragmentById(R.id.content);
        if(previousTab != null) transaction.detach(previousTab);

        // A detached fragment keeps its tag, so a tab visited before is reattached with its state
        // instead of being created again.
        currentFragment = fragmentManager.findFragmentByTag(tabs[position]);

        if(currentFragment == null) {
            // The tabs entries are used as class names here, so each TAG constant has to name its
            // own fragment class.
            currentFragment = Fragment.instantiate(this, tabs[position]);
            transaction.add(R.id.content, currentFragment, tag);
        } else {
            transaction.attach(currentFragment);
        }

        transaction.commit();
        // Run at once, so that the fragment is found by its tag right after selectTab.
        fragmentManager.executePendingTransactions();
        // The fragment is cast to SearchableListFragment, so every class in tabs has to be one.
        deliverPendingAction((SearchableListFragment) currentFragment);
    }

    private void deliverPendingAction(final SearchableListFragment list) {
        // The action is cleared after it runs, so it runs at most once; with nothing queued this
        // does nothing.
        if(pendingAction != null) {
            pendingAction.onResult(list);
            pendingAction = null;
        }
    }

    public void setPendingAction(final Callback<SearchableListFragment> callback) {
        pendingAction = callback;
        // Delivered at once when a tab is current; otherwise it is held until the next showTab.
        if(currentFragment != null) deliverPendingAction((SearchableListFragment) currentFragment);
    }

    private void loadCatalog() {
        // Queued like any other action, so it reaches whichever tab is shown first. The load
        // itself waits until that fragment reports that it has loaded.
        setPendingAction(new Callback<SearchableListFragment>() {
            @Override
            public void onResult(final SearchableListFragment fragment) {
                fragment.setOnLoadedListener(new ActionListener() {
                    @Override
                    public void onAction() {
                        fragment.getLoader().load(new Callback<ListManager<MediaFile>>() {
                            @Override
                            public void onResult(final ListManager<MediaFile> r) {
                                // The tab loaders get the application context, and the activity is
                                // passed only to loadAndNotify. A music list gets
                                // SuggestedMusicTab for a direct account and PopularTab otherwise;
                                // a video list gets PopularCatalogLoader. Each one then receives
                                // the ListManager r.
                                Context context = getApplicationContext();
                                (fragment.isMusicList() ? ErrorHandlingTask.isDirectAccount() ? new SuggestedMusicTab(context) : new PopularTab(context)
                                                        : new PopularCatalogLoader(context)).loadAndNotify(MainActivity.this, r);
                            }
                        });
                    }
                });
            }
        });

    }

    private void promptUninstallOldVersions() {
        // Gathers the three lists of older package names, then keeps only the names found among
        // installed packages.
        List<String> foundApps = new ArrayList<String>();
        foundApps.addAll(Arrays.asList(OldVersionPackages.PREVIOUS_PACKAGES));
        foundApps.addAll(Arrays.asList(OldVersionPackages.OLD_PACKAGES));
        foundApps.addAll(Arrays.asList(OldVersionPackages.LEGACY_PACKAGES));

        List<String> installedApps = new ArrayList<String>();
        for(PackageInfo info : getPackageManager().getInstalledPackages(0)) {
            installedApps.add(info.packageName);
        }

        // retainAll keeps the order and any duplicates of foundApps. One dialog opens for each
        // remaining entry, stacked over each other.
        foundApps.retainAll(installedApps);

        for(final String oldPackage : foundApps) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.uninstall_old_version);
            builder.setPositiveButton(R.string.uninstall,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            dialogInterface.dismiss();
                            // A package: URI with ACTION_DELETE opens the system uninstall screen
                            // for this one package. The dialog has no negative button, so
                            // declining means dismissing it.
                            Uri packageUri = Uri.fromParts("package", oldPackage, null);
                            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                            startActivity(uninstallIntent);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * These catalog lists are stored for other code to read; each stays null until set.
     */
    public void setCatalogItems(final List<CatalogItem> catalogItems) {
        this.catalogItems = catalogItems;
    }

    public void setCatalogSections(final List<CatalogSection> catalogSections) {
        this.catalogSections = catalogSections;
    }

    public List<CatalogItem> getCatalogItems() {
        return catalogItems;
    }

    public List<CatalogSection> getCatalogSections() {
        return catalogSections;
    }

    public static class VideoCatalogRequest extends CachedFileList<VideoFile> {

        static final String VIDEO_GET_CATALOG = "video.getCatalog";
        static final String UGC = "ugc";
        static final String NEXT = "next";

        /**
         * The next-page cursor, read from the "next" field of the last parsed response; setOffset
         * sends it as the from parameter.
         */
        private String nextPage;

        VideoCatalogRequest() {
            super(VIDEO_GET_CATALOG, null);
            // This request is neither cached nor requires sign-in.
            cacheEnabled = false;
            requiresAuth = false;
        }

        @Override
        protected MediaItemList<VideoFile> parseResponse(JSONObject result) {
            try {
                // While cacheKey is still the catalog method, the response holds several blocks.
                // Only the block whose id is ugc is used, for both its items and its next cursor.
                // Once setOffset has switched cacheKey, later pages come straight from the section
                // and go to the superclass parser.
                if(cacheKey.equals(VIDEO_GET_CATALOG)) {
                    JSONArray items = result.getJSONObject("response").getJSONArray("items");
                    JSONObject ugc = null;
                    JSONObject item = null;
                    for (int i = 0; i < items.length(); i++) {
                        item = items.getJSONObject(i);
                        if (item.getString("id").equals(UGC)) {
                            ugc = item;
                            break;
                        }
                    }
                    items = ugc.getJSONArray("items");
                    nextPage = ugc.getString(NEXT);
                    return parseItems(items, new MediaItemList<VideoFile>());
                }
                nextPage = result.getJSONObject("response").getString(NEXT);
                return super.parseResponse(result);
            } catch (Throwable t) {
                // The throw is there only for the compiler, because sneakyThrow itself throws t
                // unwrapped, whether it is checked or not.
                throw sneakyThrow(t);
            }
        }

        @Override
        public void setOffset(long offset) {
            // Moves this request from the catalog to its ugc section and pages by the saved
            // cursor, so it relies on an earlier parse having set nextPage.
            cacheKey = "video.getCatalogSection";
            queryParams.put("section_id", UGC);
            queryParams.put("from", nextPage);
        }

        // Rethrows checked exceptions (e.g. JSONException) without declaring them.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    public static class PopularCatalogLoader extends BaseVideoList {
        /**
         * The video tab loader used by loadCatalog: a BaseVideoList labeled with R.string.popular
         * and backed by a new VideoCatalogRequest.
         */
        public PopularCatalogLoader(Context context) {
            super();
            attachByResId(context, R.string.popular, new VideoCatalogRequest());
        }
    }
}
