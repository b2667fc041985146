/*
 * Drives MainActivity under Robolectric the way the page and the phone would. Tests call the
 * WebView's client and chrome-client hooks directly, answer the activities it starts with results,
 * and read back toasts, dialogs, screen texts and files in the cache's documents and captures
 * folders. A loopback HTTP server, opened once when the class loads, answers every https request
 * the app makes. Each test sets its reply in answer, through serve or by hand, and the server
 * records the Cookie header it receives. Each test must set the WebView version before the
 * activity is created, and until drains work that other threads post to the main looper.
 */
package re.shahm.sarf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** One test a job of MainActivity, then the rules and error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * DOCUMENT is an app API path that the download tests expect to be treated as a document;
   * PROVIDER is the content-URI prefix the tests expect for files the app shares from its cache.
   */
  private static final String APP = BuildConfig.APP_URL, DOCUMENT = APP + "api/sanad/7";
  private static final String PROVIDER = "content://re.shahm.sarf.preview.files/";
  /**
   * Expected toast when a download starts. The refusal loop waits for the toast to change from
   * this text before it checks the outcome.
   */
  private static final String PREPARING = "جارٍ تجهيز الملف…";
  /** What the platform's stand-in, a loopback HTTP server, answers next. */
  private static volatile HttpHandler answer;
  /**
   * Written on the server's handler thread and read on the test thread, hence volatile; holds the
   * Cookie header of the latest request, or null when none was sent.
   */
  private static volatile String cookieSent;

  static {
    try {
      // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
      HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      platform.createContext("/", exchange -> {
        // Recorded for every request before the reply, so a failing handler still leaves the
        // cookie readable.
        cookieSent = exchange.getRequestHeaders().getFirst("Cookie");
        // Closing in finally ends the exchange even when the handler throws, so the app's
        // connection is not left waiting for the rest of the reply.
        try { answer.handle(exchange); } finally { exchange.close(); }
      });
      platform.start();
      // Published as a system property because the handler factory looks up the port on every
      // connection; a factory installed by an earlier class load then reaches this server.
      System.setProperty("sarf.platform.port", String.valueOf(platform.getAddress().getPort()));
      // The app's host is routed to the stand-in; the app's own addresses and checks stay.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) throws IOException {
          // Keeps only the path and query of the https URL (getFile) and sends them over plain
          // http to the loopback port. Host, scheme and port are dropped.
          return new URL("http", "127.0.0.1", Integer.getInteger("sarf.platform.port"), url.getFile()).openConnection();
        }
      });
    } catch (IOException e) {
      // A server that cannot bind makes every test meaningless, so the class fails to load.
      throw new IllegalStateException(e);
    } catch (Error factoryAlreadySet) {
      // Another sandbox loaded this class first; the factory reads the newest port.
    }
  }

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  /**
   * Must run before launch, so that the app's FileProvider builds its roots from this test's cache
   * folder and not from a cached one.
   */
  @Before public void clearFileProviderRoots() throws Exception {
    // FileProvider keeps its roots per authority, while every test gets a new cache folder.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  /**
   * The 50 ms pause lets threads that are still running post their last work; idle then runs that
   * work inside this test, not in the next one.
   */
  @After public void letLatePostsLand() throws Exception {
    Thread.sleep(50);
    idle();
  }

  /**
   * Sets the installed WebView version as Robolectric reports it to the activity's version check.
   */
  private static void webViewVersion(String versionName) {
    PackageInfo webView = new PackageInfo();
    webView.versionName = versionName;
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  /**
   * Sets the version before setup(), because setup runs onCreate, where the version check happens.
   * web is null when no WebView is in the tree, as on the update screen.
   */
  private void launch(String webViewVersion) {
    webViewVersion(webViewVersion);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = find(WebView.class, root());
  }

  /**
   * The first child of the content frame, which the tests treat as the activity's own layout.
   */
  private ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
  private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
  private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  private static String toast() { return ShadowToast.getTextOfLatestToast(); }

  /**
   * Depth-first and parent-first: returns the first view of the type, the given view itself
   * included, or null when there is none.
   */
  private static <T extends View> T find(Class<T> type, View view) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) {
      T found = find(type, group.getChildAt(index));
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Collects the view and all its descendants in parent-first order into the given list and
   * returns that list.
   */
  private static List<View> views(View view, List<View> into) {
    into.add(view);
    if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++) views(group.getChildAt(index), into);
    return into;
  }

  /**
   * Buttons extend TextView, so their labels appear here too. The launch test expects exactly two
   * texts, which means the loading screen shows no buttons.
   */
  private List<String> screen() {
    List<String> texts = new ArrayList<>();
    for (View view : views(root(), new ArrayList<>())) if (view instanceof TextView text) texts.add(text.getText().toString());
    return texts;
  }

  /**
   * Robolectric runs posted main-thread work only when the looper is idled, so each 5 ms poll
   * drains the looper before it checks again. The wait gives up after 10 seconds.
   */
  private static void until(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(5);
      idle();
    }
  }

  /**
   * A minimal request: it has a user gesture, is never a redirect and carries no headers, so the
   * tests vary only the URL, the method and whether it is the main frame.
   */
  private static WebResourceRequest request(String url, String method, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Always reports single-file open mode, and its createIntent returns null.
   */
  private static WebChromeClient.FileChooserParams chooser(boolean capture, String... accept) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return accept; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  /** The stand-in answers with this status, type, Content-Length (0: chunked, -1: none) and body. */
  private static void serve(int status, String type, long length, byte[] body) {
    // sendResponseHeaders takes the length as declared, so a test can announce a size without
    // sending that many bytes, as the 30 MiB + 1 case does with an empty body.
    answer = exchange -> {
      exchange.getResponseHeaders().set("Content-Type", type);
      // Every reply names report.pdf, which the download test expects as the dialog title.
      exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.pdf\"");
      exchange.sendResponseHeaders(status, length);
      exchange.getResponseBody().write(body);
    };
  }

  private File[] cached(String folder) {
    // listFiles returns null when the folder does not exist yet; that is reported as no files.
    File[] files = new File(activity.getCacheDir(), folder).listFiles();
    return files == null ? new File[0] : files;
  }

  private AlertDialog downloadDocument() throws Exception {
    // Length 0 sends the 8-byte PDF body chunked, with no Content-Length.
    serve(200, "application/pdf", 0, "%PDF-1.7".getBytes());
    // True means the WebView does not load the URL itself. Then the test waits for the dialog,
    // because the download finishes on another thread.
    assertTrue(client().shouldOverrideUrlLoading(web, request(DOCUMENT, "GET", true)));
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void click(AlertDialog dialog, int button) {
    // Idles after the click so that anything the button's handler posts has run before the test
    // checks.
    dialog.getButton(button).performClick();
    idle();
  }

  /** Answers what the activity started for a result, as another app would; null cancels. */
  private void answer(Intent result) {
    // peek leaves the intent in the started list, and receiveResult delivers a null result as a
    // cancellation and any other result as RESULT_OK.
    Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(started, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
  }

  /** Plays another app's document: its type, and its contents or a place to write. */
  private static Uri document(String name, String type, byte[] contents, ByteArrayOutputStream output) {
    Uri uri = Uri.parse("content://com.example.documents/" + name);
    // Provides only a type for the URI. query returns null and writes are no-ops, so content
    // reaches the app only through the stream registered below.
    ShadowContentResolver.registerProviderInternal("com.example.documents", new ContentProvider() {
      @Override public boolean onCreate() { return true; }
      @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
      @Override public String getType(Uri u) { return type; }
      @Override public Uri insert(Uri u, ContentValues v) { return null; }
      @Override public int delete(Uri u, String s, String[] a) { return 0; }
      @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    });
    var resolver = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver());
    // Registers an input stream for a file to be read, or else an output stream for a file the app
    // writes to.
    if (contents != null) resolver.registerInputStream(uri, new ByteArrayInputStream(contents));
    else resolver.registerOutputStream(uri, output);
    return uri;
  }

  @Test public void launcherOpensTheAppOnItsLoadingScreen() throws Exception {
    File old = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "documents/old.pdf");
    File fresh = new File(old.getParentFile(), "fresh.pdf");
    old.getParentFile().mkdirs();
    old.createNewFile();
    fresh.createNewFile();
    // 25 × 3600 × 1000 = 90,000,000 ms, so old looks 25 hours old while fresh was just created.
    // The test expects launch to delete only old.
    old.setLastModified(System.currentTimeMillis() - 25L * 3600 * 1000);
    launch("120.0.6099.230");
    assertEquals(MainActivity.class.getName(), activity.getPackageManager()
        .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
    assertEquals(View.LAYOUT_DIRECTION_RTL, root().getLayoutDirection());
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    // File and content access are expected to be off, so pages cannot read local files.
    assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
    assertTrue(settings.getUserAgentString().endsWith(" ShahmSarfAndroid/1"));
    // Third-party cookies are expected to be refused for this WebView.
    assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
    assertEquals(List.of("شهم صرف", "مساحة العمل المالي"), screen());
    assertNotNull(find(ProgressBar.class, root()));
    assertEquals(APP, shadowOf(web).getLastLoadedUrl());
    assertFalse(old.exists());
    assertTrue(fresh.exists());
  }

  @Test public void oldWebViewShowsTheUpdateScreenUntilANewOneAppears() {
    launch("110.0.5481.153");
    // The update screen is expected instead of any WebView.
    assertNull(web);
    assertTrue(screen().contains("تحديث مطلوب لفتح صرف"));
    List<View> buttons = views(root(), new ArrayList<>()).stream().filter(Button.class::isInstance).toList();
    // The first button is expected to open the store page for the WebView package; the second
    // re-checks and, with the version still 110, only shows a toast.
    buttons.get(0).performClick();
    assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview",
        shadowOf(activity).getNextStartedActivity().getDataString());
    buttons.get(1).performClick();
    assertEquals("لم يكتمل التحديث بعد. حدّث مكوّن عرض المواقع ثم حاول مرة أخرى.", toast());
    webViewVersion("120.0.6099.230");
    // The check is expected to run again on resume. Once the version is 120, the activity is
    // recreated, so the controller holds a new instance.
    controller.pause().resume();
    idle();
    assertNotSame(activity, controller.get());
  }

  @Test public void pageStateShowsFailureAndRetries() {
    launch("120.0");
    client().onPageFinished(web, APP);
    // An empty list means that a finished page hides every text of the loading screen.
    assertEquals(List.of(), screen());
    client().onReceivedError(web, request(APP, "GET", true), new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    });
    assertEquals("لنكمل من حيث توقفت", screen().get(0));
    // Loading another URL first shows that the retry button reloads the app URL itself and not
    // whatever was loaded last.
    web.loadUrl(APP + "elsewhere");
    find(Button.class, root()).performClick();
    assertEquals(APP, shadowOf(web).getLastLoadedUrl());
    assertEquals("شهم صرف", screen().get(0));
    // An HTTP error on the main frame is expected to show the same failure screen as a network
    // error.
    client().onReceivedHttpError(web, request(APP, "GET", true),
        new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", Map.of(), null));
    assertEquals("لنكمل من حيث توقفت", screen().get(0));
  }

  @Test public void linksAreRoutedByThePolicy() {
    launch("120.0");
    // false lets the WebView load app pages itself.
    assertFalse(client().shouldOverrideUrlLoading(web, request(APP + "vault", "GET", true)));
    assertTrue(client().shouldOverrideUrlLoading(web, request("https://maker-site.example/services", "GET", true)));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://maker-site.example/services", browser.getDataString());
    assertTrue(client().shouldOverrideUrlLoading(web, request("https://maker-site.example/services", "GET", false)));
    assertTrue(client().shouldOverrideUrlLoading(web, request("https://elsewhere.example/", "GET", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void requestsOutsideTheAppAreBlockedAndSignInClearsFiles() throws Exception {
    launch("120.0");
    // Any request outside the app is expected to get an empty 403 response instead of going to the
    // network.
    WebResourceResponse blocked = client().shouldInterceptRequest(web, request("https://tracker.example/p.js", "GET", false));
    assertEquals(403, blocked.getStatusCode());
    assertEquals(-1, blocked.getData().read());
    // null lets app requests go to the network unchanged.
    assertNull(client().shouldInterceptRequest(web, request(APP + "api/me", "GET", false)));
    File old = new File(activity.getCacheDir(), "documents/old.pdf");
    old.getParentFile().mkdirs();
    old.createNewFile();
    // A GET to the login path leaves cached files in place; only the POST to logout below is
    // expected to clear them.
    client().shouldInterceptRequest(web, request(APP + "api/auth/login", "GET", false));
    assertTrue(old.exists());
    client().shouldInterceptRequest(web, request(APP + "api/auth/logout", "POST", false));
    // The clearing is posted to the main looper, so it is only seen after idle.
    idle();
    assertFalse(old.exists());
  }

  @Test public void documentDownloadsWithThePageCookieOneAtATime() throws Exception {
    launch("120.0");
    CookieManager.getInstance().setCookie(APP, "sid=abc");
    // Declares all 8 bytes; the dialog title comes from the Content-Disposition that serve sets.
    serve(200, "application/pdf", 8, "%PDF-1.7".getBytes());
    assertTrue(client().shouldOverrideUrlLoading(web, request(DOCUMENT, "GET", true)));
    assertEquals(PREPARING, toast());
    // A second request while the first is still running is expected to be turned away with a
    // toast, not downloaded again.
    client().shouldOverrideUrlLoading(web, request(DOCUMENT, "GET", true));
    assertEquals("انتظر حتى يكتمل الملف الحالي", toast());
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("report.pdf", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    // The cookie set for the app URL is expected to travel with the download request.
    assertEquals("sid=abc", cookieSent);
    assertEquals("%PDF-1.7", Files.readString(cached("documents")[0].toPath()));
  }

  @Test public void lockedSessionTellsThePageAndClearsFiles() throws Exception {
    launch("120.0");
    // A capture left from earlier lets the test check that a locked session clears captures as
    // well as documents.
    File stale = new File(activity.getCacheDir(), "captures/stale.jpg");
    stale.getParentFile().mkdirs();
    stale.createNewFile();
    // Status 423 with length -1 sends no body.
    serve(423, "text/plain", -1, new byte[0]);
    client().shouldOverrideUrlLoading(web, request(DOCUMENT, "GET", true));
    until(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
    // The page is told through a DOM event that it can listen for.
    assertEquals("window.dispatchEvent(new Event('shahm:session-locked'))", shadowOf(web).getLastEvaluatedJavascript());
    assertEquals("سجّل الدخول مرة أخرى لعرض الملف.", toast());
    assertFalse(stale.exists());
  }

  @Test public void downloadRefusesWhatIsNotADocument() throws Exception {
    launch("120.0");
    HttpHandler redirect = exchange -> {
      // The first request, for document 7, gets a 302 to document 8, which answers with a valid
      // PDF. The download must still be refused, so a redirect never yields a file.
      boolean first = exchange.getRequestURI().getPath().endsWith("/7");
      exchange.getResponseHeaders().set("Content-Type", "application/pdf");
      if (first) exchange.getResponseHeaders().set("Location", "/sarf/api/sanad/8");
      exchange.sendResponseHeaders(first ? 302 : 200, 4);
      exchange.getResponseBody().write("%PDF".getBytes());
    };
    // The cases are, in order: an HTML type; a declared length of 30 × 1024 × 1024 + 1 =
    // 31,457,281 bytes; a chunked body of that many bytes; an empty body with no length; and the
    // redirect.
    Runnable[] refusals = {
        () -> serve(200, "text/html", 5, "<html".getBytes()),
        () -> serve(200, "application/pdf", 30L * 1024 * 1024 + 1, new byte[0]),
        () -> serve(200, "application/pdf", 0, new byte[30 * 1024 * 1024 + 1]),
        () -> serve(200, "application/pdf", -1, new byte[0]),
        () -> answer = redirect};
    for (Runnable refusal : refusals) {
      refusal.run();
      client().shouldOverrideUrlLoading(web, request(DOCUMENT, "GET", true));
      // Waits for the preparing toast to be replaced, which happens once the download thread
      // reports its result.
      until(() -> !PREPARING.equals(toast()));
      assertEquals("تعذّر تحميل الملف. تأكد من الاتصال وتسجيل الدخول ثم حاول مرة أخرى.", toast());
      // ShadowAlertDialog is reset for each test, so null means that no refusal ever opened a
      // dialog.
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
      assertEquals(0, cached("documents").length);
    }
  }

  @Test public void documentDialogViewsAndSavesACopy() throws Exception {
    launch("120.0");
    // The neutral button is expected to hand the cached file to a viewer through the app's
    // provider, with read permission granted on the intent.
    click(downloadDocument(), AlertDialog.BUTTON_NEUTRAL);
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals(PROVIDER + "documents/" + cached("documents")[0].getName(), viewer.getDataString());
    assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // The positive button is expected to ask for a place to save. The tests then answer with a
    // writable document from another app.
    click(downloadDocument(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    answer(new Intent().setData(document("copy.pdf", "application/pdf", null, saved)));
    until(() -> "تم حفظ الملف".equals(toast()));
    // The copy is written on another thread, hence the wait for the saved toast.
    assertEquals("%PDF-1.7", saved.toString());
  }

  @Test public void documentDialogDeletesWhatIsNotKept() throws Exception {
    launch("120.0");
    // The negative button and a plain cancel are each expected to delete the cached file.
    click(downloadDocument(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals(0, cached("documents").length);
    downloadDocument().cancel();
    idle();
    assertEquals(0, cached("documents").length);
    click(downloadDocument(), AlertDialog.BUTTON_POSITIVE);
    // A save target under the app's own provider is expected to be refused, and the cached file is
    // still deleted.
    answer(new Intent().setData(Uri.parse(PROVIDER + "documents/x.pdf")));
    assertEquals(0, cached("documents").length);
  }

  @Test public void uploadHandsThePickedFileToThePage() throws Exception {
    launch("120.0");
    AtomicReference<Uri[]> given = new AtomicReference<>();
    assertTrue(chrome().onShowFileChooser(web, given::set, chooser(false, "image/*,.pdf")));
    Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // The accept list names images and .pdf, yet the picker is expected to offer exactly JPEG and
    // PNG types.
    assertEquals(Set.of("image/jpeg", "image/png"), Set.of(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
    byte[] image = {(byte) 0x89, 'P', 'N', 'G'};
    answer(new Intent().setData(document("receipt.png", "image/png", image, null)));
    until(() -> given.get() != null);
    String handed = given.get()[0].toString();
    // The picked file is expected to be copied into captures under a selected- name that keeps its
    // extension, and the page gets the provider URI of that copy.
    assertTrue(handed, handed.startsWith(PROVIDER + "captures/selected-") && handed.endsWith(".png"));
    assertArrayEquals(image, Files.readAllBytes(cached("captures")[0].toPath()));
  }

  @Test public void uploadRefusesOtherTypesSizesAndOwnFiles() throws Exception {
    launch("120.0");
    Object[][] refusals = {{"notes.txt", "text/plain", new byte[] {1}},
        {"big.pdf", "application/pdf", new byte[10 * 1024 * 1024 + 1]}, {"empty.pdf", "application/pdf", new byte[0]}};
    for (Object[] refusal : refusals) {
      // Starting from an empty array, not null, means that a null value proves the page was
      // answered with null.
      AtomicReference<Uri[]> given = new AtomicReference<>(new Uri[0]);
      chrome().onShowFileChooser(web, given::set, chooser(false, "application/pdf"));
      answer(new Intent().setData(document((String) refusal[0], (String) refusal[1], (byte[]) refusal[2], null)));
      until(() -> given.get() == null);
      assertEquals("اختر صورة JPG أو PNG أو ملف PDF ضمن الحجم المسموح (١٠ ميجابايت).", toast());
      assertEquals(0, cached("captures").length);
    }
    AtomicReference<Uri[]> own = new AtomicReference<>(new Uri[0]);
    chrome().onShowFileChooser(web, own::set, chooser(false, "application/pdf"));
    // A file under the app's own provider is expected to be refused without reaching the page.
    answer(new Intent().setData(Uri.parse(PROVIDER + "documents/x.pdf")));
    assertNull(own.get());
  }

  @Test public void cameraPhotoGoesToThePage() throws Exception {
    launch("120.0");
    AtomicReference<Uri[]> given = new AtomicReference<>();
    assertTrue(chrome().onShowFileChooser(web, given::set, chooser(true, "image/*")));
    Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The camera is expected to be given a provider URI under captures to write into.
    Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertTrue(output.toString().startsWith(PROVIDER + "captures/receipt-"));
    // Writes two bytes into the capture file, as the camera app would, before the result comes
    // back.
    Files.write(cached("captures")[0].toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8});
    answer(new Intent());
    assertArrayEquals(new Uri[] {output}, given.get());
  }

  @Test public void emptyCameraPhotoIsDropped() {
    launch("120.0");
    AtomicReference<Uri[]> given = new AtomicReference<>(new Uri[0]);
    chrome().onShowFileChooser(web, given::set, chooser(true, "image/*"));
    // With nothing written to the capture file, the photo is expected to be dropped, the page told
    // null, and the empty file removed.
    answer(new Intent());
    assertNull(given.get());
    assertEquals("تعذّر استخدام الصورة. تأكد أن حجمها لا يتجاوز ١٠ ميجابايت ثم حاول مرة أخرى.", toast());
    assertEquals(0, cached("captures").length);
  }

  private WebView openPopup(boolean userGesture) {
    // The new window's WebView reaches the caller through the transport in the message; without a
    // gesture the hook is expected to refuse and return null.
    WebView.WebViewTransport transport = web.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    return chrome().onCreateWindow(web, false, userGesture, message) ? transport.getWebView() : null;
  }

  @Test public void popupHandsItsNavigationToTheMainViewAndCloses() {
    launch("120.0");
    assertNull(openPopup(false));
    WebView popup = openPopup(true);
    WebViewClient popupClient = shadowOf(popup).getWebViewClient();
    // about:blank may load in the popup; an app URL is instead expected to load in the main
    // WebView, and the popup is destroyed.
    assertFalse(popupClient.shouldOverrideUrlLoading(popup, request("about:blank", "GET", true)));
    assertTrue(popupClient.shouldOverrideUrlLoading(popup, request(APP + "vault", "GET", true)));
    idle();
    assertEquals(APP + "vault", shadowOf(web).getLastLoadedUrl());
    assertTrue(shadowOf(popup).wasDestroyCalled());
    WebView posting = openPopup(true);
    // A POST from the popup is expected to destroy it without loading anything, so the main view
    // keeps the vault URL.
    shadowOf(posting).getWebViewClient().shouldOverrideUrlLoading(posting, request(APP + "x", "POST", true));
    idle();
    assertTrue(shadowOf(posting).wasDestroyCalled());
    assertEquals(APP + "vault", shadowOf(web).getLastLoadedUrl());
    WebView idle = openPopup(true);
    // Advances the main looper's clock by 60 seconds: an idle popup is expected to be destroyed by
    // then.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertTrue(shadowOf(idle).wasDestroyCalled());
  }

  @Test public void backAsksThePageThenOffersToMinimise() {
    launch("120.0");
    activity.onBackPressed();
    // The event is cancelable, and the evaluated value is whether dispatchEvent returned true,
    // that is, whether the page did not cancel it.
    assertEquals("window.dispatchEvent(new Event('shahm:android-back',{cancelable:true}))", shadowOf(web).getLastEvaluatedJavascript());
    // With the event not cancelled and no history, a dialog is expected to offer to move the app
    // to the background.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    AlertDialog minimise = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("تصغير صرف والعودة للهاتف؟", shadowOf(minimise).getMessage().toString());
    click(minimise, AlertDialog.BUTTON_POSITIVE);
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test public void backLeavesACancelledEventToThePageAndFollowsHistory() {
    launch("120.0");
    activity.onBackPressed();
    // false means the page cancelled the event, and nothing else is expected to happen.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    // With history available and the event not cancelled, the WebView is expected to go back
    // exactly once.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
  }

  @Test public void sessionEndClearsFilesDialogsAndChooser() throws Exception {
    launch("120.0");
    AlertDialog dialog = downloadDocument();
    AtomicReference<Uri[]> given = new AtomicReference<>(new Uri[0]);
    chrome().onShowFileChooser(web, given::set, chooser(false, "application/pdf"));
    // A 401 on an API subresource is treated as the end of the session. The dialog is expected to
    // close, the open chooser to be answered with null, and the cached documents to be deleted.
    client().onReceivedHttpError(web, request(APP + "api/me", "GET", false),
        new WebResourceResponse("application/json", "UTF-8", 401, "Unauthorized", Map.of(), null));
    idle();
    assertFalse(dialog.isShowing());
    assertNull(given.get());
    assertEquals(0, cached("documents").length);
    File left = new File(activity.getCacheDir(), "documents/left.pdf");
    left.createNewFile();
    // Files created after that are expected to be removed when the activity is destroyed.
    controller.pause().stop().destroy();
    assertFalse(left.exists());
  }

  @Test public void goneRendererOffersToReopen() {
    launch("120.0");
    // Returning true tells the WebView that the app handled the lost renderer; the WebView is
    // expected to leave the view tree.
    assertTrue(client().onRenderProcessGone(web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertNull(find(WebView.class, root()));
    AlertDialog reopen = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("إعادة الفتح", reopen.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    // Reopen is expected to recreate the activity.
    click(reopen, AlertDialog.BUTTON_POSITIVE);
    assertNotSame(activity, controller.get());
  }

  @Test public void pauseAndResumeReachTheWebView() {
    webViewVersion("120.0");
    // Built step by step, not with setup(), so the WebView can be checked before resume runs.
    controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null);
    // Searches the decor view, because the activity field and root() are not set in this test.
    web = find(WebView.class, controller.get().getWindow().getDecorView());
    controller.resume();
    assertTrue(shadowOf(web).wasOnResumeCalled());
    assertFalse(shadowOf(web).wasOnPauseCalled());
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    // Turning the phone keeps the page and the session's files.
    MainActivity turned = controller.get();
    Configuration landscape = new Configuration(turned.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    landscape.screenWidthDp = 800; landscape.screenHeightDp = 400;
    // A configuration change is expected to keep the same activity instance and not destroy its
    // WebView.
    controller.resume().configurationChange(landscape);
    assertEquals(turned, controller.get());
    assertFalse(shadowOf(web).wasDestroyCalled());
  }
}
