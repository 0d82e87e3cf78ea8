/*
 * Represent implementation that holds a CustomRepresenter3 in a package-visible field.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.representer.Represent;

class RepresenterHolder implements Represent {

    CustomRepresenter3 delegate;

}
