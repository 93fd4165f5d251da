/*
 * The three states a device permission check can report.
 */
package app.permissions

enum class PermissionStatus { GRANTED, DENIED, NOT_DETERMINED }
