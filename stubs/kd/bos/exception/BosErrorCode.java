// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode sQL = new ErrorCode("sql", "%s");
    public static final ErrorCode entityMetaDataNotExist = new ErrorCode("entityMetaDataNotExist", "%s");
    public static final ErrorCode systemError = new ErrorCode("systemError", "%s");
    public static final ErrorCode fulltextException = new ErrorCode("fulltextException", "%s");
}
