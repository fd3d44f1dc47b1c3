/*
 * Shows a banner ad inside a frame layout and rebuilds it when screen geometry calls for it. Each
 * constructor runs setupAdView, which, unless a preference turns ads off, replaces any child with
 * a new AdView, ties it to the hosting activity's lifecycle listeners, and fetches the newest
 * search suggestion and session user in a BackgroundTask before building the ad request. The
 * adSize and orientation fields are shared by the no-fill handler and the orientation listener: a
 * smart banner set up in landscape is rebuilt on rotation to portrait, or swapped once for a fixed
 * size when no ad fills.
 */
package me.belratro.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.decence.trandf.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import me.belratro.activity.LifecycleListener;
import me.belratro.activity.LifecycleListenerRegistry;
import me.belratro.api.UsersGet;
import me.belratro.async.BackgroundTask;
import me.belratro.auth.ErrorHandlingTask;
import me.belratro.media.UserProfile;
import me.belratro.provider.MySuggestionProvider;

public class AdFrame extends FrameLayout {

    /**
     * Keys for the ad unit maps built in getDefaultAdUnitId and getAdUnitId; each unit id is CA
     * followed by a per-key suffix.
     */
    public static final String AL = "al";

    public static final String AMAZON = "amazon";

    public static final String CA = "ca-app-pub-0000000000000000/";

    public static final String IN = "international";

    public static final String MV = "mv";

    public static final String NR = "nr";

    public static final String RE = "restricted";

    public static final String RU = "ru";

    public static final String SITE = "site";

    public static final String UA = "ua";

    public static final String VO = "vo";

    public static final String VV = "vv";

    public static final String YANDEX = "yandex";

    /**
     * Has a single constant, so getInstance always yields ADMOB and the switch in setupAdView
     * always takes its ADMOB case.
     */
    public enum AdNetwork {
        ADMOB;

        private static AdNetwork instance;

        public static AdNetwork getInstance() {
            if (instance == null)
                instance = ADMOB;
            return instance;
        }
    }

    /**
     * Static, so once filled it is shared by every AdFrame in the process.
     */
    private static String cachedAdUnitId;

    private static String defaultAdUnitId;

    /**
     * Starts as SMART_BANNER and is changed only by the no-fill handler; the orientation listener
     * rebuilds the ad only while it still holds SMART_BANNER.
     */
    private AdSize adSize = AdSize.SMART_BANNER;

    private OrientationListener configurationListener;

    /**
     * Orientation recorded at the end of the last setupAdView run that got past the preference
     * check; stays 0 if none did.
     */
    private int orientation;

    public AdFrame(Context context) {
        super(context);
        setupAdView();
    }

