// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
}
