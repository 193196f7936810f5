/*
 * Persists paired devices as one JSON array string under a single SharedPreferences key. Every
 * change reads the whole list, edits it in memory and rewrites the full array through saveDevices.
 * Raw tokens come from generateToken, but only their hashToken digests are stored and compared by
 * findDeviceByToken.
 */
package me.norderio.futuba.tv.share

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

object FutubaSharePrefs {

    private const val PREFS_NAME = "futuba_share"
    private const val KEY_DEVICES = "devices"

    fun getDevices(context: Context): List<Device> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as an empty array.
        val json = prefs.getString(KEY_DEVICES, "[]") ?: "[]"

        return try {
            // Entries missing a field get "" or 0 instead of failing.
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { i ->
                array.optJSONObject(i)?.let { obj ->
                    Device(
                        deviceId = obj.optString("deviceId", ""),
                        deviceName = obj.optString("deviceName", ""),
                        tokenHash = obj.optString("tokenHash", ""),
                        createdAt = obj.optLong("createdAt", 0),
                        lastSeen = obj.optLong("lastSeen", 0)
                    )
                }
            }
        } catch (e: Exception) {
            // Unparseable stored JSON reads as no devices at all.
            emptyList()
        }
    }

    fun saveDevices(context: Context, devices: List<Device>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val array = JSONArray()
        devices.forEach { device ->
            array.put(JSONObject().apply {
                put("deviceId", device.deviceId)
                put("deviceName", device.deviceName)
                put("tokenHash", device.tokenHash)
                put("createdAt", device.createdAt)
                put("lastSeen", device.lastSeen)
            })
        }
        // apply() writes asynchronously, so the call returns before the disk write completes.
        prefs.edit().putString(KEY_DEVICES, array.toString()).apply()
    }

    fun addDevice(context: Context, device: Device) {
        val devices = getDevices(context).toMutableList()
        // Drops any entry with the same id first, which keeps ids unique; the new entry goes to
        // the end.
        devices.removeAll { it.deviceId == device.deviceId }
        devices.add(device)
        saveDevices(context, devices)
    }

    fun removeDevice(context: Context, deviceId: String) {
        val devices = getDevices(context).toMutableList()
        devices.removeAll { it.deviceId == deviceId }
        saveDevices(context, devices)
    }

    fun findDeviceByToken(context: Context, tokenHash: String): Device? {
        // Returns the first device whose stored hash matches, or null.
        return getDevices(context).find { it.tokenHash == tokenHash }
    }

    fun updateLastSeen(context: Context, deviceId: String) {
        val devices = getDevices(context).toMutableList()
        val device = devices.find { it.deviceId == deviceId }
        // An unknown id leaves storage untouched.
        if (device != null) {
            device.lastSeen = System.currentTimeMillis()
            saveDevices(context, devices)
        }
    }

    fun generateToken(): String {
        // Produces 32 hex characters, since the dashes are stripped.
        return UUID.randomUUID().toString().replace("-", "")
    }

    fun hashToken(token: String): String {
        // Produces 64 lowercase hex characters, two for each of the 32 digest bytes.
        return MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
