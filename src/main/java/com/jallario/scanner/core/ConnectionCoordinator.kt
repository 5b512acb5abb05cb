package com.jallario.scanner.core

import android.content.Context
import android.util.Log
import com.jallario.scanner.startup.canReachDesktop
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

object ConnectionCoordinator {

    /**
     * PAIRING is set only by enterPairingMode; in that mode a disconnect becomes an error and
     * startWatchdog returns without starting.
     */
    internal enum class Mode { STARTUP, PAIRING }

    /**
     * Result of one connectOutcome run; callers map each case onto a ConnectionState.
     */
    internal sealed class ConnectResult {
        object Success : ConnectResult()
        object Busy : ConnectResult()
        object Failed : ConnectResult()
        data class Cooldown(val seconds: Int) : ConnectResult()
    }

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others, and every job here
     * runs on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Internal so other code in the module can write it; outside callers see only the read-only
     * state below.
     */
    internal val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * Taken only with tryLock, so a second startFromStartup skips instead of waiting behind the
     * first.
     */
    internal val startupMutex = Mutex()
    /**
     * Bumped once per startup attempt; connectAndDecide compares against it so a superseded
     * decision job neither sets state nor clears decisionInProgress.
     */
    internal val attemptCounter = AtomicLong(0)
    /**
     * Bumped per QR scan and handed to the pairing timeout coroutine as its attempt id.
     */
    internal val pairingAttemptCounter = AtomicLong(0)

    private var connectJob: Job? = null
    private var watchdogJob: Job? = null
    private var pairingTimeoutJob: Job? = null

    /**
     * Guards ensureHooks so the listeners are added to WebSocketService only once per process.
     */
    private var messageHookInstalled = false
    private var appContext: Context? = null

    /**
     * The pending fields hold credentials from a scanned QR until the peer answers PAIRED, when
     * onSocketMessage persists them.
     */
    @Volatile private var pendingIp: String? = null

    @Volatile private var pendingToken: String? = null

    @Volatile private var pendingPort: Int? = null

    // Prevent rapid retry spam (e.g. double click).
    private const val RETRY_DEDUP_MS = 1200L
    @Volatile private var lastRetryAtMs: Long = 0L
    private val retryLock = Any()

    /**
     * Lets a retry through only if 1200 ms passed since the last accepted one: with the last at
     * 5000, a call at 5800 is refused and one at 6300 is accepted and becomes the new mark.
     */
    private fun allowRetryNow(): Boolean {
        val now = System.currentTimeMillis()
        synchronized(retryLock) {
            return if (now - lastRetryAtMs >= RETRY_DEDUP_MS) {
                lastRetryAtMs = now
                true
            } else false
        }
    }

    internal var mode: Mode = Mode.STARTUP
    /**
     * True while a startup decision runs; the socket listeners then leave the state to the
     * coroutine reading connectOutcome's result.
     */
    @Volatile internal var decisionInProgress: Boolean = false

    // Hide the pairing token before a URL goes to the error log.
    private fun redactToken(text: String): String = text.replace(Regex("token=[^&]*"), "token=***")

    // ==========================================================
    // MODE HELPERS
    // ==========================================================

    fun enterPairingMode(context: Context) {
        // Besides cancelling the startup job, this stops the watchdog, which must not run while
        // pairing.
        ensureHooks()
        appContext = context.applicationContext

        mode = Mode.PAIRING

        connectJob?.cancel()
        connectJob = null
        stopWatchdog()

        _state.value = ConnectionState.Idle
    }

    /**
     * Unlike pairing mode, this leaves the watchdog alone but drops any open socket so the new
     * attempt starts from a closed connection.
     */
    private fun enterStartupMode(context: Context) {
        ensureHooks()
        appContext = context.applicationContext

        mode = Mode.STARTUP

        connectJob?.cancel()
        connectJob = null

        WebSocketService.disconnectSilently()
    }

    // ==========================================================
    // LISTENERS (WebSocketService)
    // ==========================================================

    fun ensureHooks() {
        // The flag is set before the listeners are added, so a repeat call returns at once.
        if (messageHookInstalled) return
        messageHookInstalled = true

        WebSocketService.addOnMessageListener { onSocketMessage(it) }
        WebSocketService.addOnDisconnectedListener { onSocketDisconnected() }
    }

