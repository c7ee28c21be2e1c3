package com.dallemex.mylio.utils;

/**
 * Interface that all query builders should implement.
 */
public interface QueryBuilder {
    public Query build();
    public void reset();
}
