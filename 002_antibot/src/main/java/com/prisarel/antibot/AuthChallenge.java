/*
 * Holds one challenge's seed, salt, offset, count and listener together with a mutable ready flag,
 * and can make a shallow copy of itself. Its static side fills a pool of Base64 ciphertexts in
 * initStrings during class initialization and decrypts entries on demand with a DESKeySpec key,
 * caching each plaintext in decoded. Decryption is reached through a MutableCallSite: invokeLinked
 * gets a handle to bootstrap from linkHandle and runs it through CallSiteLinkage.site. It then
 * keeps the resulting call site, or the linkage error, in CallSiteLinkage.cells so later calls
 * reuse it.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements Cloneable so that Object.clone in copy succeeds; the copy is shallow, so both objects
 * share the same ChallengeInfo listener.
 */
public class AuthChallenge implements Cloneable {
    private static int poolSize;
    /**
     * Set to Long.reverse(0x2000000000000000L), which moves bit 61 to bit 2 and gives 4.
     */
    private static long mask;
    private static int cacheSize;
    private static long key;
    final long salt;
    private final long seed;
    private final int count;
    private static String[] encodedStrings;
    private final ChallengeInfo listener;
    private static int sentinel;
    /**
     * Plaintext cache indexed like encodedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decoded;
    private static long cipherKey;
    /**
     * The only mutable instance field; copy carries its current value over, after which the two
     * objects change it independently.
     */
    private boolean ready;
    private final long offset;

