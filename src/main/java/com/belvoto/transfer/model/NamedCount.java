/*
 * Pairs a name with a count; only the three-argument constructor sets flag, and its byte argument
 * is ignored.
 */
package com.belvoto.transfer.model;

public final class NamedCount {
    public String name;
    public int count;
    public boolean flag;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public NamedCount(String name, int count, byte b) {
        this(name, count);
        this.flag = true;
    }
}
