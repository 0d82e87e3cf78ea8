package com.prisarel.antibot;

public final class NamedReference {

   private final ConnectionHandle handle;
   private final String label;

   public String getLabel() {
      return this.label;
   }

   public NamedReference(ConnectionHandle handle, String label) {
      this.handle = handle;
      this.label = label;
   }

   public ConnectionHandle getHandle() {
      return this.handle;
   }
}
