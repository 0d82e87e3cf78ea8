/*
 * Builds URL-encoded key/value query strings as UTF-8 bytes and gzip-compresses byte arrays,
 * getting every text value it needs (separators, charset names, error messages, a context entry)
 * at run time instead of from literals. Each such value comes from a private accessor that takes
 * an int and a long. On first use the accessor links a call site through a bootstrap method in
 * PayloadEncoder, stores the result or the failure in a shared atomic array, and then invokes the
 * call site's target. The static initializer must run before any of this, because it sets the
 * arguments the accessors receive, sizes the two string arrays and fills the string pool.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static state and static methods, so all callers share the same pool and the same
 * linked call sites.
 */
public class QueryBuilder {
    /**
     * The INDEX, KEY and MASK fields supply accessor arguments. An int MASK is ANDed with its
     * INDEX and a long MASK is XORed with its KEY where the accessor is called, so changing one
     * field of a group changes the argument.
     */
    private static int LENGTH_ERROR_INDEX;
    private static int PAIR_SEPARATOR_INDEX;
    private static long LENGTH_ERROR_KEY;
    private static long POOL_SEED;
    private static long KEY_ENCODING_KEY;
    private static int STRING_POOL_SIZE;
    private static long NULL_VALUE_KEY;
    private static long NULL_VALUE_MASK;
    private static long CONTEXT_SECOND_MASK;
    private static long NULL_KEY_ERROR_MASK;
    private static long KEY_ENCODING_MASK;
    private static long KEY_VALUE_SEPARATOR_KEY;
    private static long NULL_KEY_ERROR_KEY;
    /**
     * Has STRING_POOL_SIZE slots and is written by loadStrings during class initialization.
     */
    private static String[] STRING_POOL;
    private static long CONTEXT_FIRST_KEY;
    private static long PAIR_SEPARATOR_KEY;
    private static int CONTEXT_SECOND_INDEX;
    private static int CONTEXT_FIRST_INDEX;
    private static int GZIP_ERROR_INDEX;
    private static int KEY_VALUE_SEPARATOR_INDEX;
    private static long LENGTH_ERROR_MASK;
    private static int NULL_VALUE_INDEX;
    private static int VALUE_ENCODING_INDEX;
    private static long GZIP_ERROR_KEY;
    private static int KEY_ENCODING_INDEX;
    private static int KEY_VALUE_SEPARATOR_MASK;
    /**
     * Allocated in the static initializer with STRING_CACHE_SIZE slots.
     */
    private static String[] STRING_CACHE;
    private static int PAIR_SEPARATOR_MASK;
    private static int START_INDEX;
    private static int PAIR_SIZE;
    private static long VALUE_ENCODING_KEY;
    private static int STRING_CACHE_SIZE;
    private static long CONTEXT_SECOND_KEY;
    private static int NULL_KEY_ERROR_INDEX;

