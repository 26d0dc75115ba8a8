// Stand-in for AWS IoT Core, which can't be had here: Apache ActiveMQ Artemis, embedded, speaking
// MQTT 5 over a TLS WebSocket on 127.0.0.1:443 (the port the AWS IoT SDK's custom-auth builder
// fixes), with a throwaway certificate for localhost made at test time by openssl. The test JVM
// trusts its CA through SSL_CERT_FILE (pom.xml). It accepts any authorizer and token, and like an
// IoT policy that denies them, refuses subscriptions to topics under denied/.
package stubs

import java.io.File
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ
import org.apache.activemq.artemis.core.security.CheckType
import org.apache.activemq.artemis.core.security.Role
import org.apache.activemq.artemis.spi.core.security.ActiveMQSecurityManager

object IotCoreStandIn {
  private const val KEYSTORE_PASSWORD = "stand-in"
  private var certificatesMade = false

  /**
   * Makes the certificates in [dir] (the CA as ca.pem) once per test JVM, so that none left in
   * target/ by an earlier run has expired, and starts the broker in its own process; returns once
   * it listens. Destroying the process stops it.
   */
  fun start(dir: File): Process {
    if (!certificatesMade) {
      dir.mkdirs()
      File(dir, "san.cnf").writeText("subjectAltName=DNS:localhost\n")
      openssl(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
        "-subj", "/CN=IoT Core stand-in CA", "-keyout", "ca.key", "-out", "ca.pem")
      openssl(dir, "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost",
        "-keyout", "server.key", "-out", "server.csr")
      openssl(dir, "x509", "-req", "-days", "2", "-in", "server.csr", "-CA", "ca.pem",
        "-CAkey", "ca.key", "-CAcreateserial", "-extfile", "san.cnf", "-out", "server.pem")
      openssl(dir, "pkcs12", "-export", "-in", "server.pem", "-inkey", "server.key",
        "-passout", "pass:$KEYSTORE_PASSWORD", "-out", "server.p12")
      certificatesMade = true
    }
    val broker = ProcessBuilder(
      File(System.getProperty("java.home"), "bin/java").path,
      "-cp", System.getProperty("java.class.path"),
      IotCoreStandIn::class.java.name, dir.path,
    ).redirectError(File(dir, "broker.log")).start()
    if (broker.inputStream.bufferedReader().readLine() != "ready") {
      broker.destroyForcibly()
      error("IoT Core stand-in did not start, see $dir/broker.log")
    }
    return broker
  }

  private fun openssl(dir: File, vararg args: String) {
    val p = ProcessBuilder("openssl", *args).directory(dir).redirectErrorStream(true)
      .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    check(p.waitFor() == 0) { "openssl ${args.joinToString(" ")} failed" }
  }

  @JvmStatic
  fun main(args: Array<String>) {
    val keyStore = File(args[0], "server.p12").absolutePath
    val broker = EmbeddedActiveMQ()
    broker.setConfiguration(
      ConfigurationImpl().apply {
        isPersistenceEnabled = false
        // The only roles are on denied/#, MQTT's denied/ in Artemis' address syntax, and they deny.
        putSecurityRoles("denied.#", setOf(Role("deny", false, false, false, false, false, false, false)))
        addAcceptorConfiguration(
          "iot-core",
          "tcp://127.0.0.1:443?protocols=MQTT;sslEnabled=true;keyStoreType=PKCS12;" +
            "keyStorePath=$keyStore;keyStorePassword=$KEYSTORE_PASSWORD",
        )
      }
    )
    broker.setSecurityManager(
      object : ActiveMQSecurityManager {
        // No authorizer runs here, whereas IoT Core would invoke the named custom authorizer with
        // the token.
        override fun validateUser(user: String?, password: String?) = true

        // Any address that has roles is refused for every check type, so publishing and consuming
        // are refused as well as subscribing, whereas an IoT policy decides each action on its
        // own; all other addresses pass.
        override fun validateUserAndRole(user: String?, password: String?, roles: Set<Role>?, checkType: CheckType?) =
          roles.isNullOrEmpty()
      }
    )
    broker.start()
    Runtime.getRuntime().addShutdownHook(Thread { broker.stop() })
    println("ready")
    Thread.currentThread().join()
  }
}
