/*
 * Adapts a Velocity ProxyServer to the ConsoleInfo interface: players are wrapped through
 * PlayerFactory, plugin descriptions are copied into PluginInfo records, and checks get a
 * ServiceWrapper. Text constants are kept Base64-encoded and encrypted; the static initializer
 * fills the encoded table, and a(int,long) decrypts an entry on first request and caches it in
 * decodedStrings. callSite reaches a(int,long) through a hand-built call site: bootstrapHandle
 * finds the bootstrap method, bootstrap resolves a, and CallSiteCell keeps each resolved object or
 * linkage error in a shared atomic array so later calls reuse the first stored result.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only the final instance fields, proxy and cache; the
 * static fields are not part of it.
 */
@RequiredArgsConstructor
public class VelocityBridge implements ConsoleInfo {
    private static String[] encodedStrings;

    private final ProxyServer proxy;
    private final @Getter PluginSettings cache;
    private static int encodedCount;
    private static int decodedCount;
    private static long key;
    /**
     * Shifting zero by any amount gives zero, so the plugin array is filled from index 0.
     */
    private static int pluginOffset = 0 >>> 83 | 0 << ~83 + 1;
    private static int fallbackIndex = 0 >>> 105 | 0 << -105;
    private static long keyHigh;
    private static long keyLow;
    private static String[] decodedStrings;

    static {
        // The two reversed constants are only used XORed together, as the seed passed to callSite
        // for the version fallback.
        keyHigh = Long.reverse(3776026973128841957L);
        keyLow = Long.reverse(-8502796096475496448L);
        // Integer.MIN_VALUE has only its top bit set, so reversing it gives 1: both string tables
        // hold a single entry.
        decodedCount = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated, because it writes into encodedStrings[0].
        initStrings();
    }

    @Override
    public Collection<PlayerAccess> getAll() {
        // Each online player is wrapped through getByKey, so the list has one PlayerAccess per
        // player at the moment of the call.
        return proxy.getAllPlayers().stream().map(this::getByKey).collect(Collectors.toList());
    }

    @Override
    public boolean hasName(String name) {
        return proxy.getPluginManager().isLoaded(name);
    }

    @Override
    public <T> T getValue() {
        // The cast is unchecked; a caller that expects a type other than ProxyServer fails with
        // ClassCastException where it uses the result.
        return (T) proxy;
    }

    @Override
    public PlayerAccess getByName(String name) {
        return PlayerFactory.fromName(proxy, name);
    }

    @Override
    public PlayerAccess getByKey(Object value) {
        return PlayerFactory.wrap(proxy, value);
    }

    @Override
    public PluginInfo[] getValues() {
        Collection<PluginContainer> plugins = proxy.getPluginManager().getPlugins();
        // The array is sized from the plugin collection, so each plugin gets exactly one slot;
        // with three plugins, indexes 0, 1 and 2 are filled.
        PluginInfo[] info = new PluginInfo[plugins.size()];
        int offset = pluginOffset;
        for (PluginContainer plugin : plugins) {
            PluginDescription description = plugin.getDescription();
            // A plugin without a declared version gets the decrypted string at fallbackIndex
            // instead; a missing source becomes null.
            info[offset++] = new PluginInfo(description.getId(),
                    description.getVersion().orElse((callSite(fallbackIndex, keyHigh ^ keyLow))),
                    description.getAuthors(),
                    description.getSource().orElse(null));
        }
        return info;
    }

