/*
 * Describes a server entry by its name, prefix, icon, path and player segments, and derives a
 * display string and a file location from them.
 */
package com.prisarel.antibot;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;

public interface ServerInfo2 {
  @Nullable
  String getIcon();
  
  default String describe() {
    return getPrefix() + StringDecoderH.decode("\u00a1\u00f8", (byte)1, 66) + getName();
  }
  
  String getName();
  
  default String toDescription(boolean isWhitelist) {
    String prefix = getPrefix();
    // The description is the prefix, a string from a decode helper, the name, and another decoded
    // string. The whitelist case adds one more decoded part.
    String description = prefix + StringDecryptorF.decode("\u053b", (byte)82, 69) + getName() + StringDecoder06.decode("\u053c\u0579\u0571\u0583", (byte)82, 70);
    if (isWhitelist)
      description = description + StringDecryptorI.decode("\u0151\u0198\u0192\u0196", (byte)82, 65); 
    return description;
  }
  
  List<TextSegments> getPlayers();
  
  boolean hasPlayers();
  
  default File getFile(ClassLoaderFactory factory, boolean isWhitelist) {
    // The file goes in the base folder when there are no players or when isWhitelist is set, and
    // in the players folder otherwise. The file is named by toDescription(isWhitelist).
    return new File(getPlayers().isEmpty() || isWhitelist ? factory.baseFolder : factory.playersFolder, 
        toDescription(isWhitelist));
  }
  
  String getPrefix();
  
  String getPath();
}
