/* Stand-in for the host platform: an amount property. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {
    public AmountProp(String name) {
        super(name, BigDecimal.class);
    }
}
