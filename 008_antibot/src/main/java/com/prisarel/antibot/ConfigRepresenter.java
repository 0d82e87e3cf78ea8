/*
 * Represent implementation holding a CustomRepresenter3 field; declares no methods itself.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class ConfigRepresenter implements Represent {
    CustomRepresenter3 typeRepresenter;
}
