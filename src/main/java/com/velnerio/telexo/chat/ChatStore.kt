package com.velnerio.telexo.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.text.HtmlCompat

import com.velnerio.telexo.mail.MailCrypto
import com.velnerio.telexo.mail.MailDeliver
import com.velnerio.telexo.mail.MailEvents
import com.velnerio.telexo.mail.MailStore
import com.velnerio.telexo.shared.ContactsStore

import java.util.HashMap

import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException

/**
 * Messagerie — état exposé à Compose + réducteur d'événements WebSocket.
 */
class ChatStore(
    val mail: MailStore,
    private val scope: CoroutineScope,
) {

    val socket = TelexoSocket(scope)

    var conversations by mutableStateOf<List<ChatConversation>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var wsUp by mutableStateOf(false)
    // Conversation ouverte + son fil.
    var openContact by mutableStateOf<String?>(null)
    var thread by mutableStateOf<ChatThread?>(null)
    var threadLoading by mutableStateOf(false)
    /** presence: email → online */
    val presence = mutableStateMapOf<String, Boolean>()
    /** typingUntil: email → epoch ms d'expiration */
    val typingUntil = mutableStateMapOf<String, Long>()
    /** Accusés de lecture : référence du message → date de lecture. */
    val receipts = mutableStateMapOf<String, String>()
    /**
     * Aperçu "en direct" du texte en cours de frappe chez le correspondant —
     * local, non persisté. Le corps arrive chiffré avec une clé de message
     * enveloppée, transmise avec l'aperçu.
     */
    val previewText = mutableStateMapOf<String, String>()
    private val previewKeyB64 = HashMap<String, String>()
    private val previewKey = HashMap<String, SecretKeySpec>()
    private val previewSeq = HashMap<String, Int>()
    private val previewExpiry = HashMap<String, Job>()

    private var eventsJob: Job? = null
    // Regroupe les signaux de changement de boîte plutôt que d'en empiler un par message.
    private var mailChangedJob: Job? = null

    private val keyCache = HashMap<String, SecretKeySpec?>()
    private val bodyCache = HashMap<String, String>()

    // --- cycle de vie d'un compte ---

    suspend fun bootstrap() {
        // The finally block resets loading even when a bootstrap step throws.
        loading = true
        try {
            mail.bootstrap()
            ContactsStore.refresh()
            onAccountChanged()
        } finally { loading = false }
    }

    suspend fun onAccountChanged() {
        val acc = mail.current ?: return
        // Caches are cleared before the socket starts for the new account, so keys and bodies from
        // the previous account are never served.
        keyCache.clear(); bodyCache.clear()
        openContact = null; thread = null; receipts.clear(); presence.clear()
        clearAllPreviews()
        listenEvents()
        socket.start("${acc.id}")
        refreshConversations()
    }

    private fun listenEvents() {
        eventsJob?.cancel()
        eventsJob = scope.launch {
            socket.events.collect { ev ->
                when (ev) {
                    is ChatEvent.Connected -> {
                        wsUp = ev.up
                        // Events may have been missed while the socket was down, so conversations
                        // and the open thread are fetched again.
                        if (ev.up) scope.launch { refreshConversations(); refreshOpenThread() }
                    }
                    is ChatEvent.NewMessage -> onIncoming(ev.message)
                    is ChatEvent.Presence -> presence[ev.email] = ev.online
                    is ChatEvent.PresenceBulk -> presence.putAll(ev.statuses)
                    is ChatEvent.Typing -> typingUntil[ev.from] = System.currentTimeMillis() + 3500
                    is ChatEvent.TypingPreview -> handlePreview(ev.from, ev.wrappedKey, ev.body, ev.seq, ev.clear)
                    is ChatEvent.Receipt -> receipts[ev.ref] = ev.readAt ?: ""
                    is ChatEvent.ConvUpdate -> scope.launch { refreshConversations(); refreshOpenThread() }
                }
            }
        }
    }

    /**
     * Reçoit un aperçu de frappe chiffré : on déchiffre avec la clé de message
     * transmise. On ignore les paquets antérieurs au dernier seq vu.
     * Auto-expiration après 20 s si le correspondant s'arrête sans envoyer de clôture.
     */
    private fun handlePreview(from: String, wrappedKey: String?, body: String?, seq: Int, clear: Boolean) {
        if (clear) { clearPreview(from); return }
        if (wrappedKey == null || body == null) return
        val privateKey = mail.privateKey ?: return
        // A new wrapped key means a new message on the sender's side. Sequence numbers restart at
        // 0 for it. If unwrapping fails, the packet is dropped and the previous key and preview
        // stay as they were.
        if (previewKeyB64[from] != wrappedKey) {
            val key = try { MailCrypto.unwrapMessageKey(wrappedKey, privateKey) } catch (_: Exception) { return }
            previewKeyB64[from] = wrappedKey; previewKey[from] = key; previewSeq[from] = 0
        }
        // Only packets older than the last accepted one are dropped. An equal seq is accepted, so
        // a resend of the same packet still updates the text.
        if (seq < (previewSeq[from] ?: 0)) return
        val key = previewKey[from] ?: return
        previewSeq[from] = seq
        val txt = MailCrypto.decryptField(body, 1, key)
        // An empty decryption keeps the previous preview and does not extend its expiry.
        if (txt.isEmpty()) return
        previewText[from] = txt
        previewExpiry[from]?.cancel()
        // Each accepted packet restarts the 20 s countdown, so the preview only disappears 20 s
        // after the last packet.
        previewExpiry[from] = scope.launch { delay(20_000); clearPreview(from) }
    }

    private fun clearPreview(contact: String) {
        previewText.remove(contact)
        previewKeyB64.remove(contact); previewKey.remove(contact); previewSeq.remove(contact)
        previewExpiry.remove(contact)?.cancel()
    }

    private fun clearAllPreviews() {
        previewText.clear(); previewKeyB64.clear(); previewKey.clear(); previewSeq.clear()
        previewExpiry.values.forEach { it.cancel() }
        previewExpiry.clear()
    }

    /** Message reçu via WS. */
    private fun onIncoming(msg: ChatMessage) {
        val from = emailOf(msg.from_addr)
        // A real message from the contact replaces their live preview.
        if (previewText.containsKey(from)) clearPreview(from)
        val open = openContact
        if (open != null && from == open) {
            // If the thread has not loaded yet, it stays null, and the incoming message will
            // appear on the next load.
            thread = thread?.let { it.copy(messages = it.messages + msg) }
            // Conversation ouverte → le message est marqué comme lu.
            scope.launch {
                val acc = mail.current ?: return@launch
                try { ChatApi.markRead(acc.id, open) } catch (_: Exception) {}
            }
        }
        scope.launch { refreshConversations() }
        signalMailChanged()
    }

    /**
     * Signale un changement de boîte après une courte trêve, pour regrouper
     * les rafales de messages en un seul rafraîchissement.
     */
    private fun signalMailChanged() {
        // Each new message cancels the pending signal. For example, five messages 200 ms apart
        // produce a single signal 700 ms after the last one.
        mailChangedJob?.cancel()
        mailChangedJob = scope.launch {
            delay(700)
            MailEvents.signal()
        }
    }

    /** Reconnecte le socket au retour au premier plan. */
    fun appResumed() {
        val acc = mail.current ?: return
        // Stopping first forces a fresh connection even if the old one looks alive.
        socket.stop(); socket.start("${acc.id}")
        signalMailChanged()
    }

    suspend fun refreshConversations() {
        val acc = mail.current ?: return
        try {
            val list = ChatApi.conversations("${acc.id}")
            conversations = list
            // Présence initiale, sans écraser celle déjà connue.
            list.forEach { if (!presence.containsKey(it.contact)) presence[it.contact] = it.online }
            socket.watch(list.map { it.contact })
        } catch (e: Exception) {
            // A failed refresh only shows an error when there is nothing to display yet.
            if (conversations.isEmpty()) error = e.message
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun openThread(contact: String) {
        val acc = mail.current ?: return
        openContact = contact; threadLoading = true
        try {
            try {
                val t = ChatApi.thread("${acc.id}", contact)
                thread = t
                // Opening replaces receipts with those of the new thread, while refreshOpenThread
                // only merges them.
                receipts.clear()
                receipts.putAll(t.receipts.mapValues { (_, ts) -> ts?.toString() } as Map<String, String>)
                presence[contact] = t.online
                // Ouvrir = lire (best-effort).
                try { ChatApi.markRead("${acc.id}", contact) } catch (_: Exception) {}
                refreshConversations()
            } catch (e: Exception) {
                error = e.message
            }
        } finally { threadLoading = false }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun refreshOpenThread() {
        val acc = mail.current ?: return
        val open = openContact ?: return
        try {
            val t = ChatApi.thread("${acc.id}", open)
            thread = t
            receipts.putAll(t.receipts.mapValues { (_, ts) -> ts?.toString() } as Map<String, String>)
        } catch (_: Exception) {}
    }

    fun closeThread() { openContact = null; thread = null }

    /** Envoie un message texte (converti en HTML), puis rafraîchit le fil et les conversations. */
    @Throws(JSONException::class)
    suspend fun deliver(to: String, text: String): MailDeliver.Result {
        // Escaping comes before the newline replacement so that the inserted <br> tags are not
        // escaped. For example, "a<b\nc" becomes "a&lt;b<br>c".
        val html = escapeHtml(text).replace("\n", "<br>")
        val r = MailDeliver.deliver(mail, emailOf(to), bodyHtml = html)
        refreshOpenThread(); refreshConversations()
        return r
    }

    // --- helpers lecture ---

    fun bodyText(msg: ChatMessage): String {
        bodyCache[msg.id]?.let { return it }
        val raw = msg.body_encrypted ?: return ""
        val html = if (msg.enc_v == 1) {
            // This fallback is not stored in bodyCache, so the body is decrypted again on a later
            // call, for example once a private key is available.
            val key = messageKey(msg) ?: return "Message chiffré"
            MailCrypto.decryptField(raw, 1, key)
        } else raw
        val text = htmlToText(html)
        bodyCache[msg.id] = text
        return text
    }

    fun isTyping(contact: String): Boolean = (typingUntil[contact] ?: 0L) > System.currentTimeMillis()
    fun isOnline(contact: String): Boolean = presence[contact] == true

    private fun messageKey(msg: ChatMessage): SecretKeySpec? {
        val wrapped = msg.enc_key ?: return null
        val privateKey = mail.privateKey ?: return null
        // containsKey rather than a null check, so a failed unwrap stays cached as null and is not
        // retried until the caches are cleared on account change.
        if (keyCache.containsKey(msg.id)) return keyCache[msg.id]
        val key = try { MailCrypto.unwrapMessageKey(wrapped, privateKey) } catch (_: Exception) { null }
        keyCache[msg.id] = key
        return key
    }

    companion object {
        fun emailOf(addr: String?): String {
            val a = (addr ?: "").trim()
            val m = Regex("<([^>]+)>").find(a)
            return (m?.groupValues?.get(1) ?: a).trim().lowercase()
        }

        fun escapeHtml(s: String): String = s
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        /**
         * HTML → texte lisible (aperçu). Retire d'abord les zones "non-texte"
         * (style, script, head, title, commentaires) entières, puis délègue à
         * [HtmlCompat] le parsing (balises, entités).
         */
        fun htmlToText(html: String): String {
            // Text with no tag or entity skips regex and HTML parsing.
            if (!html.contains('<') && !html.contains('&')) return html.trim()
            val deComment = html
                .replace(Regex("(?is)<style[^>]*>.*?</style>"), "")
                .replace(Regex("(?is)<script[^>]*>.*?</script>"), "")
                .replace(Regex("(?is)<head[^>]*>.*?</head>"), "")
                .replace(Regex("(?is)<title[^>]*>.*?</title>"), "")
                .replace(Regex("(?s)<!--.*?-->"), "")
            val plain = HtmlCompat.fromHtml(deComment, HtmlCompat.FROM_HTML_MODE_COMPACT)
                .toString()
            // Collapses three or more newlines into a single blank line.
            return plain.replace(Regex("\n{3,}"), "\n\n").trim()
        }
    }
}
