/*
 * Joins non-empty clauses, each wrapped in parentheses, into one selection string in call order;
 * build returns the text so far and reset clears it for reuse.
 */
package com.dallemex.mylio.utils;

public class SelectionBuilder {
    private final StringBuilder mStringBuilder = new StringBuilder();

    public String build() {
        return mStringBuilder.toString();
    }

    public void andWith(String clause) {
        // Empty clauses are skipped, and a null clause throws NullPointerException.
        if (!clause.isEmpty()) {
            if (mStringBuilder.length() > 0) {
                mStringBuilder.append(" and ");
            }
            mStringBuilder.append(String.format("( %s )", clause));
        }
    }
    public void orWith(String clause) {
        if (!clause.isEmpty()) {
            // Mixed calls add no grouping, so andWith("a") then orWith("b") gives "( a ) or ( b
            // )".
            if (mStringBuilder.length() > 0) {
                mStringBuilder.append(" or ");
            }
            mStringBuilder.append(String.format("( %s )", clause));
        }
    }
    public void reset() {
        mStringBuilder.setLength(0);
    }
    public boolean isEmpty() {
        return mStringBuilder.length() == 0;
    }
}
