package values;

/** Marker for types that hold a value; {@link ValueSource} declares how it is read. */
public interface ValueHolder {
}
