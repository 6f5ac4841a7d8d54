// Stand-in of the host platform's API (kd.bos.*), not the host: a request to the client to sign bills.
package kd.bos.servicehelper.ca;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.operate.SignOperateCallback;

public class SignCommandParam {
    private final String entityNumber;
    private final DynamicObjectCollection docs;
    private final SignOperateCallback callback;
    private final boolean clearPin;
    private final boolean strict;

    public SignCommandParam(String entityNumber, DynamicObjectCollection docs, SignOperateCallback callback, boolean clearPin,
            boolean strict) {
        this.entityNumber = entityNumber;
        this.docs = docs;
        this.callback = callback;
        this.clearPin = clearPin;
        this.strict = strict;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObjectCollection getDocs() {
        return docs;
    }

    public SignOperateCallback getCallback() {
        return callback;
    }

    public boolean isClearPin() {
        return clearPin;
    }
}
