/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * Key/value constraints; createAnswer reads OfferToReceiveVideo from them.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    /**
     * The value of the key, mandatory before optional; null when absent.
     */
    String find(String key) {
        for (List<KeyValuePair> list : List.of(mandatory, optional)) {
            for (KeyValuePair pair : list) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }
}
