package com.prisarel.antibot.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import standin.BukkitServerStandIn;
import standin.VelocityProxyStandIn;

class LoaderStartTest {

    static String resource(String name) throws IOException {
        try (InputStream in = LoaderStartTest.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Properties yaml(String name) throws IOException {
        Properties flat = new Properties();
        flat.load(new java.io.StringReader(resource(name).replace(": ", "=")));
        return flat;
    }

    @Test
    void descriptorsNameTheLoadersWithTheirOwnVersion() throws Exception {
        Properties bukkit = yaml("plugin.yml");
        Properties bungee = yaml("bungee.yml");
        JsonObject velocity = JsonParser.parseString(resource("velocity-plugin.json")).getAsJsonObject();
        assertTrue(BukkitLoader.class.isAssignableFrom(Class.forName(bukkit.getProperty("main"))));
        assertTrue(BungeeLoader.class.isAssignableFrom(Class.forName(bungee.getProperty("main"))));
        Class<?> velocityMain = Class.forName(velocity.get("main").getAsString());
        assertTrue(VelocityLoader.class.isAssignableFrom(velocityMain));
        Plugin annotation = velocityMain.getAnnotation(Plugin.class);
        assertEquals(annotation.id(), velocity.get("id").getAsString());
        for (String version : new String[]{bukkit.getProperty("version"), bungee.getProperty("version"),
                velocity.get("version").getAsString(), annotation.version()})
            assertEquals(PluginConstants.getVersion(), version);
    }

    @Test
    void loadersAskForTheirNamedBootstrap() {
        nAntiBotBukkitLoader bukkit = new nAntiBotBukkitLoader();
        bukkit.init(new BukkitServerStandIn(), Path.of("target", "bukkit-data").toFile(), "nAntiBot");
        RuntimeException failure = assertThrows(RuntimeException.class, bukkit::onLoad);
        assertTrue(failure.getMessage().contains("com.prisarel.antibot.bootstrap.AntibotBukkit"), failure.getMessage());

        nAntiBotVelocityLoader velocity = new nAntiBotVelocityLoader(new VelocityProxyStandIn(),
                LoggerFactory.getLogger("nantibot"), Path.of("target", "velocity-data"));
        failure = assertThrows(RuntimeException.class, () -> velocity.onProxyInitialization(null));
        assertTrue(failure.getMessage().contains("com.prisarel.antibot.bootstrap.AntibotVelocity"), failure.getMessage());
    }
}
