/*
 * Hides the plugin's own command labels from players. The constructor builds labels from the
 * plugin prefix and configured name. Tab-complete suggestions whose first token matches a label
 * are removed, and chat messages are checked against the same labels. Literal strings, such as the
 * split pattern and a class name, come from encrypted entries. The static initializer fills the
 * encoded table, and each lookup goes through a lazily linked call site to the static decryptor a,
 * which decrypts an entry once and caches it.
 */
package com.prisarel.antibot;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;

public class ChatFilterListener implements BungeeRegistrable {

    /**
     * Command labels without the leading character, handed to BlockedCommandFilter in register2.
     */
    private final Set<String> aliases;
    /**
     * The same four labels with a leading character prepended, matched against the first token of
     * chat messages and tab suggestions.
     */
    private final Set<String> blockedNames;

    @Override
    public void register2(Object plugin) {
        // Runs the default registration first. The extra filter is registered only when the class
        // named by decrypted entry 0 is present.
        BungeeRegistrable.super.register2(plugin);

        if (ReflectionUtil.isClassPresent(decryptEntrySite(0, Long.reverse(-1589126740756374366L) ^ Long.reverse(1729382256910270464L)), new String[0])) {
            ((BungeeBootstrap) plugin).register(new BlockedCommandFilter(this.aliases), new RegistrationOption[0]);
        }
    }

    public ChatFilterListener(BungeeBootstrap plugin) {
        // Lowercasing with Locale.ENGLISH keeps the labels independent of the default locale, so
        // matching against the lowercased first token behaves the same on every server.
        String prefix = plugin.getPrefix().toLowerCase(Locale.ENGLISH);
        String name = plugin.getDefaults().getSettings().getName().toLowerCase(Locale.ENGLISH);
        // The four labels combine prefix and name with fixed separator characters, and k3 and k4
        // repeat the prefix around a second separator.
        String k1 = prefix + (char) (805306374 >>> 220 | 805306374 << -220);
        String k2 = prefix + name + (char) Integer.reverse(-973078528);
        String k3 = prefix + (char) Integer.reverse(1543503872) + prefix + (char) Integer.reverse(-973078528);
        String k4 = prefix + (char) Integer.reverse(1543503872) + prefix + name + (char) Integer.reverse(-973078528);
        aliases = WrappedSet.of(new String[]{k1, k2, k3, k4});
        // Each blocked name is an alias with the same leading character that isBlocked requires at
        // index 0 of a message.
        String p1 = (char) Integer.reverse(-201326592) + k1;
        String p2 = (char) Integer.reverse(-201326592) + k2;
        String p3 = (char) Integer.reverse(-201326592) + k3;
        String p4 = (char) Integer.reverse(-201326592) + k4;
        blockedNames = WrappedSet.of(new String[]{p1, p2, p3, p4});
    }

    private boolean isBlocked(String msg) {
        // Only messages whose first character equals that leading character are considered, and an
        // empty message is rejected before charAt could throw.
        if (!msg.isEmpty() && msg.charAt(Integer.reverse(0)) == Integer.reverse(-201326592)) {
            // The split pattern is decrypted entry 1. Split drops trailing empty strings, so a
            // message made only of pattern matches yields an empty array, hence the length check.
            String[] parts = msg.split(decryptRegexSite(1, Long.reverse(-1012665988452950878L)));
            if (parts.length > 0) {
                String first = parts[0];
                String cmd = first.toLowerCase(Locale.ENGLISH);
                return blockedNames.contains(cmd);
            }
        }
        // A message that is empty, lacks the leading character or splits to nothing is not
        // blocked.
        return (10 ^ 10) != 0;
    }

