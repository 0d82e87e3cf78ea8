/*
 * Lets the YAML representer emit a Config: representData casts the incoming object to Config and
 * hands its value field to the wrapped CustomRepresenter3, which builds the Node.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.nodes.Node;
import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class ObjectRepresenter implements Represent {
    final CustomRepresenter3 representer;

    ObjectRepresenter(CustomRepresenter3 representer) {
        this.representer = representer; }

    @Override
    public Node representData(Object data) {
        // Data that isn't a Config throws ClassCastException, and null data passes the cast but
        // fails when value is read.
        return representer.represent(((Config) data).value);
    }
}
