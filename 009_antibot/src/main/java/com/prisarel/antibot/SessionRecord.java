package com.prisarel.antibot;

public class SessionRecord {
  JoinAttempt[] extras;
  
  String title;
  
  long createdAt;
  
  String label;
  
  boolean enabled;
  
  int count;
  
  JoinAttempt[] hints;
  
  int height;
  
  JoinAttempt[] outputs;
  
  JoinAttempt[] inputs;
  
  int width;
  
  long expiresAt;
  
  public long getCreatedAt() {
    return this.createdAt;
  }
  
  public int getWidth() {
    return this.width;
  }
  
  public int getHeight() {
    return this.height;
  }
  
  public String getLabel() {
    return this.label;
  }
  
  public JoinAttempt[] getHints() {
    return this.hints;
  }
  
  public JoinAttempt[] getOutputs() {
    return this.outputs;
  }
  
  public JoinAttempt[] getExtras() {
    return this.extras;
  }
  
  public boolean isEnabled() {
    return this.enabled;
  }
  
  public SessionRecord(int count, String label, String title, boolean enabled, int width, int height, JoinAttempt[] inputs, JoinAttempt[] outputs, JoinAttempt[] hints, JoinAttempt[] extras, long createdAt, long expiresAt) {
    this.count = count;
    this.label = label;
    this.title = title;
    this.enabled = enabled;
    this.width = width;
    this.height = height;
    this.inputs = inputs;
    this.outputs = outputs;
    this.hints = hints;
    this.extras = extras;
    this.createdAt = createdAt;
    this.expiresAt = expiresAt;
  }
  
  public int getCount() {
    return this.count;
  }
  
  public String getTitle() {
    return this.title;
  }
  
  public JoinAttempt[] getInputs() {
    return this.inputs;
  }
  
  public long getExpiresAt() {
    return this.expiresAt;
  }
}
