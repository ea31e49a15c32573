/*
 * Checks ModemParser.parseLine on single modem lines: RING in any letter case with surrounding
 * whitespace, number and name fields, and null for blank lines, echoes, other fields and withheld
 * names.
 */
package it.brarotix.app.usb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModemParserTest {
    @Test fun parsesRingNumbersAndNames() {
        assertEquals(CallEvent.Ring, ModemParser.parseLine(" ring\r"))
        // Spaces and the dash are dropped while the leading + is kept.
        assertEquals(CallEvent.IncomingCall("+39021234"), ModemParser.parseLine("NMBR = +39 02-1234"))
        assertEquals(CallEvent.IncomingCall("0212345678"), ModemParser.parseLine("ndid=0212345678"))
        // "P" and a value with no digits still give an incoming call, only without a number.
        assertEquals(CallEvent.IncomingCall(null), ModemParser.parseLine("NMBR = P"))
        assertEquals(CallEvent.IncomingCall(null), ModemParser.parseLine("NMBR = abc"))
        assertEquals(CallEvent.IncomingCall(null, "MARIO"), ModemParser.parseLine("NAME = MARIO"))
    }

    @Test fun ignoresEchoesWithheldNamesAndOtherLines() {
        for (line in listOf("", "OK", "AT+VCID=1", "NAME = Private", "NAME =", "= 123", "DATE = 0612", "CONNECT"))
            assertNull(line, ModemParser.parseLine(line))
    }
}
