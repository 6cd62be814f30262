/*
 * Checks FormatUtil.formatSize: 3.5 GB stays a two-decimal figure, and exactly 16 GB stays 16.
 * Larger sizes round up to the next power-of-two capacity, so 16.5 gives 32 and 119.2 gives 128.
 * The one-argument form appends "GB", so 50 GB gives "64GB".
 */
package com.evrinix.recovery.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilTest {
    private static final long GB = 1024L * 1024 * 1024;

    @Test
    public void sizesRoundUpToTheNextSoldCapacityByNumber() {
        assertEquals("3.50", FormatUtil.formatSize((long) (3.5 * GB), false));
        assertEquals("16", FormatUtil.formatSize(16 * GB, false));
        assertEquals("32", FormatUtil.formatSize((long) (16.5 * GB), false));
        assertEquals("128", FormatUtil.formatSize((long) (119.2 * GB), false));
        assertEquals("256", FormatUtil.formatSize(200 * GB, false));
        assertEquals("64GB", FormatUtil.formatSize(50 * GB));
    }
}
