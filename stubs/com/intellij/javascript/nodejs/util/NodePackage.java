// Stand-in for the host IDE's Node.js package reference: a package folder.
package com.intellij.javascript.nodejs.util;

import java.io.File;

public class NodePackage {
  private final String path;

  public NodePackage(String path) { this.path = path; }

  public String getSystemDependentPath() { return path.replace('/', File.separatorChar); }
  public String getSystemIndependentPath() { return path.replace('\\', '/'); }

  public boolean isValid() { return new File(path, "package.json").isFile(); }

  public boolean nameMatches(String name) { return new File(path).getName().equals(name); }
}
