/*
 * Wraps a raw IP address byte array as an IpAddress: it writes the bytes to a Netty buffer and
 * turns them into an InetAddress. toString frames the array text with two strings decrypted at run
 * time. decryptSite and decryptSiteB each link a MutableCallSite once, keep it in a shared
 * AtomicReferenceArray slot, and then call its target with an int index and a long key. That
 * target, a, DES-decrypts a Base64 entry from encryptedStrings and caches the result in
 * decryptedStrings, so the static initializer must fill encryptedStrings before any such call.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class IpAddress2 implements IpAddress {

    private final byte[] address;

    @Override
    public void writeTo(ByteBuf byteBuf, int protocol) {
        // Only the address bytes are written; the protocol number does not change the output.
        BufferUtils.writeByteArray(byteBuf, address);
    }

    @Override
    public void readFrom(ByteBuf byteBuf, int protocol) {}

    @Override
    public InetAddress getInetAddress() throws UnknownHostException {
        return InetAddress.getByAddress(address);
    }

    @Override
    public byte[] getBytes() {
        return address;
    }

    @Override
    public String toString() {
        // zeroKey is Integer.reverse(0) = 0 and intKey is Integer.reverse(0x80000000) = 1, so this
        // text uses cache entries 0 and 1, each with its own long key.
        return decryptSite(zeroKey, keyA ^ keyB) + Arrays.toString(getAddress()) + decryptSiteB(intKey, longKey ^ longKeyB);
    }

    private static long keyB = Long.reverse(-4467570830351532032L);
    private static int intKey = Integer.reverse(0x80000000);
    private static long longKey = Long.reverse(-8042670881638958162L);
    private static long longKeyB = Long.reverse(-4467570830351532032L);
    private static int zeroKey = Integer.reverse(0x0);
    private static long keyA = Long.reverse(-8042670881638958162L);
    private static long keyC;

    /**
     * Integer.reverse(0x40000000) moves bit 30 to bit 1, giving 2, so both arrays hold two entries
     * and only indexes 0 and 1 are valid.
     */
    private static int cacheSize = Integer.reverse(0x40000000);
    private static int dataSize = Integer.reverse(0x40000000);
    private static String[] decryptedStrings = new String[cacheSize];
    private static String[] encryptedStrings = new String[dataSize];
    static {
        initStrings();
    }

    /**
     * Called through bootstrapHandle with a lookup, a name and the wanted type. It binds the
     * static decrypt method and adapts it with asType so that invokeExact with (int, long) String
     * matches. Any lookup failure becomes a RuntimeException that names the call site.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            MethodHandle handle = caller.findStatic(IpAddress2.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 3, 67), IpAddress2.class.getClassLoader()));
            return new MutableCallSite(handle.asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.decode("", (byte) 3, 66) + invokedName +  TypeErrorStrings.decode("", (byte) 3, 68) + invokedType.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            keyC = 8492682202504316425L;
            // The eight key bytes are taken from this long, most significant byte first.
            long seed = keyC ^ 0x1F46507D25BDF8F8L;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 keeps byte i counted from the
                // top; for i = 1 that is bits 55 to 48 of seed.
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs once with i = 0, so only case 0 fills the two entries here.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = EntryStrings.decode("", (byte) 71, 70);
                        encryptedStrings[1] = EntryStrings.decodeAlternate("", (byte) 71, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = SpareEntryStrings.decode("", (byte) 71, 65);
                        encryptedStrings[1] = ExtraEntryStrings.decode("", (byte) 71, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = FallbackEntryStrings.decode("", (byte) 71, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = EntryStrings.decodeAlternate("", (byte) 71, 66);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged instead of wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int n, long lKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is combined with two fixed values before the DES key bytes are built
        // from it, in the same byte order as initStrings.
        long longKey = lKey ^ 0x43L ^ 0x1f46507d25bdf8f8L;
        // Each entry is decrypted at most once per cached value; later calls with the same index
        // return the stored string whatever key they pass.
        if (decryptedStrings[n] == null) {
            Cipher instance;
            SecretKeyFactory secretKeyFactory;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decode("", (byte) 37, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (longKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (longKey << (i * 8) >>> 56);
            }
            instance.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8.
            decryptedStrings[n] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    /**
     * The cast to T is erased at run time, so a checked throwable escapes without being declared;
     * the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite(int keyBits, long keyMaterial) {
        // Slot 0 holds this method's call site, slot 1 the bootstrap handle and slot 2 the site
        // used by decryptSiteB.
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                MethodHandle bootstrapMethod = bootstrapHandle();
                Object callerLookup = MethodHandles.lookup();
                String decryptorDecodeType = "";
                Object decryptMethodType = decryptType();
                // The bootstrap receives the lookup, the name and decryptType(), and site checks
                // that the target type matches before the result is stored.
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapMethod, callerLookup, decryptorDecodeType, decryptMethodType), null);
            } catch (LinkageError e) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // without trying to link again.
                site = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            MethodHandle decryptHandle = ((CallSite) site.get()).getTarget();
            // invokeExact needs the exact (int, long) String type, which asType in bootstrap
            // provides.
            return (String) decryptHandle.invokeExact(keyBits, keyMaterial);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage site = CallSiteLinkage.cells.get(1);
        if (site == null) {
            try {
                // The bootstrap handle is resolved once and shared by both decrypt sites through
                // slot 1.
                MethodHandle bootstrapMethod = MethodHandles.lookup().findStatic(IpAddress2.class, "", bootstrapType());
                site = CallSiteLinkage.keep(1, bootstrapMethod, null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError so the slot stores
                // only one kind of error.
                site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as decryptSite, but its call site is kept in slot 2, so the two sites link separately.
     */
    private static String decryptSiteB(int keyBits, long keyMaterial) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                MethodHandle bootstrapMethod = bootstrapHandle();
                Object callerLookup = MethodHandles.lookup();
                String decryptorDecodeType = "";
                Object decryptMethodType = decryptType();
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapMethod, callerLookup, decryptorDecodeType, decryptMethodType), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            MethodHandle decryptHandle = ((CallSite) site.get()).getTarget();
            return (String) decryptHandle.invokeExact(keyBits, keyMaterial);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds one linked value or the LinkageError from trying to link it, one cell per slot of
     * cells.
     */
    private static final class CallSiteLinkage {

        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first result into a slot; a thread that loses the race
            // gets the winner's value, so every caller shares one call site.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a stored linkage error on each call; otherwise returns the stored value, which
         * may be null.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, the name and the expected MethodType. The result must be a CallSite
         * whose target type equals args[2]; otherwise a ClassCastException or
         * WrongMethodTypeException is thrown and wrapped.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. args[2] names the result class, and passing the result through identity of
         * that class casts it.
         */
        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity(type).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the error that matches the exception kind,
         * and the original cause is kept, or the exception itself when it has none.
         */
        private static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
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

            error.initCause(failure.getCause() != null ? failure.getCause() : failure);
            return error;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
