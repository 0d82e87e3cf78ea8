package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.command.PlayerAvailableCommandsEvent;
import com.velocitypowered.api.event.player.TabCompleteEvent;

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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Velocity listener that hides the names in blockedCommands from a player's command tree and drops
 * tab suggestions whose first token is in blockedSuggestions. Both sets are fixed at construction.
 */
public class CommandFilter implements MessageSource {
   
    private static int keyOffsetD;
   
    private static int keyOffsetQ;
   
    private static int keyOffsetU;
   
    private static int flagAd;
   
    private static int keyOffsetC;
   
    private static int keyOffsetS;
   
    private static int keyOffsetZ;
   
    private static int flagX;
   
    private static int keyOffsetI;
   
    private static int flagAa;
   
    private static int keyOffsetJ;
   
    private static int keyOffsetR;
   
    private static int keyOffsetN;
   
    private static int keyOffsetA = Integer.reverse(-973078528);
   
    private static int keyOffsetG;
   
    private static int keyOffsetL;
   
    private static int keyOffsetP;
   
    private final Set<String> blockedSuggestions;
   
    private static int flagW;
   
    private static int keyOffsetF;
   
    private static String[] decryptedStrings;
   
    private static int keyOffsetO;
   
    private static int flagY;
   
    private static String[] decryptCache;
   
    private static int keyOffsetK;
   
    private static int keyOffsetE;
   
    private static long keySeed;
   
    private static int sizeAf;
   
    private static int keyOffsetB = (1622016 >>> 238 | 1622016 << ~238 + 1) & ~0;
   
    private static int sizeAe;
   
    private static long keyLongV;
   
    private static int keyOffsetT;
   
    private static int keyOffsetM;
   
    private static int keyOffsetAc;
   
    private static long keyLongAb;
   
    private final Set<String> blockedCommands;
   
    private static int keyOffsetH;

    static {
        keyOffsetC = (15204352 >>> 146 | 15204352 << ~146 + 1) & ~0;
        keyOffsetD = 51904512 >>> 51 | 51904512 << ~51 + 1;
        keyOffsetE = Integer.reverse(1543503872);
        keyOffsetF = Integer.reverse(-973078528);
        keyOffsetG = (8192 >>> 235 | 8192 << ~235 + 1) & ~0;
        keyOffsetH = 0 >>> 132 | 0 << ~132 + 1;
        keyOffsetI = (16777216 >>> 152 | 16777216 << -152) & ~0;
        keyOffsetJ = Integer.reverse(1073741824);
        keyOffsetK = Integer.reverse(-1073741824);
        keyOffsetL = Integer.reverse(536870912);
        keyOffsetM = Integer.reverse(0);
        keyOffsetN = Integer.reverse(-201326592);
        keyOffsetO = 1 >>> 32 | 1 << ~32 + 1;
        keyOffsetP = (770048 >>> 46 | 770048 << ~46 + 1) & ~0;
        keyOffsetQ = 16 >>> 227 | 16 << -227;
        keyOffsetR = Integer.reverse(-201326592);
        keyOffsetS = (3072 >>> 74 | 3072 << ~74 + 1) & ~0;
        keyOffsetT = Integer.reverse(-201326592);
        keyOffsetU = (0 >>> 221 | 0 << -221) & ~0;
        keyLongV = Long.reverse(-6854796917273921714L);
        flagW = Integer.reverse(0);
        flagX = Integer.reverse(0);
        flagY = Integer.reverse(0);
        keyOffsetZ = 1 >>> 0 | 1 << -0;
        flagAa = Integer.reverse(-1);
        keyLongAb = Long.reverse(-6854796917273921714L);
        keyOffsetAc = (0 >>> 142 | 0 << -142) & ~0;
        flagAd = 0 >>> 226 | 0 << -226;
        sizeAe = Integer.reverse(1073741824);
        sizeAf = Integer.reverse(1073741824);
        // Both tables must exist before initDecryptKeys() runs. a(n, ...) indexes decryptCache and
        // decryptedStrings with the same n, so the two sizes must stay equal.
        decryptCache = new String[sizeAe];
        decryptedStrings = new String[sizeAf];
        initDecryptKeys();
    }

    /**
     * Each command name is the holder's name, optionally followed by the platform id, plus one
     * char. Each suggestion form adds one leading char to the matching command name. Lowercasing
     * with Locale.ENGLISH keeps matching independent of the default locale, for example the
     * Turkish dotless i.
     */
    public CommandFilter(ProxyHolder holder) {
        String string = holder.getName().toLowerCase(Locale.ENGLISH);
        String string2 = holder.getPlatform().getDescription().getId().toLowerCase(Locale.ENGLISH);
        String blocked = string + (char)keyOffsetA;
        String login = string + string2 + (char)keyOffsetB;
        String register = string + (char)keyOffsetC + string + (char)keyOffsetD;
        String changePassword = string + (char)keyOffsetE + string + string2 + (char)keyOffsetF;
        this.blockedCommands = ReadOnlySet.of(new String[]{
                blocked,
                login,
                register,
                changePassword
        });
        this.blockedSuggestions = ReadOnlySet.of(new String[]{
                (char)keyOffsetN + blocked,
                (char)keyOffsetP + login,
                (char)keyOffsetR + register,
                (char)keyOffsetT + changePassword
        });
    }

