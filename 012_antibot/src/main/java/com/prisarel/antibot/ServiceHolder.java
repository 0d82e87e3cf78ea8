/*
 * Holds one static CommandHandler; setService stores it and the Lombok getter reads it, which
 * gives null until it is set.
 */
package com.prisarel.antibot;

import lombok.Getter;

public class ServiceHolder {

  @Getter
  private static CommandHandler service;

  public static void setService(CommandHandler service) {
    ServiceHolder.service = service;
  }

}
