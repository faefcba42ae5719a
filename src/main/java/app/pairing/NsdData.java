/*
 * Immutable snapshot of an NSD state together with the paired and Wi-Fi-hotspot flags, compared by
 * value.
 */
package app.pairing;

public class NsdData {
    public final NsdState state;
    public final boolean paired;
    public final boolean wifiIsHotspot;

    /**
     * Both flags default to false, which is how NsdLiveData reports the idle state.
     */
    public NsdData(NsdState state) {
        this(state, false, false);
    }

    @Override
    public boolean equals(Object other) {
        // Two snapshots are equal only when their class, both flags and the state all match; state
        // is compared with ==, which works for enum constants.
        if (this != other) {
            if (other != null && this.getClass() == other.getClass()) {
                NsdData data = (NsdData) other;
                if (this.paired != data.paired) {
                    return false;
                } else if (this.wifiIsHotspot != data.wifiIsHotspot) {
                    return false;
                } else {
                    return this.state == data.state;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // A null state makes this throw. The result is 961 times the state hash, plus 31 when
        // paired, plus 1 when on a hotspot.
        int result = this.state.hashCode();
        result = result * 31 + (this.paired ? 1 : 0);
        return result * 31 + (this.wifiIsHotspot ? 1 : 0);
    }

    @Override
    public String toString() {
        return "NsdData{state=" + this.state + ", paired=" + this.paired + ", wifiIsHotspot=" + this.wifiIsHotspot + '}';
    }

    public NsdData(NsdState state, boolean paired, boolean wifiIsHotspot) {
        this.state = state;
        this.paired = paired;
        this.wifiIsHotspot = wifiIsHotspot;
    }
}
