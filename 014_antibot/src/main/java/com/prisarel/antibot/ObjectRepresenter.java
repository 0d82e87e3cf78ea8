/*
 * Lets the YAML representer emit a ConnectionHolder2 by representing its value field in place of
 * the holder itself.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.nodes.Node;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class ObjectRepresenter implements Represent {

  final YamlDumpRepresenter representer;

  ObjectRepresenter(YamlDumpRepresenter representer) {
    this.representer = representer;
  }

  @Override
  public Node representData(Object data) {
    // The cast is unchecked, so any object other than a ConnectionHolder2 throws
    // ClassCastException here.
    return this.representer.represent(((ConnectionHolder2) data).value);
  }
}
