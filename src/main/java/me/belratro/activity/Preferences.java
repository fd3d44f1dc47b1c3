/*
 * Builds the settings screen and holds static settings helpers that other code reads. The activity
 * hosts one SettingsFragment and passes resume, pause and destroy to a single registered lifecycle
 * listener. The fragment fills the screen from XML and drops entries depending on App flags. It
 * also lets the user browse for music and movie folders in a dialog, resets stored warnings, and
 * keeps the video quality summary current through a listener held between resume and pause.
 * getMusicFolder, getMoviesFolder and getVideoQualityIndex read the same default preferences that
 * the folder picker and the quality setting write.
 */
package me.belratro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.decence.trandf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import me.app.App;
import me.belratro.view.AdFrame;

public class Preferences extends PreferenceActivity implements LifecycleListenerRegistry {

    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Kept so the shared folder click handler can tell which preference opened it and which
         * key to write.
         */
        private Preference musicFolderPref;
        private Preference moviesFolderPref;

        public SettingsFragment() {
            super();
        }

        /**
         * Runs on a change to any key, not only VIDEO_QUALITY, and only refreshes that summary.
         */
        OnSharedPreferenceChangeListener prefListener = new OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
                updateQualitySummary();
            }
        };

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // Set once here; later changes reach it through prefListener.
            updateQualitySummary();

            Preference version = findPreference("version");
            version.setSummary(App.getVersionName());

            Preference rate = findPreference("rate");
            // The rate entry stays only when App.isYandex() is true, pointing at
            // AppRater.playStoreIntent; otherwise it is removed.
            if(App.isYandex()) {
                rate.setIntent(AppRater.playStoreIntent);
            } else {
                getPreferenceScreen().removePreference(rate);
            }

            // In debug builds the debug section shows the string nr with its first letter
            // upper-cased, plus the package name. In other builds the whole section is removed.
            if(App.isDebug()) {
                char[] name = "nr".toCharArray();
                name[0] = Character.toUpperCase(name[0]);
                String storeName = new String(name);
                findPreference("store").setSummary(storeName);
                findPreference("package").setSummary(App.packageName);
            } else {
                getPreferenceScreen().removePreference(findPreference("debug"));
            }

            final Preference resetWarnings = findPreference("reset_warnings");

            // Both are looked up before any removal, so the setup below still works on the music
            // entry even after checkVo has taken it out of its category.
            musicFolderPref = findPreference(DIRECTORY_MUSIC_KEY);
            moviesFolderPref = findPreference(DIRECTORY_MOVIES_KEY);

            if(App.checkVo()) {
                ((PreferenceCategory) findPreference("prefs_download")).removePreference(findPreference(DIRECTORY_MUSIC_KEY));
            }

            // In save mode getFolder uses the app's own external directories, so the whole
            // download category is removed and no picker is wired.
            if(App.isSaveMode()) ((PreferenceScreen) findPreference("prefs_screen")).removePreference((PreferenceCategory) findPreference("prefs_download"));
            else {
                OnPreferenceClickListener onFolderClick = new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // A single placeholder item makes the dialog build a ListView; the real
                        // adapter replaces it below.
                        builder.setItems(new String[]{""}, null);
                        builder.setTitle(preference.getTitle());
                        builder.setPositiveButton(android.R.string.ok, null);
                        AlertDialog dialog = builder.create();

                        // Shown before the adapter is built, because the dialog's buttons only
                        // exist after show and the adapter's constructor needs the positive
                        // button.
                        dialog.show();

                        class FolderBrowserAdapter extends ArrayAdapter<String> implements OnItemClickListener {

                            class ViewHolder {
                                TextView label;
                            }

                            /**
                             * The rows of the list. When hasParent is true, index 0 is the parent
                             * folder shown as "..", followed by the sorted children.
                             */
                            private ArrayList<File> entries;
                            private AlertDialog dialog;
                            private boolean hasParent;
                            private LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                            FolderBrowserAdapter(final AlertDialog dialog) {
                                // No items are added to the ArrayAdapter itself; getCount and
                                // getView read entries instead.
                                super(dialog.getContext(), 0);
                                this.dialog = dialog;
                                // Setting this listener replaces the dialog's own button handling,
                                // so the dialog no longer closes by itself and dismiss is called
                                // explicitly.
                                this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        String key = null;
                                        // The button text holds the absolute path of the folder
                                        // being browsed, set by navigate, so OK saves that folder.
                                        String folder = ((Button) view).getText().toString();
                                        preference.setSummary(folder);

                                        if (preference == musicFolderPref) {
                                            key = DIRECTORY_MUSIC_KEY;
                                        } else if(preference == moviesFolderPref) {
                                            key = DIRECTORY_MOVIES_KEY;
                                        }

                                        SharedPreferences.Editor editor = defaultPrefs.edit();
                                        editor.putString(key, folder);
                                        editor.apply();

                                        FolderBrowserAdapter.this.dialog.dismiss();
                                    }
                                });

                                // Browsing starts at the folder currently configured for this
                                // preference.
                                File folder = null;
                                if(preference == musicFolderPref) folder = getMusicFolder();
                                else if(preference == moviesFolderPref) folder = getMoviesFolder();
                                navigate(folder);
                            }

                            @Override
                            public View getView(final int position, View view, final ViewGroup parent) {
                                ViewHolder holder;
                                // Rows without a ViewHolder tag are inflated anew; tagged rows are
                                // reused.
                                if (view == null || view.getTag() == null) {
                                    view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                                    holder = new ViewHolder();
                                    holder.label = (TextView) view.findViewById(android.R.id.text1);
                                    view.setTag(holder);
                                } else {
                                    holder = (ViewHolder) view.getTag();
                                }
                                holder.label.setText(hasParent && position == 0? ".." : entries.get(position).getName());
                                return view;
                            }

                            @Override
                            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                                File folder = entries.get(position);
                                // Only folders can be entered; a tap on a file does nothing.
                                if (folder.isDirectory()) {
                                    navigate(folder);
                                    notifyDataSetChanged();
                                }
                            }

                            private void navigate(final File folder) {
                                entries = filter(folder.listFiles(), false, false);
                                // At the external storage root no ".." row is added, so the list
                                // gives no way to go above it.
                                hasParent = !folder.equals(Environment.getExternalStorageDirectory());
                                if(hasParent) entries.add(0, folder.getParentFile());
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                        .setText(folder.getAbsolutePath());
                            }

                            /**
                             * Here both flags are false: files and folders are listed, hidden
                             * entries are dropped, and the rest are sorted by path. The parent is
                             * inserted after sorting, so it stays first. A folder that can't be
                             * listed (files is null) shows no entries.
                             */
                            private ArrayList<File> filter(final File[] files, final boolean justDirectories, final boolean all) {
                                ArrayList<File> entries = new ArrayList<File>();
                                for (File file : files == null ? new File[0] : files) {
                                    if ((!justDirectories || file.isDirectory()) &&
                                        (all || !file.isHidden())) entries.add(file);
                                }
                                Collections.sort(entries);
                                return entries;
                            }

                            @Override
                            public int getCount() {
                                return entries.size();
                            }
                        }

                        FolderBrowserAdapter adapter = new FolderBrowserAdapter(dialog);
                        ListView list = dialog.getListView();
                        list.setAdapter(adapter);
                        list.setOnItemClickListener(adapter);

                        return true;
                    }
                };

                musicFolderPref.setOnPreferenceClickListener(onFolderClick);
                moviesFolderPref.setOnPreferenceClickListener(onFolderClick);

                musicFolderPref.setSummary(getMusicFolder().getPath());
                moviesFolderPref.setSummary(getMoviesFolder().getPath());
            }

            resetWarnings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    final Activity context = getActivity();
                    SharedPreferences prefs = context.getSharedPreferences(WARNING_SETTINGS, MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(QUALITY_WARNING);
                    editor.apply();
                    Toast.makeText(context, R.string.warnings_reset, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        /**
         * The stored quality is an index, and its label is the matching height; for example index
         * 3 shows 720.
         */
        private void updateQualitySummary() {
            findPreference(VIDEO_QUALITY)
                .setSummary(qualityLabels[getVideoQualityIndex(getActivity())]);
        }

        @Override
        public void onViewCreated(final View view, final Bundle savedInstanceState) {
            // Walk up to the enclosing LinearLayout and append the ad banner there.
            ViewGroup c = (ViewGroup) view;
            while(!(c instanceof LinearLayout)) c = (ViewGroup) c.getParent();
            c.addView(new AdFrame(getActivity()));
        }

        @Override
        public void onResume() {
            // Paired with onPause, so the listener is held only while the fragment is in the
            // foreground.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
            super.onResume();
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
            super.onPause();
        }
    }

    private LifecycleListener lifecycleListener;
    /**
     * Keys used in the default shared preferences by the XML entries, the folder picker and
     * getFolder.
     */
    private static final String DIRECTORY_MUSIC_KEY = "music_folder";
    private static final String DIRECTORY_MOVIES_KEY = "movies_folder";
    public static final String WARNING_SETTINGS = "warning_settings";
    /**
     * reset_warnings removes this key from WARNING_SETTINGS.
     */
    public static final String QUALITY_WARNING = "quality_warning_1";
    public static final String VIDEO_QUALITY = "video_quality";



    @Override
    public void addListener(final LifecycleListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.lifecycleListener = listener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SettingsFragment settingsFragment = new SettingsFragment();
        transaction.add(android.R.id.content, settingsFragment);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        // In each of these three callbacks the listener is told before the activity's own handling
        // runs.
        if(lifecycleListener != null) lifecycleListener.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(lifecycleListener != null) lifecycleListener.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(lifecycleListener != null) lifecycleListener.onDestroy();
        super.onDestroy();
    }

    public static File getMusicFolder() {
        return getFolder(Environment.DIRECTORY_MUSIC);
    }

    public static File getMoviesFolder() {
        return getFolder(Environment.DIRECTORY_MOVIES);
    }

    private static File getFolder(String type) {
        File folder;

        // Save mode uses the app's own external directory for the type. Otherwise the path stored
        // under the type's key is used, defaulting to the public directory, and created if
        // missing.
        if(App.isSaveMode()) {
            folder = App.getContext().getExternalFilesDir(type);
        } else {
            final Map<String, String> preferences = new HashMap<String, String>();
            preferences.put(Environment.DIRECTORY_MUSIC, DIRECTORY_MUSIC_KEY);
            preferences.put(Environment.DIRECTORY_MOVIES, DIRECTORY_MOVIES_KEY);

            final String key = preferences.get(type);
            final String defaultFolder = Environment.getExternalStoragePublicDirectory(type).toString();
            folder = new File(defaultPrefs.getString(key, defaultFolder));

            if (!folder.exists()) folder.mkdirs();

            // If the path is a file, counters are appended until it is not. Each suffix adds to
            // the previous path: a file /x/Music leads to /x/Music0, then /x/Music01 if that is a
            // file too.
            for (int i = 0; folder.isFile(); i++) {
                folder = new File(folder.getPath() + i);
                folder.mkdirs();
            }
        }

        return folder;
    }

    /**
     * The app context's default preferences, read by the static helpers as well as by the
     * fragment.
     */
    private static final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());

    /**
     * Parallel quality steps: index i pairs a height with a width, and qualityLabels[i] is that
     * height as text, from 180 to 1080.
     */
    private static final int[] heights = {180, 360, 480, 720, 1080};
    private static final int[] widths  = {360, 640, 854,1280, 1920};

    public static final String[] qualityLabels;

    static {
        qualityLabels = new String[heights.length];
        for(int i = 0; i < heights.length; i++) qualityLabels[i] = String.valueOf(heights[i]);
    }

    /**
     * A screen up to 6.25% larger than a step still picks that step. For width 1360, 1280 × 1.0625
     * = 1360 is not below 1360, so the index is 3.
     */
    private static final double OVERSCAN_TOLERANCE = 1.0625;
    /**
     * Computed once from the display and reused by later calls.
     */
    private static Integer cachedQualityIndex;

    public static int getVideoQualityIndex(final Activity activity) {
        if(cachedQualityIndex == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

                int height = metrics.heightPixels;
                int width = metrics.widthPixels;

                double larger = Math.max(height, width);
                double smaller = Math.min(height, width);
                int bringHome = 0;

                // Screens wider than 16:9 match their short side against heights; others match
                // their long side against widths. A 1920×1080 screen is exactly 16:9 and uses
                // widths: 1280 × 1.0625 = 1360 is below 1920 but 2040 is not, giving index 4. A
                // 2340×1080 screen uses heights: 1147.5 is not below 1080, also giving 4.
                if(larger / smaller > 16.0/9.0 /* widescreen */) {
                    while(bringHome < heights.length && heights[bringHome] * OVERSCAN_TOLERANCE < smaller) bringHome++;
                    // A screen that passes every step clamps to the top index.
                    cachedQualityIndex = bringHome == heights.length? heights.length - 1 : bringHome;
                } else {
                    while(bringHome < widths.length && widths[bringHome] * OVERSCAN_TOLERANCE < larger) bringHome++;
                    cachedQualityIndex = bringHome == widths.length? widths.length - 1 : bringHome;
                }
            } else {
                // getRealMetrics needs API 17, so older devices get the top step.
                cachedQualityIndex = 4;
            }
        }

        // A stored choice wins, and the computed index is only the default. Both are kept as
        // strings.
        return Integer.parseInt(defaultPrefs.getString(VIDEO_QUALITY, cachedQualityIndex + ""));
    }
}
