package com.prisarel.antibot;

import lombok.Generated;

public final class NamedHolder {
  private final String name;
  
  private final Holder holder;
  
  @Generated
  public String getName() {
    return this.name;
  }
  
  @Generated
  public Holder getHolder() {
    return this.holder;
  }
  
  @Generated
  public NamedHolder(Holder holder, String name) {
    this.holder = holder;
    this.name = name;
  }
}
