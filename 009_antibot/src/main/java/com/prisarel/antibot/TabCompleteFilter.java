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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

public class TabCompleteFilter implements AntiBotListener3 {

    private static int splitIndex = Integer.reverse(0);

    private static long cipherKey = Long.reverse(-5042820963518263148L);
    private static long keyMask = Long.reverse(-1152921504606846976L);

    private static int nameIndex = 0 >>> 48 | 0 << ~48 + 1;
    private static int keepOnEmpty = 0 >>> 118 | 0 << ~118 + 1;

    private static int cacheSize = (1 >>> 96 | 1 << ~96 + 1) & ~0;
    private static int encryptedSize = 4194304 >>> 54 | 4194304 << -54;

    private static long seedKey = 0L;

    private static String[] decryptedCache = new String[cacheSize];
    private static String[] encryptedStrings;

    private final Set<String> blockedNames;

    static {
        encryptedStrings = new String[encryptedSize];
        initStrings();
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap method.
    private static String a(int index, long rng) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = rng ^ 0xfL ^ 0xf7968ac634899c59L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                    StringDecoderH2.decode("\u0100\u010d\u010c\u00cf\u010f\u010b\u0106\u010f\u011a\u0109\u00d6\u0109\u0117\u011e\u0114\u010e\u011c\u0122\u00de\u0450\u046e\u0473\u046f\u0477\u0449\u0473\u046f\u0474\u0459\u044e\u0484\u0485\u0482\u0471", (byte) 15, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        List<String> list = new ArrayList<>(event.getCompletions());
        // drop completions whose first token is blocked
        list.removeIf(tabCompletion -> {
            String[] ex = tabCompletion.split(decryptLinked(splitIndex, cipherKey ^ keyMask));
            if (ex.length > 0) {
                String trim = ex[nameIndex].toLowerCase(Locale.ENGLISH);
                return blockedNames.contains(trim);
            }
            return keepOnEmpty != 0;
        });
        event.setCompletions(list);
    }

    private static void initStrings() {
        try {
            seedKey = 2957626753435181149L;
            long key = seedKey ^ 0xf7968ac634899c59L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int loops = 1, loop = 0;
            while (loop < loops) {
                switch (loop) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderD.decode("\u0565\u0553\u0575\u055a\u0574\u056b\u056a\u0583\u0541\u0561\u056f\u054a", (byte) 70, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = Cipher5.decrypt("\u04F3\u04BE\u04D7\u04FD\u0501\u04BF\u04FF\u04D3\u04E0\u04E0\u04F4\u04CF", (byte) 70, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderB3.decode("\u014D\u014D\u0159\u0150\u0142\u0146\u0167\u0162\u014B\u017D\u0179\u015D\u0184\u0187\u0164\u0192\u014E\u0183\u014E\u0184\u0189\u0171\u015E\u015F", (byte) 70, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderD2.decode("\u057A\u0571\u054A\u0556\u0549\u053A\u0556\u055D\u0558\u0574\u057A\u0562\u055C\u0542\u0578\u0545\u053D\u0566\u0555\u0578\u056E\u0568\u0555\u0556", (byte) 70, 69);
                        break;
                    }
                    default:
                        break;
                }
                loop++;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Generated
    TabCompleteFilter(Set<String> blockedNames) {
        this.blockedNames = blockedNames;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(TabCompleteFilter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    // Bootstrap method linking call sites to the string decryption method; looked up by name.
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(TabCompleteFilter.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageKeys.decode("\u0440\u0462\u0464\u0444\u0468\u0487\u047f\u0495\u0481\u0450\u048e\u0484\u0492\u048c\u0455\u047a\u049c\u049b\u0493\u0499\u0493\u0468", (byte) 33, 68), TabCompleteFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderG.decode(
                "\u0124\u0131\u0130\u00f3\u0133\u012f\u012a\u0133\u013e\u012d\u00fa\u012d\u013b\u0142\u0138\u0132\u0140\u0146\u0102\u0474\u0492\u0497\u0493\u049b\u046d\u0497\u0493\u0498\u047d\u0472\u04a8\u04a9\u04a6\u0495\u011d",
                (byte) 33, 66) + name + Cipher5.decode("\u0452", (byte) 33, 68) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] methodParametersClass = new Class[] {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
        return MethodType.methodType(Object.class, methodParametersClass);
    }

    private static String decryptLinked(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.linkCells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.store(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.store(0, null, e);
            }
        }
        try {
            return (java.lang.String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static MethodType decryptType() {
        Class<?>[] methodParametersClass = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, methodParametersClass);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> linkCells = new AtomicReferenceArray<>(2);
        final Object linkedValue;
        final LinkageError linkError;

        CallSiteLinkage(Object linkedValue, LinkageError linkError) {
            this.linkedValue = linkedValue;
            this.linkError = linkError;
        }

        static CallSiteLinkage store(int cell, Object linkedValue, LinkageError linkError) {
            linkCells.compareAndSet(cell, null, new CallSiteLinkage(linkedValue, linkError));
            return linkCells.get(cell);
        }

        Object get() {
            if (linkError != null) {
                throw linkError;
            }
            return linkedValue;
        }

        static Object createCallSite(MethodHandle bootstrap, Object... parameters) {
            try {
                Object result = bootstrap.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
