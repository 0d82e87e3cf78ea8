// Host stand-in (not a host program): takes the built plugin jar, reads the descriptor of the host named on its
// command line, creates the named main class as that host does and calls its start.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;

import net.md_5.bungee.BungeeCord;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public final class HostStandIn {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: HostStandIn bukkit|bungee|velocity PLUGIN_JAR");
            System.exit(2);
        }
        File jar = new File(args[1]).getAbsoluteFile();
        Path work = Files.createTempDirectory("host-" + args[0]);
        try {
            switch (args[0]) {
                case "bukkit" -> startBukkit(jar, work);
                case "bungee" -> startBungee(jar, work);
                case "velocity" -> startVelocity(jar, work);
                default -> {
                    System.err.println("unknown host: " + args[0]);
                    System.exit(2);
                }
            }
            System.out.println("[host] " + args[0] + ": start finished");
        } catch (Throwable t) {
            System.out.println("[host] " + args[0] + ": plugin failed to start");
            for (Throwable cause = t; cause != null; cause = cause.getCause())
                System.out.println("[host]   caused by " + cause);
            System.exit(1);
        }
    }

    static String readEntry(File jar, String entry) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            if (file.getEntry(entry) == null)
                throw new IOException(jar + " has no " + entry);
            try (InputStream in = file.getInputStream(file.getEntry(entry))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    static void startBukkit(File jar, Path work) throws Exception {
        Map<String, Object> description = new Yaml().load(readEntry(jar, "plugin.yml"));
        String main = (String) description.get("main");
        String name = (String) description.get("name");
        System.out.println("[host] bukkit: plugin.yml names " + name + " with main class " + main);
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, HostStandIn.class.getClassLoader());
        JavaPlugin plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        System.out.println("[host] bukkit: created " + plugin.getClass().getName());
        BukkitServerStandIn server = new BukkitServerStandIn();
        Bukkit.setServer(server);
        plugin.init(server, work.resolve(name).toFile(), new PluginDescriptionFile(description));
        server.addPlugin(plugin);
        plugin.onLoad();
        plugin.setEnabled(true);
    }

    static void startBungee(File jar, Path work) throws Exception {
        Map<String, Object> description = new Yaml().load(readEntry(jar, "bungee.yml"));
        System.out.println("[host] bungee: bungee.yml names " + description.get("name") + " with main class "
                + description.get("main"));
        Path plugins = Files.createDirectories(work.resolve("plugins"));
        Files.copy(jar.toPath(), plugins.resolve(jar.getName()), StandardCopyOption.REPLACE_EXISTING);
        BungeeCord proxy = new BungeeCord(plugins.toFile());
        proxy.getPluginManager().detectPlugins(plugins.toFile());
        proxy.getPluginManager().loadPlugins();
        if (proxy.getPluginManager().getPlugin((String) description.get("name")) == null)
            throw new IllegalStateException("the plugin manager did not load " + description.get("name"));
        proxy.getPluginManager().enablePlugins();
    }

    static void startVelocity(File jar, Path work) throws Exception {
        JsonObject description = JsonParser.parseString(readEntry(jar, "velocity-plugin.json")).getAsJsonObject();
        String main = description.get("main").getAsString();
        String id = description.get("id").getAsString();
        System.out.println("[host] velocity: velocity-plugin.json names " + id + " with main class " + main);
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, HostStandIn.class.getClassLoader());
        Class<?> type = Class.forName(main, true, loader);
        Path dataDirectory = Files.createDirectories(work.resolve(id));
        VelocityProxyStandIn proxy = new VelocityProxyStandIn();
        Object plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ProxyServer.class).toInstance(proxy);
                bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(type);
        System.out.println("[host] velocity: created " + plugin.getClass().getName());
        proxy.addPlugin(new PluginDescription() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Optional<String> getVersion() {
                return Optional.ofNullable(description.get("version")).map(JsonElement::getAsString);
            }

            @Override
            public List<String> getAuthors() {
                List<String> authors = new ArrayList<>();
                if (description.has("authors"))
                    description.getAsJsonArray("authors").forEach(author -> authors.add(author.getAsString()));
                return authors;
            }

            @Override
            public Optional<Path> getSource() {
                return Optional.of(jar.toPath());
            }
        }, plugin);
        ProxyInitializeEvent event = new ProxyInitializeEvent();
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == ProxyInitializeEvent.class)
                method.invoke(plugin, event);
        }
    }
}
