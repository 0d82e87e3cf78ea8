/*
 * Serializes a ConfigDocument to YAML as just its content, by handing that content back to the
 * owning CustomRepresenter to build the node.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.nodes.Node;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class ConfigWrapperRepresenter implements Represent {

    final CustomRepresenter value;

    ConfigWrapperRepresenter(CustomRepresenter representer) {
        this.value = representer;
    }

    @Override
    public Node representData(Object data) {
        ConfigDocument e = (ConfigDocument) data;
        return value.represent(e.content);
    }
}