    internal fun onSocketMessage(msg: String) {
        // ✅ กันเฉพาะช่วง STARTUP decision เท่านั้น
        if (decisionInProgress && mode == Mode.STARTUP) return

        // PAIRED saves the pending credentials to the "pairing" preferences that startWatchdog
        // reads, using 5150 when no port was cached; nothing is saved without a context, IP and
        // token.
        if (msg == "PAIRED") {
            val ctx = appContext
            val ip = pendingIp
            val token = pendingToken
            val port = pendingPort

            if (ctx != null && !ip.isNullOrBlank() && !token.isNullOrBlank()) {
                val prefs = ctx.getSharedPreferences("pairing", Context.MODE_PRIVATE)
                prefs.edit()
                    .putString("ip", ip)
                    .putString("token", token)
                    .putInt("ws_port", port ?: 5150)
                    .apply()
            }

            // Cleared even when nothing was saved, so a later PAIRED cannot reuse these values.
            pendingIp = null
            pendingToken = null
            pendingPort = null

            pairingTimeoutJob?.cancel()
            _state.value = ConnectionState.Connected
            return
        }

        if (msg == "BUSY") {
            pairingTimeoutJob?.cancel()
            _state.value = ConnectionState.Busy
            WebSocketService.disconnectSilently()
            return
        }

        // "COOLDOWN|30" gives 30, "COOLDOWN|0" is raised to 1, and a non-numeric tail falls back
        // to 45; the cooldown is stored before the state changes and the socket is dropped.
        if (msg.startsWith("COOLDOWN|")) {
            pairingTimeoutJob?.cancel()
            val sec = msg.substringAfter("COOLDOWN|")
                .toIntOrNull()
                ?.coerceAtLeast(1) ?: 45

            appContext?.let { ctx ->
                CooldownStore.start(
                    context = ctx,
                    seconds = sec,
                    commitNow = true
                )
            }

            _state.value = ConnectionState.Cooldown(sec)
            WebSocketService.disconnectSilently()
            return
        }

        // A bare "FORCE_DISCONNECT" has no "|", so the empty default fails to parse and 45 seconds
        // is used; this branch leaves the pairing timeout job running.
        if (msg.startsWith("FORCE_DISCONNECT")) {
            val sec = msg.substringAfter("|", "")
                .toIntOrNull()
                ?.coerceAtLeast(1) ?: 45

            appContext?.let { ctx ->
                CooldownStore.start(
                    context = ctx,
                    seconds = sec,
                    commitNow = true
                )
            }

            _state.value = ConnectionState.Cooldown(sec)
            WebSocketService.disconnectSilently()
            return
        }

        // Known replies that need no action; any other message is ignored.
        if (msg == "ACK" || msg == "Invalid message") {
            return
        }
    }

    internal fun onSocketDisconnected() {
        // Error, Cooldown and Busy are kept once reached, so the disconnect that follows a BUSY or
        // COOLDOWN does not overwrite them.
        val current = _state.value

        // ✅ ห้ามทับ Error/Cooldown/Busy หลัง decision แล้ว
        if (current is ConnectionState.Error ||
            current is ConnectionState.Cooldown ||
            current is ConnectionState.Busy
        ) return

        // ✅ STARTUP decisionInProgress → ห้ามเปลี่ยน state เพี้ยน
        if (decisionInProgress && mode == Mode.STARTUP) return

        // In pairing mode any disconnect ends as Error("pair_disconnected"); only in the Trying
        // case is the pairing timeout also cancelled.
        if (mode == Mode.PAIRING) {
            if (current is ConnectionState.Trying) {
                pairingTimeoutJob?.cancel()
                _state.value = ConnectionState.Error("pair_disconnected")
            } else {
                _state.value = ConnectionState.Error("pair_disconnected")
            }
            return
        }

        // In startup mode with no decision running, a dropped socket simply shows as Disconnected.
        _state.value = ConnectionState.Disconnected
    }

    // ==========================================================
    // RESET
    // ==========================================================

    fun resetPairingUi() {
        // Pending credentials are wiped so an old scan cannot be saved by a later PAIRED.
        WebSocketService.disconnectSilently()

        pendingIp = null
        pendingToken = null
        pendingPort = null

        _state.value = ConnectionState.Idle
    }

    // ==========================================================
    // STARTUP FLOW
    // ==========================================================

