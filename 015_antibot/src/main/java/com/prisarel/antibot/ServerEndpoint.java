/*
 * Holds a validated server endpoint (host, port, name, token, secret and a Properties object),
 * built either directly through create or by splitting an endpoint string in parse. The error
 * messages and the split separator are not literals. Each comes from a messageN helper that lazily
 * links a MutableCallSite through bootstrapDecoder and then calls a. That method decrypts a Base64
 * entry of encodedStrings and caches the text in decodedStrings. The static initializer sets the
 * shared indices and keys and must allocate both tables before initStrings writes to
 * encodedStrings. Linkage caches each linked call site and the bootstrap handle in its own cell,
 * so only the first stored result is ever used.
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
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Lombok's class-level getter covers instance fields only, so accessors exist for host, port,
 * name, token, secret and properties, but not for the static tables and keys.
 */
@Getter
public class ServerEndpoint {

    private static int portPartIndex;

    private static long nameMessageKeyMask;

    private static int encodedCount;

    private static int nameMessageIndex;

    private static long cipherKey;

    private final String token;

    /**
     * Base64 ciphertexts filled by initStrings; a reads entry i and stores the decrypted text at
     * the same index of decodedStrings.
     */
    private static String[] encodedStrings;

    private static int invalidPortPartIndex;

    private static int hostPartIndex;

    private static long tokenMessageKey;

    private static long secretMessageKey;

    private static int portMessageIndexMask;

    private static long secretMessageKeyMask;

    private static int hostMessageIndex = (0 >>> 225 | 0 << ~225 + 1) & ~0;

    private static long nameMessageKey;

    private static int decodedCount;

    private static long separatorKeyMask;

    private static long hostMessageKey = Long.reverse(5715169299730018524L);

    /**
     * Cache of decrypted texts; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decodedStrings;

    /**
     * Inclusive upper bound for port in the constructor; together with port > 0 the accepted range
     * is 1 to 65535.
     */
    private static final int maxPort = 65535;

    private static int portPartThreshold;

    private static int portMessageIndex = (Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << -191) & ~0;

    private static long separatorKey;

    private static int secretMessageIndex;

    /**
     * Stored as given with no null check, unlike the other reference fields.
     */
    private final Properties properties;

    private static int tokenMessageIndex;

    private static long portMessageKey;

    private static long tokenMessageKeyMask;

    private final String name;

    private static long portFormatMessageKey;

    private static int separatorIndex;

    private static int portFormatMessageIndex;

    private static long portFormatMessageKeyMask;

    private final String secret;

    private final String host;

    private final int port;

    // Indices and keys of the encrypted messages, and the sizes of the string tables
    static {
        // Each "x >>> n | x << ~n + 1" below rotates x right by n, because ~n + 1 equals -n and
        // int shifts use only the low five bits of the count. The trailing "& ~0" masks with all
        // ones and leaves the value unchanged. Long.reverse flips the bit order of its argument.
        portMessageIndexMask = Integer.reverse(-1);
        portMessageKey = Long.reverse(5715169299730018524L);
        nameMessageIndex = (16384 >>> 237 | 16384 << ~237 + 1) & ~0;
        nameMessageKey = Long.reverse(7012205992412721372L);
        nameMessageKeyMask = Long.reverse(3314649325744685056L);
        tokenMessageIndex = Integer.reverse(-1073741824);
        tokenMessageKey = Long.reverse(7012205992412721372L);
        tokenMessageKeyMask = Long.reverse(3314649325744685056L);
        secretMessageIndex = (536870912 >>> 251 | 536870912 << ~251 + 1) & ~0;
        secretMessageKey = Long.reverse(7012205992412721372L);
        secretMessageKeyMask = Long.reverse(3314649325744685056L);
        separatorIndex = -1610612736 >>> 253 | -1610612736 << ~253 + 1;
        separatorKey = Long.reverse(7012205992412721372L);
        separatorKeyMask = Long.reverse(3314649325744685056L);
        portPartThreshold = (1048576 >>> 52 | 1048576 << -52) & ~0;
        portPartIndex = Integer.reverse(Integer.MIN_VALUE);
        portFormatMessageIndex = (1536 >>> 40 | 1536 << ~40 + 1) & ~0;
        portFormatMessageKey = Long.reverse(7012205992412721372L);
        portFormatMessageKeyMask = Long.reverse(3314649325744685056L);
        invalidPortPartIndex = (1048576 >>> 20 | 1048576 << ~20 + 1) & ~0;
        hostPartIndex = Integer.reverse(0);
        // Both table sizes must be set before the arrays are allocated, and any index later passed
        // to a must be below both sizes.
        decodedCount = (56 >>> 195 | 56 << ~195 + 1) & ~0;
        encodedCount = 469762048 >>> 218 | 469762048 << ~218 + 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Runs last because it writes into encodedStrings, which must already exist.
        initStrings();
    }

