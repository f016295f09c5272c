/*
 * Builds the JSON request strings that LiveCore sends to the session server over MQTT. Each
 * builder starts from the same envelope: token, liveId, sender (from the client id), a fixed
 * numeric id per method, and the method name. Most builders then add a params object carrying the
 * sessionId fixed at construction. A JSONException while building is printed and swallowed, so the
 * caller still gets the text of whatever was put before the failure. The four identity fields are
 * public and not final, so changing one affects every message built afterwards.
 */
package ai.cyvato.live.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class IMMessageFormat {

    public String sessionId;
    public String token;
    public String liveId;
    public String clientId;

    public IMMessageFormat(String sessionId, String token, String liveId, String clientId) {
        this.sessionId = sessionId;
        this.token = token;
        this.liveId = liveId;
        this.clientId = clientId;
    }

    /**
     * Describes the whole server-side pipeline in one request. It carries the room size, the mix
     * mode and a resList of four resources in this order: rtc output, digital human, voice distort
     * and rtmp, each typed "center". getVideoSize() must return at least two elements, width
     * first; for example {720, 1280} gives width 720 and height 1280.
     */
    public String buildCreateNewSession(LiveOptions.SessionOptions sessionOptions) {
        JSONObject bucket = new JSONObject();
        try {
            bucket.put("token", token);
            // Mqtt 接收方
            bucket.put("liveId", liveId);
            // Mqtt 发送方，用clientid表示
            bucket.put("sender", clientId);
            // Each method uses its own fixed id: 1 here, 2 for the answer, 3 for a candidate, 4
            // for ping, 5 for stop and 6 for the rtmp push.
            bucket.put("id", 1);
            bucket.put("method", "CreateNewSession");
            // livePlatform is sent only in this request.
            bucket.put("livePlatform", 1);
            JSONObject params = new JSONObject();
            params.put("sessionId", sessionId);
            params.put("rule", "DTHumanLivestreamWithAiVoiceDistort");
            /** 服务端创建房间的大小 */
            JSONObject videoSize = new JSONObject();
            videoSize.put("width", sessionOptions.getVideoSize()[0]);
            videoSize.put("height", sessionOptions.getVideoSize()[1]);
            params.put("videoSize", videoSize);
            /** 混流模式 */
            params.put("mixMode", sessionOptions.getMixMode());
            JSONArray resList = new JSONArray();
            /** rtc输出选项*/
            JSONObject rtcRes = new JSONObject();
            JSONObject rtcResOptions = new JSONObject();
            rtcResOptions.put("type", "rtc");
            // Trickle ICE is on, so candidates travel one at a time in separate messages:
            // buildIceCandidate sends them out, and LiveCore handles SessionCandidate coming in.
            rtcResOptions.put("enableTrickleIce", true);
            rtcResOptions.put("enhanceOpus", false);
            // The bitrate from SessionOptions is passed through without any range check.
            rtcResOptions.put("vpxMaxBitrate", sessionOptions.getVpxMaxBitrate());
            rtcRes.put("resOptions", rtcResOptions);
            rtcRes.put("type", "center");
            resList.put(rtcRes);
            /** 数字人输出选项*/
            JSONObject dthumanRes = new JSONObject();
            JSONObject dthumanResOptions = new JSONObject();
            dthumanResOptions.put("type", "dthuman");
            dthumanResOptions.put("name", "dthuman");
            JSONObject audioDriven = new JSONObject();
            audioDriven.put("mode", "livestream");
            audioDriven.put("quarter", 0);
            JSONArray templates = new JSONArray();
            JSONObject template = new JSONObject();
            template.put("matting", sessionOptions.getMatting());
            JSONArray sequence = new JSONArray();
            // Sequences are copied in iteration order; an empty collection gives an empty sequence
            // array.
            for (String seq : sessionOptions.getSequences()) {
                sequence.put(seq);
            }
            template.put("sequence", sequence);
            template.put("udCode", sessionOptions.getUdCode());
            templates.put(template);
            audioDriven.put("templates", templates);
            // The script list always starts empty.
            audioDriven.put("scripts", new JSONArray());
            dthumanResOptions.put("audioDriven", audioDriven);
            dthumanRes.put("resOptions", dthumanResOptions);

            JSONObject drawOptions = new JSONObject();
            // The rect holds two corner points; it is sent as its left, top, width and height.
            drawOptions.put("x", sessionOptions.getDrawOptions().left);
            // For example, corners (100, 200) and (500, 900) go out as x 100, y 200, width 400 and
            // height 700.
            drawOptions.put("y", sessionOptions.getDrawOptions().top);
            drawOptions.put("width", sessionOptions.getDrawOptions().width());
            drawOptions.put("height", sessionOptions.getDrawOptions().height());
            dthumanRes.put("drawOptions", drawOptions);
            dthumanRes.put("type", "center");
            resList.put(dthumanRes);

            JSONObject aivoicedistortRes = new JSONObject();
            JSONObject aivoicedistortResOptions = new JSONObject();
            aivoicedistortResOptions.put("type", "aivoicedistort");
            aivoicedistortResOptions.put("name", "aivoicedistort");
            // Voice distortion starts switched off.
            aivoicedistortResOptions.put("distortState", false);
            aivoicedistortRes.put("resOptions", aivoicedistortResOptions);
            aivoicedistortRes.put("type", "center");
            resList.put(aivoicedistortRes);

            JSONObject rtmpRes = new JSONObject();
            JSONObject rtmpResOptions = new JSONObject();
            rtmpResOptions.put("type", "rtmp");
            rtmpResOptions.put("name", "rtmp");
            // Pushing is left off here; buildPushRTMP later sends startpushtoproxy to this same
            // resource, named "rtmp".
            rtmpResOptions.put("autopushtoproxy", false);
            // Inside resOptions the key is lowercase "liveid", unlike the top-level "liveId".
            rtmpResOptions.put("liveid", liveId);
            rtmpRes.put("resOptions", rtmpResOptions);
            rtmpRes.put("type", "center");
            resList.put(rtmpRes);

            params.put("resList", resList);
            bucket.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned even after a JSONException, so a partly filled message can still be sent.
        return bucket.toString();
    }

    /**
     * Wraps the local answer SDP that LiveCore's sdpObserver receives from RtcEngine; the type
     * inside the sdp object is always "answer".
     */
    public String buildAnswerSession(String sdp) {
        JSONObject bucket = new JSONObject();
        try {
            bucket.put("token", token);
            // Mqtt 接收方
            bucket.put("liveId", liveId);
            bucket.put("id", 2);
            // Mqtt 发送方，用clientid表示
            bucket.put("sender", clientId);
            bucket.put("method", "AnswerSession");
            JSONObject params = new JSONObject();
            JSONObject jsonSdp = new JSONObject();
            jsonSdp.put("type", "answer");
            jsonSdp.put("sdp", sdp);
            params.put("sdp", jsonSdp);
            params.put("sessionId", sessionId);
            bucket.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bucket.toString();
    }

    /**
     * Forwards one locally gathered candidate. Besides the sdp, mid and m-line index that LiveCore
     * reads back from SessionCandidate, it also sends the server URL and the adapter type's enum
     * name.
     */
    public String buildIceCandidate(IceCandidate iceCandidate) {
        JSONObject bucket = new JSONObject();
        try {
            bucket.put("token", token);
            bucket.put("liveId", liveId);
            bucket.put("sender", clientId);
            bucket.put("id", 3);
            bucket.put("method", "AddSessionCandidate");
            JSONObject params = new JSONObject();
            JSONObject candidate = new JSONObject();
            candidate.put("candidate", iceCandidate.sdp);
            candidate.put("sdpMid", iceCandidate.sdpMid);
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            candidate.put("serverUrl", iceCandidate.serverUrl);
            candidate.put("adapterType", iceCandidate.adapterType.name());
            params.put("candidate", candidate);
            params.put("sessionId", sessionId);
            bucket.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bucket.toString();
    }

    /**
     * Has no params object; the session id travels at the top level as "uuid". LiveCore sends this
     * every 5000 ms.
     */
    public String buildPing() {
        JSONObject bucket = new JSONObject();
        try {
            bucket.put("token", token);
            bucket.put("liveId", liveId);
            bucket.put("sender", clientId);
            bucket.put("id", 4);
            bucket.put("method", "ping");
            bucket.put("uuid", sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bucket.toString();
    }

    /**
     * The sessionId appears both at the top level and inside params, and the cause is always an
     * empty string.
     */
    public String buildStop() {
        JSONObject bucket = new JSONObject();
        try {
            bucket.put("token", token);
            bucket.put("liveId", liveId);
            bucket.put("sender", clientId);
            bucket.put("id", 5);
            bucket.put("method", "DestroySession");
            bucket.put("sessionId", sessionId);

            JSONObject params = new JSONObject();
            params.put("sessionId", sessionId);
            params.put("cause", "");
            bucket.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bucket.toString();
    }

    /**
     * Sends a single command to the resource named "rtmp". That name must match the rtmp resource
     * in buildCreateNewSession, or the server has no target. The args object is always empty.
     */
    public String buildPushRTMP() {
        JSONObject bucket = new JSONObject();
        try {
            bucket.put("token", token);
            bucket.put("liveId", liveId);
            bucket.put("sender", clientId);
            bucket.put("id", 6);
            bucket.put("method", "ExecSessionResList");
            bucket.put("sessionId", sessionId);

            JSONObject params = new JSONObject();
            params.put("sessionId", sessionId);
            JSONArray executeList = new JSONArray();
            JSONObject executeDetail = new JSONObject();
            executeDetail.put("name", "rtmp");
            JSONObject options = new JSONObject();
            options.put("method", "startpushtoproxy");
            options.put("args", new JSONObject());
            executeDetail.put("options", options);
            executeList.put(executeDetail);
            params.put("executeList", executeList);
            bucket.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bucket.toString();
    }
}
