// Stand-in for the attendance service, which is not available here. It serves on localhost over
// HTTPS (OkHttp's mockwebserver, with a certificate from okhttp-tls) the endpoints that
// data/AttendanceClient.kt calls, under any base path ("https://localhost:<port>/kq"), keeping its
// accounts, sessions, records and shifts in memory. Not part of the app: the start and the tests run it.
package stubs

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class AttendanceServiceStandIn {
    data class Account(val id: Int, val name: String, val password: String, val role: String)

    private class Record(
        val id: Int,
        val user: Account,
        val date: LocalDate,
        val hours: Double,
        val reason: String,
        val createdAt: String,
        var status: String,
        var adminComment: String = "",
    )

    private class Shift(val id: Int, val user: Account, val date: LocalDate, val shiftType: String)

    val accounts = listOf(
        Account(1, "member", "member123", "member"),
        Account(2, "approver", "approver123", "approver"),
        Account(3, "admin", "admin123", "admin"),
    )
    private val tokens = mutableMapOf<String, Account>()
    private val records = mapOf("time-off" to mutableListOf<Record>(), "overtime" to mutableListOf())
    private val shifts = mutableListOf<Shift>()
    private var nextId = 1
    private val server = MockWebServer()

    init {
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        val monthStart = today.withDayOfMonth(1)
        val (member, approver) = accounts
        addRecord("time-off", member, monthStart, 4.0, "家中有事", "approved")
        addRecord("overtime", member, monthStart, 2.5, "版本上线", "approved")
        addRecord("overtime", member, today, 1.5, "值班", "pending")
        addRecord("time-off", approver, today, 2.0, "体检", "pending")
        listOf("白班", "晚班", "休息", "白班", "晚班", "白班").forEachIndexed { day, type ->
            shifts += Shift(nextId++, member, today.plusDays(day.toLong()), type)
            shifts += Shift(nextId++, approver, today.plusDays(day.toLong()), if (type == "休息") "白班" else "休息")
        }
    }

    /** Starts on localhost, makes this JVM trust its certificate, and returns the base address. */
    fun start(): String {
        val authority = HeldCertificate.Builder().certificateAuthority(0).commonName("Attendance stand-in CA").build()
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(authority).build()
        trust(authority.certificate)
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(this@AttendanceServiceStandIn) { handle(request) }
        }
        server.start()
        return "https://localhost:${server.port}/kq"
    }

    fun shutdown() = server.shutdown()

    /** Ends every session, as the service does when tokens expire. */
    @Synchronized
    fun revokeTokens() = tokens.clear()

    @Synchronized
    fun statusOf(kind: String, id: Int): String? = records.getValue(kind).find { it.id == id }?.status

    /** The JDK's trusted certificates plus this one, set as the JVM's trust store. */
    private fun trust(authority: X509Certificate) {
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use {
            val jdk = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(it, null) }
            store.load(null, null)
            for (alias in jdk.aliases()) store.setCertificateEntry(alias, jdk.getCertificate(alias))
        }
        store.setCertificateEntry("attendance-stand-in", authority)
        val file = File.createTempFile("attendance-stand-in", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    }

    private fun addRecord(kind: String, user: Account, date: LocalDate, hours: Double, reason: String, status: String) =
        Record(nextId++, user, date, hours, reason, LocalDateTime.now().withNano(0).toString(), status)
            .also { records.getValue(kind).add(it) }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "请求无效")
        val path = url.encodedPath.substringAfter("/api/", "").split("/")
        val body = request.body.readUtf8().ifBlank { "{}" }.let(::JSONObject)
        val post = request.method == "POST"
        if (post && path == listOf("login")) return login(body)
        val user = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
            ?: return error(401, "登录已失效")
        return when {
            !post && path == listOf("me") -> ok(user.toJson())
            !post && path == listOf("stats", "summary") -> ok(JSONObject().put("total_users", accounts.size))
            !post && path == listOf("shifts") -> shifts(user, url)
            path.size == 1 && path[0] in records -> if (post) submit(path[0], user, body) else list(path[0], user, url)
            post && path.size == 3 && path[0] in records && path[2] == "approve" -> decide(path[0], path[1], user, body)
            else -> error(404, "接口不存在")
        }
    }

    private fun login(body: JSONObject): MockResponse {
        val account = accounts.find { it.name == body.optString("name") && it.password == body.optString("password") }
            ?: return error(401, "用户名或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return ok(JSONObject().put("token", token).put("user", account.toJson()))
    }

    private fun list(kind: String, user: Account, url: HttpUrl): MockResponse {
        val status = url.queryParameter("status")
        val start = url.queryParameter("start_date")?.let(LocalDate::parse)
        val items = records.getValue(kind)
            .filter { user.role != "member" || it.user == user }
            .filter { status == null || it.status == status }
            .filter { start == null || !it.date.isBefore(start) }
            .sortedWith(compareByDescending<Record> { it.date }.thenByDescending { it.id })
        return page(items.map { it.toJson() }, url)
    }

    private fun shifts(user: Account, url: HttpUrl): MockResponse {
        val start = LocalDate.parse(url.queryParameter("start_date"))
        val end = LocalDate.parse(url.queryParameter("end_date"))
        val items = shifts
            .filter { (user.role != "member" || it.user == user) && !it.date.isBefore(start) && !it.date.isAfter(end) }
            .sortedWith(compareBy<Shift> { it.date }.thenBy { it.id })
            .map {
                JSONObject().put("id", it.id).put("date", it.date.toString()).put("shift_type", it.shiftType)
                    .put("note", "").put("user_name", it.user.name)
            }
        return page(items, url)
    }

    private fun page(items: List<JSONObject>, url: HttpUrl): MockResponse {
        val page = url.queryParameter("page")?.toIntOrNull() ?: 1
        val size = url.queryParameter("page_size")?.toIntOrNull() ?: 20
        val slice = items.drop((page - 1) * size).take(size)
        return ok(JSONObject().put("items", JSONArray(slice)).put("total", items.size))
    }

    private fun submit(kind: String, user: Account, body: JSONObject): MockResponse {
        val record = addRecord(
            kind,
            user,
            LocalDate.parse(body.getString("date")),
            body.getDouble("hours"),
            body.optString("reason"),
            "pending",
        )
        return ok(record.toJson())
    }

    private fun decide(kind: String, id: String, user: Account, body: JSONObject): MockResponse {
        if (user.role != "admin" && user.role != "approver") return error(403, "无审批权限")
        val record = records.getValue(kind).find { it.id.toString() == id } ?: return error(404, "申请不存在")
        if (user.role == "approver" && record.user == user) return error(403, "不能审批自己的申请")
        record.status = if (body.getBoolean("approved")) "approved" else "rejected"
        record.adminComment = body.optString("admin_comment")
        return ok(record.toJson())
    }

    private fun Account.toJson() = JSONObject().put("id", id).put("name", name).put("role", role)

    private fun Record.toJson() = JSONObject()
        .put("id", id).put("user_id", user.id).put("user_name", user.name).put("date", date.toString())
        .put("hours", hours).put("reason", reason).put("created_at", createdAt).put("status", status)
        .put("admin_comment", adminComment)

    private fun ok(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun error(code: Int, detail: String) = ok(JSONObject().put("detail", detail)).setResponseCode(code)
}
