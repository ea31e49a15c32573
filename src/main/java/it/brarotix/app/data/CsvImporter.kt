/*
 * Reads a whole CSV stream into memory, strips a leading byte-order mark, picks ';' or ',' as the
 * delimiter from the first non-blank line, and splits the text into rows with a quote-aware
 * parser. The first row is the header, and column positions are found by matching its lower-cased,
 * trimmed names against fixed alternatives; only a name column is required. Each later row with a
 * non-blank name is saved through the repository together with its phone numbers. Rejections
 * before the row loop return zero counts with a message.
 */
package it.brarotix.app.data

import java.io.InputStream

/**
 * Import massivo clienti da CSV. Parser RFC-4180 manuale (virgolette, newline interni,
 * doppia-virgoletta escapata) + auto-rilevamento del delimitatore (';' o ',').
 * L'intestazione è riconosciuta in italiano, con i nomi inglesi come alternativa.
 *
 * Ogni riga con un nome diventa un cliente; i numeri di Telefono e Cellulare/Tel2
 * (anche più numeri nella stessa cella, separati da ';') vengono salvati insieme a esso.
 */
object CsvImporter {

    /**
     * imported and skipped count data rows only; error is set only when the file is rejected
     * before any row is saved.
     */
    data class Result(val imported: Int, val skipped: Int, val error: String? = null)

    private const val BOM = '\uFEFF'

    suspend fun import(input: InputStream, repository: CustomerRepository): Result {
        val text = input.bufferedReader().readText().let { if (it.startsWith(BOM)) it.substring(1) else it }
        val delimiter = detectDelimiter(text)
        // Rows whose fields are all blank, such as a trailing empty line, are dropped here, so
        // they count as neither imported nor skipped.
        val rows = parse(text, delimiter).filter { it.any { c -> c.isNotBlank() } }
        if (rows.size < 2) return Result(0, 0, "Nessun dato (serve una riga di intestazione più i clienti).")

        val header = rows.first().map { it.trim().lowercase() }
        // Tries the alternatives in order and returns the first one found; duplicate header names
        // resolve to the leftmost column. Matching is exact, so "nome cliente" finds nothing.
        fun idx(vararg names: String): Int =
            names.firstNotNullOfOrNull { n -> header.indexOf(n).takeIf { it >= 0 } } ?: -1

        val iName = idx("nome", "name", "cliente", "ragione sociale")
        val iPhone = idx("telefono", "phone", "numero", "tel")
        val iPhone2 = idx("telefono2", "phone2", "cellulare", "tel2")
        val iAddr = idx("indirizzo", "address", "via")
        val iCap = idx("cap", "postalcode", "zip")
        val iCity = idx("citta", "città", "city", "comune")
        val iMail = idx("email", "e-mail", "mail")
        val iNotes = idx("note", "notes", "annotazioni")
        val iTags = idx("etichette", "tags", "tag")
        if (iName < 0) return Result(0, 0, "Colonna 'nome' non trovata nell'intestazione.")

        var imported = 0
        var skipped = 0
        for (row in rows.drop(1)) {
            val name = row.cell(iName)
            // cell returns null for a short row or a whitespace-only value, so such rows are
            // skipped.
            if (name == null) { skipped++; continue }
            val phones = buildList {
                // Example: Telefono "0212 ; 333" and Cellulare "444" give three numbers in that
                // order, each paired with null.
                for (i in listOf(iPhone, iPhone2)) {
                    if (i < 0) continue
                    row.cell(i)?.split(";")?.forEach { p ->
                        val t = p.trim()
                        if (t.isNotBlank()) add(t to null)
                    }
                }
            }
            repository.save(
                Customer(
                    fullName = name.trim(),
                    address = row.cell(iAddr),
                    city = row.cell(iCity),
                    postalCode = row.cell(iCap),
                    email = row.cell(iMail),
                    notes = row.cell(iNotes),
                    tags = row.cell(iTags),
                ),
                phones,
            )
            imported++
        }
        return Result(imported, skipped)
    }

    /** Valore della colonna [i] ripulito dagli spazi; null se assente o vuoto. */
    private fun List<String>.cell(i: Int): String? =
        if (i >= 0 && i < size) this[i].trim().ifBlank { null } else null

    private fun detectDelimiter(text: String): Char {
        val first = text.lineSequence().firstOrNull { it.isNotBlank() } ?: ""
        val sc = first.count { it == ';' }
        val cm = first.count { it == ',' }
        // Ties, including a line with neither character, choose ';'. Example: "nome;via, 3" has
        // one of each, so ';' wins.
        return if (sc >= cm) ';' else ','
    }

    /** Parser RFC-4180: gestisce campi in virgolette, newline interni e "" escapato. */
    private fun parse(text: String, delimiter: Char): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var fields = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                inQuotes -> when {
                    // Inside quotes a doubled quote becomes one literal quote, and the extra
                    // increment skips its second character.
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cur.append('"'); i++ }
                    c == '"' -> inQuotes = false
                    else -> cur.append(c)
                }
                // A quote is also accepted mid-field; text already read stays in the field.
                c == '"' -> inQuotes = true
                c == delimiter -> { fields.add(cur.toString()); cur.setLength(0) }
                c == '\n' -> { fields.add(cur.toString()); rows.add(fields); fields = mutableListOf(); cur.setLength(0) }
                // '\r' is dropped only outside quotes, so "\r\n" ends a row exactly like "\n".
                c == '\r' -> { /* ignora (gestiamo \r\n come \n) */ }
                else -> cur.append(c)
            }
            i++
        }
        // Flushes the last row when the text lacks a final newline; after a trailing "\n" both are
        // empty and nothing is added.
        if (cur.isNotEmpty() || fields.isNotEmpty()) { fields.add(cur.toString()); rows.add(fields) }
        return rows
    }
}
