package com.prisarel.antibot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ListenerSnapshot<T> extends AbstractList<T> {

    private static int flag = Integer.reverse(0);
    public static final List<?> emptyList = new ListenerSnapshot<>(new ArrayList<>());
    public static final List<String> emptyStrings = new ListenerSnapshot<>(new ArrayList<>());
    public static final List<Integer> emptyIntegers = new ListenerSnapshot<>(new ArrayList<>());

    private final List<T> items;

    public static <T> ListenerSnapshot<T> copyOf(List<T> list) {
        return new ListenerSnapshot<>(new ArrayList<>(list));
    }

    @SafeVarargs
    public static <T> ListenerSnapshot<T> of(T... values) {
        List<T> list = Arrays.asList(values);
        return new ListenerSnapshot<>(list);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public T get(int i) {
        return items.get(i);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof List ? o.equals(items) : flag != 0;
    }
}
