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
import java.util.function.Predicate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

public class TabCompleteFilter implements CommandListener {
    private static int group0;
    private static int offset0;
    private static long decoderKey;
    private static int offset1;
    private static int mask;
    private static String[] encodedStrings;
    private final String prefix;
    private static int slotCount;
    private static int offset4;
    private static String[] decodedStrings;
    private static int posFlag;
    private static long factorC;
    private final Set<String> ignoredNames;
    private static int modeFlag;
    private static long factorB;
    private static int config0 = Integer.reverse(0);
    private static int flagA;
    private static int offset2;

    static {
        mask = -1 >>> 175 | -1 << ~175 + 1;
        factorB = Long.reverse(7415112935835226097L);
        offset2 = (131072 >>> 209 | 131072 << -209) & ~0;
        factorC = Long.reverse(7415112935835226097L);
        group0 = Integer.reverse(0);
        offset0 = Integer.reverse(0);
        posFlag = 1540096 >>> 143 | 1540096 << ~143 + 1;
        offset4 = (3712 >>> 102 | 3712 << ~102 + 1) & ~0;
        modeFlag = Integer.reverse(Integer.MIN_VALUE);
        flagA = Integer.reverse(0);
        offset1 = (536870912 >>> 28 | 536870912 << ~28 + 1) & ~0;
        slotCount = 2048 >>> 74 | 2048 << -74;
        decodedStrings = new String[offset1];
        encodedStrings = new String[slotCount];
        loadEncodedStrings();
    }

    private static void loadEncodedStrings() {
        try {
            decoderKey = -8074044038109206692L;
            long key = decoderKey ^ 0xbd61793be436a27bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        encodedStrings[0] = SecretStrings.decode("", (byte) 112, 70);
                        encodedStrings[1] = EncryptedStrings.decode("", (byte) 112, 68);
                        break;
                    case 1:
                        encodedStrings[0] = HiddenStrings.decode("", (byte) 112, 65);
                        encodedStrings[1] = ScrambledStrings.decode("", (byte) 112, 70);
                        break;
                    case 2:
                        encodedStrings[0] = MaskedStrings.decode("", (byte) 112, 66);
                        break;
                    case 4:
                        encodedStrings[0] = PackedStrings.decode("", (byte) 112, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Generated
    TabCompleteFilter(String prefix, Set<String> ignoredNames) {
        this.prefix = prefix;
        this.ignoredNames = ignoredNames;
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TabCompleteFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(KeyStrings.decode("", (byte)21, 65), TabCompleteFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder3.decode("", (byte)21, 70) + name + MethodDescriptorParser.decode("", (byte)21, 68) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrapCallSite, so the name must stay "a"
    private static String a(int idx, long extraKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = extraKey ^ 58L ^ 0xbd61793be436a27bL;
        if (decodedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringHelper.decode("", (byte)35, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedStrings[idx];
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent e) {
        if (!(e.getSender() instanceof Player)) return;
        if (e.getCompletions().isEmpty()) return;
        if (!e.getBuffer().startsWith(invokeFirstCallSite(config0 & mask, factorB))) return;

        List<String> completions = new ArrayList(e.getCompletions());
        completions.removeIf((Predicate<String>) name -> {
            String[] split = name.split(invokeCallSite(offset2, factorC));
            if (split.length == 0) {
                return group0 != 0;
            }
            String value = split[offset0].toLowerCase(Locale.ENGLISH);
            return !value.startsWith((char) posFlag + prefix + (char) offset4) && !ignoredNames.contains(value) ? (flagA & 1) != 0 : (modeFlag & 1) != 0;
        });
        e.setCompletions(completions);
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeFirstCallSite(int i, long kv) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringMethodType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, kv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TabCompleteFilter.class, "", getMethodType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType getMethodType() {
        Class<?>[] paramTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType decryptStringMethodType() {
        Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, paramTypes);
    }

    private static String invokeCallSite(int i, long kv) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringMethodType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, kv);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
