/*
 * Detects a vCard in message text and pulls out a name, phone numbers and emails, then draws them
 * as a small card. The bubble expects the parser's non-null result.
 */
package dev.ipf.whitenoise.android.ui.conversation.share

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.ui.theme.Dimens

/** A contact card shared as a vCard. */
data class SharedContact(val name: String, val phones: List<String>, val emails: List<String>)

/** Reads FN, TEL and EMAIL from a `BEGIN:VCARD` text; null when it is not one or holds none. */
fun parseSharedContactFromText(text: String): SharedContact? {
    val lines = text.lines().map { it.trim() }
    /**
     * The BEGIN:VCARD line may sit anywhere and use any case. Without it, even FN-like lines are
     * ignored.
     */
    if (lines.none { it.equals("BEGIN:VCARD", ignoreCase = true) }) return null
    var name = ""
    val phones = mutableListOf<String>()
    val emails = mutableListOf<String>()
    for (line in lines) {
        // The first colon splits the property name from the value, so a value may itself contain
        // colons. Lines with no colon, or with a colon at the very start, are skipped.
        val colon = line.indexOf(':').takeIf { it > 0 } ?: continue
        val value = line.substring(colon + 1).trim()
        if (value.isEmpty()) continue
        // Parameters after ';' are dropped and the name is upper-cased, so "tel;type=cell:123"
        // counts as TEL with value 123. A later FN replaces an earlier one, while TEL and EMAIL
        // values accumulate in order. Other properties fall through.
        when (line.substring(0, colon).substringBefore(';').uppercase()) {
            "FN" -> name = value
            "TEL" -> phones += value
            "EMAIL" -> emails += value
        }
    }
    if (name.isEmpty() && phones.isEmpty() && emails.isEmpty()) return null
    return SharedContact(name, phones, emails)
}

@Composable
fun ContactMessageBubble(contact: SharedContact) {
    Card(modifier = Modifier.widthIn(max = 280.dp)) {
        Column(modifier = Modifier.padding(Dimens.spaceMd)) {
            // Phones are listed before emails, each on its own line. A blank name is simply left
            // out.
            if (contact.name.isNotEmpty()) Text(contact.name, style = MaterialTheme.typography.titleSmall)
            (contact.phones + contact.emails).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
