/*
 * Bridges JavaScript to an AWS IoT MQTT5 client that connects over WebSocket with a custom
 * authorizer. connect builds and starts a client, and the lifecycle callbacks later settle the
 * stored connect promise. subscribe, unsubscribe and publish block on the client's futures for at
 * most OPERATION_TIMEOUT_SECONDS. disconnect queues its promises, and onStopped resolves them once
 * the stop completes. The client reference, pending promises and flags are guarded by clientLock,
 * and callbacks from a client that has been replaced or closed are ignored. Received messages and
 * connection changes reach JavaScript as device events posted on the JS queue thread.
 */
package com.solbevia.pos.awsiotmqtt;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import software.amazon.awssdk.crt.CRT;
import software.amazon.awssdk.crt.http.HttpRequest;
import software.amazon.awssdk.crt.io.ExponentialBackoffRetryOptions;
import software.amazon.awssdk.crt.mqtt5.Mqtt5Client;
import software.amazon.awssdk.crt.mqtt5.Mqtt5ClientOptions;
import software.amazon.awssdk.crt.mqtt5.OnAttemptingConnectReturn;
import software.amazon.awssdk.crt.mqtt5.OnConnectionFailureReturn;
import software.amazon.awssdk.crt.mqtt5.OnConnectionSuccessReturn;
import software.amazon.awssdk.crt.mqtt5.OnDisconnectionReturn;
import software.amazon.awssdk.crt.mqtt5.OnStoppedReturn;
import software.amazon.awssdk.crt.mqtt5.PublishReturn;
import software.amazon.awssdk.crt.mqtt5.QOS;
import software.amazon.awssdk.crt.mqtt5.packets.ConnAckPacket;
import software.amazon.awssdk.crt.mqtt5.packets.ConnectPacket;
import software.amazon.awssdk.crt.mqtt5.packets.DisconnectPacket;
import software.amazon.awssdk.crt.mqtt5.packets.PublishPacket;
import software.amazon.awssdk.crt.mqtt5.packets.SubAckPacket;
import software.amazon.awssdk.crt.mqtt5.packets.SubscribePacket;
import software.amazon.awssdk.crt.mqtt5.packets.UnsubscribePacket;
import software.amazon.awssdk.iot.AwsIotMqtt5ClientBuilder;

