/*
 * Combines a shareable Netty inbound handler with a string table whose entries are decrypted on
 * first use. channelRead replaces a RefCountedByteBuf message with its inner buf and forwards
 * every message on. The static initializer sizes the arrays and fills the encoded table, then
 * resolves decodedText through invokeDecrypt. invokeDecrypt links a MutableCallSite through the
 * bootstrap method c and invokes its target with an index and a key. That target, a, derives a DES
 * key from the long, decrypts the Base64 entry and caches the text per index, while CallSiteLinker
 * keeps the bootstrap handle and the call site, or the LinkageError from linking them, in two
 * atomic slots.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

/**
 * Sharable lets Netty add the one INSTANCE to many pipelines; the class keeps no per-channel
 * fields, only static tables.
 */
@ChannelHandler.Sharable
public class StringTable extends ChannelInboundHandlerAdapter {

    /**
     * tableSize fixes the length of decryptedCache and estimatedSize the length of encodedStrings;
     * any index passed to a must be below both, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int tableSize = 256 >>> 168 | 256 << -168;
    private static int estimatedSize = Integer.reverse( Integer.MIN_VALUE );
    /**
     * someNumber and someKey are the index and key handed to invokeDecrypt for decodedText;
     * Long.reverse flips the literal's bit order.
     */
    private static int someNumber = Integer.reverse( 0 );
    private static long someKey = Long.reverse( 3704468556203490489L );
    private static String[] encodedStrings;
    private static String[] decryptedCache = new String[ tableSize ];
    private static long keySeed;
    public static final String decodedText;

    public static final StringTable INSTANCE;

    static {
        // Order matters: encodedStrings must be created and filled before invokeDecrypt reads an
        // entry. decryptedCache already exists because field initializers run before this block.
        encodedStrings = new String[ estimatedSize ];
        initEncodedStrings();

        // Any failure here escapes the static initializer, so the class fails to initialize and
        // INSTANCE is never created.
        decodedText = invokeDecrypt( someNumber, someKey );

        INSTANCE = new StringTable();
    }

    // Unwraps wrapped messages before passing them to the next handler
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only the inner buf travels down the pipeline; messages of any other type pass through as
        // they are.
        if (msg instanceof RefCountedByteBuf ) {
            msg = ( (RefCountedByteBuf) msg ).buf;
        }

