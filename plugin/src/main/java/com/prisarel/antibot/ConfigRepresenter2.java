/*
 * SnakeYAML Represent whose representData returns null for every input instead of building a node.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.nodes.Node;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class ConfigRepresenter2 implements Represent {

    @Override
    public Node representData(Object data) {
        return null;
    }
}
