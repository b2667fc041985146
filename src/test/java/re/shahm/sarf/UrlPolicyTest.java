/*
 * Checks UrlPolicy, built from the app URL. isApp accepts only https links on the exact app origin
 * under the sarf path. isDocument accepts the positive document ids and the monthly export under
 * that path's API. isBrowserLink accepts only the website's home and services pages, and that set
 * depends on the app URL given.
 */
package re.shahm.sarf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
  /**
   * The tests assume that the app URL is the sarf path on the app host, ending in a slash.
   */
  private final UrlPolicy policy = new UrlPolicy(BuildConfig.APP_URL);

  @Test public void appIsTheSarfPathOnTheAppOrigin() {
    assertTrue(policy.isApp("https://app.maker-site.example/sarf"));
    assertTrue(policy.isApp("https://app.maker-site.example/sarf/vault?tab=2#top"));
    // The rejected cases are, in order: a longer path segment, http, another host, an explicit
    // default port, user info, raw and encoded dot segments, an encoded slash, a non-http URL and
    // unparsable text.
    for (String outside : new String[] {
        "https://app.maker-site.example/sarfx",
        "http://app.maker-site.example/sarf/", "https://other.example/sarf/",
        "https://app.maker-site.example:443/sarf/", "https://user@app.maker-site.example/sarf/",
        "https://app.maker-site.example/sarf/../admin", "https://app.maker-site.example/sarf/%2e%2e/admin",
        "https://app.maker-site.example/sarf%2Fx", "about:blank", "not a url"})
      assertFalse(outside, policy.isApp(outside));
  }

  @Test public void documentsArePositiveIdsOrTheMonthlyExport() {
    for (String document : new String[] {"sanad/12", "vault/receipts/3", "export/month"})
      assertTrue(document, policy.isDocument(BuildConfig.APP_URL + "api/" + document));
    // A leading zero in the id and an extra segment after the export are both rejected.
    for (String other : new String[] {"sanad/012", "export/month/1"})
      assertFalse(other, policy.isDocument(BuildConfig.APP_URL + "api/" + other));
    assertFalse(policy.isDocument("https://other.example/sarf/api/sanad/12"));
  }

  @Test public void websiteLinksAreTheHomeAndServicesPages() {
    for (String link : new String[] {"https://app.maker-site.example/", "https://app.maker-site.example/services?x=1",
        "https://maker-site.example/", "https://maker-site.example/services", "https://maker-site.example/services/"})
      assertTrue(link, policy.isBrowserLink(link));
    // The main site's services page with a query is refused, while the app host's services page
    // with a query is accepted above.
    for (String link : new String[] {"https://maker-site.example/services?x=1", "https://maker-site.example/#top",
        "https://maker-site.example:8443/", "http://maker-site.example/", "https://maker-site.example/about",
        "https://user@app.maker-site.example/", "https://evil.example/services"})
      assertFalse(link, policy.isBrowserLink(link));
    // With a different app URL, even the main site's services page is no longer a website link.
    assertFalse(new UrlPolicy("https://staging.example/sarf/").isBrowserLink("https://maker-site.example/services"));
  }
}
