/*
 * Checks that the offline licence verifier rejects malformed keys and that LicenseManager reports
 * no licence until a valid key is activated.
 */
package it.brarotix.app.license

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @Test fun verifierRejectsNonBase32WrongLengthAndBadSignature() {
        assertNull(LicenseVerifier.verify("NOT-BASE32-1890!"))
        // 77 well-formed bytes are still rejected for their length; the unsigned case on the next
        // lines has 78 bytes.
        assertNull(LicenseVerifier.verify(Base32.encodeGrouped(ByteArray(77) { 1 }, 4)))
        // 78 bytes with only the first two set, one to 1 and one to YEAR's code, and all the rest
        // zero, so no valid signature is present.
        val unsigned = ByteArray(78).also { it[0] = 1; it[1] = LicenseTier.YEAR.code.toByte() }
        assertNull(LicenseVerifier.verify(Base32.encodeGrouped(unsigned, 4)))
    }

    @Test fun managerGivesNoneWithoutKeyAndInvalidKeyForABadOne() {
        val manager = LicenseManager(ApplicationProvider.getApplicationContext())
        assertEquals(LicenseStatus.None, manager.currentStatus())
        // Surrounding spaces are accepted in the input, but the key is rejected; the status stays
        // None and no activation time is recorded.
        assertEquals(LicenseStatus.InvalidKey, manager.activate("  ABCD-EFGH  "))
        assertEquals(LicenseStatus.None, manager.currentStatus())
        assertNull(manager.activatedAtMillis())
    }
}
