package com.prisarel.antibot;

public class NameEntry
{
    final String name;
    final int size;
    static int defaultIndex = (-1 >>> 210 | -1 << -210) & ~0;
    int index = defaultIndex;

    public int getSize()
    {
        return size;
    }
    public NameEntry(String name, int size)
    {
        this.name = name;
        this.size = size;
    }

    public int getIndex()
    {
        return index;
    }

    public String getName()
    {
        return name;
    }
}
