/*
 * Watches inbound packets on a player's Netty channel and, when a ClientSettings packet arrives
 * for a verified session, passes its locale and view distance to a messages handler before sending
 * the packet on. The static inject method reads the player's channel by reflection and adds a
 * ClientSettingsHandler after an anchor handler, or disconnects the player. Each handler name,
 * kick text and log text comes from a private lookup. That lookup links a call site on first use
 * through CallSiteCache, stores it in one of seven cells and invokes it with an index and a key.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

@ChannelHandler.Sharable
public class PlayerSettingsHandler extends ChannelInboundHandlerAdapter {

    private AntiBotPlugin proxyBridge;
    private PlayerSender session;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

        if (msg instanceof PacketWrapper) {
            DefinedPacket packet = ((PacketWrapper) msg).packet;
            if (packet instanceof ClientSettings) {
                // The session and dispatcher are read through the ClientSettingsHandler view of
                // this instance. Packets from an unverified session are not reported but still go
                // on through the super call below.
                if (((ClientSettingsHandler) (Object) this).userSession.isVerified()) {
                    ClientSettings settings = (ClientSettings) packet;
                    String locale = settings.getLocale();
                    byte viewDistance = settings.getViewDistance();
                    ((ClientSettingsHandler) (Object) this).settingsDispatcher.getMessages().onClientSettings(((ClientSettingsHandler) (Object) this).userSession, locale, viewDistance);
                }
            }
        }

        // This runs for every message, matched or not, so later handlers always get the packet;
        // leaving it out would swallow all inbound traffic on the channel.
        super.channelRead(ctx, msg);
    }

    // Adds a ClientSettingsHandler to the player's pipeline, or disconnects the player when that is not possible.
    public static boolean inject(AntiBotPlugin proxyBridge, ProxiedPlayer player, PlayerSender session2) {
        try {
            // The ChannelWrapper is read from the player object through a reflective Field held on
            // ClientSettingsHandler, and any failure here goes to the catch below.
            ChannelWrapper wrapper = (ChannelWrapper) ClientSettingsHandler.channelWrapperField.get(player);
            ChannelPipeline pipeline = wrapper.getHandle().pipeline();
            // The new handler is added only if a handler with the resolved name is already in the
            // pipeline. Otherwise the player is kicked and the method falls through to the
            // failedFlag result.
            if (pipeline.get(requiredHandlerName(ClientSettingsHandler.handlerNameIndex, ClientSettingsHandler.handlerKey)) != null) {
                // Netty's addAfter throws when the anchor name is missing or the new name is
                // already taken. The catch below turns that into a logged error and a kick.
                pipeline.addAfter(anchorHandlerName(ClientSettingsHandler.anchorIndex, ClientSettingsHandler.pipelineKey ^ ClientSettingsHandler.pipelineKeyB), ownHandlerName(ClientSettingsHandler.addAfterIndex, ClientSettingsHandler.handlerNameKey), new ClientSettingsHandler(proxyBridge, session2));
                return ClientSettingsHandler.installResult != 0;
            }

            player.disconnect(TextComponent.fromLegacyText(kickMessage(ClientSettingsHandler.kickKey, ClientSettingsHandler.kickKeyA ^ ClientSettingsHandler.keyTwo)));
        } catch (Exception e) {
            ConsoleLogger.error(failureLogMessage(ClientSettingsHandler.logIndex, ClientSettingsHandler.logKey ^ ClientSettingsHandler.logKeyB), e);
            // The kick text is a resolved prefix followed by the exception message. A null message
            // is added by string concatenation as the text null.
            player.disconnect(TextComponent.fromLegacyText(failureKickPrefix(ClientSettingsHandler.messageIndex, ClientSettingsHandler.kickKeyC ^ ClientSettingsHandler.kickKeyB) + e.getMessage()));
        }
        return ClientSettingsHandler.failedFlag != 0;
    }

    /**
     * Gets a string for the given index and key through call site cell 0, linking it on first use.
     * A LinkageError during linking is stored in the cell, so later calls throw the same error
     * again instead of retrying.
     */
    private static String requiredHandlerName(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature. siteType supplies it
            // and CallSiteCache.site checks it against the linked target.
            return (String)
                    ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // pass throws the original Throwable unchanged, even a checked one, so the caller sees
            // the target's own exception rather than a wrapper.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Finds the static bootstrap method on ClientSettingsHandler once and keeps it in cell 1. A
     * reflective failure is turned into the matching LinkageError and stored there, so every later
     * call throws it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        1,
                        MethodHandles.lookup().findStatic(ClientSettingsHandler.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)
                linked.get();
    }

    /**
     * The bootstrap signature takes a Lookup, a name and a MethodType and returns Object;
     * findStatic above needs the target to match it exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every call site linked here must have this (int, long) to String type, or site throws
     * WrongMethodTypeException.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses the same lazy linking as requiredHandlerName, with cell 2; its result is the existing
     * handler name that addAfter puts the new handler behind.
     */
    private static String anchorHandlerName(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)
                    ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses the same pattern with cell 3; its result is the name under which the new handler is
     * registered in the pipeline.
     */
    private static String ownHandlerName(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)
                    ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses the same pattern with cell 4; its text is the kick shown when the required handler is
     * absent.
     */
    private static String kickMessage(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)
                    ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses the same pattern with cell 5; its text goes to the console log together with the caught
     * exception.
     */
    private static String failureLogMessage(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        5,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String)
                    ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses the same pattern with cell 6; the exception message is appended to its text to form the
     * kick reason after a failure.
     */
    private static String failureKickPrefix(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        6,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String)
                    ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Holds each lazily linked call site or bootstrap handle, or the error raised while linking it.
    private static final class CallSiteCache {

        /**
         * There is one cell per lookup, indices 0 to 6, and a null cell means it is not linked
         * yet. Using an index of 7 or more throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored when threads race, and reading the cell
            // again returns that first entry. All callers therefore share one site or one error,
            // even if several linked at the same time.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells
                    .get(cell);
        }

        Object get() {
            // A stored error is thrown again on every access instead of being cleared, so a failed
            // link stays failed.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with a lookup, a name and a type. The result must be a CallSite whose
         * target type equals arguments[2]; otherwise a WrongMethodTypeException or
         * ClassCastException is raised, which the Throwable branch wraps in BootstrapMethodError.
         * Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return made;
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is Lookup. Its result
         * is sent through an identity handle for the class in arguments[2], which checks or
         * converts the value to that type; any other shape raises BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise an IllegalAccessException,
         * NoSuchMethodException or NoSuchFieldException gets its matching Error, and anything else
         * becomes IncompatibleClassChangeError. The new error's cause is the original cause, or
         * the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable leave without a throws clause. The
         * RuntimeException return type only lets callers write throw pass(...) so the compiler
         * sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    }
}
