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
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotScheduler
{

    private Timer timer;
    int counter;
    static int step;
    
    public void start(AntiBotPlugin2 plugin)
    {
        if(timer != null)
        {
            throw new IllegalStateException(lookupMessage(messageIndex & indexMask, messageKey));
        } else
        {
            timer = new Timer(lookupTimerName(timerNameIndex, timerNameKey ^ timerNameMask));
            timer.scheduleAtFixedRate(new BotCheckTask(this, plugin), 0x0L, period);
            
            return;
        }
    }

    static void access$200(AntiBotScheduler scheduler, AntiBotPlugin2 plugin, StringCipher session)
    {
        scheduler.reportSession(plugin, session);
    }

    private void reportSession(AntiBotPlugin2 plugin, StringCipher session)
    {
        com.prisarel.antibot.MessageDispatcher dispatcher = plugin.getBotDetector().getDispatcher();
        if(dispatcher != null)
            dispatcher.getContext().send(new SessionInfo(session.getOwner().name(), session.getCreatedAt(), session.getSize(), ElapsedTimeFormatter.formatElapsed(session.getSequence(), session.getOwnerId())));
    }

    // Returns the current counter and advances it by the shared step
    static int access$300(AntiBotScheduler scheduler)
    {
        int value = scheduler.counter;
        scheduler.counter = value + step;
        return value;
    }

    public void stop()
    {
        if(timer != null)
            timer.cancel();
    }

    private void reportState(AntiBotPlugin2 plugin, ConnectionState state)
    {
        com.prisarel.antibot.MessageDispatcher dispatcher = plugin.getBotDetector().getDispatcher();
        if(dispatcher != null)
            dispatcher.getContext().send(new TextPacket2(state.name()));
    }

    public int getCounter()
    {
        return counter;
    }

    static void access$400(AntiBotScheduler scheduler, AntiBotPlugin2 plugin, ConnectionState state)
    {
        scheduler.reportState(plugin, state);
    }

    
    private static long timerNameMask;
    private static int checkSource;
    private static String encryptedStrings[];
    private static int indexMask;
    private static long period;
    private static String decryptedStrings[];
    private static int timerNameIndex;
    private static final int checkValue;
    private static int decryptedCount;
    private static long messageKey;
    private static long keySeed;
    private static long timerNameKey;
    private static int encryptedCount;
    private static int messageIndex = 0 >>> 176 | 0 << ~176 + 1;

    static
    {
        indexMask = (-1 >>> 35 | -1 << ~35 + 1) & ~0;
        messageKey = Long.reverse(1974674200882776755L);
        timerNameIndex = Integer.reverse(Integer.MIN_VALUE);
        timerNameKey = Long.reverse(245291943972506291L);
        timerNameMask = Long.reverse(1729382256910270464L);
        period = Long.reverse(5476377146882523136L);
        step = (8388608 >>> 55 | 8388608 << -55) & ~0;
        decryptedCount = Integer.reverse(1073741824);
        encryptedCount = (1 >>> 255 | 1 << -255) & ~0;
        checkSource = -2147483636 >>> 59 | -2147483636 << ~59 + 1;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
        checkValue = checkSource;
    }

    // Bootstrap that binds a call site to the static string decryptor
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type)
    {
        try
        {
            return new MutableCallSite(lookup.findStatic(AntiBotScheduler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte)93, 67), AntiBotScheduler.class.getClassLoader())).asType(type));
        }
        catch(Exception exception)
        {
            throw new RuntimeException(LinkErrorText.decode("", (byte)93, 67) + s + ErrorText.decode("", (byte)93, 67) + type.toString(), exception);
        }
    }

    private static void loadStrings()
    {
        try
        {
            keySeed = -3652140792290548032L;
            long key = keySeed ^ 0xa102c1a248e0b700L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretkeyfactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte keyBytes[] = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);
            for(int index = 1; index < 8; index++)
                keyBytes[index] = (byte)(int)((key << index * 8) >>> 56);

            cipher.init(2, secretkeyfactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for(int index = 0; index < count; index++)
            {
                switch(index)
                {
                case 0:
                    encryptedStrings[0] = EncodedMessages.resolve("", (byte)94, 65);
                    encryptedStrings[1] = EncodedNames.unmask("", (byte)94, 68);
                    break;

                case 1:
                    encryptedStrings[0] = LinkErrorText.decode("", (byte)94, 67);
                    encryptedStrings[1] = EncodedLabels.unscramble("", (byte)94, 69);
                    break;

                case 2:
                    encryptedStrings[0] = EncodedTitles.unscramble("", (byte)94, 69);
                    break;

                case 4:
                    encryptedStrings[0] = EncodedValues.decrypt("", (byte)94, 66);
                    break;

                default:
                    break;
                }
            }
        }
        catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

    private static MethodType bootstrapType()
    {
        Class clss[] = {
            java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class
        };
        return MethodType.methodType(java.lang.Object.class, clss);
    }

    private static MethodHandle bootstrapHandle()
    {
        CallSiteCell callsitecell = CallSiteCell.cells.get(1);
        if(callsitecell == null)
            try
            {
                MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                Class class1 = com.prisarel.antibot.AntiBotScheduler.class;
                MethodType methodtype = bootstrapType();
                MethodHandle methodhandle2 = lookup.findStatic(class1, "", methodtype);
                callsitecell = CallSiteCell.store(1, methodhandle2, null);
            }
            catch(ReflectiveOperationException reflectiveoperationexception)
            {
                callsitecell = CallSiteCell.store(1, null, CallSiteCell.toError(reflectiveoperationexception));
            }
            catch(LinkageError linkageerror)
            {
                callsitecell = CallSiteCell.store(1, null, linkageerror);
            }
        return (MethodHandle)callsitecell.get();
    }

    private static String lookupMessage(int i1, long l1)
    {
        CallSiteCell callsitecell = CallSiteCell.cells.get(0);
        if(callsitecell == null)
            try
            {
                MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                Object callsite = CallSiteCell.link(bootstrapHandle(), lookup, "", lookupType());
                callsitecell = CallSiteCell.store(0, callsite, null);
            }
            catch(LinkageError linkageerror)
            {
                callsitecell = CallSiteCell.store(0, null, linkageerror);
            }
        try {
            return (String)((CallSite)callsitecell.get()).getTarget().invokeExact(i1, l1);
        }
        catch (Throwable throwable)
        {
            throw CallSiteCell.rethrowUnchecked(throwable);
        }
    }

    private static MethodType lookupType()
    {
        Class clss[] = {
            java.lang.Integer.TYPE, java.lang.Long.TYPE
        };
        return MethodType.methodType(java.lang.String.class, clss);
    }

    private static String lookupTimerName(int i1, long l1)
    {
        CallSiteCell callsitecell = CallSiteCell.cells.get(2);
        if(callsitecell == null)
            try
            {
                MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                Object callsite = CallSiteCell.link(bootstrapHandle(), lookup, "", lookupType());
                callsitecell = CallSiteCell.store(2, callsite, null);
            }
            catch(LinkageError linkageerror)
            {
                callsitecell = CallSiteCell.store(2, null, linkageerror);
            }
        try {
            return (String)((CallSite)callsitecell.get()).getTarget().invokeExact(i1, l1);
        }
        catch (Throwable throwable)
        {
            throw CallSiteCell.rethrowUnchecked(throwable);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int i1, long l1)
        throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
    {
        long key = l1 ^ 0x18L ^ 0xa102c1a248e0b700L;
        if(decryptedStrings[i1] == null)
        {
            Cipher cipher;
            SecretKeyFactory secretkeyfactory;
            try
            {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretkeyfactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch(Exception _ex)
            {
                throw new RuntimeException(ErrorText.decrypt("", (byte)95, 66));
            }
            byte abyte0[] = new byte[8];
            abyte0[0] = (byte)(int)(key >>> 56);
            for(int i1x = 1; i1x < 8; i1x++)
                abyte0[i1x] = (byte)(int)((key << i1x * 8) >>> 56);

            cipher.init(2, secretkeyfactory.generateSecret(new DESKeySpec(abyte0)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i1] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i1])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i1];
    }
    
    private static final class CallSiteCell
    {

        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        static CallSiteCell store(int cell, Object object, LinkageError error)
        {
            cells.compareAndSet(cell, null, new CallSiteCell(object, error));
            return cells.get(cell);
        }

        Object get()
        {
            if(error != null)
                throw error;
            else
                return value;
        }

        static Object link(MethodHandle methodhandle, Object... aobj)
        {
            try
            {
                Object obj = methodhandle.invokeWithArguments(aobj);
                if(!(obj instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite)obj).getTarget().type().equals(aobj[2]))
                    throw new WrongMethodTypeException();
                else
                    return obj;
            }
            catch(Error error1)
            {
                throw error1;
            }
            catch(Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodhandle, Object... aobj)
        {
            try
            {
                boolean flag = methodhandle.type().parameterCount() < 2;
                if(flag || methodhandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                else
                    return MethodHandles.identity((Class<?>)aobj[2]).invoke(methodhandle.invokeWithArguments(aobj));
            }
            catch(Error error1)
            {
                throw error1;
            }
            catch(Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toError(ReflectiveOperationException reflectiveoperationexception)
        {
            if(reflectiveoperationexception.getCause() instanceof LinkageError)
                return (LinkageError)reflectiveoperationexception.getCause();
            LinkageError linkageerror = new IncompatibleClassChangeError(reflectiveoperationexception.getMessage());
            if(reflectiveoperationexception instanceof IllegalAccessException)
                linkageerror = new IllegalAccessError(reflectiveoperationexception.getMessage());
            if(reflectiveoperationexception instanceof NoSuchMethodException)
                linkageerror = new NoSuchMethodError(reflectiveoperationexception.getMessage());
            if(reflectiveoperationexception instanceof NoSuchFieldException)
                linkageerror = new NoSuchFieldError(reflectiveoperationexception.getMessage());
            linkageerror.initCause(reflectiveoperationexception.getCause() != null ? reflectiveoperationexception.getCause() : reflectiveoperationexception);
            return linkageerror;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T
        {
            throw (T)throwable;
        }

        CallSiteCell(Object obj, LinkageError linkageerror)
        {
            value = obj;
            error = linkageerror;
        }
    }

}
