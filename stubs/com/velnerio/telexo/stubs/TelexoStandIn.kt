// Stand-in (tests and start command only) for the servers Telexo talks to: the Nebulo account
// server (accounts.example), the mail API and its chat WebSocket (mail-api.example), the push relay
// (push-relay.example) and the avatar server (avatars.example). Their paths are distinct, so one
// mockwebserver3 on 127.0.0.1 serves them all; the app is pointed at it with the system property
// `telexo.backend` = [origin]. State lives in memory and every answer is computed from it.
package com.velnerio.telexo.stubs

import com.velnerio.telexo.stubs.StandInCrypto.b64
import com.velnerio.telexo.stubs.StandInCrypto.b64url
import com.velnerio.telexo.stubs.StandInCrypto.randomBytes
import com.velnerio.telexo.stubs.StandInCrypto.sealText
import com.velnerio.telexo.stubs.StandInCrypto.unb64
import java.io.Closeable
import java.net.InetAddress
import java.security.KeyPair
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

class TelexoStandIn : Closeable {
    class User(
        val id: String, val name: String, val email: String, val salt: String, val iterations: Int,
        val verifier: String, val wrappedKey: String, val totpSecret: String?,
    ) {
        var verified = false
        var defaultMailbox: String? = null
        val contacts = LinkedHashMap<String, Contact>()
    }

    class Contact(val id: String, var email: String, var name: String?, var company: String?, var note: String?)

    class Account(val id: String, val owner: User, val email: String, val publicKey: String, val encPrivateKey: String)

    class Attachment(val id: String, val filename: String, val contentType: String, val data: ByteArray, val encrypted: Boolean)

    class Message(
        val id: Long, val account: Account, var folder: String, val from: String, val fromName: String?,
        val to: String, val cc: String?, val subject: String, val body: String, val encKey: String?,
        val ref: String?, val e2e: Boolean, val attachments: List<Attachment>, var read: Boolean,
    ) {
        var starred = false
        val at = nowSec()
        val size = subject.length + body.length + attachments.sumOf { it.data.size }.toLong()
        val mine get() = from == account.email
    }

    class External(
        val id: String, val account: Account, val email: String, var displayName: String?,
        val imapHost: String, val imapPort: Int, val imapSecure: Boolean,
        val smtpHost: String, val smtpPort: Int, val smtpSecure: Boolean, val username: String, var password: String,
    ) {
        var enabled = true
        var state: String? = null
        var lastSynced: String? = null
    }

    private class HttpError(val code: Int, message: String) : Exception(message)

    /** E-mails sent by the account server: (address, verification code), oldest first. */
    val outbox: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    /** Push relay registrations: device token → user e-mail. */
    val pushRegistrations: MutableMap<String, String> = ConcurrentHashMap()
    /** Request paths answered only once their latch opens, as over a slow network (set by tests). */
    val held: MutableMap<String, CountDownLatch> = ConcurrentHashMap()

    private val secret = randomBytes(32)
    private val counter = AtomicLong()
    private val users = LinkedHashMap<String, User>()
    private val accounts = LinkedHashMap<String, Account>()
    private val messages = ArrayList<Message>()
    private val externals = LinkedHashMap<String, External>()
    private val avatars = HashMap<String, ByteArray>()
    private val receipts = HashMap<String, MutableMap<String, Long>>()
    private val pendingTotp = HashMap<String, Pair<User, Long>>()
    private val codes = HashMap<String, String>()
    private val bots = HashMap<String, KeyPair>()
    private val conns = ArrayList<Conn>()
    private val botThread = Executors.newSingleThreadExecutor { Thread(it, "telexo-bot").apply { isDaemon = true } }
    private val server = MockWebServer()

    val origin: String

    init {
        botKeys("echo@bot.chat.example")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                held[request.url.encodedPath]?.await()
                synchronized(this@TelexoStandIn) { route(request) }
            } catch (e: HttpError) {
                json(e.code, buildJsonObject { put("error", e.message) })
            } catch (e: IllegalArgumentException) {
                json(400, buildJsonObject { put("error", "Requête invalide.") })
            } catch (e: Exception) {
                e.printStackTrace()
                json(500, buildJsonObject { put("error", "Erreur interne du serveur.") })
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        origin = "http://127.0.0.1:${server.port}"
    }

    // ─── Seeding (what the device and the web pages would have done) ────────

