/*
 * Resolves the Netty channel behind a BungeeCord pending connection by reading two private fields
 * through reflection, and builds its failure message from Base64 ciphertext entries. The static
 * initializer fills the ciphertext table and then resolves the InitialHandler-to-ChannelWrapper
 * and ChannelWrapper-to-Channel fields, so both must succeed before getChannel is usable. Message
 * text travels from getChannel through decryptSiteA or decryptSiteB to a call site linked by
 * bootstrap, whose target is method a, which decrypts and caches each entry. CallSiteCell keeps
 * the linked sites, the bootstrap handle, or a linkage failure in three shared slots, so each slot
 * links once.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;

public class ChannelLookup {

    /**
     * Set once in the static initializer; getChannel reads InitialHandler to wrapper through
     * wrapperField, then wrapper to channel through channelField.
     */
    private static final Field channelField;
    private static final Field wrapperField;
    /**
     * For int shifts, 169 masks to 9 and -169 to 23, so this is 1024>>>9 | 1024<<23 = 2 | 0: two
     * cache slots, one per table entry, indexed by the id passed to a.
     */
    private static String[] decryptedCache = new String[1024 >>> 169 | 1024 << -169];
    /**
     * Integer.reverse moves bit 30 to bit 1, giving 2, so the table also has two entries and a
     * expects ids 0 or 1.
     */
    private static String[] encryptedTable = new String[Integer.reverse(1073741824)];
    private static long desSeed = 0;
    /**
     * lookupSeed equals siteSeed and lookupMask equals siteMask, so both decrypt sites pass the
     * same seed XOR mask into a and differ only in id.
     */
    private static long lookupSeed = Long.reverse(2785679991168340215L);
    private static long siteSeed = Long.reverse(2785679991168340215L);
    private static long lookupMask = Long.reverse(-7926335344172072960L);
    private static long siteMask = Long.reverse(-7926335344172072960L);
    /**
     * Shift counts mask to 1 and 31: 2>>>1 is 1 and 2<<31 overflows to 0, so lookupId is 1 while
     * siteId is 0, and the two sites read different entries.
     */
    private static int lookupId = (2 >>> 193 | 2 << ~193 + 1) & ~0;
    private static int siteId = Integer.reverse(0);
    /**
     * These three evaluate to 0: lookupArgCount sizes the empty argument array given to
     * ErrorReporter, and both indexes pass 0 to ReflectionUtil.findFieldAt.
     */
    private static int lookupArgCount = (0 >>> 241 | 0 << -241) & ~0;
    private static int initialHandlerIndex = (0 >>> 198 | 0 << ~198 + 1) & ~0;
    private static int wrapperIndex = Integer.reverse(0);

    @Nullable
    public static Channel getChannel(Object handler, PendingConnection connection) {
        try {
            // A connection that is not an InitialHandler throws ClassCastException here; that and
            // any reflective access error land in the catch, which returns null.
            InitialHandler initialHandler = (InitialHandler) connection;
            ChannelWrapper channelWrapper = (ChannelWrapper) wrapperField.get(initialHandler);
            return (Channel) channelField.get(channelWrapper);
        } catch (Exception exception) {
            // The report is entry 0 decrypted, then the handler's canonical class name, then entry
            // 1 decrypted; a failure while decrypting is rethrown unwrapped and escapes
            // getChannel.
            String message = decryptSiteA(siteId, siteSeed ^ siteMask);
            ErrorReporter.error(message + handler.getClass().getCanonicalName() + decryptSiteB(lookupId, lookupSeed ^ lookupMask), exception, new Object[lookupArgCount]);
            return null;
        }
    }

    private static void initEncryptedTable() {
        try {
            desSeed = -1222443785680775836L;
            long seed = desSeed ^ 0xfde2310ed8436af5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Key bytes are the seed's bytes, most significant first: key[0] is bits 63..56, and
            // for i=1 shifting left by 8 then right by 56 yields bits 55..48.
            byte[] key = new byte[8];
            key[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (seed << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0:
                        // Fills entries 0 and 1 with the Base64 text that a later decodes and
                        // decrypts on demand.
                        encryptedTable[0] = KeyStringDecoder.decode("", (byte) 22, 68);
                        encryptedTable[1] = EntryStringDecoder.decode("", (byte) 22, 70);
                        break;
                    case 1:
                        encryptedTable[0] = SlotStringDecoder.decode("", (byte) 22, 66);
                        encryptedTable[1] = IndexStringDecoder.decode("", (byte) 22, 65);
                        break;
                    case 2:
                        encryptedTable[0] = ValueStringDecoder.decode("", (byte) 22, 67);
                        break;
                    case 4:
                        encryptedTable[0] = DigestStringHelper.decode("", (byte) 22, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any checked exception leave the static initializer unwrapped, so class
            // initialization fails with the original cause.
            throw rethrow(thrown);
        }
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int id, long seed0) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key seed is 0x49 XOR the caller's seed XOR a fixed constant; both call sites pass
        // the same seed, so both entries are decrypted with one key.
        long seed = 0x49L;
        seed ^= seed0;
        seed ^= 0xfde2310ed8436af5L;
        // This check is not synchronized, so two threads may both decrypt one entry, but each
        // stores an equal string.
        if (decryptedCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder16.decode("", (byte) 125, 65));
            }
            byte[] key = new byte[8];
            key[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (int) (seed << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it with the derived key and a zero IV, and
            // reads the bytes as UTF-8.
            decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[id])), StandardCharsets.UTF_8);
        }
        return decryptedCache[id];
    }

    // Links a call site to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup callerClass, String dynmethName, MethodType type) {
        try {
            // asType adapts the found handle to the requested call-site type and throws if the
            // types cannot be converted.
            MethodType methodType = MethodType.fromMethodDescriptorString(StringDecoder3.decode("", (byte) 35, 67), ChannelLookup.class.getClassLoader());
            MethodHandle methodHandle = callerClass.findStatic(ChannelLookup.class, new String(new byte[]{97}, StandardCharsets.UTF_8), methodType);
            methodHandle = methodHandle.asType(type);
            // The call site takes its type from the adapted handle, which now equals type, so the
            // type check in CallSiteCell.site passes.
            return new MutableCallSite(methodHandle);
        } catch (Exception e) {
            throw new RuntimeException(DigestStringHelper.decodeMessage("", (byte) 35, 70) + dynmethName + CipherErrorStrings.decode("", (byte) 35, 69) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable, checked or not, is thrown as is; the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static String decryptSiteA(int id, long seed) {
        // Slot 0 caches this site's link result; after the first call, the stored call site or
        // LinkageError is reused and nothing is linked again.
        ChannelLookup.CallSiteCell cs = ChannelLookup.CallSiteCell.cells.get(0);
        if (cs == null) {
            try {
                cs = ChannelLookup.CallSiteCell.keep(0, ChannelLookup.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cs = ChannelLookup.CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact type match: the int and long arguments and the String
            // cast form (int,long)String, the same type that site checked.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            // pass rethrows unchanged, so failures from decryption reach the caller without
            // wrapping.
            throw ChannelLookup.CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by both decrypt sites, or the error from
        // looking it up.
        Object cell = ChannelLookup.CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = ChannelLookup.CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ChannelLookup.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // failure turns reflective lookup exceptions into the matching LinkageError, so
                // every cell holds only LinkageError failures.
                cell = ChannelLookup.CallSiteCell.keep(1, null, ChannelLookup.CallSiteCell.failure(ex));
            } catch (LinkageError error) {
                cell = ChannelLookup.CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) ((ChannelLookup.CallSiteCell) cell).get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The type both decrypt sites request, and the one site compares the returned target against.
     */
    private static MethodType decryptType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String decryptSiteB(int id, long seed) {
        // Same steps as decryptSiteA but cached in slot 2, so each site links independently.
        ChannelLookup.CallSiteCell cs = ChannelLookup.CallSiteCell.cells.get(2);
        if (cs == null) {
            try {
                cs = ChannelLookup.CallSiteCell.keep(2, ChannelLookup.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cs = ChannelLookup.CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw ChannelLookup.CallSiteCell.pass(t);
        }
    }

    static {
        // Must run first so the table is filled before any decryption; if it or a field lookup
        // throws, class initialization fails.
        initEncryptedTable();
        wrapperField = ReflectionUtil.findFieldAt(InitialHandler.class, ChannelWrapper.class, initialHandlerIndex);
        channelField = ReflectionUtil.findFieldAt(ChannelWrapper.class, Channel.class, wrapperIndex);
    }

    private final static class CallSiteCell {

        /**
         * Slot 0 holds decryptSiteA's call site, slot 1 the bootstrap handle, slot 2
         * decryptSiteB's call site.
         */
        final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);

        final java.lang.Object value;

        final LinkageError error;

        CallSiteCell(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps the first value stored; a racing thread's cell is
         * discarded and it returns the stored one, so all callers see one result per slot.
         */
        static CallSiteCell keep(int i, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(i, (CallSiteCell) null, new CallSiteCell(value, error));
            return cells.get(i);
        }

        java.lang.Object get() {
            // A stored failure is thrown again on every call, so a slot that failed to link never
            // retries.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Arguments are lookup, name and type; the result must be a CallSite whose target type
         * equals arguments[2], and the WrongMethodTypeException or ClassCastException thrown
         * otherwise is wrapped in BootstrapMethodError because neither is an Error.
         */
        static java.lang.Object site(MethodHandle callee, java.lang.Object... arguments) {
            try {
                java.lang.Object value = callee.invokeWithArguments(arguments);
                if (value instanceof CallSite) {
                    CallSite site = (CallSite) value;
                    if (site.getTarget().type().equals(arguments[2])) {
                        return value;
                    } else throw new WrongMethodTypeException();
                } else throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static java.lang.Object constant(MethodHandle callee, java.lang.Object... arguments) {
            try {
                // Needs a bootstrap with at least two parameters, the first a Lookup; the result
                // passes through identity on the class in arguments[2], which casts it to that
                // type.
                if (callee.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (callee.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(callee.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned as is; otherwise the checks run in order and the
            // last match wins, so NoSuchMethodException becomes NoSuchMethodError and an unmatched
            // exception stays IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError ret = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) ret = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) ret = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) ret = new NoSuchFieldError(cause.getMessage());
            // The new error's cause is the exception's own cause if it has one, else the exception
            // itself.
            ret.initCause(cause.getCause() == null ? cause : cause.getCause());
            return ret;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same erased-cast rethrow as rethrow, used by the decrypt sites.
            throw (T) t;
        }
    }
}