        // The adapter's channelRead forwards the message to the next inbound handler through
        // ctx.fireChannelRead.
        super.channelRead( ctx, msg );
    }

    // Bootstrap method of the string call site; looked up by its name in lookupHandle()
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Finds a static method of this class by name and by a descriptor string resolved at
            // run time, adapts it to the requested type with asType, and wraps it in a
            // MutableCallSite.
            return new MutableCallSite( caller.findStatic( StringTable.class, new String( new byte[] { 97 }, StandardCharsets.UTF_8),
                                                           MethodType.fromMethodDescriptorString( BlacklistTexts.F("\u052b\u054d\u054f\u052f\u0553\u0572\u056a\u0580\u056c\u053b\u0579\u056f\u057d\u0577\u0540\u0565\u0587\u0586\u057e\u0584\u057e\u0553", (byte) 71, 70 ), StringTable.class.getClassLoader() ) ).asType( type ) );
        } catch (Exception exception) {
            // Every lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the original exception as cause.
            throw new RuntimeException( BlacklistTexts.B("\u0170\u017d\u017c\u013f\u017f\u017b\u0176\u017f\u018a\u0179\u0146\u0179\u0187\u018e\u0184\u017e\u018c\u0192\u014e\u04c0\u04c4\u04c5\u04d6\u04de\u04ce\u04e1\u04dc\u0162",
                                        (byte) 71, 66 ) + name + AddressStrings.E("\u053d", (byte) 71, 69 ) + type.toString(), exception );
        }
    }

    private static void initEncodedStrings() {
        try {
            keySeed = -7115906856671308068L;
            // The key is the seed XORed with a fixed mask and split into bytes with the most
            // significant first: byte j comes from shifting left by j*8 and then unsigned right by
            // 56, so a value of 0x0102030405060708 would give the bytes 01 through 08.
            long combinedKey = keySeed ^ 0x2f2db767eade1d3eL;
            Cipher desCipher = Cipher.getInstance( new String( new byte[] { (byte)( 6 + 62 ), (byte)( 10 + 59 ), (byte)( 74 + 9 ), (byte)( 42 + 5 ), 67, (byte)( 49 + 17 ), (byte)( 19 + 48 ), (byte)( 4 + 43 ), (byte)( 65 + 15 ), (byte)( 36 + 39 ), (byte)( 64 + 3 ), (byte)( 61 + 22 ), (byte)( 34 + 19 ), (byte)( 8 + 72 ), (byte)( 52 + 45 ), 100, (byte)( 95 + 5 ), (byte)( 64 + 41 ), (byte)( 58 + 52 ), (byte)( 9 + 94 ) }, StandardCharsets.UTF_8 ) );
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( new String( new byte[] { 68, (byte)( 13 + 56 ), 83 }, StandardCharsets.UTF_8 ) );
            byte[] keyBytes = new byte[ 8 ];
            keyBytes[ 0 ] = (byte)( (int) ( combinedKey >>> 56 ) );
            for (int j = 1;
                    j < 8;
                    j++) {
                keyBytes[ j ] = (byte)( (int) ( combinedKey << j * 8 >>> 56 ) );
            }

            // DESKeySpec takes its key from the first eight bytes of the array.
            DESKeySpec desKeySpec = new DESKeySpec( keyBytes );
            SecretKey secretKey = keyFactory.generateSecret( desKeySpec );
            IvParameterSpec iv = new IvParameterSpec( new byte[ 8 ] );
            // Mode 2 is Cipher.DECRYPT_MODE.
            desCipher.init( 2, secretKey, iv );
            int len = 1;
            for (int i = 0; i < len; ++i) {
                switch (i) {
                    case 0: {
                        // Stores the entry for index 0. The method a later Base64-decodes it, so
                        // the decoder's result must be valid Base64 text.
                        encodedStrings[ 0 ] = StringDecoder2.D("\u055f\u0544\u052f\u0544\u0533\u0568\u053d\u0562\u0558\u0567\u057a\u0553\u0531\u056a\u0568\u056e\u0579\u0553\u0533\u0538\u0582\u054c\u0549\u054a",
                                                               (byte) 107, 68 );
                        continue;
                    }
                    case 1: {
                        encodedStrings[ 0 ] = StringDecoderA.E("\u0590\u0575\u0560\u0575\u0564\u0599\u056e\u0593\u0589\u0598\u05ab\u05ab\u058a\u059d\u059b\u05a9\u0579\u057e\u0588\u05a4\u05a9\u05a9\u05a4\u05aa\u0574\u0581\u0575\u05b4\u0587\u057d\u05b4\u057c",
                                                               (byte) 107, 69 );
                        continue;
                    }
                    case 2: {
                        encodedStrings[ 0 ] = StringCipherE.D("\u0547\u055a\u0549\u0568\u055d\u0562\u0570\u0569\u0535\u0558\u0571\u0534\u0572\u0549\u0570\u0568\u055f\u054f\u0539\u0583\u0560\u0536\u0543\u0580\u0556\u055a\u0566\u054a\u0573\u0562\u053f\u058b",
                                                              (byte) 107, 68 );
                        continue;
                    }
                    case 4: {
                        encodedStrings[ 0 ] = BlacklistTexts.A("\u019c\u01c1\u01bf\u019b\u01c4\u01c3\u01a5\u01c6\u01a7\u01ac\u01b6\u01c3\u01d2\u01d2\u01b1\u018f\u01b5\u0191\u01bd\u01b5\u019d\u01cc\u01a3\u01a3\u01e5\u01bd\u01b6\u01df\u01b7\u01a6\u01cd\u01c3",
                                                               (byte) 107, 65 );
                        continue;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any Throwable, checked ones included, leave unchanged, so class
            // initialization fails with the original exception as its cause.
            throw rethrow( throwable );
        }
    }

    // Decrypts and caches an entry of the string table; looked up by its name in c()
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache is checked before the key is used. On a hit the cached text is returned
        // whatever key is passed, so a later call for the same index with a different key still
        // gets the first result.
        long keyMask = 0x10L;
        // The DES key is the caller's key XORed with 0x10 and with the same fixed mask used in
        // initEncodedStrings, then split into bytes below.
        long combinedKey = key ^ keyMask ^ 0x2f2db767eade1d3eL;
        if (decryptedCache[ index ] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance( new String( new byte[] { (byte)( 30 + 38 ), (byte)( 30 + 39 ), (byte)( 54 + 29 ), (byte)( 44 + 3 ), (byte)( 52 + 15 ), (byte)( 28 + 38 ), (byte)( 39 + 28 ), 47, (byte)( 18 + 62 ), (byte)( 47 + 28 ), (byte)( 47 + 20 ), (byte)( 40 + 43 ), (byte)( 20 + 33 ), (byte)( 79 + 1 ), (byte)( 22 + 75 ), (byte)( 63 + 37 ), (byte)( 3 + 97 ), (byte)( 31 + 74 ), (byte)( 106 + 4 ), (byte)( 97 + 6 ) }, StandardCharsets.UTF_8 ) );
                keyFactory = SecretKeyFactory.getInstance( new String( new byte[] { 68, 69, (byte)( 38 + 45 ) }, StandardCharsets.UTF_8 ) );
            } catch (Exception e) {
                // Only a failure to obtain the cipher or the key factory is wrapped. Key, spec and
                // decryption exceptions leave through the throws clause unchanged.
                throw new RuntimeException( CipherStringsFive.F("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08b8\u08bc\u08bd\u08ce\u08d6\u08c6\u08d9\u08d4",
                                                                (byte) 73, 70 ) );
            }
            byte[] keyBytes = new byte[ 8 ];
            keyBytes[ 0 ] = (byte)( (int) ( combinedKey >>> 56 ) );
            for (int j = 1; j < 8; ++j) {
                keyBytes[ j ] = (byte)( (int) ( combinedKey << j * 8 >>> 56 ) );
            }
            DESKeySpec desKeySpec = new DESKeySpec( keyBytes );
            SecretKey desKey = keyFactory.generateSecret( desKeySpec );
            IvParameterSpec iv = new IvParameterSpec( new byte[ 8 ] );
            desCipher.init( 2, desKey, iv );
            // A malformed entry makes the Base64 decoder throw IllegalArgumentException. A null
            // entry throws NullPointerException before anything is cached, so a later call tries
            // again.
            byte[] decoded = Base64.getDecoder().decode( encodedStrings[ index ] );
            byte[] decrypted = desCipher.doFinal( decoded );
            String decryptedString = new String( decrypted, StandardCharsets.UTF_8 );
            decryptedCache[ index ] = decryptedString;
        }
        return decryptedCache[ index ];
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked exception is thrown
     * without being declared. The RuntimeException return type only lets callers write throw
     * rethrow(t); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokeDecrypt(int index, long key) {
        // Slot 0 holds the linked call site and slot 1 the bootstrap handle, so each is linked at
        // most once and then reused.
        CallSiteLinker lookupCacheEntry = CallSiteLinker.cells.get( 0 );
        if (lookupCacheEntry == null) {
            try {
                // The name string is passed through to c, which uses it only in its error message.
                Object bootstrapCacheEntry = CallSiteLinker.site( lookupHandle(), MethodHandles.lookup(), "\u3e80", decryptType() );
                lookupCacheEntry = CallSiteLinker.keep( 0, bootstrapCacheEntry, null );
            } catch (LinkageError linkageError) {
                // A LinkageError is cached as well, so every later call rethrows the same error
                // instead of linking again.
                lookupCacheEntry = CallSiteLinker.keep( 0, null, linkageError );
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type that decryptType gives; site
            // has already checked that the target has that type, and the String cast keeps the
            // call type matching.
            return (String) ( (CallSite) lookupCacheEntry.get() ).getTarget().invokeExact( index, key );
        } catch (Throwable throwable) {
            // pass rethrows unchanged whatever the target throws, including a's checked
            // exceptions.
            throw CallSiteLinker.pass( throwable );
        }
    }

    private static MethodHandle lookupHandle() {
        CallSiteLinker lookupCacheEntry = CallSiteLinker.cells.get( 1 );
        if (lookupCacheEntry == null) {
            try {
                // The type (Lookup, String, MethodType) to Object matches c's signature exactly,
                // as findStatic requires.
                MethodHandle methodHandleCacheEntry = MethodHandles.lookup().findStatic( StringTable.class, "c", bootstrapType() );
                lookupCacheEntry = CallSiteLinker.keep( 1, methodHandleCacheEntry, null );
            } catch (ReflectiveOperationException exception) {
                // failure turns the reflective exception into the matching LinkageError, so both
                // failure paths cache the same kind of error.
                lookupCacheEntry = CallSiteLinker.keep( 1, null, CallSiteLinker.failure( exception ) );
            } catch (LinkageError linkageError) {
                lookupCacheEntry = CallSiteLinker.keep( 1, null, linkageError );
            }
        }
        // get throws the cached error if the lookup failed.
        return (MethodHandle) lookupCacheEntry.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameterTypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType( Object.class, parameterTypes );
    }

    private static MethodType decryptType() {
        Class[] parameterTypes = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType( String.class, parameterTypes );
    }

    private static final class CallSiteLinker {
        /**
         * keep uses compareAndSet, so under a race the first stored entry wins and every caller
         * gets that same entry back.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>( 2 );
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            cells.compareAndSet( i, null, new CallSiteLinker( value, error ) );
            return cells.get( i );
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object res = boot.invokeWithArguments( args );
                if (!( res instanceof CallSite )) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested MethodType in
                // args[2]. Errors pass through and any other throwable is wrapped in
                // BootstrapMethodError, as when the JVM links invokedynamic.
                if (!( (CallSite) res ).getTarget().type().equals( args[ 2 ] )) {
                    throw new WrongMethodTypeException();
                }
                return res;
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError( ex );
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType( 0 ) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity( (Class) args[ 2 ] ).invoke( boot.invokeWithArguments( args ) );
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError( ex );
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // If the cause is already a LinkageError it is used as it is. Otherwise the exception
            // type is mapped, for example a NoSuchMethodException from findStatic becomes a
            // NoSuchMethodError, and any unmapped type becomes an IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError( ex.getMessage() );
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError( ex.getMessage() );
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError( ex.getMessage() );
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError( ex.getMessage() );
            }
            // The cause is the underlying cause when one exists, else the reflective exception
            // itself.
            err.initCause( ex.getCause() == null ? ex : ex.getCause() );
            return err;
        }

        /**
         * Same unchecked rethrow as rethrow in the outer class; it never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