    // Bootstrap for the string call sites: binds them to the static decryptor a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType mt) {
        try {
            // Finds the static decryptor from a name and a descriptor decoded at runtime, then
            // asType adapts it to the requested type mt, so the MutableCallSite target has exactly
            // that type.
            return new MutableCallSite(lookup.findStatic(ChatFilterListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decrypt("\u052b\u054d\u054f\u052f\u0553\u0572\u056a\u0580\u056c\u053b\u0579\u056f\u057d\u0577\u0540\u0565\u0587\u0586\u057e\u0584\u057e\u0553", (byte) 71, 69), ChatFilterListener.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the call-site name s
            // and type mt appended to the message.
            throw new RuntimeException(StringDecoderB2.decrypt("\u04ed\u04fa\u04f9\u04bc\u04fc\u04f8\u04f3\u04fc\u0507\u04f6\u04c3\u04f6\u0504\u050b\u0501\u04fb\u0509\u050f\u04cb\u083d\u085f\u0851\u0865\u0860\u0867\u0861\u0847\u086b\u085b\u086b\u086f\u085e\u04e4", (byte) 71, 68) + s + StringDecoderB3.decrypt("\u053d", (byte) 71, 69) + mt.toString(), e);
        }
    }

    // Decrypts and caches entry id; resolved by its name from c, so the name must stay.
    private static String a(int id, long h) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache is indexed by id alone and h only feeds the key, so a later call for the same
        // id returns the cached text whatever h is.
        long k = h ^ 0x18L ^ 0xb83e8406ad5a1537L;

        if (decodedStrings[id] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                // Both lookups repeat for each id not yet cached, and failing to find either is
                // rethrown unchecked.
                c = Cipher.getInstance(new String(new byte[]{(byte) (42 + 26), (byte) (12 + 57), (byte) (15 + 68), (byte) (38 + 9), (byte) (60 + 7), (byte) (46 + 20), (byte) (15 + 52), (byte) (36 + 11), 80, (byte) (30 + 45), (byte) (66 + 1), (byte) (20 + 63), (byte) (16 + 37), (byte) (25 + 55), 97, (byte) (33 + 67), (byte) (51 + 49), (byte) (39 + 66), (byte) (72 + 38), (byte) (66 + 37)}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (36 + 47)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decrypt("\u0124\u0131\u0130\u00f3\u0133\u012f\u012a\u0133\u013e\u012d\u00fa\u012d\u013b\u0142\u0138\u0132\u0140\u0146\u0102\u0474\u0496\u0488\u049c\u0497\u049e\u0498\u047e\u04a2\u0492\u04a2\u04a6\u0495", (byte) 33, 65));
            }

            byte[] kda = new byte[8];
            // Splits k into eight bytes, most significant first: kda[i] is the top byte of k
            // shifted left by 8*i, so k = 0x0102030405060708 gives kda = {1, 2, 3, 4, 5, 6, 7, 8}.
            kda[0] = (byte) ((int) (k >>> 56));

            for (int i = 1; i < kda.length; i++) {
                kda[i] = (byte) ((int) (k << (i << 3) >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The entry is Base64 text whose decoded bytes are
            // decrypted and read as UTF-8.
            c.init(2, f.generateSecret(new DESKeySpec(kda)), new IvParameterSpec(new byte[8]));
            decodedStrings[id] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }

        return decodedStrings[id];
    }

    @EventHandler(priority = -32)
    public void onTabComplete(TabCompleteEvent event) {
        // Suggestions of an already cancelled event are left alone.
        if (event.isCancelled()) {
            return;
        }
        event.getSuggestions().removeIf(cmd -> {
            // Each suggestion is split with decrypted entry 2 and removed when its lowercased
            // first token is a blocked name. Suggestions that split to nothing stay.
            String[] parts = cmd.split(decryptRegexSite4(2, Long.reverse(-1012665988452950878L)));
            if (parts.length > 0) {
                String first = parts[1 ^ 1];
                String c = first.toLowerCase(Locale.ENGLISH);
                return blockedNames.contains(c);
            }
            return false;
        });
    }

    @EventHandler(priority = 127)
    public void onChat(ChatEvent event) {
        // Only messages that isBlocked accepts reach setCancelled.
        if (isBlocked(event.getMessage())) {
            event.setCancelled((105 ^ 105) != 0);
        }
    }

    /**
     * Holds the outcome of linking one slot, either a result or the LinkageError raised while
     * producing it. Slots 0, 2 and 3 hold call sites for the three string lookups, and slot 1
     * holds the bootstrap handle.
     */
    private static final class CallSiteLinkage {

        private static final AtomicReferenceArray<CallSiteLinkage> linkages = new AtomicReferenceArray<>(4);

        private final Object callSite;
        private final LinkageError failure;

        private CallSiteLinkage(Object callSite, LinkageError failure) {
            this.callSite = callSite;
            this.failure = failure;
        }

        private static CallSiteLinkage keep(int index, Object callSite, LinkageError failure) {
            // compareAndSet keeps the first outcome stored for a slot, so racing threads all read
            // back the same linkage.
            linkages.compareAndSet(index, null, new CallSiteLinkage(callSite, failure));
            return linkages.get(index);
        }

        private Object get() {
            // A stored failure is thrown on every use, so a slot that failed to link fails the
            // same way later instead of retrying.
            if (failure != null) {
                throw failure;
            }
            return callSite;
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the name and the expected MethodType. The result must be a
                // CallSite whose target has exactly that type.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned as is. Otherwise the
            // reflective exception maps to the matching LinkageError subtype, falling back to
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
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
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to T lets a checked throwable escape without a throws clause. The
            // method never returns, so callers write throw pass(t) only to satisfy flow analysis.
            throw (T) t;
        }
    }

    private static String decryptEntrySite(int index, long key) {
        // Links slot 0 on first use through bootstrapHandle and the method c, and a linkage
        // failure is stored so later calls rethrow it.
        CallSiteLinkage lk = CallSiteLinkage.linkages.get(0);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                lk = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the call-site type (int, long)String
            // exactly, which the String cast and the int and long arguments supply. Exceptions
            // from the decryptor propagate through pass.
            return (String) ((CallSite) lk.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to c. A reflective lookup failure is first converted to a
        // LinkageError so get can rethrow it.
        CallSiteLinkage lk = CallSiteLinkage.linkages.get(1);
        if (lk == null) {
            try {
                lk = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChatFilterListener.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                lk = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                lk = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) lk.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptRegexSite(int index, long key) {
        // Same lazy linking as decryptEntrySite but in slot 2, so this lookup gets its own call
        // site bound to the same decryptor.
        CallSiteLinkage l2 = CallSiteLinkage.linkages.get(2);
        if (l2 == null) {
            try {
                l2 = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                l2 = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) l2.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptRegexSite4(int index, long key) {
        // Slot 3 gives the tab-complete lookup its own call site, linked the same way.
        CallSiteLinkage l3 = CallSiteLinkage.linkages.get(3);
        if (l3 == null) {
            try {
                l3 = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                l3 = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) l3.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    static {
        // The fields are declared below without initializers, so these assignments stay. Both
        // arrays must exist before decryptStrings fills them and before any call to a.
        bootstrap = 4988339499346055063L;

        decodedStrings = new String[Integer.reverse(-1073741824)];
        encodedStrings = new String[12582912 >>> 150 | 12582912 << -150];

        decryptStrings();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static long bootstrap;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private static void decryptStrings() {
        // Derives the key bytes from the seed the same way a does, most significant byte first.
        long seed = bootstrap ^ 0xb83e8406ad5a1537L;
        try {
            Cipher c = Cipher.getInstance(new String(new byte[]{(byte) (41 + 27), (byte) (2 + 67), (byte) (6 + 77), (byte) (27 + 20), 67, (byte) (10 + 56), (byte) (55 + 12), 47, (byte) (55 + 25), (byte) (25 + 50), (byte) (66 + 1), (byte) (62 + 21), (byte) (13 + 40), (byte) (22 + 58), (byte) (66 + 31), (byte) (11 + 89), (byte) (39 + 61), (byte) (101 + 4), (byte) (100 + 10), (byte) (46 + 57)}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (67 + 1), (byte) (18 + 51), 83}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = (byte) ((int) (seed >>> 56));
            for (int i = 1; i < k.length; i++) {
                k[i] = (byte) ((int) (seed << (i << 3) >>> 56));
            }
            c.init(2, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));

            int step = 1;
            for (int i = 0; i < step; i++) {
                switch (i) {
                    case 0:
                        // Fills encoded entries 0, 1 and 2, which a later decrypts for register2,
                        // isBlocked and onTabComplete.
                        encodedStrings[0] = StringDecoderA2.decrypt("\u0542\u0548\u0548\u0565\u0582\u0563\u0583\u0546\u0582\u054e\u0593\u058b\u0581\u058e\u058f\u0558\u0578\u0572\u056d\u0559\u0589\u0591\u0569\u0593\u057e\u0594\u0560\u0572\u0592\u0579\u0564\u0588\u0560\u0589\u059b\u0574\u058d\u056b\u0561\u05a2\u0571\u0584\u05aa\u05b4\u0587\u058e\u05af\u05b9\u0575\u058e\u05b8\u0589\u0586\u057d\u05bc\u058e\u05b6\u05c2\u0598\u05b7\u05c0\u0594\u05c2\u0598\u05bf\u05c0\u058a\u0582\u0596\u05bb\u0598\u059f\u05b2\u05bb\u05ca\u059c\u05c1\u05c2\u05a2\u05cb\u05cf\u05ba\u05b7\u0597\u05a8\u05cc\u05a3\u05a4", (byte) 84, 70);
                        encodedStrings[1] = StringDecoderB.decrypt("\u04f9\u0528\u051d\u0521\u0529\u0517\u04f9\u0527\u0509\u0508\u051e\u04f9", (byte) 84, 68);
                        encodedStrings[2] = StringDecoderC2.decrypt("\u016f\u019e\u0193\u0197\u019f\u018d\u016f\u019d\u017f\u017e\u0194\u016f", (byte) 84, 65);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecryptor.decrypt("\u0542\u0548\u0548\u0565\u0582\u0563\u0583\u0546\u0582\u054e\u0593\u058b\u0581\u058e\u058f\u0558\u0578\u0572\u056d\u0559\u0589\u0591\u0569\u0593\u057e\u0594\u0560\u0572\u0592\u0579\u0564\u0588\u0560\u0589\u059b\u0574\u058d\u056b\u0561\u05a2\u0571\u0584\u05aa\u05b4\u0587\u058e\u05af\u05b9\u0575\u058e\u05b8\u0589\u0586\u057d\u05bc\u058e\u05b6\u05c2\u0598\u05b7\u05c0\u0594\u05c2\u0598\u05bf\u05c0\u058a\u0582\u0596\u05bb\u0598\u059f\u05b2\u05bb\u05cc\u05c9\u058c\u05a2\u05b7\u05ae\u05d1\u05a7\u05d2\u05ae\u05da\u05b7\u05d8\u05ab\u05d8\u05da\u05be\u059e\u05b9\u05e6\u05cf\u05bc", (byte) 84, 70);
                        encodedStrings[1] = StringDecoder06.decrypt("\u04e9\u050b\u0524\u0526\u0501\u0507\u04eb\u0528\u0504\u0522\u04f3\u04f9", (byte) 84, 68);
                        encodedStrings[2] = DescriptorDecryptor.decode("\u0180\u019b\u0194\u0176\u0197\u016e\u0165\u0175\u0195\u0182\u0172\u016f", (byte) 84, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderC.decrypt("\u0171\u015a\u016e\u015b\u0164\u0157\u019d\u017b\u0185\u0194\u018a\u016f", (byte) 84, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ErrorMessageDecoder.decrypt("\u0175\u015d\u0175\u0175\u0199\u017a\u017d\u018f\u0192\u019d\u0179\u0173\u0167\u019e\u01a8\u0187\u018b\u0180\u018c\u016b\u017d\u018d\u017a\u017b", (byte) 84, 65);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves through rethrow, so initialization of the class
            // fails.
            throw rethrow(throwable);
        }
    }
}
