package re.shahm.sarf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the app in its host, Robolectric, as the phone's launcher opens it, and prints
 * what the screen shows. The phone's WebView version is -Dwebview (a current one by default).
 * It asserts nothing and is left out of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test public void start() {
    PackageInfo webView = new PackageInfo();
    webView.versionName = System.getProperty("webview", "131.0.6778.200");
    ShadowWebView.setCurrentWebViewPackage(webView);
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("WebView " + webView.versionName + ", launcher opens " + launch.getComponent().getClassName());
    print(Robolectric.buildActivity(MainActivity.class, launch).setup().get().getWindow().getDecorView());
  }

  private static void print(View view) {
    if (view instanceof TextView text) System.out.println("  " + text.getText());
    if (view instanceof WebView web) System.out.println("  WebView loads " + shadowOf(web).getLastLoadedUrl());
    if (view instanceof ViewGroup group)
      for (int index = 0; index < group.getChildCount(); index++) print(group.getChildAt(index));
  }
}
