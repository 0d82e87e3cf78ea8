package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.nodes.Node;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class YamlNodeRepresenter implements Represent {

    final ConfigRepresenter representer;

    YamlNodeRepresenter(ConfigRepresenter representer) {
        this.representer = representer;
    }

    @Override
    public Node representData(Object o) {
        // o must be a ConfigSection or this throws ClassCastException; only sixValue is
        // represented.
        return representer.represent(((ConfigSection) o).sixValue);
    }
}
