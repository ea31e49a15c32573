/*
 * Converts customer records to and from text: exportJson and exportCsv flatten each customer with
 * its phones and orders into a JSON document or a CSV sheet, while importJson parses a JSON
 * document back into RestoreEntry values and hands the whole list to the repository's replaceAll
 * in one call. Restore parses every entry before touching the repository, so a malformed entry
 * throws before replaceAll runs. The two top-level JSON helpers supply the null-tolerant reads and
 * array mapping that parsing relies on.
 */
package it.brarotix.app.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Backup / restore of the local CRM, in two formats:
 *  - JSON: export and restore (restore replaces the data).
 *  - CSV:  spreadsheet-friendly export only.
 *
 * Works on strings only; no file IO here.
 */
object BackupManager {

    /**
     * Written into each JSON export; importJson does not read it back.
     */
    const val VERSION = 1

    // ------------------------------------------------------------------ JSON export

    fun exportJson(customers: List<CustomerWithDetails>): String {
        val root = JSONObject()
        root.put("version", VERSION)
        val arr = JSONArray()
        for (c in customers) {
            val o = JSONObject()
            o.put("fullName", c.customer.fullName)
            // putOpt leaves the key out when the value is null, and optStringOrNull on restore
            // reads an absent key back as null.
            o.putOpt("address", c.customer.address)
            o.putOpt("city", c.customer.city)
            o.putOpt("postalCode", c.customer.postalCode)
            o.putOpt("email", c.customer.email)
            o.putOpt("notes", c.customer.notes)
            o.putOpt("tags", c.customer.tags)
            o.putOpt("deliveryInstructions", c.customer.deliveryInstructions)
            o.put("balanceCents", c.customer.balanceCents)
            o.putOpt("birthday", c.customer.birthday)

            val phones = JSONArray()
            c.phones.forEach { phones.put(JSONObject().put("e164", it.e164).putOpt("label", it.label)) }
            o.put("phones", phones)

            val orders = JSONArray()
            c.orders.forEach {
                orders.put(JSONObject().put("date", it.date).put("summary", it.summary).put("totalCents", it.totalCents))
            }
            o.put("orders", orders)
            arr.put(o)
        }
        root.put("customers", arr)
        return root.toString(2)
    }

    // ------------------------------------------------------------------ JSON import (restore)

    suspend fun importJson(json: String, repository: CustomerRepository): Int {
        val root = JSONObject(json)
        val list = root.getJSONArray("customers")
        // A missing customers key already throws from getJSONArray; this check also keeps an empty
        // array from ever reaching replaceAll.
        if (list.length() <= 0) throw IllegalArgumentException("Backup contains no customers")

        val entries = ArrayList<RestoreEntry>(list.length())
        for (i in 0 until list.length()) {
            val o = list.getJSONObject(i)
            entries.add(parseEntry(o))
        }
        repository.replaceAll(entries)
        return entries.size
    }

    private fun parseEntry(o: JSONObject): RestoreEntry {
        val customer = Customer(
            fullName = o.getString("fullName"),
            address = o.optStringOrNull("address"),
            city = o.optStringOrNull("city"),
            postalCode = o.optStringOrNull("postalCode"),
            email = o.optStringOrNull("email"),
            notes = o.optStringOrNull("notes"),
            tags = o.optStringOrNull("tags"),
            deliveryInstructions = o.optStringOrNull("deliveryInstructions"),
            balanceCents = o.optLong("balanceCents", 0L),
            birthday = o.optStringOrNull("birthday"),
        )
        // customerId is 0 in every phone and order here, so only the RestoreEntry grouping ties
        // these rows to their customer; a missing array gives an empty list, but a missing e164 or
        // summary throws.
        val phones = o.optJSONArray("phones")?.mapObjects { p ->
            CustomerPhone(customerId = 0L, e164 = p.getString("e164"), label = p.optStringOrNull("label"))
        } ?: emptyList()
        val orders = o.optJSONArray("orders")?.mapObjects { ord ->
            OrderRecord(
                customerId = 0L,
                date = ord.optLong("date", 0L),
                summary = ord.getString("summary"),
                totalCents = ord.optLong("totalCents", 0L),
            )
        } ?: emptyList()
        return RestoreEntry(customer, phones, orders)
    }

    // ------------------------------------------------------------------ CSV export

    fun exportCsv(customers: List<CustomerWithDetails>): String {
        val sb = StringBuilder("\uFEFF") // UTF-8 BOM
        sb.append("nome,telefono,telefono2,indirizzo,cap,citta,email,note,etichette,saldo\n")
        for (c in customers) {
            val phone1 = c.phones.getOrNull(0)?.e164 ?: ""
            // Phones beyond the first share one column joined by semicolons, e.g. three phones A,
            // B, C give A in telefono and B;C in telefono2.
            val phone2 = c.phones.drop(1).joinToString(";") { it.e164 }
            // A zero balance leaves the cell empty; otherwise cents are divided by 100 and printed
            // with a dot decimal whatever the device locale, e.g. -1250 gives -12.50.
            val saldo = if (c.customer.balanceCents != 0L) "%.2f".format(Locale.US, c.customer.balanceCents / 100.0) else ""
            val row = listOf(
                c.customer.fullName,
                phone1,
                phone2,
                c.customer.address.orEmpty(),
                c.customer.postalCode.orEmpty(),
                c.customer.city.orEmpty(),
                c.customer.email.orEmpty(),
                c.customer.notes.orEmpty(),
                c.customer.tags.orEmpty(),
                saldo,
            )
            sb.append(row.joinToString(",") { it.csvEscape() }).append("\n")
        }
        return sb.toString()
    }

    /**
     * Quotes a field only if it holds a comma, quote or line break, doubling any inner quotes,
     * e.g. say "hi", x becomes "say ""hi"", x".
     */
    private fun String.csvEscape(): String =
        if (contains(",") || contains("\"") || contains("\n") || contains("\r"))
            "\"" + replace("\"", "\"\"") + "\""
        else this
}

/** Returns null for absent, JSON null, or blank string values. */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key, "").ifBlank { null } else null

/**
 * Throws a JSONException if any element is not an object, so one bad phone or order aborts the
 * whole restore.
 */
internal fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }
