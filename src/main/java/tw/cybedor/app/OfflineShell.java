/*
 * Decides whether a URL is the bundled offline shell, for both the failure fallback and network
 * recovery.
 */
package tw.cybedor.app;

/** 辨識內附離線殼頁網址，供離線載入與網路恢復重載共用。 */
public final class OfflineShell {
    public static final String ASSET_URL = "file:///android_asset/public/index.html";
    public static final String LIVE_PATH = "/app";

    private OfflineShell() {}

    public static boolean isShellUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        // Lowercasing makes every prefix and localhost check case-insensitive.
        String u = url.toLowerCase();
        return u.startsWith("file:///android_asset/")
                || u.contains("://localhost/")
                || u.contains("://localhost?")
                || u.endsWith("://localhost");
    }
}
