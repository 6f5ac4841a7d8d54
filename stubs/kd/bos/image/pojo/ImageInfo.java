// Stand-in of the host platform's API (kd.bos.*), not the host: a bill's image: its number and scan state.
package kd.bos.image.pojo;

public class ImageInfo {
    private String billId;
    private String imageNo;
    private String imageState;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getImageState() {
        return imageState;
    }

    public void setImageState(String imageState) {
        this.imageState = imageState;
    }
}
