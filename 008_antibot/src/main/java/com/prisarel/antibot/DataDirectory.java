/*
 * Default helpers build a directory's path strings and resolve it to a File. Each default method
 * casts this to PathProvider, so an implementation must also implement that type or these calls
 * throw ClassCastException.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface DataDirectory {

  default String getDisplayPath() {
    return ((PathProvider) this).getBase() + BitDecoder.decodeF("", (byte) 84, 70) + ((PathProvider) this).getExtension();
  }

  /**
   * Joins base and extension with a decoded separator and adds a decoded suffix; useSubPath
   * appends one more copy of the separator.
   */
  default String getPathString(boolean useSubPath) {
    String path = ((PathProvider) this).getBase() + ExceptionStrings.decode("", (byte) 91, 65) + ((PathProvider) this).getExtension() + Decoder11.decode("", (byte) 91, 66);
    if (useSubPath) {
      path += ExceptionStrings.decode("", (byte) 91, 65);
    }
    return path;
  }

  List<ReplacedText> getPlugins();

  String getExtension();

  /**
   * The plugins directory is chosen only when the plugin list is non-empty and checkExists is
   * false. The same flag is passed on as useSubPath, so true also appends the extra separator.
   */
  default File resolveFile(FileLocation location, boolean checkExists) {
    return new File(!((PathProvider) this).getPlugins().isEmpty() && !checkExists
        ? location.pluginsDirectory
        : location.baseDirectory,
        ((PathProvider) this).getPathString(checkExists));
  }

  boolean isEnabled();

  String getFolderName();

  @Nullable String getCustomName();

}
