package com.velnerio.telexo.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnerio.telexo.chat.ChatStore
import com.velnerio.telexo.mail.MailApi
import com.velnerio.telexo.mail.MailCrypto
import com.velnerio.telexo.mail.MailDeliver
import com.velnerio.telexo.mail.MailStore
import com.velnerio.telexo.mail.TelexoSearchRow
import java.security.PrivateKey
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Recherche : un index en clair des mails du compte courant est construit
 *  localement et interrogé en mémoire. */
class SearchStore(val mail: MailStore, private val scope: CoroutineScope) {

    /** Filtres de la barre de recherche. */
    enum class Filter(val label: String) {
        ALL("Tous"), TELEX("Telex"), MAIL("Mails"), PJ("Pièces jointes");
    }

    /** Un mail de l'index en clair. `text` = corps aplati HTML→texte
     *  (snippet) ; `nFrom`/`nSubj`/`norm` = champs repliés (casse/accents) stockés
     *  pré-normalisés À L'INDEXATION, calculés en Default et non
     *  rejoués à chaque frappe. `convKey` = conversation dérivée à l'indexation
     *  pour le regroupement par fil, null = mail hors Telex/canal. */
    class Entry(val row: TelexoSearchRow, val isTelex: Boolean, val convKey: String?,
                val subject: String, val text: String,
                val nFrom: String, val nSubj: String, val norm: String)

    var query by mutableStateOf("");          private set
    var filter by mutableStateOf(Filter.ALL); private set
    var hits by mutableStateOf<List<Entry>>(emptyList()); private set
    var indexing by mutableStateOf(false);    private set
    var indexedCount by mutableStateOf(0);    private set

    private val index = ArrayList<Entry>()
    private var indexedAccount: String? = null
    private var buildJob: Job? = null
    private var buildAccount: String? = null

    /** Construit l'index pour le compte courant s'il n'est pas déjà fait. */
    fun prepare() {
        // Pendant le chargement, la clé privée n'est pas encore déverrouillée.
        val acct = mail.current?.takeIf { !mail.loading } ?: return
        if (indexedAccount == acct.id) return
        // Une build déjà en cours pour ce compte est conservée.
        if (buildJob?.isActive == true && buildAccount == acct.id) return
        buildJob?.cancel()
        buildAccount = acct.id
        buildJob = scope.launch { build() }
    }

    fun search(q: String) { query = q; runSearch() }
    fun applyFilter(f: Filter) { filter = f; runSearch() }

    private suspend fun build() {
        val acct = mail.current ?: return
        indexing = true
        index.clear()
        indexedCount = 0
        hits = emptyList()
        val priv = mail.privateKey
        // Adresse propre en minuscules, calculée une fois hors de la boucle.
        val meEmail = acct.email.lowercase()
        try {
            var offset = 0
            while (offset < MAX) {
                val rows = MailApi.searchFeed(acct.id, PAGE, offset)
                // Returning here skips setting indexedAccount below, so the next prepare() builds
                // again for the new account.
                if (mail.current?.id != acct.id) return // compte changé en cours
                // Déchiffrement + dérivation de la conversation : exécutés
                // via Dispatchers.Default.
                val entries = withContext(Dispatchers.Default) {
                    rows.map { toEntry(it, priv, meEmail) }
                }
                index += entries
                indexedCount = index.size
                runSearch() // résultats partiels pendant l'indexation
                // A short page means the feed is exhausted. MAX caps the build at 50 pages of 200
                // rows.
                if (rows.size < PAGE) break
                offset += PAGE
            }
            // This is only reached after the loop ends, so an interrupted build is never marked as
            // done.
            indexedAccount = acct.id
        } catch (e: Exception) {
            // Échec → réessai au prochain prepare(). On garde les entrées déjà indexées.
            indexedAccount = null
        } finally {
            indexing = false
        }
        runSearch()
    }

