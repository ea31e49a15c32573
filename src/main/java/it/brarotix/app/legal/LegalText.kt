/*
 * Holds the app's fixed Italian licence, privacy and terms text as constants on a singleton
 * object, built once when the object is first accessed. The long AGREEMENT string embeds VERSION
 * and EFFECTIVE_DATE through string templates, so editing either constant also changes the
 * agreement's header line with no other edit. The only processing applied to the text is a trim of
 * its outer whitespace, so its inner layout is shown exactly as written.
 */
package it.brarotix.app.legal

/**
 * Contratto d'uso / licenza e informativa privacy.
 * Versione applicata: 1.0 — in vigore dal 12 luglio 2026.
 */
object LegalText {
    /**
     * Interpolated into the agreement header; as a const val it is inlined wherever it is read, so
     * code that compares or stores it receives the literal value directly rather than reading this
     * field.
     */
    const val VERSION = "1.0"
    /**
     * A plain display string in Italian, not a parsed date: nothing in this object converts or
     * validates it, and it is substituted verbatim into the header of the agreement.
     */
    const val EFFECTIVE_DATE = "12 luglio 2026"

    /**
     * A raw triple-quoted string, so quotes, apostrophes and accented letters need no escaping,
     * but any dollar sign followed by a name is read as a template, as with $VERSION and
     * $EFFECTIVE_DATE in the header. trim() removes the newline right after the opening quotes and
     * the one before the closing quotes; it does not strip indentation from inner lines, which is
     * why the body is written flush to the left margin, and any spaces added there would appear in
     * the displayed text.
     */
    val AGREEMENT = """
BRIVORA CALLER ID
Contratto di Licenza d'Uso, Informativa sulla Privacy e Termini e Condizioni
Versione $VERSION — In vigore dal $EFFECTIVE_DATE

Sviluppato da: Brivora
Referente: Marco Bianchetti
Email: assistenza@brivora.example — Telefono: +39 000 0000000

IMPORTANTE — LEGGERE ATTENTAMENTE. Toccando il pulsante "ACCETTO" l'Utente dichiara di
aver letto, compreso e accettato integralmente il presente Contratto. Se l'Utente non
accetta, deve toccare "RIFIUTO": l'applicazione verrà chiusa e non potrà essere utilizzata.

1. DEFINIZIONI
"Applicazione" o "App": il software "Brivora Caller ID", che mostra i dati del cliente
memorizzati quando arriva una chiamata sulla linea telefonica del negozio.
"Fornitore" o "Sviluppatore": Brivora e il suo titolare Marco Bianchetti.
"Utente": l'azienda, il negozio o l'esercizio commerciale che ha acquistato ed utilizza
l'Applicazione, unico soggetto autorizzato all'uso.

2. OGGETTO E ACCETTAZIONE
Il presente Contratto disciplina in modo completo l'uso dell'Applicazione. L'installazione,
l'attivazione o l'uso dell'Applicazione, in qualsiasi forma, costituiscono piena accettazione
di tutti i termini qui contenuti. Il Contratto viene presentato ad ogni avvio dell'App e deve
essere accettato per poterla utilizzare.

3. LICENZA D'USO
3.1 Il Fornitore concede all'Utente una licenza d'uso non esclusiva, personale, limitata e
NON TRASFERIBILE, valida esclusivamente per l'azienda che ha effettuato l'acquisto.
3.2 La licenza è collegata al singolo dispositivo attivato ed è valida secondo il tipo
acquistato (prova, annuale o a vita).
3.3 È espressamente VIETATA la rivendita, cessione, sublicenza, noleggio, prestito o
trasferimento a terzi dell'Applicazione o della licenza, a qualsiasi titolo. Solo l'Utente
acquirente (azienda) è autorizzato ad utilizzare l'Applicazione. Qualsiasi uso da parte di
soggetti diversi dall'acquirente costituisce violazione del presente Contratto e comporta la
revoca automatica della licenza.
3.4 È vietato decompilare, disassemblare, effettuare reverse engineering, modificare o creare
opere derivate dall'Applicazione, salvo quanto consentito da norme inderogabili di legge.

4. FUNZIONAMENTO OFFLINE E TRATTAMENTO DEI DATI
4.1 Chiamate e clienti funzionano OFFLINE. Tutti i dati dei clienti (nome, indirizzo,
numeri di telefono, note, storico ordini) sono memorizzati esclusivamente in locale sul
dispositivo dell'Utente e NON vengono trasmessi su Internet né allo Sviluppatore né a terzi.
4.2 L'Applicazione usa Internet solo per accedere con Brivora ID e per rinnovare la licenza.
L'accesso avviene su id.brivora.example: l'Applicazione non vede la password e riceve solo
l'identificativo e il nome dell'account. Invia inoltre un codice ricavato dal dispositivo,
da cui non si può risalire all'identificativo del dispositivo, perché la licenza valga su quel
dispositivo. Lo Sviluppatore non ha accesso ai dati dei clienti gestiti dall'Utente.
4.3 La funzione di identificazione del chiamante dipende dal servizio di "presentazione del
numero" (CLIP) fornito dall'operatore telefonico dell'Utente e da hardware compatibile: lo
Sviluppatore non garantisce la disponibilità di tale servizio, che è a carico dell'Utente.

5. PROTEZIONE DEI DATI E CONFORMITÀ NORMATIVA
5.1 L'Utente è l'unico TITOLARE DEL TRATTAMENTO dei dati dei propri clienti ai sensi del
Regolamento (UE) 2016/679 (GDPR) e del D.Lgs. 196/2003 come modificato dal D.Lgs. 101/2018
(Codice in materia di protezione dei dati personali).
5.2 L'Utente è tenuto, sotto la propria esclusiva responsabilità, a: individuare una base
giuridica lecita per il trattamento (es. contratto o legittimo interesse), fornire ai clienti
una idonea informativa privacy ex artt. 13-14 GDPR, rispettare i principi di minimizzazione e
limitazione della conservazione, garantire i diritti degli interessati (accesso, rettifica,
cancellazione) e adottare misure di sicurezza adeguate ex art. 32 GDPR.
5.3 Poiché i dati restano sul dispositivo dell'Utente, quest'ultimo è responsabile della loro
custodia, del backup e della cancellazione. Lo Sviluppatore non agisce come responsabile del
trattamento e non tratta tali dati per conto dell'Utente.
5.4 L'Utente si impegna a non utilizzare l'Applicazione per finalità illecite, di profilazione
non consentita o di trattamento di dati di soggetti che non siano propri clienti.

6. RESPONSABILITÀ DELL'UTENTE
Ogni responsabilità connessa all'installazione, configurazione, uso, conformità normativa,
trattamento dei dati, rapporti con l'operatore telefonico e con i propri clienti è ASSUNTA
INTEGRALMENTE DALL'UTENTE. L'Utente manleva e tiene indenne lo Sviluppatore da ogni pretesa,
sanzione, danno o richiesta di terzi derivante dall'uso dell'Applicazione.

7. ESCLUSIONE DI GARANZIE
L'Applicazione è fornita "COSÌ COM'È" e "COME DISPONIBILE", senza garanzie di alcun tipo,
espresse o implicite, incluse a titolo esemplificativo le garanzie di idoneità per uno scopo
particolare, commerciabilità, assenza di errori o interruzioni, o funzionamento con qualsiasi
linea, operatore o hardware.

8. LIMITAZIONE DI RESPONSABILITÀ
8.1 Nei limiti massimi consentiti dalla legge, lo Sviluppatore non è responsabile per alcun
danno diretto, indiretto, incidentale, consequenziale, perdita di dati, di clienti, di
profitti o di opportunità derivante dall'uso o dal mancato uso dell'Applicazione.
8.2 A SEGUITO DELLA VENDITA, LO SVILUPPATORE NON È RESPONSABILE per il funzionamento
continuativo, per la compatibilità con dispositivi, aggiornamenti di sistema, modem, router o
servizi dell'operatore, né per interruzioni del servizio di identificazione del chiamante.
8.3 In ogni caso, l'eventuale responsabilità dello Sviluppatore non potrà superare l'importo
effettivamente pagato dall'Utente per la licenza.

9. RIMBORSI
Eventuali richieste di rimborso potranno essere valutate esclusivamente entro 1 (uno) mese
dalla data di vendita. DECORSO 1 (UNO) MESE DALLA DATA DI VENDITA NON È PREVISTO ALCUN
RIMBORSO, a nessun titolo.

10. AGGIORNAMENTI E ASSISTENZA
Eventuali aggiornamenti o assistenza sono forniti a discrezione dello Sviluppatore, senza
obbligo e senza garanzia di tempistiche, e non costituiscono assunzione di responsabilità
successiva alla vendita.

11. PROPRIETÀ INTELLETTUALE
L'Applicazione, il marchio "Brivora", il logo e tutti i relativi diritti di proprietà
intellettuale appartengono allo Sviluppatore. La licenza non trasferisce alcun diritto di
proprietà all'Utente.

12. DURATA E RISOLUZIONE
La licenza è valida per il periodo acquistato. Il Contratto si risolve automaticamente in caso
di violazione, in particolare in caso di rivendita o trasferimento non autorizzati, senza
diritto ad alcun rimborso.

13. LEGGE APPLICABILE E FORO
Il presente Contratto è regolato dalla legge italiana. Per ogni controversia sarà competente
il foro del luogo in cui ha sede lo Sviluppatore, salvo diverse disposizioni inderogabili di
legge applicabili al rapporto con l'Utente professionale.

14. CONTATTI
Brivora — Marco Bianchetti
Email: assistenza@brivora.example — Telefono: +39 000 0000000

15. RICONOSCIMENTO E CONSENSO
Toccando "ACCETTO", l'Utente certifica di: (a) avere piena autorità a vincolare la propria
azienda; (b) aver letto e compreso l'intero Contratto; (c) accettare la licenza non
trasferibile e il divieto di rivendita; (d) assumere ogni responsabilità sull'uso e sul
trattamento dei dati; (e) accettare l'esclusione di garanzie, la limitazione di responsabilità
e la politica di rimborso sopra indicate.

© 2026 Brivora. Tutti i diritti riservati.
""".trim()
}
