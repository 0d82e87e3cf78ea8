package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface DataFileSource {

   List<EncryptedTemplate> getEntries();

   default String getQualifiedName() {
      return this.getBaseName() + XorStringDecoder.C("", (byte) 67, 67) + this.getSuffix();
   }

   @Nullable
   String getParentName();

   default String buildFileName(boolean includeRoot) {
      String fileName = this.getBaseName() + ErrorMessages2.D("", (byte) 120, 68) + this.getSuffix() + AddressStrings.B("", (byte) 120, 66);
      if (includeRoot) {
         fileName = fileName + StringDecoderA.D("", (byte) 120, 68);
      }

      return fileName;
   }

   String getBaseName();

   String getRootName();

   boolean isEnabled();

   String getSuffix();

   default File resolveFile(PlayerProfile profile, boolean legacy) {
      return new File(
         this.getEntries().isEmpty() || legacy ? profile.cipherKey : profile.encodedStrings, this.buildFileName(legacy)
      );
   }
}