    static {
        // Sets PayloadEncoder's static fields, which buildQuery reads for its argument-count check
        // and its first loop index. QueryBuilder's own initialization therefore sets them before
        // buildQuery can run.
        PayloadEncoder.PAIR_SIZE = Integer.reverse(1073741824);
        // An expression of the form x >>> n | x << -n rotates x right by n. Int shifts use only
        // the low five bits of the distance, so a distance of 36 acts as 4, and zero rotated by
        // any distance stays zero.
        QueryBuilder.LENGTH_ERROR_INDEX = 0 >>> 36 | 0 << -36;
        QueryBuilder.LENGTH_ERROR_KEY = Long.reverse(-6610500096105583259L);
        QueryBuilder.LENGTH_ERROR_MASK = Long.reverse(-6485183463413514240L);
        PayloadEncoder.START_INDEX = 0 >>> 84 | 0 << -84;
        QueryBuilder.PAIR_SEPARATOR_INDEX = (1 >>> 96 | 1 << -96) & ~0;
        QueryBuilder.PAIR_SEPARATOR_MASK = Integer.reverse(-1);
        QueryBuilder.PAIR_SEPARATOR_KEY = Long.reverse(162913743459642725L);
        QueryBuilder.NULL_KEY_ERROR_INDEX = (536870912 >>> 28 | 536870912 << -28) & ~0;
        QueryBuilder.NULL_KEY_ERROR_KEY = Long.reverse(-6610500096105583259L);
        QueryBuilder.NULL_KEY_ERROR_MASK = Long.reverse(-6485183463413514240L);
        QueryBuilder.KEY_ENCODING_INDEX = Integer.reverse(-1073741824);
        QueryBuilder.KEY_ENCODING_KEY = Long.reverse(-6610500096105583259L);
        QueryBuilder.KEY_ENCODING_MASK = Long.reverse(-6485183463413514240L);
        QueryBuilder.KEY_VALUE_SEPARATOR_INDEX = 67108864 >>> 88 | 67108864 << -88;
        QueryBuilder.KEY_VALUE_SEPARATOR_MASK = Integer.reverse(-1);
        QueryBuilder.KEY_VALUE_SEPARATOR_KEY = Long.reverse(162913743459642725L);
        QueryBuilder.NULL_VALUE_INDEX = 5 >>> 96 | 5 << -96;
        QueryBuilder.NULL_VALUE_KEY = Long.reverse(-6610500096105583259L);
        QueryBuilder.NULL_VALUE_MASK = Long.reverse(-6485183463413514240L);
        QueryBuilder.VALUE_ENCODING_INDEX = (24 >>> 226 | 24 << -226) & ~0;
        QueryBuilder.VALUE_ENCODING_KEY = Long.reverse(162913743459642725L);
        QueryBuilder.CONTEXT_FIRST_INDEX = Integer.reverse(-536870912);
        QueryBuilder.CONTEXT_FIRST_KEY = Long.reverse(162913743459642725L);
        QueryBuilder.CONTEXT_SECOND_INDEX = (16384 >>> 171 | 16384 << ~171 + 1) & ~0;
        QueryBuilder.CONTEXT_SECOND_KEY = Long.reverse(-6610500096105583259L);
        QueryBuilder.CONTEXT_SECOND_MASK = Long.reverse(-6485183463413514240L);
        QueryBuilder.GZIP_ERROR_INDEX = Integer.reverse(-1879048192);
        QueryBuilder.GZIP_ERROR_KEY = Long.reverse(162913743459642725L);
        QueryBuilder.STRING_CACHE_SIZE = Integer.reverse(1342177280);
        // A rotation by 160 is a rotation by 0, because 160 mod 32 is 0. The pool therefore gets
        // 10 slots, which matches the indices 0 to 9 that loadStrings writes.
        QueryBuilder.STRING_POOL_SIZE = 10 >>> 160 | 10 << ~160 + 1;
        // Both sizes must be set before the arrays are allocated, and the arrays must exist before
        // loadStrings writes into them.
        QueryBuilder.STRING_CACHE = new String[QueryBuilder.STRING_CACHE_SIZE];
        QueryBuilder.STRING_POOL = new String[QueryBuilder.STRING_POOL_SIZE];
        QueryBuilder.loadStrings();
    }

