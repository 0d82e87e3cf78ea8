// Stand-in for a Velocity proxy (a host program, not rebuilt): just what the plugin's code calls.
package standin;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class VelocityProxyStandIn implements ProxyServer {

    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, PluginContainer> plugins = new LinkedHashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Set<ChannelIdentifier> channels = new LinkedHashSet<>();
    private final InetSocketAddress boundAddress = new InetSocketAddress(25577);
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Velocity scheduler stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final ConsoleCommandSource console = new ConsoleCommandSource() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(LegacyComponentSerializer.legacySection().serialize(message));
        }
    };

    private final EventManager eventManager = (plugin, listener) -> {
        synchronized (listeners) {
            listeners.add(listener);
        }
    };

    private final PluginManager pluginManager = new PluginManager() {
        @Override
        public Optional<PluginContainer> getPlugin(String id) {
            return Optional.ofNullable(plugins.get(id));
        }

        @Override
        public Collection<PluginContainer> getPlugins() {
            return Collections.unmodifiableCollection(plugins.values());
        }

        @Override
        public boolean isLoaded(String id) {
            return plugins.containsKey(id);
        }
    };

    private final CommandManager commandManager = new CommandManager() {
        @Override
        public CommandMeta.Builder metaBuilder(String alias) {
            Set<String> aliases = new LinkedHashSet<>(List.of(alias));
            return new CommandMeta.Builder() {
                @Override
                public CommandMeta.Builder aliases(String... more) {
                    aliases.addAll(Arrays.asList(more));
                    return this;
                }

                @Override
                public CommandMeta build() {
                    return () -> Collections.unmodifiableSet(aliases);
                }
            };
        }

        @Override
        public synchronized void register(CommandMeta meta, Command command) {
            meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
        }

        @Override
        public synchronized void unregister(String alias) {
            commands.remove(alias.toLowerCase());
        }

        @Override
        public CompletableFuture<Boolean> executeImmediatelyAsync(CommandSource source, String cmdLine) {
            String[] parts = cmdLine.split(" ");
            Command command;
            synchronized (this) {
                command = commands.get(parts[0].toLowerCase());
            }
            if (!(command instanceof SimpleCommand simple))
                return CompletableFuture.completedFuture(false);
            String[] args = Arrays.copyOfRange(parts, 1, parts.length);
            return CompletableFuture.supplyAsync(() -> {
                simple.execute(new SimpleCommand.Invocation() {
                    @Override
                    public CommandSource source() {
                        return source;
                    }

                    @Override
                    public String[] arguments() {
                        return args;
                    }

                    @Override
                    public String alias() {
                        return parts[0];
                    }
                });
                return true;
            }, executor);
        }
    };

    private final ChannelRegistrar channelRegistrar = new ChannelRegistrar() {
        @Override
        public void register(ChannelIdentifier... identifiers) {
            synchronized (channels) {
                channels.addAll(Arrays.asList(identifiers));
            }
        }

        @Override
        public void unregister(ChannelIdentifier... identifiers) {
            synchronized (channels) {
                channels.removeAll(Arrays.asList(identifiers));
            }
        }
    };

    private final Scheduler scheduler = (plugin, runnable) -> new Scheduler.TaskBuilder() {
        private long delay;
        private long repeat;

        @Override
        public Scheduler.TaskBuilder delay(long time, TimeUnit unit) {
            this.delay = unit.toMillis(time);
            return this;
        }

        @Override
        public Scheduler.TaskBuilder repeat(long time, TimeUnit unit) {
            this.repeat = unit.toMillis(time);
            return this;
        }

        @Override
        public ScheduledTask schedule() {
            ScheduledFuture<?> future = repeat > 0
                    ? executor.scheduleAtFixedRate(runnable, delay, repeat, TimeUnit.MILLISECONDS)
                    : executor.schedule(runnable, delay, TimeUnit.MILLISECONDS);
            return () -> future.cancel(false);
        }
    };

    /** What the host does when it has loaded a plugin: lists it with its description. */
    public void addPlugin(PluginDescription description, Object instance) {
        plugins.put(description.getId(), () -> description);
    }

    /** Hands an event to every registered listener's subscribed methods that take it. */
    public void fire(Object event) throws ReflectiveOperationException {
        List<Object> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners);
        }
        for (Object listener : targets)
            for (Method method : listener.getClass().getMethods())
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                    method.invoke(listener, event);
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return Collections.unmodifiableCollection(servers.values());
    }

    @Override
    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    @Override
    public CommandManager getCommandManager() {
        return commandManager;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return channelRegistrar;
    }

    @Override
    public InetSocketAddress getBoundAddress() {
        return boundAddress;
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity", "stand-in", "stand-in");
    }

    @Override
    public void shutdown() {
        executor.shutdownNow();
    }
}
