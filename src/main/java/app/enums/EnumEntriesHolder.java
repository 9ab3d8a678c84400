/*
 * Stands in for an enum entries list during serialization, storing only the enum class taken from
 * the array's element type.
 */
package app.enums;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class EnumEntriesHolder implements Serializable {

    private static final Companion sentinel = new Companion();
    private final Class<? extends Enum<?>> enumClass;

    private static final class Companion {
        private Companion() {
        }
    }

    public EnumEntriesHolder(Enum<?>[] entries) {
        Class<?> componentType = entries.getClass().getComponentType();
        Intrinsics.checkNotNull(componentType);
        this.enumClass = (Class<? extends Enum<?>>) componentType;
    }

    /**
     * On deserialization, swaps itself for a list that EnumEntriesFactory builds from the class's
     * current constants.
     */
    private final Object readResolve() {
        Enum<?>[] enumConstants = this.enumClass.getEnumConstants();
        return EnumEntriesFactory.createEntries(enumConstants);
    }
}
