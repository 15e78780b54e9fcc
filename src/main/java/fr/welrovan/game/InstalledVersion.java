/*
 * Holds everything needed to launch one version: manifest JSON, ordered classpath, directories and
 * the java executable. All fields are final, so merge builds a new instance instead of changing
 * this one.
 */
package fr.welrovan.game;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

/** Version prête à être lancée (étendue par {@link FabricInstaller}). */
public final class InstalledVersion
{
  public final String id;
  public final JsonObject json;            // manifeste (mainClass, arguments, libraries, ...)
  /**
   * The order is used as-is for -cp; merge puts loader libraries first and drops vanilla entries
   * under librariesDir that have the same artifact key.
   */
  public final List<Path> classpath;
  public final Path nativesDir;
  public final Path librariesDir;
  public final Path assetsDir;
  public final String assetIndexId;
  public final Path java;

  InstalledVersion(final String id, final JsonObject json, final List<Path> classpath, final Path nativesDir,
                   final Path librariesDir, final Path assetsDir, final String assetIndexId, final Path java)
  {
    this.id = id;
    this.json = json;
    this.classpath = classpath;
    this.nativesDir = nativesDir;
    this.librariesDir = librariesDir;
    this.assetsDir = assetsDir;
    this.assetIndexId = assetIndexId;
    this.java = java;
  }
}
