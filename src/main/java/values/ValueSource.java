/*
 * Adds an untyped get to ValueHolder and Kotlin's Function marker.
 */
package values;

import kotlin.Function;

public interface ValueSource extends ValueHolder, Function {

  Object get();

}
