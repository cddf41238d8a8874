/*
 * Opens an external URL in another app by choosing an Intent from the URL's scheme and host.
 * openUrlExternally parses the string and sends skype URIs to handleSkype. It routes http and
 * https hosts by prefix to handleFacebook, handleInstagram or handleTwitter, or, for hosts
 * accepted by canBeOpenedBy2gis, to launchChooser. Each handler returns null when it cannot build
 * a special intent, and the caller then falls back to a plain ACTION_VIEW for the original URI.
 * All package lookups and launches go through the Context given to the constructor, and errors are
 * logged under TAG and turned into a false result.
 */
package ru.selranex.dgismobile;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.selranex.logging.Log;

public class UriSmartOpener {
    private static final String TAG = "Grym/UriSmartOpener";
    private static final String sFacebookPackageName = "com.facebook.katana";

    private final Context mContext;

    public UriSmartOpener(Context context) {
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Returns false only when no activity matches the intent; any other runtime exception
     * propagates to the caller's catch block.
     */
    private boolean startActivity(final Intent intent) {
        try {
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Error: ", e);
            return false;
        }
    }

    /**
     * Installation is judged only by whether the package info lookup succeeds;
     * NameNotFoundException means the package is absent. GET_ACTIVITIES only widens the returned
     * info and does not change the result.
     */
    private boolean isPackageInstalled(final String pkgName) {
        PackageManager pm = getContext().getPackageManager();

        try {
            pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns null when the app is installed, so openUrlExternally falls back to a plain
     * ACTION_VIEW on the original skype URI; otherwise returns a store details intent for that
     * package.
     */
    private Intent handleSkype() {
        // If skype installed, just open it
        if (isPackageInstalled("com.skype.raider")) {
            return null;
        }

        // otherwise direct to Play
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skype.raider"));
        // NEW_TASK lets this intent be started from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builds the deep link from the URI path only, so the host and query are dropped; a path of
     * /some.page is encoded to %2Fsome.page and appended after href=. Returns an empty string when
     * the app is missing, its version code is below the threshold, or encoding fails, and
     * handleFacebook treats that as no special intent.
     */
    private String getFacebookPageURL(final Uri uri) {
        final PackageManager packageManager = getContext().getPackageManager();
        try {
            final int versionCode = packageManager.getPackageInfo(sFacebookPackageName, 0).versionCode;
            final String fbUrl = uri.getPath();

            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + URLEncoder.encode(fbUrl, "UTF-8");
            } else { //older versions of fb app
                return "";
            }
        } catch (final PackageManager.NameNotFoundException e) {
            return ""; //normal web url
        } catch (final Exception e) {
            Log.e(TAG, "Error: ", e);
        }
        return "";
    }

    private Intent handleFacebook(final Uri uri) {
        if (!isPackageInstalled(sFacebookPackageName)) {
            return null;
        }

        // An empty result here, like the install check above, yields null, so the caller opens the
        // web URI generically.
        final String facebookUrl = getFacebookPageURL(uri);
        if (facebookUrl.isEmpty()) {
            return null;
        }

        return new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
    }

    private Intent handleInstagram(final Uri uri) {
        if (!isPackageInstalled("com.instagram.android")) {
            return null;
        }

        // Keeps scheme, host and query but replaces the path with _u followed by the last segment,
        // so a path /someone becomes _u/someone. The explicit package means only that app receives
        // the intent.
        final String profileName = uri.getLastPathSegment();
        final Uri targetUri = uri.buildUpon().path("_u").appendPath(profileName).build();
        Intent targetInstagramIntent = new Intent(Intent.ACTION_VIEW, targetUri);
        targetInstagramIntent.setPackage("com.instagram.android");

        return targetInstagramIntent;
    }

    private Intent handleTwitter(final Uri uri) {
        if (!isPackageInstalled("com.twitter.android")) {
            return null;
        }

        // Everything up to the last @ in the final segment is removed, so both @name and @@name
        // become name; the new path is that single segment, with scheme, host and query kept.
        String uriPath = uri.getLastPathSegment();
        if (uriPath.startsWith("@")) {
            uriPath = uriPath.substring(uriPath.lastIndexOf("@") + 1);
        }

        return new Intent(Intent.ACTION_VIEW, uri.buildUpon().path(uriPath).build());
    }

    @NonNull
    public static List<String> shortlinkHosts() {
        // A new list is returned on every call, built by an anonymous ArrayList subclass whose
        // initializer adds the entries.
        return new ArrayList<String>() {{
            add("go.2gis.com");
            add("go.urbi.ae");
        }};
    }

    @NonNull
    public static List<String> hosts2gis() {
        // Also rebuilt on every call, so each canBeOpenedBy2gis check allocates a fresh list;
        // entries are lowercase to match the lowercased host passed in.
        return new ArrayList<String>() {

            {
                // "2GIS" countries
                add("2gis.ru");
                add("m.2gis.ru");
                add("2gis.by");
                add("m.2gis.by");
                add("2gis.ua");
                add("m.2gis.ua");
                add("2gis.ae");
                add("m.2gis.ae");
                add("maps.urbi.ae");
                add("m.urbi.ae");
                add("2gis.kg");
                add("m.2gis.kg");
                add("2gis.kz");
                add("m.2gis.kz");
                add("2gis.uz");
                add("m.2gis.uz");
                add("2gis.az");
                add("m.2gis.az");

                add("agents.2gis.com");

                add("beta.2gis.ru");
            }
        };
    }

    private boolean canBeOpenedBy2gis(final String host) {
        int startIndex = host.startsWith("www.") ? 4 : 0;

        Iterator<String> iterator = hosts2gis().iterator();
        while (iterator.hasNext()) {
            String hostMask = iterator.next();
            if (host.startsWith(hostMask, startIndex)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds one explicit intent per browsable app, skipping this app's own "ru.selranex." packages
     * and duplicate packages. Returns false when nothing is left or on any exception.
     */
    private boolean launchChooser(final Uri uri) {
        try {
            // getScheme is null for a URI without a scheme, so toLowerCase throws and the catch
            // below returns false.
            final String scheme = uri.getScheme().toLowerCase();

            // Query all apps able to open any URL with this scheme
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The fake host keeps only the scheme, so the query lists activities that handle that
            // scheme in general rather than ones registered for this URL's host. MATCH_ALL also
            // includes activities that are not picked by default.
            intent.setData(Uri.parse(scheme + "://www.some-fake-site-to-get-browsable-apps.com"));
            List<Intent> targets = new ArrayList<>();
            Set<String> addedApps = new HashSet<>();

            List<ResolveInfo> allAvailableApps = getContext().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_ALL);
            if (!allAvailableApps.isEmpty()) {
                for (ResolveInfo availableApp : allAvailableApps) {
                    final String appPackage = availableApp.activityInfo.packageName;
                    final String lowercasePackage = appPackage.toLowerCase();
                    // The prefix check is case-insensitive, while duplicates are tracked by exact
                    // package name; the first activity seen for a package is the one kept.
                    if (!lowercasePackage.startsWith("ru.selranex.") && !addedApps.contains(appPackage)) {
                        // Each target carries the real URI and an explicit component, so the
                        // chosen app opens the original link.
                        Intent targetIntent = new Intent(Intent.ACTION_VIEW, uri);
                        targetIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        targetIntent.setComponent(new ComponentName(appPackage, availableApp.activityInfo.name));
                        targetIntent.setPackage(appPackage);
                        targets.add(targetIntent);
                        addedApps.add(appPackage);
                    }
                }

                // A single target skips the chooser. With targets A, B and C, C becomes the
                // chooser's main intent and A, B go in as initial intents, so all three are
                // offered.
                if (targets.size() == 1) {
                    startActivity(targets.get(0));
                    return true;
                } else if (!targets.isEmpty()) {
                    Intent chooserIntent = Intent.createChooser(targets.remove(targets.size() - 1), null);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));
                    startActivity(chooserIntent);
                    return true;
                } else {
                    // Reached when every resolved activity belonged to an excluded package; an
                    // empty query result skips this log and still returns false.
                    Log.e(TAG, "Error: No Apps can perform to open url");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }

        return false;
    }

    /**
     * Returns true only when an activity was started; parse errors, a missing scheme or host, and
     * launch failures are caught, logged and reported as false.
     */
    public boolean openUrlExternally(final String url) {
        try {
            final Uri uri = Uri.parse(url);
            final String scheme = uri.getScheme().toLowerCase();

            Intent intent = null;
            if (scheme.compareTo("skype") == 0) {
                intent = handleSkype();
            } else if (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0) {
                final String host = uri.getHost().toLowerCase();

                // Hosts are lowercased and matched by prefix, and the first matching branch
                // decides; only the chooser branch can return early.
                if (host.startsWith("facebook")) {
                    intent = handleFacebook(uri);
                } else if (host.startsWith("instagram")) {
                    intent = handleInstagram(uri);
                } else if (host.startsWith("twitter")) {
                    intent = handleTwitter(uri);
                } else if (canBeOpenedBy2gis(host)) {
                    // Intent chooser can be shown. Thus, in case some options which can open URLs
                    // (including 2gis) are available - it has to be launched from here.

                    // Show 2gis in chooser or set 2gis as default to be able to open the links
                    if (launchChooser(uri)) {
                        // When launchChooser returns false, intent is still null and the generic
                        // intent below is tried instead.
                        return true;
                    }
                }
            }

            // If not yet able to handle the link properly - use common intent
            if (intent == null) {
                // This is the fallback for any handler's null result and for schemes other than
                // skype, http and https.
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }

            PackageManager packageManager = getContext().getPackageManager();
            // Resolving first means startActivity is called only when some app can handle the
            // intent; otherwise the method returns false.
            if (intent != null && packageManager.queryIntentActivities(intent, 0).size() > 0) {
                return startActivity(intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error: ", e);
        }

        return false;
    }
}
