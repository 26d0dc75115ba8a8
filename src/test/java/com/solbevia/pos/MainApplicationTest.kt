/*
 * Checks that JsHost, built from the Application Robolectric runs, yields exactly these five
 * module names; an extra, missing or renamed module fails the set comparison.
 */
package com.solbevia.pos

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.JsHost

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun packageListCreatesTheFiveModules() {
    val host = JsHost(RuntimeEnvironment.getApplication() as MainApplication)
    assertEquals(
      setOf("AwsIotMqtt", "CustomSerial", "HfpCallerId", "LanDiscovery", "CustomerDisplay"),
      host.modules().keys,
    )
  }
}
