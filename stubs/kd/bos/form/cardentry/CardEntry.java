// Stand-in of the host platform's API (kd.bos.*), not the host: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.AbstractGrid;

public class CardEntry extends AbstractGrid {
}
