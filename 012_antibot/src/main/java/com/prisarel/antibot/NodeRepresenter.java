/*
 * Represents a ConfigDocument in YAML by passing its data field to the shared YamlRepresenter; any
 * other object fails the cast.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.nodes.Node;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class NodeRepresenter implements Represent {
  final YamlRepresenter representer;
  
  NodeRepresenter(YamlRepresenter representer) {
    this.representer = representer;
  }
  
  public Node representData(Object document) {
    return this.representer.represent(((ConfigDocument)document).data);
  }
}