    /** Creates a verified user as NebuloAuth.register would; returns the encryption key (base64). */
    fun createUser(name: String, email: String, password: String, totpSecret: String? = null): String = synchronized(this) {
        val salt = randomBytes(16)
        val (authKey, wrapKey) = StandInCrypto.derive(password, salt, ITERATIONS)
        val encKey = randomBytes(32)
        val user = User(next("u"), name, email.trim().lowercase(), b64(salt), ITERATIONS,
            b64(sha256(authKey)), b64(StandInCrypto.seal(encKey, wrapKey)), totpSecret)
        require(user.email !in users) { "E-mail déjà pris : $email" }
        user.verified = true
        users[user.email] = user
        b64(encKey)
    }

    /** Creates a mail address for a user, its private key locked under the user's key; returns its id. */
    fun createMailAccount(userEmail: String, address: String, encKeyB64: String): String = synchronized(this) {
        val owner = users[userEmail.lowercase()] ?: error("Utilisateur inconnu : $userEmail")
        require(accountOf(address) == null) { "Adresse déjà prise : $address" }
        val kp = StandInCrypto.rsaKeyPair()
        val account = Account(next("a"), owner, address.lowercase(), b64(kp.public.encoded),
            StandInCrypto.lockPrivateKey(kp.private, unb64(encKeyB64)))
        accounts[account.id] = account
        account.id
    }

    /** A plain mail arriving from outside (SMTP side), delivered to the stub accounts among [to]. */
    fun receiveMail(from: String, to: String, subject: String, body: String) = synchronized(this) {
        val name = from.substringBefore('<', "").trim().trim('"').ifEmpty { null }
        deliver(emailOf(from), name, to, null, null, subject, body, emptyList(), null, { null }, null)
    }

    /** A session token for a user, as /auth/login would return it. */
    fun sessionToken(email: String): String = synchronized(this) { jwt(users.getValue(email.lowercase())) }

    override fun close() {
        synchronized(this) { conns.toList() }.forEach { it.ws.close(1001, "Arrêt du serveur") }
        val end = System.currentTimeMillis() + 2000
        while (synchronized(this) { conns.isNotEmpty() } && System.currentTimeMillis() < end) Thread.sleep(20)
        botThread.shutdownNow()
        server.close()
    }

