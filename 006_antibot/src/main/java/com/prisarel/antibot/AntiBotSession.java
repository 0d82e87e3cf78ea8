/*
 * Keeps per-connection anti-bot state: names recorded from the same or another address, two
 * counters of accepted names, ready and verified flags, an optional numeric code, and at most one
 * attached BotSession listener. All human-readable text, for exception messages and toString,
 * comes from encrypted strings. The static initializer fills encodedStrings. On first use, each
 * label method links a MutableCallSite through bootstrapCallSite to a static method of this class,
 * which DES-decrypts the entry at a given index and caches it. CallSiteCell keeps each link result
 * in a shared 17-slot array where the first writer wins. Listener attachment and notification are
 * synchronized on the session.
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Most instance state is in plain fields with no locking. Only code is volatile, the two
 * AtomicLongs are thread-safe holders, and listener changes go through synchronized methods.
 */
public class AntiBotSession {
    /**
     * This is assigned at the end of the static initializer rather than with a constant
     * expression, so it is not a compile-time constant and other classes read it at run time
     * instead of inlining it.
     */
    public final static int MAX_CONSTANT;
    /**
     * Used only by forwardName, to check whether the player is online and to send text.
     */
    private final PlayerAccess gate;
    private final String address;
    private final String sessionName;

    /**
     * Receives every name recorded with sameAddress true and is exposed by getAddressTrackerOf.
     */
    private final CircularBuffer addressTracker = new CircularBuffer();
    /**
     * Its forwardName result decides whether countA grows for same-address names.
     */
    private final RecentEntryBuffer nameTracker = new RecentEntryBuffer();
    /**
     * Its forwardName result decides whether countB grows for names from another address.
     */
    private final RecentEntryBuffer ipNameTracker = new RecentEntryBuffer();

    /**
     * Neither counter is changed in this class; callers update them through the getters, and both
     * appear in toString.
     */
    private final AtomicLong counter = new AtomicLong();
    private final AtomicLong sentCounter = new AtomicLong();

    /**
     * A System.nanoTime reading only means something relative to other nanoTime readings in the
     * same JVM; here it is only printed by toString.
     */
    private final long createdNanos = System.nanoTime();
    /**
     * A buffer separate from addressTracker, exposed by getAddressTracker.
     */
    private final CircularBuffer cacheTracker = new CircularBuffer();
    /**
     * Written only by updateReady and updateVerified.
     */
    private boolean ready, verified;
    /**
     * Plain ints incremented by recordAttempt.
     */
    private int countA, countB;

    /**
     * Volatile so that a value stored by setCode on one thread is seen by getCodeValue on another;
     * it stays null until setCode is first called.
     */
    @Nullable
    private volatile Integer code;
    /**
     * Set at most once, by attach.
     */
    private BotSession listener;

    public AntiBotSession(PlayerAccess gate, String address, String sessionName) {
        this.gate = gate;
        this.address = address;
        this.sessionName = sessionName;
    }

