/*
 * Describes a named file entry and builds its file name and location from the base name and
 * qualifier. getPath picks one of two EntryProvider directories, taking the first when the entry
 * has no key types or the context is secondary. It passes the same flag to getFile, so a
 * secondary-context name also gains the extra ending.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface FileLocator {
   String getBaseName();

   String getQualifier();

   boolean isEnabled();

   String getLabel();

   @Nullable
   String getOptionalName();

   List<KeyType> getKeyTypes();

   default File getPath(EntryProvider entryProvider, boolean isSecondaryContext) {
      File base = this.getKeyTypes().isEmpty() || isSecondaryContext ? entryProvider.cipherSeed : entryProvider.encryptedStrings;
      return new File(base, this.getFile(isSecondaryContext));
   }

   default String getFullName() {
      return this.getBaseName() + StringDecoder12.decrypt("", (byte)102, 67) + this.getQualifier();
   }

   default String getFile(boolean applySuffix) {
      String baseName = this.getBaseName() + StringTableB.decrypt("", (byte)27, 67) + this.getQualifier() + MessageDecoder.unmask("", (byte)27, 68);
      if (applySuffix) {
         baseName = baseName + StringDecoderA.unmask("", (byte)27, 68);
      }

      return baseName;
   }
}