    fun startFromStartup(
        context: Context,
        forceCooldownSeconds: Int? = null
    ) {
        enterStartupMode(context)

        connectJob?.cancel()
        // The running startup job is cancelled before the new one is launched, so only the newest
        // request goes on to the mutex.
        connectJob = scope.launch {
            // Identity of this coroutine, used only to pair up the log lines of one run.
            val runId = System.identityHashCode(this)
            Log.d("COORD", ">>> LAUNCHED startFromStartup | runId=$runId | mode=$mode")

            // Returns early without ever holding the lock, so the finally below is never reached
            // on this path.
            if (!startupMutex.tryLock()) {
                Log.d("COORD", "startFromStartup SKIP | runId=$runId | mutex already locked")
                return@launch
            }

            try {
                Log.d("COORD", "startFromStartup RUN | runId=$runId | mode=$mode | forceCooldownSeconds=$forceCooldownSeconds")

                // A forced cooldown skips the connection entirely; a value of 0 or below is raised
                // to 1 second.
                if (forceCooldownSeconds != null) {
                    val sec = forceCooldownSeconds.coerceAtLeast(1)
                    CooldownStore.start(context, sec, commitNow = true)
                    _state.value = ConnectionState.Cooldown(sec)
                    return@launch
                }

                // Any stored cooldown is cleared because this run is about to try the desktop
                // again.
                CooldownStore.clear(context)

                setState(ConnectionState.Preparing)
                // Set before reading the pairing, so socket events arriving meanwhile cannot
                // change the state.
                decisionInProgress = true

                val p = PairingStore.get(context)
                val ip = p?.ip
                val token = p?.token
                val wsPort = p?.port ?: 5150

                // Missing IP or token means the stored pairing is unusable, so it is wiped and
                // decisionInProgress reset before reporting NotPaired.
                if (ip.isNullOrBlank() || token.isNullOrBlank()) {
                    PairingStore.clearPairing(context)
                    decisionInProgress = false
                    _state.value = ConnectionState.NotPaired
                    Log.d("COORD", "startFromStartup | runId=$runId | NeedPair (no pairing prefs)")
                    return@launch
                }

                _state.value = ConnectionState.Trying
                // The new id makes any older decision job stale from this point.
                val attemptId = attemptCounter.incrementAndGet()
                Log.d("COORD", "startFromStartup | runId=$runId | attemptId=$attemptId | Trying ip=$ip port=$wsPort")

                // Returns once the decision job is launched; that job replaces connectJob and
                // cancels this coroutine, so the finally releases the mutex while the decision job
                // keeps running.
                connectAndDecide(
                    context = context,
                    ip = ip,
                    token = token,
                    port = wsPort,
                    totalMs = 2500L,
                    attemptId = attemptId
                )
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // Cancellation is logged and not rethrown; the coroutine ends anyway and the
                // finally still runs.
                Log.d("COORD", "startFromStartup CANCELLED", ce)
            } catch (t: Throwable) {
                Log.e("COORD", "startFromStartup FATAL", t)
            } finally {

                Log.d("COORD", "<<< EXIT startFromStartup | runId=$runId")
                // Checked first because the finally can run after the lock has already been
                // released elsewhere.
                if (startupMutex.isLocked) startupMutex.unlock()
            }
        }
    }

    fun retry(context: Context) {
        // A deduped call leaves the running job and the state untouched.
        if (!allowRetryNow()) {
            Log.w("COORD", "retry() deduped")
            return
        }

        enterStartupMode(context)
        connectJob?.cancel()

        connectJob = scope.launch {
            try {
                // Retry neither takes the startup mutex nor bumps attemptCounter.
                setState(ConnectionState.Trying)

                val p = PairingStore.get(context)
                val ip = p?.ip
                val token = p?.token
                val port = p?.port ?: 5150

                if (ip.isNullOrBlank() || token.isNullOrBlank()) {
                    PairingStore.clearPairing(context)
                    _state.value = ConnectionState.NotPaired
                    return@launch
                }

                // An unreachable host ends the retry as Disconnected without opening a socket.
                val ok = canReachDesktop(ip, port)
                if (!ok) {
                    setState(ConnectionState.Disconnected)
                    return@launch
                }

                // connectOutcome checks its deadline only between rounds, so the outer 2500 ms
                // timeout cuts off a round that would run longer; a timeout counts as Failed.
                val outcome = withTimeoutOrNull(2500L) {
                    connectOutcome(ip = ip, token = token, port = port, totalMs = 2500L, context = context)
                } ?: ConnectResult.Failed

                when (outcome) {
                    is ConnectResult.Success -> setState(ConnectionState.Connected)
                    is ConnectResult.Busy -> setState(ConnectionState.Busy)
                    is ConnectResult.Cooldown -> {
                        CooldownStore.start(context, outcome.seconds, commitNow = true)
                        setState(ConnectionState.Cooldown(outcome.seconds))
                    }
                    else -> setState(ConnectionState.Disconnected)
                }

            } catch (ce: kotlinx.coroutines.CancellationException) {
                throw ce
            } catch (t: Throwable) {
                setState(ConnectionState.Error("retry_crash"))
            } finally {
                Log.w("COORD", "retry() finished")
            }
        }
    }

