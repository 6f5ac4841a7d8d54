// Stand-in of the host platform's API (kd.bos.*), not the host: a card entry in a form's design.
package kd.bos.metadata.form.cardentry;

public class CardEntryFieldAp extends kd.bos.metadata.form.ControlAp<Object> {
}
