/*
 * Reads a single setting from a resource that the parent class loader supplies, and returns it as
 * a ChatLevel. The resource name is not stored as plain text. readResource asks site for it. site
 * links a MutableCallSite once, through the bootstrap method c, and calls its target with an index
 * and a key. That target decrypts a Base64 entry of encodedStrings and caches the result in
 * decodedCache. The nested CallSiteCell keeps each linked handle, or the linkage error, in a
 * shared atomic array, so later calls reuse the first outcome.
 */
package com.prisarel.antibot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceLoader {
    private static int cacheSize;
    private static long seedMask;
    private static int encodedCount;
    /**
     * Integer.reverse(0) is 0, so readResource always asks for entry 0, the only slot that the
     * arrays sized below provide.
     */
    private static int resourceIndex = Integer.reverse(0);
    private static long cipherKey;
    private static String[] decodedCache;
    private static String[] encodedStrings;
    private static int streamCloseIndex;
    private static int readerIndex;
    /**
     * readResource XORs this with seedMask to form the key argument, and a XORs it again before
     * building the decryption key.
     */
    private static long resourceKey = Long.reverse(3736995477153015960L);
    private static int streamIndex;
    private static int closeIndex;
    private static int fallbackStreamIndex;

    static {
        seedMask = Long.reverse(-4467570830351532032L);
        readerIndex = 0;
        streamCloseIndex = 0;
        closeIndex = 0;
        streamIndex = 0;
        fallbackStreamIndex = 0;
        // Both arrays have one slot, so any index other than 0 passed to a fails. They must exist
        // before initEncodedStrings runs, because it writes into encodedStrings.
        cacheSize = 1;
        encodedCount = 1;
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the call site bootstrap.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        SecretKeyFactory secretKeyFactory;
        Cipher cipher;
        // The decryption key derives from the caller's argument after this XOR, so a wrong
        // argument gives a wrong key rather than an error here.
        l ^= (long)0x43 ^ 0xEB3607327583D3D1L;
        if (decodedCache[n] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(MessageStringsR.decrypt("\u0160\u016d\u016c\u012f\u016f\u016b\u0166\u016f\u017a\u0169\u0136\u0169\u0177\u017e\u0174\u016e\u017c\u0182\u013e\u04d9\u04ac\u04d5\u04b9\u04a8\u04d9\u04c8\u04e0\u04dd\u04de\u04de\u04d3\u04d4\u04b0\u04e3", (byte) 63, 66));
            }
            byte[] byArray = new byte[8];
            // Spreads the long into eight big-endian bytes for the DESKeySpec. For example, l =
            // 0x0102030405060708 gives the bytes 01 through 08, because each step shifts byte i to
            // the top and then takes the high 8 bits.
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the same key and input
            // always give the same plaintext.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // A bad key or corrupt entry throws BadPaddingException or IllegalBlockSizeException
            // here, and the cache slot stays null, so the next call retries.
            decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedCache[n];
    }

    private static void initEncodedStrings() {
        try {
            cipherKey = 1807719584533199820L;
            long l = cipherKey ^ 0xEB3607327583D3D1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{0x44, 0x45, 0x53}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The loop runs only for index 0, so only case 0 stores a value. Entry 0 then holds
            // the Base64 text that a later decrypts.
            entries: for (int index = 0; index < 1; ++index) {
                switch (index) {
                    case 0: {
                        encodedStrings[0] = CipherStringsFour.decrypt("\u011e\u0103\u0124\u013f\u011e\u010a\u0144\u0129\u0121\u014b\u0147\u0139\u010e\u0146\u0112\u0141\u012c\u0129\u0143\u0117\u0135\u0150\u0127\u0148\u015d\u013d\u0158\u0149\u0132\u013f\u0132\u0162", (byte) 39, 66);
                        continue entries;
                    }
                    case 1: {
                        encodedStrings[0] = MessageStringsH.decrypt("\u011e\u0103\u0124\u013f\u011e\u010a\u0144\u0129\u0121\u014b\u0147\u0139\u010e\u0146\u0112\u0141\u012c\u0129\u0143\u0117\u0135\u0150\u015c\u0132\u011a\u0140\u0134\u013e\u013c\u0140\u0159\u011d", (byte) 39, 65);
                        continue entries;
                    }
                    case 2: {
                        encodedStrings[0] = MessageStringsJ.decrypt("\u0131\u0144\u0149\u0118\u0148\u013c\u0121\u0145\u0141\u010e\u010b\u0115", (byte) 39, 65);
                        continue entries;
                    }
                    case 4: {
                        encodedStrings[0] = CipherStringsFour.decode("\u045f\u049b\u0480\u0493\u047d\u0478\u0494\u048b\u047d\u049d\u04a7\u0472", (byte) 39, 68);
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets a checked exception leave this static initializer path without being
            // wrapped.
            throw rethrow(throwable);
        }
    }

    @Nullable
    public static ChatLevel readResource() {
        try {
            // The lookup uses the parent of this class's loader, so a resource that only this
            // class's own loader can see is not found.
            InputStream inputStream = ResourceLoader.class.getClassLoader().getParent().getResourceAsStream(ResourceLoader.site(resourceIndex, resourceKey ^ seedMask));
            if (inputStream == null) {
                // singletonList(x).get(0) returns x, so with these indices at 0 each such test is
                // a plain null check on the reader or stream.
                if (Collections.singletonList(inputStream).get(streamIndex) != null) {
                    inputStream.close();
                }
                return null;
            }
            ChatLevel level;
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                try {
                    // Only the first line is read. Anything after it is ignored.
                    level = ChatLevel.parse(bufferedReader.readLine());
                } catch (Throwable throwable) {
                    if (Collections.singletonList(bufferedReader).get(closeIndex) != null) {
                        bufferedReader.close();
                    }
                    // The reader is closed before the error goes on. The outer handler then closes
                    // the stream as well.
                    throw throwable;
                }
                if (Collections.singletonList(bufferedReader).get(readerIndex) != null) {
                    bufferedReader.close();
                }
            } catch (Throwable throwable) {
                if (Collections.singletonList(inputStream).get(fallbackStreamIndex) != null) {
                    inputStream.close();
                }
                throw throwable;
            }

            if (Collections.singletonList(inputStream).get(streamCloseIndex) != null) {
                inputStream.close();
            }
            return level;
        } catch (IOException iOException) {
            // I/O failures while closing or reading reach the caller unchecked.
            throw new RuntimeException(iOException);
        }
    }

    private static String site(int n, long l) {
        // Slot 0 of the shared cell array holds the linked call site. The first successful or
        // failed link is reused by every later call.
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                // Links the way an invokedynamic instruction would: the bootstrap handle receives
                // a lookup, a name and the type (int, long) -> String. The result must be a
                // CallSite with exactly that type.
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(ResourceLoader.bootstrapHandle(), MethodHandles.lookup(), "\u3E80", ResourceLoader.decryptType()), null);
            } catch (LinkageError linkageError) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of linking again.
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types here to match decryptType exactly: an int, a long
            // and a String cast on the result. Otherwise it throws WrongMethodTypeException.
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    // Bootstrap that links call sites to the string decryption method; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Finds a static method of this class whose name and descriptor are built at run time.
            // It adapts the handle to the requested type with asType and wraps it in a
            // MutableCallSite. The name argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(ResourceLoader.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings12.decrypt("\u04fd\u051f\u0521\u0501\u0525\u0544\u053c\u0552\u053e\u050d\u054b\u0541\u054f\u0549\u0512\u0537\u0559\u0558\u0550\u0556\u0550\u0525", (byte) 25, 69), ResourceLoader.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(CipherStringsTwo.decrypt("\u0463\u0470\u046f\u0432\u0472\u046e\u0469\u0472\u047d\u046c\u0439\u046c\u047a\u0481\u0477\u0471\u047f\u0485\u0441\u07dc\u07af\u07d8\u07bc\u07ab\u07dc\u07cb\u07e3\u07e0\u07e1\u07e1\u07d6\u07d7\u07b3\u07e6\u045c", (byte) 25, 68) + string + EncodedStrings12.decode("\u043a", (byte) 25, 67) + methodType.toString(), exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // Generic erasure turns this cast into a no-op, so any throwable, checked or not, is
        // thrown unchanged. The RuntimeException return type only lets callers write "throw
        // rethrow(t)".
        throw (T) throwable;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                // Slot 1 caches the handle to c. Its type must match bootstrapType, or findStatic
                // fails.
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ResourceLoader.class, "c", ResourceLoader.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError, so get rethrows
                // them as errors, as JVM linkage would.
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        // Throws the cached error, if there is one, on every call.
        return (MethodHandle)callSiteCell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class<?>[] classArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Holds either a linked value or the error that linking raised, never read as both. The
     * instances are immutable once built.
     */
    private static final class CallSiteCell {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCell> cells;

        static {
            cells = new AtomicReferenceArray<>(2);
        }

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCell keep(int n, Object object, LinkageError linkageError) {
            CallSiteCell callSiteCell = new CallSiteCell(object, linkageError);
            // When two threads race, compareAndSet keeps only the first cell stored. Returning the
            // stored cell, not the new one, makes every caller see the same outcome.
            cells.compareAndSet(n, null, callSiteCell);
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)object;
                // objectArray[2] is the MethodType that the caller requested. A call site whose
                // target type differs is rejected, as the JVM requires for invokedynamic.
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The handle must take a Lookup first and at least two parameters, as a constant
                // bootstrap method does.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // objectArray[2] must be a Class here. The identity handle casts the bootstrap
                // result to that class, and a mismatch throws ClassCastException, which is wrapped
                // below.
                MethodHandle methodHandle2 = MethodHandles.identity((Class<?>)objectArray[2]);
                Object object = methodHandle.invokeWithArguments(objectArray);
                return methodHandle2.invoke(object);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            // The later checks override the earlier ones. An exception that is none of these three
            // types stays an IncompatibleClassChangeError.
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Chains the original cause when there is one, and otherwise the reflective exception
            // itself, so the stack trace still shows what failed.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
