/*
 * Registers a proxy command under the handler's name and aliases, and hands each execution and
 * tab-completion request to that handler with the sender, a display name, a player flag, the alias
 * and the arguments. Players supply their own username. Other senders get a name from a lazily
 * linked call site whose target decrypts and caches a string from a two-slot table. The static
 * initializer fills that table after the array fields exist, and the call-site, handle and error
 * caches are shared across threads through CallSiteCell.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking the two final fields, proxy and handler, in declaration
 * order.
 */
@RequiredArgsConstructor
public class AntiBotCommand implements Lifecycle, SimpleCommand {

    private final ProxyServer proxy;
    /**
     * All command decisions and completions are delegated here, and its name and allowed names
     * drive registration.
     */
    private final AbstractAntiBotCheck<?> handler;

    @Override
    public void execute(SimpleCommand.Invocation invocation) {
        CommandSource sender = invocation.source();
        boolean isPlayer = sender instanceof Player;
        // For non-players the key passed is siteSeedA ^ siteMaskA, and siteMaskA is 2, so the XOR
        // with 2 inside a cancels it and slot 0 is decrypted with seed siteSeedA ^
        // 0xbd9c59d42aec0a18.
        String name = isPlayer ? ((Player) sender).getUsername() : executeNameSite(siteIndexA, siteSeedA ^ siteMaskA);
        handler.enforce(sender, name, isPlayer,  invocation.alias(), invocation.arguments());
    }

    @Override
    public List<String> suggest(SimpleCommand.Invocation invocation) {
        CommandSource sender = invocation.source();
        boolean isPlayer = sender instanceof Player;
        // siteIndexB is 1, and siteSeedB is passed unmasked, so a uses siteSeedB ^ 2 ^
        // 0xbd9c59d42aec0a18 as its seed for slot 1.
        String name = isPlayer ? ((Player) sender).getUsername() : suggestNameSite(siteIndexB, siteSeedB);
        List<String> complete = handler.verify(sender, name, isPlayer, invocation.alias(), invocation.arguments());
        // A null from the handler becomes an empty list, so the proxy never receives null
        // suggestions.
        return complete != null ? complete : Collections.emptyList();
    }

    @Override
    public void start() {
        CommandManager commandManager = proxy.getCommandManager();
        // emptyArraySize is 0, so toArray allocates an array sized to the alias collection.
        commandManager.register(commandManager.metaBuilder(handler.getName())
                .aliases(handler.getAllowedNames().toArray(new String[emptyArraySize])).build(), this);
    }

    @Override
    public void stop() {
        // Unregisters by the same name used in start; if the handler's name changed in between,
        // the original registration would stay.
        proxy.getCommandManager().unregister(handler.getName());
    }

