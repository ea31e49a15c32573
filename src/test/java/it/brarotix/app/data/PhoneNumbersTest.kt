/*
 * Checks that numbers are put into E.164 form: Italian numbers gain +39, unparseable ones keep
 * their digits after a plus, a 00 prefix becomes +, and a number that is too short or blank gives
 * null.
 */
package it.brarotix.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhoneNumbersTest {
    @Test fun normalizeFallsBackToDigitsWhenParsingFails() {
        assertEquals("+390212345678", PhoneNumbers.normalize("02 1234 5678"))
        assertEquals("+9991234567", PhoneNumbers.normalize("+999 123 4567"))
        assertEquals("+99912345", PhoneNumbers.normalize("00999 12345"))
        assertNull(PhoneNumbers.normalize("1"))
        assertNull(PhoneNumbers.normalize("  "))
    }
}
