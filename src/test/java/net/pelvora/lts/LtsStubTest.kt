package net.pelvora.lts

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LtsServiceStub

/** Starts the stand-in service and a caller's Lts pointed at it, privacy shown and agreed. */
@RunWith(RobolectricTestRunner::class)
abstract class LtsStubTest {
    protected val context = RuntimeEnvironment.getApplication()
    protected lateinit var stub: LtsServiceStub
    protected lateinit var lts: Lts

    @Before
    fun startStub() {
        stub = LtsServiceStub.start()
        lts = Lts(context, LtsConfig("token", stub.baseUrl))
        Lts.updatePrivacyShow(context, true, true)
        Lts.updatePrivacyAgree(context, true)
    }

    @After
    fun stopStub() {
        lts.release()
        stub.stop()
    }

    /** Runs one callback call of Lts and waits for its answer. */
    protected fun <T> call(start: ((T?, LtsError?) -> Unit) -> Unit): Pair<T?, LtsError?> {
        val done = CountDownLatch(1)
        var answer: Pair<T?, LtsError?> = null to null
        start { result, error -> answer = result to error; done.countDown() }
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS))
        return answer
    }
}
