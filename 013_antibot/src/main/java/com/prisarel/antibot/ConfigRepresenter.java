/*
 * Writes a ConfigNode to YAML by unwrapping the value it holds and handing that to the wrapped
 * CustomRepresenter, so the node appears as its contents.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.nodes.Node;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class ConfigRepresenter implements Represent {

    final CustomRepresenter representer;

    ConfigRepresenter(CustomRepresenter representer) {
        this.representer = representer;
    }

    @Override
    public Node representData(Object data) {
        return representer.represent(((ConfigNode) data).value);
    }
}
