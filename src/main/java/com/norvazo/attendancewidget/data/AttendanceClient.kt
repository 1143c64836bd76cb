/*
 * Wraps a JSON web API for attendance with suspend functions that sign in, read the current user,
 * summary stats, time-off, overtime and shift lists, and post new requests or approvals. Each
 * public call builds its URL through apiUrl, adds a Bearer token to every call except login, and
 * sends the request through execute on the IO dispatcher. Any response that is not a success
 * becomes an AttendanceHttpException whose message comes from parseError. List endpoints go
 * through fetchPagedItems, which keeps requesting pages and maps the raw objects into
 * AttendanceRecord or ShiftItem.
 */
package com.norvazo.attendancewidget.data

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The default client gives up after 10 seconds when connecting and after 20 seconds on a stalled
 * read, so widget calls fail rather than hang.
 */
class AttendanceClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Only the username is trimmed, so a password with leading or trailing spaces is sent
     * unchanged.
     */
    suspend fun login(baseUrl: String, username: String, password: String): LoginResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("name", username.trim())
            .put("password", password)
            .toString()
            .toRequestBody(JSON)
        val request = Request.Builder()
            .url(apiUrl(baseUrl, "login"))
            .post(body)
            .header("Accept", "application/json")
            .build()
        val json = JSONObject(execute(request))
        // getJSONObject and getString throw JSONException when "user", "token" or a user field is
        // missing, so a partial login reply fails instead of giving a half-filled result.
        val userJson = json.getJSONObject("user")
        LoginResult(
            token = json.getString("token"),
            user = AttendanceUser(
                id = userJson.getInt("id"),
                name = userJson.getString("name"),
                role = userJson.getString("role"),
            ),
        )
    }

    suspend fun getMe(baseUrl: String, token: String): AttendanceUser = withContext(Dispatchers.IO) {
        val request = authorizedGet(baseUrl, "me", token)
        val json = JSONObject(execute(request))
        AttendanceUser(
            id = json.getInt("id"),
            name = json.getString("name"),
            role = json.getString("role"),
        )
    }

    suspend fun fetchSummary(baseUrl: String, token: String): JSONObject = withContext(Dispatchers.IO) {
        // Returns the parsed object untouched, so callers must read the summary fields themselves.
        JSONObject(execute(authorizedGet(baseUrl, "stats/summary", token)))
    }

    suspend fun fetchTimeOff(
        baseUrl: String,
        token: String,
        status: String? = null,
        startDate: LocalDate? = null,
    ): List<AttendanceRecord> = withContext(Dispatchers.IO) {
        val params = buildMap {
            // A blank status is left out of the query rather than sent as an empty filter.
            status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
            startDate?.let { put("start_date", it.toString()) }
        }
        // Missing numeric fields fall back to 0, so a record without an id or user_id still maps
        // but carries id 0.
        fetchPagedItems(baseUrl, token, "time-off", params).map { item ->
            AttendanceRecord(
                id = item.optInt("id"),
                userName = item.optCleanString("user_name"),
                date = item.optCleanString("date"),
                hours = item.optDouble("hours", 0.0),
                reason = item.optCleanString("reason"),
                createdAt = item.optCleanString("created_at"),
                status = item.optCleanString("status"),
                adminComment = item.optCleanString("admin_comment"),
                userId = item.optInt("user_id", 0),
            )
        }
    }

    suspend fun fetchOvertime(
        baseUrl: String,
        token: String,
        status: String? = null,
        startDate: LocalDate? = null,
    ): List<AttendanceRecord> = withContext(Dispatchers.IO) {
        // Uses the same filter rules as fetchTimeOff, with blank statuses dropped.
        val params = buildMap {
            status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
            startDate?.let { put("start_date", it.toString()) }
        }
        fetchPagedItems(baseUrl, token, "overtime", params).map { item ->
            AttendanceRecord(
                id = item.optInt("id"),
                userName = item.optCleanString("user_name"),
                date = item.optCleanString("date"),
                hours = item.optDouble("hours", 0.0),
                reason = item.optCleanString("reason"),
                createdAt = item.optCleanString("created_at"),
                status = item.optCleanString("status"),
                adminComment = item.optCleanString("admin_comment"),
                userId = item.optInt("user_id", 0),
            )
        }
    }

    suspend fun fetchShifts(baseUrl: String, token: String, startDate: LocalDate, endDate: LocalDate): List<ShiftItem> = withContext(Dispatchers.IO) {
        // Both dates are required here, and the list is sorted by the date text after mapping, so
        // the order follows string comparison of the server's date values.
        fetchPagedItems(
            baseUrl = baseUrl,
            token = token,
            path = "shifts",
            params = mapOf("start_date" to startDate.toString(), "end_date" to endDate.toString()),
        ).map { item ->
            ShiftItem(
                id = item.optInt("id"),
                date = item.optCleanString("date"),
                shiftType = item.optCleanString("shift_type"),
                note = item.optCleanString("note"),
                userName = item.optCleanString("user_name"),
            )
        }.sortedBy { it.date }
    }

    // Requests page after page until the reported total is reached or a page comes back empty.
    private fun fetchPagedItems(
        baseUrl: String,
        token: String,
        path: String,
        params: Map<String, String>,
    ): List<JSONObject> {
        // With 500 per page, a total of 1200 takes three requests, which end at 500, 1000 and 1200
        // items.
        val pageSize = 500
        var page = 1
        val allItems = mutableListOf<JSONObject>()
        while (true) {
            // The page keys are added last, so they override any "page" or "page_size" already in
            // params.
            val request = authorizedGet(
                baseUrl = baseUrl,
                path = path,
                token = token,
                params = params + mapOf(
                    "page" to page.toString(),
                    "page_size" to pageSize.toString(),
                ),
            )
            // This blocks, so it relies on its suspend callers already running on Dispatchers.IO.
            val json = JSONObject(execute(request))
            val items = json.getJSONArray("items")
            for (i in 0 until items.length()) {
                // Entries that are not JSON objects are skipped, so the count can stay below
                // total, and then only an empty page ends the loop.
                items.optJSONObject(i)?.let(allItems::add)
            }
            // If the reply has no "total", it defaults to the count gathered so far, so the loop
            // stops after the first page.
            val total = json.optInt("total", allItems.size)
            if (allItems.size >= total || items.length() == 0) {
                break
            }
            page += 1
        }
        return allItems
    }

    suspend fun submitTimeOff(baseUrl: String, token: String, hours: Double) {
        // Posts for the date returned by todayInChina with a fixed reason text. Only the time-off
        // body also sends "type".
        val date = todayInChina()
        val body = JSONObject()
            .put("date", date.toString())
            .put("hours", hours)
            .put("type", "U")
            .put("reason", "桌面组件快捷调休申请")
        submitAttendance(baseUrl, token, "time-off", body)
    }

    suspend fun submitOvertime(baseUrl: String, token: String, hours: Double) {
        val date = todayInChina()
        val body = JSONObject()
            .put("date", date.toString())
            .put("hours", hours)
            .put("reason", "桌面组件快捷加班申请")
        submitAttendance(baseUrl, token, "overtime", body)
    }

    suspend fun approvePending(baseUrl: String, token: String, kind: String, id: Int, approved: Boolean) {
        // Any kind other than "time_off" is sent to the overtime approval endpoint.
        val segment = if (kind == "time_off") "time-off/$id/approve" else "overtime/$id/approve"
        val body = JSONObject()
            .put("approved", approved)
            .put("admin_comment", if (approved) "桌面组件快捷审批：同意" else "桌面组件快捷审批：拒绝")
            .toString()
            .toRequestBody(JSON)
        val request = Request.Builder()
            .url(apiUrl(baseUrl, segment))
            .post(body)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        // The response body is discarded. A failure shows up only as the exception thrown by
        // execute.
        withContext(Dispatchers.IO) { execute(request) }
    }

    private suspend fun submitAttendance(baseUrl: String, token: String, endpoint: String, body: JSONObject) {
        val request = Request.Builder()
            .url(apiUrl(baseUrl, endpoint))
            .post(body.toString().toRequestBody(JSON))
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()
        withContext(Dispatchers.IO) { execute(request) }
    }

    private fun authorizedGet(baseUrl: String, path: String, token: String, params: Map<String, String> = emptyMap()): Request =
        Request.Builder()
            .url(apiUrl(baseUrl, path, params))
            .get()
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .build()

    private fun execute(request: Request): String {
        // use closes the response on both the return path and the throw path. The body is read
        // before the status check so that error replies can be passed to parseError.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // A non-2xx code throws with the server's message when one can be parsed, and
                // otherwise with the HTTP reason phrase.
                throw AttendanceHttpException(response.code, parseError(body, response.message))
            }
            return body
        }
    }

    private fun apiUrl(baseUrl: String, path: String, params: Map<String, String> = emptyMap()): String {
        val root = SettingsStore.normalizeBaseUrl(baseUrl)
        // Leading slashes are stripped, so "/me" and "me" both give root/api/me.
        val cleanPath = path.trimStart('/')
        val query = if (params.isEmpty()) {
            ""
        } else {
            "?" + params.entries.joinToString("&") { (key, value) ->
                "${urlEncode(key)}=${urlEncode(value)}"
            }
        }
        return "$root/api/$cleanPath$query"
    }

    // Tries detail.message, detail, error.message and message in turn, skipping blank values.
    private fun parseError(body: String, fallback: String): String {
        if (body.isBlank()) {
            return fallback.ifBlank { "请求失败" }
        }
        return runCatching {
            val json = JSONObject(body)
            val detailObject = json.optJSONObject("detail")
            // When "detail" is an object without a message, the plain "detail" string is skipped
            // so the object's text is not shown as the error.
            detailObject?.optCleanString("message").orEmpty()
                .ifBlank { if (detailObject != null) "" else json.optCleanString("detail") }
                .ifBlank { json.optJSONObject("error")?.optCleanString("message").orEmpty() }
                .ifBlank { json.optCleanString("message") }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: fallback.ifBlank { "请求失败" }
    }

    private fun urlEncode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    companion object {
        // Shared media type for every JSON request body sent by this client.
        internal val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
