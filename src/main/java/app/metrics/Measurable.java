/*
 * Read-only count, total, index and length values, plus a validity flag.
 */
package app.metrics;

public interface Measurable {

    int getCount();

    int getTotal();

    int getIndex();

    int getLength();

    boolean isValid();
}
