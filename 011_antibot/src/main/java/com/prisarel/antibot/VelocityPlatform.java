/*
 * Adapts a Velocity ProxyServer to BotVerifier. Player lookups are wrapped through PlayerFactory,
 * plugin queries go to the plugin manager, and reset shuts the proxy down. getEntries builds one
 * StatusReport per plugin. For a missing version it calls linkSite, which links a call site on
 * first use and caches it in Linkage.cells. That call site's target decrypts a string from
 * encoded, which the static initializer fills through initStrings.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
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

@RequiredArgsConstructor
public class VelocityPlatform implements BotVerifier {

    private final ProxyServer proxy;
    @Getter private final CommandSender2 config;

    // resolves the call site once and then invokes its target
    private static String linkSite(int _from, long _lookup) {
        // Cell 0 holds either the linked call site or the LinkageError from linking, so a failed
        // link throws the same error on every later call instead of retrying.
        Linkage _linked;
        _linked = Linkage.cells.get(0);
        if (_linked==null)
        try {
            _linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
        }
        catch (LinkageError _error) {
            _linked = Linkage.keep(0, null, _error);
        }
        try {
            return (String) ((CallSite) _linked.get()).getTarget().invokeExact(_from, _lookup);
        }
        catch (Throwable _passed) {throw Linkage.pass(_passed);}
    }

    private static MethodHandle bootstrapHandle() {
        Linkage _linked;
        // Cell 1 caches the bootstrap handle. A reflective failure becomes the matching
        // LinkageError through Linkage.failure and is cached the same way.
        _linked = Linkage.cells.get(1);
        if (_linked==null)
        try {
            _linked = Linkage.keep(1, MethodHandles.lookup().findStatic(VelocityPlatform.class, "", bootstrapType()), null);
        }
        catch (ReflectiveOperationException _error) {
            _linked = Linkage.keep(1, null, Linkage.failure(_error));
        }
        catch (LinkageError _error) {
            _linked = Linkage.keep(1, null, _error);
        }
        return (MethodHandle) _linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call site takes an int slot and a long key and returns a String, the same shape as a.
     */
    private static MethodType callSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Returns a MutableCallSite whose target is a static method of this class. The method is found
     * by a decoded descriptor and adapted with asType to the requested type. Any failure becomes a
     * RuntimeException whose message includes the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            VelocityPlatform.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderD.decode("",
                                            (byte)(0b110), 0b1000110),
                                    VelocityPlatform.class.getClassLoader()))
                            .asType(type));
        }catch (Exception e){throw new RuntimeException(LiteralDecoderOne.decode("",
                (byte)(0b0110), 0b1000110) + name + MessageTextD.decode("",
                (byte)(0b110), 0b1000010) + type.toString(), e);}
    }

    // decrypts the string in the given slot once and caches it; looked up by this name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded by XOR with two fixed constants, and the result supplies all
        // eight DES key bytes below.
        long mixedKey = key ^ 0x2cL ^ 0xf73e50c9c0b6db7bL;
        // Decryption runs once per slot, and later calls return the cached string; a null slot
        // means the slot has not been decrypted yet.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureTextDecoder.decode("", (byte) 111, 67));
            }
            byte[] keyBytes = new byte[8];
            // Bytes are taken most significant first: shifting left by 8*i and then right by 56
            // isolates byte i, so 0x0102030405060708 yields key bytes 01 through 08.
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static void initStrings() {
        try {
            seed = 1094626964408855942L;
            long key = seed ^ 0xf73e50c9c0b6db7bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop visits slot 0 alone, which stores the StringDecoderL
            // result in encoded[0] for a to decrypt later.
            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        encoded[0] = StringDecoderL.decode("", (byte) 17, 65);
                        break;
                    case 1:
                        encoded[0] = CipherDecoder.decode("", (byte) 17, 66);
                        break;
                    case 2:
                        encoded[0] = LiteralDecoderTwo.decode("", (byte) 17, 69);
                        break;
                    case 4:
                        encoded[0] = ConstantDecoder.decode("", (byte) 17, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure leaves the static initializer without a checked-exception wrapper, so
            // class initialization aborts.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Casting to the inferred T is erased to nothing, so checked exceptions are rethrown
     * undeclared; the return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public BotConnection findByKey(Object key) {
        return PlayerFactory.wrap(proxy, key);
    }

    @Override
    public BotConnection findByUuid(UUID uuid) {
        // Returns null, not an empty Optional, when no player with this UUID is connected.
        return proxy.getPlayer(uuid).map(this::findByKey).orElse(null);
    }

    @Override
    public BotConnection findByName(String name) {
        return PlayerFactory.byName(proxy, name);
    }

    @Override
    public boolean containsName(String name) {
        // Asks the plugin manager whether a plugin with this id is loaded; no player is consulted.
        return proxy.getPluginManager().isLoaded(name);
    }

    @Override
    public <T> T getProxy() {
        // This is an unchecked cast: the caller picks T, and a wrong choice fails with
        // ClassCastException at the caller's assignment.
        return (T) proxy;
    }

    @Override
    public CommandLifecycle findByType(BotCheck<?> botCheck) {
        return new AntiBotCommand(proxy, botCheck);
    }

    @Override
    public Collection<BotConnection> getAll() {

        return proxy.getAllPlayers()
                .stream()
                .map(this::findByKey)
                .collect(Collectors.toList());
    }

    @Override
    public void reset() {
        proxy.shutdown();
    }

    // one report per loaded plugin
    @Override
    public StatusReport[] getEntries() {
        Collection<PluginContainer> collection = proxy.getPluginManager().getPlugins();
        StatusReport[] reports = new StatusReport[collection.size()];

        int index = firstSlot;
        for (PluginContainer container : collection) {
            PluginDescription description = container.getDescription();
            reports[index++] = new StatusReport(
                    description.getId(),
                    description.getVersion().orElse(linkSite(fallbackIndex, fallbackKey ^ fallbackMask)),
                    description.getAuthors(),
                    description.getSource().orElse(null));
        }
        return reports;
    }

    /**
     * Both arrays are sized to one slot in the static block. decrypted caches the results of a,
     * and encoded holds the Base64 text.
     */
    private static String[] decrypted;
    private static String[] encoded;
    private static int encodedCount;
    private static long fallbackMask;
    private static int fallbackIndex;
    private static long fallbackKey;
    private static long seed;
    private static int decryptedCount;
    private static int firstSlot = 0;

    static {
        // These values are set before initStrings runs. getEntries passes fallbackIndex as the
        // slot and fallbackKey XOR fallbackMask as the key.
        fallbackIndex = Integer.reverse(0);
        fallbackKey = Long.reverse(7041066809275387120L);
        fallbackMask = Long.reverse(3746994889972252672L);
        decryptedCount = 1;
        encodedCount = 1;
        decrypted = new String[decryptedCount];
        encoded = new String[encodedCount];
        initStrings();
    }

    /**
     * Holds the outcome of one lazy link, either a value or the LinkageError that linking threw.
     * Slot 0 of cells holds the call site and slot 1 holds the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        Linkage(Object _value, LinkageError _error) {
            value = _value;
            error = _error;
        }
        static Linkage keep(int _cell, Object _value, LinkageError _error) {
            // compareAndSet keeps only the first outcome stored in a slot, and a thread that loses
            // the race gets the winner's outcome back.
            cells.compareAndSet(_cell, null, new Linkage(_value, _error));
            return cells.get(_cell);
        }
        Object get() {
            // A stored error is rethrown on every access.
            if (error!=null)  {throw error;}
            return value;
        }

        static Object site(MethodHandle _bootstrap, Object... _variant) {
            try {
                Object _result;
                // Errors raised by the bootstrap propagate unchanged, and any other throwable is
                // wrapped in BootstrapMethodError.
                _result = _bootstrap.invokeWithArguments(_variant);
                // Rejects a result that is not a CallSite, or one whose target type differs from
                // the MethodType at argument index 2.
                if (!(_result instanceof CallSite))  {throw new ClassCastException();}
                if (!((CallSite) _result).getTarget().type().equals(_variant[2]))  {throw new WrongMethodTypeException();}
                return _result;
            }
            catch (Error _passed) {throw _passed;}
            catch (Throwable _failure) {throw new BootstrapMethodError(_failure);}
        }


        static Object constant(MethodHandle _bootstrap, Object... _variant) {
            try {
                // Requires a bootstrap with at least two parameters, the first being a Lookup. The
                // result passes through an identity handle for the class at index 2, which
                // converts it to that type.
                if (_bootstrap.type().parameterCount() < 2 || _bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)  {throw new BootstrapMethodError();}
                return MethodHandles.identity((Class<?>) _variant[2]).invoke(_bootstrap.invokeWithArguments(_variant));
            }
            catch (Error _passed) {throw _passed;}
            catch (Throwable _failure) {throw new BootstrapMethodError(_failure);}
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError _error;
            // A LinkageError already nested in the exception is returned as it is.
            if (cause.getCause() instanceof LinkageError)  {return (LinkageError) cause.getCause();}
            // IncompatibleClassChangeError is the default, replaced by the specific error for
            // access, missing-method and missing-field failures; the nested cause, or the
            // exception itself, becomes the cause.
            _error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)  {_error = new IllegalAccessError(cause.getMessage());}
            if (cause instanceof NoSuchMethodException)  {_error = new NoSuchMethodError(cause.getMessage());}
            if (cause instanceof NoSuchFieldException)  {_error = new NoSuchFieldError(cause.getMessage());}
            _error.initCause(cause.getCause()==null ? cause : cause.getCause());
            return _error;
        }
        /**
         * Performs the same unchecked rethrow as sneakyThrow, letting linkSite pass the target's
         * throwables out unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable _t) throws T  {throw (T) _t;}
    }
}
