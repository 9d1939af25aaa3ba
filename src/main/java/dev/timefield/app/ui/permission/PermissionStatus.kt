/*
 * Defines three permission states: unknown, granted or denied.
 */
package dev.timefield.app.ui.permission

enum class PermissionStatus {
    UNKNOWN, GRANTED, DENIED
}
