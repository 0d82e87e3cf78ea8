package com.prisarel.antibot;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class SizedHolder implements ResultHolder {

  private final ResultSupplier entry;
  private final int size;
}
