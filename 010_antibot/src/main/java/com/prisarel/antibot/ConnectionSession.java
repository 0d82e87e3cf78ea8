/*
 * Holds the mutable state of one client connection: the network connection, Netty channel context,
 * codec and listener passed to the constructor, plus counters, flags, a timestamp and an
 * AntiBotMode state that starts at INITIAL. Callers read and change this state through accessors.
 * The atomic getters return the session's own AtomicInteger and AtomicBoolean instances, so an
 * update made through them is seen by every holder of the session. Integer fields are seeded and
 * stepped by static constants set in the static initializer, which the JVM runs before any
 * constructor, so the constructor already sees their values.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionSession {
   private final AtomicInteger pingCounter;
   private final String sessionName;
   private final Object lock;
   private final AtomicBoolean readyFlag;
   private final AtomicBoolean enabled;
   private final AtomicInteger retryCount;
   private final AtomicInteger sequence;
   private final NetworkConnection channelManager;
   private final ChannelHandlerContext context;
   private final NettyCodecContext codec;
   private final PacketCompressor eventListener;
   /**
    * active, ticks and nextId are plain fields, while closing is volatile, so only closing has a
    * guaranteed cross-thread view of the latest write.
    */
   private boolean active;
   private volatile boolean closing;
   private int nextId;
   private int ticks;
   private long lastTimestamp;
   private AntiBotMode currentState;
   private PacketFrame owner;
   private static int counterStep;
   private static int defaultInt;
   private static int defaultFlag;
   private static int initialCounter;
   private static int resetValue;
   private static int nonZeroFlag;
   private static int initialFlagValue;
   private static int enabledFlagValue;
   private static int increment;

   public ConnectionSession(NetworkConnection channelManager, ChannelHandlerContext context, NettyCodecContext codec, String clientName, PacketCompressor eventListener) {
      // The session hands this private monitor out through getLock, so callers can synchronize
      // without locking the session object itself, which markClosing locks.
      this.lock = new Object();
      this.readyFlag = new AtomicBoolean();
      this.enabled = new AtomicBoolean();
      this.retryCount = new AtomicInteger();
      this.sequence = new AtomicInteger();
      this.pingCounter = new AtomicInteger();
      this.currentState = AntiBotMode.INITIAL;
      // A fresh session starts numbering from initialFlagValue, but resetCounters restarts it from
      // resetValue, so a new session and a reset one may number from different points.
      this.nextId = initialFlagValue;
      this.channelManager = channelManager;
      this.context = context;
      this.codec = codec;
      this.sessionName = clientName;
      this.eventListener = eventListener;
   }

   public int advanceTicks() {
      // The compound assignment stores ticks + increment and yields that new value, so the caller
      // gets the count after the step.
      return this.ticks += increment;
   }

   /**
    * Owner is not a constructor argument, so getOwner returns null until this has been called.
    */
   void setOwner(PacketFrame owner) {
      this.owner = owner;
   }

   public synchronized void markClosing() {
      // The write happens under the session's monitor, and the volatile field makes it visible to
      // isClosing in other threads; the value comes from enabledFlagValue rather than a literal.
      this.closing = enabledFlagValue != 0;
   }

   public void resetFlags() {
      // Only sequence, pingCounter and enabled are reset here; readyFlag and retryCount keep their
      // values.
      this.sequence.set(defaultInt);
      this.pingCounter.set(initialCounter);
      this.enabled.set(defaultFlag != 0);
   }

   public void resetCounters() {
      // Does for the plain fields what resetFlags does for the atomics: it sets active and
      // restarts id numbering at resetValue.
      this.active = nonZeroFlag != 0;
      this.nextId = resetValue;
   }

   public void updateTimestamp() {
      // Uses wall-clock milliseconds, so the interval between two stored timestamps can jump if
      // the system clock is changed.
      this.lastTimestamp = System.currentTimeMillis();
   }

   public int takeNextId() {
      // Hands out ids in post-increment style: with nextId at n, the call returns n and leaves n +
      // counterStep, so getNextId afterwards shows the id the next call will return.
      int current = this.nextId;
      this.nextId += counterStep;
      return current;
   }

   public AtomicBoolean getReadyFlag() {
      return this.readyFlag;
   }

   public int getTicks() {
      return this.ticks;
   }

   public int getNextId() {
      return this.nextId;
   }

   public AtomicInteger getPingCounter() {
      return this.pingCounter;
   }

   public AtomicInteger getSequence() {
      return this.sequence;
   }

   public AtomicInteger getRetryCount() {
      return this.retryCount;
   }

   public boolean isActive() {
      return this.active;
   }

   public Object getLock() {
      return this.lock;
   }

   public NettyCodecContext getCodec() {
      return this.codec;
   }

   public PacketCompressor getEventListener() {
      return this.eventListener;
   }

   public ChannelHandlerContext getContext() {
      return this.context;
   }

   public String getSessionName() {
      return this.sessionName;
   }

   public PacketFrame getOwner() {
      return this.owner;
   }

   public AtomicBoolean getEnabled() {
      return this.enabled;
   }

   public long getLastTimestamp() {
      return this.lastTimestamp;
   }

   public AntiBotMode getCurrentState() {
      return this.currentState;
   }

   public NetworkConnection getChannelManager() {
      return this.channelManager;
   }

   public boolean isClosing() {
      return this.closing;
   }

   public void setCurrentState(AntiBotMode currentState) {
      this.currentState = currentState;
   }

   static {
      // Constants read by the constructor and the reset methods; class initialization finishes
      // this block before any instance exists.
      counterStep = 2097152 >>> 245 | 2097152 << -245;
      resetValue = -393217 >>> 113 | -393217 << -113;
      nonZeroFlag = Integer.reverse(Integer.MIN_VALUE);
      enabledFlagValue = Integer.reverse(Integer.MIN_VALUE);
      increment = Integer.reverse(Integer.MIN_VALUE);
      defaultInt = 0 >>> 192 | 0 << -192;
      initialCounter = Integer.reverse(0);
      defaultFlag = 0 >>> 0 | 0 << -0;
      initialFlagValue = -3145729 >>> 116 | -3145729 << -116;
   }
}
