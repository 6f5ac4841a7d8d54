// Stand-in of the host platform's API (kd.bos.*), not the host: a plugin that answers confirmations.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    void confirmCallBack(MessageBoxClosedEvent event);
}
