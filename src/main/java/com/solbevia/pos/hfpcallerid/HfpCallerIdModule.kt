/*
 * Exposes classic Bluetooth to JavaScript: it lists bonded devices, discovers nearby ones, pairs
 * them, and holds one RFCOMM link to a phone whose incoming text is forwarded as events. connect
 * opens the socket on a worker thread, starts a reader thread and then sends a fixed AT command
 * sequence. The reader emits each received line as HfpData and turns call-list replies into
 * HfpCallerInfo maps. Discovery and pairing each keep at most one BroadcastReceiver in a field,
 * removed before a new one is registered and again in invalidate. The explicitDisconnect flag and
 * the socket field together decide whether an ending reader reports HfpDisconnected.
 */
package com.solbevia.pos.hfpcallerid

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.IOException
import java.util.UUID

/**
 * Service UUID passed to both the secure and the insecure RFCOMM socket factory in connect.
 */
internal val HFP_UUID: UUID = UUID.fromString("0000111f-0000-1000-8000-00805f9b34fb")

@SuppressLint("MissingPermission")
class HfpCallerIdModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    // The one open link, set by connect and cleared by disconnect; the reader compares it by
    // identity in its finally block to tell a stale reader from the current one.
    private var socket: BluetoothSocket? = null
    private var readThread: Thread? = null
    // Volatile because the reader thread reads it while connect and disconnect write it from other
    // threads; while true, an ending reader stays silent.
    @Volatile private var explicitDisconnect = false
    private var bondReceiver: BroadcastReceiver? = null
    // Promise and device address of the one bond in progress, always set together in pairDevice
    // and cleared together by resolveBond and rejectBond.
    private var pendingBondPromise: Promise? = null
    private var pendingBondAddress: String? = null
    private var discoveryReceiver: BroadcastReceiver? = null

    // Name under which JavaScript looks up this module.
    override fun getName(): String = "HfpCallerId"

    // Lista dispositivi già accoppiati
    @ReactMethod
    fun getBondedDevices(promise: Promise) {
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) { promise.reject("NO_BT", "Bluetooth non disponibile"); return }
            val list = Arguments.createArray()
            // A null device name is sent as an empty string, so name is always a string field.
            for (d in adapter.bondedDevices) {
                val map = Arguments.createMap()
                map.putString("name", d.name ?: "")
                map.putString("address", d.address)
                list.pushMap(map)
            }
            promise.resolve(list)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun connect(address: String, promise: Promise) {
        // Runs on its own thread because socket connect and the handshake pauses block.
        Thread {
            try {
                // Closing any earlier link first sets explicitDisconnect, so the old reader ends
                // without an event; the next line clears the flag for the new link.
                disconnect(null)
                explicitDisconnect = false
                val adapter = BluetoothAdapter.getDefaultAdapter()
                    ?: return@Thread promise.reject("NO_BT", "Bluetooth non disponibile")
                val device = adapter.getRemoteDevice(address)
                // An ongoing discovery slows down connecting, so it is stopped first.
                adapter.cancelDiscovery()
                // The insecure socket is used only when creating the secure one throws; a failed
                // connect on the secure socket is not retried insecurely.
                val s = try {
                    device.createRfcommSocketToServiceRecord(HFP_UUID)
                } catch (e: Exception) {
                    device.createInsecureRfcommSocketToServiceRecord(HFP_UUID)
                }
                try { s.connect() } catch (e: Exception) {
                    // Not stored yet, so nothing else would close it.
                    try { s.close() } catch (_: IOException) {}
                    throw e
                }
                // The reader starts before the handshake so replies to the AT commands are already
                // being read and emitted.
                socket = s
                startReading(s)
                // Handshake failures come out as HfpData events, not as a rejection, so the
                // promise resolves true once the socket has connected.
                runHfpHandshake(s)
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("CONNECT_ERROR", e.message)
            }
        }.start()
    }

    @ReactMethod
    fun disconnect(promise: Promise?) {
        // Setting the flag before closing makes the reader, whose blocked read fails on close,
        // skip HfpDisconnected; promise is null when called from inside the module.
        explicitDisconnect = true
        readThread?.interrupt()
        readThread = null
        try { socket?.close() } catch (_: IOException) {}
        socket = null
        promise?.resolve(true)
    }

    @ReactMethod
    fun write(data: String, promise: Promise) {
        try {
            // Sends the text as UTF-8 with nothing appended, so callers add any line ending; with
            // no socket the write is skipped and the promise still resolves true.
            socket?.outputStream?.write(data.toByteArray(Charsets.UTF_8))
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("WRITE_ERROR", e.message)
        }
    }

    // Scoperta dispositivi Bluetooth nei dintorni (anche non accoppiati)
    @ReactMethod
    fun startDiscovery(promise: Promise) {
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: return promise.reject("NO_BT", "Bluetooth non disponibile")
            // Removes any earlier discovery receiver, so at most one stays registered.
            stopDiscoveryInternal(adapter)
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    when (intent.action) {
                        BluetoothDevice.ACTION_FOUND -> {
                            val device: BluetoothDevice = intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE
                            ) ?: return
                            val map = Arguments.createMap()
                            map.putString("name", device.name ?: "")
                            map.putString("address", device.address)
                            // Only BOND_BONDED counts, so a device still in the middle of pairing
                            // reports false.
                            map.putBoolean("bonded", device.bondState == BluetoothDevice.BOND_BONDED)
                            emitMap("HfpDeviceFound", map)
                        }
                        BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                            emit("HfpDiscoveryFinished", "")
                        }
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            // Registered before discovery starts so no early ACTION_FOUND is missed; it stays
            // registered after DISCOVERY_FINISHED until cancelDiscovery, the next startDiscovery,
            // pairDevice or invalidate removes it.
            reactContext.registerReceiver(receiver, filter)
            discoveryReceiver = receiver
            adapter.cancelDiscovery()
            // Resolves with the adapter's own result, so false means discovery did not start even
            // though the receiver is registered.
            promise.resolve(adapter.startDiscovery())
        } catch (e: Exception) {
            promise.reject("DISCOVERY_ERROR", e.message)
        }
    }

    @ReactMethod
    fun cancelDiscovery(promise: Promise?) {
        try {
            stopDiscoveryInternal(BluetoothAdapter.getDefaultAdapter())
            promise?.resolve(true)
        } catch (e: Exception) {
            promise?.reject("DISCOVERY_ERROR", e.message)
        }
    }

    // Apre la schermata di sistema per accoppiare un nuovo dispositivo a mano
    @ReactMethod
    fun openBluetoothSettings(promise: Promise) {
        try {
            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                // Needed because the activity is started from an application context rather than
                // from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            reactContext.startActivity(intent)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("SETTINGS_ERROR", e.message)
        }
    }

    private fun stopDiscoveryInternal(adapter: BluetoothAdapter?) {
        // Each step catches its own exception, so the field is still cleared when cancelling fails
        // or the receiver is already gone.
        try { adapter?.cancelDiscovery() } catch (_: Exception) {}
        discoveryReceiver?.let {
            try { reactContext.unregisterReceiver(it) } catch (_: Exception) {}
        }
        discoveryReceiver = null
    }

    // Accoppia automaticamente il dispositivo senza aprire le impostazioni del sistema
    @ReactMethod
    fun pairDevice(address: String, promise: Promise) {
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: return promise.reject("NO_BT", "Bluetooth non disponibile")
            // Stopping discovery here also removes the discovery receiver.
            stopDiscoveryInternal(adapter)
            val device = adapter.getRemoteDevice(address)

            // An already bonded device resolves at once, with no receiver and no bond request.
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                promise.resolve(true)
                return
            }

            // Only one bond can be pending; an earlier call is rejected and its receiver removed
            // before this one is set up.
            rejectBond("BOND_FAILED", "Accoppiamento fallito o annullato")
            pendingBondPromise = promise
            pendingBondAddress = address

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                    val d: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // Broadcasts for other devices are ignored; pendingBondAddress is read when
                    // the broadcast arrives, not when the receiver is created.
                    if (d?.address != pendingBondAddress) return
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                    val prev = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE)
                    when (state) {
                        BluetoothDevice.BOND_BONDED -> resolveBond(true)
                        // BOND_NONE right after BOND_BONDING means the attempt failed or was
                        // cancelled; other BOND_NONE updates are ignored, and BOND_BONDING leaves
                        // the promise pending.
                        BluetoothDevice.BOND_NONE -> if (prev == BluetoothDevice.BOND_BONDING) {
                            rejectBond("BOND_FAILED", "Accoppiamento fallito o annullato")
                        }
                    }
                }
            }
            reactContext.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            bondReceiver = receiver

            // False means no bond was started, so the promise is rejected and the receiver removed
            // right away.
            if (!device.createBond()) {
                rejectBond("BOND_START_FAILED", "Impossibile avviare l'accoppiamento")
            }
        } catch (e: Exception) {
            // L'errore può arrivare prima che la promise sia registrata come pendente
            if (pendingBondPromise === promise) rejectBond("PAIR_ERROR", e.message)
            else promise.reject("PAIR_ERROR", e.message)
        }
    }

    // Settles the pending promise if there is one, then clears both pending fields and the
    // receiver, so a later broadcast finds nothing to settle.
    private fun resolveBond(result: Boolean) {
        pendingBondPromise?.resolve(result)
        pendingBondPromise = null
        pendingBondAddress = null
        unregisterBondReceiver()
    }

    // Same clean-up as resolveBond; with nothing pending it only unregisters, which pairDevice
    // relies on before starting a new bond.
    private fun rejectBond(code: String, msg: String?) {
        pendingBondPromise?.reject(code, msg)
        pendingBondPromise = null
        pendingBondAddress = null
        unregisterBondReceiver()
    }

    // Unregistering a receiver that is not registered throws, so the exception is swallowed and
    // the field is still cleared.
    private fun unregisterBondReceiver() {
        bondReceiver?.let { try { reactContext.unregisterReceiver(it) } catch (_: Exception) {} }
        bondReceiver = null
    }

    /**
     * Runs when the React context is torn down; closes the link, releases the receivers registered
     * on it and drops the pending bond.
     */
    override fun invalidate() {
        disconnect(null)
        stopDiscoveryInternal(BluetoothAdapter.getDefaultAdapter())
        unregisterBondReceiver()
        pendingBondPromise = null
        pendingBondAddress = null
        super.invalidate()
    }

    // Each command is followed by a 200 ms pause, so the four handshake commands hold the connect
    // thread for about 800 ms before its promise resolves.
    private fun sendAt(s: BluetoothSocket, cmd: String) {
        s.outputStream.write(cmd.toByteArray(Charsets.UTF_8))
        Thread.sleep(200)
    }

    private fun runHfpHandshake(s: BluetoothSocket) {
        try {
            // Commands go out in this fixed order, each ended with CR LF; the first exception
            // skips the rest and emits an error line instead.
            sendAt(s, "AT+BRSF=0\r\n")
            sendAt(s, "AT+CIND=?\r\n")
            sendAt(s, "AT+CIND?\r\n")
            sendAt(s, "AT+CMER=3,0,0,1\r\n")
            emit("HfpData", "[HFP handshake completata]")
        } catch (e: Exception) {
            emit("HfpData", "[Errore handshake: ${e.message}]")
        }
    }

    private fun startReading(s: BluetoothSocket) {
        // Kept in readThread so disconnect can interrupt it; the interrupt flag is checked only
        // between reads, so a blocked read ends when the socket is closed.
        readThread = Thread {
            val buf = ByteArray(1024)
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val n = s.inputStream.read(buf)
                    if (n > 0) {
                        // Each chunk of up to 1024 bytes is decoded and split into lines, and
                        // trimming drops the CR LF that ends each reply.
                        val text = String(buf, 0, n, Charsets.UTF_8).trim()
                        text.lines().forEach { line ->
                            val l = line.trim()
                            if (l.isNotEmpty()) {
                                emit("HfpData", l)

                                // Su +CIEV: 3,1 interroghiamo AT+CLCC per ottenere numero e nome dal telefono
                                if (l == "+CIEV: 3,1" || l == "+CIEV:3,1") {
                                    // Only these two exact spellings trigger the query, and a
                                    // failed write is ignored so reading continues.
                                    try {
                                        s.outputStream.write("AT+CLCC\r\n".toByteArray())
                                    } catch (_: Exception) {}
                                }

                                // Formato: +CLCC: id,dir,status,mode,mpty,"numero",tipo[,"nome",...]
                                // Esempio: +CLCC: 1,1,4,0,0,"+390000000000",145,"Anna Bianchi"
                                // direction: 0=outgoing, 1=incoming
                                val clccRegex = Regex(
                                    """\+CLCC:\s*\d+,(\d+),\d+,\d+,\d+,"?([+\d]+)"?,\d+(?:,"?([^"]*)"?)?"""
                                )
                                // For +CLCC: 1,0,2,0,0,"5551234",129 group 1 is "0", so direction
                                // becomes outgoing, number is 5551234 and, with no name part,
                                // group 3 is empty and name is sent as an empty string.
                                val match = clccRegex.find(l)
                                if (match != null) {
                                    val dir    = match.groupValues[1] // "0"=out, "1"=in
                                    val number = match.groupValues[2]
                                    val name   = match.groupValues[3].trim()
                                    val map = Arguments.createMap().apply {
                                        putString("number",    number)
                                        putString("name",      name)
                                        putString("direction", if (dir == "1") "incoming" else "outgoing")
                                    }
                                    // Sent in addition to the raw HfpData line already emitted for
                                    // the same text.
                                    reactContext
                                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                                        .emit("HfpCallerInfo", map)
                                }
                            }
                        }
                    }
                }
            } catch (_: IOException) {
                // Socket chiuso: la notifica avviene nel blocco finally
            } finally {
                // Runs on any exit, including an unexpected exception, but is silenced after an
                // explicit disconnect or once another connect has replaced this socket.
                if (!explicitDisconnect && socket === s) emit("HfpDisconnected", "")
            }
        }.also { it.start() }
    }

    // Both helpers post to the JavaScript device event emitter: emit with a string payload,
    // emitMap with a map.
    private fun emit(event: String, data: String) =
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, data)

    private fun emitMap(event: String, data: WritableMap) =
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, data)

    // Empty methods for a JavaScript NativeEventEmitter to call when listeners change; events are
    // sent whether or not anyone listens.
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}
}
