package com.prisarel.antibot;

@FunctionalInterface
public interface CompletionCallback4 {
  
  public void done(boolean success);

  
}
