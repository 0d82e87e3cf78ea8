package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class FileBackedStore implements Provider, ValueAccessor {

    private static int fileLoadFlag;
    private static long concat2LongKey;
    private static long concat7LongKeyA;
    private static long concat4LongKeyA;
    private static long cipherKeySeed;
    private static int logCountO;
    private static int overwriteReturnFlag;
    private static int concat1IntKey;
    private static int encodedStringCount;
    private static int concat0IntKeyB;
    private static int logCountAk;
    private static long concat3LongKeyA;
    private static String[] encodedStrings;
    private static int saveFlag;
    private Object value;
    private static int containsFalseFlag;
    private static int loadReturnFlag;
    private static int deleteNoFileFlag;
    private static int concat5IntKeyB;
    private static int createFlagM;
    private static int fileCreateFlag;
    private static long concat4LongKeyB;
    private static int concat8IntKey;
    private static int toStringMaskA;
    private static String[] decodedStrings;
    private static int isLoadedTrueFlag;
    private static int decodedStringCount;
    private static long concat3LongKeyB;
    private static int saveCatchFlag;
    private static int concat3IntKey;
    private static int createFlagN;
    private static long concat9LongKey;
    private static long concat7LongKeyB;
    private static int concat9IntKey;
    private static int stringCreateFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int concat0IntKeyA;
    private static int concat4IntKey;
    private static int toStringMaskB;
    private static int deleteFailFlag;
    private static long concat0LongKey;
    private static long concat6LongKey;
    private static int logCountB;
    private static int existsFlag;
    private static int containsTrueFlag;
    private static int deleteOkFlag;
    private static int notExistsFlag;
    private static int toStringChar;
    private static int concat6IntKey;
    private static int loadFailFlag;
    private static long concat8LongKey;
    private static int concat5IntKeyA;
    private static long concat1LongKeyA;
    private static long concat1LongKeyB;
    private static ConfigAccessor backend;
    private static int isLoadedFalseFlag;
    private static int concat7IntKey;
    private static long concat5LongKey;
    private final File file;

    public synchronized boolean deleteFile() {
        if (!this.file.exists()) {
            return deleteNoFileFlag != 0;
        }
        if (!this.file.delete()) {
            ErrorLogger.log(concat0(concat0IntKeyA & concat0IntKeyB, concat0LongKey) + this.file + concat1(concat1IntKey, concat1LongKeyA ^ concat1LongKeyB), new Object[logCountAk]);
            return deleteFailFlag != 0;
        }
        this.value = null;
        return deleteOkFlag != 0;
    }

    @Override
    public <T> T provide() {
        return this.isLoaded() ? (T) this.value : null;
    }

    // Links the string call sites to the decryption method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(FileBackedStore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderJ.decipher("", (byte) 37, 69),
                            FileBackedStore.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkageMessageDecoder.unmask("", (byte) 37, 70) + name
                    + DescriptorDecryptor.decrypt("", (byte) 37, 66) + type.toString(), e);
        }
    }

    @Nullable
    public List<String> readStringListOr(String path, @Nullable List<String> defaultValue) {
        if (this.isLoaded()) {
            final List list = backend.getStringList(this.value, path, defaultValue);
            return (list == null) ? defaultValue : list;
        }
        return defaultValue;
    }

    public Object readValue(@Nonnull final String path) {
        return this.isLoaded() ? backend.get(this.value, path) : null;
    }

    public Set<String> readStringSet(final String path) {
        return this.isLoaded() ? backend.getKeys(this.value, path) : new HashSet<String>();
    }

    public FileBackedStore(final String fileName, final boolean load) {
        this(new File(backend.getDataFolder(), fileName), load);
    }

    @Override
    public String toString() {
        return concat2(toStringMaskA & toStringMaskB, concat2LongKey) + this.file + concat3(concat3IntKey, concat3LongKeyA ^ concat3LongKeyB) + this.value + (char) toStringChar;
    }

    private synchronized boolean loadOrCreate(final String path, final boolean load) {
        final boolean exists = this.file.exists();
        if (!exists) {
            this.deleteFile();
            try {
                FileResourceUtils.extractResource(path, this.file);
            } catch (IOException ioException) {
                throw new RuntimeException(ioException);
            }
        }
        if (load) {
            this.load();
        }
        return exists ? ((existsFlag & 1) != 0) : ((notExistsFlag & 1) != 0);
    }

    public boolean contains(final String path) {
        return this.isLoaded() && backend.contains(this.value, path) ? ((containsTrueFlag & 1) != 0) : ((containsFalseFlag & 1) != 0);
    }

    @Nonnull
    public List<String> getStringList(final String path) {
        return this.readStringListOr(path, ReadOnlyList.EMPTY_STRINGS);
    }

    public synchronized boolean createFile(final String path) {
        return this.loadOrCreate(path, createFlagM != 0);
    }

    @Nullable
    public List<?> readObjectListOr(final String path, @Nullable final List<?> defaultValue) {
        if (this.isLoaded()) {
            final List<?> list = backend.getList(this.value, path, defaultValue);
            return (list == null) ? defaultValue : list;
        }
        return defaultValue;
    }

    @Nullable
    @Override
    public List getListOr(final Object key, @Nullable final List defaultValue) {
        return this.readObjectListOr((String) key, defaultValue);
    }

    // Decrypts the string at the given index on first use and caches it.
    private static String a(final int decodedStringIndex, final long callSiteId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long keySeed = callSiteId ^ 0x27L ^ 0xA002A018C4710262L;
        if (FileBackedStore.decodedStrings[decodedStringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorMessageDecoder.decrypt("", (byte)68, 66));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keySeed << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            FileBackedStore.decodedStrings[decodedStringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(FileBackedStore.encodedStrings[decodedStringIndex])), StandardCharsets.UTF_8);
        }
        return FileBackedStore.decodedStrings[decodedStringIndex];
    }

    @Nonnull
    @Override
    public List getStringList(final Object key) {
        return this.getStringList((String) key);
    }

    @Override
    public boolean contains(@Nonnull final Object key) {
        return this.containsKey((String) key);
    }

    @Nonnull
    public List<?> readList(final String path) {
        return this.readObjectListOr(path, ReadOnlyList.EMPTY_LIST);
    }

    public void setValue(final String path, final Object value) {
        if (!this.isLoaded()) {
            this.save();
        }
        if (this.isLoaded()) {
            backend.set(this.value, path, value);
        }
    }

    @Nullable
    @Override
    public List getStringListOr(final Object key, @Nullable final List defaultValue) {
        return this.readStringListOr((String) key, defaultValue);
    }

    public boolean isLoaded() {
        return (this.value != null) ? ((isLoadedTrueFlag & 1) != 0) : ((isLoadedFalseFlag & 1) != 0);
    }

    public FileBackedStore(final File file, final boolean load) {
        this.file = file;
        if (load) {
            this.load();
        }
    }

    public boolean containsKey(@Nonnull final String key) {
        return this.contains(key);
    }

    public FileBackedStore(final String fileName) {
        this(fileName, FileBackedStore.stringCreateFlag != 0);
    }

    public static void setBackend(final ConfigAccessor backend) {
        FileBackedStore.backend = backend;
    }

    @Nonnull
    @Override
    public List getList(final Object key) {
        return this.readList((String) key);
    }

    public synchronized boolean exists() {
        return this.file.exists();
    }

    public FileBackedStore(final String fileName, final File parent, final boolean load) {
        this(new File(parent, fileName), load);
    }

    public synchronized boolean loadResource(final String path) {
        return this.loadOrCreate(path, createFlagN != 0);
    }

    public FileBackedStore(final String fileName, final File parent) {
        this(fileName, parent, FileBackedStore.fileCreateFlag != 0);
    }

    @Generated
    public File getFile() {
        return this.file;
    }

    public synchronized boolean load() {
        if (this.file.exists()) {
            try {
                this.value = backend.loadFile(this.file);
                return saveFlag != 0;
            } catch (Exception exception) {
                ErrorLogger.logError(concat4(concat4IntKey, concat4LongKeyA ^ concat4LongKeyB) + this.file + concat5(concat5IntKeyA & concat5IntKeyB, concat5LongKey), exception, new Object[logCountB]);
            }
        }
        return loadFailFlag != 0;
    }

    public synchronized boolean save() {
        try {
            if (this.value == null) {
                if (!FileResourceUtils.createFile(this.file)) {
                    throw new IOException(concat6(concat6IntKey,FileBackedStore.concat6LongKey) + this.file + concat7(concat7IntKey, concat7LongKeyA ^ concat7LongKeyB));
                }
                this.load();
                return loadReturnFlag != 0;
            } else {
                backend.saveFile(this.value, this.file);
                return overwriteReturnFlag != 0;
            }
        } catch (IOException ioException) {
            ErrorLogger.logError(concat8(concat8IntKey, concat8LongKey) + this.file + concat9(concat9IntKey, concat9LongKey), ioException, new Object[logCountO]);
            return saveCatchFlag != 0;
        }
    }

    public FileBackedStore(final File file) {
        this(file, FileBackedStore.fileLoadFlag != 0);
    }

    @Override
    public Object getRaw(@Nonnull final Object key) {
        return this.readValue((String) key);
    }

    private static void initStrings() {
        try {
            FileBackedStore.cipherKeySeed = -2156989026558941971L;
            final long keySeed = FileBackedStore.cipherKeySeed ^ 0xA002A018C4710262L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keySeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keySeed << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            int n2 = 1;
            for (int j = 0; j < n2; ++j) {
                switch (j) {
                    case 0: {
                        FileBackedStore.encodedStrings[0] = DescriptorDecoder.unmask("", (byte)21, 70);
                        FileBackedStore.encodedStrings[1] = StringDecoderA2.decode("", (byte)21, 65);
                        FileBackedStore.encodedStrings[2] = StringDecoderC.decipher("", (byte)21, 69);
                        FileBackedStore.encodedStrings[3] = ChatStringsB.unscramble("", (byte)21, 68);
                        FileBackedStore.encodedStrings[4] = StringDecoderD.deobfuscate("", (byte)21, 67);
                        FileBackedStore.encodedStrings[5] = StringDecoder2.unscramble("", (byte)21, 68);
                        FileBackedStore.encodedStrings[6] = StringDecoderJ.unscramble("", (byte)21, 68);
                        FileBackedStore.encodedStrings[7] = StringDecoder11.decipher("", (byte)21, 69);
                        FileBackedStore.encodedStrings[8] = StringDecoderB2.deobfuscate("", (byte)21, 67);
                        FileBackedStore.encodedStrings[9] = StringDecoder.decipher("", (byte)21, 69);
                        break;
                    }
                    case 1: {
                        FileBackedStore.encodedStrings[0] = ByteStringDecoder.decipher("", (byte)21, 69);
                        FileBackedStore.encodedStrings[1] = StringDecoderH.unscramble("", (byte)21, 68);
                        FileBackedStore.encodedStrings[2] = StringDecoderA3.unmask("", (byte)21, 70);
                        FileBackedStore.encodedStrings[3] = StringDecoder.deobfuscate("", (byte)21, 67);
                        FileBackedStore.encodedStrings[4] = StringDecoderJ.decode("", (byte)21, 65);
                        FileBackedStore.encodedStrings[5] = StringDecoderE.unscramble("", (byte)21, 68);
                        FileBackedStore.encodedStrings[6] = DescriptorDecryptor.unmask("", (byte)21, 70);
                        FileBackedStore.encodedStrings[7] = StringDecoderB.unscramble("", (byte)21, 68);
                        FileBackedStore.encodedStrings[8] = StringDecoderA4.decrypt("", (byte)21, 66);
                        FileBackedStore.encodedStrings[9] = StringDecoder06.deobfuscate("", (byte)21, 67);
                        break;
                    }
                    case 2: {
                        FileBackedStore.encodedStrings[0] = StringDecoder06.unscramble("", (byte)21, 68);
                        break;
                    }
                    case 4: {
                        FileBackedStore.encodedStrings[0] = StringDecoderE.unscramble("", (byte)21, 68);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void remove(final String path) {
        if (!this.isLoaded()) {
            this.save();
        }
        if (this.isLoaded()) {
            backend.remove(this.value, path);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    private static String concat0(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(0, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }
    
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage site = CallSiteLinkage.cells.get(1);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FileBackedStore.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(1, null, e2);
            }               
        }
        return (MethodHandle)site.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] ptypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, ptypes);
    }
    
    private static MethodType concatType() {
        final Class<?>[] ptypes = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, ptypes);
    }

    private static String concat1(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(2, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }

    private static String concat2(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(3);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(3, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }

    private static String concat3(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(4);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(4, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }

    private static String concat4(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(5);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(5, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }

    private static String concat5(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(6);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(6, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }

    private static String concat6(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(7);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(7, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }

    private static String concat7(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(8);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(8, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }

    private static String concat8(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(9);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(9, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }

    private static String concat9(final int staticInt, final long dynamicLong) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(10);
        if (site == null) {
            try {
                site = (CallSiteLinkage) CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", concatType()), null);
            } catch (LinkageError e) {
                site = (CallSiteLinkage) CallSiteLinkage.keep(10, null, e);
            }                
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(staticInt, dynamicLong);
        } catch (Throwable e2) {
            throw CallSiteLinkage.pass(e2);
        }        
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int index, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object seen = bootstrap.invokeWithArguments(args);
                if (!(seen instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite site = (CallSite)seen;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return seen;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T)error;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(11);
        }
    }

    static {
        FileBackedStore.fileCreateFlag = (16 >>> 164 | 16 << -164) & ~0;
        FileBackedStore.fileLoadFlag = Integer.reverse(Integer.MIN_VALUE);
        FileBackedStore.concat6IntKey = (0 >>> 221 | 0 << ~221 + 1);
        FileBackedStore.concat6LongKey = Long.reverse(5991918259550226503L);
        FileBackedStore.concat7IntKey = Integer.reverse(Integer.MIN_VALUE);
        FileBackedStore.concat7LongKeyA = Long.reverse(-5249066410366531513L);
        FileBackedStore.concat7LongKeyB = Long.reverse(-2017612633061982208L);
        FileBackedStore.loadReturnFlag = Integer.reverse(Integer.MIN_VALUE);
        FileBackedStore.overwriteReturnFlag = (8 >>> 227 | 8 << -227) & ~0;
        FileBackedStore.concat8IntKey = (8 >>> 2 | 8 << ~2 + 1) & ~0;
        FileBackedStore.concat8LongKey = Long.reverse(5991918259550226503L);
        FileBackedStore.concat9IntKey = Integer.reverse(-1073741824);
        FileBackedStore.concat9LongKey = Long.reverse(5991918259550226503L);
        FileBackedStore.logCountO = (0 >>> 197 | 0 << ~197 + 1);
        FileBackedStore.saveCatchFlag = Integer.reverse(0);
        FileBackedStore.createFlagM = (0 >>> 102 | 0 << -102) & ~0;
        FileBackedStore.createFlagN = Integer.reverse(Integer.MIN_VALUE);
        FileBackedStore.notExistsFlag = (256 >>> 200 | 256 << -200) & ~0;
        FileBackedStore.existsFlag = (0 >>> 151 | 0 << -151);
        FileBackedStore.saveFlag = (8 >>> 227 | 8 << ~227 + 1) & ~0;
        FileBackedStore.concat4IntKey = (33554432 >>> 87 | 33554432 << -87);
        FileBackedStore.concat4LongKeyA = Long.reverse(-5249066410366531513L);
        FileBackedStore.concat4LongKeyB = Long.reverse(-2017612633061982208L);
        FileBackedStore.concat5IntKeyA = Integer.reverse(-1610612736);
        FileBackedStore.concat5IntKeyB = (-1 >>> 50 | -1 << ~50 + 1) & ~0;
        FileBackedStore.concat5LongKey = Long.reverse(5991918259550226503L);
        FileBackedStore.logCountB = (0 >>> 216 | 0 << ~216 + 1);
        FileBackedStore.loadFailFlag = Integer.reverse(0);
        FileBackedStore.deleteNoFileFlag = Integer.reverse(0);
        FileBackedStore.concat0IntKeyA = (786432 >>> 241 | 786432 << -241);
        FileBackedStore.concat0IntKeyB = (-1 >>> 28 | -1 << -28) & ~0;
        FileBackedStore.concat0LongKey = Long.reverse(5991918259550226503L);
        FileBackedStore.concat1IntKey = (469762048 >>> 218 | 469762048 << -218) & ~0;
        FileBackedStore.concat1LongKeyA = Long.reverse(-5249066410366531513L);
        FileBackedStore.concat1LongKeyB = Long.reverse(-2017612633061982208L);
        FileBackedStore.logCountAk = Integer.reverse(0);
        FileBackedStore.deleteFailFlag = Integer.reverse(0);
        FileBackedStore.deleteOkFlag = Integer.reverse(Integer.MIN_VALUE);
        FileBackedStore.isLoadedTrueFlag = (4 >>> 226 | 4 << ~226 + 1) & ~0;
        FileBackedStore.isLoadedFalseFlag = Integer.reverse(0);
        FileBackedStore.containsTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        FileBackedStore.containsFalseFlag = Integer.reverse(0);
        FileBackedStore.toStringMaskA = Integer.reverse(268435456);
        FileBackedStore.toStringMaskB = Integer.reverse(-1);
        FileBackedStore.concat2LongKey = Long.reverse(5991918259550226503L);
        FileBackedStore.concat3IntKey = Integer.reverse(-1879048192);
        FileBackedStore.concat3LongKeyA = Long.reverse(-5249066410366531513L);
        FileBackedStore.concat3LongKeyB = Long.reverse(-2017612633061982208L);
        FileBackedStore.toStringChar = Integer.reverse(-1107296256);
        FileBackedStore.decodedStringCount = Integer.reverse(1342177280);
        FileBackedStore.encodedStringCount = Integer.reverse(1342177280);
        FileBackedStore.decodedStrings = new String[FileBackedStore.decodedStringCount];
        FileBackedStore.encodedStrings = new String[FileBackedStore.encodedStringCount];
        initStrings();
    }
}
