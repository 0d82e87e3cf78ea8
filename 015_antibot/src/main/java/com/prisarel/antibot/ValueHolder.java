package com.prisarel.antibot;

import lombok.Generated;
import lombok.Getter;

public class ValueHolder<T> {

  @Getter private final T value;

  @Generated
  ValueHolder(T value) {
    this.value = value;
  }
}