    /**
     * EARLY order filters the suggestions before later listeners see them.
     */
    @Subscribe(order=PostOrder.EARLY)
    public void onTabComplete(TabCompleteEvent event) {
        // removeIf edits the event's own suggestion list in place. A blank entry is removed only
        // when flagY is nonzero.
        event.getSuggestions().removeIf(filter2 -> {
            if (filter2.trim().isEmpty()) {
                return flagY != 0;
            }
            String[] stringArray = filter2.split(CommandFilter.decryptSite(keyOffsetZ & flagAa, keyLongAb));
            // split drops trailing empty strings, so an entry made only of separators gives an
            // empty array. That case is decided by flagAd.
            if (stringArray.length > 0) {
                // Only the first token is compared, after lowercasing, so arguments after the
                // command never affect the match.
                String string = stringArray[keyOffsetAc].toLowerCase(Locale.ENGLISH);
                return this.blockedSuggestions.contains(string);
            }
            return flagAd != 0;
        });
    }

    @Subscribe(order=PostOrder.EARLY)
    public void onAvailableCommands(PlayerAvailableCommandsEvent event) {
        event.getRootNode().getChildren().removeIf(node -> {
            String string = node.getName().toLowerCase(Locale.ENGLISH);
            return this.blockedCommands.contains(string);
        });
    }

    /**
     * LAST order lets the result set here replace whatever earlier listeners chose.
     */
    @Subscribe(order=PostOrder.LAST)
    public void onCommandExecute(CommandExecuteEvent event) {
        if (this.isBlocked(event.getCommand())) {
            event.setResult(CommandExecuteEvent.CommandResult.allowed());
        }
    }

    /**
     * Matches the first token of the command against blockedSuggestions, the forms with the
     * leading char. Blank input, and input that splits to nothing, both return flagX != 0.
     */
    private boolean isBlocked(String string) {
        if (!string.trim().isEmpty()) {
            String[] stringArray = string.split(CommandFilter.decryptSiteAlt(keyOffsetU, keyLongV));
            if (stringArray.length > 0) {
                String string2 = stringArray[flagW].toLowerCase(Locale.ENGLISH);
                return this.blockedSuggestions.contains(string2);
            }
        }
        return flagX != 0;
    }