    /**
     * Thin factory over the private constructor, so every instance passes the same argument
     * checks.
     */
    public static ServerEndpoint create(String host, int port, String name, String token, String secret, Properties properties) {
        return new ServerEndpoint(host, port, name, token, secret, properties);
    }

    private static void initStrings() {
        try {
            cipherKey = 4254781955464891014L;
            long key = cipherKey ^ 0x9575c50af348cd59L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits key into eight bytes, most significant first, since shifting left by 8i and
            // then right by 56 keeps byte i. For key 0x0102030405060708, keyBytes becomes 01 02 03
            // 04 05 06 07 08.
            for (int i = 0; i < 8; i++) {
                 keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int variant = 0; variant < 1; variant++) {
                  switch (variant) {
                    case 0 -> {
                        // Fills entries 0 to 6 of encodedStrings, so the table needs at least
                        // seven slots.
                        encodedStrings[0] = LinkSuffixStrings.decodeEntry("", (byte) 42, 69);
                        encodedStrings[1] = SharedEntryStrings.decode("", (byte) 42, 70);
                        encodedStrings[2] = ThirdEntryStrings.decode("", (byte) 42, 65);
                        encodedStrings[3] = LinkPrefixStrings.decodeEntry("", (byte) 42, 70);
                        encodedStrings[4] = FifthEntryStrings.decode("", (byte) 42, 68);
                        encodedStrings[5] = SixthEntryStrings.decode("", (byte) 42, 66);
                        encodedStrings[6] = SeventhEntryStrings.decode("", (byte) 42, 69);
                    }
                    case 2 -> {
                        encodedStrings[0] = ThirdVariantStrings.decode("", (byte) 42, 65);
                    }
                    case 4 -> {
                        encodedStrings[0] = FifthVariantStrings.decode("", (byte) 42, 70);
                    }
                    case 1 -> {
                        encodedStrings[0] = FirstEntryStrings.decode("", (byte) 42, 68);
                        encodedStrings[1] = SharedEntryStrings.decode("", (byte) 42, 70);
                        encodedStrings[2] = AlternateThirdEntryStrings.decode("", (byte) 42, 68);
                        encodedStrings[3] = FourthEntryStrings.decode("", (byte) 42, 69);
                        encodedStrings[4] = PairedEntryStrings.decodeFifth("", (byte) 42, 65);
                        encodedStrings[5] = PairedEntryStrings.decodeSixth("", (byte) 42, 66);
                        encodedStrings[6] = LinkPrefixStrings.decodeEntry("", (byte) 42, 70);
                    }
                    default -> {
                    }
                  }
            }
        } catch (Throwable thrown) {
            // Passes any failure, checked or not, out of the static initializer unchanged.
            throw rethrow(thrown);
        }
    }

    private ServerEndpoint(String host, int port, String name, String token, String secret, Properties properties) {
        // Passes only when host is non-null and non-empty; otherwise the decrypted host message is
        // thrown.
        if ((!(((!Objects.nonNull(host))) || ((host.isEmpty()))))) {
        } else {
            throw new IllegalArgumentException(message4(hostMessageIndex, hostMessageKey));
        }
        // Port 0, negative ports and anything above 65535, such as 70000, are rejected.
        if ((((port > 0)) && ((port <= maxPort)))) {
        } else {
            // The decrypted message is followed by the offending number, so a port of 70000
            // appears at the end of the text.
            throw new IllegalArgumentException(message3(portMessageIndex & portMessageIndexMask, portMessageKey) + port);
        }
        // Name follows the same rule as host: null and "" are both rejected.
        if ((!(((!Objects.nonNull(name))) || ((name.isEmpty()))))) {
        } else {
            throw new IllegalArgumentException(message2(nameMessageIndex, nameMessageKey ^ nameMessageKeyMask));
        }
        // Token and secret only have to be non-null; an empty string is accepted for both.
        if (Objects.nonNull(token)) {
        } else {
            throw new IllegalArgumentException(message0(tokenMessageIndex, tokenMessageKey ^ tokenMessageKeyMask));
        }
        if (Objects.nonNull(secret)) {
        } else {
            throw new IllegalArgumentException(message1(secretMessageIndex, secretMessageKey ^ secretMessageKeyMask));
        }
        this.host = host;
        this.port = port;
        this.name = name;
        this.token = token;
        this.secret = secret;
        this.properties = properties;
    }

