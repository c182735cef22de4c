/*
 * Resolves the program's version and build time once, when the class is first loaded, and serves
 * them as constants. The version is taken from the bundled properties resource, then from the
 * jar's implementation version, and otherwise falls back to "dev". The timestamp comes only from
 * the resource and is empty when unknown.
 */
package taltaro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class BuildInfo {

  private static final String defaultVersion = "dev";
  private static final String version;
  private static final String buildTimestamp;

  static {
    // A read failure is ignored and leaves both values null, so the fallbacks below apply.
    String resourceVersion = null;
    String resourceTimestamp = null;
    Properties props = new Properties();
    try (InputStream in = BuildInfo.class.getResourceAsStream("/taltaro.properties")) {
      if (in != null) {
        props.load(in);
        resourceVersion = cleanValue(props.getProperty("version"));
        resourceTimestamp = cleanValue(props.getProperty("build.timestamp"));
      }
    } catch (IOException e) {
      // fall through to the default values below
    }
    if (resourceVersion == null) {
      Package pkg = BuildInfo.class.getPackage();
      if (pkg != null) {
        resourceVersion = cleanValue(pkg.getImplementationVersion());
      }
    }
    version = resourceVersion == null ? defaultVersion : resourceVersion;
    buildTimestamp = resourceTimestamp == null ? "" : resourceTimestamp;
  }

  private BuildInfo() {
  }

  public static String getVersion() {
    return version;
  }

  public static String getBuildTimestamp() {
    return buildTimestamp;
  }

  /** Version with build timestamp in parentheses, empty timestamp means not recorded. */
  public static String getFullVersion() {
    return buildTimestamp.isEmpty() ? version : version + " (" + buildTimestamp + ")";
  }

  /**
   * Returns null for missing, blank or unfilled ${...} values, so each of them triggers the same
   * fallback.
   */
  private static String cleanValue(String value) {
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    if (trimmed.isEmpty() || trimmed.startsWith("${")) {
      // a placeholder the build did not fill in, treat as not recorded
      return null;
    }
    return trimmed;
  }

}
