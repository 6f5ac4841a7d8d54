// Stand-in of the host platform's API (kd.bos.*), not the host: an attachment shown with an approval record.
package kd.bos.workflow.component.approvalrecord;

public class ApprovalAttachmentInfo {
    private String id;
    private String fileName;
    private int fileSize;
    private String downloadUrl;
    private String previewUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
