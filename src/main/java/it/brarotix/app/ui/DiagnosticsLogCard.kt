package it.brarotix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.LogContent(log: List<String>) {
	// The caller passes the collected log, so a new log list recomposes this card.
	LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
		// Newest entries first
		val lines = log.asReversed()
		// Without keys, rows follow position; each new top entry shifts every row.
		items(lines) { line ->
			Text(line, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
		}
	}
}