    /**
     * Returns addressTracker, while getAddressTracker returns cacheTracker; the two getters give
     * different buffers, so a caller must pick by the buffer it needs.
     */
    public CircularBuffer getAddressTrackerOf() {
        return addressTracker;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isVerified() {
        return verified;
    }

    public BotSession getListener() {
        // With no listener attached this throws IllegalStateException. The message's key argument
        // is noListenerKey XOR noListenerMask, computed on each call.
        if (listener == null) {
            throw new IllegalStateException(noListenerMessage(noListenerIndex, noListenerKey ^ noListenerMask));
        }
        return listener;
    }

    public String getName() {
        return sessionName;
    }

    /**
     * The int is autoboxed; any value is accepted, and no method here can set the field back to
     * null.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public AtomicLong getSentCounter() {
        return sentCounter;
    }

    public CircularBuffer getAddressTracker() {
        return cacheTracker;
    }

    /**
     * Callers that unbox this must check for null first, since it is null until setCode runs.
     */
    @Nullable
    public Integer getCodeValue() {
        return code;
    }

    public RecentEntryBuffer getNameTracker() {
        return nameTracker;
    }

    public RecentEntryBuffer getIpNameTracker() {
        return ipNameTracker;
    }

    public int getCountA() {
        return countA;
    }

    public int getCountB() {
        return countB;
    }

    public String getAddress() {
        return address;
    }

    public AtomicLong getCounter() {
        return counter;
    }

    public void recordAttempt(String name, boolean sameAddress) {
        // The length check runs before any tracker is touched, so a rejected name leaves every
        // buffer and count unchanged; a null name fails here with NullPointerException. The
        // message joins three decrypted pieces around the address and the name length.
        if (name.length() > maxNameLength) {
            throw new IllegalArgumentException(nameLengthPrefix(nameLengthPrefixIndex, nameLengthPrefixKey ^ nameLengthPrefixMask) + address + nameLengthMiddle(nameLengthMiddleIndex, nameLengthMiddleKey) + name.length() + nameLengthSuffix(nameLengthSuffixIndex, nameLengthSuffixKey));
        } else if (sameAddress) {
            addressTracker.add(name);
            // countA counts only the names for which nameTracker.forwardName returned true.
            if (nameTracker.forwardName(name)) {
                countA++;
            }
        } else {
            ipNameTracker.forwardName(name);
            // countB grows when ipNameTracker reports true for this name.
            if (ipNameTracker.forwardName(name)) {
                countB++;
            }
        }
    }

    public void updateReady() {
        // readyFlag is static and set once in the static initializer, so every call on every
        // session stores the same result.
        ready = readyFlag != 0;
    }

    public void updateVerified() {
        // Like updateReady, this stores a result fixed at class initialization.
        verified = verifiedFlag != 0;
    }

    public void forwardName(String name) {
        // While the player is offline the name is dropped, with no error and no queuing.
        if (gate.isOnline()) {
            gate.sendMessageAsync(name);
        }
    }

    /**
     * Synchronized so that two threads cannot both see a null listener and attach; a second attach
     * throws IllegalStateException and keeps the first listener.
     */
    public synchronized void attach(BotSession listener) {
        if (this.listener != null) {
            throw new IllegalStateException(listenerSetMessage(listenerSetIndex, listenerSetKey));
        } else {
            // The field is assigned before bind runs, so a bind that calls getListener on this
            // session gets the new listener back. bind runs while this session's monitor is held.
            this.listener = listener;
            listener.bind(this);
        }
    }

    /**
     * Shares the monitor with attach, so a notification never sees a half-attached listener;
     * before attach it does nothing. onSessionChanged runs with this session's monitor held.
     */
    public synchronized void notifyListener() {
        if (listener != null) {
            listener.onSessionChanged(this);
        }
    }

    @Override
    public String toString() {
        // Each label call decrypts its text on first use, so the first toString in a JVM can link
        // up to ten call sites, and a decode failure escapes from toString. The verified field is
        // read directly, while the other values go through getters.
        return addressLabel(addressLabelIndex, addressLabelKey) + getAddress() + nameLabel(nameLabelIndex, nameLabelKey ^ nameLabelMask) + getName() + readyLabel(readyLabelIndex, readyLabelKey) + isReady() + verifiedLabel(verifiedLabelIndex, verifiedLabelKey ^ verifiedLabelMask) + verified + codeLabel(codeLabelIndex & codeLabelIndexMask, codeLabelKey) + getCodeValue() + countALabel(countALabelIndex, countALabelKey ^ countALabelMask) + getCountA() + countBLabel(countBLabelIndex & countBLabelIndexMask, countBLabelKey) + getCountB() + counterLabel(counterLabelIndex, counterLabelKey ^ counterLabelMask) + getCounter() + sentCounterLabel(sentCounterLabelIndex, sentCounterLabelKey ^ sentCounterLabelMask) + getSentCounter() + createdLabel(createdLabelIndex, createdLabelKey ^ createdLabelMask) + createdNanos + toStringSuffix(suffixIndex & suffixIndexMask, suffixKey);
    }

    // Caches the outcome of linking a call site: either the linked value or the linkage error.
    private static final class CallSiteCell {
        /**
         * Slot 1 holds the bootstrap handle. Slots 0 and 2 through 16 each belong to exactly one
         * label method, so every one of the 17 slots is used.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(17);
        /**
         * The callers here set exactly one of value or error.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first stored cell win. Returning cells.get(index)
         * makes a thread that lost the race use the winner's cell, and a cached error is never
         * replaced by a later success.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is thrown again as the same instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Expects parameters to be (Lookup, name, MethodType). The target's type must equal
         * parameters[2] exactly: with stringSiteType, a target of (int,long)String passes, while
         * any other type throws WrongMethodTypeException, which the catch below wraps in
         * BootstrapMethodError. Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object site = bootstrap.invokeWithArguments(parameters);
                if (site instanceof CallSite) {
                    CallSite callSite = (CallSite) site;
                    if (callSite.getTarget().type().equals(parameters[2])) {
                        return callSite;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Accepts only bootstraps whose first parameter is Lookup and that take at least two
         * parameters. The result goes through an identity handle for the class in parameters[2],
         * whose invoke casts it, so a value of the wrong class leads to ClassCastException wrapped
         * in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
                // The new error's cause is e's own cause when present, or e itself, so the stack
                // trace leads to the root failure.
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }
    }

    /**
     * Its signature matches bootstrapType: (Lookup, String, MethodType) returning Object. It finds
     * a static method of this class by name and by a decoded descriptor, resolving the
     * descriptor's types with this class's loader, then uses asType to adapt it to the requested
     * type, such as (int,long)String.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(AntiBotSession.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(MethodDescriptorStrings.decodeString("", (byte) 0, 66), AntiBotSession.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception x) {
            // Any failure becomes a RuntimeException whose message includes the requested name and
            // type; CallSiteCell.site then wraps it in BootstrapMethodError.
            throw new RuntimeException(CipherStringsNine.decode("", (byte) 0, 65) + name + DecoderTen.decodeField("", (byte) 0, 70) + type.toString(), x);
        }
    }

    /**
     * The type a bootstrap method must have for bootstrapHandle to find it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cached in slot 1. A reflective failure is converted by CallSiteCell.failure and cached too,
     * so every later call rethrows the same error without retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AntiBotSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (int,long)String, the shape of every label method. It must equal the static type of their
     * invokeExact calls.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 0. If the slot is empty, this links a call site through the bootstrap handle and caches
     * it. A LinkageError, including the BootstrapMethodError from site, is cached as well, so a
     * failed link fails the same way on every later call.
     */
    private static String addressLabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int,long)String. The String
            // cast and the int and long arguments give that type, and changing either throws
            // WrongMethodTypeException. Anything the target throws, checked crypto exceptions
            // included, reaches the caller unchanged through pass.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking and caching as addressLabel, using slot 2; supplies the name label in toString.
     */
    private static String nameLabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 3, for the ready label in toString.
     */
    private static String readyLabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 4, for the verified label in toString.
     */
    private static String verifiedLabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 5; toString passes its index ANDed with codeLabelIndexMask.
     */
    private static String codeLabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 6, for the countA label.
     */
    private static String countALabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 7, for the countB label; its index is masked like codeLabel's.
     */
    private static String countBLabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 8, for the counter label.
     */
    private static String counterLabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 9, for the sentCounter label.
     */
    private static String sentCounterLabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 10, for the creation-time label.
     */
    private static String createdLabel(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 11, for the closing text of toString.
     */
    private static String toStringSuffix(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 12; getListener uses it for the no-listener message.
     */
    private static String noListenerMessage(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 13, for the start of recordAttempt's length message.
     */
    private static String nameLengthPrefix(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 14, for the text between the address and the length.
     */
    private static String nameLengthMiddle(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 15, for the text after the length.
     */
    private static String nameLengthSuffix(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern using slot 16; attach uses it when a listener is already set.
     */
    private static String listenerSetMessage(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    // Decrypts and caches the encoded string at the given index; looked up by name from bootstrapCallSite.
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from keySeed mixed by XOR with 8 and a fixed constant, so callers pass
        // a key already combined with its mask at the call site.
        long target = keySeed ^ 8L ^ 0x6a681c463c00b36aL;
        // Each index is decrypted only until it succeeds once; afterwards the cached string is
        // returned with no cipher work.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderSix.decodeText("", (byte) 94, 67));
            }

            // Key bytes are target's bytes from most to least significant: byte n is (target <<
            // 8n) >>> 56. For example, target 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (target >>> 56);
            for (int n = 1; n < keyBytes.length; n++) {
                keyBytes[n] = (byte) (target << n * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes its key from the first eight
            // bytes of keyBytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8. A padding or
            // block-size failure throws out of this method, reaching the label method's caller
            // unchanged.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * decodedStrings caches plaintext by the same index used to read encodedStrings; both arrays
     * are sized in the static initializer.
     */
    private static final String[] decodedStrings, encodedStrings;
    /**
     * Set inside encodedStrings.
     */
    private static long cipherSeed;
    private static int decodedCapacity;
    private static int encodedCapacity;
    private static int maxConstantSeed;
    /**
     * Upper bound on name length in recordAttempt; a name exactly this long is still accepted.
     */
    private static int maxNameLength;
    private static int verifiedFlag;
    private static int readyFlag;
    /**
     * Each message has an index into the string tables and a key; where a mask field exists, the
     * key is XORed with it at the call before the label method is called.
     */
    private static int noListenerIndex;
    private static long noListenerKey;
    private static long noListenerMask;
    private static int nameLengthPrefixIndex;
    private static long nameLengthPrefixKey;
    private static long nameLengthPrefixMask;
    private static int nameLengthMiddleIndex;
    private static long nameLengthMiddleKey;
    private static int nameLengthSuffixIndex;
    private static long nameLengthSuffixKey;
    /**
     * This initializer runs before the static block below, because static initializers run in
     * textual order.
     */
    private static int listenerSetIndex = Integer.reverse(0);
    private static long listenerSetKey;
    private static int addressLabelIndex;
    private static long addressLabelKey;
    private static int nameLabelIndex;
    private static long nameLabelKey;
    private static long nameLabelMask;
    private static int readyLabelIndex;
    private static long readyLabelKey;
    private static int verifiedLabelIndex;
    private static long verifiedLabelKey;
    private static long verifiedLabelMask;
    private static int codeLabelIndex;
    private static int codeLabelIndexMask;
    private static long codeLabelKey;
    private static int countALabelIndex;
    private static long countALabelKey;
    private static long countALabelMask;
    private static int countBLabelIndex;
    private static int countBLabelIndexMask;
    private static long countBLabelKey;
    private static int counterLabelIndex;
    private static long counterLabelKey;
    private static long counterLabelMask;
    private static int sentCounterLabelIndex;
    private static long sentCounterLabelKey;
    private static long sentCounterLabelMask;
    private static int createdLabelIndex;
    private static long createdLabelKey;
    private static long createdLabelMask;
    private static int suffixIndex;
    private static int suffixIndexMask;
    private static long suffixKey;

    static {
        listenerSetKey = Long.reverse(2488003404005000181L);
        noListenerIndex = 128 >>> 103 | 128 << -103;
        noListenerKey = Long.reverse(3640924908611847157L);
        noListenerMask = Long.reverse(1152921504606846976L);
        maxNameLength = Integer.reverse(8388608);
        nameLengthPrefixIndex = 67108864 >>> 249 | 67108864 << ~249 + 1;
        nameLengthPrefixKey = Long.reverse(3640924908611847157L);
        nameLengthPrefixMask = Long.reverse(1152921504606846976L);
        nameLengthMiddleIndex = Integer.reverse(-1073741824);
        nameLengthMiddleKey = Long.reverse(2488003404005000181L);
        nameLengthSuffixIndex = (16384 >>> 44 | 16384 << ~44 + 1) & ~0;
        nameLengthSuffixKey = Long.reverse(2488003404005000181L);
        verifiedFlag = (1024 >>> 202 | 1024 << -202) & ~0;
        readyFlag = (524288 >>> 179 | 524288 << ~179 + 1) & ~0;
        addressLabelIndex = Integer.reverse(-1610612736);
        addressLabelKey = Long.reverse(2488003404005000181L);
        nameLabelIndex = 196608 >>> 175 | 196608 << ~175 + 1;
        nameLabelKey = Long.reverse(3640924908611847157L);
        nameLabelMask = Long.reverse(1152921504606846976L);
        readyLabelIndex = (7340032 >>> 148 | 7340032 << -148) & ~0;
        readyLabelKey = Long.reverse(2488003404005000181L);
        verifiedLabelIndex = Integer.reverse(268435456);
        verifiedLabelKey = Long.reverse(3640924908611847157L);
        verifiedLabelMask = Long.reverse(1152921504606846976L);
        codeLabelIndex = (1073741826 >>> 222 | 1073741826 << ~222 + 1) & ~0;
        codeLabelIndexMask = Integer.reverse(-1);
        codeLabelKey = Long.reverse(2488003404005000181L);
        countALabelIndex = Integer.reverse(1342177280);
        countALabelKey = Long.reverse(3640924908611847157L);
        countALabelMask = Long.reverse(1152921504606846976L);
        countBLabelIndex = (1441792 >>> 17 | 1441792 << -17) & ~0;
        countBLabelIndexMask = Integer.reverse(-1);
        countBLabelKey = Long.reverse(2488003404005000181L);
        counterLabelIndex = 201326592 >>> 24 | 201326592 << ~24 + 1;
        counterLabelKey = Long.reverse(3640924908611847157L);
        counterLabelMask = Long.reverse(1152921504606846976L);
        sentCounterLabelIndex = 1703936 >>> 241 | 1703936 << -241;
        sentCounterLabelKey = Long.reverse(3640924908611847157L);
        sentCounterLabelMask = Long.reverse(1152921504606846976L);
        createdLabelIndex = (1835008 >>> 17 | 1835008 << -17) & ~0;
        createdLabelKey = Long.reverse(3640924908611847157L);
        createdLabelMask = Long.reverse(1152921504606846976L);
        suffixIndex = (1920 >>> 167 | 1920 << -167) & ~0;
        suffixIndexMask = Integer.reverse(-1);
        suffixKey = Long.reverse(2488003404005000181L);
        decodedCapacity = (33554432 >>> 149 | 33554432 << -149) & ~0;
        encodedCapacity = 2048 >>> 103 | 2048 << ~103 + 1;
        maxConstantSeed = (671088640 >>> 218 | 671088640 << ~218 + 1) & ~0;
        // The arrays must exist before encodedStrings() runs, because it writes into
        // encodedStrings.
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        encodedStrings();
        // Assigned last, so it is set only if filling the string table succeeded.
        MAX_CONSTANT = maxConstantSeed;
    }

    /**
     * Fills encodedStrings from helper decoders; a() reads encodedStrings[index], so each slot
     * must line up with the index its label method uses. Any failure is rethrown unchanged.
     */
    private static void encodedStrings() {
        try {
            cipherSeed = -5781929299689545396L;
            // The key is derived as in a(): the seed XORed with the same fixed constant, split
            // into eight bytes from most to least significant.
            long key = cipherSeed ^ 0x6a681c463c00b36aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (key >>> 56);
            for (int n = 1; n < keyBytes.length; n++)
                keyBytes[n] = (byte) (key << (n * 8) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With the bound at 1, the loop body runs once, with i equal to 0.
            int case25rows = 1;
            for (int i = 0; i < case25rows; i++)
                switch (i) {
                    // Fills slots 0 through 15 with the Base64 texts that a() later decrypts.
                    case 0:
                        encodedStrings[0] = EncodedStrings05.decodeString(
                                "",
                                (byte) 109,
                                66
                        );
                        encodedStrings[1] = EncodedStrings04.decodeString(
                                "",
                                (byte) 109,
                                66
                        );
                        encodedStrings[2] = DecoderTen.decodeText(
                                "",
                                (byte) 109,
                                67
                        );
                        encodedStrings[3] = DescriptorDecoder.decodeField(
                                "",
                                (byte) 109,
                                70
                        );
                        encodedStrings[4] = CipherStringsSix.decodeValue(
                                "",
                                (byte) 109,
                                68
                        );
                        encodedStrings[5] = CipherStringsNine.decode(
                                "",
                                (byte) 109,
                                65
                        );
                        encodedStrings[6] = DecoderTen.decodeEntry(
                                "",
                                (byte) 109,
                                69
                        );
                        encodedStrings[7] = EncodedStrings04.decode(
                                "",
                                (byte) 109,
                                65
                        );
                        encodedStrings[8] = EncodedStrings12.decodeValue(
                                "",
                                (byte) 109,
                                68
                        );
                        encodedStrings[9] = DecoderEight.decode(
                                "",
                                (byte) 109,
                                65
                        );
                        encodedStrings[10] = EncodedStrings04.decodeEntry(
                                "",
                                (byte) 109,
                                69
                        );
                        encodedStrings[11] = EncodedStrings12.decode(
                                "",
                                (byte) 109,
                                65
                        );
                        encodedStrings[12] = EncodedStrings04.decodeText(
                                "",
                                (byte) 109,
                                67
                        );
                        encodedStrings[13] = CipherStringsNine.decode(
                                "",
                                (byte) 109,
                                65
                        );
                        encodedStrings[14] = CipherStringsEight.decodeText(
                                "",
                                (byte) 109,
                                67
                        );
                        encodedStrings[15] = EncodedStrings12.decode(
                                "",
                                (byte) 109,
                                65
                        );
                        break;
                    case 1:
                        encodedStrings[0] = CipherStringsEight.decodeString(
                                "",
                                (byte) 109,
                                66
                        );
                        encodedStrings[1] = Decoder.decode(
                                "",
                                (byte) 109,
                                65
                        );
                        encodedStrings[2] = MessageStringsH.decodeText(
                                "",
                                (byte) 109,
                                67
                        );
                        encodedStrings[3] = Decoder.decodeEntry(
                                "",
                                (byte) 109,
                                69
                        );
                        encodedStrings[4] = DecoderSix.decodeText(
                                "",
                                (byte) 109,
                                67
                        );
                        encodedStrings[5] = EncodedStrings09.decodeEntry(
                                "",
                                (byte) 109,
                                69
                        );
                        encodedStrings[6] = CipherStringsFour.decodeEntry(
                                "",
                                (byte) 109,
                                69
                        );
                        encodedStrings[7] = CipherStringsTen.decodeEntry(
                                "",
                                (byte) 109,
                                69
                        );
                        encodedStrings[8] = CipherStringsEight.decodeField(
                                "",
                                (byte) 109,
                                70
                        );
                        encodedStrings[9] = DecoderEight.decodeValue(
                                "",
                                (byte) 109,
                                68
                        );
                        encodedStrings[10] = CipherStringsFour.decodeText(
                                "",
                                (byte) 109,
                                67
                        );
                        encodedStrings[11] = CipherStringsOne.decodeString(
                                "",
                                (byte) 109,
                                66
                        );
                        encodedStrings[12] = EncodedStrings04.decode(
                                "",
                                (byte) 109,
                                65
                        );
                        encodedStrings[13] = MessageStringsH.decodeText(
                                "",
                                (byte) 109,
                                67
                        );
                        encodedStrings[14] = CipherStringsTwo.decodeString(
                                "",
                                (byte) 109,
                                66
                        );
                        encodedStrings[15] = DecoderSix.decodeEntry(
                                "",
                                (byte) 109,
                                69
                        );
                        break;
                    case 2:
                        encodedStrings[0] = DecoderSeven.decodeString(
                                "",
                                (byte) 109,
                                66
                        );
                        break;
                    case 4:
                        encodedStrings[0] = CipherStringsFive.decodeEntry(
                                "",
                                (byte) 109,
                                69
                        );
                        break;
                }
        } catch (Throwable throwable) {
            // Thrown out of the static initializer, any exception that is not an Error surfaces as
            // ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            throw rethrow(throwable);
        }
    }

    /**
     * Works like CallSiteCell.pass: the erased cast lets a checked throwable leave without being
     * wrapped or declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
