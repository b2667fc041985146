/*
 * Checks that WebViewCompatibility.supported accepts version strings whose leading number is 111
 * or more, with or without further parts, and refuses 110, null and text with no leading number.
 */
package re.shahm.sarf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebViewCompatibilityTest {
  @Test public void majorVersion111OrNewerIsSupported() {
    assertTrue(WebViewCompatibility.supported("111.0.5563.116"));
    assertTrue(WebViewCompatibility.supported("131"));
    assertFalse(WebViewCompatibility.supported("110.0.5481.153"));
  }

  @Test public void missingOrMalformedVersionsAreNot() {
    for (String version : new String[] {null, "beta"})
      assertFalse(version, WebViewCompatibility.supported(version));
  }
}
