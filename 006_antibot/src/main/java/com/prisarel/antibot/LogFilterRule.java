package com.prisarel.antibot;

import javax.annotation.Nullable;

public interface LogFilterRule {

    RuleOutcome checkRecord(NettyConnection record);

    RuleVerdict evaluate(NettyConnection record, int i, String text, int i1, RuleContext context);

    boolean accepts(NettyConnection record);

    @Nullable Identifiable lookup(NettyConnection record, String key);

    boolean rejects(NettyConnection record);
}
