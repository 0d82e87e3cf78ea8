/*
 * Logs how far a shared counter has got against a fixed total, as a count and a ratio, on each
 * timer run. It cancels itself once a shared flag is set. The four text pieces of each line come
 * from encrypted literals. The static initializer fills encryptedStrings, and each linkedStringN
 * lazily links a call site through bootstrap to method a. Method a decrypts one entry on first use
 * and caches it in decryptedStrings. Linkage keeps the first link result or link failure for each
 * slot in a shared array.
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ProgressTask extends TimerTask {

    /**
     * Shared with whatever does the counting. It is read once per run.
     */
    final AtomicInteger counter;
    /**
     * The total the count is measured against. It goes with the count to both
     * MessageFormatter.formatCount and SafeParser.ratio.
     */
    final long period;
    /**
     * Shared stop flag. Once it is true, the next run cancels this task instead of logging.
     */
    final AtomicBoolean cancelled;

    @Override
    public void run() {
        // Checked first so that a stopped run prints nothing. TimerTask.cancel stops further runs
        // of this task only, not the Timer itself.
        if (cancelled.get()) {
            cancel();
            return;
        }
        // Read once so the count and the ratio in one line agree, even if the counter changes in
        // between.
        int current = counter.get();
        // Builds the line as prefix, count with its label, separator, ratio, then suffix. Each
        // piece is fetched by its index, with its key XORed with its mask before being passed on.
        ConsoleLogger.log(linkedString0(prefixIndex, prefixKey ^ prefixKeyMask) + MessageFormatter.formatCount(current, period, countFormatCode, linkedString1(countLabelIndex, countLabelKey ^ countLabelKeyMask)) +
                           linkedString2(separatorIndex, separatorKey) + MessageFormatter.formatValue(SafeParser.ratio(current, period), ratioFormatCode) + linkedString3(suffixIndex, suffixKey ^ suffixKeyMask));
    }

    ProgressTask( AtomicBoolean cancelled, AtomicInteger counter, long period) {
        this.cancelled = cancelled;
        this.counter = counter;
        this.period = period;
    }
    /**
     * Index and key pairs for the four text pieces. Each index selects a slot in encryptedStrings
     * and decryptedStrings, so it must stay within 0 to 3.
     */
    private static int prefixIndex = 0;
    private static long prefixKey = Long.reverse( -5266764931347641961L );
    private static long prefixKeyMask = Long.reverse( -6629298651489370112L );
    /**
     * Passed unchanged to MessageFormatter, which interprets it.
     */
    private static int countFormatCode = 50;
    private static int countLabelIndex = 1;
    private static long countLabelKey = Long.reverse( -5266764931347641961L );
    private static long countLabelKeyMask = Long.reverse( -6629298651489370112L );
    private static int separatorIndex = 2;
    private static long separatorKey = Long.reverse( 1362533720141728151L );
    private static int ratioFormatCode = 2;
    private static int suffixIndex = 3;
    private static long suffixKey = Long.reverse( -5266764931347641961L );
    private static long suffixKeyMask = Long.reverse( -6629298651489370112L );
    private static long keySeed;
    /**
     * Both arrays are indexed by piece index. A decryptedStrings slot stays null until method a
     * first decrypts it, and then holds the cached text.
     */
    private static String[] encryptedStrings = new String[ 4 ];
    private static String[] decryptedStrings = new String[ 4 ];
    static {
        // Runs once at class load, before any run or linkedStringN call can read encryptedStrings.
        // A failure here leaves the class uninitialized.
        initEncryptedStrings();
    }
    private static void initEncryptedStrings(){
        try{
            keySeed = -1616702171560208531L;
            // The same fixed XOR constant that method a applies to its keys.
            long seedKey = keySeed ^ 0xfdae39b68e13bed1L;
            Cipher cipher = Cipher.getInstance( new String( new byte[]{}, StandardCharsets.UTF_8 ) );
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( new String( new byte[]{}, StandardCharsets.UTF_8 ) );
            // Splits the 64-bit value into eight bytes, most significant first. Byte i is found by
            // shifting left 8*i bits and keeping the top 8 bits. For example, 0x0102030405060708
            // gives the bytes 01 through 08.
            byte[] keyBytes = new byte[ 8 ];
            keyBytes[ 0 ] = ( ( byte ) ( seedKey >>> 56 ) );
            for( int index = 1; index < 8; index++ ) {
                keyBytes[ index ] = ( ( byte ) ( seedKey << ( index * 8 ) >>> 56 ) );
            }
            DESKeySpec keySpec = new DESKeySpec( keyBytes );
            Key secretKey = keyFactory.generateSecret( keySpec );
            IvParameterSpec iv = new IvParameterSpec( new byte[ 8 ] );
            // Mode value 2 is Cipher.DECRYPT_MODE.
            cipher.init( ( 1 << 1 ), secretKey, iv );
            // Only the first round runs; the later cases are never reached.
            int rounds = 1;
            for( int round = 0; round < rounds; round++ ) {
                switch( round ){
                    case 0: {
                        // Each slot gets its Base64 text from an external helper. The byte 36 and
                        // the number passed with it are handed to that helper as they are.
                        encryptedStrings[ 0 ] = MessageTextQ.restore( "", ( byte ) 36, 70 );
                        encryptedStrings[ 1 ] = MessageTextL.unscramble( "", ( byte ) 36, 68 );
                        encryptedStrings[ 2 ] = AtomicLongDecoder.reveal( "", ( byte ) 36, 69 );
                        encryptedStrings[ 3 ] = CipherDecoderSeven.decode( "", ( byte ) 36, 66 );
                        break;
                    }
                    case 1 : {
                        encryptedStrings[ 0 ] = LiteralDecoderTwo.unmask( "", ( byte ) 36, 65 );
                        encryptedStrings[ 1 ] = MessageTextV.unscramble( "", ( byte ) 36, 68 );
                        encryptedStrings[ 2 ] = LiteralDecoderTwo.restore( "", ( byte ) 36, 70 );
                        encryptedStrings[ 3 ] = MessageTextQ.decrypt( "", ( byte ) 36, 67 );
                        break;
                    }
                    case 2 : {
                        encryptedStrings[ 0 ] = CipherDecoderSeven.decode( "", ( byte ) 36, 66 );
                        break;
                    }
                    case 4 : {
                        encryptedStrings[ 0 ] = DescriptorDecoder.decode( "", ( byte ) 36, 66 );
                        break;
                    }
                }
            }
        }
        catch( Throwable thrown ) {
            // Lets any failure, checked or not, leave unchanged. The RuntimeException return type
            // exists only so the call can be written after throw.
            throw rethrow( thrown );
        }
    }

    // Binds a call site to the static method named "a" of this class.
    private static Object bootstrap( MethodHandles.Lookup lookup, String name, MethodType type ) {
        try {
            // Finds method a by a descriptor from TargetTypeDecoder, then uses asType to adapt it
            // to the call site's type. That type is siteType, so invokeExact in linkedStringN
            // matches.
            return new MutableCallSite( lookup.findStatic( ProgressTask.class, new String( new byte[]{ 97 }, StandardCharsets.UTF_8 ),
                    MethodType.fromMethodDescriptorString( TargetTypeDecoder.decode( "", ( byte ) 108, 66 ),
                            ProgressTask.class.getClassLoader() ) ).asType( type ) );
        }
        catch( Exception failure ) {
            // A lookup or adaptation failure becomes a RuntimeException that names the site and
            // its type and keeps the original as its cause.
            throw new RuntimeException( LinkFailureText.decrypt( "", ( byte ) 108, 67 ) + name
                    + LinkFailureDetailText.decrypt( "", ( byte ) 108, 67 ) + type.toString(), failure );
        }
    }

    /**
     * XORs the given key with 0x25 and a fixed constant, builds a DES key from the result as the
     * initializer does, decrypts the Base64 text at index, and caches the plaintext. Later calls
     * with the same index return the cache without using key, so the first key given for an index
     * decides its text.
     */
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException{
        long derivedKey = key;
        derivedKey ^= 0x25L;
        derivedKey ^= 0xfdae39b68e13bed1L;
        if( decryptedStrings[ index ] == null ) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance( new String( new byte[]{}, StandardCharsets.UTF_8 ) );
                keyFactory = SecretKeyFactory.getInstance( new String( new byte[]{}, StandardCharsets.UTF_8 ) );
            }
            catch( Exception failure ) {
                // A failure to obtain the cipher or key factory is rethrown unchecked, with a
                // message from LiteralDecoderFive.
                throw new RuntimeException( LiteralDecoderFive.unscramble( "", ( byte ) 46, 68 ) );
            }
            byte[] keyBytes = new byte[ 8 ];
            keyBytes[ 0 ] = ( ( byte ) ( derivedKey >>> 56 ) );
            for( int position = 1; position < 8; position++ ) {
                keyBytes[ position ] = ( ( byte ) ( derivedKey << ( position * 8 ) >>> 56 ) );
            }
            DESKeySpec keySpec = new DESKeySpec( keyBytes );
            Key secretKey = keyFactory.generateSecret( keySpec );
            IvParameterSpec iv = new IvParameterSpec( new byte[ 8 ] );
            cipher.init( ( 1 << 1 ), secretKey, iv );
            // Throws IllegalArgumentException if the slot does not hold valid Base64.
            final byte[] encrypted = Base64.getDecoder().decode( encryptedStrings[ index ] );
            final byte[] plain = cipher.doFinal( encrypted );
            decryptedStrings[ index ] = new String( plain, StandardCharsets.UTF_8 );
        }
        return decryptedStrings[ index ];
    }

    @SuppressWarnings( "unchecked" )
    private static final <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T{
        throw (T) thrown;
    }

    // Caches each linked call site, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Five slots: 0, 2, 3 and 4 hold the call sites of linkedString0 to linkedString3, and
         * slot 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<Linkage> GUARD = new AtomicReferenceArray<>( 5 );
        final Object value;
        final LinkageError error;
        Linkage( final Object value, final LinkageError error ) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps only the first Linkage stored in a slot. A thread that loses the
         * race gets the winner's Linkage back, so all callers of a slot see one value or one
         * error.
         */
        static Linkage create( final int idx, final Object value, final LinkageError error ){
            GUARD.compareAndSet( idx, null, new Linkage( value, error ) );
            return GUARD.get( idx );
        }
        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object getValue() {
            if( this.error != null ){
                throw this.error;
            }
            return this.value;
        }
        /**
         * Calls the bootstrap with lookup, name and type. It accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested type. Errors pass through,
         * and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object linkSite(final MethodHandle bootstrap, final Object ... arguments){
            try {
                final Object result = bootstrap.invokeWithArguments( arguments );
                if( !( result instanceof CallSite ) ) {
                    throw new ClassCastException();
                }
                if( !( (CallSite) result ).getTarget().type().equals( arguments[ 2 ] ) ) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch( final Error E ) {
                throw E;
            }
            catch( final Throwable T ) {
                throw new BootstrapMethodError( T );
            }
        }

        static Object linkConstant(final MethodHandle bootstrap, final Object ... argv){
            try {
                if( bootstrap.type().parameterCount() >= 2 ){
                    if( bootstrap.type().parameterType( 0 ) == MethodHandles.Lookup.class ) {
                        return MethodHandles.identity( (Class<?>) argv[ 2 ] ).invoke( bootstrap.invokeWithArguments( argv ) );
                    }
                }
                throw new BootstrapMethodError();
            }
            catch( final Error E ) {
                throw E;
            }
            catch( final Throwable T ) {
                throw new BootstrapMethodError( T );
            }
        }
        /**
         * Returns a LinkageError cause unchanged. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error, and anything else
         * to IncompatibleClassChangeError. The cause is set to the original's cause, or to the
         * exception itself when it has none.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException E){
            if( E.getCause() instanceof LinkageError ) {
                return (LinkageError) E.getCause();
            }
            LinkageError L = new IncompatibleClassChangeError( E.getMessage() );
            if( E instanceof IllegalAccessException ) {
                L = new IllegalAccessError( E.getMessage() );
            }
            if( E instanceof NoSuchMethodException ) {
                L = new NoSuchMethodError( E.getMessage() );
            }
            if( E instanceof NoSuchFieldException ) {
                L = new NoSuchFieldError( E.getMessage() );
            }
            L.initCause( E.getCause() == null ? E : E.getCause() );
            return L;
        }
        @SuppressWarnings( "unchecked" )
        static final <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T{
            throw (T) thrown;
        }
    }

    /**
     * Links slot 0 on the first call, then invokes the target with exactly (int, long) and casts
     * the result to String. These must match siteType or invokeExact fails. Any failure, including
     * a cached link error, is thrown unchecked.
     */
    private static final String linkedString0(final int param0, final long param1){
        Linkage linkedCallSite = Linkage.GUARD.get( 0 );
        if( linkedCallSite == null ){
            try {
                linkedCallSite = Linkage.create( 0, Linkage.linkSite( bootstrapHandle(), MethodHandles.lookup(), "", siteType() ), null );
            }
            catch( final LinkageError E ) {
                linkedCallSite = Linkage.create( 0, null, E );
            }
        }
        try {
            return (String) ( (CallSite) linkedCallSite.getValue() ).getTarget().invokeExact( param0, param1 );
        }
        catch( final Throwable throwable ) {
            throw Linkage.sneakyThrow( throwable );
        }
    }

    /**
     * Resolves the bootstrap method with bootstrapType on first use and caches it in slot 1. All
     * four linkedStringN share this handle, or share its stored error.
     */
    private static final MethodHandle bootstrapHandle(){
        Linkage csg = Linkage.GUARD.get( 1 );
        if( csg == null ) {
            try {
                csg = Linkage.create( 1, MethodHandles.lookup().findStatic(ProgressTask.class, "", bootstrapType()), null );
            }
            catch( final ReflectiveOperationException E ) {
                csg = Linkage.create( 1, null, Linkage.toLinkageError( E ) );
            }
            catch( final LinkageError E ) {
                csg = Linkage.create( 1, null, E );
            }
        }
        return (MethodHandle) csg.getValue();
    }

    /**
     * Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
     */
    private static final MethodType bootstrapType() {
        Class<?> lookupClass = MethodHandles.Lookup.class;
        return MethodType.methodType( Object.class, new Class<?>[]{ lookupClass, String.class, MethodType.class });
    }

    /**
     * The type each linked site must have, matching method a's (int, long) parameters and String
     * result.
     */
    private static final MethodType siteType() {
        return MethodType.methodType( String.class, new Class<?>[]{ int.class, long.class } );
    }

    /**
     * Works the same way as linkedString0, but uses slot 2.
     */
    private static final String linkedString1(final int param0, final long param1){
        Linkage linkedCallSite = Linkage.GUARD.get( 2 );
        if( linkedCallSite == null ){
            try {
                linkedCallSite = Linkage.create( 2, Linkage.linkSite( bootstrapHandle(), MethodHandles.lookup(), "", siteType() ), null );
            }
            catch( final LinkageError E ) {
                linkedCallSite = Linkage.create( 2, null, E );
            }
        }
        try {
            return (String) ( (CallSite) linkedCallSite.getValue() ).getTarget().invokeExact( param0, param1 );
        }
        catch( final Throwable throwable ) {
            throw Linkage.sneakyThrow( throwable );
        }
    }

    /**
     * Works the same way as linkedString0, but uses slot 3.
     */
    private static final String linkedString2(final int param0, final long param1){
        Linkage linkedCallSite = Linkage.GUARD.get( 3 );
        if( linkedCallSite == null ){
            try {
                linkedCallSite = Linkage.create( 3, Linkage.linkSite( bootstrapHandle(), MethodHandles.lookup(), "", siteType() ), null );
            }
            catch( final LinkageError E ) {
                linkedCallSite = Linkage.create( 3, null, E );
            }
        }
        try {
            return (String) ( (CallSite) linkedCallSite.getValue() ).getTarget().invokeExact( param0, param1 );
        }
        catch( final Throwable throwable ) {
            throw Linkage.sneakyThrow( throwable );
        }
    }

    /**
     * Works the same way as linkedString0, but uses slot 4.
     */
    private static final String linkedString3(final int param0, final long param1){
        Linkage linkedCallSite = Linkage.GUARD.get( 4 );
        if( linkedCallSite == null ){
            try {
                linkedCallSite = Linkage.create( 4, Linkage.linkSite( bootstrapHandle(), MethodHandles.lookup(), "", siteType() ), null );
            }
            catch( final LinkageError E ) {
                linkedCallSite = Linkage.create( 4, null, E );
            }
        }
        try {
            return (String) ( (CallSite) linkedCallSite.getValue() ).getTarget().invokeExact( param0, param1 );
        }
        catch( final Throwable throwable ) {
            throw Linkage.sneakyThrow( throwable );
        }
    }


}