    internal fun toEntry(row: TelexoSearchRow, priv: PrivateKey?, self: String): Entry {
        // A message key is only tried for enc_v 1 rows that carry a wrapped key when a private key
        // is present. An unwrap failure counts as no key.
        val key = if (row.enc_v == 1 && row.enc_key != null && priv != null) try {
            MailCrypto.unwrapMessageKey(row.enc_key, priv)
        } catch (_: Exception) { null } else null
        // An encrypted row with no usable key indexes an empty subject and body, so ciphertext
        // never enters the index.
        val sClear = if (key != null) MailCrypto.decryptField(row.subject_encrypted, 1, key)
                     else (if (row.enc_v == 1) "" else row.subject_encrypted ?: "")
        val bClear = if (key != null) MailCrypto.decryptField(row.body_encrypted, 1, key)
                     else (if (row.enc_v == 1) "" else row.body_encrypted ?: "")
        val body = ChatStore.htmlToText(bClear) // HTML→texte
        // Conversation : channel_id d'abord, sinon participants.
        val telex = row.is_telex == 1 || row.channel_id != null
        val convKey = if (telex) convKeyOf(row, self) else null
        // norm = concat brute des 6 champs.
        return Entry(
            row = row, isTelex = telex, convKey = convKey, subject = sClear, text = body,
            nFrom = fold(listOf(row.from_addr ?: "", row.from_name ?: "").joinToString(" ")),
            nSubj = fold(sClear),
            norm = fold(listOf(row.from_addr ?: "", row.from_name ?: "", row.to_addr ?: "",
                               row.cc_addr ?: "", sClear, body).joinToString(" ")),
        )
    }

    /**
     * A channel key is "#" plus the channel id. Otherwise the key is the participant addresses,
     * sorted and joined by commas, without our own address. Sorting makes the same people give the
     * same key in any order, and the set drops duplicates. Example: from b@x to a@x,c@x with self
     * a@x gives "b@x,c@x". A mail only to oneself keys on self.
     */
    private fun convKeyOf(row: TelexoSearchRow, self: String): String {
        val ch = row.channel_id
        if (ch != null) return "#$ch"
        val keys = sortedSetOf<String>()
        ChatStore.emailOf(row.from_addr)?.takeIf { it.isNotEmpty() }?.let { keys.add(it) }
        keys += MailDeliver.splitAddrs(row.to_addr)
        keys += MailDeliver.splitAddrs(row.cc_addr)
        keys.remove(self)
        return if (keys.isEmpty()) self else keys.joinToString(",")
    }

    private fun runSearch() {
        val q = fold(query.trim())
        // Queries shorter than 2 characters after folding give no hits.
        if (q.length < 2) { hits = emptyList(); return }
        // Opérateurs de la barre : `from:`/`de:` filtrent sur l'expéditeur replié
        // (nFrom) ; `has:pj`/`a:pj` restreignent aux mails avec pièce jointe.
        // Les autres mots tapés restent de la recherche texte libre.
        val fromFilters = ArrayList<String>()
        val textTerms = ArrayList<String>()
        var hasPjFilter = filter == Filter.PJ
        for (term in q.split(' ').filter { it.isNotEmpty() }) {
            val match = FROM_OP.find(term)
            when {
                // An operator with nothing after it, such as "from:", is dropped. It is neither a
                // filter nor a text term.
                match != null -> match.groupValues[1].takeIf { it.isNotEmpty() }?.let(fromFilters::add)
                term == "has:pj" || term == "a:pj" -> hasPjFilter = true
                else -> textTerms.add(term)
            }
        }
        // Operators alone, such as only "has:pj", give no hits.
        if (fromFilters.isEmpty() && textTerms.isEmpty()) { hits = emptyList(); return }
        val scored = ArrayList<Entry>()
        for (e in index) {
            // Every text term must appear, and terms may match anywhere inside words.
            if (!textTerms.all { e.norm.contains(it) }) continue
            if (!fromFilters.all { e.nFrom.contains(it) }) continue
            if (hasPjFilter && e.row.has_attachments != 1) continue
            if (filter == Filter.TELEX && !e.isTelex) continue
            if (filter == Filter.MAIL && e.isTelex) continue
            scored.add(e)
        }
        // Pertinence (sujet pèse double) puis récence.
        scored.sortWith(
            compareByDescending<Entry> { score(textTerms, it) }
                .thenByDescending { it.row.received_at ?: "" }
        )
        // Results are capped at 150.
        hits = scored.take(150)
    }

    private fun score(terms: List<String>, e: Entry): Int {
        // Only text terms score, so from: filters never raise rank. A term in the subject and the
        // sender scores 3, in the subject only 2, in the sender only 1.
        val inSubj = if (terms.any { e.nSubj.contains(it) }) 2 else 0
        val inFrom = if (terms.any { e.nFrom.contains(it) }) 1 else 0
        return inSubj + inFrom
    }

    companion object {
        private const val PAGE = 200
        private const val MAX = 10000
        private val MARKS = Regex("\\p{Mn}+")

        // Opérateur `from:`/`de:` de la recherche interne.
        private val FROM_OP = Regex("^(?:from|de):(.*)$")

        /** Replié pour comparaison : casse ET accents (un « echec » matche
         *  « Échec », un « jean » « Jean »). */
        fun fold(s: String): String =
            Normalizer.normalize(s.lowercase(Locale.FRENCH), Normalizer.Form.NFD).replace(MARKS, "")
    }
}