    // ─── Routing ────────────────────────────────────────────────────────────

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.url
        val segs = url.pathSegments
        val ids = ArrayList<String>()
        val shape = segs.mapIndexed { i, s -> if (i > 0 && segs[i - 1] in ID_PARENTS) { ids += s; "*" } else s }
            .joinToString("/", "/")
        val b = r.body?.utf8()?.takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it) as? JsonObject }
            ?: JsonObject(emptyMap())
        when ("${r.method} $shape") {
            "POST /auth/prelogin" -> return prelogin(b)
            "POST /auth/register" -> return register(b)
            "POST /auth/login" -> return login(b)
            "POST /auth/totp" -> return totpLogin(b)
            "POST /api/push/unregister" -> { pushRegistrations.remove(b.str("token")); return ok() }
            "GET /api/avatar" -> {
                val img = avatars[emailOf(url.queryParameter("email"))] ?: fail(404, "Aucun avatar.")
                val type = if (img.size > 1 && img[0] == 0xFF.toByte() && img[1] == 0xD8.toByte()) "image/jpeg" else "image/png"
                return bytes(img, type, false)
            }
        }
        val user = authUser(r)
        fun acc() = accounts[ids[0]]?.takeIf { it.owner === user } ?: fail(404, "Compte introuvable.")
        fun msg() = messages.find { "${it.id}" == ids[1] && it.account === acc() } ?: fail(404, "Message introuvable.")
        fun ext() = externals[ids[0]]?.takeIf { it.account.owner === user } ?: fail(404, "Boîte externe introuvable.")
        return when ("${r.method} $shape") {
            "POST /auth/verify-email" -> {
                if (!user.verified && b.str("code")?.trim() != codes[user.email]) fail(400, "Code de vérification incorrect.")
                user.verified = true; codes.remove(user.email); ok()
            }
            "POST /auth/resend-verification" -> { newCode(user); ok() }
            "GET /auth/me" -> ok(buildJsonObject {
                put("name", user.name); put("first_name", user.name.substringBefore(' ')); put("email", user.email); put("plan", PLAN)
            })
            "POST /api/push/register" -> {
                pushRegistrations[b.str("token") ?: fail(400, "Jeton manquant.")] = user.email; ok()
            }
            "GET /ws" -> {
                val account = accounts[url.queryParameter("account")]?.takeIf { it.owner === user } ?: fail(404, "Compte introuvable.")
                MockResponse.Builder().webSocketUpgrade(Conn(account)).build()
            }
            "GET /api/accounts" -> ok(JsonArray(accountsOf(user).map { a ->
                buildJsonObject {
                    put("id", a.id); put("email", a.email); put("quota_bytes", QUOTA); put("plan", PLAN)
                    put("used_bytes", messages.filter { it.account === a }.sumOf { it.size })
                }
            }))
            "GET /api/home" -> home(user)
            "GET /api/prefs" -> ok(buildJsonObject { put("default_mailbox", user.defaultMailbox) })
            "PUT /api/prefs" -> { user.defaultMailbox = b.str("default_mailbox"); ok() }
            "POST /api/keys/lookup" -> ok(buildJsonObject {
                put("keys", buildJsonObject { b.strings("addresses").forEach { put(it, publicKeyOf(emailOf(it))) } })
            })
            "POST /api/send-e2e" -> sendE2E(user, b)
            "GET /api/contacts" -> ok(JsonArray(user.contacts.values.map(::contactJson)))
            "POST /api/contacts" -> {
                val email = b.str("email")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Adresse e-mail requise.")
                if (user.contacts.values.any { it.email.equals(email, true) }) fail(409, "Ce contact existe déjà.")
                val c = Contact(next("c"), email, b.str("name"), b.str("company"), b.str("note"))
                user.contacts[c.id] = c
                ok(contactJson(c))
            }
            "PUT /api/contacts/*" -> {
                val c = user.contacts[ids[0]] ?: fail(404, "Contact introuvable.")
                c.email = b.str("email")?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "Adresse e-mail requise.")
                c.name = b.str("name"); c.company = b.str("company"); c.note = b.str("note")
                ok(contactJson(c))
            }
            "DELETE /api/contacts/*" -> { user.contacts.remove(ids[0]) ?: fail(404, "Contact introuvable."); ok() }
            "GET /api/accounts/*/keys" -> acc().let { a ->
                ok(buildJsonObject { put("public_key", a.publicKey); put("enc_private_key", a.encPrivateKey) })
            }
            "GET /api/accounts/*/folders" -> acc().let { a ->
                ok(JsonArray(folderNames(a).map { name ->
                    val ms = inFolder(a, name)
                    buildJsonObject { put("name", name); put("total", ms.size); put("unread", ms.count { !it.read }) }
                }))
            }
            "GET /api/accounts/*/messages" -> acc().let { a ->
                val folder = url.queryParameter("folder") ?: "INBOX"
                if (folder !in folderNames(a)) fail(404, "Dossier introuvable.")
                ok(JsonArray(page(inFolder(a, folder).asReversed(), url).map { row(it) }))
            }
            "GET /api/accounts/*/messages/*" -> msg().let { m ->
                ok(JsonObject(row(m, body = true) + ("attachments" to JsonArray(m.attachments.map { at ->
                    buildJsonObject {
                        put("id", at.id); put("filename", at.filename); put("content_type", at.contentType); put("size_bytes", at.data.size)
                    }
                }))))
            }
            "PATCH /api/accounts/*/messages/*" -> msg().let { m ->
                b.str("folder")?.let { if (it == "ALL" || it !in folderNames(m.account)) fail(400, "Dossier inconnu."); m.folder = it }
                b.bool("read")?.let { m.read = it }
                b.bool("starred")?.let { m.starred = it }
                ok()
            }
            "DELETE /api/accounts/*/messages/*" -> { messages.remove(msg()); ok() }
            "GET /api/accounts/*/messages/*/attachments/*" -> {
                val at = msg().attachments.find { it.id == ids[2] } ?: fail(404, "Pièce jointe introuvable.")
                bytes(at.data, at.contentType, at.encrypted)
            }
            "GET /api/accounts/*/search" -> acc().let { a ->
                ok(JsonArray(page(messages.filter { it.account === a }.asReversed(), url).map { row(it, body = true) }))
            }
            "POST /api/accounts/*/send" -> send(acc(), b)
            "GET /api/accounts/*/chat/conversations" -> chatRoute(acc(), "conversations", "")
            "GET /api/accounts/*/chat/thread" -> chatRoute(acc(), "thread", emailOf(url.queryParameter("contact")))
            "POST /api/accounts/*/chat/read" -> chatRoute(acc(), "read", emailOf(b.str("contact")))
            "POST /api/accounts/*/avatar" -> {
                val img = try { unb64(b.str("data") ?: "") } catch (e: IllegalArgumentException) { ByteArray(0) }
                if (img.isEmpty()) fail(400, "Image invalide.")
                avatars[acc().email] = img; ok()
            }
            "DELETE /api/accounts/*/avatar" -> { avatars.remove(acc().email); ok() }
            "GET /api/accounts/*/external" -> acc().let { a ->
                ok(JsonArray(externals.values.filter { it.account === a }.map(::externalJson)))
            }
            "POST /api/accounts/*/external" -> addExternal(acc(), b)
            "PATCH /api/external/*" -> ext().let { x ->
                b.str("password")?.let { x.password = it }
                b.str("display_name")?.let { x.displayName = it.ifBlank { null } }
                b.bool("enabled")?.let { x.enabled = it; x.state = if (it) "connecting" else "disabled" }
                ok()
            }
            "DELETE /api/external/*" -> ext().let { x ->
                externals.remove(x.id); messages.removeAll { it.folder.startsWith("EXT:${x.id}:") }; ok()
            }
            "POST /api/external/*/sync" -> ext().let { x ->
                if (!x.enabled) fail(400, "Boîte externe désactivée.")
                sync(x); ok()
            }
            else -> fail(404, "Introuvable.")
        }
    }

    // ─── Account server ─────────────────────────────────────────────────────

    private fun prelogin(b: JsonObject): MockResponse {
        val email = b.str("email")?.trim()?.lowercase() ?: fail(400, "Adresse e-mail requise.")
        val u = users[email]
        return ok(buildJsonObject {
            put("salt", u?.salt ?: b64(StandInCrypto.hmac("HmacSHA256", secret, email.toByteArray()).copyOf(16)))
            put("iterations", u?.iterations ?: ITERATIONS)
        })
    }

    private fun register(b: JsonObject): MockResponse {
        val email = b.str("email")?.trim()?.lowercase().orEmpty()
        val fields = listOf("name", "salt", "verifier", "wrapped_key").map { b.str(it)?.trim().orEmpty() }
        val iterations = b.int("iterations") ?: 0
        if ('@' !in email || fields.any { it.isEmpty() } || iterations <= 0) fail(400, "Informations d'inscription incomplètes.")
        if (email in users) fail(409, "Un compte existe déjà avec cette adresse e-mail.")
        val u = User(next("u"), fields[0], email, fields[1], iterations, fields[2], fields[3], null)
        users[email] = u
        newCode(u)
        return ok(buildJsonObject { put("token", jwt(u)) })
    }

    private fun login(b: JsonObject): MockResponse {
        val u = users[b.str("email")?.trim()?.lowercase()]
        val authKey = try { unb64(b.str("auth_key") ?: "") } catch (e: IllegalArgumentException) { ByteArray(0) }
        if (u == null || !MessageDigest.isEqual(sha256(authKey), unb64(u.verifier))) fail(401, "Identifiants incorrects.")
        if (u.totpSecret == null) return session(u)
        val t = b64url(randomBytes(24))
        pendingTotp[t] = u to nowSec() + 300
        return ok(buildJsonObject { put("totp_token", t); put("wrapped_key", null as String?); put("totp", true) })
    }

    private fun totpLogin(b: JsonObject): MockResponse {
        val t = b.str("totp_token")
        val u = pendingTotp[t]?.takeIf { it.second > nowSec() }?.first ?: fail(401, "Session de connexion expirée, reconnectez-vous.")
        val code = b.str("code")?.trim().orEmpty().toByteArray()
        val now = nowSec()
        if ((-1..1).none { MessageDigest.isEqual(StandInCrypto.totp(u.totpSecret!!, now + it * 30).toByteArray(), code) })
            fail(401, "Code de vérification incorrect.")
        pendingTotp.remove(t)
        return session(u)
    }

    private fun session(u: User) = ok(buildJsonObject { put("token", jwt(u)); put("wrapped_key", u.wrappedKey) })

    private fun newCode(u: User) {
        val code = "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
        codes[u.email] = code
        outbox += u.email to code
    }

    private fun jwt(u: User): String {
        val head = b64url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64url(buildJsonObject {
            put("sub", u.id); put("email", u.email); put("name", u.name); put("plan", PLAN); put("exp", nowSec() + 7 * 86400)
        }.toString().toByteArray())
        return "$head.$payload." + b64url(StandInCrypto.hmac("HmacSHA256", secret, "$head.$payload".toByteArray()))
    }

    private fun authUser(r: RecordedRequest): User {
        val parts = r.headers["Authorization"].orEmpty().removePrefix("Bearer ").trim().split(".")
        if (parts.size == 3) {
            val sig = b64url(StandInCrypto.hmac("HmacSHA256", secret, "${parts[0]}.${parts[1]}".toByteArray()))
            if (MessageDigest.isEqual(sig.toByteArray(), parts[2].toByteArray())) {
                val p = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
                val exp = (p["exp"] as? JsonPrimitive)?.longOrNull ?: 0
                if (exp > nowSec()) users.values.find { it.id == p.str("sub") }?.let { return it }
            }
        }
        fail(401, "Session expirée, reconnectez-vous.")
    }

    // ─── Mail ───────────────────────────────────────────────────────────────

    private fun accountsOf(u: User) = accounts.values.filter { it.owner === u }

    private fun accountOf(address: String) = emailOf(address).let { a -> accounts.values.find { it.email == a } }

    private fun folderNames(a: Account): List<String> {
        val ext = externals.values.filter { it.account === a }
        return LOCAL_FOLDERS + ext.flatMap { x -> listOf("EXT:${x.id}:INBOX", "EXT:${x.id}:Sent") } +
            (if (ext.any { it.enabled }) listOf("ALL") else emptyList())
    }

    private fun inFolder(a: Account, folder: String): List<Message> {
        val names = if (folder != "ALL") setOf(folder)
        else setOf("INBOX") + externals.values.filter { it.account === a && it.enabled }.map { "EXT:${it.id}:INBOX" }
        return messages.filter { it.account === a && it.folder in names }
    }

    private fun page(list: List<Message>, url: okhttp3.HttpUrl): List<Message> {
        val offset = url.queryParameter("offset")?.toIntOrNull() ?: 0
        val limit = url.queryParameter("limit")?.toIntOrNull() ?: 50
        return list.drop(offset).take(limit)
    }

    private fun send(a: Account, b: JsonObject): MockResponse {
        val to = b.str("to")?.takeIf { split(it).isNotEmpty() } ?: fail(400, "Destinataire requis.")
        val ext = b.str("external_id")?.let { id -> externals[id]?.takeIf { it.account === a } ?: fail(404, "Boîte externe introuvable.") }
        val atts = b.objects("attachments").mapIndexed { i, o ->
            Attachment("${i + 1}", o.str("filename") ?: "piece-jointe", o.str("contentType") ?: "application/octet-stream",
                unb64(o.str("data") ?: ""), false)
        }
        deliver(ext?.email ?: a.email, a.owner.name, to, b.str("cc"), b.str("bcc"), b.str("subject").orEmpty(),
            b.str("body").orEmpty(), atts, null, { null }, a, ext?.let { "EXT:${it.id}:Sent" } ?: "Sent")
        return ok()
    }

    private fun sendE2E(user: User, b: JsonObject): MockResponse {
        val from = b.str("from").orEmpty()
        val a = (accounts[from] ?: accountOf(from))?.takeIf { it.owner === user } ?: fail(403, "Adresse d'expédition non autorisée.")
        val to = b.str("to")?.takeIf { split(it).isNotEmpty() } ?: fail(400, "Destinataire requis.")
        val senderKey = b.str("sender_wrapped_key") ?: fail(400, "Clé de l'expéditeur manquante.")
        val keys = b.objects("recipients").associate { emailOf(it.str("address")) to it.str("wrapped_key") }
        val atts = b.objects("attachments").mapIndexed { i, o ->
            Attachment("${i + 1}", o.str("filename") ?: "piece-jointe", o.str("content_type") ?: "application/octet-stream",
                unb64(o.str("payload") ?: ""), true)
        }
        val ref = b64url(randomBytes(12))
        deliver(a.email, a.owner.name, to, b.str("cc"), b.str("bcc"), b.str("subject").orEmpty(), b.str("body").orEmpty(),
            atts, ref, { if (it == a.email) senderKey else keys[it] }, a)
        return ok(buildJsonObject { put("ref", ref) })
    }

    /**
     * Files a copy in the sender's [sentFolder] and one in the INBOX of each stub account among the
     * recipients, each with its reader's wrapped key; notifies the sockets; hands telex to bots.
     */
    private fun deliver(
        from: String, fromName: String?, to: String, cc: String?, bcc: String?, subject: String, body: String,
        atts: List<Attachment>, ref: String?, keyFor: (String) -> String?, sender: Account?, sentFolder: String = "Sent",
    ) {
        val e2e = ref != null
        if (sender != null) messages += Message(counter.incrementAndGet(), sender, sentFolder, from, fromName, to, cc,
            subject, body, keyFor(from), ref, e2e, atts, read = true)
        for (addr in (split(to) + split(cc) + split(bcc)).distinct()) {
            val target = accountOf(addr)
            if (target != null) {
                val m = Message(counter.incrementAndGet(), target, "INBOX", from, fromName, to, cc, subject, body,
                    keyFor(addr), ref, e2e, atts, read = false)
                messages += m
                push(target, "message") { put("message", row(m, body = true, chat = true)) }
                push(target, "conv_update") { put("contact", from) }
            } else if (isBot(addr) && sender != null) {
                echo(addr, sender, if (e2e) keyFor(addr) else null, body)
            }
            if (sender != null) push(sender, "conv_update") { put("contact", addr) }
        }
    }

    private fun sync(x: External) {
        x.state = "idle"
        x.lastSynced = sqlTime(nowSec())
    }

    private fun addExternal(a: Account, b: JsonObject): MockResponse {
        val f = listOf("email", "imap_host", "smtp_host", "username", "password").map { b.str(it)?.trim().orEmpty() }
        if (f.any { it.isEmpty() }) fail(400, "Tous les champs sont requis.")
        if (!HOST.matches(f[1])) fail(400, "Serveur IMAP invalide.")
        val x = External(next("x"), a, f[0], b.str("display_name")?.takeIf { it.isNotBlank() },
            f[1], b.int("imap_port") ?: 993, b.bool("imap_secure") ?: true,
            f[2], b.int("smtp_port") ?: 465, b.bool("smtp_secure") ?: true, f[3], b.str("password")!!)
        externals[x.id] = x
        x.state = "connecting"
        return ok(buildJsonObject { put("id", x.id) })
    }

    private fun externalJson(x: External) = buildJsonObject {
        put("id", x.id); put("email", x.email); put("display_name", x.displayName)
        put("imap_host", x.imapHost); put("imap_port", x.imapPort); put("imap_secure", bit(x.imapSecure))
        put("smtp_host", x.smtpHost); put("smtp_port", x.smtpPort); put("smtp_secure", bit(x.smtpSecure))
        put("username", x.username); put("enabled", bit(x.enabled)); put("last_synced", x.lastSynced)
        put("last_error", null as String?); put("state", x.state)
    }

    private fun contactJson(c: Contact) = buildJsonObject {
        put("id", c.id); put("email", c.email); put("name", c.name); put("company", c.company); put("note", c.note)
    }

    private fun isTelex(m: Message) = (listOf(m.from) + split(m.to) + split(m.cc)).all(::isTelexo)

    /** A message row; chat rows date in epoch seconds, mail rows in "YYYY-MM-DD HH:MM:SS" UTC. */
    private fun row(m: Message, body: Boolean = false, chat: Boolean = false) = buildJsonObject {
        put("id", "${m.id}"); put("folder", m.folder); put("from_addr", m.from); put("from_name", m.fromName)
        put("to_addr", m.to); put("cc_addr", m.cc); put("subject_encrypted", m.subject)
        if (body) put("body_encrypted", m.body)
        put("enc_key", m.encKey); put("enc_v", bit(m.e2e)); put("e2e", bit(m.e2e)); put("msg_ref", m.ref)
        if (chat) put("received_at", m.at) else put("received_at", sqlTime(m.at))
        put("read", bit(m.read)); put("starred", bit(m.starred)); put("has_attachments", bit(m.attachments.isNotEmpty()))
        put("size_bytes", m.size)
        val telex = isTelex(m)
        put("is_telex", bit(telex)); put("channel_id", null as String?)
        put("thread_id", if (telex) contactsOf(m).first() else null)
    }

    private fun home(user: User): MockResponse {
        val mine = accountsOf(user)
        val (telex, mail) = messages.filter { it.account.owner === user && it.folder == "INBOX" && !it.read }.partition(::isTelex)
        return ok(buildJsonObject {
            put("accounts", JsonArray(mine.map { a ->
                buildJsonObject {
                    put("id", a.id); put("email", a.email)
                    put("unread_mail", mail.count { it.account === a }); put("unread_telex", telex.count { it.account === a })
                }
            }))
            put("telex", JsonArray(telex.groupBy { it.account to emailOf(it.from) }.map { (k, ms) ->
                buildJsonObject {
                    put("account_id", k.first.id); put("contact", k.second); put("unread", ms.size)
                    put("last_at", threads(k.first)[k.second]?.last()?.at ?: ms.last().at)
                }
            }))
            put("mails", JsonArray(mail.asReversed().map { row(it) }))
        })
    }

    // ─── Chat view over the same messages ───────────────────────────────────

    private fun contactsOf(m: Message): List<String> =
        if (!m.mine) listOf(emailOf(m.from))
        else (split(m.to) + split(m.cc)).filter { it != m.account.email }.ifEmpty { listOf(m.account.email) }

    private fun threads(a: Account): Map<String, List<Message>> =
        messages.filter { it.account === a && it.folder in CHAT_FOLDERS }
            .flatMap { m -> contactsOf(m).map { it to m } }
            .groupBy({ it.first }, { it.second })

    private fun chatRoute(a: Account, action: String, contact: String): MockResponse {
        val ms = threads(a)[contact].orEmpty()
        return when (action) {
            "conversations" -> ok(JsonArray(threads(a).entries.sortedByDescending { it.value.last().id }.map { (c, list) ->
                buildJsonObject {
                    conversationHead(c)
                    put("unread", list.count { !it.mine && !it.read }); put("total", list.size)
                    put("last", row(list.last(), body = true, chat = true))
                }
            }))
            "thread" -> ok(buildJsonObject {
                conversationHead(contact)
                put("messages", JsonArray(ms.map { row(it, body = true, chat = true) }))
                put("receipts", buildJsonObject {
                    ms.filter { it.mine && it.ref != null }.forEach { m -> receipts[m.ref]?.get(contact)?.let { put(m.ref!!, it) } }
                })
            })
            else -> {
                val now = nowSec()
                ms.filter { !it.mine && !it.read }.forEach { m ->
                    m.read = true
                    val ref = m.ref ?: return@forEach
                    receipts.getOrPut(ref) { HashMap() }[a.email] = now
                    accountOf(m.from)?.let { s -> push(s, "receipt") { put("ref", ref); put("email", a.email); put("read_at", now) } }
                }
                ok()
            }
        }
    }

    private fun JsonObjectBuilder.conversationHead(c: String) {
        put("contact", c); put("internal", isTelexo(c)); put("online", online(c)); put("bot", isBot(c))
    }

    private fun publicKeyOf(address: String): String? =
        accountOf(address)?.publicKey ?: if (isBot(address)) b64(botKeys(address).public.encoded) else null

    private fun botKeys(address: String) = bots.getOrPut(address) { StandInCrypto.rsaKeyPair() }

    /** The bot echoes a telex: typing, encrypted previews of the text (rising seq), clear, then the message. */
    private fun echo(bot: String, to: Account, wrapped: String?, body: String) {
        val html = try {
            if (wrapped == null) body else StandInCrypto.openText(body, StandInCrypto.unwrap(wrapped, botKeys(bot).private))
        } catch (e: Exception) { return }
        val text = html.replace(Regex("(?i)<br\\s*/?>"), "\n").replace(Regex("<[^>]*>"), "")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim()
        botThread.execute {
            Thread.sleep(150)
            synchronized(this) { push(to, "typing") { put("from", bot) } }
            val key = randomBytes(32)
            val k = StandInCrypto.wrap(key, to.publicKey)
            val steps = (1..3).map { text.take((text.length * it + 2) / 3) }.distinct()
            steps.forEachIndexed { i, s ->
                Thread.sleep(300)
                synchronized(this) {
                    push(to, "typing_preview") {
                        put("from", bot); put("k", k); put("body", sealText(s, key)); put("seq", i + 1); put("clear", false)
                    }
                }
            }
            Thread.sleep(300)
            synchronized(this) {
                push(to, "typing_preview") { put("from", bot); put("seq", steps.size + 1); put("clear", true) }
                val mk = randomBytes(32)
                deliver(bot, null, to.email, null, null, sealText("Telex", mk), sealText(html, mk), emptyList(),
                    b64url(randomBytes(12)), { StandInCrypto.wrap(mk, to.publicKey) }, null)
            }
        }
    }

    // ─── WebSocket: presence, typing and pushed events ──────────────────────

    private inner class Conn(val account: Account) : WebSocketListener() {
        lateinit var ws: WebSocket
        var watched = emptySet<String>()

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@TelexoStandIn) {
            ws = webSocket
            val wasOnline = online(account.email)
            conns += this
            if (!wasOnline) presenceChanged(account.email)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@TelexoStandIn) {
            val o = try { Json.parseToJsonElement(text) as? JsonObject } catch (e: IllegalArgumentException) { null }
            when (o?.str("type")) {
                "watch" -> {
                    watched = o.strings("contacts").map(::emailOf).toSet()
                    send(ws, "presence_bulk") { put("statuses", buildJsonObject { watched.forEach { put(it, online(it)) } }) }
                }
                "typing" -> accountOf(o.str("to").orEmpty())?.let { push(it, "typing") { put("from", account.email) } }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() = synchronized(this@TelexoStandIn) {
            if (conns.remove(this) && !online(account.email)) presenceChanged(account.email)
        }
    }

    private fun online(address: String) = isBot(address) || conns.any { it.account.email == address }

    private fun presenceChanged(address: String) {
        val on = online(address)
        conns.filter { address in it.watched }.forEach { send(it.ws, "presence") { put("email", address); put("online", on) } }
    }

    private fun push(a: Account, type: String, fill: JsonObjectBuilder.() -> Unit) =
        conns.filter { it.account === a }.forEach { send(it.ws, type, fill) }

    private fun send(ws: WebSocket, type: String, fill: JsonObjectBuilder.() -> Unit) {
        ws.send(buildJsonObject { put("type", type); fill() }.toString())
    }

    // ─── Helpers ────────────────────────────────────────────────────────────

    private fun next(prefix: String) = "$prefix${counter.incrementAndGet()}"

    private fun ok(body: JsonElement = buildJsonObject { put("ok", true) }) = json(200, body)

    private fun json(code: Int, body: JsonElement) = MockResponse.Builder().code(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").body(body.toString()).build()

    private fun bytes(data: ByteArray, type: String, encrypted: Boolean) = MockResponse.Builder()
        .setHeader("Content-Type", type).apply { if (encrypted) setHeader("X-Encrypted", "1") }
        .body(Buffer().write(data)).build()

    private fun fail(code: Int, message: String): Nothing = throw HttpError(code, message)

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.objects(k: String) = (this[k] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    private fun JsonObject.strings(k: String) = (this[k] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }

    companion object {
        const val ITERATIONS = 100_000
        private const val PLAN = "free"
        private const val QUOTA = 1L shl 30
        private val LOCAL_FOLDERS = listOf("INBOX", "Sent", "Drafts", "Trash", "Archive", "Spam")
        private val CHAT_FOLDERS = setOf("INBOX", "Sent", "Archive")
        private val ID_PARENTS = setOf("accounts", "messages", "attachments", "external", "contacts")
        private val HOST = Regex("^[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+$")
        private val SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

        private fun nowSec() = System.currentTimeMillis() / 1000
        private fun sqlTime(sec: Long) = SQL_TIME.format(Instant.ofEpochSecond(sec))
        private fun bit(b: Boolean) = if (b) 1 else 0
        private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
        fun isTelexo(a: String) = a.endsWith("@chat.example") || a.endsWith("@bot.chat.example")
        fun isBot(a: String) = a.endsWith("@bot.chat.example")
        fun emailOf(s: String?): String =
            (s ?: "").trim().let { t -> Regex("<([^>]+)>").find(t)?.groupValues?.get(1) ?: t }.trim().lowercase()
        fun split(s: String?) = (s ?: "").split(',', ';').map(::emailOf).filter { it.isNotEmpty() }
    }
}
