/*
 * Turns a ConfigNode into YAML by passing its wrapped value to the shared YamlRepresenter and
 * returning the node built from it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.nodes.Node;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class NodeRepresenter implements Represent {
    final YamlRepresenter representer;

    @Override
    public Node representData(Object data) {
        return this.representer.represent(((ConfigNode)data).value);
    }

    NodeRepresenter(YamlRepresenter representer) {
        this.representer = representer;
    }
}
