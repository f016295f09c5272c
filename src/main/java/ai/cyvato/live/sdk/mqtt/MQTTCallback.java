/*
 * Callbacks through which the MQTT client reports connection state and received messages.
 */
package ai.cyvato.live.sdk.mqtt;

public interface MQTTCallback {

    void onConnectComplete();

    void onConnectLost(String msg);

    void onConnectFail(String msg);

    void onMessage(String msg);

}