    private static void initStrings() {
        try {
            key = -6387575584043243988L;
            // The key long is XORed with a fixed mask before its bytes become the cipher key.
            long keyBits = key ^ 0x1fedb88aa5f09f06L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (keyBits >>> 56);
            for (int start = 1; start < 8; start++) {
                // Byte j is the j-th most significant byte: shifting left by j*8 and then right by
                // 56 isolates it, so 0x0102030405060708 yields bytes 01 through 08.
                bytes[start] = (byte) (keyBits << start * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count fixed at 1 the loop runs once, with index 0, so only the first case
            // stores a value.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = CipherStringsTwo.decode("", (byte) 110, 70);
                        break;
                    case 1:
                        encodedStrings[0] = CipherStringsFour.decode("", (byte) 110, 67);
                        break;
                    case 2:
                        encodedStrings[0] = DecoderTen.decode("", (byte) 110, 66);
                        break;
                    case 4:
                        encodedStrings[0] = CipherStringsNine.decode("", (byte) 110, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable cause) {
            // Rethrows the failure unchanged; during static initialization the JVM reports it as
            // ExceptionInInitializerError.
            throw rethrow(cause);
        }
    }

    @Override
    public void reload() {
        // Shuts down the whole proxy rather than reloading any settings.
        proxy.shutdown();
    }

    // Decrypts and caches the string at the given index; the bootstrap looks this method up by the name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two fixed masks to form the eight key bytes, so each caller's
        // seed selects the decryption key.
        long keyBits = seed ^ 0x51L ^ 0x1fedb88aa5f09f06L;
        final Cipher cipher;
        final SecretKeyFactory factory;
        // A non-null slot means the entry was already decrypted, so later calls skip the cipher
        // work and return the cached text.
        if (decodedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings10.decode("", (byte) 54, 69));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (keyBits >>> 56);
            for (int j = 1; j < 8; j++) {
                bytes[j] = (byte) (keyBits << j * 8 >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8 before being
            // cached.
            decodedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public ServiceHandle query(AbstractCheck<?> check) {
        // Each query builds a new wrapper tied to the proxy and the given check.
        return new ServiceWrapper(proxy, check);
    }

    @Override
    public PlayerAccess getByUuid(UUID uuid) {
        // An absent player yields null rather than an empty wrapper.
        return proxy.getPlayer(uuid).map(this::getByKey).orElse(null);
    }

    private static Object bootstrap(Lookup callerClass, String name, MethodType type) {
        try {
            // Finds the static decryption method of this class, adapts it with asType to the
            // requested call type, and wraps it in a MutableCallSite.
            return new MutableCallSite(callerClass.findStatic(VelocityBridge.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            DecoderNine.decode("", (byte) 100, 70),
                            VelocityBridge.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message combines the requested name and type, and the lookup failure is kept as
            // the cause.
            throw new RuntimeException(
                    new StringBuilder((int) 1L + (int) 0L + 0)
                            .append(EncodedStrings09.decode("", (byte) 100, 70))
                            .append(name)
                            .append(DecoderTen.decode("", (byte) 100, 66))
                            .append(type.toString())
                            .toString(),
                    e);
        }
    }

    /**
     * The generic cast is erased, so a checked throwable passes up without being declared; the
     * return type lets callers write throw rethrow(cause).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    private static String callSite(int p1, long p2) {
        // Cell 0 holds the resolved call site; on first use it is built by running the bootstrap
        // handle with this class's lookup and the (int,long)String type.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                final MethodHandle bootstrap = bootstrapHandle();
                final Lookup callerClass = MethodHandles.lookup();
                final String name = "";
                final MethodType type = decryptType();
                callSiteCell = CallSiteCell.keep(
                        0,
                        CallSiteCell.site(bootstrap, callerClass, name, type),
                        null);
            } catch (LinkageError e) {
                // A linkage failure is stored instead of a site, so every later call rethrows the
                // same error from get.
                callSiteCell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int,long)String, which the int and long arguments
            // and the String cast supply.
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle, or the error from finding it.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                VelocityBridge.class,
                                "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to LinkageError so they can be stored and
                // rethrown like linkage errors.
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and MethodType returning Object is the standard bootstrap method signature.
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        // Matches a(int,long), so the call site's target can be invoked with exactly these
        // argument types.
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static final class CallSiteCell {
        /**
         * (int)4L + 1 - 4 + 1 equals 2, one cell for the call site and one for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>((int) 4L + 1 - 4 + 1);
        final Object value;
        final LinkageError error;

        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet only installs into an empty slot, so when threads race the first
            // stored cell wins and every caller gets that one.
            return CallSiteCell.cells.compareAndSet(cell, (CallSiteCell) null, new CallSiteCell(value, error)) ? CallSiteCell.cells.get(cell) : CallSiteCell.cells.get(cell);
        }

        /**
         * A stored error is rethrown on every access instead of retrying resolution.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are lookup, name and type; the result must be a CallSite whose target type
         * equals that requested type in p1[2].
         */
        static Object site(final MethodHandle methodHandle, final Object... p1) {
            try {
                final Object o = methodHandle.invokeWithArguments(p1);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)o).getTarget().type().equals(p1[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... p1) {
            try {
                // Requires a handle taking at least two parameters with Lookup first; otherwise it
                // fails before invoking.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the class in p1[2] casts it to that
                // type.
                return MethodHandles.identity((Class)p1[2]).invoke(methodHandle.invokeWithArguments(p1));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // IncompatibleClassChangeError is the default; the later checks replace it with the
            // error matching the specific reflective exception.
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * Like rethrow, lets a caught throwable escape unchecked from the call-site path.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
