/*
 * Stand-in for gomobile's go.Seq runtime, which the core's generated proxies (renreNo) call. It
 * keeps the proxies' Go reference counts in memory; no Go runtime stands behind them.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** An object whose twin lives on the Go side under a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> references = new HashMap<>();

    private Seq() {}

    /**
     * The proxy argument is ignored and the count only lands in this map. Unlike gomobile's real
     * Seq, which tracks the reference for the Go runtime, nothing here reaches a Go side.
     */
    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        references.putIfAbsent(refnum, 1);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        references.merge(refnum, 1, Integer::sum);
    }
}
