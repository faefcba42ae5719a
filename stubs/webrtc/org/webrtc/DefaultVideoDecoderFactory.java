/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * The video decoders on offer, by codec name: what createAnswer accepts from the camera's offer.
 */
package org.webrtc;

import java.util.List;

public class DefaultVideoDecoderFactory {
    final List<String> supportedCodecs = List.of("VP8", "VP9", "H264");

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
