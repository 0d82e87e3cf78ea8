/*
 * Builds Hikari connection settings for one server entry, with the driver class name and the fixed
 * pieces of the JDBC URL held as encrypted Base64 text that is decrypted on demand. Class
 * initialization sizes a decryption cache and fills four encrypted slots. Each of the four decrypt
 * helpers links a call site once, through a shared bootstrap handle, and invokes its target with a
 * slot number and a key value. configure pulls the driver name and URL through those helpers and
 * copies credentials from the ServerEntry. CallSiteLinker stores the linked sites, or a linkage
 * error, in five atomic cells so that each cell is set only once.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DriverConnectionFactory extends DatabaseConnectionFactory {

    private static long keyMaskB;
    private static String[] decryptCache;
    /**
     * Evaluates to 0 because both shift operands are 0; this is the slot number that
     * getDriverClassName hands to decryptDriverName.
     */
    private static int driverSlot = ((0 & Integer.MAX_VALUE) >>> (182 - 117) | (0 & Integer.MAX_VALUE) << -(182 - 117)) & -1;
    private static int encryptedCount;
    private static long keyMaskA;
    private static String[] encryptedValues;
    private static int urlSlot;
    private static int passwordSlot;
    private static long passwordKeyA;
    private static int urlMask;
    private static int decryptSize;
    private static int urlKeyB;
    private static long urlKeyA;
    private static long keyMaskD;
    private static long passwordKeyB;
    /**
     * Equals keyMaskA, since both reverse the same constant, so the driver name and the URL head
     * are requested with the same key value.
     */
    private static long keyMaskC = Long.reverse(-3060161500163761657L);

    static {
        // Java masks int shift distances to five bits, so 167 becomes 7 and -167 becomes 25;
        // 128>>>7 is 1 and 128<<25 overflows to 0, giving slot 1.
        urlSlot = 128 >>> 167 | 128 << ~167 + 1;
        // Reversing -1 (all bits set) yields -1, so urlSlot & urlMask in getJdbcUrl stays 1.
        urlMask = Integer.reverse(-1);
        keyMaskA = Long.reverse(-3060161500163761657L);
        // Bit 30 reversed lands on bit 1, giving slot 2 for the URL middle.
        urlKeyB = Integer.reverse(0x40000000);
        // urlKeyA and passwordKeyB reverse the same constant, as do passwordKeyA and keyMaskB, so
        // the URL middle and tail receive the same XOR key value.
        urlKeyA = Long.reverse(6883786477070293511L);
        passwordKeyA = Long.reverse(-8502796096475496448L);
        // 6291456 is 0x600000 (bits 21 and 22); the distances reduce to 21 and 11, so the right
        // shift gives 3 and the left shift pushes both bits past bit 31, giving slot 3.
        passwordSlot = (6291456 >>> 53 | 6291456 << -53) & ~0;
        passwordKeyB = Long.reverse(6883786477070293511L);
        keyMaskB = Long.reverse(-8502796096475496448L);
        // Bit 29 reversed is bit 2, so both arrays get 4 entries, matching slots 0 to 3.
        decryptSize = Integer.reverse(0x20000000);
        encryptedCount = Integer.reverse(0x20000000);
        // Both arrays must exist before initEncryptedStrings writes into encryptedValues, which
        // static code running top to bottom guarantees here.
        decryptCache = new String[decryptSize];
        encryptedValues = new String[encryptedCount];
        initEncryptedStrings();
    }

    /**
     * Private, so instances come only from the static create and createDefault methods.
     */
    private DriverConnectionFactory(
            PluginWrapper<?> plugin, ServerEntry server, Consumer<HikariConfig> configConsumer, ConfigFactories configFactories) {
        super(DataSourceConstants.KIND, plugin, server, configConsumer, configFactories);
    }

    // Binds a call site to the string decryption method.
    private static Object bootstrapBinding(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose type is parsed from a decoded descriptor,
        // adapts it with asType to the requested type and wraps it in a MutableCallSite; any
        // failure becomes a RuntimeException whose message includes the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(
                    DriverConnectionFactory.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB4.decodeE("", (byte) 0x71, 69), DriverConnectionFactory.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE2.decodeA("", (byte) 0x71, 65) + name + StringDecoderI.decodeE("", (byte) 0x71, 69) + type.toString(), e);
        }
    }

    /**
     * Passes a null config consumer, so this ends up with ConfigFactories.STANDARD like the
     * three-argument create.
     */
    public static DriverConnectionFactory create(PluginWrapper<?> plugin, ServerEntry server) {
        return create(plugin, server, null);
    }

    private static void initEncryptedStrings() {
        try {
            keyMaskD = -2280625863928573446L;
            long keyBytes = keyMaskD ^ 0x71827903cc6b1492L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keySpec = new byte[8];
            // Key bytes are taken most significant first: byte i is the top eight bits after
            // shifting left by 8*i, so 0x0102030405060708 would give 01, 02, … 08.
            keySpec[0] = (byte) (int) (keyBytes >>> 56);

            for (int i = 1; i < 8; i++) {
                keySpec[i] = (byte) (int) (keyBytes << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the eight bytes built above.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keySpec)), new IvParameterSpec(new byte[8]));
            int rounds = 1;

            // rounds is 1, so the loop runs once with i = 0 and stores four decoded strings into
            // slots 0 to 3.
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0:
                        encryptedValues[0] = DescriptorDecoder.decodeA("", (byte) 0x4a, 65);
                        encryptedValues[1] = StringDecoderA5.decodeB("", (byte) 0x4a, 66);
                        encryptedValues[2] = ProtocolTextDecoder.decodeD("", (byte) 0x4a, 68);
                        encryptedValues[3] = StringDecoderC4.decodeA("", (byte) 0x4a, 65);
                        break;
                    case 1:
                        encryptedValues[0] = StringDecoderE.decodeF("", (byte) 0x4a, 70);
                        encryptedValues[1] = ErrorMessageDecoder.decodeB("", (byte) 0x4a, 66);
                        encryptedValues[2] = StringDecoderN.decodeF("", (byte) 0x4a, 70);
                        encryptedValues[3] = StringDecoderA5.decodeA("", (byte) 0x4a, 65);
                        break;
                    case 2:
                        encryptedValues[0] = DescriptorDecoder2.decodeC("", (byte) 0x4a, 67);
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedValues[0] = StringDecoderA3.decodeC("", (byte) 0x4a, 67);
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked cipher exceptions escape unwrapped; thrown from a static
            // initializer they surface as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Override
    protected String getDriverClassName() {
        // Goes through the call site in cell 0 with slot 0 and keyMaskC.
        return decryptDriverName(driverSlot, keyMaskC);
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long keys)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Strips two fixed masks from the caller's key value before its bytes form the cipher key.
        long keyBits = keys ^ 0x51L ^ 0x71827903cc6b1492L;
        // Only the first request for an index decrypts; later ones return the cached string. index
        // must be 0 to 3, or the array access throws.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Setup failures are replaced by a RuntimeException that does not keep the
                // original cause.
                throw new RuntimeException(DescriptorDecoder.decodeB("", (byte) 0x35, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it and reads the result as UTF-8 before
            // caching it.
            decryptCache[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValues[index])), StandardCharsets.UTF_8);
        }

        return decryptCache[index];
    }

    /**
     * The consumer may be null, as the two-argument create passes.
     */
    public static DriverConnectionFactory create(PluginWrapper<?> plugin, ServerEntry server, Consumer<HikariConfig> configConsumer) {
        return new DriverConnectionFactory(plugin, server, configConsumer, ConfigFactories.STANDARD);
    }

    @Override
    protected String getJdbcUrl(ServerEntry server) {
        // The URL is head + name + middle + port + tail + domain, with the three fixed pieces read
        // from slots 1, 2 and 3.
        return decryptUrlHead(urlSlot & urlMask, keyMaskA)
                + server.getName()
                + decryptUrlMiddle(urlKeyB, urlKeyA ^ passwordKeyA)
                + server.getPort()
                + decryptUrlTail(passwordSlot, passwordKeyB ^ keyMaskB)
                + server.getDomain();
    }

    @Override
    protected void configure(HikariConfig config, ServerEntry server) {
        // The username comes from getPath and the password from getKey of the same ServerEntry.
        config.setDriverClassName(this.getDriverClassName());
        config.setJdbcUrl(this.getJdbcUrl(server));
        config.setUsername(server.getPath());
        config.setPassword(server.getKey());
    }

    public static DriverConnectionFactory createDefault(PluginWrapper<?> plugin, ServerEntry server) {
        // Differs from create only by ConfigFactories.DEFAULT and having no config consumer.
        return new DriverConnectionFactory(plugin, server, null, ConfigFactories.DEFAULT);
    }

    /**
     * T is inferred as RuntimeException at the call site, so any throwable, checked or not,
     * propagates without a throws clause; the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptDriverName(int slot, long keys) {
        // Cell 0 caches the driver-name call site; the other decrypt helpers follow the same
        // pattern with cells 2 to 4.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // Builds the call site by invoking the bootstrap handle with a lookup, a name and
                // the (int,long)String type; site rejects targets of any other type, so the
                // invokeExact below matches.
                linked = CallSiteLinker.keep(
                        0,
                        CallSiteLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                // The linkage error is cached as well, so every later call rethrows it through get
                // instead of retrying.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exact static types: the String cast and the int and long arguments
            // match decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keys);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by all four decrypt helpers.
        CallSiteLinker holder = CallSiteLinker.cells.get(1);
        if (holder == null) {
            try {
                holder = CallSiteLinker.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                DriverConnectionFactory.class, "", bootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped through failure so the cell can store them as a
                // LinkageError.
                holder = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                holder = CallSiteLinker.keep(1, null, error);
            }
        }

        // get throws the stored error if the lookup failed.
        return (MethodHandle) holder.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptUrlHead(int slot, long keys) {
        // Cell 2 serves the URL head, called with slot 1.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                        2,
                        CallSiteLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keys);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptUrlMiddle(int slot, long keys) {
        // Cell 3 serves the URL middle, called with slot 2.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                        3,
                        CallSiteLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keys);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptUrlTail(int slot, long keys) {
        // Cell 4 serves the URL tail, called with slot 3.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(
                        4,
                        CallSiteLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keys);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Lazily links call sites and remembers linkage failures per cell.
    private static final class CallSiteLinker {
        /**
         * Five cells: 0 driver name, 1 bootstrap handle, 2 to 4 the URL head, middle and tail.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object callSite, LinkageError error) {
            // compareAndSet keeps the first stored holder; a thread that loses a race gets the
            // winner's holder back, so every caller sees one site or one error per cell.
            cells.compareAndSet(cell, null, new CallSiteLinker(callSite, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A holder built from a failure throws the same error instance on every call.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[2] is the requested MethodType, which the target type is checked against
                // below.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException caught) {
            // An existing LinkageError cause is returned directly rather than wrapped.
            if (caught.getCause() instanceof LinkageError) {
                return (LinkageError) caught.getCause();
            } else {
                ReflectiveOperationException target = caught;
                // Defaults to IncompatibleClassChangeError; the checks below swap in the error
                // type that matches the reflective exception.
                LinkageError mapped = new IncompatibleClassChangeError(caught.getMessage());
                if (caught instanceof IllegalAccessException) {
                    mapped = new IllegalAccessError(target.getMessage());
                }

                if (caught instanceof NoSuchMethodException) {
                    mapped = new NoSuchMethodError(target.getMessage());
                }

                if (caught instanceof NoSuchFieldException) {
                    mapped = new NoSuchFieldError(target.getMessage());
                }

                // The cause is the exception's own cause when present, otherwise the exception
                // itself.
                mapped.initCause(target.getCause() == null ? target : target.getCause());
                return mapped;
            }
        }

        /**
         * Same generic trick as rethrow: T is inferred as unchecked, so callers can throw any
         * throwable through it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
