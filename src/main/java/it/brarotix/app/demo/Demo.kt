/*
 * Loads fixed demo customers and their past orders into a CustomerRepository, and pushes fake
 * modem lines through the same incoming-call path the serial port would use. load saves one
 * Customer per seed with one or two labelled numbers, then uses the returned id to attach that
 * seed's orders, dated relative to nowMillis. simulateNumber wraps a number in a CLIP-style line
 * for simulateLine. simulateLine parses the line with ModemParser and, for an incoming call, looks
 * up the caller and publishes an IncomingCallUi into container.currentCall.
 */
package it.brarotix.app.demo

import it.brarotix.app.AppContainer
import it.brarotix.app.IncomingCallUi
import it.brarotix.app.data.Customer
import it.brarotix.app.data.CustomerRepository
import it.brarotix.app.data.OrderRecord
import it.brarotix.app.usb.CallEvent
import it.brarotix.app.usb.ModemParser

/**
 * Dati finti per provare l'app senza modem collegato.
 */
object Demo {

    /**
     * Only load reads these fields; phone2, when not null, becomes a second number labelled as
     * mobile.
     */
    private class Seed(
        val name: String,
        val phone: String,               // fisso
        val phone2: String? = null,      // cellulare opzionale
        val address: String,
        val cap: String,
        val city: String,
        val notes: String? = null,
        val tags: String? = null,
        val delivery: String? = null,
        val balanceCents: Long = 0,
        val orders: List<Triple<String, Long, Int>> = emptyList() // descrizione/importo in centesimi/giorni fa
    )

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000), used to turn an order's days-ago count into a
     * timestamp.
     */
    private const val DAY = 86_400_000L

    /**
     * Luca Ferrari starts with a balance of -1500 cents; the other seeds keep the default of zero.
     */
    private val seeds = listOf(
        Seed(
            name = "Mario Rossi", phone = "0212345678", phone2 = "3401112223",
            address = "Via Roma 12", cap = "20100", city = "Milano",
            notes = "Cliente abituale, preferisce la consegna dopo le 19",
            tags = "abituale",
            delivery = "Citofono: Rossi, 3° piano",
            orders = listOf(
                Triple("2 pizze margherita, 1 coca", 1850, 3),
                Triple("1 kg pane, 6 cornetti", 920, 12)
            )
        ),
        Seed(
            name = "Trattoria Da Beppe", phone = "0289765432", phone2 = null,
            address = "Via Verdi 30", cap = "20100", city = "Milano",
            notes = "Ordine ricorrente il giovedì",
            tags = "ristorante, ingrosso",
            orders = listOf(
                Triple("20 kg farina 00", 2400, 7),
                Triple("Ordine settimanale misto", 8000, 14)
            )
        ),
        Seed(
            name = "Giulia Bianchi", phone = "0119876543", phone2 = "3339990011",
            address = "Corso Torino 5", cap = "10100", city = "Torino",
            notes = "ATTENZIONE: allergica alle noci",
            tags = "allergie",
            orders = listOf(
                Triple("Torta di compleanno 8 persone", 3500, 20)
            )
        ),
        Seed(
            name = "Francesca Esposito", phone = "3387654321",
            address = "Via Napoli 8", cap = "80100", city = "Napoli",
            notes = "Preferisce il ritiro in negozio",
            orders = listOf(
                Triple("Pasticceria mista 1 kg", 2200, 2)
            )
        ),
        Seed(
            name = "Luca Ferrari", phone = "0512223344",
            address = "Via Emilia 100", cap = "40100", city = "Bologna",
            notes = "Paga a fine mese",
            tags = "credito",
            balanceCents = -1500,
            orders = listOf(
                Triple("Spesa varia settimanale", 4550, 5)
            )
        )
    )

    /** Numeri pronti all'uso per i bottoni di simulazione. */
    val presets = listOf(
        "Mario Rossi (fisso)" to "0212345678",
        "Mario Rossi (cellulare)" to "3401112223",
        "Trattoria Da Beppe" to "0289765432",
        "Numero sconosciuto" to "3339998877",
        "Numero privato" to "P"
    )

    /**
     * Carica i clienti fittizi solo se il primo cliente demo non è già
     * presente, così non si creano doppioni.
     */
    suspend fun load(repository: CustomerRepository, nowMillis: Long) {
        // Only Mario Rossi's landline is checked: if it already resolves to a customer, the whole
        // batch is skipped, so calling load twice adds nothing the second time.
        if (repository.findByCallerId("0212345678") != null) return
        for (seed in seeds) {
            // Each pair is number plus label, and the landline always comes first. Mario Rossi
            // gets two entries, while Francesca Esposito, with no phone2, gets one.
            val numeri = buildList {
                add(seed.phone to "Fisso")
                seed.phone2?.let { add(it to "Cellulare") }
            }
            // save returns the new customer's id, so orders can only be added after this call.
            val id = repository.save(
                Customer(
                    fullName = seed.name, address = seed.address, city = seed.city,
                    postalCode = seed.cap, notes = seed.notes, tags = seed.tags,
                    deliveryInstructions = seed.delivery,
                    balanceCents = seed.balanceCents
                ),
                numeri
            )
            // daysAgo is an Int multiplied by the Long DAY, so the product is a Long. For example,
            // 3 days gives nowMillis - 259,200,000.
            for ((desc, price, daysAgo) in seed.orders) {
                repository.addOrder(
                    OrderRecord(
                        customerId = id,
                        date = nowMillis - daysAgo * DAY,
                        summary = desc,
                        totalCents = price
                    )
                )
            }
        }
    }

    /** Passa una riga esterna alla pipeline del modem (come farebbe la porta seriale). */
    suspend fun simulateLine(container: AppContainer, rawLine: String, nowMillis: Long) {
        // Lines that do not parse to an IncomingCall fall through and change nothing.
        val evento = ModemParser.parseLine(rawLine)
        if (evento is CallEvent.IncomingCall) {
            // Unknown or private numbers give a null customer here, and the call is still
            // published with that null.
            val customer = container.repository.findByCallerId(evento.rawNumber)
            // Assigning value replaces whatever call was shown before, so the latest simulated
            // call wins.
            container.currentCall.value = IncomingCallUi(
                rawNumber = evento.rawNumber,
                customer = customer,
                atMillis = nowMillis
            )
        }
    }

    /** Scorciatoia per i bottoni: simula un numero in CLIP. */
    suspend fun simulateNumber(container: AppContainer, number: String, nowMillis: Long) =
        simulateLine(container, "NMBR = $number", nowMillis)
}
