/*
 * Holds connection and interface preferences as an immutable value with defaults; copy() produces
 * changed settings and leaves the original untouched.
 */
package net.draronia.wonderlondon.ui

/**
 * The gateway host default reads the JVM system property buhonet.gateway.host each time an
 * instance is built without that argument, otherwise a fixed address.
 */
data class AppSettings(
    val jollyRogersIp: String = System.getProperty("buhonet.gateway.host", "192.168.1.92"),
    val cockpitPort: Int = 3000,
    val gatewayPort: Int = 8080,
    val remoteHost: String = "remote.example",
    val autoConnect: Boolean = true,
    val showNotifications: Boolean = true,
    val telemetryRefreshRate: Int = 2000,
    val darkMode: Boolean = true,
    val language: String = "es"
)