public class AwsIotMqttModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "AwsIotMqtt";
  private static final String TAG = "AwsIotMqttModule";
  private static final String EVENT_CONNECTED = "onConnected";
  private static final String EVENT_CONNECTION_LOST = "onConnectionLost";
  private static final String EVENT_MESSAGE = "onMessage";
  private static final String EVENT_ERROR = "onError";
  /**
   * Used both as the client's ack timeout and as the wait bound on the subscribe, unsubscribe and
   * publish futures; a wait that runs out throws and is reported through that method's *_ERROR
   * rejection.
   */
  private static final long OPERATION_TIMEOUT_SECONDS = 10L;

  private final ReactApplicationContext reactContext;
  /**
   * Guards mqttClient, pendingConnectPromise, pendingDisconnectPromises, isConnected,
   * disconnectRequested and stopInProgress; both the React methods and the client callbacks take
   * it.
   */
  private final Object clientLock = new Object();
  /**
   * A concurrent set because subscribe and unsubscribe read and write it without holding
   * clientLock. It is cleared whenever the client is replaced or closed, since the clean session
   * starts each connection with no subscriptions.
   */
  private final Set<String> subscribedTopics = ConcurrentHashMap.newKeySet();
  /**
   * Several disconnect calls made while one stop is running all wait here and are settled
   * together, either by onStopped or by a failure path.
   */
  private final List<Promise> pendingDisconnectPromises = new ArrayList<>();

  private Mqtt5Client mqttClient;
  /**
   * At most one connect waits at a time; a newer connect or a disconnect rejects the older promise
   * with CONNECT_CANCELLED.
   */
  private Promise pendingConnectPromise;
  private boolean isConnected = false;
  /**
   * Tells an intended shutdown apart from an unexpected drop; onDisconnection reports a lost
   * connection only while this is false.
   */
  private boolean disconnectRequested = false;
  /**
   * Keeps a second stop() off a client that is already stopping; cleared by onStopped or
   * closeClientLocked.
   */
  private boolean stopInProgress = false;

  public AwsIotMqttModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void connect(ReadableMap options, Promise promise) {
    try {
      String endpoint = options.getString("endpoint");
      String clientId = options.getString("clientId");
      String authorizerName = options.getString("authorizerName");
      String token = options.getString("token");
      // A missing value rejects with PARAM_ERROR before the current client is touched, so a bad
      // call leaves any existing connection running.
      if (endpoint == null
          || clientId == null
          || authorizerName == null
          || token == null) {
        promise.reject("PARAM_ERROR", "Missing required parameters");
        return;
      }

      synchronized (clientLock) {
        // Closing the previous client first makes any of its late callbacks fail the isStaleLocked
        // identity check, so its pending connect promise is settled here as cancelled.
        closeClientLocked();
        // Reset so that a later drop on the new client is reported as onConnectionLost.
        disconnectRequested = false;
        rejectPendingConnectLocked("CONNECT_CANCELLED", "Connection cancelled", null);
        pendingConnectPromise = promise;
        subscribedTopics.clear();

        // URLEncoder applies form encoding, so a space becomes "+" and "=" becomes "%3D"; these
        // encoded forms are placed verbatim in the handshake query string.
        String encodedAuthorizerName =
            URLEncoder.encode(authorizerName, StandardCharsets.UTF_8.name());
        String encodedToken = URLEncoder.encode(token, StandardCharsets.UTF_8.name());

        AwsIotMqtt5ClientBuilder.MqttConnectCustomAuthConfig customAuthConfig =
            new AwsIotMqtt5ClientBuilder.MqttConnectCustomAuthConfig();
        customAuthConfig.authorizerName = encodedAuthorizerName;
        // The password carries the raw token bytes, while authorizerName is given the encoded
        // form.
        customAuthConfig.password = token.getBytes(StandardCharsets.UTF_8);

        AwsIotMqtt5ClientBuilder builder =
            AwsIotMqtt5ClientBuilder.newWebsocketMqttBuilderWithCustomAuth(endpoint, customAuthConfig);
        // The encoded authorizer name and token are also sent as query
        // parameters on the WebSocket handshake request.
        installCustomAuthHandshake(builder, encodedAuthorizerName, encodedToken);

        builder.withLifeCycleEvents(new LifecycleEvents());
        builder.withPublishEvents(new PublishEvents());

        // A clean session keeps no subscriptions from earlier connections, which is why
        // subscribedTopics is emptied for every new client.
        builder.withSessionBehavior(Mqtt5ClientOptions.ClientSessionBehavior.CLEAN);

        // Operations still queued when the connection drops are failed instead of being held for a
        // reconnect that never happens here.
        builder.withOfflineQueueBehavior(
            Mqtt5ClientOptions.ClientOfflineQueueBehavior.FAIL_ALL_ON_DISCONNECT);

        builder.withPingTimeoutMs(10_000L);

        builder.withConnackTimeoutMs(10_000L);
        builder.withAckTimeoutSeconds(OPERATION_TIMEOUT_SECONDS);

        // Both reconnect delays at Long.MAX_VALUE effectively disable automatic
        // reconnection; a new connection needs an explicit connect() call.
        builder.withMinReconnectDelayMs(Long.MAX_VALUE);
        builder.withMaxReconnectDelayMs(Long.MAX_VALUE);
        builder.withMinConnectedTimeToResetReconnectDelayMs(5_000L);
        builder.withRetryJitterMode(ExponentialBackoffRetryOptions.JitterMode.Full);

        // With a 30 second keep-alive and the 10 second ping timeout above, a broker that stops
        // answering PINGREQ is treated as a lost connection.
        ConnectPacket.ConnectPacketBuilder connectProperties = new ConnectPacket.ConnectPacketBuilder().withClientId(clientId).withKeepAliveIntervalSeconds(30L);

        // A will map that lacks topic or message makes buildWillPacket return null, and the
        // connection then proceeds with no will.
        if (options.hasKey("will")) {
            PublishPacket will = buildWillPacket(options.getMap("will"));
            if (will != null) {
                // The MQTT5 last will is carried on the CONNECT packet.
                connectProperties.withWill(will);
            }
        }
        builder.withConnectProperties(connectProperties);

        mqttClient = builder.build();
        // The builder is closed right after build; only the built client is kept.
        builder.close();
        if (mqttClient == null) {
          // Cleared before rejecting so that no later path finds this promise still pending and
          // settles it again.
          pendingConnectPromise = null;
          promise.reject("CONNECT_ERROR", "Failed to build MQTT client");
          return;
        }

        // start() returns before the connection exists. The promise is settled later by
        // onConnectionSuccess or onConnectionFailure, or by disconnect() or a later connect() as
        // CONNECT_CANCELLED.
        mqttClient.start();
      }
    } catch (Exception e) {
      Log.e(TAG, "Connect error: ", e);
      // True when the promise is still stored as pending, so rejectPendingConnectLocked settles
      // it; otherwise it is rejected directly, and either way only once.
      boolean rejectedAlready;
      synchronized (clientLock) {
        rejectedAlready = pendingConnectPromise != null;
        rejectPendingConnectLocked("CONNECT_ERROR", e.getMessage(), e);
        closeClientLocked();
      }
      if (!rejectedAlready) {
        promise.reject("CONNECT_ERROR", e.getMessage(), e);
      }
    }
  }

  @ReactMethod
  public void subscribe(String topic, int qos, Promise promise) {
    Mqtt5Client client;
    synchronized (clientLock) {
      // Only the reference is read under the lock; the network wait below runs outside it, so the
      // client callbacks, which take clientLock, are not held up.
      client = mqttClient;
    }
    if (client == null || !client.getIsConnected()) {
      promise.reject("NOT_CONNECTED", "MQTT client not connected");
      return;
    }
    try {
      // A topic already in the set resolves at once with cached set to true and the requested QoS,
      // not the one granted earlier, and sends no SUBSCRIBE.
      if (subscribedTopics.contains(topic)) {
        promise.resolve(subscribeResult(qos, true));
        return;
      }
      SubscribePacket subscribe =
          new SubscribePacket.SubscribePacketBuilder(topic, qosFromInt(qos)).build();
      SubAckPacket subAck =
          client.subscribe(subscribe).get(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);

      // The SUBACK reason codes decide whether the subscription was granted.
      int grantedQos = grantedQosOrDenied(topic, subAck, promise);
      if (grantedQos < 0) {
        return;
      }

      // A topic is recorded only after the SUBACK grants it, so a denied or timed-out subscribe
      // can simply be retried.
      subscribedTopics.add(topic);
      Log.i(TAG, "Subscribed to " + topic + " (granted qos " + grantedQos + ")");
      promise.resolve(subscribeResult(grantedQos, false));
    } catch (Exception e) {
      Log.e(TAG, "Subscribe error: ", e);
      promise.reject("SUBSCRIBE_ERROR", e.getMessage(), e);
    }
  }

  /**
   * Walks the SUBACK reason codes and returns the highest granted QoS. If there
   * are no reason codes, or any code is a refusal (0x80 or above), the promise
   * is rejected with SUBSCRIBE_DENIED and -1 is returned.
   */
  private int grantedQosOrDenied(String topic, SubAckPacket subAck, Promise promise) {
    List<SubAckPacket.SubAckReasonCode> reasons = subAck == null ? null : subAck.getReasonCodes();
    if (reasons == null || reasons.isEmpty()) {
        String err = "SUBACK without reason codes for " + topic;
      Log.e(TAG, err);
      promise.reject("SUBSCRIBE_DENIED", err);
      return -1;
    }
    // Granted reason codes equal the granted QoS, so the highest value wins; for example, a single
    // code with value 1 returns 1, and one of value 0x87 rejects.
    int grantedQos = 0;
    for (SubAckPacket.SubAckReasonCode code : reasons) {
      int value = code.getValue();
      if (value >= 0x80) {
        String reason = subAck.getReasonString();
          String err =
                "Subscribe refused on " + topic + ": " + code
                + " (0x" + Integer.toHexString(value) + ")"
                + (reason == null ? "" : " " + reason);
        Log.e(TAG, err);
        promise.reject("SUBSCRIBE_DENIED", err);
        return -1;
      }
      if (value > grantedQos) {
        grantedQos = value;
      }
    }
    return grantedQos;
  }

  private static WritableMap subscribeResult(int grantedQos, boolean alreadySubscribed) {
    WritableMap result = Arguments.createMap();
    result.putInt("grantedQos", grantedQos);
    // cached is true only when no SUBSCRIBE packet was sent.
    result.putBoolean("cached", alreadySubscribed);
    return result;
  }

  @ReactMethod
  public void unsubscribe(String topic, Promise promise) {
    Mqtt5Client client;
    synchronized (clientLock) {
      client = mqttClient;
    }
    // Unlike subscribe and publish, a client reference is all this needs; connection state is left
    // to the unsubscribe future.
    if (client == null) {
      promise.reject("NOT_CONNECTED", "MQTT client not connected");
      return;
    }
    try {
      // A topic not in the set resolves without sending UNSUBSCRIBE, which includes every topic
      // after a new client emptied the set.
      if (!subscribedTopics.contains(topic)) {
        promise.resolve(null);
        return;
      }
      UnsubscribePacket packet =
          new UnsubscribePacket.UnsubscribePacketBuilder(topic).build();
      client.unsubscribe(packet).get(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      // Removed only after the future completes, so after a failure the topic stays in the set and
      // a retry sends the packet again.
      subscribedTopics.remove(topic);
      promise.resolve(null);
    } catch (Exception e) {
      Log.e(TAG, "Unsubscribe error: ", e);
      promise.reject("UNSUBSCRIBE_ERROR", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void publish(String topic, String message, ReadableMap options, Promise promise) {
    Mqtt5Client client;
    synchronized (clientLock) {
      client = mqttClient;
    }
    if (client == null || !client.getIsConnected()) {
      promise.reject("NOT_CONNECTED", "MQTT client not connected");
      return;
    }
    try {
      // retain defaults to false and qos to 1; a qos outside 0 to 2 falls back to at-least-once
      // through qosFromInt.
      boolean retain = options.hasKey("retain") && options.getBoolean("retain");
      int qos = options.hasKey("qos") ? options.getInt("qos") : 1;

      PublishPacket.PublishPacketBuilder builder =
          new PublishPacket.PublishPacketBuilder(
              topic, qosFromInt(qos), message.getBytes(StandardCharsets.UTF_8));
      builder.withRetain(retain);

      PublishPacket packet = builder.build();

      // The promise resolves only after the publish future completes within the timeout.
      client.publish(packet).get(OPERATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      promise.resolve(null);
    } catch (Exception e) {
      Log.e(TAG, "Publish error: ", e);
      promise.reject("PUBLISH_ERROR", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void disconnect(Promise promise) {
    try {
      synchronized (clientLock) {
        // Set before stop so that the disconnection this causes is not reported to JavaScript as a
        // lost connection.
        disconnectRequested = true;
        rejectPendingConnectLocked("CONNECT_CANCELLED", "Connection cancelled", null);

        // The promise is null when called from invalidate().
        if (promise != null) {
          pendingDisconnectPromises.add(promise);
        }

        // With no client there is nothing to stop, so queued promises resolve at once;
        // closeClientLocked still resets the flags and the topic set.
        if (mqttClient == null) {
          closeClientLocked();
          resolvePendingDisconnectsLocked();
          return;
        }

        // A stop is already running; the queued promise is resolved when it completes.
        if (stopInProgress) {
          return;
        }

        stopInProgress = true;
        isConnected = false;
        // stop() returns before shutdown ends; isConnected is cleared ahead of it and onStopped
        // resolves the queued promises.
        mqttClient.stop(new DisconnectPacket.DisconnectPacketBuilder().build());
      }
    } catch (Exception e) {
      // If stop throws, the client is closed directly and every queued disconnect promise is
      // rejected.
      Log.e(TAG, "Disconnect error: ", e);
      synchronized (clientLock) {
        stopInProgress = false;
        closeClientLocked();
        rejectPendingDisconnectsLocked("DISCONNECT_ERROR", e.getMessage(), e);
      }
    }
  }

  @ReactMethod
  public void addListener(String eventName) {
    // Required for NativeEventEmitter
  }

  @ReactMethod
  public void removeListeners(int count) {
    // Required for NativeEventEmitter
  }

  @ReactMethod
  public void isConnected(Promise promise) {
    synchronized (clientLock) {
      // Requires the module's own flag as well as the client's report, so a client still
      // connecting or already dropped reads as false.
      boolean connected = isConnected && mqttClient != null && mqttClient.getIsConnected();
      promise.resolve(connected);
    }
  }

  /**
   * Any other value, such as 3 or -1, maps to AT_LEAST_ONCE, just as 1 does.
   */
  private QOS qosFromInt(int qos) {
    switch (qos) {
      case 0:
        return QOS.AT_MOST_ONCE;
      case 1:
        return QOS.AT_LEAST_ONCE;
      case 2:
        return QOS.EXACTLY_ONCE;
      default:
        return QOS.AT_LEAST_ONCE;
    }
  }

  private PublishPacket buildWillPacket(ReadableMap willMap) {
    if (willMap == null) return null;

    String topic = willMap.getString("topic");
    String message = willMap.getString("message");
    if (topic == null || message == null) {
      return null;
    }

    // Uses the same retain and qos defaults as publish.
    boolean retain = willMap.hasKey("retain") && willMap.getBoolean("retain");
    int qos = willMap.hasKey("qos") ? willMap.getInt("qos") : 1;

    PublishPacket.PublishPacketBuilder builder =
        new PublishPacket.PublishPacketBuilder(topic, qosFromInt(qos), message.getBytes(StandardCharsets.UTF_8));
    builder.withRetain(retain);

    return builder.build();
  }

  /**
   * The caller must hold clientLock. A close error is logged rather than thrown so that the
   * caller's cleanup continues, and all connection flags and the topic set are reset even when
   * there was no client.
   */
  private void closeClientLocked() {
    if (mqttClient != null) {
      try {
        mqttClient.close();
      } catch (Exception e) {
        Log.w(TAG, "Error while closing MQTT client", e);
      }
      mqttClient = null;
    }
    subscribedTopics.clear();
    isConnected = false;
    stopInProgress = false;
  }

  private void resolvePendingConnectLocked() {
    // Each pending promise is settled and then dropped so that it is never settled twice; the same
    // holds for the helpers below.
    if (pendingConnectPromise != null) {
      pendingConnectPromise.resolve(null);
      pendingConnectPromise = null;
    }
  }

  private void rejectPendingConnectLocked(String code, String message, Throwable error) {
    if (pendingConnectPromise == null) {
      return;
    }
    if (error != null) {
      pendingConnectPromise.reject(code, message, error);
    } else {
      pendingConnectPromise.reject(code, message);
    }
    pendingConnectPromise = null;
  }

  private void resolvePendingDisconnectsLocked() {
    for (Promise promise : pendingDisconnectPromises) {
      promise.resolve(null);
    }
    pendingDisconnectPromises.clear();
  }

  private void rejectPendingDisconnectsLocked(String code, String message, Throwable error) {
    for (Promise promise : pendingDisconnectPromises) {
      if (error != null) {
        promise.reject(code, message, error);
      } else {
        promise.reject(code, message);
      }
    }
    pendingDisconnectPromises.clear();
  }

  /**
   * Reads the private {@code config} field of AwsIotMqtt5ClientBuilder via
   * reflection and installs a WebSocket handshake transform that sets the
   * request path to carry the custom authorizer name and token as query
   * parameters.
   *
   * Depends on the private field named {@code config} existing. The values are
   * already URL-encoded, so they are appended to the path verbatim.
   */
  private static void installCustomAuthHandshake(
          AwsIotMqtt5ClientBuilder builder,
          String encodedAuthorizerName,
          String encodedToken) throws Exception {
    Field configField = AwsIotMqtt5ClientBuilder.class.getDeclaredField("config");
    configField.setAccessible(true);
    Object config = configField.get(builder);
    if (!(config instanceof Mqtt5ClientOptions.Mqtt5ClientOptionsBuilder)) {
      throw new IllegalStateException(
              "Unexpected AwsIotMqtt5ClientBuilder.config type: "
                      + (config == null ? "null" : config.getClass().getName()));
    }

    // For an authorizer named "my auth" the path starts
    // "/mqtt?x-amz-customauthorizer-name=my+auth&token=", followed by the encoded token.
    final String encodedWebsocketPath =
            "/mqtt?x-amz-customauthorizer-name=" + encodedAuthorizerName
                    + "&token=" + encodedToken;

    ((Mqtt5ClientOptions.Mqtt5ClientOptionsBuilder) config).withWebsocketHandshakeTransform(args -> {
      // The transform replaces only the path of the handshake request and hands the same request
      // back to the client.
      HttpRequest request = args.getHttpRequest();
      request.setEncodedPath(encodedWebsocketPath);
      args.complete(request);
    });
  }

  // ---- helpers ---------------------------------------------------------

  private void emitError(String message) {
    // JavaScript receives onError with a single message field.
    WritableMap event = Arguments.createMap();
    event.putString("message", message);
    sendEvent(EVENT_ERROR, event);
  }

  private void sendEvent(String eventName, WritableMap params) {
    // Checked before posting and again on the JS thread, because the React instance can go away in
    // between; an event for a missing instance is logged and dropped.
    if (!reactContext.hasActiveReactInstance()) {
      Log.w(TAG, "Dropping event " + eventName + " — no active React instance");
      return;
    }
    reactContext.runOnJSQueueThread(() -> {
      if (!reactContext.hasActiveReactInstance()) {
        Log.w(TAG, "Dropping event " + eventName + " — React instance gone");
        return;
      }
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(eventName, params);
    });
  }

  @Override
  public void invalidate() {
    super.invalidate();
    // The null promise means disconnect queues nothing and only stops the current client.
    disconnect(null);
  }

  private boolean isStaleLocked(Mqtt5Client callbackClient, String callbackName) {
    // After connect swaps clients, or closeClientLocked sets mqttClient to null, callbacks from
    // the old client compare unequal and are ignored.
    if (callbackClient == mqttClient) {
      return false;
    }
    Log.w(TAG, "Ignoring " + callbackName + " from a replaced MQTT client");
    return true;
  }

  // ---- CRT listener implementations ------------------------------------

  private final class LifecycleEvents implements Mqtt5ClientOptions.LifecycleEvents {
    @Override
    public void onAttemptingConnect(Mqtt5Client client, OnAttemptingConnectReturn returnData) {
      Log.d(TAG, "Attempting MQTT5 connection");
    }

    @Override
    public void onConnectionSuccess(Mqtt5Client client, OnConnectionSuccessReturn returnData) {
      synchronized (clientLock) {
        if (isStaleLocked(client, "onConnectionSuccess")) {
          return;
        }
        // The connect promise resolves under the lock, and onConnected is emitted only after the
        // lock is released.
        isConnected = true;
        disconnectRequested = false;
        resolvePendingConnectLocked();
      }
      sendEvent(EVENT_CONNECTED, null);
    }

    @Override
    public void onConnectionFailure(Mqtt5Client client, OnConnectionFailureReturn returnData) {
        int code = returnData.getErrorCode();
        String name = CRT.awsErrorName(code);
        String awsError = CRT.awsErrorString(code);
        ConnAckPacket connAck = returnData.getConnAckPacket();
        // With no CONNACK the message ends in connack=no-connack; otherwise it shows the CONNACK
        // reason code.
        String connack = (connAck == null || connAck.getReasonCode() == null) ? "no-connack" : String.valueOf(connAck.getReasonCode());

        String errorMessage =
                "MQTT connection failed: " + name + " (" + code + ") " + awsError + " connack=" + connack;
      Log.e(TAG, errorMessage);
      synchronized (clientLock) {
        if (isStaleLocked(client, "onConnectionFailure")) {
          return;
        }
        isConnected = false;
        rejectPendingConnectLocked("CONNECT_ERROR", errorMessage, null);
        // Disconnects that were waiting are rejected, because the connection failed while they
        // were pending.
        rejectPendingDisconnectsLocked(
            "DISCONNECT_ERROR", "MQTT connection failed during shutdown", null);
        // As automatic reconnection is off, a failed attempt stops the client so that onStopped
        // can close it. disconnectRequested is set so the resulting disconnection is not reported
        // as lost, and if stop throws, the client is closed directly.
        if (!stopInProgress && mqttClient != null) {
          stopInProgress = true;
          disconnectRequested = true;
          try {
            mqttClient.stop(new DisconnectPacket.DisconnectPacketBuilder().build());
          } catch (Exception e) {
            Log.w(TAG, "Error stopping client after connection failure", e);
            closeClientLocked();
          }
        }
      }
      // Emitted outside the lock, after any pending connect has been rejected.
      emitError(errorMessage);
    }

    @Override
    public void onDisconnection(Mqtt5Client client, OnDisconnectionReturn returnData) {
      Log.w(TAG, "MQTT5 disconnected: " + returnData);
      boolean requested;
      synchronized (clientLock) {
        if (isStaleLocked(client, "onDisconnection")) {
          return;
        }
        isConnected = false;
        requested = disconnectRequested;
      }
      // An unrequested drop emits both onConnectionLost and onError, in that order.
      if (!requested) {
        sendEvent(EVENT_CONNECTION_LOST, null);
        emitError("MQTT connection lost");
      }
    }

    @Override
    public void onStopped(Mqtt5Client client, OnStoppedReturn returnData) {
      Log.d(TAG, "MQTT5 client stopped");
      synchronized (clientLock) {
        try {
          // The stopped client is closed whichever client it is, but module state is cleared only
          // when it is still the current one.
          client.close();
        } catch (Exception e) {
          Log.w(TAG, "Error closing stopped MQTT client", e);
        }
        if (client == mqttClient) {
          mqttClient = null;
          subscribedTopics.clear();
          isConnected = false;
        }
        // stopInProgress is reset and queued disconnects resolve in both cases, so a stop from a
        // replaced client also settles them.
        stopInProgress = false;
        resolvePendingDisconnectsLocked();
      }
    }
  }

  private final class PublishEvents implements Mqtt5ClientOptions.PublishEvents {
    @Override
    public void onMessageReceived(Mqtt5Client client, PublishReturn publishReturn) {
      // No staleness check is made here, so messages are forwarded from whichever client delivers
      // them.
      PublishPacket packet = publishReturn.getPublishPacket();
      if (packet == null) {
          Log.w(TAG, "onMessageReceived with null packet");
          return;
      }
        byte[] rawPayload = packet.getPayload();
        // The payload is decoded as UTF-8, and a null payload becomes an empty string.
        String payload = rawPayload == null ? "" : new String(rawPayload, StandardCharsets.UTF_8);

        Log.i(TAG, "Message on " + packet.getTopic() + " (" + payload.length() + " bytes)");

      WritableMap event = Arguments.createMap();
      event.putString("topic", packet.getTopic());
      event.putString("message", payload);
      sendEvent(EVENT_MESSAGE, event);
    }
  }
}
