/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * Callbacks for creating and setting session descriptions.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
