// Stand-in of the host platform's API (kd.bos.*), not the host: which part of a form's metadata is read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