    internal fun connectAndDecide(
        context: Context,
        ip: String,
        token: String,
        port: Int,
        totalMs: Long,
        attemptId: Long
    ) {
        // Only valid in startup mode; if pairing took over, no decision job is launched.
        if (mode != Mode.STARTUP) return

        setState(ConnectionState.Trying)
        // Any earlier socket is dropped so the first message seen comes from the new connection.
        WebSocketService.disconnectSilently()

        val job = scope.launch {
            decisionInProgress = true
            try {
                val outcome = connectOutcome(ip = ip, token = token, port = port, totalMs = totalMs, context = context)
                // A newer startup attempt has already bumped the counter, so this result is
                // discarded rather than overwriting its state.
                if (!isCurrentAttempt(attemptId)) return@launch

                when (outcome) {
                    is ConnectResult.Success -> setState(ConnectionState.Connected)
                    is ConnectResult.Busy -> setState(ConnectionState.Busy)
                    is ConnectResult.Cooldown -> {
                        CooldownStore.start(context, outcome.seconds, commitNow = true)
                        setState(ConnectionState.Cooldown(outcome.seconds))
                    }
                    is ConnectResult.Failed -> setState(ConnectionState.Disconnected)
                }
            } finally {
                // Only the current attempt may clear the flag; a stale job leaves it set for the
                // newer attempt.
                if (isCurrentAttempt(attemptId)) decisionInProgress = false
            }
        }

        // The previous connect job is cancelled only after the new one exists, so connectJob
        // always points at the latest decision.
        connectJob?.cancel()
        connectJob = job
    }

    /**
     * Matches only while no later startup attempt has incremented the counter.
     */
    internal fun isCurrentAttempt(id: Long): Boolean = attemptCounter.get() == id

    /**
     * Skips the write when the value is unchanged.
     */
    private fun setState(newState: ConnectionState) {
        if (_state.value == newState) return
        _state.value = newState
    }

    /**
     * วนต่อ pair socket จนได้คำตอบจาก Tray (PAIRED / BUSY / COOLDOWN) หรือหมดเวลา totalMs
     */
    internal suspend fun connectOutcome(
        ip: String,
        token: String,
        port: Int,
        totalMs: Long,
        context: Context
    ): ConnectResult {
        // The deadline is only checked at the top of each round, so one round can run past it:
        // with totalMs 2500, a socket opening at 100 ms and no reply costs 3000 ms plus 500 ms,
        // ending at about 3600 ms and returning Failed.
        val deadline = System.currentTimeMillis() + totalMs
        val deviceId = DeviceIdProvider.get(context)

        while (System.currentTimeMillis() < deadline) {
            // An unreachable host is polled every 250 ms until the deadline without opening a
            // socket.
            if (!canReachDesktop(ip, port)) {
                delay(250L)
                continue
            }

            val opened = CompletableDeferred<Boolean>()
            val decision = CompletableDeferred<String>()
            var cooldownSeconds: Int? = null
            // Fresh deferreds and URL each round, so a late callback from an earlier socket cannot
            // complete this round's waits.
            val url = "ws://$ip:$port/pair?token=$token&deviceId=$deviceId"

            WebSocketService.disconnectSilently()
            WebSocketService.connect(
                url,
                {
                    // The isCompleted guards keep the first signal; a later open or error is
                    // ignored.
                    if (!opened.isCompleted) opened.complete(true)
                },
                { t ->
                    if (!opened.isCompleted) opened.complete(false)
                    ErrorLogger.log(
                        context,
                        "WS fail (STARTUP) url=${redactToken(url)} | ${t.javaClass.simpleName}: ${t.message}" +
                            " | Possible: PC/Tray off, IP changed, not same Wi-Fi, firewall blocks $port, timeout/reset",
                        t
                    )
                },
                { msg ->
                    when {
                        msg == "PAIRED" -> if (!decision.isCompleted) decision.complete("PAIRED")
                        msg == "BUSY" -> if (!decision.isCompleted) decision.complete("BUSY")
                        msg.startsWith("COOLDOWN|") -> {
                            // The raw number is kept here and only raised to at least 1, or set to
                            // 45 if unparsable, when the result is returned.
                            cooldownSeconds = msg.substringAfter("COOLDOWN|").toIntOrNull()
                            if (!decision.isCompleted) decision.complete("COOLDOWN")
                        }
                    }
                }
            )

            // The socket gets 4 s to open; a failure or timeout closes it and starts another round
            // after 500 ms.
            val isOpen = withTimeoutOrNull(4000L) { opened.await() }
            if (isOpen != true) {
                WebSocketService.disconnectSilently()
                delay(500L)
                continue
            }

            // PAIRED leaves the socket open as the live connection, while BUSY and COOLDOWN close
            // it; no reply within 3 s falls through to the retry below.
            when (withTimeoutOrNull(3000L) { decision.await() }) {
                "PAIRED" -> return ConnectResult.Success
                "BUSY" -> {
                    WebSocketService.disconnectSilently()
                    return ConnectResult.Busy
                }
                "COOLDOWN" -> {
                    WebSocketService.disconnectSilently()
                    return ConnectResult.Cooldown(cooldownSeconds?.coerceAtLeast(1) ?: 45)
                }
            }

            WebSocketService.disconnectSilently()
            delay(500L)
        }

        ErrorLogger.log(context, "STARTUP connect failed (deadline reached) ip=$ip totalMs=$totalMs deviceId=$deviceId")
        return ConnectResult.Failed
    }

