// Stand-in for the relays through which the native core sends and receives a group's messages
// (servers, not rebuilt): an in-process relay that keeps each group's published records in memory,
// in order, and hands each one to the group's subscribers. Another member's device publishes
// through the same relay, with its own sender hex. No network, no canned messages.
//
// Kinds the app publishes: 9 a chat message (an edit is a kind 9 with ["e", target, "", "edit"],
// a reply carries ["e", target, "", "reply"]); 7 a reaction (["e", target], the emoji as
// plaintext); 5 a deletion (["e", target]), which also takes back a reaction. A device also
// publishes its account's profile name, which every subscriber receives.
package dev.ipf.marmotkit

import java.security.MessageDigest

/** Thrown by [GroupRelay.publish] while the relay is [GroupRelay.online] false. */
class RelayOfflineException : IllegalStateException("relay offline")

/** A group as the relay knows it: its members and the creator, its admin. */
data class RelayGroup(val groupIdHex: String, val memberAccountIdHexes: List<String>, val adminAccountIdHex: String)

class GroupRelay {
    /** False makes every publish fail, as when no relay can be reached. */
    @Volatile
    var online = true
    private val groups = HashMap<String, RelayGroup>()
    private val records = HashMap<String, MutableList<AppMessageRecordFfi>>()
    private val subscribers = HashMap<String, MutableList<(AppMessageRecordFfi) -> Unit>>()
    private val profileNames = LinkedHashMap<String, String>()
    private val profileSubscribers = mutableListOf<(String, String) -> Unit>()
    private var sequence = 0L

    /** The group of these members (id: sha-256 of their sorted hexes), created by [creatorHex] if new. */
    @Synchronized
    fun openGroup(memberAccountIdHexes: List<String>, creatorHex: String): RelayGroup {
        val members = (memberAccountIdHexes + creatorHex).map { it.lowercase() }.distinct().sorted()
        val id = sha256Hex(members.joinToString(","))
        return groups.getOrPut(id) { RelayGroup(id, members, creatorHex.lowercase()) }
    }

    /** Drops [accountIdHex] from the group's members (leaving, or declining its invite). */
    @Synchronized
    fun leaveGroup(groupIdHex: String, accountIdHex: String): RelayGroup {
        val group = groups.getValue(groupIdHex)
        return group.copy(memberAccountIdHexes = group.memberAccountIdHexes.filterNot { it.equals(accountIdHex, true) })
            .also { groups[groupIdHex] = it }
    }

    /**
     * A record ready to publish. Its id is the sha-256 of its fields and of the relay's sequence
     * number, so two equal messages in the same second stay two messages.
     */
    @Synchronized
    fun newRecord(groupIdHex: String, sender: String, kind: ULong, plaintext: String, tags: List<MessageTagFfi>): AppMessageRecordFfi {
        val recordedAt = (System.currentTimeMillis() / 1000).toULong()
        val fields = listOf(groupIdHex, sender, kind, plaintext, tags.map { it.values }, recordedAt, sequence++)
        return AppMessageRecordFfi(sha256Hex(fields.toString()), groupIdHex, sender, kind, plaintext, tags, recordedAt)
    }

    /** Stores [record] and delivers it to the group's subscribers; throws while offline. */
    fun publish(record: AppMessageRecordFfi) {
        val listeners = synchronized(this) {
            if (!online) throw RelayOfflineException()
            val stored = records.getOrPut(record.groupIdHex) { mutableListOf() }
            if (stored.any { it.messageIdHex == record.messageIdHex }) return
            stored += record
            subscribers[record.groupIdHex].orEmpty().toList()
        }
        listeners.forEach { it(record) }
    }

    /** Publishes a new record from [sender], as another member's device does. */
    fun publish(
        groupIdHex: String,
        sender: String,
        plaintext: String,
        kind: ULong = 9uL,
        tags: List<MessageTagFfi> = emptyList(),
    ): AppMessageRecordFfi = newRecord(groupIdHex, sender, kind, plaintext, tags).also(::publish)

    /** Hands [onRecord] the group's records so far, then each new one. */
    fun subscribe(groupIdHex: String, onRecord: (AppMessageRecordFfi) -> Unit) {
        val past = synchronized(this) {
            subscribers.getOrPut(groupIdHex) { mutableListOf() } += onRecord
            records[groupIdHex].orEmpty().toList()
        }
        past.forEach(onRecord)
    }

    /** Publishes [accountIdHex]'s profile [name], as that account's device does. */
    fun publishProfile(accountIdHex: String, name: String) {
        val listeners = synchronized(this) {
            profileNames[accountIdHex.lowercase()] = name
            profileSubscribers.toList()
        }
        listeners.forEach { it(accountIdHex.lowercase(), name) }
    }

    /** Hands [onProfile] each account's profile name so far, then each new one. */
    fun subscribeProfiles(onProfile: (accountIdHex: String, name: String) -> Unit) {
        val past = synchronized(this) {
            profileSubscribers += onProfile
            profileNames.toList()
        }
        past.forEach { (hex, name) -> onProfile(hex, name) }
    }

    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
