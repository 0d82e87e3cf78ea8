/*
 * Configures YAML output so that a YamlWrapper is written as its cache contents rather than as the
 * wrapper object.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.representer.Representer;

class ConfigRepresenter extends Representer {

   final FileCache cache;

   ConfigRepresenter(FileCache cache, DumperOptions dumperOptions) {
      super(dumperOptions);

      this.cache = cache;

      // The representers map matches the exact class, so subclasses of YamlWrapper do not take
      // this path.
      this.representers.put(YamlWrapper.class, data -> represent(((YamlWrapper)data).cache));
   }

}
