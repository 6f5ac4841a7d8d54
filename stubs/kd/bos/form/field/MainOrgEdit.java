// Stand-in of the host platform's API (kd.bos.*), not the host: the main organisation field's editor.
package kd.bos.form.field;

public class MainOrgEdit extends BasedataEdit {
}
