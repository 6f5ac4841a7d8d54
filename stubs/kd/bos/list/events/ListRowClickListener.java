// Stand-in of the host platform's API (kd.bos.*), not the host: a listener of a list's row clicks.
package kd.bos.list.events;

public interface ListRowClickListener {
}
