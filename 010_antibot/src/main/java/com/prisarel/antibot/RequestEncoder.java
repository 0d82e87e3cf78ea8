/*
 * Builds URL-encoded form bodies from flat name/value argument lists and gzip-compresses request
 * bodies, fetching every piece of fixed text it needs at run time: the pair separator, the charset
 * names, the header name and value, and error messages. Each textN helper links a MutableCallSite
 * once through bootstrap, whose target is a(int, long), and then invokes it with a selector index
 * and a seed. a decrypts the Base64 entry of ENCRYPTED_CACHE at that index with a key derived from
 * the seed and memoizes the result in DECRYPTED_CACHE. The static initializer must finish sizing
 * and filling both arrays before formEncode or gzip can produce any text.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All members are static, so the two string caches and the linkage cells are shared by every
 * caller in the class loader.
 */
public class RequestEncoder {
    private static final int SEPARATOR_INDEX;
    private static final long SEPARATOR_KEY;
    private static final int NULL_VALUE_INDEX;
    private static final int CHARSET_INDEX;
    private static final int DECRYPTED_COUNT;
    private static final int GZIP_ERROR_INDEX;
    private static final int ODD_ARGS_INDEX;
    private static final long ODD_ARGS_KEY;
    private static final long NULL_VALUE_KEY;
    private static final long GZIP_ERROR_KEY;
    private static final long VALUE_CHARSET_MASK;
    private static final long VALUE_CHARSET_KEY;
    private static final long CHARSET_KEY;
    private static final int HEADER_NAME_INDEX;
    /**
     * Arguments arrive as name, value, name, value, so the argument array length must be a
     * multiple of this size.
     */
    private static final int ARG_SIZE = 2;
    private static final int ASSIGN_INDEX;
    /**
     * Holds Base64 ciphertexts filled by initStrings; a reads entry index, so the array must be
     * long enough for every index the static block selects.
     */
    private static final String[] ENCRYPTED_CACHE;
    /**
     * Entries stay null until a first decrypts the matching ciphertext, after which they are
     * reused.
     */
    private static final String[] DECRYPTED_CACHE;
    private static final long SEPARATOR_MASK;
    private static final long HEADER_NAME_KEY;
    private static final int NULL_NAME_INDEX;
    private static final int ENCRYPTED_COUNT;
    /**
     * Not final because initStrings assigns it, not the static block.
     */
    private static long CIPHER_KEY;
    private static final long NULL_NAME_KEY;
    private static final int GZIP_ERROR_INDEX_MASK;
    private static final long ODD_ARGS_MASK;
    private static final int VALUE_CHARSET_INDEX;
    private static final int ARG_START = 0;
    private static final int HEADER_VALUE_INDEX_MASK;
    private static final long CHARSET_MASK;
    private static final int HEADER_VALUE_INDEX;
    private static final long HEADER_NAME_MASK;
    private static final long HEADER_VALUE_KEY;
    private static final long NULL_NAME_MASK;
    private static final long ASSIGN_KEY;
    // Selectors and keys passed to the encrypted string lookups
    static {
        // Each text is fetched by an INDEX field, and its seed is the KEY field, XORed with the
        // MASK field where one exists; entries built from the same KEY and MASK literals get the
        // same seed and therefore the same derived cipher key.
        ODD_ARGS_INDEX = 0 >>> 52 | 0 << ~52 + 1;
        ODD_ARGS_KEY = Long.reverse(2386257293718833020L);
        ODD_ARGS_MASK = Long.reverse(7782220156096217088L);
        SEPARATOR_INDEX = 2 >>> 1 | 2 << ~1 + 1;
        SEPARATOR_KEY = Long.reverse(2386257293718833020L);
        SEPARATOR_MASK = Long.reverse(7782220156096217088L);
        NULL_NAME_INDEX = Integer.reverse(1073741824);
        NULL_NAME_KEY = Long.reverse(2386257293718833020L);
        NULL_NAME_MASK = Long.reverse(7782220156096217088L);
        CHARSET_INDEX = Integer.reverse(-1073741824);
        CHARSET_KEY = Long.reverse(2386257293718833020L);
        CHARSET_MASK = Long.reverse(7782220156096217088L);
        ASSIGN_INDEX = Integer.reverse(536870912);
        ASSIGN_KEY = Long.reverse(5556791431387662204L);
        NULL_VALUE_INDEX = Integer.reverse(-1610612736);
        NULL_VALUE_KEY = Long.reverse(5556791431387662204L);
        VALUE_CHARSET_INDEX = 50331648 >>> 87 | 50331648 << -87;
        VALUE_CHARSET_KEY = Long.reverse(2386257293718833020L);
        VALUE_CHARSET_MASK = Long.reverse(7782220156096217088L);
        HEADER_NAME_INDEX = Integer.reverse(-536870912);
        HEADER_NAME_KEY = Long.reverse(2386257293718833020L);
        HEADER_NAME_MASK = Long.reverse(7782220156096217088L);
        HEADER_VALUE_INDEX = 134217728 >>> 24 | 134217728 << -24;
        HEADER_VALUE_INDEX_MASK = -1 >>> 8 | -1 << ~8 + 1;
        HEADER_VALUE_KEY = Long.reverse(5556791431387662204L);
        GZIP_ERROR_INDEX = Integer.reverse(-1879048192);
        GZIP_ERROR_INDEX_MASK = -1 >>> 252 | -1 << -252;
        GZIP_ERROR_KEY = Long.reverse(5556791431387662204L);
        DECRYPTED_COUNT = (1342177280 >>> 91 | 1342177280 << ~91 + 1) & ~0;
        ENCRYPTED_COUNT = Integer.reverse(1342177280);
        // Both arrays must exist before initStrings writes into ENCRYPTED_CACHE, so the call has
        // to stay last in this block.
        DECRYPTED_CACHE = new String[DECRYPTED_COUNT];
        ENCRYPTED_CACHE = new String[ENCRYPTED_COUNT];
        initStrings();
    }
    /**
     * Any exception here is thrown unchanged through rethrow; because this runs from the static
     * initializer, that makes class initialization fail, and later use of the class fails with it.
     */
    private static void initStrings() {
        try {
            CIPHER_KEY = 4531698169830815876L;
            long cipherKey = CIPHER_KEY ^ 0x3f22a63118daab16L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the derived long into eight key bytes, most significant first, the same way a
            // does.
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) ((cipherKey << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, the case 0 branch is the one that fills slots 0 through 9.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        ENCRYPTED_CACHE[0] = CoreStrings.unmask("", (byte) 109, 67);
                        ENCRYPTED_CACHE[1] = CommonStrings.unmask("", (byte) 109, 67);
                        ENCRYPTED_CACHE[2] = SharedStrings.decode("", (byte) 109, 65);
                        ENCRYPTED_CACHE[3] = BaseStrings.decode("", (byte) 109, 65);
                        ENCRYPTED_CACHE[4] = MainStrings.deobfuscate("", (byte) 109, 69);
                        ENCRYPTED_CACHE[5] = ExtraStrings.decode("", (byte) 109, 65);
                        ENCRYPTED_CACHE[6] = MiscStrings.decode("", (byte) 109, 65);
                        ENCRYPTED_CACHE[7] = GeneralStrings.deobfuscate("", (byte) 109, 69);
                        ENCRYPTED_CACHE[8] = EntityEffectNames.reveal("", (byte) 109, 70);
                        ENCRYPTED_CACHE[9] = PrimaryStrings.deobfuscate("", (byte) 109, 69);
                        break;
                    case 1:
                        ENCRYPTED_CACHE[0] = EntityEffectNames.deobfuscate("", (byte) 109, 69);
                        ENCRYPTED_CACHE[1] = PrimaryStrings.unscramble("", (byte) 109, 68);
                        ENCRYPTED_CACHE[2] = SecondaryStrings.decode("", (byte) 109, 65);
                        ENCRYPTED_CACHE[3] = EntityEffectNames.deobfuscate("", (byte) 109, 69);
                        ENCRYPTED_CACHE[4] = SupportStrings.unmask("", (byte) 109, 67);
                        ENCRYPTED_CACHE[5] = UtilityStrings.deobfuscate("", (byte) 109, 69);
                        ENCRYPTED_CACHE[6] = UtilityStrings.unscramble("", (byte) 109, 68);
                        ENCRYPTED_CACHE[7] = SystemStrings.deobfuscate("", (byte) 109, 69);
                        ENCRYPTED_CACHE[8] = SharedStrings.decrypt("", (byte) 109, 66);
                        ENCRYPTED_CACHE[9] = SecondaryStrings.deobfuscate("", (byte) 109, 69);
                        break;
                    case 2:
                        ENCRYPTED_CACHE[0] = RuntimeStrings.reveal("", (byte) 109, 70);
                        break;
                    case 4:
                        ENCRYPTED_CACHE[0] = FallbackStrings.decrypt("", (byte) 109, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns; writing throw in front lets the compiler treat this as the
            // end of the method.
            throw rethrow(thrown);
        }
    }
    // Links a string call site to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            // The handle is adapted with asType to the requested call type and wrapped in a
            // MutableCallSite; CallSiteLinkage.site later checks that the adapted type equals the
            // requested one.
            return new MutableCallSite(lookup.findStatic(RequestEncoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decrypt("", (byte) 62, 66), RequestEncoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original cause attached.
            throw new RuntimeException(ActionStrings.deobfuscate("", (byte) 62, 69) + methodName + EntityEffectNames.decrypt("", (byte) 62, 66) + type.toString(), e);
        }
    }
    /**
     * Joins pairs as encoded name, assignment text, encoded value, with the separator text between
     * pairs, and returns the result as UTF-8 bytes; an empty argument array yields an empty byte
     * array.
     */
    public static byte[] formEncode(Object... args) {
        // Checked before any work, so for example three arguments throw at once instead of leaving
        // the last name without a value.
        if (args.length % ARG_SIZE != 0) {
            throw new IllegalArgumentException(text0(ODD_ARGS_INDEX, ODD_ARGS_KEY ^ ODD_ARGS_MASK));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = ARG_START; i < args.length; ) {
            // The separator goes before every pair except the first, so two pairs produce exactly
            // one separator and no trailing one.
            if (sb.length() > 0) {
                sb.append(text1(SEPARATOR_INDEX, SEPARATOR_KEY ^ SEPARATOR_MASK));
            }
            Object key = args[i++];
            // A name must be present, but a null value is allowed and is replaced below.
            if (key == null) {
                throw new IllegalArgumentException(text2(NULL_NAME_INDEX, NULL_NAME_KEY ^ NULL_NAME_MASK));
            }
            Object value = args[i];
            try {
                // A null value is replaced by the text from text3 before encoding, and any other
                // value is encoded through its toString; the second argument of each
                // URLEncoder.encode call is the charset name fetched from text6 or text4.
                sb.append(URLEncoder.encode(key.toString(), text6(CHARSET_INDEX, CHARSET_KEY ^ CHARSET_MASK)))
                  .append(text5(ASSIGN_INDEX, ASSIGN_KEY))
                  .append(URLEncoder.encode(value == null ? text3(NULL_VALUE_INDEX, NULL_VALUE_KEY) : value.toString(), text4(VALUE_CHARSET_INDEX, VALUE_CHARSET_KEY ^ VALUE_CHARSET_MASK)));
                // i moves past the value only after the pair is fully appended, so the loop
                // consumes exactly two arguments per pass.
                i++;
            } catch (UnsupportedEncodingException e) {
                // URLEncoder raises this only when the fetched charset name is not supported,
                // which is wrapped as unchecked.
                throw new RuntimeException(e);
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
    /**
     * The header is added to requestData before compression starts, so it is present even when
     * compression then fails.
     */
    public static byte[] gzip(RequestData requestData, byte[] bytes) {
        requestData.putHeader(text7(HEADER_NAME_INDEX, HEADER_NAME_KEY ^ HEADER_NAME_MASK), text8(HEADER_VALUE_INDEX & HEADER_VALUE_INDEX_MASK, HEADER_VALUE_KEY));
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Closing the GZIP stream writes the gzip trailer, so the try-with-resources block
            // must end before toByteArray or the returned data would be incomplete.
            try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                gzipOutputStream.write(bytes);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // An IOException is wrapped unchecked with a fetched message and the original as
            // cause.
            throw new RuntimeException(text9(GZIP_ERROR_INDEX & GZIP_ERROR_INDEX_MASK, GZIP_ERROR_KEY), e);
        }
    }
    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the cipher key from the caller's seed with two XORs, then uses it exactly as
        // initStrings uses its derived key.
        long cipherKey = (seed ^ 54L) ^ 0x3f22a63118daab16L;
        // Decryption happens only on the first call for an index; there is no lock, so concurrent
        // first calls may each decrypt and store the same index.
        if (RequestEncoder.DECRYPTED_CACHE[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to create the cipher or key factory becomes a RuntimeException carrying
                // a fetched message but not the original exception.
                throw new RuntimeException(CipherErrorMessages.reveal("", (byte) 3, 70));
            }
            byte[] keyBytes = new byte[8];
            // Big-endian split: for cipherKey 0x0102030405060708, byte 1 is (key << 8) >>> 56 =
            // 0x02, and the eight bytes come out as 01 through 08.
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) ((cipherKey << i * 8) >>> 56);
            }
            // The IV is eight zero bytes, so any ciphertext must have been produced with the same
            // all-zero IV to decrypt correctly.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and reads the plaintext as UTF-8
            // before caching it.
            RequestEncoder.DECRYPTED_CACHE[index] = new String(cipher.doFinal(Base64.getDecoder().decode(RequestEncoder.ENCRYPTED_CACHE[index])), StandardCharsets.UTF_8);
        }
        return RequestEncoder.DECRYPTED_CACHE[index];
    }
    /**
     * The unchecked cast to T lets any Throwable, checked ones included, escape without a throws
     * clause; it always throws and never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    /**
     * Slot 0 caches the linked call site or the LinkageError from linking; later calls reuse that
     * site, and if linking failed every later call rethrows the same error. The target is invoked
     * with invokeExact, so its type must be exactly (int, long)String.
     */
    private static String text0(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(0); if (linkage == null) { try { linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(0, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    /**
     * Slot 1 caches a handle to a static method of this class that has the bootstrapType
     * signature; a reflective lookup failure is converted to the matching LinkageError by failure
     * and cached like a linking error.
     */
    private static MethodHandle textBootstrap() { CallSiteLinkage linkage = CallSiteLinkage.cells.get(1); if (linkage == null) { try { linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RequestEncoder.class, "", bootstrapType()), null); } catch (ReflectiveOperationException e) { linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(1, null, e); } } return (MethodHandle) linkage.get(); }
    /**
     * Describes the bootstrap shape (Lookup, String, MethodType) returning Object, the same
     * parameter list bootstrap declares.
     */
    private static MethodType bootstrapType() { Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(Object.class, parameters); }
    /**
     * Describes (int, long)String, the type of a and the type every textN call site must have for
     * invokeExact to succeed.
     */
    private static MethodType textType() { Class<?>[] parameters = new Class<?>[] { int.class, long.class }; return MethodType.methodType(String.class, parameters); }
    /**
     * text1 through text9 repeat the text0 pattern, each with its own slot from 2 to 10, so each
     * helper links its own call site the first time it is used.
     */
    private static String text1(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(2); if (linkage == null) { try { linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(2, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    private static String text2(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(3); if (linkage == null) { try { linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(3, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    private static String text3(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(4); if (linkage == null) { try { linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(4, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    private static String text4(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(5); if (linkage == null) { try { linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(5, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    private static String text5(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(6); if (linkage == null) { try { linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(6, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    private static String text6(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(7); if (linkage == null) { try { linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(7, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    private static String text7(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(8); if (linkage == null) { try { linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(8, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    private static String text8(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(9); if (linkage == null) { try { linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(9, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    private static String text9(int index, long seed) { CallSiteLinkage linkage = CallSiteLinkage.cells.get(10); if (linkage == null) { try { linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(textBootstrap(), MethodHandles.lookup(), "", textType()), null); } catch (LinkageError e) { linkage = CallSiteLinkage.keep(10, null, e); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed); } catch (Throwable t) { throw CallSiteLinkage.pass(t); } }
    /**
     * Holds one lazily linked value per helper slot together with the LinkageError from linking
     * it, if any, so a failure is remembered instead of retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Eleven slots: 0 and 2 through 10 for text0 through text9, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps only the first linkage stored for a slot; a thread that loses the
         * race gets the winner's linkage back, so every caller ends up with the same object.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new CallSiteLinkage(value, error)); return cells.get(index); }
        /**
         * Rethrows the recorded error on every call, so a failed slot stays failed.
         */
        Object get() { if (error != null) { throw error; } return value; }
        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2], the requested type; Errors pass through unchanged and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) { try { Object result = bootstrap.invokeWithArguments(args); if (!(result instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); } return result; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then passes the bootstrap result through an identity handle for the class in
         * args[2], so a result of the wrong type fails there.
         */
        static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Prefers a LinkageError already present as the cause; otherwise maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their matching
         * Error types, uses IncompatibleClassChangeError for anything else, and keeps the
         * underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) { if (cause.getCause() instanceof LinkageError) { return (LinkageError) cause.getCause(); } LinkageError replacement = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) { replacement = new IllegalAccessError(cause.getMessage()); } if (cause instanceof NoSuchMethodException) { replacement = new NoSuchMethodError(cause.getMessage()); } if (cause instanceof NoSuchFieldException) { replacement = new NoSuchFieldError(cause.getMessage()); } replacement.initCause(cause.getCause() == null ? cause : cause.getCause()); return replacement; }
        /**
         * Same unchecked rethrow as rethrow, so textN can pass on whatever the call site throws
         * without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
