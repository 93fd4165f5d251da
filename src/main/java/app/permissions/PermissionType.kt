package app.permissions

/** The device permissions the server may require, matched by name (case-insensitive). */
enum class PermissionType { CAMERA, MICROPHONE, LOCATION }
