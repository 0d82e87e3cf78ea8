package com.prisarel.antibot;

/**
 * Holds an owner, a handler and a payload together.
 */
public class FilterBinding {

  final DataAccessor owner;
  final LabeledValue handler;
  final Object payload;

  /**
   * Constructs a new instance.
   *
   * @param owner   the owner
   * @param handler the handler
   * @param payload the payload
   */
  FilterBinding(DataAccessor owner, LabeledValue handler, Object payload) {
    this.owner = owner;
    this.handler = handler;
    this.payload = payload;
  }
}
