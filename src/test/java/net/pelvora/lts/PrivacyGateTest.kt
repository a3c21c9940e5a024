/*
 * No service is started; errors is read right after each location call, so a refusal must arrive
 * before that call returns. With the third show flag false, the call is refused with 1001 even
 * after agreeing. With both flags true, isPrivacyReady turns true, yet the call still fails with
 * 1003, in a context that grants no location permission.
 */
package net.pelvora.lts

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyGateTest {

    @Test
    fun locationRefusesUntilPrivacyIsShownAndAgreed() {
        val context = RuntimeEnvironment.getApplication()
        val lts = Lts(context, LtsConfig("token"))
        val errors = mutableListOf<Int>()
        val config = LtsLocationConfig(true, { throw AssertionError("no result expected") }, { errors.add(it.code) })

        Lts.updatePrivacyShow(context, true, false)
        Lts.updatePrivacyAgree(context, true)
        lts.location(config)
        assertFalse(Lts.isPrivacyReady())
        assertEquals(listOf(1001), errors)

        Lts.updatePrivacyShow(context, true, true)
        assertTrue(Lts.isPrivacyReady())
        lts.location(config)
        assertEquals(listOf(1001, 1003), errors)
        lts.release()
    }
}
