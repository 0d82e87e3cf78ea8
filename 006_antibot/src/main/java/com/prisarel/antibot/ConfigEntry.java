package com.prisarel.antibot;

/**
 * Plain holder of one entry's settings. The constructor checks nothing, so null names or arrays,
 * and a startTime after endTime, are stored as given.
 */
public class ConfigEntry {
    
    long endTime;
    TimedRecord[] groupD;
    int limit;
    int index;
    long startTime;
    TimedRecord[] groupB;
    TimedRecord[] groupC;
    String title;
    boolean enabled;
    TimedRecord[] groupA;
    String name;
    int count;
    
    /**
     * The arrays are stored by reference and the getters return those same arrays, so changes made
     * through them show in this entry. Classes in the same package can also set the fields
     * directly.
     */
    public ConfigEntry(int index, String name, String title, boolean enabled, int count, int limit,
    		TimedRecord[] groupA,
    		TimedRecord[] groupB,
    		TimedRecord[] groupC,
    		TimedRecord[] groupD, long startTime, long endTime) {
        this.index = index;
        this.name = name;
        this.title = title;
        this.enabled = enabled;
        this.count = count;
        this.limit = limit;
        this.groupA = groupA;
        this.groupB = groupB;
        this.groupC = groupC;
        this.groupD = groupD;
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    public String getTitle() {
        return title;
    }
    
    public TimedRecord[] getGroupB() {
        return groupB;
    }
    
    public TimedRecord[] getGroupA() {
        return groupA;
    }
    
    public TimedRecord[] getGroupC() {
        return groupC;
    }
    
    public TimedRecord[] getGroupD() {
        return groupD;
    }
    
    public long getEndTime() {
        return endTime;
    }
    
    public int getCount() {
        return count;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public int getIndex() {
        return index;
    }
    
    public String getName() {
        return name;
    }
    
    public int getLimit() {
        return limit;
    }
}
