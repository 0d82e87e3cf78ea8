package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class FrameDecoder extends ByteToMessageDecoder
{

    private static       int                   logCheckLevel;
    private static       long                  string5Key;
    private static       int                   fullHeaderBytes     = Integer.reverse( -1073741824 );
    private static       long                  string2Key;
    private static       long                  string4Mask;
    private final        ClientConnection      connection;
    private static       long                  active;
    private static       int                   string2Index;
    private static       String[]              encryptedStrings;
    private static       int                   string3Index;
    private static       int                   largeHeaderBytes;
    private static       int                   fixedLimitSource;
    private static       long                  string6Key;
    private static       int                   restoredHeaderBytes;
    private static       int                   headerStart;
    private static       long                  string5Mask;
    private static       long                  stringSeed;
    private static       int                   string6Index;
    private static       int                   smallHeaderBytes;
    private static       int                   string5Index;
    private static       int                   errorArgCount;
    private static       long                  string1Key;
    private static       int                   encIndex;
    private static final int                   fixedLimit;
    private static       String[]              decryptedStrings;
    private static       int                   string1Index;
    private final        PacketTracker         tracker;
    public static final  String                banner;
    private static       long                  string4Key;
    private static       long                  string3Key;
    private static       int                   warnArgCount;
    private static       long                  keyAd;
    private static       long                  string1Mask;
    private static       int                   string4Index;
    private static       int                   encryptedCount;
    private static       int                   decryptedCount;
    private static       int                   smallFrameLimit     = ( -100663296 >>> 54 | -100663296 << ~54 + 1 ) & ~0;
    private final        ConnectionBlocker     blocker;
    private static       int                   string3Mask;
    private              int                   maxHeaderBytes      = PluginSettings.isLargeFramesEnabled()
            ? FrameDecoder.largeHeaderBytes : FrameDecoder.smallHeaderBytes;

    static
    {
        headerStart = Integer.reverse( 0 );
        string6Index = Integer.reverse( 0 );
        string6Key = Long.reverse( -4799318393086450567L );
        errorArgCount = 0 >>> 48 | 0 << -48;
        restoredHeaderBytes = ( 3145728 >>> 84 | 3145728 << -84 ) & ~0;
        logCheckLevel = Integer.reverse( 0 );
        string1Index = Integer.reverse( Integer.MIN_VALUE );
        string1Key = Long.reverse( -764093126962486151L );
        string1Mask = Long.reverse( 5188146770730811392L );
        string2Index = Integer.reverse( 1073741824 );
        string2Key = Long.reverse( -4799318393086450567L );
        string3Index = 24 >>> 195 | 24 << -195;
        string3Mask = Integer.reverse( -1 );
        string3Key = Long.reverse( -4799318393086450567L );
        string4Index = ( 128 >>> 197 | 128 << -197 ) & ~0;
        string4Key = Long.reverse( -764093126962486151L );
        string4Mask = Long.reverse( 5188146770730811392L );
        string5Index = ( 1342177280 >>> 220 | 1342177280 << ~220 + 1 ) & ~0;
        string5Key = Long.reverse( -764093126962486151L );
        string5Mask = Long.reverse( 5188146770730811392L );
        warnArgCount = Integer.reverse( 0 );
        largeHeaderBytes = Integer.reverse( -1073741824 );
        smallHeaderBytes = 128 >>> 38 | 128 << ~38 + 1;
        decryptedCount = Integer.reverse( -536870912 );
        encryptedCount = ( 469762048 >>> 122 | 469762048 << -122 ) & ~0;
        encIndex = Integer.reverse( 1610612736 );
        active = Long.reverse( -764093126962486151L );
        keyAd = Long.reverse( 5188146770730811392L );
        fixedLimitSource = Integer.reverse( 398458880 );
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStringTable();
        banner = decodeString0( encIndex, active ^ keyAd );
        fixedLimit = fixedLimitSource;
    }

    private static
    void initStringTable()
    {
        try
        {
            stringSeed = -7050763385924311377L;
            final long key = stringSeed ^ 0x436b7c8e5caf935aL;
            final Cipher cipher = Cipher.getInstance( new String( new byte[]{}, StandardCharsets.UTF_8 ) );
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( new String( new byte[]{},
                    StandardCharsets.UTF_8 ) );
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) ( key >>> 56 );
            for( int i = 1; i < 8; i++ )
            {
                keyBytes[i] = (byte) (int) ( key << i * 8 >>> 56 );
            }
            cipher.init( 2, keyFactory.generateSecret( new DESKeySpec( keyBytes ) ),
                    new IvParameterSpec( new byte[8] ) );
            final int rounds = 1;
            for( int round = 0; round < rounds; round++ )
            {
                switch( round )
                {
                    case 0:
                        encryptedStrings[0] = KeyCodec.reveal( "", (byte) 1, 70 );
                        encryptedStrings[1] = TextCodec.decode( "", (byte) 1, 65 );
                        encryptedStrings[2] = TextCodec.unmask( "", (byte) 1, 66 );
                        encryptedStrings[3] = MessageCodec.unscramble( "", (byte) 1, 68 );
                        encryptedStrings[4] = LiteralCodec.unmask( "", (byte) 1, 66 );
                        encryptedStrings[5] = ResourceCodec.reveal( "", (byte) 1, 70 );
                        encryptedStrings[6] = TextCodec.unmask( "", (byte) 1, 66 );
                        break;
                    case 1:
                        encryptedStrings[0] = SymbolCodec.decode( "", (byte) 1, 65 );
                        encryptedStrings[1] = ResourceCodec.unmask( "", (byte) 1, 66 );
                        encryptedStrings[2] = CharCodec.unscramble( "", (byte) 1, 68 );
                        encryptedStrings[3] = MaskCodec.unmask( "", (byte) 1, 66 );
                        encryptedStrings[4] = ByteCodec.unmask( "", (byte) 1, 66 );
                        encryptedStrings[5] = KeyCodec.unpack( "", (byte) 1, 67 );
                        encryptedStrings[6] = KeyCodec.decode( "", (byte) 1, 65 );
                        break;
                    case 2:
                        encryptedStrings[0] = ShiftCodec.unpack( "", (byte) 1, 67 );
                        break;
                    case 4:
                        encryptedStrings[0] = ResourceCodec.decipher( "", (byte) 1, 69 );
                        break;
                    default:
                        break;
                }
            }
        }
        catch( final Throwable thrown )
        {
            throw sneakyThrow( thrown );
        }
    }

    // Resolved by name from bootstrapCallSite; decrypts and caches the string at the given index.
    private static
    String a( final int index, final long key )
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException
    {
        final long desKey = key ^ 0x12L ^ 0x436b7c8e5caf935aL;
        if( decryptedStrings[index] == null )
        {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try
            {
                cipher = Cipher.getInstance( new String( new byte[]{}, StandardCharsets.UTF_8 ) );
                keyFactory = SecretKeyFactory.getInstance( new String( new byte[]{}, StandardCharsets.UTF_8 ) );
            }
            catch( final Exception e )
            {
                throw new RuntimeException( FaultCodec.unpack( "", (byte) 85, 67 ) );
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) ( desKey >>> 56 );
            for( int i = 1; i < 8; i++ )
            {
                keyBytes[i] = (byte) (int) ( desKey << i * 8 >>> 56 );
            }
            cipher.init( 2, keyFactory.generateSecret( new DESKeySpec( keyBytes ) ),
                    new IvParameterSpec( new byte[8] ) );
            decryptedStrings[index] = new String( cipher.doFinal( Base64.getDecoder().decode( encryptedStrings[index] ) ),
                    StandardCharsets.UTF_8 );
        }
        return decryptedStrings[index];
    }

    private static
    Object bootstrapCallSite( final MethodHandles.Lookup lookup, final String name, final MethodType type )
    {
        try
        {
            return new MutableCallSite( lookup.findStatic( FrameDecoder.class,
                    new String( new byte[]{ 97 }, StandardCharsets.UTF_8 ),
                    MethodType.fromMethodDescriptorString( TypeCodec.decipher( "", (byte) 110, 69 ),
                            FrameDecoder.class.getClassLoader() ) ).asType( type ) );
        }
        catch( final Exception e )
        {
            throw new RuntimeException( SymbolCodec.unmask( "", (byte) 110, 66 ) + name
                    + JoinCodec.decipher( "", (byte) 110, 69 ) + type.toString(), e );
        }
    }

    // Reads a var-int length prefix and emits the framed packet; malformed frames are rejected.
    private
    void readFrame( final ChannelHandlerContext context, final ByteBuf buf, final List< Object > list )
    {
        if( !context.channel().isActive() )
        {
            buf.skipBytes( buf.readableBytes() );
            return;
        }
        if( maxHeaderBytes < FrameDecoder.fullHeaderBytes && buf.readableBytes() > smallFrameLimit )
        {
            rejectFrame( context, buf );
            return;
        }
        buf.markReaderIndex();
        int index = FrameDecoder.headerStart;
        while( index < maxHeaderBytes )
        {
            if( !buf.isReadable() )
            {
                buf.resetReaderIndex();
                return;
            }
            if( buf.readByte() < 0 )
            {
                index++;
                continue;
            }
            buf.resetReaderIndex();
            final int length = VarIntReader.read( buf, maxHeaderBytes );
            if( length > 0 )
            {
                if( buf.readableBytes() < length )
                {
                    buf.resetReaderIndex();
                    return;
                }
                final ByteBuf frame = buf.slice( buf.readerIndex(), length ).retain();
                buf.skipBytes( length );
                list.add( frame );
                return;
            }
            break;
        }
        rejectFrame( context, buf );
    }

    private
    void rejectFrame( final ChannelHandlerContext context, final ByteBuf buf )
    {
        tracker.countInvalid();
        if( tracker.getState().isActive() )
        {
            blocker.block( connection.address );
        }
        if( PluginSettings.shouldLog( (byte) logCheckLevel ) )
        {
            final String reason = tracker.getState().isActive() ? decodeString1( string1Index, string1Key ^ string1Mask )
                    : decodeString2( string2Index, string2Key );
            PluginLog.info( decodeString3( string3Index & string3Mask, string3Key ) + reason
                    + decodeString4( string4Index, string4Key ^ FrameDecoder.string4Mask ) + connection.name
                    + decodeString5( string5Index, string5Key ^ string5Mask ), new Object[warnArgCount] );
        }
        buf.skipBytes( buf.readableBytes() );
        context.channel().close();
    }

    @Generated
    public
    void setMaxHeaderBytes( final int maxHeaderBytes )
    {
        this.maxHeaderBytes = maxHeaderBytes;
    }

    protected
    void decode( final ChannelHandlerContext context, final ByteBuf buf, final List< Object > list )
    {
        try
        {
            readFrame( context, buf, list );
        }
        catch( final Throwable e )
        {
            PluginLog.error( decodeString6( string6Index, FrameDecoder.string6Key ), e, new Object[errorArgCount] );
        }
    }

    @Generated
    public FrameDecoder( final ClientConnection connection, final ConnectionBlocker blocker,
            final PacketTracker tracker )
    {
        this.connection = connection;
        this.blocker = blocker;
        this.tracker = tracker;
    }

    public
    void restoreHeaderBytes()
    {
        maxHeaderBytes = restoredHeaderBytes;
    }

    private static
    < T extends Throwable > RuntimeException sneakyThrow( final Throwable t )
            throws T
    {
        throw (T) t;
    }

    private static
    String decodeString0( final int index, final long key )
    {
        FrameDecoder.CallSiteLinker linked = FrameDecoder.CallSiteLinker.cells.get( 0 );
        if( linked == null )
        {
            try
            {
                linked = FrameDecoder.CallSiteLinker
                        .keep( 0, FrameDecoder.CallSiteLinker.site( bootstrapHandle(), MethodHandles.lookup(), "",
                                siteType() ), (LinkageError) null);
            }
            catch( final LinkageError error )
            {
                linked = FrameDecoder.CallSiteLinker.keep( 0, null, error );
            }
        }

        try
        {
            return (String) ( (CallSite) linked.get() ).getTarget().invokeExact( index, key );
        }
        catch( final Throwable thrown )
        {
            throw FrameDecoder.CallSiteLinker.pass( thrown );
        }
    }

    private static
    MethodHandle bootstrapHandle()
    {
        FrameDecoder.CallSiteLinker linked = FrameDecoder.CallSiteLinker.cells.get( 1 );
        if( linked == null )
        {
            try
            {
                linked = FrameDecoder.CallSiteLinker
                        .keep(
                                1,
                                MethodHandles.lookup().findStatic( FrameDecoder.class, "",
                                        bootstrapType() ),
                                (LinkageError) null );
            }
            catch( final ReflectiveOperationException error )
            {
                linked = FrameDecoder.CallSiteLinker.keep( 1, null, FrameDecoder.CallSiteLinker.failure( error ) );
            }
            catch( final LinkageError error )
            {
                linked = FrameDecoder.CallSiteLinker.keep( 1, null, error );
            }
        }

        return (MethodHandle) linked.get();
    }

    private static
    MethodType bootstrapType()
    {
        final Class[] parameters = new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType( Object.class, parameters );
    }

    private static
    MethodType siteType()
    {
        final Class[] parameters = new Class[]{ Integer.TYPE, Long.TYPE };
        return MethodType.methodType( String.class, parameters );
    }

    private static
    String decodeString1( final int index, final long key )
    {
        FrameDecoder.CallSiteLinker linked = FrameDecoder.CallSiteLinker.cells.get( 2 );
        if( linked == null )
        {
            try
            {
                linked = FrameDecoder.CallSiteLinker
                        .keep( 2, FrameDecoder.CallSiteLinker.site( bootstrapHandle(), MethodHandles.lookup(), "",
                                siteType() ), (LinkageError) null);
            }
            catch( final LinkageError error )
            {
                linked = FrameDecoder.CallSiteLinker.keep( 2, null, error );
            }
        }

        try
        {
            return (String) ( (CallSite) linked.get() ).getTarget().invokeExact( index, key );
        }
        catch( final Throwable thrown )
        {
            throw FrameDecoder.CallSiteLinker.pass( thrown );
        }
    }

    private static
    String decodeString2( final int index, final long key )
    {
        FrameDecoder.CallSiteLinker linked = FrameDecoder.CallSiteLinker.cells.get( 3 );
        if( linked == null )
        {
            try
            {
                linked = FrameDecoder.CallSiteLinker
                        .keep( 3, FrameDecoder.CallSiteLinker.site( bootstrapHandle(), MethodHandles.lookup(), "",
                                siteType() ), (LinkageError) null);
            }
            catch( final LinkageError error )
            {
                linked = FrameDecoder.CallSiteLinker.keep( 3, null, error );
            }
        }

        try
        {
            return (String) ( (CallSite) linked.get() ).getTarget().invokeExact( index, key );
        }
        catch( final Throwable thrown )
        {
            throw FrameDecoder.CallSiteLinker.pass( thrown );
        }
    }

    private static
    String decodeString3( final int index, final long key )
    {
        FrameDecoder.CallSiteLinker linked = FrameDecoder.CallSiteLinker.cells.get( 4 );
        if( linked == null )
        {
            try
            {
                linked = FrameDecoder.CallSiteLinker
                        .keep( 4, FrameDecoder.CallSiteLinker.site( bootstrapHandle(), MethodHandles.lookup(), "",
                                siteType() ), (LinkageError) null);
            }
            catch( final LinkageError error )
            {
                linked = FrameDecoder.CallSiteLinker.keep( 4, null, error );
            }
        }

        try
        {
            return (String) ( (CallSite) linked.get() ).getTarget().invokeExact( index, key );
        }
        catch( final Throwable thrown )
        {
            throw FrameDecoder.CallSiteLinker.pass( thrown );
        }
    }

    private static
    String decodeString4( final int index, final long key )
    {
        FrameDecoder.CallSiteLinker linked = FrameDecoder.CallSiteLinker.cells.get( 5 );
        if( linked == null )
        {
            try
            {
                linked = FrameDecoder.CallSiteLinker
                        .keep( 5, FrameDecoder.CallSiteLinker.site( bootstrapHandle(), MethodHandles.lookup(), "",
                                siteType() ), (LinkageError) null);
            }
            catch( final LinkageError error )
            {
                linked = FrameDecoder.CallSiteLinker.keep( 5, null, error );
            }
        }

        try
        {
            return (String) ( (CallSite) linked.get() ).getTarget().invokeExact( index, key );
        }
        catch( final Throwable thrown )
        {
            throw FrameDecoder.CallSiteLinker.pass( thrown );
        }
    }

    private static
    String decodeString5( final int index, final long key )
    {
        FrameDecoder.CallSiteLinker linked = FrameDecoder.CallSiteLinker.cells.get( 6 );
        if( linked == null )
        {
            try
            {
                linked = FrameDecoder.CallSiteLinker
                        .keep( 6, FrameDecoder.CallSiteLinker.site( bootstrapHandle(), MethodHandles.lookup(), "",
                                siteType() ), (LinkageError) null);
            }
            catch( final LinkageError error )
            {
                linked = FrameDecoder.CallSiteLinker.keep( 6, null, error );
            }
        }

        try
        {
            return (String) ( (CallSite) linked.get() ).getTarget().invokeExact( index, key );
        }
        catch( final Throwable thrown )
        {
            throw FrameDecoder.CallSiteLinker.pass( thrown );
        }
    }

    private static
    String decodeString6( final int index, final long key )
    {
        FrameDecoder.CallSiteLinker linked = FrameDecoder.CallSiteLinker.cells.get( 7 );
        if( linked == null )
        {
            try
            {
                linked = FrameDecoder.CallSiteLinker
                        .keep( 7, FrameDecoder.CallSiteLinker.site( bootstrapHandle(), MethodHandles.lookup(), "",
                                siteType() ), (LinkageError) null);
            }
            catch( final LinkageError error )
            {
                linked = FrameDecoder.CallSiteLinker.keep( 7, null, error );
            }
        }

        try
        {
            return (String) ( (CallSite) linked.get() ).getTarget().invokeExact( index, key );
        }
        catch( final Throwable thrown )
        {
            throw FrameDecoder.CallSiteLinker.pass( thrown );
        }
    }

    private static final
    class CallSiteLinker
    {

        static final AtomicReferenceArray< FrameDecoder.CallSiteLinker > cells;
        final Object        value;
        final LinkageError  error;

        static
        {
            cells = new AtomicReferenceArray( 8 );
        }

        CallSiteLinker( final Object value, final LinkageError error )
        {
            this.value = value;
            this.error = error;
        }

        static
        FrameDecoder.CallSiteLinker keep( final int cell, final Object value, final LinkageError error )
        {
            FrameDecoder.CallSiteLinker.cells.compareAndSet( cell, null,
                    new FrameDecoder.CallSiteLinker( value, error ) );
            return (FrameDecoder.CallSiteLinker) FrameDecoder.CallSiteLinker.cells.get( cell );
        }

        Object get()
        {
            if( this.error != null )
            {
                throw this.error;
            }
            else
            {
                return this.value;
            }
        }

        static
        Object site( final MethodHandle bootstrap, final Object... arguments )
        {
            Object result;
            try
            {
                final Object made = bootstrap.invokeWithArguments( arguments );
                if( !( made instanceof CallSite ) )
                {
                    throw new ClassCastException();
                }

                result = made;
                if( ( (CallSite) made ).getTarget().type().equals( arguments[2] ) )
                {
                    return result;
                }

                throw new WrongMethodTypeException();
            }
            catch( final Error error )
            {
                throw error;
            }
            catch( final Throwable thrown )
            {
                throw new BootstrapMethodError( thrown );
            }
        }

        static
        Object constant( final MethodHandle bootstrap, final Object... arguments )
        {
            try
            {
                if( bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class )
                {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity( (Class) arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
            }
            catch( final Error error )
            {
                throw error;
            }
            catch( final Throwable thrown )
            {
                throw new BootstrapMethodError( thrown );
            }
        }

        static
        LinkageError failure( final ReflectiveOperationException thrown )
        {
            if( thrown.getCause() instanceof LinkageError )
            {
                return (LinkageError) thrown.getCause();
            }
            else
            {
                LinkageError error = new IncompatibleClassChangeError( thrown.getMessage() );
                if( thrown instanceof IllegalAccessException )
                {
                    error = new IllegalAccessError( thrown.getMessage() );
                }

                if( thrown instanceof NoSuchMethodException )
                {
                    error = new NoSuchMethodError( thrown.getMessage() );
                }

                if( thrown instanceof NoSuchFieldException )
                {
                    error = new NoSuchFieldError( thrown.getMessage() );
                }

                Throwable cause = thrown.getCause();
                if( thrown.getCause() == null )
                {
                    cause = thrown;
                }

                error.initCause( cause );

                return error;
            }
        }

        static
        < T extends Throwable > RuntimeException pass( final Throwable t )
                throws T
        {
            throw (T) t;
        }
    }

}
