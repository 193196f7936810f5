/*
 * Holds one paired device. Only the hash of its token is kept, and lastSeen is mutable so
 * updateLastSeen can change it in place.
 */
package me.norderio.futuba.tv.share

data class Device(
    val deviceId: String,
    val deviceName: String,
    val tokenHash: String,
    val createdAt: Long,
    var lastSeen: Long
)
