// Stand-in of the host platform's API (kd.bos.*), not the host: a multi-select combo field's editor.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
