package ranges;

/** Base of {@link RangeUtils}; it declares no members of its own. */
abstract class RangeBase {
}
