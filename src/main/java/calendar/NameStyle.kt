/*
 * Chooses among the full, medium and short forms of a Names entry.
 */
package calendar

enum class NameStyle { FULL, MEDIUM, SHORT }
