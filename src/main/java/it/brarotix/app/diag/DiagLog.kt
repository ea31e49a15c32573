package it.brarotix.app.diag

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Registro diagnostico in memoria, limitato alle ultime righe. */
object DiagLog {
    /**
     * Cap on retained lines; the oldest lines are dropped first.
     */
    private const val MAX = 600
    private val lines = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.ITALY)
    private val _flow = MutableStateFlow<List<String>>(emptyList())
    val flow: StateFlow<List<String>> = _flow

    fun add(line: String) {
        synchronized(lines) {
            // Formatted under the lock too: the one SimpleDateFormat is not thread-safe.
            val s = "${fmt.format(Date())}  $line"
            lines.addLast(s)
            // Trim from the front so the buffer never holds more than MAX lines, even if several
            // adds race.
            while (lines.size > MAX) lines.removeFirst()
            // Publish a fresh list copy so collectors never see the deque change after emission.
            _flow.value = lines.toList()
        }
    }

    fun snapshot(): String = synchronized(lines) { lines.joinToString("\n") }

    fun clear() = synchronized(lines) { lines.clear(); _flow.value = emptyList() }
}