    // Decrypts and caches the string stored at the given index; looked up by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The XOR with 2 pairs with the mask applied by the caller; index must be 0 or 1 because
        // both string arrays have length 2.
        long seed = key ^ 2L ^ 0xbd9c59d42aec0a18L;
        // Each slot is decrypted once and then served from decryptedStrings.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                        (byte) 68, (byte) 69, (byte) 83, (byte) 47,
                        (byte) 67, (byte) 66, (byte) 67, (byte) 47,
                        (byte) 80, (byte) 75, (byte) 67, (byte) 83,
                        (byte) 53, (byte) 80, (byte) 97, (byte) 100,
                        (byte) 100, (byte) 105, (byte) 110, (byte) 103
                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                        (byte) 68, (byte) 69, (byte) 83
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextDecoder.decode("\u04c3\u04d0\u04cf\u0492\u04d2\u04ce\u04c9\u04d2\u04dd\u04cc\u0499\u04cc\u04da\u04e1\u04d7\u04d1\u04df\u04e5\u04a1\u0806\u0837\u0837\u0834\u082c\u0831\u082b\u082f\u0832\u0835\u083e\u0845\u0842",
                        (byte) 57, 68));
            }
            // The 8 key bytes are the seed in big-endian order: for a seed of 0x0102030405060708,
            // the shift by i*8 then >>> 56 yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i ++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so the same ciphertext and key always decrypt to the
            // same text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption and the plaintext bytes are read
            // as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The MutableCallSite targets a static method of this class whose name and descriptor
            // are both decoded here; asType adapts it to the type the caller requested, which
            // siteType gives as (int, long) returning String.
            return new MutableCallSite(lookup.findStatic(AntiBotCommand.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u0452\u0474\u0476\u0456\u047a\u0499\u0491\u04a7\u0493\u0462\u04a0\u0496\u04a4\u049e\u0467\u048c\u04ae\u04ad\u04a5\u04ab\u04a5\u047a",
                    (byte) 39, 68), AntiBotCommand.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message appends the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(MessageDecoder.decode("\u048d\u049a\u0499\u045c\u049c\u0498\u0493\u049c\u04a7\u0496\u0463\u0496\u04a4\u04ab\u04a1\u049b\u04a9\u04af\u046b\u07d0\u0801\u0801\u07fe\u07f6\u07fb\u07f5\u07f9\u07fc\u07ff\u0808\u080f\u080c\u0484",
                    (byte) 39, 68) + name
                    + StringDecoder.decode("\u0107", (byte) 39, 66)
                    + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            desKeySeed = 8143527483043078756L;
            long key = desKeySeed ^ 0xbd9c59d42aec0a18L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
                    (byte) 68, (byte) 69, (byte) 83, (byte) 47,
                    (byte) 67, (byte) 66, (byte) 67, (byte) 47,
                    (byte) 80, (byte) 75, (byte) 67, (byte) 83,
                    (byte) 53, (byte) 80, (byte) 97, (byte) 100,
                    (byte) 100, (byte) 105, (byte) 110, (byte) 103
            }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                    (byte) 68, (byte) 69, (byte) 83
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i ++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count fixed at 1 the body runs once, for idx 0, whose branch fills both slots
            // of encryptedStrings.
            for (int count = 1, idx = 0; idx < count; idx ++) {
                switch (idx) {
                    case 0 -> {
                        encryptedStrings[0] = StringDecoder.unscramble("\u052c\u050d\u0540\u052d\u052b\u0516\u0513\u053d\u0547\u0532\u0527\u0524", (byte) 32, 70);
                        encryptedStrings[1] = StringDecoder.unmask("\u052c\u050d\u0540\u052d\u052b\u0516\u0513\u053d\u0547\u0532\u0527\u0524", (byte) 32, 69);
                    }
                    case 1 -> {
                        encryptedStrings[0] = CipherTextDecoder.decode("\u0533\u0536\u054e\u0536\u0553\u051a\u0530\u053c\u0557\u0537\u0559\u0541\u052a\u051b\u0540\u0532\u0541\u0518\u0545\u0537\u051f\u0568\u052f\u0530", (byte) 32, 69);
                        encryptedStrings[1] = CharDecoder.decode("\u012f\u0125\u0139\u012c\u00fa\u0139\u012c\u012c\u0112\u010d\u0117\u00f5\u0120\u0102\u0114\u0115\u0148\u0106\u0132\u0146\u0126\u013b\u0112\u0113", (byte) 32, 66);
                    }
                    case 2 -> encryptedStrings[0] = StringUnmasker.decode("\u051f\u0514\u0546\u0510\u055a\u0537\u055a\u0537\u055a\u0536\u054f\u0532\u0535\u0522\u055c\u0553\u0521\u052e\u0551\u0523\u0520\u0545\u0536\u0559\u0539\u0568\u0566\u0526\u0542\u056b\u056d\u0552", (byte) 32, 70);
                    case 4 -> encryptedStrings[0] = StringShifter.decode("\u0127\u0128\u0117\u00f6\u0137\u0114\u00f6\u0109\u010c\u00fb\u013d\u00ff\u011c\u0131\u010f\u00ff\u0135\u0112\u011d\u0106\u0148\u0115\u0112\u0113", (byte) 32, 65);
                    default -> {
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, escapes the static initializer unchanged, so class
            // initialization fails.
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without a throws clause; the
     * method never returns, and the RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Call site resolving the console name used by execute.
    private static String executeNameSite(int index, long key) {
        // Slot 0 holds the linked call site for this method; a failed link is also stored, so
        // later calls rethrow the same LinkageError.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which matches siteType and
            // the asType adaptation in c.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method c, shared by both name call sites.
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotCommand.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to LinkageError so they can be cached and
                // rethrown like link errors.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Call site resolving the console name used by suggest.
    private static String suggestNameSite(int index, long key) {
        // Same linking as executeNameSite, but cached in slot 2 so the two call sites are linked
        // separately.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static int emptyArraySize = Integer.reverse(0);
    /**
     * Every term is zero, so siteIndexA is 0.
     */
    private static int siteIndexA = (0b0 >>> 0b110001 | 0b0 << 0b001111) & ~0b0;
    private static long siteSeedA = Long.reverse(2758339042142175374L);
    /**
     * Reversing 2^62 gives 2, the value that a XORs back out.
     */
    private static long siteMaskA = Long.reverse(4611686018427387904L);
    /**
     * Reversing Integer.MIN_VALUE, 2^31, gives 1.
     */
    private static int siteIndexB = Integer.reverse(Integer.MIN_VALUE);
    private static long siteSeedB = Long.reverse(7370025060569563278L);
    /**
     * 2^28 >>> 187 shifts by 187 & 31 = 27, giving 2; the left shift by -187 uses 5 and pushes the
     * bit out, giving 0; the OR is 2.
     */
    private static int decryptCacheSize = (0b10000000000000000000000000000 >>> 0b10111011 |
            0b10000000000000000000000000000 << ~0b10111011 + 1) & ~0b0;
    private static long desKeySeed;
    /**
     * Reversing 2^30 gives 2, matching decryptCacheSize.
     */
    private static int encryptedCacheSize = Integer.reverse(1073741824);
    private static String[] decryptedStrings = new String[decryptCacheSize];
    private static String[] encryptedStrings = new String[encryptedCacheSize];

    static {
        // Runs after the field initializers above, so both string arrays are already allocated
        // when initStrings writes to them.
        initStrings();
    }

private static final class CallSiteCell {
    final Object value;
    final LinkageError error;
    /**
     * Three slots: 0 for the execute call site, 1 for the bootstrap handle, 2 for the suggest call
     * site.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);

    private CallSiteCell(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static CallSiteCell keep(int index, Object value, LinkageError error) {
        // compareAndSet keeps only the first stored cell, so threads racing to link all read back
        // the same value or error.
        cells.compareAndSet(index, null, new CallSiteCell(value, error));
        return cells.get(index);
    }

    Object get() {
        if (this.error != null) {
            // A cached link failure is rethrown on every use instead of retrying the link.
            throw this.error;
        }
        return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            // args are the lookup, the name and the expected MethodType, passed to the bootstrap
            // in that order.
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            // args[2] is the expected MethodType; a target of any other type is rejected before
            // use.
            if (!((CallSite)result).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        }
        catch (Error e) {
            // Errors pass through as they are, and any other throwable is wrapped in
            // BootstrapMethodError.
            throw e;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            // The bootstrap must take at least two parameters with a Lookup first; its result is
            // passed through an identity handle for the class in args[2].
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
        }
        catch (Error e) {
            throw e;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static LinkageError failure(ReflectiveOperationException e) {
        // A LinkageError cause is returned as is; otherwise IllegalAccess, NoSuchMethod and
        // NoSuchField exceptions map to their matching errors, and any other type becomes
        // IncompatibleClassChangeError.
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
        }
        LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            linkage = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            linkage = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            linkage = new NoSuchFieldError(e.getMessage());
        }
        // The cause is the original exception's cause when present, or the exception itself.
        linkage.initCause(e.getCause() == null ? e : e.getCause());
        return linkage;
    }

    /**
     * Same unchecked-cast rethrow as rethrow, so Throwables from invokeExact reach callers
     * unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }
}
}
