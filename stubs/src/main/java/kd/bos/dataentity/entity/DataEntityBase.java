/* Stand-in for the host platform: base of records; a record's primary key is its "id". */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
