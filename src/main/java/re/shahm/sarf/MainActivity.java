/*
 * Runs one full-screen WebView on the configured app URL inside a right-to-left frame, with a
 * loading or error overlay, JavaScript-first back handling, and a fallback screen when the
 * installed WebView fails the compatibility check. route() decides each navigation: document URLs
 * are fetched on a single background executor into the cache, app URLs load in place, browser
 * links go to an outside activity, and any other http(s) request gets an empty 403. File picking,
 * camera capture and document saving go out through startActivityForResult and return in
 * onActivityResult, staging copies under the cache's "captures" and "documents" folders. Every
 * background job records sessionGeneration when it starts and drops its result if
 * invalidatePrivateFiles has raised it since. That happens on login and logout POSTs, on 401 or
 * 423 responses, and on destroy.
 */
package re.shahm.sarf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends Activity {
  /**
   * Request codes that onActivityResult uses to tell the picker, camera and save results apart.
   */
  private static final int PICK_FILE = 41;
  private static final int TAKE_PHOTO = 42;
  private static final int SAVE_DOCUMENT = 43;
  /**
   * 30 MiB (31,457,280 bytes). It caps both the declared Content-Length and the bytes actually
   * read during a download.
   */
  private static final long MAX_DOCUMENT_BYTES = 30L * 1024 * 1024;

  private final UrlPolicy policy = new UrlPolicy(BuildConfig.APP_URL);
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Raised by invalidatePrivateFiles. Background tasks compare their captured value with it before
   * writing further or publishing anything.
   */
  private final AtomicInteger sessionGeneration = new AtomicInteger();
  /**
   * FileProvider URIs granted to outside viewers, kept so that invalidation can revoke every read
   * grant.
   */
  private final List<Uri> sharedFiles = new ArrayList<>();
  /**
   * Rebuilt on each chooser request. preparePickedFile works on a copy, so a later rebuild cannot
   * change a copy that is already running.
   */
  private final Set<String> acceptedMimeTypes = new HashSet<>();
  private FrameLayout root;
  private WebView web;
  /**
   * The WebView's pending chooser callback. completeChooser clears it after answering, so each
   * callback receives one value.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Camera output file and its FileProvider URI. Both are set and cleared together.
   */
  private File captureFile;
  private Uri captureUri;
  /**
   * Staged download waiting for the user to pick a save location. While it is set, download()
   * refuses new files.
   */
  private File pendingSave;
  private AlertDialog documentDialog;
  private WebView documentPopup;
  private LinearLayout state;
  /**
   * Written on the executor thread and read by invalidatePrivateFiles, which may run on another
   * thread, so an in-flight download can be disconnected at once.
   */
  private volatile HttpURLConnection activeDownload;
  private boolean needsWebViewUpdate;
  /**
   * Set by main-frame failures between onPageStarted and onPageFinished, so onPageFinished leaves
   * the error overlay in place.
   */
  private boolean pageFailed;
  private boolean downloading;
  /**
   * Blocks a second back event from being dispatched while the page has not yet answered the
   * first.
   */
  private boolean backPending;

  /**
   * Prunes day-old cache files and builds the edge-to-edge root before deciding whether a WebView
   * can be created at all.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    cleanOldFiles("captures");
    cleanOldFiles("documents");
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(8, 8, 8));
    root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    setContentView(root);
    // From API 30 the window draws behind the system bars, so the root is padded by bar and cutout
    // insets. The bottom padding uses whichever is larger, the bar or the keyboard: with a 48px
    // navigation bar and an 800px keyboard the padding becomes 800, which lifts the page above the
    // IME.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        var bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        var keyboard = insets.getInsets(WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
        return insets;
      });
    }
    // Returning here leaves web null. goBack, onResume, onPause and onDestroy all check for that.
    if (!hasCompatibleWebView()) { needsWebViewUpdate = true; showWebViewUpdate(); return; }

    WebView.setWebContentsDebuggingEnabled(false);
    web = new WebView(this);
    configure(web);
    web.setWebViewClient(new AppClient());
    web.setWebChromeClient(new AppChrome());
    // Every WebView download goes through download(), which rejects non-document URLs itself.
    web.setDownloadListener((url, ignoredAgent, ignoredDisposition, ignoredMime, ignoredLength) -> download(url));
    root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The loading overlay is shown before loading starts. onPageFinished removes it only after a
    // successful app page.
    showState(false);
    web.loadUrl(BuildConfig.APP_URL);
    // On API 33 and later back arrives through this callback; older versions reach goBack through
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
        OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
  }

  /**
   * Shared by the main view and by popups. File and content access stay off and mixed content is
   * refused. Multiple windows are enabled so that onCreateWindow is called, but scripts need a
   * user gesture to open one.
   */
  private void configure(WebView view) {
    var s = view.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setSupportMultipleWindows(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setUserAgentString(s.getUserAgentString() + " ShahmSarfAndroid/1");
    CookieManager.getInstance().setAcceptCookie(true);
    // Cookies are accepted for the app's own origin but not from third parties in this view.
    CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
    view.setBackgroundColor(Color.rgb(8, 8, 8));
    view.setOverScrollMode(View.OVER_SCROLL_NEVER);
  }

  /**
   * A return of true cancels the WebView's own load. The document check comes first, so a URL that
   * is both a document and an app URL is downloaded rather than shown. Browser links leave the app
   * only from the main frame. Any other URL, and any non-app subframe navigation, is cancelled
   * without notice.
   */
  private boolean route(String raw, boolean mainFrame) {
    if (mainFrame && policy.isDocument(raw)) { download(raw); return true; }
    if (policy.isApp(raw)) return false;
    if (mainFrame && policy.isBrowserLink(raw)) try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(raw)));
    } catch (ActivityNotFoundException e) {
      message("لا يوجد متصفح لفتح الرابط");
    }
    return true;
  }

  /**
   * An empty 403 body that stops the request without showing an error page.
   */
  private WebResourceResponse blockedResponse() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Destroys the popup only while it is still the current one. The delayed 60-second close and
   * repeated close calls therefore do nothing once it is gone.
   */
  private void closePopup(WebView popup) {
    if (documentPopup == popup) { documentPopup = null; popup.destroy(); }
  }

  /**
   * Runs on the UI thread. It checks the preconditions, captures the session and the cookie, then
   * copies the response on the executor and hands the finished file back to the UI thread.
   */
  private void download(String raw) {
    if (!policy.isDocument(raw)) { message("لا يمكن فتح هذا الملف داخل صرف"); return; }
    // Only one document at a time, counting a finished file whose save location is still being
    // chosen.
    if (downloading || pendingSave != null) { message("انتظر حتى يكتمل الملف الحالي"); return; }
    downloading = true;
    int session = sessionGeneration.get();
    // The cookie is read here and sent by hand because HttpURLConnection does not share the
    // WebView's cookie store.
    String cookie = CookieManager.getInstance().getCookie(raw);
    message("جارٍ تجهيز الملف…");
    io.execute(() -> {
      HttpURLConnection connection = null;
      File cache = null;
      try {
        if (!policy.isDocument(raw)) throw new IOException("Invalid destination");
        connection = (HttpURLConnection) new URL(raw).openConnection();
        activeDownload = connection;
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("User-Agent", "ShahmSarfAndroid/1");
        if (session != sessionGeneration.get()) throw new IOException("Session changed");
        int status = connection.getResponseCode();
        // Auth failures invalidate the session. The generation then differs, so the catch block
        // below skips its generic error toast. The page is notified only if it is still on an app
        // URL.
        if ((status == 401 || status == 423) && session == sessionGeneration.get()) {
          invalidatePrivateFiles();
          runOnUiThread(() -> {
            if (!isDestroyed() && policy.isApp(web.getUrl())) {
              String event = status == 423 ? "shahm:session-locked" : "shahm:auth-expired";
              web.evaluateJavascript("window.dispatchEvent(new Event('" + event + "'))", null);
              message("سجّل الدخول مرة أخرى لعرض الملف.");
            }
          });
        }
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("Download denied");
        String type = connection.getContentType();
        if (type == null) throw new IOException("Missing file type");
        // Parameters are stripped and the type is lower-cased. For example "Application/PDF;
        // charset=binary" becomes "application/pdf", which maps to ".pdf".
        String mime = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
        String extension = extensionFor(mime);
        // An unknown length (-1) passes this check, so the copy loop enforces the cap again as
        // bytes arrive.
        if (extension == null || connection.getContentLengthLong() > MAX_DOCUMENT_BYTES)
          throw new IOException("Invalid file");
        File directory = new File(getCacheDir(), "documents");
        directory.mkdirs();
        cache = File.createTempFile("sarf-", extension, directory);
        try (var input = connection.getInputStream(); var output = new FileOutputStream(cache)) {
          byte[] buffer = new byte[16_384];
          long total = 0;
          for (int count; (count = input.read(buffer)) != -1;) {
            // The check on every 16 KiB chunk stops the copy soon after a session change.
            if (session != sessionGeneration.get()) throw new IOException("Session changed");
            total += count;
            if (total > MAX_DOCUMENT_BYTES) throw new IOException("File too large");
            output.write(buffer, 0, count);
          }
          if (total == 0) throw new IOException("Empty file");
        }
        String disposition = connection.getHeaderField("Content-Disposition");
        // Control characters, slashes and backslashes become underscores, so the suggested name
        // cannot carry a path.
        String name = URLUtil.guessFileName(raw, disposition, mime).replaceAll("[\\p{Cntrl}/\\\\]", "_");
        // The extension must match the actual type, compared ignoring case. "report.PDF" is kept
        // for a PDF, while "report.exe" for the same PDF becomes "sarf-document.pdf". Names longer
        // than 120 characters are replaced the same way.
        if (name.length() > 120 || !name.toLowerCase(Locale.ROOT).endsWith(extension)) name = "sarf-document" + extension;
        File finished = cache;
        String fileName = name;
        runOnUiThread(() -> {
          // A stale result is deleted. downloading was already cleared by invalidatePrivateFiles.
          if (session != sessionGeneration.get()) { finished.delete(); return; }
          downloading = false;
          if (isFinishing() || isDestroyed()) finished.delete();
          else presentDocument(finished, mime, fileName);
        });
      } catch (Exception e) {
        // The partial copy is removed. The toast appears only if the failure belongs to the
        // current session.
        if (cache != null) cache.delete();
        runOnUiThread(() -> {
          if (session == sessionGeneration.get()) {
            downloading = false;
            message("تعذّر تحميل الملف. تأكد من الاتصال وتسجيل الدخول ثم حاول مرة أخرى.");
          }
        });
      } finally {
        if (connection != null) {
          connection.disconnect();
          // activeDownload is cleared only if it still refers to this connection.
          if (activeDownload == connection) activeDownload = null;
        }
      }
    });
  }

  /**
   * Whitelist of downloadable types. null means unsupported. Picked files are limited to the JPEG,
   * PNG and PDF entries, so they always get an extension.
   */
  private static String extensionFor(String mime) {
    return switch (mime) {
      case "application/pdf" -> ".pdf";
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> ".xlsx";
      case "image/jpeg" -> ".jpg";
      case "image/png" -> ".png";
      default -> null;
    };
  }

  /**
   * Who owns the file depends on the choice. Saving passes it to saveDocument, viewing leaves it
   * in the cache until invalidation or the day-old sweep, and cancelling deletes it.
   */
  private void presentDocument(File file, String mime, String name) {
    documentDialog = new AlertDialog.Builder(this)
        .setTitle(name).setMessage("اختر عرض الملف أو حفظ نسخة على هاتفك.")
        .setPositiveButton("حفظ نسخة", (dialog, which) -> saveDocument(file, mime, name))
        .setNeutralButton("عرض", (dialog, which) -> {
          // The URI is recorded so that invalidatePrivateFiles can later revoke the viewer's read
          // grant.
          Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
          sharedFiles.add(uri);
          Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          // The clip data carries the URI so the read-grant flag also applies to it.
          intent.setClipData(ClipData.newRawUri("document", uri));
          try { startActivity(intent); }
          catch (ActivityNotFoundException e) { saveDocument(file, mime, name); }
        })
        .setNegativeButton("إلغاء", (dialog, which) -> file.delete())
        .setOnCancelListener(dialog -> file.delete()).create();
    showBrandedDialog(documentDialog);
  }

  /**
   * The actual copy happens in onActivityResult once the user has chosen a destination.
   */
  private void saveDocument(File file, String mime, String name) {
    pendingSave = file;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mime).putExtra(Intent.EXTRA_TITLE, name);
    try { startActivityForResult(intent, SAVE_DOCUMENT); }
    catch (ActivityNotFoundException e) {
      pendingSave = null; file.delete(); message("تعذّر فتح مكان الحفظ");
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == PICK_FILE) {
      // A cancelled picker still answers the WebView with null, which releases the page's file
      // input.
      Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
      if (uri == null) completeChooser(null);
      else preparePickedFile(uri);
      return;
    }
    if (request == TAKE_PHOTO) {
      // The photo must be non-empty and at most 10 MiB (10,485,760 bytes). An empty file means the
      // camera returned without writing.
      if (result == RESULT_OK && captureFile != null && captureFile.length() > 0
          && captureFile.length() <= 10L * 1024 * 1024) {
        completeChooser(new Uri[] {captureUri});
      } else {
        if (result == RESULT_OK) message("تعذّر استخدام الصورة. تأكد أن حجمها لا يتجاوز ١٠ ميجابايت ثم حاول مرة أخرى.");
        discardCapture(); completeChooser(null);
      }
      // The camera's grants are revoked in both cases. The fields are cleared so that a later
      // discardCapture cannot delete a photo already handed to the page.
      if (captureUri != null) revokeUriPermission(captureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      captureUri = null; captureFile = null; return;
    }
    if (request == SAVE_DOCUMENT) {
      File file = pendingSave;
      // Clearing pendingSave before the asynchronous copy lets a new download start at once.
      pendingSave = null;
      Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
      // Only an outside content URI is written to. In every other case the staged file is simply
      // deleted.
      if (file != null && externalContentUri(uri)) {
        int session = sessionGeneration.get();
        io.execute(() -> {
          try (var input = new FileInputStream(file);
               var output = getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) throw new IOException("No destination");
            byte[] buffer = new byte[16_384];
            for (int count; (count = input.read(buffer)) != -1;) {
              if (session != sessionGeneration.get()) throw new IOException("Session changed");
              output.write(buffer, 0, count);
            }
            runOnUiThread(() -> message("تم حفظ الملف"));
          } catch (Exception e) {
            runOnUiThread(() -> message("تعذّر حفظ الملف. حاول مرة أخرى."));
          } finally { file.delete(); }
        });
      } else if (file != null) file.delete();
    }
  }

  private void completeChooser(Uri[] results) {
    if (fileCallback != null) { fileCallback.onReceiveValue(results); fileCallback = null; }
  }

  /**
   * Accepts content URIs whose authority is present, holds no '@', and does not start with this
   * app's package name plus a dot. That last rule rejects the app's own providers.
   */
  private boolean externalContentUri(Uri uri) {
    return uri != null && "content".equals(uri.getScheme()) && uri.getAuthority() != null
        && !uri.getAuthority().contains("@") && !uri.getAuthority()
            .toLowerCase(Locale.ROOT).startsWith(getPackageName().toLowerCase(Locale.ROOT)+".");
  }

  private void preparePickedFile(Uri uri) {
    // Besides the URI shape, the app must actually hold read permission on the picked URI.
    if (!externalContentUri(uri) || checkUriPermission(uri, android.os.Process.myPid(),
        android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
      completeChooser(null); message("تعذّر قراءة الملف المحدد. اختره من الملفات مرة أخرى."); return;
    }
    int session = sessionGeneration.get();
    // Captured so the result can be dropped if a newer chooser has replaced this one meanwhile.
    ValueCallback<Uri[]> callback = fileCallback;
    Set<String> allowed = new HashSet<>(acceptedMimeTypes);
    message("جارٍ تجهيز الملف…");
    io.execute(() -> {
      File cache = null;
      try {
        String mime = getContentResolver().getType(uri);
        // getType may return null. The set never contains null, so such a file is rejected.
        if (!allowed.contains(mime)) throw new IOException("Unsupported file type");
        File directory = new File(getCacheDir(), "captures"); directory.mkdirs();
        cache = File.createTempFile("selected-", extensionFor(mime), directory);
        try (var input = getContentResolver().openInputStream(uri); var output = new FileOutputStream(cache)) {
          if (input == null) throw new IOException("No input");
          byte[] buffer = new byte[16_384];
          long total = 0;
          for (int count; (count = input.read(buffer)) != -1;) {
            total += count;
            // The 10 MiB cap and the session check are applied on every chunk.
            if (total > 10L * 1024 * 1024 || session != sessionGeneration.get()) throw new IOException("Upload unavailable");
            output.write(buffer, 0, count);
          }
          if (total == 0) throw new IOException("Empty file");
        }
        File selected = cache;
        runOnUiThread(() -> {
          // The copy is delivered only if the session, the callback and the activity are all still
          // current. Otherwise it is deleted.
          if (session != sessionGeneration.get() || fileCallback != callback || isDestroyed()) selected.delete();
          else completeChooser(new Uri[] {FileProvider.getUriForFile(this, getPackageName()+".files", selected)});
        });
      } catch (Exception e) {
        if (cache != null) cache.delete();
        runOnUiThread(() -> {
          // A failure answers the chooser only if it is still the same request in the same
          // session.
          if (session == sessionGeneration.get() && fileCallback == callback) {
            completeChooser(null);
            message("اختر صورة JPG أو PNG أو ملف PDF ضمن الحجم المسموح (١٠ ميجابايت).");
          }
        });
      }
    });
  }

  /**
   * Callable from any thread: it is reached from the executor, from WebView callbacks and from
   * onDestroy. The counter and the disconnect take effect immediately, while all field and file
   * cleanup runs on the UI thread. On the UI thread itself runOnUiThread runs inline.
   */
  private void invalidatePrivateFiles() {
    sessionGeneration.incrementAndGet();
    HttpURLConnection active = activeDownload;
    if (active != null) active.disconnect();
    runOnUiThread(() -> {
      downloading = false;
      if (documentDialog != null) { documentDialog.dismiss(); documentDialog = null; }
      if (pendingSave != null) { pendingSave.delete(); pendingSave = null; }
      completeChooser(null); discardCapture();
      for (Uri uri : sharedFiles) revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      sharedFiles.clear();
      // Unlike the startup sweep, this removes every cached file, whatever its age.
      for (String name : new String[] {"documents", "captures"}) {
        File[] files = new File(getCacheDir(), name).listFiles();
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
      }
    });
  }

  private void discardCapture() {
    if (captureUri != null) revokeUriPermission(captureUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    if (captureFile != null) captureFile.delete();
    captureUri = null; captureFile = null;
  }

  /**
   * Runs at startup. listFiles returns null when the folder does not exist yet.
   */
  private void cleanOldFiles(String name) {
    File[] files = new File(getCacheDir(), name).listFiles();
    if (files == null) return;
    // Only files older than 24 hours are removed at startup.
    long cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
    for (File file : files) if (file.isFile() && file.lastModified() < cutoff) file.delete();
  }

  private final class AppChrome extends WebChromeClient {
    /**
     * Builds the allowed types, then opens either the camera or the document picker. Returning
     * true commits to answering the callback later.
     */
    @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
        FileChooserParams params) {
      // Returning false for non-app pages leaves the callback unused.
      if (!policy.isApp(view.getUrl())) return false;
      // A chooser that is still pending is answered with null before it is replaced.
      if (fileCallback != null) fileCallback.onReceiveValue(null);
      fileCallback = callback;
      acceptedMimeTypes.clear();
      for (String values : params.getAcceptTypes()) for (String part : values.split(",")) {
        String mime = part.trim().toLowerCase(Locale.ROOT);
        if ("image/*".equals(mime)) { acceptedMimeTypes.add("image/jpeg"); acceptedMimeTypes.add("image/png"); }
        else if ("image/jpeg".equals(mime) || "image/png".equals(mime) || "application/pdf".equals(mime))
          acceptedMimeTypes.add(mime);
      }
      // If nothing was recognised, all three supported types are allowed.
      if (acceptedMimeTypes.isEmpty()) acceptedMimeTypes.addAll(Arrays.asList("image/jpeg", "image/png", "application/pdf"));
      if (params.isCaptureEnabled()) try {
        File directory = new File(getCacheDir(), "captures"); directory.mkdirs();
        captureFile = File.createTempFile("receipt-", ".jpg", directory);
        captureUri = FileProvider.getUriForFile(MainActivity.this,
            getPackageName() + ".files", captureFile);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        camera.setClipData(ClipData.newRawUri("receipt", captureUri));
        // The camera app gets read and write access to the FileProvider URI it must fill.
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivityForResult(camera, TAKE_PHOTO); return true;
      } catch (Exception e) {
        // Any failure, including the absence of a camera app, discards the temp file and releases
        // the chooser.
        discardCapture(); completeChooser(null);
        message("تعذّر فتح الكاميرا. حاول التقاط الصورة مرة أخرى."); return true;
      }
      Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
      picker.setType("*/*");
      picker.putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes.toArray(new String[0]));
      picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      try { startActivityForResult(picker, PICK_FILE); } catch (ActivityNotFoundException e) {
        completeChooser(null); message("تعذّر فتح الملفات");
      }
      return true;
    }

    /**
     * The popup is never added to the layout. It exists only to catch the first target URL of a
     * user-initiated window opened from an app page.
     */
    @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message message) {
      if (!user || !policy.isApp(view.getUrl())) return false;
      if (documentPopup != null) closePopup(documentPopup);
      WebView popup = new WebView(MainActivity.this);
      documentPopup = popup; configure(popup);
      // The popup only hands its target over to the main view and then closes itself.
      popup.setWebViewClient(new WebViewClient() {
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
          // Every resource request is blocked, so the popup itself never loads content.
          return blockedResponse();
        }
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          String url = request.getUrl().toString();
          if ("about:blank".equals(url)) return false;
          // Non-GET navigations close the popup without acting. Closing is posted so the view is
          // not destroyed inside its own callback.
          if (!"GET".equals(request.getMethod())) { root.post(() -> closePopup(popup)); return true; }
          // The target is handed to download, to the main view, or to an outside browser. Anything
          // else is dropped.
          if (policy.isDocument(url)) download(url);
          else if (policy.isApp(url)) web.loadUrl(url);
          else if (policy.isBrowserLink(url)) route(url, true);
          root.post(() -> closePopup(popup)); return true;
        }
      });
      popup.setWebChromeClient(new WebChromeClient() {
        @Override public void onCloseWindow(WebView view) { closePopup(view); }
      });
      popup.setDownloadListener((url, userAgent, disposition, mime, length) -> {
        download(url); closePopup(popup);
      });
      // A safety close after 60 s in case the popup never navigates.
      root.postDelayed(() -> closePopup(popup), 60_000);
      ((WebView.WebViewTransport) message.obj).setWebView(popup);
      message.sendToTarget();
      return true;
    }
  }

  private final class AppClient extends WebViewClient {
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return route(request.getUrl().toString(), request.isForMainFrame());
    }
    /**
     * Called on a WebView background thread, which is why invalidatePrivateFiles must not assume
     * the UI thread.
     */
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      String scheme = request.getUrl().getScheme();
      // Logging in or out starts a new session, so files from the previous one are dropped.
      if (policy.isApp(url) && "POST".equals(request.getMethod()) && (
          "/sarf/api/auth/logout".equals(request.getUrl().getPath())
              || "/sarf/api/auth/login".equals(request.getUrl().getPath())))
        invalidatePrivateFiles();
      // null lets the WebView load normally: non-http(s) schemes and app URLs. Every other http(s)
      // request is blocked.
      if (!("http".equals(scheme) || "https".equals(scheme)) || policy.isApp(url)) return null;
      return blockedResponse();
    }
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) { pageFailed = false; }
    @Override public void onPageFinished(WebView view, String url) {
      // Persists cookies after each page so that a session survives the process being killed.
      CookieManager.getInstance().flush();
      if (!pageFailed && policy.isApp(url)) hideState();
    }
    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Subresource errors are ignored. Only main-frame failures show the error overlay.
      if (request.isForMainFrame()) { pageFailed = true; showState(true); }
    }
    @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
        WebResourceResponse response) {
      // A 401 or 423 on any app request, including subresources, invalidates the private files.
      if ((response.getStatusCode() == 401 || response.getStatusCode() == 423)
          && policy.isApp(request.getUrl().toString()))
        invalidatePrivateFiles();
      // Only 5xx main-frame responses count as a failed page. 4xx pages are shown as the server
      // sent them.
      if (request.isForMainFrame() && response.getStatusCode() >= 500) { pageFailed = true; showState(true); }
    }
    /**
     * Returning true keeps the app process alive. The dead view is removed and destroyed, and the
     * non-cancellable dialog only offers to recreate the activity.
     */
    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      root.removeView(web); web.destroy();
      showBrandedDialog(new AlertDialog.Builder(MainActivity.this)
          .setMessage("توقفت الصفحة مؤقتاً. افتح صرف من جديد للمتابعة.")
          .setPositiveButton("إعادة الفتح", (dialog, which) -> recreate())
          .setCancelable(false).create());
      return true;
    }
  }

  /**
   * Converts dp to pixels, rounded. At density 2.75, dp(28) gives 77.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private void message(String text) { if (!isFinishing() && !isDestroyed()) Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
  private void hideState() { if (state != null) { root.removeView(state); state = null; } }

  /**
   * Replaces any existing overlay. The failed variant's retry button restores the loading overlay
   * and reloads the app URL. Otherwise a white spinner is shown.
   */
  private void showState(boolean failed) {
    hideState();
    state = new LinearLayout(this);
    state.setOrientation(LinearLayout.VERTICAL); state.setGravity(Gravity.CENTER);
    state.setPadding(dp(28), dp(28), dp(28), dp(28));
    state.setBackgroundColor(Color.rgb(8, 8, 8));
    TextView title = new TextView(this);
    title.setText(failed ? "لنكمل من حيث توقفت" : "شهم صرف");
    title.setTextColor(Color.WHITE); title.setTextSize(26); title.setGravity(Gravity.CENTER);
    state.addView(title);
    TextView body = new TextView(this);
    body.setText(failed ? "اتصل بشبكة Wi-Fi نفسها، وتأكد أن منصة شهم تعمل على الكمبيوتر." : "مساحة العمل المالي");
    body.setTextColor(Color.rgb(194, 194, 194)); body.setTextSize(16); body.setGravity(Gravity.CENTER);
    body.setPadding(0, dp(16), 0, dp(28));
    state.addView(body);
    if (failed) {
      Button retry = new Button(this);
      retry.setText("إعادة المحاولة"); retry.setTextColor(Color.BLACK);
      GradientDrawable button = new GradientDrawable(); button.setColor(Color.WHITE); button.setCornerRadius(dp(8));
      retry.setBackground(button); retry.setPadding(dp(24), dp(8), dp(24), dp(8));
      retry.setMinHeight(dp(52));
      retry.setOnClickListener(view -> { showState(false); web.loadUrl(BuildConfig.APP_URL); });
      state.addView(retry);
    } else {
      ProgressBar progress = new ProgressBar(this);
      progress.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
      state.addView(progress, new LinearLayout.LayoutParams(dp(28), dp(28)));
    }
    applyBrandFont(state, getResources().getFont(R.font.safaa));
    root.addView(state, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * Without a WebView the task simply goes to the background.
   */
  private void goBack() {
    if (web == null) { moveTaskToBack(true); return; }
    if (backPending) return;
    if (policy.isApp(web.getUrl())) {
      backPending = true;
      // The page can cancel the event to handle back itself; otherwise navigate natively.
      web.evaluateJavascript(
          "window.dispatchEvent(new Event('shahm:android-back',{cancelable:true}))",
          result -> { backPending = false; if (!"false".equals(result)) fallbackBack(); });
    } else fallbackBack();
  }

  /**
   * Goes back in WebView history if possible; otherwise asks before minimising the app.
   */
  private void fallbackBack() {
    if (web.canGoBack()) { web.goBack(); return; }
    showBrandedDialog(new AlertDialog.Builder(this)
        .setMessage("تصغير صرف والعودة للهاتف؟")
        .setPositiveButton("تصغير", (dialog, which) -> moveTaskToBack(true))
        .setNegativeButton("متابعة العمل", null).create());
  }

  /**
   * The font is applied after show(), once the dialog's view tree exists.
   */
  private void showBrandedDialog(AlertDialog dialog) {
    dialog.show();
    if (dialog.getWindow() != null)
      applyBrandFont(dialog.getWindow().getDecorView(), getResources().getFont(R.font.safaa));
  }

  private void applyBrandFont(View view, Typeface font) {
    // The current style is kept, so a bold title stays bold in the brand font.
    if (view instanceof TextView text) text.setTypeface(font, text.getTypeface() == null ? Typeface.NORMAL : text.getTypeface().getStyle());
    if (view instanceof ViewGroup group) for (int index = 0; index < group.getChildCount(); index++)
      applyBrandFont(group.getChildAt(index), font);
  }

  /**
   * Back handling before API 33.
   */
  @Override public void onBackPressed() { goBack(); }

  /**
   * Any RuntimeException while querying the WebView package counts as incompatible rather than
   * crashing.
   */
  private boolean hasCompatibleWebView() {
    try {
      var packageInfo = WebView.getCurrentWebViewPackage();
      return packageInfo != null && WebViewCompatibility.supported(packageInfo.versionName);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Built like the error overlay, with a button that opens an update page and a retry button that
   * recreates the activity once the check passes.
   */
  private void showWebViewUpdate() {
    hideState();
    state = new LinearLayout(this);
    state.setOrientation(LinearLayout.VERTICAL); state.setGravity(Gravity.CENTER);
    state.setPadding(dp(28), dp(28), dp(28), dp(28));
    state.setBackgroundColor(Color.rgb(8, 8, 8));
    TextView title = new TextView(this);
    title.setText("تحديث مطلوب لفتح صرف");
    title.setTextColor(Color.WHITE); title.setTextSize(25); title.setGravity(Gravity.CENTER);
    state.addView(title);
    TextView body = new TextView(this);
    body.setText("حدّث Android System WebView أو Chrome من متجر هاتفك، ثم أعد المحاولة. بياناتك محفوظة في منصة شهم.");
    body.setTextColor(Color.rgb(194, 194, 194)); body.setTextSize(17); body.setGravity(Gravity.CENTER);
    body.setPadding(0, dp(20), 0, dp(28));
    state.addView(body);
    Button open = new Button(this);
    open.setText("فتح صفحة التحديث"); open.setTextColor(Color.BLACK);
    GradientDrawable button = new GradientDrawable(); button.setColor(Color.WHITE); button.setCornerRadius(dp(8));
    open.setBackground(button); open.setPadding(dp(24), 0, dp(24), 0);
    open.setOnClickListener(view -> {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
            "https://play.google.com/store/apps/details?id=com.google.android.webview")));
      } catch (ActivityNotFoundException e) {
        message("افتح متجر هاتفك وحدّث Android System WebView، ثم أعد فتح صرف.");
      }
    });
    state.addView(open, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
    Button retry = new Button(this);
    retry.setText("أعد المحاولة بعد التحديث"); retry.setTextColor(Color.WHITE);
    retry.setBackgroundColor(Color.TRANSPARENT);
    retry.setOnClickListener(view -> {
      if (hasCompatibleWebView()) recreate();
      else message("لم يكتمل التحديث بعد. حدّث مكوّن عرض المواقع ثم حاول مرة أخرى.");
    });
    LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
    retryParams.topMargin = dp(12); state.addView(retry, retryParams);
    applyBrandFont(state, getResources().getFont(R.font.safaa));
    root.addView(state, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override protected void onResume() {
    super.onResume();
    // If the user updates WebView and comes back, the activity rebuilds itself without pressing
    // retry.
    if (web != null) web.onResume();
    else if (needsWebViewUpdate && hasCompatibleWebView()) recreate();
  }

  @Override protected void onPause() {
    // Cookies are flushed before pausing so they are written to storage.
    if (web != null) { CookieManager.getInstance().flush(); web.onPause(); }
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Invalidation runs first. Its UI part runs inline here, and queued executor tasks that still
    // run after shutdown see the changed generation and drop their results.
    invalidatePrivateFiles();
    if (documentPopup != null) closePopup(documentPopup);
    if (web != null) web.destroy();
    io.shutdown();
    super.onDestroy();
  }
}
