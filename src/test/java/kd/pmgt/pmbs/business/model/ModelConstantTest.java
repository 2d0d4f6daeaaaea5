/*
 * Checks that each listed constants class exposes a dt field that is the metadata cache's type for
 * its formBillId. It also checks that every static field ending in _dt is the row type of the
 * entry named by the same field without that suffix. Reflection finds these fields, so every such
 * entry constant in a listed class is checked and counted.
 */
package kd.pmgt.pmbs.business.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.pmgt.pmbs.business.model.pmas.AddTmemberConstant;
import kd.pmgt.pmbs.business.model.pmas.AddtmemberbatchConstant;
import kd.pmgt.pmbs.business.model.pmas.BudgetConstant;
import kd.pmgt.pmbs.business.model.pmas.NowTeamConstant;
import kd.pmgt.pmbs.business.model.pmas.NowTeamOutConstant;
import kd.pmgt.pmbs.business.model.pmas.ProAppF7Constant;
import kd.pmgt.pmbs.business.model.pmas.ProStatusConstant;

/** The entity constants' dt and entry row types resolve from the entity metadata. */
class ModelConstantTest {

    @Test
    void typesResolveFromMetadata() throws Exception {
        // the member bill's metadata declares its member entry before the constants are first used
        MainEntityType memberBill = EntityMetadataCache.register(new MainEntityType(AddTmemberConstant.formBillId));
        EntryType memberRows = new EntryType(AddTmemberConstant.EntryEntityId_tmemberentry);
        memberRows.addProperty(new DynamicProperty(AddTmemberConstant.Tmemberentry_Role, String.class));
        memberBill.addProperty(new EntryProp(AddTmemberConstant.EntryEntityId_tmemberentry, memberRows));
        // assertSame requires the constants to hold the very objects registered above.
        assertSame(memberBill, AddTmemberConstant.dt);
        assertSame(memberRows, AddTmemberConstant.EntryEntityId_tmemberentry_dt);

        Class<?>[] classes = {DepotFieldConstant.class, FieldKindConstant.class, AddTmemberConstant.class,
            AddtmemberbatchConstant.class, BudgetConstant.class, NowTeamConstant.class, NowTeamOutConstant.class,
            ProAppF7Constant.class, ProStatusConstant.class};
        int entries = 0;
        for (Class<?> constants : classes) {
            // getField finds public fields only, and get(null) reads them as static fields. A
            // class without formBillId or dt throws NoSuchFieldException and fails the test.
            String formBillId = (String) constants.getField("formBillId").get(null);
            DynamicObjectType dt = (DynamicObjectType) constants.getField("dt").get(null);
            // The third argument puts the form id into the failure message.
            assertSame(EntityMetadataCache.getDataEntityType(formBillId), dt, formBillId);
            for (Field field : constants.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getName().endsWith("_dt")) {
                    // Removing the three characters of _dt gives the name of the entry id field,
                    // for example EntryEntityId_tmemberentry_dt becomes
                    // EntryEntityId_tmemberentry, whose value is the entry key.
                    String entry = (String) constants.getField(field.getName().substring(0, field.getName().length() - 3)).get(null);
                    DynamicObjectType rowType = (DynamicObjectType) field.get(null);
                    // a record of dt holds the entry's rows as records of that row type
                    assertSame(rowType, new DynamicObject(dt).getDynamicObjectCollection(entry).addNew().getDynamicObjectType(), field.getName());
                    assertEquals(entry, rowType.getName());
                    entries++;
                }
            }
        }
        // Five _dt fields across all nine classes, so adding or removing an entry constant changes
        // this count.
        assertEquals(5, entries);
    }
}
