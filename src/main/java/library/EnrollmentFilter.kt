/*
 * Library filter choices, each with a label, a type parameter and a null status.
 */
package library

enum class EnrollmentFilter(val label: String, val typeParam: String, val statusParam: String?) {
    ALL("All", "all", null),
    COURSES("Courses", "courses", null),
    PACKAGES("Packages", "packages", null)
}
