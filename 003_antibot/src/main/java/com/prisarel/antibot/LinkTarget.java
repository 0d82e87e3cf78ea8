package com.prisarel.antibot;

import lombok.Generated;

public class LinkTarget {

    final ValueAccessor site;
    final Object value;
    final LabelPriority type;

    @Generated
    LinkTarget(ValueAccessor site, LabelPriority type, Object value) {
        this.site = site;
        this.type = type;
        this.value = value;
    }
}
