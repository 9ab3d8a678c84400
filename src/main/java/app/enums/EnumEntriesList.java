/*
 * A read-only list over an array of enum constants that finds members and positions by ordinal
 * instead of scanning. It serializes as an EnumEntriesHolder that holds only the enum class.
 */
package app.enums;

import app.collections.BaseList;

import java.io.Serializable;

import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;

// This class is specifically for enum types
final class EnumEntriesList extends BaseList implements EnumEntries, Serializable {

    private final Enum<?>[] entries;

    public EnumEntriesList(Enum<?>[] entries) {
        super();
        this.entries = entries;
    }

    @Override
    public int getSize() {
        return entries.length;
    }

    @Override
    public Enum<?> get(int index) {
        BaseList.Companion.checkIndex(index, this.entries.length);
        return this.entries[index];
    }

    @Override
    public final boolean contains(Object obj) {
        // Null and non-enum arguments give false here, and -1 in the index methods, without
        // reading the array.
        if (!(obj instanceof Enum)) {
            return false;
        }
        return containsEntry((Enum) obj);
    }

    public boolean containsEntry(Enum entry) {
        // The lookup assumes the array is in ordinal order: entries[ordinal] must be this very
        // constant. A constant of another enum whose ordinal is past the end gets null, and so
        // false.
        return ArraysKt.getOrNull(this.entries, entry.ordinal()) == entry;
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return indexOfEntry((Enum) obj);
    }

    public int indexOfEntry(Enum entry) {
        int ordinal = entry.ordinal();
        return ArraysKt.getOrNull(this.entries, ordinal) == entry ? ordinal : -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return lastIndexOfEntry((Enum) obj);
    }

    public int lastIndexOfEntry(Enum entry) {
        // Delegates to indexOf, so it returns the same ordinal-based position rather than the
        // result of a backward search.
        return indexOf(entry);
    }

    private final Object writeReplace() {
        return new EnumEntriesHolder(this.entries);
    }
}
