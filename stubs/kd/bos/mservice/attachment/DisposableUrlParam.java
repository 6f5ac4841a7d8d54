// Stand-in of the host platform's API (kd.bos.*), not the host: what a one-time download URL is made for.
package kd.bos.mservice.attachment;

public class DisposableUrlParam {
    private final String path;
    private final String entityNum;
    private final Long pkId;
    private final String permItemId;

    public DisposableUrlParam(String path, String entityNum, Long pkId, String permItemId) {
        this.path = path;
        this.entityNum = entityNum;
        this.pkId = pkId;
        this.permItemId = permItemId;
    }

    public String getPath() {
        return path;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Long getPkId() {
        return pkId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