    public AdFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAdView();
    }

    public AdFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAdView();
    }

    private void setOnConfigurationChangedListener(
            OrientationListener listener) {
        this.configurationListener = listener;
    }

    /**
     * Forwards rotations to the listener installed after the first ad request; before that request
     * is made, configuration changes are ignored.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (configurationListener != null)
            configurationListener.onOrientationChanged(newConfig);
    }

    /**
     * Returns the most recent search suggestion, used as an ad keyword.
     */
    private String getKeyword() {
        // Builds a content URI for the suggestion provider's suggestions path, read in getKeyword.
        Uri uri = new Uri.Builder().authority(MySuggestionProvider.AUTHORITY)
                .appendPath("suggestions")
                .scheme(ContentResolver.SCHEME_CONTENT).build();
        String[] projection = new String[] { "query" };
        Cursor query = getContext().getContentResolver().query(uri, projection,
                null, null, "date desc");
        // Sorted newest first, so the first row is the latest query; an empty cursor yields null.
        String keyword = query.moveToNext() ? query.getString(0) : null;
        query.close();
        return keyword;
    }

    /**
     * Builds the map on first call and keeps its NR entry in a static field, separate from
     * cachedAdUnitId.
     */
    public static String getDefaultAdUnitId() {

        if (defaultAdUnitId == null) {

            Map<String, String> unitIds = new HashMap<String, String>();

            unitIds.put(NR, CA + "0000000001");
            unitIds.put(AL, CA + "0000000002");

            defaultAdUnitId = unitIds.get(NR);
        }
        return defaultAdUnitId;
    }

    /**
     * Same lazy pattern as getDefaultAdUnitId over a larger map; the cached result is the NR
     * entry, and later calls skip the map entirely.
     */
    private static String getAdUnitId() {
        if (cachedAdUnitId == null) {

            Map<String, String> unitIds = new HashMap<String, String>();

            unitIds.put(RU, CA + "0000000003");
            unitIds.put(IN, CA + "0000000004");
            unitIds.put(RE, CA + "0000000005");
            unitIds.put(NR, CA + "0000000006");
            unitIds.put(VO, CA + "0000000007");
            unitIds.put(AL, CA + "0000000008");
            unitIds.put(VV, CA + "0000000009");
            unitIds.put(SITE, CA + "0000000010");
            unitIds.put(MV, CA + "0000000011");
            unitIds.put(YANDEX, CA + "0000000012");
            unitIds.put(AMAZON, CA + "0000000013");
            unitIds.put(UA, CA + "0000000014");

            cachedAdUnitId = unitIds.get(NR);
        }
        return cachedAdUnitId;
    }

    /**
     * Picks the fixed size from resource flags: LEADERBOARD if tablet_10 is set, else FULL_BANNER
     * if tablet is set, else BANNER.
     */
    private AdSize getSize() {
        return getContext().getResources().getBoolean(R.bool.tablet_10) ? AdSize.LEADERBOARD
                : isTablet() ? AdSize.FULL_BANNER : AdSize.BANNER;
    }

    private boolean isTablet() {
        return getContext().getResources().getBoolean(R.bool.tablet);
    }

    private void setupAdView() {
        // With the palau preference false, no AdView is added and orientation is left unchanged; a
        // missing preference counts as true.
        if (!PreferenceManager.getDefaultSharedPreferences(
                getContext()).getBoolean("palau", true))
            return;

        // The context must be an Activity that also implements LifecycleListenerRegistry, or these
        // casts throw ClassCastException.
        Activity activity = (Activity) getContext();
        LifecycleListenerRegistry listenerRegistry = (LifecycleListenerRegistry) getContext();
        // Rebuilds call this method again, so clearing first keeps only the newest AdView in the
        // frame.
        removeAllViews();

        switch (AdNetwork.getInstance()) {
        case ADMOB:
            final AdView adView = new AdView(activity);

            adView.setAdUnitId(getAdUnitId());
            adView.setAdSize(adSize);
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                        // A landscape no-fill on a smart banner switches to a fixed size and rebuilds;
                        // since adSize is then no longer SMART_BANNER, this retry happens at most once.
                        if (adSize == AdSize.SMART_BANNER && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            adSize = getSize();
                            setupAdView();
                        }
                    }
                }

            });
            addView(adView);

            // Forwards the activity's resume, pause and destroy events to this AdView.
            listenerRegistry.addListener(new LifecycleListener() {
                @Override
                public void onResume() {
                    adView.resume();
                }

                @Override
                public void onPause() {
                    adView.pause();
                }

                @Override
                public void onDestroy() {
                    adView.destroy();
                }
            });

            new BackgroundTask() {

                UserProfile profile;

                @Override
                public void onComplete(Object result, Exception ex) {
                    requestAd((String) result, ex);
                }

                @Override
                public Object compute() {
                    return loadKeyword();
                }

                public String loadKeyword() {
                    // Stores the session user in the task's profile field so requestAd can read it
                    // when building targeting.
                    profile = UsersGet.getSessionUser();
                    return getKeyword();
                }

                public void requestAd(String keyword, Exception ex) {
                    Integer gender = null;
                    AdRequest.Builder builder = new AdRequest.Builder()
                            .addKeyword(keyword);

                    // Birthday and gender are added only for direct accounts, and each only when
                    // the profile supplies it.
                    if (ErrorHandlingTask.isDirectAccount()) {
                        Date birthday = null;
                        Integer sex = null;
                        if (profile != null) {
                            birthday = profile.getBirthday();
                            sex = profile.getSex();
                        }
                        if (birthday != null) {
                            builder.setBirthday(birthday);
                        }
                        if (sex != null) {
                            // map the profile's sex value to the AdMob gender value
                            switch (sex) {
                            // Values 0 stay 0 while 1 and 2 are swapped, so a profile sex of 1 is
                            // sent as gender 2.
                            case 0:
                                gender = 0;
                                break;
                            case 1:
                                gender = 2;
                                break;
                            case 2:
                                gender = 1;
                                break;
                            default:
                                break;
                            }
                            builder.setGender(gender);
                        }
                    }
                    AdRequest adRequest = builder.build();
                    adView.loadAd(adRequest);
                    // Installed after loadAd, so rotations are only handled once a request exists;
                    // each setupAdView run that reaches here replaces the previous listener.
                    setOnConfigurationChangedListener(new OrientationListener() {
                        @Override
                        public void onOrientationChanged(
                                Configuration configuration) {
                            // A fixed size, set after a no-fill, never reloads on rotation.
                            if (adSize == AdSize.SMART_BANNER) {
                                if (shouldReload(configuration)) {
                                    setupAdView();
                                }
                            }
                        }
                    });
                }

            }.execute();

            break;
        }

        // Read after the task is started, so it records the orientation at setup time that
        // shouldReload and the no-fill handler compare against.
        orientation = getResources().getConfiguration().orientation;
    }

    abstract class OrientationListener {

        public abstract void onOrientationChanged(Configuration configuration);

        /**
         * True only for a switch from landscape to portrait: set up in landscape, a rotation to
         * portrait rebuilds and records portrait, so turning back to landscape returns false.
         */
        boolean shouldReload(Configuration configuration) {
            return orientation == Configuration.ORIENTATION_LANDSCAPE
                    && configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        }

    }
}
