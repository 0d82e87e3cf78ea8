/*
 * Turns a SerializableValue into a YAML node by handing only its logSeed field to the shared
 * CustomRepresenter.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.nodes.Node;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class SettingsRepresenter implements Represent {
  final CustomRepresenter representer;

  public Node representData(final Object input) {
    // Input of any other type fails this cast with a ClassCastException.
    return this.representer.represent(((SerializableValue)input).logSeed);
  }
  
  SettingsRepresenter(final CustomRepresenter representer) {
    this.representer = representer;
  }
}
