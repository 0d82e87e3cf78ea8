/*
 * SnakeYAML Represent that holds a CustomRepresenter3 and declares no methods.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class YamlRepresenter implements Represent {
  CustomRepresenter3 representer;
}
