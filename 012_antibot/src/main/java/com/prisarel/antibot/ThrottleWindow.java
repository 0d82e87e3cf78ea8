/*
 * Stores fixed throttle values plus a mutable enabled flag, and copies itself with a shallow
 * clone. The rest of the class turns encrypted string entries into text at run time. invokeDecoder
 * links a call site once, through decoderHandle and the bootstrap c, whose target is a. a decrypts
 * one Base64 entry from encodedStrings with a DES key built from a long, then caches the text in
 * decodedStrings. The static initializer fills encodedStrings before any decode, and the
 * CallSiteLinkage cells, shared by all threads, keep the handle and the site once linked.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ThrottleWindow implements Cloneable {

    /**
     * Package-private, unlike the other fields, so same-package code can read it directly as well
     * as through the Lombok getter.
     */
    final long sequence;
    private final long timestamp;
    private final long counter;
    private final int arity;
    private final ConnectionState context;

    @Setter
    private boolean enabled;

    /**
     * timestamp comes before sequence here, the reverse of the field order, so callers must pass
     * them in this order.
     */
    public ThrottleWindow(long timestamp, long sequence, long counter, int arity, ConnectionState context) {
        this.timestamp = timestamp;
        this.sequence = sequence;
        this.counter = counter;
        this.arity = arity;
        this.context = context;
    }

    @Override
    public Object clone() {
        return cloneSelf();
    }

    /**
     * super.clone makes a field-by-field copy, so the copy shares the same ConnectionState object
     * instead of getting a new one.
     */
    public ThrottleWindow cloneSelf() {
        try {
            return (ThrottleWindow) super.clone();
        } catch (CloneNotSupportedException e) {
            // The entry index is maskA & maskB; maskA is 0 and maskB is -1, so entry 0 is decoded
            // with key.
            throw new RuntimeException(invokeDecoder(maskA & maskB, key), e);
        }
    }

    // Bootstrap method for the string decoder call site; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static method named a and adapts it with asType to the requested type,
            // which is (int, long) String from decodeType; name is used only in the failure
            // message below.
            MethodHandle methodHandle = lookup.findStatic(
                    ThrottleWindow.class,
                    new String(new byte[] {'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            MessageCipher.decode("\u0553\u0575\u0577\u0557\u057b\u059a\u0592\u05a8\u0594\u0563\u05a1\u0597\u05a5\u059f\u0568\u058d\u05af\u05ae\u05a6\u05ac\u05a6\u057b", (byte)111, 69), ThrottleWindow.class.getClassLoader()
                    )
            ).asType(type);

            // invokeDecoder only reads this site's current target and never replaces it.
            return new MutableCallSite(methodHandle);
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("\u0565\u0572\u0571\u0534\u0574\u0570\u056b\u0574\u057f\u056e\u053b\u056e\u057c\u0583\u0579\u0573\u0581\u0587\u0543\u08d3\u08b6\u08db\u08bb\u08dd\u08cd\u08cc\u08e4\u08d4\u08df\u08e7\u08b3\u08c1\u08e6\u08e1\u055e", (byte)111, 68) + name + DescriptorDecoder.decode("\u053c", (byte)111, 68) + type.toString(), e);
        }
    }

    // Decrypts and caches the encoded string at the given index; looked up by name.
    private static String a(int indexI, long indexJ) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from this mixed value, not from indexJ as passed in.
        indexJ = indexJ ^ 77 ^ 0x4145c023d16a47dfL;
        // Each entry is decrypted only once; later calls with the same indexI return the cached
        // text, whatever indexJ they pass.
        if (decodedStrings[indexI] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {(byte)(13 + 55), (byte)(4 + 65), (byte)(17 + 66), (byte)(39 + 8), 67, (byte)(34 + 32), (byte)(20 + 47), (byte)(14 + 33), (byte)(11 + 69), (byte)(38 + 37), (byte)(53 + 14), (byte)(52 + 31), (byte)(36 + 17), (byte)(16 + 64), (byte)(89 + 8), (byte)(83 + 17), (byte)(47 + 53), (byte)(56 + 49), 110, (byte)(44 + 59)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {(byte)(36 + 32), (byte)(39 + 30), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder1.decode("\u0102\u010f\u010e\u00d1\u0111\u010d\u0108\u0111\u011c\u010b\u00d8\u010b\u0119\u0120\u0116\u0110\u011e\u0124\u00e0\u0470\u0453\u0478\u0458\u047a\u046a\u0469\u0481\u0471\u047c\u0484\u0450\u045e\u0483\u047e", (byte)16, 65));
            }

            // The eight key bytes are indexJ in big-endian order: byte 0 is bits 63-56, and pass i
            // shifts left by (i+1)*8 and then right by 56, so pass 0 takes bits 55-48 and pass 6
            // takes bits 7-0.
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte)(indexJ >>> 56);
            for(int i = 0 ; i < 7 ; i++) {
                desKeyBytes[i + 1] = (byte) (indexJ << ((i + 1) * 8) >>> 56);
            }

            SecretKey secretKey = skf.generateSecret(new DESKeySpec(desKeyBytes));
            // An all-zero 8-byte IV, the same as the one in initStrings.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // A wrong key or a damaged entry surfaces as BadPaddingException or
            // IllegalBlockSizeException, which the throws clause passes up to the caller.
            decodedStrings[indexI] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[indexI])), StandardCharsets.UTF_8);
        }
        return decodedStrings[indexI];
    }

    /**
     * Records the outcome of each one-time linkage step, as either a value or the LinkageError
     * that stopped it: cell 1 holds the bootstrap handle from decoderHandle and cell 0 the call
     * site from invokeDecoder.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result into an empty cell; a thread that loses the
            // race gets the stored result back, so all threads share one handle or one error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown again on every call, so a failed link fails the same
                // way each time instead of retrying.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are (lookup, name, type), so arguments[2] is the requested MethodType,
                // and the new site's target must match it exactly.
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectionError) {
            if (reflectionError.getCause() instanceof LinkageError) {
                return (LinkageError) reflectionError.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(reflectionError.getMessage());
            if (reflectionError instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectionError.getMessage());
            }
            if (reflectionError instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectionError.getMessage());
            }
            if (reflectionError instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectionError.getMessage());
            }
            // The cause is set to the exception's own cause when it has one, and to the exception
            // itself otherwise.
            error.initCause(reflectionError.getCause() == null ? reflectionError : reflectionError.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle decoderHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // bootstrapType is (Lookup, String, MethodType) Object, the exact signature of c,
                // so findStatic can resolve only that method.
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ThrottleWindow.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType methodType = MethodType.methodType(Object.class, parameters);
        return methodType;
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        MethodType methodType = MethodType.methodType(String.class, parameters);
        return methodType;
    }

    private static String invokeDecoder(int indexI, long indexJ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The site is built once and stored in cell 0; the name goes to c, and decodeType
                // fixes the target as (int, long) String.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(decoderHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call types to be exactly (int, long) String; the String cast
            // and the int and long arguments supply them, and site has already checked the target
            // type.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(indexI, indexJ);
        } catch (Throwable throwable) {
            // Anything a throws, including its checked crypto exceptions, reaches the caller
            // without being wrapped.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static int decodedCount;
    private static int encodedCount;

    static {
        // Integer.MIN_VALUE has only bit 31 set, and reversing moves that bit to bit 0, which
        // gives 1; both arrays therefore hold a single entry.
        decodedCount = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        // Static initializers run in source order, so this block runs before key is assigned; the
        // array fields have no initializers of their own, so these arrays are kept.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * This runs after the static block, but cloneSelf reads key only from an instance, and by then
     * class initialization has finished.
     */
    private static long key = Long.reverse(-2393788886082493391L);
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private static long keySeed;
    private static void initStrings() {
        try {
            keySeed = -8347875427583139018L;
            long indexJ = keySeed ^ 0x4145c023d16a47dfL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte)(48 + 20), 69, (byte)(29 + 54), (byte)(7 + 40), (byte)(21 + 46), (byte)(51 + 15), (byte)(19 + 48), (byte)(40 + 7), (byte)(18 + 62), (byte)(41 + 34), (byte)(12 + 55), (byte)(27 + 56), (byte)(10 + 43), (byte)(75 + 5), (byte)(59 + 38), (byte)(69 + 31), (byte)(13 + 87), 105, (byte)(20 + 90), (byte)(22 + 81)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {68, (byte)(13 + 56), (byte)(41 + 42)}, StandardCharsets.UTF_8));
            byte[] desKeyBytes = new byte[8];
            // Builds the same big-endian key layout as a does, here from this method's own seed.
            desKeyBytes[0] = (byte)(indexJ >>> 56);
            for(int i = 0 ; i < 7 ; i++) {
                desKeyBytes[i + 1] = (byte) (indexJ << ((i + 1) * 8) >>> 56);
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(desKeyBytes));

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // count is 1, so the loop makes one pass and only case 0 stores a value into
            // encodedStrings[0].
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = MessageDecoder.decodeEntry("\u05a0\u059d\u05a1\u056c\u055f\u0581\u057d\u0599\u0579\u0562\u05aa\u0577\u0562\u058d\u057f\u05ad\u056b\u056a\u0592\u0564\u059e\u05a8\u058e\u057e\u0574\u0572\u05ac\u0592\u05b9\u058a\u0590\u05a6", (byte)106, 70);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorMessageDecoder1.decode("\u01cd\u01ca\u01ce\u0199\u018c\u01ae\u01aa\u01c6\u01a6\u018f\u01d7\u01a4\u018f\u01ba\u01ac\u01da\u0198\u0197\u01bf\u0191\u01cb\u01d7\u01cc\u01c2\u01d1\u01e3\u019f\u01db\u01d8\u01a7\u01ca\u01e4", (byte)106, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringCipherC2.decode("\u0195\u0195\u01a6\u01bd\u01bd\u01c4\u01d0\u01cf\u01d1\u0194\u01b2\u01b2\u01b3\u01cc\u01cf\u01d5\u0194\u01a7\u01dc\u01bd\u01d4\u019f\u0198\u01bf\u019b\u01bb\u01a4\u01e8\u01b0\u01a1\u01dd\u01a4", (byte)106, 66);
                        break;
                    case 4:
                        encodedStrings[0] = ErrorMessageDecoder2.decode("\u01b4\u019d\u01ce\u01c5\u01ba\u0190\u019d\u019c\u01ae\u01be\u01d4\u01d7\u01cf\u01d4\u01cc\u018d\u01c5\u0198\u0197\u01a8\u01ac\u01cf\u01a6\u01a7", (byte)106, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure leaves without wrapping through sneakyThrow; the JVM then turns any
            // non-Error into an ExceptionInInitializerError, so the class fails to load.
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }
    /**
     * Every shift of 0 gives 0, so maskA is 0 whatever the shift counts are.
     */
    private static int maskA = 0 >>> 184 | 0 << -184;
    /**
     * Only the low five bits of an int shift count are used. -1 >>> 105 shifts by 9, giving
     * 0x007FFFFF. ~105 + 1 is -105, which shifts left by 23, giving 0xFF800000. OR-ing the two
     * gives -1, with all bits set.
     */
    private static int maskB = -1 >>> 105 | -1 << ~105 + 1;
}
