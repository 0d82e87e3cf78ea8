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

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.server.TabCompleteEvent;

public class TabCompleteFilter implements PluginListenerModule {

    private static int prefixSiteSalt = Integer.reverse(0);
    private static int prefixSiteMask;
    private static long prefixSiteSeed;
    private static int splitSiteMask;
    private static int splitSiteSalt;
    private static long splitSiteSeed;
    private static int emptyNameResult;
    private static long cipherSeed;
    private static int nameIndex;
    private static int prefixStartChar;
    private static int prefixEndChar;
    private static int keepResult;
    private static int rejectResult;
    private static int stringTableSize;
    private static int encryptedStringCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private final String namePrefix;
    private final Set<String> allowedNames;

    static {
        prefixSiteMask = Integer.reverse(-1);
        prefixSiteSeed = Long.reverse(50384942481278337L);
        splitSiteMask = Integer.reverse(Integer.MIN_VALUE);
        splitSiteSalt = Integer.reverse(-1);
        splitSiteSeed = Long.reverse(50384942481278337L);
        emptyNameResult = Integer.reverse(0);
        nameIndex = 0 >>> 39 | 0 << ~39 + 1;
        prefixStartChar = Integer.reverse(-201326592);
        prefixEndChar = Integer.reverse(1543503872);
        keepResult = Integer.reverse(Integer.MIN_VALUE);
        rejectResult = (0 >>> 32 | 0 << -32) & ~0;
        stringTableSize = Integer.reverse(1073741824);
        encryptedStringCount = Integer.reverse(1073741824);
        decryptedStrings = new String[stringTableSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    // call-site bootstrap: links the string sites to the static decrypt method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TabCompleteFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapTypeStrings.decode("",
                    (byte) 97, 65), TabCompleteFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailurePrefixStrings.decode("",
                    (byte) 97, 65) + name + LinkFailureTypeStrings.decode("", (byte) 97, 66)
                    + type.toString(), e);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        // check if is a player
        if (!(event.getSender() instanceof Player)) {
            return;
        }

        // check if has completes
        if (event.getCompletions().isEmpty()) {
            return;
        }

        // check the buffer's prefix
        if (!event.getBuffer().startsWith(prefixSite(prefixSiteSalt & prefixSiteMask, prefixSiteSeed))) {
            return;
        }

        // copy so the completions can be edited
        List<String> list = new ArrayList<>(event.getCompletions());
        list.removeIf(s -> {
            String[] args = s.split(splitSite(splitSiteMask & splitSiteSalt, splitSiteSeed));
            if (args.length == 0) return emptyNameResult != 0;
            String name = args[nameIndex].toLowerCase(Locale.ENGLISH);
            // if has prefix or allowed
            return !name.startsWith((char) prefixStartChar + namePrefix + (char) prefixEndChar) && !allowedNames.contains(name)
                    ? (rejectResult & 1) != 0 : (keepResult & 1) != 0;
        });
        event.setCompletions(list);
    }

    private static void initStrings() {
        try {
            cipherSeed = -9106272496218223309L;
            long cipherKey = cipherSeed ^ 0x7a852c3db9b6b973L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (cipherKey >>> 56);
            for (int keyShift = 1; keyShift < 8; keyShift++) {
                keyBytes[keyShift] = (byte) (int) (cipherKey << keyShift * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int entryCount = 1;
            for (int step = 0; step < entryCount; step++) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = PrimaryEntryStrings.decode("", (byte) 96, 67);
                        encryptedStrings[1] = SecondaryEntryStrings.decode("", (byte) 96, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = AlternatePrimaryEntryStrings.decode("", (byte) 96, 67);
                        encryptedStrings[1] = AlternateSecondaryEntryStrings.decode("", (byte) 96, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = FallbackEntryStrings.decode("", (byte) 96, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = LateFallbackEntryStrings.decode("", (byte) 96, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Generated
    TabCompleteFilter(String namePrefix, Set<String> allowedNames) {
        this.namePrefix = namePrefix;
        this.allowedNames = allowedNames;
    }

    // looked up by name from the call-site bootstrap
    private static String a(int index, long randomSeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long cipherKey = randomSeed ^ '3' ^ 0x7a852c3db9b6b973L;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        if (decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderTwo.decode("", (byte) 83, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (cipherKey >>> 56);
            int keyShift = 1;
            while (keyShift < 8) {
                keyBytes[keyShift] = (byte) (int) (cipherKey << keyShift * 8 >>> 56);
                ++keyShift;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String prefixSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(TabCompleteFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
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

    private static String splitSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // lazily linked call sites and handles, or the error raised while linking them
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
