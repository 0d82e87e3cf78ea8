/*
 * Wraps a Velocity console source as a CommandSender2: commands go to the proxy's command manager,
 * messages are parsed from legacy section-sign text with hex colours, and permission checks go to
 * the source. getLabel takes a longer path: invokeLabel links a MutableCallSite through the
 * bootstrap method c, whose target is the static method a. That method decrypts the Base64 entry
 * stored by the static initialiser with a DES key built from the seed and caches the resulting
 * string. Link results and link errors sit in CallSiteLinker's two cells, so each is made at most
 * once.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Lombok generates a private constructor over proxy and source, so instances come only through
 * create.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ProxyConsoleSender implements CommandSender2 {

    private static long keyValue;
    private static long keySeed;
    private static int cacheSize;
    private static int encryptedCount;
    private static String[] decryptCache;
    private static String[] encryptedValues;
    private static final LegacyComponentSerializer legacySerializer;

    /**
     * Evaluates to 2: shifts by 224 and by -224 both reduce to 0 since only the low five bits
     * count, giving 2 | 2.
     */
    private static int minLength = (2 >>> 224 | 2 << ~224 + 1)&~0;
    private static int slashIndex = Integer.reverse(0);
    /**
     * Integer.reverse moves the high set bits to the low end, giving 47, the code of '/'.
     */
    private static int slashChar = Integer.reverse(-201326592);
    /**
     * Reversing MIN_VALUE gives 1, so the substring drops exactly one character; slashIndex is 0.
     */
    private static int prefixSkip = Integer.reverse(Integer.MIN_VALUE);
    private static int offsetA = ((0 >>> 220 | 0 << ~220 + 1))&~0;
    /**
     * offsetA is 0 and offsetB is -1 (0x0001FFFF | 0xFFFE0000), so getLabel passes index 0.
     */
    private static int offsetB = ((-1 >>> 143 | -1 << ~143 + 1))&~0;

    private final ProxyServer proxy;
    private final ConsoleCommandSource source;

    // Bootstrap method; bootstrapHandle() looks it up by the name "c"
    private static Object c(MethodHandles.Lookup lookup, String callName, MethodType targetType) {
        MethodHandle offset;
        offset = null;
        try {
            // findStatic resolves a method by name and by a descriptor decoded at run time; asType
            // then adapts it to the requested type so the later invokeExact with (int, long)
            // returning String matches.
            offset = lookup
                    .findStatic(ProxyConsoleSender.class, new String(new byte[] {(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderL.decodeDescriptor("\u0542\u0564\u0566\u0546\u056a\u0589\u0581\u0597\u0583\u0552\u0590\u0586\u0594\u058e\u0557\u057c\u059e\u059d\u0595\u059b\u0595\u056a", (byte)94, 70), ProxyConsoleSender.class.getClassLoader()))
                    .asType(targetType);
        } catch (Exception e) {
            // Any lookup failure becomes an unchecked exception whose message carries the call
            // name and requested type.
            throw new RuntimeException(MessageTextV.decode("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u0516\u04e3\u0516\u04f4\u04f8\u04f9\u04fd\u0515\u050d\u050a\u0517\u04f9\u0510\u0195", (byte)94, 66) + callName + LabelDecoder.decode("\u0554", (byte)94, 69) + targetType.toString(), e);
        }
        // CallSiteLinker.site checks this call site's target type against the requested type.
        return new MutableCallSite(offset);
    }

    static {
        keySeed = Long.reverse(-1876733895085378783L);
        // cacheSize is 1 and encryptedCount is 1 (2^20 shifted right by 20, and left by 12, which
        // overflows to 0), so both arrays hold one entry and a accepts only id 0.
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = (1048576 >>> 180 | 1048576 << ~180 + 1) & ~0;
        decryptCache = new String[cacheSize];
        encryptedValues = new String[encryptedCount];
        // Must run before any getLabel call, since a reads encryptedValues.
        loadEncryptedValues();
        legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    private static void loadEncryptedValues() {
        try {
            keyValue = -8877718854495555712L;
            long seed = keyValue ^ 0x4519b2c0128ee334L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 takes byte i counting from
                // the most significant, so i = 0 gives the top byte of seed and i = 7 the lowest.
                keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: {
                        encryptedValues[0] = CipherDecoder.decode("\u0465\u044c\u045e\u0456\u0436\u044d\u0451\u0461\u044e\u045c\u042b\u0439", (byte)20, 67);
                        break;
                    }
                    case 1: {
                        encryptedValues[0] = LiteralDecoderTwo.decode("\u00ed\u0109\u00e2\u0103\u0105\u00e3\u00df\u00f6\u00de\u011b\u010a\u0126\u00eb\u0109\u010e\u00fb\u010a\u00fc\u0107\u0132\u012c\u0133\u00fa\u00fb", (byte)20, 66);
                        break;
                    }
                    case 2: {
                        encryptedValues[0] = MessageTextT.decode("\u0544\u0535\u0515\u0526\u0520\u0504\u0537\u050f\u051c\u0553\u0520\u053f\u0529\u0543\u0554\u0511\u0553\u0551\u053c\u051b\u055c\u0536\u0523\u0524", (byte)20, 69);
                        break;
                    }
                    case 4: {
                        encryptedValues[0] = StringDecoderA.decode("\u04ff\u054a\u0540\u051a\u0546\u052e\u052d\u054c\u054a\u050e\u0542\u0555\u0522\u0530\u0520\u0539\u0554\u0547\u055a\u0518\u052c\u0536\u0523\u0524", (byte)20, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave the initialiser without being wrapped.
            throw rethrow(thrown);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches c's parameters (Lookup, String, MethodType) and Object return, which findStatic
        // requires exactly.
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType labelType() {
        Class<?>[] classes = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classes);
    }

    private static String invokeLabel(int index, long seed) {
        // Cell 0 holds the linked call site; the first caller links it and later callers reuse it,
        // and a linkage error is stored as well so get rethrows it rather than relinking.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // c uses this name only in its error message.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", labelType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types int and long plus the String cast to match
            // labelType exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c the same way; a ReflectiveOperationException is turned
        // into a LinkageError by failure so it can be stored.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(ProxyConsoleSender.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    public static ProxyConsoleSender create(ProxyServer proxy, ConsoleCommandSource source) {
        return new ProxyConsoleSender(proxy, source);
    }

    @Override
    public void executeCommand(String command) {
        // Strip a leading slash before handing the command to the proxy
        if (command.length() >= minLength && command.charAt(slashIndex) == slashChar) {
            command = command.substring(prefixSkip);
        }
        // The returned future is not waited on, so this method returns before the command has run.
        proxy.getCommandManager().executeImmediatelyAsync(source, command);
    }

    @Override
    public void sendMessage(String message) {
        // Section-sign colour codes and hex colours in the text are parsed into a component before
        // sending.
        source.sendMessage(legacySerializer.deserialize(message));
    }

    @Override
    public String getLabel() {
        return invokeLabel(offsetA & offsetB, keySeed);
    }

    // Looked up by the name "a" from the bootstrap method c
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants; the same byte split as in loadEncryptedValues then
        // forms the eight key bytes.
        long obfuscatedSeed = seed ^ 0x27L ^ 0x4519b2c0128ee334L;
        // Decryption runs once per id; later calls return the cached string.
        if (decryptCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderL.decode("\u0490\u049d\u049c\u045f\u049f\u049b\u0496\u049f\u04aa\u0499\u0466\u0499\u04a7\u04ae\u04a4\u049e\u04ac\u04b2\u046e\u0808\u07d5\u0808\u07e6\u07ea\u07eb\u07ef\u0807\u07ff\u07fc\u0809\u07eb\u0802", (byte)40, 67));
            }
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte)(obfuscatedSeed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text: it is decoded to bytes, decrypted and read as
            // UTF-8.
            decryptCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValues[id])), StandardCharsets.UTF_8);
        }
        return decryptCache[id];
    }

    @Override
    public boolean hasPermission(String permission) {
        return source.hasPermission(permission);
    }

    @Override
    public <T> T getSender() {
        // The cast is unchecked, so a T that the console source does not fit fails with
        // ClassCastException at the caller's assignment.
        return (T)source;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        // Erasure makes this cast a no-op, so the original throwable is thrown unchanged while the
        // compiler treats it as unchecked.
        throw (T)ex;
    }

    // Caches a linked call site or method handle, or the linkage error raised while linking it
    private static final class CallSiteLinker {
        /**
         * One slot per linked item: 0 for the label call site, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int id, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win; reading the cell back means a racing
            // caller gets that winner instead of its own object.
            cells.compareAndSet(id, null, new CallSiteLinker(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                // A stored error is rethrown on every get.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals args[2], the
                // requested MethodType; otherwise ClassCastException or WrongMethodTypeException
                // is raised and wrapped in BootstrapMethodError, while an Error passes through
                // unwrapped.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError, returning a LinkageError cause
         * as is; the checks run in order, so a match replaces the default
         * IncompatibleClassChangeError, e.g. NoSuchMethodException becomes NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
