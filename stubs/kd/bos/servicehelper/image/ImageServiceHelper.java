// Stand-in of the host platform's API (kd.bos.*), not the host: the image service; a bill's image comes from the scenario's reply "ImageService.getImageInfoInside"
// ({"imageNo", "imageState"}), null when the scenario gives none (no image).
package kd.bos.servicehelper.image;

import java.util.Map;

import kd.bos.image.pojo.ImageInfo;

public class ImageServiceHelper {
    public static ImageInfo getImageInfoInside(ImageInfo imageInfo) {
        Map<String, Object> reply = stub.Host.reply("ImageService.getImageInfoInside", new Object[] {imageInfo.getBillId()});
        if (reply == null) {
            return null;
        }
        ImageInfo info = new ImageInfo();
        info.setBillId(imageInfo.getBillId());
        info.setImageNo(reply.get("imageNo") == null ? null : reply.get("imageNo").toString());
        info.setImageState(reply.get("imageState") == null ? null : reply.get("imageState").toString());
        return info;
    }
}
