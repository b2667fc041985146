package re.shahm.sarf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void launcherOpensTheAppOnItsLoadingScreen() throws Exception {
    File documents = new File(RuntimeEnvironment.getApplication().getCacheDir(), "documents");
    documents.mkdirs();
    File old = new File(documents, "old.pdf"), fresh = new File(documents, "fresh.pdf");
    old.createNewFile(); fresh.createNewFile();
    old.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);
    PackageInfo webView = new PackageInfo();
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);

    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
    ViewGroup screen = (ViewGroup) root.getChildAt(0);
    assertEquals(View.LAYOUT_DIRECTION_RTL, screen.getLayoutDirection());
    WebView web = (WebView) screen.getChildAt(0);
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
    assertTrue(settings.getUserAgentString().endsWith(" ShahmSarfAndroid/1"));
    assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
    ViewGroup loading = (ViewGroup) screen.getChildAt(1);
    assertEquals("شهم صرف", ((TextView) loading.getChildAt(0)).getText().toString());
    assertEquals("مساحة العمل المالي", ((TextView) loading.getChildAt(1)).getText().toString());
    assertEquals(BuildConfig.APP_URL, shadowOf(web).getLastLoadedUrl());
    assertFalse(old.exists());
    assertTrue(fresh.exists());
  }
}