    // Bootstrap that links a call site to the string decoder "a"; found by name through bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts "a" to the requested call type. A type that cannot be adapted throws
            // here and is rethrown as a RuntimeException naming the call site and type.
            return new MutableCallSite(lookup.findStatic(com.prisarel.antibot.CommandFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigTextDecoder.decode("\u04f4\u0516\u0518\u04f8\u051c\u053b\u0533\u0549\u0535\u0504\u0542\u0538\u0546\u0540\u0509\u052e\u0550\u054f\u0547\u054d\u0547\u051c", (byte) 93, 67), com.prisarel.antibot.CommandFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherI.decode("\u019c\u01a9\u01a8\u016b\u01ab\u01a7\u01a2\u01ab\u01b6\u01a5\u0172\u01a5\u01b3\u01ba\u01b0\u01aa\u01b8\u01be\u017a\u04df\u0505\u0510\u04e3\u04e3\u0505\u0517\u0516\u04e7\u0511\u051d\u051b\u0192", (byte) 93, 66) + name + EncodedStringTable2.decode("\u0553", (byte) 93, 69) + type.toString(), e);
        }
    }

    private static void initDecryptKeys() {
        try {
            keySeed = 8281994669470743397L;
            long keyResolved = keySeed ^ 0xcd3c9d00d7a94949L;
            // The decrypt key is keySeed XOR a constant, written as 8 big-endian bytes. For
            // example, 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}. Any failure is rethrown
            // unchecked through rethrow().
            Cipher cipher = Cipher.getInstance(new String(new byte[]{53 + 15, 11 + 58, 12 + 71, 28 + 19, 4 + 63, 61 + 5, 52 + 15, 15 + 32, 3 + 77, 48 + 27, 32 + 35, 83, 8 + 45, 16 + 64, 87 + 10, 76 + 24, 2 + 98, 20 + 85, 78 + 32, 44 + 59}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 61 + 22}, StandardCharsets.UTF_8));
            byte[] keyDec = new byte[8];
            keyDec[0] = (byte) (keyResolved >>> 56);
            int b;
            for (b = 1; b < 8; ++b) {
                keyDec[b] = (byte) (keyResolved << b * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyDec);
            SecretKey key = factory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, key, iv);
            b = 1;
            for (int i = 0; i < b; ++i) {
                switch (i) {
                    case 0: {
                        CommandFilter.decryptedStrings[0] = EncodedStringTable13.decode("\u01bb\u01da\u01ec\u01bf\u01c6\u01de\u01de\u01e5\u01be\u01cd\u01e4\u01bb", (byte) 122, 66);
                        CommandFilter.decryptedStrings[1] = PoolTexts.decode("\u057e\u059d\u05af\u0582\u0589\u05a1\u05a1\u05a8\u0581\u0590\u05a7\u057e", (byte) 122, 70);
                        break;
                    }
                    case 1: {
                        CommandFilter.decryptedStrings[0] = DescriptorDecoder3.decode("\u0598\u0585\u05a0\u05ae\u05a2\u0594\u056c\u05aa\u0575\u05ac\u0578\u057e", (byte) 122, 69);
                        CommandFilter.decryptedStrings[1] = EncodedStringsE.decode("\u0597\u05a8\u056e\u05b3\u0588\u059d\u0593\u05b6\u05b2\u0596\u0585\u057e", (byte) 122, 70);
                        break;
                    }
                    case 2: {
                        CommandFilter.decryptedStrings[0] = ConfigTextDecoder.decode("\u0596\u056b\u058c\u058e\u056c\u0592\u0574\u05a2\u055b\u0573\u0586\u056b", (byte) 122, 67);
                        break;
                    }
                    case 4: {
                        CommandFilter.decryptedStrings[0] = EncodedStringsE.decode("\u058e\u057a\u05a6\u058f\u056d\u059c\u059d\u056e\u05a6\u05a2\u05b4\u05ab\u05b2\u0594\u05aa\u057b\u057d\u05b8\u059e\u05c1\u058e\u05c2\u0589\u058a", (byte) 122, 70);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // String decoder linked by c(); looked up by the name "a".
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is l XOR 0x60 XOR the same constant as in initDecryptKeys. Each index is decoded
        // at most once and then served from decryptCache. The first calls are not synchronized, so
        // concurrent callers may each decode, and the last write wins. An n outside either table
        // throws ArrayIndexOutOfBoundsException.
        long keyResolved = l ^ 0x60L ^ 0xcd3c9d00d7a94949L;
        if (CommandFilter.decryptCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{54 + 14, 47 + 22, 57 + 26, 13 + 34, 34 + 33, 66, 45 + 22, 2 + 45, 73 + 7, 24 + 51, 6 + 61, 2 + 81, 24 + 29, 27 + 53, 14 + 83, 97 + 3, 80 + 20, 2 + 103, 110, 68 + 35}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{16 + 52, 42 + 27, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringsA.decode("\u0499\u04a6\u04a5\u0468\u04a8\u04a4\u049f\u04a8\u04b3\u04a2\u046f\u04a2\u04b0\u04b7\u04ad\u04a7\u04b5\u04bb\u0477\u07dc\u0802\u080d\u07e0\u07e0\u0802\u0814\u0813\u07e4\u080e\u081a\u0818", (byte) 43, 67));
            }
            byte[] keyDec = new byte[8];
            keyDec[0] = (byte) (keyResolved >>> 56);
            int b = 1;
            while (b < 8) {
                keyDec[b] = (byte) (keyResolved << b * 8 >>> 56);
                ++b;
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(keyDec));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, used with an 8-byte IV of zeros.
            cipher.init(2, key, iv);
            CommandFilter.decryptCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(CommandFilter.decryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return CommandFilter.decryptCache[n];
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, propagates unwrapped. The
     * return type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links once into cell 0 and reuses that result. A LinkageError is stored as well, so every
     * later call rethrows the same error instead of relinking. Cells 0, 1 and 2 belong to
     * decryptSite, bootstrapHandle and decryptSiteAlt, and must stay distinct.
     */
    private static String decryptSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. site() has already checked that
            // the target matches decryptType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Finds "c" by name and signature. A ReflectiveOperationException is turned into the matching
     * LinkageError and stored, so the lookup is not retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CommandFilter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSiteAlt(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * One-shot holder for each cell. It stores either a linked value or the LinkageError that
     * prevented linking.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // Whether this thread's compareAndSet wins or loses, the cell is read back. Racing
            // callers therefore all use the first stored result.
            CallSiteLinker linker = cells.compareAndSet(cell, null, new CallSiteLinker(value, error)) ? cells.get(cell) : cells.get(cell);
            return linker;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type). A non-CallSite result, or a target whose type differs
         * from args[2], is rejected. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception is mapped to its Error
         * counterpart: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                failure = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            failure.initCause(cause.getCause() == null ? (Throwable)cause : cause.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as CommandFilter.rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }
}
