// Stand-in for the host IDE's URL value: scheme, authority, decoded path and parameters, compared by parts.
package com.intellij.util;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Url is a final class in this stub, while in the IntelliJ Platform it is an interface with
 * separate implementations.
 */
public final class Url {
  private final String scheme, authority, path, parameters, raw;

  public Url(String scheme, String authority, String path, String parameters, String raw) {
    this.scheme = scheme;
    this.authority = authority;
    this.path = path == null ? "" : path;
    this.parameters = parameters;
    this.raw = raw;
  }

  public String getScheme() { return scheme; }
  public String getAuthority() { return authority; }
  public String getPath() { return path; }
  public boolean isInLocalFileSystem() { return "file".equals(scheme); }

  public boolean isModuleName() { return "node".equals(scheme) || isInLocalFileSystem() && !path.contains("/") && !path.contains("\\"); }

  public Url trimParameters() { return parameters == null ? this : new Url(scheme, authority, path, null, raw); }
  public String toDecodedForm() { return form(path); }
  public String toExternalForm() { return form(encode(path)); }

  private String form(String p) {
    if (raw != null) return raw;
    String tail = p + (parameters == null ? "" : parameters);
    if (scheme == null || isModuleName() && isInLocalFileSystem()) return tail;
    return (authority == null ? scheme + ":" : scheme + "://" + authority) + tail;
  }

  private static String encode(String s) {
    StringBuilder b = new StringBuilder();
    for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
      if (c <= ' ' || "%\"<>#?".indexOf(c) >= 0) b.append(String.format("%%%02X", c & 0xff)); else b.append((char)c);
    }
    return b.toString();
  }

  public boolean equalsIgnoreParameters(Url o) {
    return o != null && Objects.equals(scheme, o.scheme) && Objects.equals(authority, o.authority) && path.equals(o.path) && Objects.equals(raw, o.raw);
  }

  @Override
  public boolean equals(Object o) { return o instanceof Url && equalsIgnoreParameters((Url)o) && Objects.equals(parameters, ((Url)o).parameters); }

  @Override
  public int hashCode() { return Objects.hash(scheme, authority, path, parameters, raw); }

  @Override
  public String toString() { return toExternalForm(); }
}
