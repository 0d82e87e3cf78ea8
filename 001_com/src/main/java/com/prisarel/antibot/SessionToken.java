/*
 * Holds a session record whose ids, expiry, version and owning mode are fixed, plus a mutable
 * enabled flag, and makes shallow copies of it. Its static part keeps one Base64 string that is
 * decrypted on first request and then cached. The static block fills the encoded array. callSite
 * builds a CallSite by hand from handle and bootstrap, pointing at the decrypting method a.
 * CallSiteLinkage stores each linked object, or its linkage error, in an atomic array, so later
 * calls reuse the object or rethrow the error. copy uses the resulting string as its failure
 * message.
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

public class SessionToken implements Cloneable {

    private final long baseId, expiry;
    final long sessionId;
    private final int version;
    /**
     * This is the only mutable field and it starts false; a copy gets its own flag, so toggling
     * the copy leaves the original unchanged.
     */
    private boolean enabled;
    private final ConnectionMode owner;

    public ConnectionMode getOwner() {
        return owner;
    }

    // Links the string call site to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class by a one-character name and a descriptor from
        // DescriptorDecoder, adapts it to the requested type and wraps it in a MutableCallSite;
        // any failure becomes a RuntimeException that names the call site and type.
        try {
            return new MutableCallSite(lookup.findStatic(SessionToken.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 0x49, 0x43),
                            SessionToken.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(LinkMessageDecoder.decode("", (byte) 0x49, 0x43) + name
                    + LinkDetailDecoder.decode("", (byte) 0x49, 0x44) + type.toString(), ex);
        }
    }

    @Override
    public Object clone() {
        // Delegates to copy, which is shallow, so both objects share the same owner instance.
        return copy();
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getExpiry() {
        return expiry;
    }

    public SessionToken(long baseId, long sessionId, long expiry, int version, ConnectionMode owner) {
        this.baseId = baseId;
        this.sessionId = sessionId;
        this.expiry = expiry;
        this.version = version;
        this.owner = owner;
    }

    public long getBaseId() {
        return baseId;
    }

    public SessionToken copy() {
        try {
            return (SessionToken) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws CloneNotSupportedException only for classes that are not
            // Cloneable, so this message, resolved as string 0 through the call site, is built
            // only on that path.
            throw new RuntimeException(callSite(index, seed ^ mask), e);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getVersion() {
        return version;
    }


    private static long secretKey;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Evaluates to 1: ~29 + 1 is -29, which Java masks to a shift of 3, so 0x20000000 << 3
     * overflows to 0, while 0x20000000 >>> 29 is 1.
     */
    private static int stringCount = (0x20000000 >>> 29 | 0x20000000 << ~29 + 1) & ~0;
    /**
     * Also 1, because shifts by 128 and by -128 both mask to 0.
     */
    private static int decodedCount = 0x1 >>> 128 | 0x1 << ~128 + 1;
    private static long mask = Long.reverse(-3602879701896396800L);
    private static long seed = Long.reverse(3081506722996215432L);
    /**
     * Integer.reverse(0) is 0, so copy asks for the only slot.
     */
    private static int index = Integer.reverse(0x0);

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long tokenKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = tokenKey ^ 0x73L ^ 0x182fbd2078cc8af0L;
        // index must be below decodedCount, which is 1; the null check means cipher setup and
        // decryption run only on a slot's first request.
        if (decodedStrings[index] == null) {
            Cipher encryptCipher;
            SecretKeyFactory encryptFactory;
            try {
                encryptCipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                encryptFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageDecoder2.decode("", (byte) 0x58, 0x44));
            }
            // Unpacks k big-endian: byte j is k shifted left by 8*j and then right by 56, so
            // 0x0102030405060708 gives the bytes 01 through 08; DESKeySpec reads these eight
            // bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (k << j * 8 >>> 56);
            }
            SecretKey key = encryptFactory.generateSecret(new DESKeySpec(keyBytes));
    
            encryptCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
    
            // The stored text is Base64, so it is decoded before decryption, and the plaintext is
            // read as UTF-8; a wrong key typically makes doFinal throw BadPaddingException.
            decodedStrings[index] = new String(encryptCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static MethodHandle handle() {
        // Cell 1 holds the bootstrap handle or the error from finding it, so a failed lookup is
        // not retried and every later call rethrows the same error.
        CallSiteLinkage sLinkage = CallSiteLinkage.cells.get(1);
        if (sLinkage == null) {
            try {
                sLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SessionToken.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                sLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError le) {
                sLinkage = CallSiteLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) sLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    /**
     * The linked target must take (int, long) and return String, the same shape as a.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                int.class, long.class
        });
    }

    /**
     * Runs once from the static block; rethrow lets even a checked exception leave unwrapped, so
     * the JVM reports it as a failure of class initialization.
     */
    private static void initStrings() {
        try {
            secretKey = 1259693693928850260L;
            long k = secretKey ^ 0x182fbd2078cc8af0L;
            Cipher encryptCipher = Cipher.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            SecretKeyFactory encryptFactory = SecretKeyFactory.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (k << j * 8 >>> 56);
            }
            SecretKey key = encryptFactory.generateSecret(new DESKeySpec(keyBytes));
    
            encryptCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            for (int i = 0, len = 1; i < len; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderC.decode("", (byte) 0x76, 0x43);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder14.decode("", (byte) 0x76, 0x41);
                        break;
                    case 2:
                        encodedStrings[0] = ChatStringDecoder.decode("", (byte) 0x76, 0x42);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC2.decode("", (byte) 0x76, 0x45);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static String callSite(int index, long tokenKey) {
        // Cell 0 holds the linked CallSite, kept only after site has confirmed that its target
        // type equals callSiteType.
        CallSiteLinkage cLinkage = CallSiteLinkage.cells.get(0);
        if (cLinkage == null) {
            try {
                cLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", callSiteType()), null);

            } catch (LinkageError le) {
                cLinkage = CallSiteLinkage.keep(0, null, le);
            }
        }

        try {
            // invokeExact needs exactly the (int, long)String shape, hence the String cast and
            // primitive arguments; pass rethrows any Throwable without wrapping it.
            return (String) ((CallSite) cLinkage.get()).getTarget().invokeExact(index, tokenKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Erasure makes the cast to T do nothing at run time, so t is thrown as it is, while the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        // The field initializers above run first in textual order, so both arrays have length 1
        // before initStrings writes slot 0.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[stringCount];
        initStrings();
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            // compareAndSet keeps the first stored value; a thread that loses the race gets the
            // winner's value back, so all callers see one linkage per slot.
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap must take a Lookup first and at least one more argument; passing the
                // result through identity on args[2] checks it against that class.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // args[2] is the expected MethodType, so a site built for another signature is
                // rejected here rather than later at invokeExact.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is; otherwise the exception
            // type selects IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any
            // other type gives IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException)
                failure = new IllegalAccessError(e.getMessage());

            if (e instanceof NoSuchMethodException)
                failure = new NoSuchMethodError(e.getMessage());

            if (e instanceof NoSuchFieldException)
                failure = new NoSuchFieldError(e.getMessage());

            // The error keeps the original cause if there is one, otherwise the reflective
            // exception itself.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