    // ==========================================================
    // COORDINATION (Pairing → Startup/Watchdog) ✅
    // ==========================================================

    /**
     * Coordinator จะ enter PAIRING mode, cache pending creds และ connect pair socket
     */
    fun handlePairingScan(context: Context, raw: String) {
        enterPairingMode(context)

        val text = raw.trim()
        if (!text.startsWith("ws://") || !text.contains("/pair") || !text.contains("token=")) {
            ErrorLogger.log(context, "Invalid pairing QR. raw=${redactToken(raw.take(120))}")
            _state.value = ConnectionState.Error("invalid_pair_qr")
            return
        }

        val afterScheme = text.substringAfter("ws://")
        val hostPort = afterScheme.substringBefore("/")
        val ip = hostPort.substringBefore(":")
        // Without a ":" the default string "5150" is used, and a non-numeric port also falls back
        // to 5150.
        val wsPort = hostPort.substringAfter(":", "5150").toIntOrNull() ?: 5150
        val token = text.substringAfter("token=").substringBefore("&")

        // Cached for onSocketMessage, which saves them only when the peer answers PAIRED.
        pendingIp = ip
        pendingToken = token
        pendingPort = wsPort


        val deviceId = DeviceIdProvider.get(context)

        // The device id is added only when absent, with "&" if the URL already has a query and "?"
        // otherwise.
        val pairUrl = if (text.contains("deviceId=")) {
            text
        } else {
            if (text.contains("?")) "$text&deviceId=$deviceId"
            else "$text?deviceId=$deviceId"
        }

        // Each scan gets a new id, which goes to the timeout coroutine launched below.
        val attemptId = pairingAttemptCounter.incrementAndGet()

        setState(ConnectionState.Trying)
        WebSocketService.disconnectSilently()

        pairingTimeoutJob?.cancel()
        // Any timeout from an earlier scan is cancelled first, so only the newest scan's timeout
        // is active; the URL passed in has its token hidden.
        pairingTimeoutJob = scope.launch(block = ConnectionCoordinatorHandlePairingScanClosure(attemptId, context, redactToken(pairUrl)))

        WebSocketService.connect(
            pairUrl,
            onConnected = {
                Log.d("COORD", "Pair socket opened")
            },
            onError = { t ->
                val msg = buildString {
                    appendLine("WS onFailure (PAIRING)")
                    appendLine("url=${redactToken(pairUrl)}")
                    appendLine("cause=${t.javaClass.simpleName}: ${t.message}")
                    appendLine("Hints: offline PC / Tray not running / port 5150 blocked / not same Wi-Fi / timeout/reset")
                }
                ErrorLogger.log(context, msg, t)
                _state.value = ConnectionState.Error("pair_connect_failed")
            },
            null
        )
    }

    /**
     * Watchdog loop ใช้สำหรับตรวจ Tray alive
     * ต้องไม่ทำงานใน Pairing mode
     */
    fun startWatchdog(context: Context) {
        // Hooks and the context are set even when the method then returns early.
        ensureHooks()
        appContext = context.applicationContext

        if (mode == Mode.PAIRING) return

        val prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)
        // The watchdog needs a saved IP from the "pairing" preferences; without one it does not
        // start.
        val ip = prefs.getString("ip", null) ?: return
        val wsPort = prefs.getInt("ws_port", 5150)

        watchdogJob?.cancel()
        // An existing watchdog is cancelled first, so at most one is kept in watchdogJob.
        watchdogJob = scope.launch(block = ConnectionCoordinatorStartWatchdogClosure(context, ip, wsPort))
    }

    fun stopWatchdog() {
        // Also clears the reference so a later cancel call has nothing stale to act on.
        watchdogJob?.cancel()
        watchdogJob = null
    }

}
