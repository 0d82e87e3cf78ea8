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

public class TabCompleteFilter implements PluginListenerModule {
    private static String[] decodedCache;
    private static long keyA;
    private static int decodeIndex = 0 >>> 121 | 0 << ~121 + 1;
    private static long keyB;
    private static int partIndex;
    private static String[] encodedStrings;
    private final Set<String> blockedNames;
    private static int keepWhenEmpty;
    private static int cacheSize;
    private static int encodedSize;
    private static long seed;

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onTabComplete(TabCompleteEvent event) {
        List<String> completions = new ArrayList<>(event.getCompletions());
        completions.removeIf(completion -> {
            String[] splittedCommand = completion.split(
                linkSiteCall(decodeIndex, keyA ^ keyB)
            );
            if (splittedCommand.length > 0) {
                String commandName = splittedCommand[partIndex].toLowerCase(Locale.ENGLISH);
                return blockedNames.contains(commandName);
            }
            return keepWhenEmpty != 0; // completions that split into no parts are kept
        });
        event.setCompletions(completions);
    }

    @Generated
    TabCompleteFilter(Set<String> blockedNames) {
        this.blockedNames = blockedNames;
    }

    static {
        keyA = Long.reverse(-6662851534796030469L);
        keyB = Long.reverse(-288230376151711744L);
        partIndex = (0 >>> 196 | 0 << ~196 + 1) & ~0;
        keepWhenEmpty = Integer.reverse(0);
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        encodedSize = Integer.reverse(Integer.MIN_VALUE);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initStrings();
    }

    private static void initStrings() {
        try {
            seed = -2324127160998882875L;
            long l = seed ^ 0x2FB95E5BE9BD71F6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(
                new DESKeySpec(keyBytes)
            ), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int k = 0; k < count; ++k) {
                switch (k) {
                    case 0: {
                        encodedStrings[0] = StringDecoderC2.decode("".intern(), (byte)24, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageCipher.decode("".intern(), (byte)24, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = DescriptorDecoder.decode("".intern(), (byte)24, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringCipherD.decode("".intern(), (byte)24, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw TabCompleteFilter.rethrow(throwable);
        }
    }

    // Bootstrap that binds the call site to the static string decoder "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(TabCompleteFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherC2.decode("".intern(), (byte)94, 70), TabCompleteFilter.class.getClassLoader())).asType(methodType));
        } catch (Exception exc) {
            String encoded = "".intern();
            byte key = 94;
            byte variant = 67;
            throw new RuntimeException(DecryptErrorHelper.decode(encoded, key, variant) + string + StringCipherB3.decode("".intern(), (byte)94, 69) + methodType.toString(), exc);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ '?' ^ 0x2FB95E5BE9BD71F6L;
        if (decodedCache[n] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringCipherG2.decode("".intern(), (byte)0, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(l2 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(
                new DESKeySpec(keyBytes)
            ), new IvParameterSpec(new byte[8]));
            TabCompleteFilter.decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedCache[n];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Links the decoder call site once and invokes it
    private static String linkSiteCall(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(TabCompleteFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType((Class)Object.class, (Class[])new Class[]{MethodHandles.Lookup.class, (Class)String.class, (Class)MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType((Class)String.class, (Class[])new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return (CallSiteCache)cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... argv) {
            try {
                Object call = bootstrap.invokeWithArguments(argv);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)call;
                MethodType targetType = callSite.getTarget().type();
                Object expectedType = argv[2];
                if (!targetType.equals(expectedType)) {
                    throw new WrongMethodTypeException();
                }
                return call;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... argv) {
            try {
                Class returnType;
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                returnType = bootstrap.type().parameterType(0);
                Class cls = MethodHandles.Lookup.class;
                if (returnType != cls) {
                    throw new BootstrapMethodError();
                }
                returnType = (Class)argv[2];
                MethodHandle handle = MethodHandles.identity(returnType);
                Object value = bootstrap.invokeWithArguments(argv);
                return handle.invoke(value);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            Object cause = failure.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            cause = failure.getCause();
            Object initCause = cause == null ? failure : failure.getCause();
            error.initCause((Throwable)initCause);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
