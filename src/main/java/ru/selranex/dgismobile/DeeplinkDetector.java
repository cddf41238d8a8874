package ru.selranex.dgismobile;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.selranex.logging.Log;

public class DeeplinkDetector {
    private static final String TAG = "Grym/DeeplinkDetector";

    // Языки ссылок, которые поддерживаем
    private static ArrayList<String> languages = new ArrayList<String>() {
        {
            add("ru");
            add("en");
            add("uk");
            add("az");
        }
    };

    // Метки для того, чтоб оценивать deeplink и понимать, что он относится к региону
    private static ArrayList<String> regionSubpaths = new ArrayList<String>() {
        {
            add("favorites");
            add("myFavorites");
            add("collection");
            add("collections");
            add("firm");
            add("geo");
            add("interesting");
            add("guidebook");
            add("platform");
            add("project");
            add("route");
            add("routeSearch");
            add("search");
            add("station");
            add("stationEntrance");
            add("stationPlatform");
            add("stop");
            add("messenger");
            add("profile");
            add("reviews");

            add("gallery");
            add("routeHome");
            add("routeWork");
            add("query");

            // is routes
            add("directions");

            add("award2019");

            add("tugc");

            add("truck_settings");

            add("prices");
            add("sbol");

            add("checkin");

            add("sber");

            add("exchange");

            add("discounts");
            add("branches");

            add("story");
        }
    };

    public static Uri getUriWithoutLang(Uri uri) {
        List<String> path = uri.getPathSegments();

        if (path.size() != 0 && DeeplinkDetector.languages.contains(path.get(0))) {
            Log.d(TAG, "Deeplink content language (" + uri.toString() + "). Removing it");

            // Если путь ссылки начинается от указания языка, то надо его убрать
            Uri.Builder uriBuilder = new Uri.Builder();

            uriBuilder.scheme(uri.getScheme())
                    .authority(uri.getAuthority())
                    .encodedQuery(uri.getEncodedQuery())
                    .encodedFragment(uri.getEncodedFragment());

            for (int i = 1; i < path.size(); i++) {
                uriBuilder.appendPath(path.get(i));
            }

            uri = uriBuilder.build();
        }

        return uri;
    }

    /**
     * Check the url should it be opened inside the app or passed for default system handling.
     *
     * @param url link
     * @param context context
     * @return true if url should be opened inside 2gis, false to leave it for default system handling, e.g. Chrome Custom Tabs
     */
    public static boolean shouldOpenIn2GIS(String url, Context context) {
        try {
            // Null, empty and unparsable strings all count as links to open in the app.
            return (url != null && !url.isEmpty()) ? shouldOpenIn2GIS(Uri.parse(url), context) : true;
        } catch (Throwable e) {
            Log.e(TAG, "shouldOpenIn2GIS(String) exception: ", e);
        }

        // Can't check url, anyway it's 2GIS app starter, should be sent to back-end to check.
        return true;
    }

    // Интент авторизации
    public static boolean isAuth(Uri uri) {
        if (uri == null) {
            return false;
        }

        try {
            String scheme = uri.getScheme();

            if ("dgisauth".equals(scheme)) {
                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "isAuth(Uri) exception: ", e);
        }

        return false;
    }

    /**
     * Check the uri should it be opened inside the app or passed for default system handling.
     *
     * @param uri uri
     * @param context context
     * @return true if url should be opened inside 2gis, false to leave it for default system handling, e.g. Chrome Custom Tabs
     */
    public static boolean shouldOpenIn2GIS(Uri uri, Context context) {
        if (uri == null) {
            return true;
        }

        try {
            // Исключаем sbol из списка меток
            DeeplinkDetector.regionSubpaths.removeIf(s -> s == "sbol");

            String scheme = uri.getScheme();

            // Сразу все эпплинки пускаем на сервер
            if (UriSmartOpener.shortlinkHosts().contains(uri.getAuthority())) {
                return true;
            }

            if ("google.navigation".equals(scheme)) {
                return true;
            }

            if ("dgis".equals(scheme) && uri.getAuthority() != null && uri.getAuthority().contains("communal/payments")) {
                // Looks like "dgis://2gis.ru/rostov-na-donu/communal/payments?...."
                return true;
            }

            // For schemes below we leave as is
            if ("geo".equals(scheme) || "dgis".equals(scheme) ||
                "dgisinternal".equals(scheme) || "selranex".equals(scheme) ||
                "urbi".equals(scheme) ||
                (("http".equals(scheme) || "https".equals(scheme)) && "maps.google.com".equals(uri.getAuthority()) && "/maps".equals(uri.getPath())) ||
                (context.getPackageName()).equals(scheme)) {
                return true;
            }

            // Filter out all from 2gis.ru except pathes below.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                if (UriSmartOpener.hosts2gis().contains(uri.getAuthority())) {
                    List<String> pathSegments = uri.getPathSegments();

                    // Zero or one path segment always opens in the app.
                    if (pathSegments.size() <= 1) {
                        // empty path or single path:
                        // https://2gis.ru
                        // https://2gis.ru/
                        // https://2gis.ru/moscow
                        // https://2gis.ru/moscow/
                        return true;
                    } else if (pathSegments.get(0).equals("web")) {
                        return false;
                    } else if (pathSegments.size() >= 2) {
                        // https://2gis.ru/moscow/search/smth
                        // https://2gis.ru/na/search/smth
                        // https://2gis.ru/na/platform/ID
                        // https://ekb.2gis.ru/directions/points/12574307123764196%2C56.855126%2C60.610207%7C173409050483709%2C56.889973%2C60.606001
                        // https://itskidki.2gis.ru/irkutsk/checkin/...

                        // Проверяем, есть ли метка региона среди первых трёх сегментов пути
                        for (int i = 0; i < Math.min(pathSegments.size(), 3); i++) {
                            String part = pathSegments.get(i);

                            if (DeeplinkDetector.regionSubpaths.contains(part)) {
                                return true;
                            }
                        }

                        // Ссылка простая ru/city
                        if (pathSegments.size() == 2 && DeeplinkDetector.languages.contains(pathSegments.get(0))) {
                            return true;
                        }
                    }
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "shouldOpenIn2GIS(Uri) exception: ", e);
            // On any error the link opens in the app, leaving the check to the back-end.
            return true;
        }

        // Other http(s) hosts, unmatched 2gis paths and unlisted schemes go to the system.
        return false;
    }
}
