/*
 * Enum of three update kinds, each carrying a fixed int code returned by getValue(), with
 * getEntries() listing every constant.
 */
package com.torbera.filesystems.windows;

import androidx.annotation.Keep;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

@Keep
public enum WimLibUpdateOp {
    ADD(0),
    DELETE(1),
    RENAME(2);

    /**
     * Built once from values() during class initialization, so getEntries() returns this same
     * shared list on every call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int value;

    WimLibUpdateOp(int value) {
        this.value = value;
    }

    public final int getValue() {
        return this.value;
    }

    @NotNull
    public static EnumEntries<WimLibUpdateOp> getEntries() {
        return $ENTRIES;
    }
}
