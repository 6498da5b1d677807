/*
 * Keeps the phone's pairing state in one private SharedPreferences file: a device id created on
 * first read, the paired PC, sync toggles, a last-contact time and a JSON list of sync items. Each
 * property reads or writes its own key on every access, so nothing is cached in memory. Clearing
 * pc also drops lastContact and items, and moveTo works only while a PC is stored.
 */
package com.ralrobex.autofilesync.link

import android.content.Context
import androidx.core.content.edit
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/** Persisted pairing identity and sync settings. */
class PcStore(context: Context) {

    /**
     * Every property below uses this one file, so renaming a key leaves its stored value unread.
     */
    private val prefs = context.getSharedPreferences("pc", Context.MODE_PRIVATE)

    /** Random device id, generated once and then kept. */
    val deviceId: String
        get() = prefs.getString("deviceId", null) ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
            .fold("") { s, b -> s + "%02x".format(b) }
            .also { id -> prefs.edit { putString("deviceId", id) } }

    var pc: PairedPc?
        get() {
            // A stored fingerprint is what marks a PC as paired; without it the other pc keys are
            // ignored and null is returned.
            val fingerprint = prefs.getString("pcFingerprint", null) ?: return null
            // Addresses are stored as one comma-joined string and split back. Blank pieces are
            // dropped, so an empty value gives an empty list, and a missing port reads as 0.
            return PairedPc(
                name = prefs.getString("pcName", "PC") ?: "PC",
                fingerprint = fingerprint,
                addresses = (prefs.getString("pcAddresses", "") ?: "")
                    .split(',').filter { it.isNotBlank() },
                port = prefs.getInt("pcPort", 0),
            )
        }
        set(value) = prefs.edit {
            // Unpairing also clears lastContact and items, so a later pairing starts without the
            // old contact time or item list.
            if (value == null) {
                remove("pcName"); remove("pcFingerprint"); remove("pcAddresses")
                remove("pcPort"); remove("lastContact"); remove("items")
            } else {
                putString("pcName", value.name)
                putString("pcFingerprint", value.fingerprint)
                putString("pcAddresses", value.addresses.joinToString(","))
                putInt("pcPort", value.port)
            }
        }

    /** Only sync over Wi-Fi when set (default on). */
    var wifiOnly: Boolean
        get() = prefs.getBoolean("wifiOnly", true)
        set(value) = prefs.edit { putBoolean("wifiOnly", value) }

    /** Sync only while charging when set (default off). */
    var chargingOnly: Boolean
        get() = prefs.getBoolean("chargingOnly", false)
        set(value) = prefs.edit { putBoolean("chargingOnly", value) }

    /** When the unreachable notification was last shown (0 = never). */
    var unreachableNotified: Long
        get() = prefs.getLong("unreachableNotified", 0)
        set(value) = prefs.edit { putLong("unreachableNotified", value) }

    /** Record an address learned for the paired PC, newest first. */
    fun moveTo(address: String, port: Int) {
        // Does nothing when no PC is paired.
        val current = pc ?: return
        // Example: addresses [a, b, c] with moveTo(b, p) become [b, a, c]. The address goes to the
        // front without being duplicated, and the single stored port becomes p.
        pc = current.copy(addresses = (listOf(address) + current.addresses.filter { it != address }), port = port)
    }

    var lastContact: Long
        get() = prefs.getLong("lastContact", 0)
        set(value) = prefs.edit { putLong("lastContact", value) }

    var items: List<SyncItemInfo>
        get() {
            // Items are a JSON array of objects holding name and direction. A missing name reads
            // as an empty string, and a missing direction reads as toPc.
            val array = JSONArray(prefs.getString("items", "[]") ?: "[]")
            return (0 until array.length()).map {
                val o = array.getJSONObject(it)
                SyncItemInfo(o.optString("name"), o.optString("direction", "toPc"))
            }
        }
        set(value) = prefs.edit {
            // The setter rebuilds and replaces the whole array, keeping the order of value.
            val array = JSONArray()
            value.forEach {
                array.put(JSONObject().put("name", it.name).put("direction", it.direction))
            }
            putString("items", array.toString())
        }
}
