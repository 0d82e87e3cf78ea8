/*
 * Gives each thread its own SnakeYAML instance, built lazily on the first get(), because a Yaml
 * object keeps parsing state and is not meant to be shared across threads. The file type is kept
 * on the instance.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

class YamlThreadLocal extends ThreadLocal {

  final ConfigFileType configType;

  YamlThreadLocal(ConfigFileType configFileType) {
    this.configType = configFileType;
  }

  /**
   * Dumps in block style, and the representer is handed this instance together with the dumper
   * options.
   */
  protected Yaml createYaml() {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    CustomRepresenter representer = new CustomRepresenter(this, options);
    Constructor constructor = new Constructor(new LoaderOptions());
    return new Yaml(constructor, representer, options);
  }

  @Override
  protected Object initialValue() {
    return this.createYaml();
  }
}
