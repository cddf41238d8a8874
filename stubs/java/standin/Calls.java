// Test side of the stand-ins: the record of calls that outside SDKs received.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Calls {
    private static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> names = Collections.synchronizedList(new ArrayList<>());

    private Calls() {
    }

    /** Records a call; {@code what} is "Class.method". */
    public static void record(String what, Object... args) {
        synchronized (calls) {
            names.add(what);
            calls.add(args == null ? new Object[0] : args.clone());
        }
    }

    /** The arguments of every recorded call of {@code what}, in order. */
    public static List<Object[]> of(String what) {
        List<Object[]> result = new ArrayList<>();
        synchronized (calls) {
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(what)) {
                    result.add(calls.get(i));
                }
            }
        }
        return result;
    }

    public static void reset() {
        synchronized (calls) {
            names.clear();
            calls.clear();
        }
    }
}