    // Links the message call sites to a(int, long)
    private static Object bootstrapDecoder(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ServerEndpoint.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 104, 70),
                            ServerEndpoint.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose text includes the
            // requested name and type, with the original as cause.
            throw new RuntimeException(LinkPrefixStrings.decodePrefix("", (byte) 104, 65) + name
                    + LinkSuffixStrings.decodeSuffix("", (byte) 104, 67) + type.toString(), e);
        }
    }

    /**
     * Splits endpoint with String.split, so the decrypted separator is treated as a regular
     * expression. A null endpoint fails with NullPointerException before any check.
     */
    public static ServerEndpoint parse(String endpoint, String name, String token, String secret, Properties properties, int defaultPort) {
        String[] parts = endpoint.split(message5(separatorIndex, separatorKey ^ separatorKeyMask));
        int port;
        try {
            // The port comes from the string only when there are more parts than
            // portPartThreshold; otherwise defaultPort is used. A parsed value outside 1 to 65535
            // is still rejected later by the constructor.
            port = parts.length > portPartThreshold ? Integer.parseInt(parts[portPartIndex]) : defaultPort;
        } catch (NumberFormatException ex) {
            // A non-numeric port part becomes an IllegalArgumentException that ends with the
            // unparsable text.
            throw new IllegalArgumentException(message6(portFormatMessageIndex, portFormatMessageKey ^ portFormatMessageKeyMask) + parts[invalidPortPartIndex]);
        }
        // String.split drops trailing empty strings, so input made only of separator matches
        // yields no parts; the whole endpoint string is then used as host.
        return create(parts.length > 0 ? parts[hostPartIndex] : endpoint, port, name, token, secret, properties);
    }

    // Decrypts and caches one entry of the string table; looked up by name in bootstrapDecoder
    private static String a(int index, long rawKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        long key = rawKey ^ 116L ^ 0x9575c50af348cd59L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory is reported as a RuntimeException
                // with its own decrypted message.
                throw new RuntimeException(CipherErrorStrings.decode("", (byte) 37, 68));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStrings; byte 0 is written separately, which
            // gives the same value as the loop at i = 0.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                 keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, because a new byte array
            // is zero-filled.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The cached text is the UTF-8 decoding of the decrypted Base64 payload; a
            // BadPaddingException or IllegalBlockSizeException here leaves the slot null.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * The cast to T is unchecked and erased at run time, so the throwable propagates as is, even
     * when it is a checked exception. The return type lets callers write throw rethrow(x) so the
     * statement ends the path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * message0 to message6 share one pattern, each with its own Linkage cell: 0, then 2 to 7 in
     * order, with cell 1 reserved for the bootstrap handle. The first call links a call site of
     * type (int, long) to String. Every call then uses invokeExact, which needs exactly these
     * argument types and the String cast.
     */
    private static String message0(int part1, long part2) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored in the cell, so get rethrows the same error on every
                // later call instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part1, part2);
        } catch (Throwable thrown) {
            // Failures from the decrypting target, including its checked crypto exceptions, pass
            // through unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves and caches in cell 1 a static method of this class with the bootstrap signature
     * from bootstrapType. Reflective failures are turned into LinkageErrors by Linkage.failure and
     * cached like success.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ServerEndpoint.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameters of bootstrapDecoder: Lookup, String, MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The exact type every messageN call site must have; Linkage.site rejects a call site whose
     * target differs.
     */
    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String message1(int part1, long part2) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part1, part2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String message2(int part1, long part2) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part1, part2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String message3(int part1, long part2) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part1, part2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String message4(int part1, long part2) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part1, part2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String message5(int part1, long part2) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part1, part2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String message6(int part1, long part2) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(part1, part2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        /**
         * Eight cells, indexed 0 to 7 by the messageN helpers and bootstrapHandle. Each cell holds
         * either a linked value or the error from linking it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only if the cell is still empty, and the cell is then read back.
         * When threads race, all of them use whichever result was stored first.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown rather than returned, so a failed link fails the same way on
         * every use.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type. The result must be a CallSite whose
         * target type equals arguments[2], the requested MethodType. Errors pass through unchanged
         * and any other throwable is wrapped in BootstrapMethodError.
         */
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

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * passed through an identity handle for the class in arguments[2], which casts or converts
         * it to that type.
         */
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

        /**
         * Maps a reflective exception to the matching LinkageError. If the cause is already a
         * LinkageError, that cause is returned. NoSuchMethodException becomes NoSuchMethodError,
         * IllegalAccessException becomes IllegalAccessError and NoSuchFieldException becomes
         * NoSuchFieldError; any other type becomes IncompatibleClassChangeError.
         */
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
            // The new error's cause is the original cause, or the exception itself when there is
            // none. For example, a cause-less NoSuchMethodException becomes a NoSuchMethodError
            // caused by that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as ServerEndpoint.rethrow, letting call-site failures escape the
         * messageN helpers without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