    public long getSalt() {
        return this.salt;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String decrypt(int sentinel, long base) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The XOR with 4 cancels the mask that copy mixes into its argument (key ^ mask), leaving
        // key ^ 0xF082ECF04F7FD9F9L as the key material.
        long l = base ^ 4L ^ 0xF082ECF04F7FD9F9L;
        // Only the first call for an index builds a cipher; later calls return the cached
        // plaintext directly.
        if (decoded[sentinel] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoderH.decode("", (byte)98, 65));
            }
            // The 8 key bytes are taken big-endian from the derived long.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            int n = 1;
            // Byte n is taken by shifting left 8n bits to drop the higher bytes, then >>>56 to
            // keep the next one; for n = 1 this yields bits 55 to 48.
            while (n < 8) {
                byArray[n] = (byte)((int)(l << n * 8 >>> 56));
                ++n;
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The pool entry is Base64 text: it is decoded to bytes, decrypted, and read as UTF-8
            // before being cached.
            AuthChallenge.decoded[sentinel] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[sentinel])), StandardCharsets.UTF_8);
        }
        return AuthChallenge.decoded[sentinel];
    }

    private static void initStrings() {
        try {
            cipherKey = 3654766757804163496L;
            // Derives key material the same way decrypt does, but from cipherKey instead of a
            // caller-supplied base.
            long l = cipherKey ^ 0xF082ECF04F7FD9F9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            int n = 1;
            while (n < 8) {
                byArray[n] = (byte)((int)(l << n * 8 >>> 56));
                ++n;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int n2 = 1;
            // n2 is 1, so only i = 0 runs and fills encodedStrings[0], the single slot that
            // poolSize allows.
            for (int i = 0; i < n2; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = ErrorStringDecoder.decode("", (byte)89, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = DescriptorDecoder.decode("", (byte)89, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderA3.decode("", (byte)89, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderB2.decode("", (byte)89, 70);
                        break;
                    }
                }
            }
            return;
        }
        catch (Throwable throwable) {
            // rethrow lets the checked crypto exceptions escape undeclared; because this runs from
            // the static block, a failure here leaves the class uninitialized.
            throw AuthChallenge.rethrow(throwable);
        }
    }

    public long getSeed() {
        return this.seed;
    }

    public long getOffset() {
        return this.offset;
    }

    /**
     * Argument order is seed, salt, offset, count, listener; all five are final, and ready starts
     * false.
     */
    public AuthChallenge(long l, long l2, long l3, int n, ChallengeInfo challengeInfo) {
        this.seed = l;
        this.salt = l2;
        this.offset = l3;
        this.count = n;
        this.listener = challengeInfo;
    }

    public int getCount() {
        return this.count;
    }

    public ChallengeInfo getListener() {
        return this.listener;
    }

    public boolean isReady() {
        return this.ready;
    }

    // Bootstrap that links call sites to the static string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Looks up a static method of this class by descriptor and adapts it with asType to
            // the requested type before wrapping it in a MutableCallSite. CallSiteLinkage.site
            // later checks that the target's type equals that requested type.
            return new MutableCallSite(lookup.findStatic(AuthChallenge.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB2.decodeDescriptor("", (byte)56, 67), AuthChallenge.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // Lookup or adaptation failures are rethrown with the requested name and type in the
            // message, keeping the original as the cause.
            throw new RuntimeException(CipherStringDecoder.decode("", (byte)56, 70) + string + StringDecoderG.decode("", (byte)56, 68) + methodType.toString(), exception);
        }
    }

    @Override
    public Object clone() {
        return this.copy();
    }

    public AuthChallenge copy() {
        try {
            // Object.clone copies every field value, so the copy shares listener and starts with
            // the same ready flag.
            return (AuthChallenge)super.clone();
        }
        catch (CloneNotSupportedException cloneNotSupportedException) {
            // The message text comes from the linked decryption of index sentinel (0) with key ^
            // mask.
            throw new RuntimeException(AuthChallenge.invokeLinked(sentinel, key ^ mask), cloneNotSupportedException);
        }
    }

    static {
        mask = Long.reverse(0x2000000000000000L);
        // This is a rotation: int shifts use only the low five bits, so it is >>>8 | <<24, giving
        // 1 | 0 = 1 because 2^8 << 24 overflows to 0.
        poolSize = 0x100 >>> 136 | 0x100 << -136;
        // Likewise 146 & 31 = 18 and -146 & 31 = 14, so 2^18 >>> 18 | 2^18 << 14 = 1 | 0 = 1.
        cacheSize = 0x40000 >>> 146 | 0x40000 << ~146 + 1;
        // Both arrays must exist before initStrings writes encodedStrings[0] and before decrypt
        // reads decoded.
        decoded = new String[cacheSize];
        encodedStrings = new String[poolSize];
        AuthChallenge.initStrings();
        // sentinel and key are set only after initStrings, which does not read them;
        // Integer.reverse(0) is 0.
        sentinel = Integer.reverse(0);
        key = Long.reverse(1550166229579865420L);
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged; the RuntimeException
        // return type lets callers write throw rethrow(t).
        throw (T)t;
    }

    private static String invokeLinked(int sentinel, long base) {
        // Cell 0 caches the call site, so after the first call every later one skips linking.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(AuthChallenge.linkHandle(), MethodHandles.lookup(), "", AuthChallenge.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                // A LinkageError is cached too, so each later call rethrows the same error from
                // get instead of retrying.
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, the decryptType that site
            // has already checked against the target.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(sentinel, base);
        }
        catch (Throwable throwable) {
            // Failures from the target are propagated unchanged.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle linkHandle() {
        // Cell 1 caches the handle to bootstrap, looked up with the signature from bootstrapType.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AuthChallenge.class, "", AuthChallenge.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // failure turns the reflective exception into a matching LinkageError so it can be
                // cached like one.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    // Caches a linked value or the linkage error raised while resolving it.
    private static final class CallSiteLinkage {
        final LinkageError error;
        final Object value;
        static final AtomicReferenceArray<CallSiteLinkage> cells;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet from null means the first stored result wins when threads race;
            // returning cells.get(n) gives every caller that winner rather than its own object.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A cached error is rethrown on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object obj = methodHandle.invokeWithArguments(objectArray);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // MethodType, passed as the third argument.
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)obj).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            }
            catch (Error object) {
                // Errors pass through unchanged; anything else, including the ClassCastException
                // and WrongMethodTypeException above, is wrapped in BootstrapMethodError.
                throw object;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Accepts only handles that take at least two parameters with a Lookup first.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class given as argument 2 casts the handle's result to that type
                // before returning it.
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error object) {
                throw object;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned directly. Otherwise the exception kind picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same erased-cast throw as rethrow, used by invokeLinked to pass failures through.
            throw (T)throwable;
        }

        static {
            // Two cells: index 0 for the decryption call site, index 1 for the bootstrap handle.
            cells = new AtomicReferenceArray(2);
        }
    }
}
