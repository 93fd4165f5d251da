/*
 * Formats byte counts with decimal (1000-based) units.
 */
package com.selvario.models

fun formatFileSize(size: Long): String {
    return when {
        // Truncates to one decimal rather than rounding: 1,560,000,000 becomes 15.6, then 15, and
        // shows as 1.5 GB.
        size >= 1_000_000_000 -> "${(size / 1_000_000_000.0 * 10).toLong() / 10.0} GB"
        size >= 1_000_000 -> "${(size / 1_000_000.0 * 10).toLong() / 10.0} MB"
        size >= 1_000 -> "${size / 1_000} KB"
        else -> "$size B"
    }
}
