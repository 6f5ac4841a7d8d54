// Stand-in of the host platform's API (kd.bos.*), not the host: an entity in a form's design.
package kd.bos.metadata.entity;

public class Entity {
}
