package com.velnerio.telexo.chat

import com.velnerio.telexo.shared.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebSocket temps réel de la messagerie (client HTTP partagé, jeton de la session).
 * Les messages du serveur deviennent des [ChatEvent] ; reconnexion après une coupure.
 */
class TelexoSocket(private val scope: CoroutineScope) {
    // Un canal garde les événements arrivés avant que le collecteur ne s'abonne (Connected(true)).
    private val _events = Channel<ChatEvent>(Channel.UNLIMITED)
    val events: Flow<ChatEvent> = _events.receiveAsFlow()

    @Volatile private var ws: WebSocket? = null
    @Volatile private var accountId: String? = null
    @Volatile private var watched: List<String> = emptyList()
    private val json = Json { ignoreUnknownKeys = true }

    fun start(accountId: String) {
        this.accountId = accountId
        if (ws == null) connect(accountId)
    }

    fun stop() {
        accountId = null
        ws?.close(1000, null)
        ws = null
    }

    /** Demande la présence de ces contacts (redemandée à chaque reconnexion). */
    fun watch(contacts: List<String>) {
        watched = contacts
        ws?.send(JSONObject().put("type", "watch").put("contacts", JSONArray(contacts)).toString())
    }

    fun typing(contact: String) {
        ws?.send(JSONObject().put("type", "typing").put("to", contact).toString())
    }

    private fun connect(id: String) {
        val request = Api.authed("wss://mail-api.example/ws?account=$id").build()
        ws = Api.http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _events.trySend(ChatEvent.Connected(true))
                if (watched.isNotEmpty()) watch(watched)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { parse(JSONObject(text)) }.getOrNull()?.let { _events.trySend(it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket, id)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket, id)
        })
    }

    /** Coupure du socket courant : on le signale, puis on se reconnecte tant que le compte n'a pas changé. */
    private fun dropped(webSocket: WebSocket, id: String) {
        if (webSocket !== ws) return
        ws = null
        _events.trySend(ChatEvent.Connected(false))
        scope.launch {
            delay(3000)
            if (accountId == id && ws == null) connect(id)
        }
    }

    private fun parse(o: JSONObject): ChatEvent? = when (o.optString("type")) {
        "message" -> ChatEvent.NewMessage(json.decodeFromString<ChatMessage>(o.getJSONObject("message").toString()))
        "presence" -> ChatEvent.Presence(o.getString("email"), o.optBoolean("online"))
        "presence_bulk" -> o.getJSONObject("statuses").let { s ->
            ChatEvent.PresenceBulk(s.keys().asSequence().associateWith { s.optBoolean(it) })
        }
        "typing" -> ChatEvent.Typing(o.getString("from"))
        "typing_preview" -> ChatEvent.TypingPreview(
            o.getString("from"), o.text("k"), o.text("body"),
            o.optInt("seq"), o.optBoolean("clear"),
        )
        "receipt" -> ChatEvent.Receipt(o.getString("ref"), o.optString("email"), o.text("read_at"))
        "conv_update" -> ChatEvent.ConvUpdate(o.text("contact"))
        else -> null
    }

    /** Champ texte, null s'il manque ou vaut JSON null. */
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)
}
