/*
 * Static slots for protocol packet ids; nothing is assigned here, so each starts at 0.
 */
package com.prisarel.antibot;

public final class ProtocolIds {
  public static int idHandshake;
  
  public static int idStatus;
  
  private static int idCompression;
  
  private static int idRespawn;
  
  public static int idPing;
  
  public static int idLogin;
  
  private static int idChat;
  
  public static int idDisconnect;
  
  public static int idEncryption;
  
  private static int idTeleport;
  
  private static int idAnimation;
  
  public static int idLoginSuccess;
  
  private static int idMapChunk;
  
  public static int idKeepAlive;
}
