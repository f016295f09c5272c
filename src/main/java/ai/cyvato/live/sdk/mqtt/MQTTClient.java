/*
 * Wraps an Android MQTT client that joins one session, subscribing to one topic and publishing to
 * another. The constructor builds the client, its event callback and the connect options once.
 * connect stores the session and both topics, then connects asynchronously and subscribes on
 * success. Connection events and incoming payloads go to the MQTTCallback, which release clears so
 * that no events reach it afterwards. subscribe and sendMessage use the topics stored by connect,
 * so connect must be called first.
 */
package ai.cyvato.live.sdk.mqtt;

import ai.cyvato.live.sdk.LiveOptions;
import ai.cyvato.live.sdk.Logger;

import android.content.Context;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTTClient {
    /**
     * Built once in the constructor and reused by every connect call.
     */
    private MqttConnectOptions options;
    private Context mContext;
    private LiveOptions.IMOptions imOptions;
    private MqttAndroidClient mClient;
    /**
     * Receives all connection and message events; release sets it to null, and every use checks
     * for null.
     */
    private MQTTCallback mCallback;
    private String mSessionId;
    /**
     * Publish and subscribe topics, both set by connect and null before it.
     */
    private String mTopicPub;
    private String mTopicSub;

    public MQTTClient(Context context, LiveOptions.IMOptions imOptions, MQTTCallback callback) {
        this.mContext = context;
        this.imOptions = imOptions;
        this.mCallback = callback;
        this.mClient = new MqttAndroidClient(mContext, imOptions.getUrl(), imOptions.getClientId());
        // connectComplete runs after each completed connection, including automatic reconnects;
        // with a clean session the broker keeps no subscriptions, so the subscribe topic is
        // subscribed again each time.
        mClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Logger.e("MQTT connectComplete reconnect: " + reconnect);
                subscribe();
            }

            @Override
            public void connectionLost(Throwable cause) {
                Logger.e("MQTT 连接丢失: " + cause);
                if (mCallback != null) {
                    // A null cause is reported as an empty string.
                    mCallback.onConnectLost(cause != null ? cause.getMessage() : "");
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // The payload bytes are decoded with the platform default charset, the same
                // charset sendMessage uses to encode outgoing text.
                String msg = new String(message.getPayload());
                if (mCallback != null) {
                    mCallback.onMessage(msg);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        options = new MqttConnectOptions();
        options.setAutomaticReconnect(imOptions.isAutomaticReconnect());
        // The broker keeps no session state between connections, so nothing queued while offline
        // is delivered after a reconnect.
        options.setCleanSession(true);
        options.setConnectionTimeout(imOptions.getConnectionTimeout());
        options.setUserName(imOptions.getLoginUsername());
        // getLoginPassword must not be null, since it is converted to a char array here.
        options.setPassword(imOptions.getLoginPassword().toCharArray());
        options.setKeepAliveInterval(imOptions.getKeepAliveInterval());
        options.setMaxInflight(imOptions.getMaxInflight());
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
    }

    /**
     * 订阅topic
     */
    public void subscribe() {
        try {
            // QoS 0: messages are delivered at most once, without acknowledgement.
            mClient.subscribe(mTopicSub, 0);
        } catch (Exception e) {
            Logger.e("订阅topic异常: " + e);
        }
    }

    /**
     * 连接
     */
    public void connect(String sessionId, String pubTopic, String subTopic) {
        Logger.i("connect sessionId: " + sessionId);
        this.mSessionId = sessionId;
        this.mTopicPub = pubTopic;
        this.mTopicSub = subTopic;
        try {
            // The call returns at once; the outcome arrives in one of the two listener methods
            // below.
            mClient.connect(options, mContext, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        // The subscribe request is issued only after the connection succeeds;
                        // onConnectComplete is reported only if that request does not throw, and
                        // otherwise the listener gets onConnectFail.
                        mClient.subscribe(mTopicSub, 0);
                        if (mCallback != null) {
                            mCallback.onConnectComplete();
                        }

                    } catch (MqttException e) {
                        Logger.e("订阅topic异常: " + e);
                        if (mCallback != null) {
                            mCallback.onConnectFail(e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Logger.w("MQTT连接失败: " + exception);
                    if (mCallback != null) {
                        mCallback.onConnectFail(exception.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Logger.e("MQTT连接异常: " + e);
            if (mCallback != null) {
                mCallback.onConnectFail(e.getMessage());
            }
        }
    }

    /**
     * 是否连接
     */
    public boolean isConnected() {
        try {
            // Any exception from the underlying client is treated as not connected.
            return mClient.isConnected();
        } catch (Exception e) {
            Logger.e("MQTT isConnected 异常: " + e);
            return false;
        }
    }

    /**
     * 发送消息
     */
    public void sendMessage(String message) {
        try {
            // While disconnected, the message is dropped with no error and no callback.
            if (mClient.isConnected()) {
                // Encoded with the platform default charset and published with MqttMessage's
                // default QoS.
                MqttMessage mqttMessage = new MqttMessage(message.getBytes());
                mClient.publish(mTopicPub, mqttMessage);
            }
        } catch (MqttException e) {
            Logger.e("发送消息异常: " + e);
        }
    }

    /**
     * 释放
     */
    public void release() {
        Logger.i("MQTT 释放资源");
        if (mClient != null) {
            try {
                // Unsubscribe must come before close because the client cannot be used after
                // close. close() only closes a disconnected client; disconnect() then ends the
                // connection and drops it from the service. The client is not reusable after
                // release.
                mClient.unsubscribe(mTopicSub);
                mClient.close();
                mClient.disconnect();
                mClient.unregisterResources();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even if the calls above throw, so no further events reach the listener.
        mCallback = null;
    }
}
