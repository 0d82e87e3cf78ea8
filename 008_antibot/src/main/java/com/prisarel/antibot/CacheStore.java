package com.prisarel.antibot;

import com.prisarel.antibot.captcha.generator.exception.CaptchaGenerationException;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The captcha manager: holds the pre-rendered captchas and the connections that are solving one.
 * Written from its callers (AntiBotPlugin, AntiBotGuard, the channel initializers); no part holds it.
 */
public class CacheStore implements EventListener {

    /**
     * How many captchas are rendered ahead; no caller states the number.
     */
    static final int CAPTCHA_COUNT = 1000;

    private final TaskScheduler5 scheduler;
    private final ConnectionCache captchaCache;
    private final StringPacketFactory packetFactory;
    private final AtomicLong generatedBytes = new AtomicLong();
    private final Map<String, ClientConnection> sessions = new ConcurrentHashMap<>();
    private final CaptchaGenerator generator;

    /**
     * Starts rendering the captchas; a font that cannot be drawn ends in CaptchaGenerationException.
     */
    public CacheStore(TaskScheduler5 scheduler, ConnectionCache captchaCache, StringPacketFactory packetFactory)
            throws CaptchaGenerationException {
        this.scheduler = scheduler;
        this.captchaCache = captchaCache;
        this.packetFactory = packetFactory;
        this.generator = new CaptchaGenerator(new Random(), new ByteBufEncoder(), this.generatedBytes, CAPTCHA_COUNT);
    }

    /**
     * On reload the connections still solving a captcha are dropped; the captchas stay.
     */
    @Override
    public void handle(AntiBotPlugin plugin) {
        this.sessions.clear();
    }

    /**
     * The number of connections solving a captcha now.
     */
    public int size() {
        return this.sessions.size();
    }

    /**
     * True once at least one captcha has been rendered.
     */
    public boolean isReady() {
        return this.generator.isExhausted();
    }
}