    // Fills the shared string pool of PayloadEncoder.
    private static void loadStrings() throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // Builds a DES decrypt cipher from a 64-bit key value and then assigns the pool entries in
        // a switch driven by a round counter.
        QueryBuilder.POOL_SEED = -6433655959271030235L;
        long keyValue = QueryBuilder.POOL_SEED ^ 0xfe1ec3b88d54fd3dL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        // The long is split into eight bytes, most significant first. For example,
        // 0x0102030405060708L becomes {01, 02, 03, 04, 05, 06, 07, 08}.
        keyBytes[0] = (byte) (keyValue >>> 56);
        for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 drops the i higher bytes, and >>> 56 then keeps the byte that
            // was i places from the top.
            keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
        }
        // The IvParameterSpec length is 8, which matches DES's 8-byte block size.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
        // With rounds set to 1 the loop body runs once with round 0, so of the switch arms only
        // case 0 executes.
        int rounds = 1;
        for (int round = 0; round < rounds; round++) {
            switch (round) {
                case 0:
                    // Each pool entry is the return value of a helper called with an empty string,
                    // a byte and an int.
                    QueryBuilder.STRING_POOL[0] = AmberStrings.reveal("", (byte) 75, 70);
                    QueryBuilder.STRING_POOL[1] = BirchStrings.resolve("", (byte) 75, 69);
                    QueryBuilder.STRING_POOL[2] = CedarStrings.resolve("", (byte) 75, 69);
                    QueryBuilder.STRING_POOL[3] = DuneStrings.unscramble("", (byte) 75, 68);
                    QueryBuilder.STRING_POOL[4] = EmberStrings.unmask("", (byte) 75, 67);
                    QueryBuilder.STRING_POOL[5] = FernStrings.reveal("", (byte) 75, 70);
                    QueryBuilder.STRING_POOL[6] = GroveStrings.decode("", (byte) 75, 65);
                    QueryBuilder.STRING_POOL[7] = CedarStrings.unmask("", (byte) 75, 67);
                    QueryBuilder.STRING_POOL[8] = BirchStrings.reveal("", (byte) 75, 70);
                    QueryBuilder.STRING_POOL[9] = HarborStrings.decrypt("", (byte) 75, 66);
                    break;
                case 1:
                    QueryBuilder.STRING_POOL[0] = IvoryStrings.decode("", (byte) 75, 65);
                    QueryBuilder.STRING_POOL[1] = JuniperStrings.decode("", (byte) 75, 65);
                    QueryBuilder.STRING_POOL[2] = KelpStrings.reveal("", (byte) 75, 70);
                    QueryBuilder.STRING_POOL[3] = BirchStrings.resolve("", (byte) 75, 69);
                    QueryBuilder.STRING_POOL[4] = JuniperStrings.reveal("", (byte) 75, 70);
                    QueryBuilder.STRING_POOL[5] = LindenStrings.unscramble("", (byte) 75, 68);
                    QueryBuilder.STRING_POOL[6] = MapleStrings.unscramble("", (byte) 75, 68);
                    QueryBuilder.STRING_POOL[7] = NectarStrings.decode("", (byte) 75, 65);
                    QueryBuilder.STRING_POOL[8] = OakStrings.reveal("", (byte) 75, 70);
                    QueryBuilder.STRING_POOL[9] = NectarStrings.decode("", (byte) 75, 65);
                    break;
                case 2:
                    QueryBuilder.STRING_POOL[0] = PineStrings.decode("", (byte) 75, 65);
                    break;
                case 4:
                    QueryBuilder.STRING_POOL[0] = LinkStrings.decrypt("", (byte) 75, 66);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records one entry in the request context, then returns the GZIP form of data.
     */
    public static byte[] gzipCompress(RequestContext context, byte[] data) {
        // The context entry is added before compression starts, so it stays in place even if
        // compression then fails.
        context.put(contextFirstString(QueryBuilder.CONTEXT_FIRST_INDEX, QueryBuilder.CONTEXT_FIRST_KEY), contextSecondString(QueryBuilder.CONTEXT_SECOND_INDEX, QueryBuilder.CONTEXT_SECOND_KEY ^ QueryBuilder.CONTEXT_SECOND_MASK));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Try-with-resources closes the GZIP stream before the bytes are read. Closing
            // finishes the stream and writes the GZIP trailer, so reading out any earlier would
            // give incomplete output.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(data);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // IOException is a checked exception, so it is wrapped in an unchecked one whose
            // message comes from an accessor and which keeps the original as its cause.
            throw new RuntimeException(gzipErrorString(QueryBuilder.GZIP_ERROR_INDEX, QueryBuilder.GZIP_ERROR_KEY), e);
        }
    }

    /**
     * Treats args as alternating keys and values and joins the URL-encoded pairs with separators
     * from accessors. An empty args array passes the count check, skips the loop and yields an
     * empty byte array.
     */
    public static byte[] buildQuery(Object... args) {
        // An odd number of arguments would leave a key with no value, so the count is checked
        // before any output is built.
        if (args.length % PayloadEncoder.PAIR_SIZE != 0) {
            throw new IllegalArgumentException(lengthErrorString(QueryBuilder.LENGTH_ERROR_INDEX, QueryBuilder.LENGTH_ERROR_KEY ^ QueryBuilder.LENGTH_ERROR_MASK));
        }
        StringBuilder out = new StringBuilder();
        // The index advances inside the body: once for the key and once more after the value is
        // appended. For args ("a", 1, "b", null) the loop reads indices 0 and 1 as the first pair,
        // then 2 and 3 as the second.
        for (int i = PayloadEncoder.START_INDEX; i < args.length; ) {
            // A pair separator is written only when output already exists, so the first pair has
            // none in front of it.
            if (out.length() > 0) {
                out.append(pairSeparatorString(QueryBuilder.PAIR_SEPARATOR_INDEX & QueryBuilder.PAIR_SEPARATOR_MASK, QueryBuilder.PAIR_SEPARATOR_KEY));
            }
            Object key = args[i++];
            // A null key throws before its value is read, so no partial pair follows the separator
            // already written.
            if (key == null) {
                throw new IllegalArgumentException(nullKeyErrorString(QueryBuilder.NULL_KEY_ERROR_INDEX, QueryBuilder.NULL_KEY_ERROR_KEY ^ QueryBuilder.NULL_KEY_ERROR_MASK));
            }
            Object value = args[i];
            try {
                // URLEncoder percent-encodes every character outside its safe set and turns spaces
                // into '+'. A null value is replaced by an accessor-supplied string before
                // encoding, while a non-null value uses toString().
                out.append(URLEncoder.encode(key.toString(), keyEncodingString(QueryBuilder.KEY_ENCODING_INDEX, QueryBuilder.KEY_ENCODING_KEY ^ QueryBuilder.KEY_ENCODING_MASK)))
                        .append(keyValueSeparatorString(QueryBuilder.KEY_VALUE_SEPARATOR_INDEX & QueryBuilder.KEY_VALUE_SEPARATOR_MASK, QueryBuilder.KEY_VALUE_SEPARATOR_KEY))
                        .append(URLEncoder.encode(value == null ? nullValueString(QueryBuilder.NULL_VALUE_INDEX, QueryBuilder.NULL_VALUE_KEY ^ QueryBuilder.NULL_VALUE_MASK) : value.toString(), valueEncodingString(QueryBuilder.VALUE_ENCODING_INDEX, QueryBuilder.VALUE_ENCODING_KEY)));
                i++;
            } catch (UnsupportedEncodingException e) {
                // This exception is raised by URLEncoder when the charset name returned by an
                // accessor is not supported.
                throw new RuntimeException(e);
            }
        }
        // URL-encoded text holds only ASCII characters, so the UTF-8 byte count equals the
        // character count.
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Has 11 slots. Slot 1 holds the bootstrap method handle; slots 0 and 2 to 10 each hold the
     * call site for one string accessor. An empty slot means linking has not yet been tried.
     */
    private static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(11);

    /**
     * Holds either a linked value or the LinkageError raised while linking, so a failure is
     * remembered and thrown again on each later use.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new linkage only if the slot is still empty, and the slot is
         * then read back. Threads that race to link the same slot therefore all end up with the
         * first linkage stored.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again here, so callers see the same error object on
                // every call.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... bootstrapArgs) {
            try {
                Object callSite = bootstrap.invokeWithArguments(bootstrapArgs);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // bootstrapArgs[2] is the requested MethodType. The accessors use invokeExact,
                // which needs an exact type match, so a mismatch is rejected here rather than at
                // call time.
                if (!((CallSite) callSite).getTarget().type().equals(bootstrapArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters, the first being a Lookup. Its
         * result is passed through an identity handle for the class in bootstrapArgs[2], which
         * casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... bootstrapArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(bootstrap.invokeWithArguments(bootstrapArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into the LinkageError subtype for its kind. If the cause is
         * already a LinkageError, that cause is returned as it stands.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the default. The checks below replace it, and since
            // the three exception types are distinct classes, at most one of them applies.
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original's cause when there is one, and otherwise the
            // original exception itself.
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is unchecked and erased, so no cast runs at run time. Callers write
            // throw pass(t) so the compiler treats that path as ending there.
            throw (T) throwable;
        }
    }

    /**
     * Links a MutableCallSite to a static method of PayloadEncoder whose name and descriptor are
     * built at run time, adapting it with asType to the type the caller asked for. Any failure
     * becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new java.lang.invoke.MutableCallSite(lookup
                    .findStatic(PayloadEncoder.class, new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 84, 65), PayloadEncoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapStrings.unmask("", (byte) 84, 67) + name + LinkStrings.decrypt("", (byte) 84, 66) + type.toString(), e);
        }
    }

    /**
     * Finds and caches in slot 1 the static bootstrap method of PayloadEncoder with signature
     * (Lookup, String, MethodType) returning Object. A lookup failure is cached and is thrown
     * again on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PayloadEncoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Matches the (int, long) to String shape of the accessors, so the invokeExact calls below
     * link without adaptation.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Links a call site for slot 0 on first use, then calls its target with the given arguments.
     * The later accessors follow the same steps, each with its own slot.
     */
    private static String contextFirstString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // Any throwable from the target is rethrown unchanged, so checked exceptions are not
            // wrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Uses slot 2 and supplies the value of the context entry written by gzipCompress.
     */
    private static String contextSecondString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Uses slot 3 and supplies the message for a failed compression.
     */
    private static String gzipErrorString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Uses slot 4 and supplies the message for an odd argument count.
     */
    private static String lengthErrorString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Uses slot 5 and supplies the text written between pairs.
     */
    private static String pairSeparatorString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Uses slot 6 and supplies the message for a null key.
     */
    private static String nullKeyErrorString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Uses slot 7 and supplies the text that replaces a null value before encoding.
     */
    private static String nullValueString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Uses slot 8 and supplies the charset name for encoding values.
     */
    private static String valueEncodingString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Uses slot 9 and supplies the text written between a key and its value.
     */
    private static String keyValueSeparatorString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }


    /**
     * Uses slot 10 and supplies the charset name for encoding keys.
     */
    private static String keyEncodingString(int cipher, long seed) {
        CallSiteLinkage linked = cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(cipher, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

}
