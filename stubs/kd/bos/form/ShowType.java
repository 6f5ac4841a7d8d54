// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, InContainer, NewWindow, Floating, InCurrentForm, NewTabPage, IFrame, NewBrowserPage
}
