package tw.cybedor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OfflineShellTest {
    @Test
    public void shellUrlRules() {
        assertFalse(OfflineShell.isShellUrl(null));
        assertFalse(OfflineShell.isShellUrl(""));
        // Scheme and host match without regard to case.
        assertTrue(OfflineShell.isShellUrl("FILE:///ANDROID_ASSET/public/index.html"));
        // Any localhost URL counts, with or without a path or query.
        assertTrue(OfflineShell.isShellUrl("https://localhost"));
        assertTrue(OfflineShell.isShellUrl("https://localhost/x"));
        assertTrue(OfflineShell.isShellUrl("https://localhost?x=1"));
        assertFalse(OfflineShell.isShellUrl("https://www.app-site.example/app"));
    }
}
