/*
 * Adapts a Log4j Logger to the AntiBotLogger interface by forwarding each message call to a level
 * on the wrapped logger; getValue returns that logger, cast to whatever type the caller asks for.
 */
package com.prisarel.antibot;

import lombok.AllArgsConstructor;

import org.apache.logging.log4j.Logger;

@AllArgsConstructor
public class Log4jAdapter implements AntiBotLogger {

  private final Logger logger;

  @Override
  public void logInfo(String msg) {
    logger.info(msg);
  }

  @Override
  public void logNotice(String msg) {
    logger.warn(msg);
  }

  @Override
  public void logDebug(String msg) {
    logger.error(msg);
  }

  @Override
  public void logWarning(String msg, Throwable cause) {
    logger.warn(msg, cause);
  }

  @Override
  public void logError(String msg, Throwable cause) {
    logger.error(msg, cause);
  }

  @Override
  public <T> T getValue() {
    // The cast is unchecked, so asking for the wrong type fails at the caller's assignment.
    return (T) logger;
  }

}
