// Stand-in of the host platform's API (kd.bos.*), not the host: the kinds of page loading mask.
package kd.bos.entity;

public enum LoadingType {
    Default("default");

    private final String type;

    LoadingType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
