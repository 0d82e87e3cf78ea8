/*
 * Describes a resource file by directory, prefix, extension and tag, and builds its name and File
 * under a FileLocation.
 */
package com.prisarel.antibot;

import java.io.File;

import javax.annotation.Nullable;

public interface PathResolver {

  String getDirectoryName();

  String getPrefix();

  String getFileExtension();

  @Nullable
  String getOptionalTag();

  boolean isPortable();

  default File toFile(final FileLocation location, final boolean nameOnly) {
    // Casts this to ResourcePath, so other implementers throw ClassCastException; RELATIVE is
    // chosen only when entries exist and nameOnly is false.
    return new File(
        !((ResourcePath) this).getEntries().isEmpty() && !nameOnly
            ? location.RELATIVE
            : location.ABSOLUTE,
        this.describeDetailed(nameOnly));
  }

  default String describe() {
    return this.getPrefix() + StringDecoderD.decode("\u03d8\u042f", (byte) 1, 68)
        + this.getFileExtension();
  }

  default String describeDetailed(final boolean portable) {
    String s = this.getPrefix() + StringDecoderC.decode("\u0567", (byte) 126, 69)
        + this.getFileExtension()
        + StringDecoderA2.decode("\u0568\u05a5\u059d\u05af", (byte) 126, 70);
    // toFile passes nameOnly here as portable, adding an extra suffix.
    if (portable) {
      s = s + StringDecoderF.decode("\u01a9\u01f0\u01ea\u01ee", (byte) 126, 65);
    }

    return s;
  }
}
