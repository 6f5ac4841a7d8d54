// Stand-in of the host platform's API (kd.bos.*), not the host: the inline size of a page opened in a dialog.
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
