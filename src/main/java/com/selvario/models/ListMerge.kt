/*
 * Appends new items to a list and drops those whose selector key is already present.
 */
package com.selvario.models

/**
 * Keys from existing and from earlier items of newValue both count, so existing ids [1, 2] and new
 * [2, 3, 3, null] give [1, 2, 3, null]. Repeats inside existing are kept.
 */
fun <T> mergeDistinctBy(
    existing: List<T>, //make sure the value is distinct
    newValue: List<T>,
    selector: (T) -> Any?
): List<T> {
    val seen = existing.mapNotNull(selector).toHashSet()
    val toAppend = newValue.filter { item ->
        val key = selector(item)
        // Null keys always pass; otherwise add returns false for keys already seen, dropping
        // repeats.
        key == null || seen.add(key)
    }
    // Returns the original list when nothing new is added.
    return if (toAppend.isEmpty()) existing else existing + toAppend
}

/**
 * Deduplicates one list by key and keeps the first item for each key.
 */
fun <T> mergeDistinctBy(
    newValue: List<T>,
    selector: (T) -> Any?
): List<T> = mergeDistinctBy(listOf(), newValue, selector)
