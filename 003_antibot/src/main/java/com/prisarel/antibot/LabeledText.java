package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class LabeledText {

  final String label;
  final String text;
  @Nullable
  final String hint;
}
