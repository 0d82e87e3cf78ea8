package com.prisarel.antibot;

public interface PacketSink {

      PluginCore getDelegate();

    default void send(DelegatingSession session) {
          this.getDelegate().send(session);
      }

    default void exit(int statusCode) {
          this.getDelegate().exit(statusCode);
      }

  }
