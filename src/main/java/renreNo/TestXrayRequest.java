/*
 * Mirrors the run request proxy for a separate Go type: an integer reference number ties this
 * object to its Go counterpart, and its XrayJson string is read and written through native
 * methods. Equality, hashing and the string form all call the native getter each time, so they
 * reflect the current Go value.
 */
package renreNo;

import go.Seq;

import java.util.Arrays;

/**
 * A proxy for the Go class "TestXrayRequest".
 */
public final class TestXrayRequest implements Seq.Proxy {
    private final int refnum;

    static { RenreNo.touch(); }

    private static native int __New();

    public TestXrayRequest() {
        // The native call allocates the Go object, and Seq then tracks it under the returned
        // number.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    TestXrayRequest(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public final native String getXrayJson();
    public final native void setXrayJson(String v);

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof TestXrayRequest)) {
            return false;
        }
        TestXrayRequest that = (TestXrayRequest)o;
                String thisXrayJson = this.getXrayJson();
                String thatXrayJson = that.getXrayJson();
                // A null XrayJson on this side equals only another null, and otherwise the strings
                // are compared by content.
                if (thisXrayJson == null) {
                    if (thatXrayJson != null)
                        return false;
                } else if (!thisXrayJson.equals(thatXrayJson))
                    return false;
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {getXrayJson()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TestXrayRequest").append("{");
        // A trailing comma is kept before the closing brace, so the output reads as
        // TestXrayRequest{XrayJson:value,}.
        b.append("XrayJson:").append(getXrayJson()).append(",");
        return b.append("}").toString();
    }
}
