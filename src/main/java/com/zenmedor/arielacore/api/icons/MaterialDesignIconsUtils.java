package com.zenmedor.arielacore.api.icons;

import android.text.TextUtils;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/**
 * Maps a Material Design icon name (the part after "mdi:", e.g. "lightbulb-outline") to the URL
 * of its SVG on a public CDN. ImageUtils downloads and caches the file itself.
 */
public final class MaterialDesignIconsUtils {

    /**
     * Folder of the published MDI SVG set; each icon is "<name>.svg" in it. The system property
     * ariela.mdi.url points it elsewhere (a run on a machine without that network).
     */
    public static final String MDI_SVG_BASE_URL = "https://cdn.jsdelivr.net/npm/@mdi/svg/svg/";
    private static final String SVG_EXTENSION = ".svg";

    /**
     * MDI names are lower-case words joined by hyphens.
     */
    private static final Pattern ICON_NAME = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

    /**
     * The cache folder and HTTP client belong to ImageUtils, which stores and fetches the files;
     * building a URL needs neither.
     */
    public MaterialDesignIconsUtils(File iconDirectory, OkHttpClient httpClient) {
    }

    /**
     * The SVG URL of the icon, or null when the name is empty or not an icon name (which also
     * keeps path and query characters out of the URL).
     */
    public String getUrlFromName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String iconName = name.trim().toLowerCase(Locale.ROOT);
        if (!ICON_NAME.matcher(iconName).matches()) {
            return null;
        }
        return System.getProperty("ariela.mdi.url", MDI_SVG_BASE_URL) + iconName + SVG_EXTENSION;
    }
}
