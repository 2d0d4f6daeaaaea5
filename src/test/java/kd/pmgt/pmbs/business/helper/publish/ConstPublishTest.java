/*
 * Registers a small entity type in the metadata cache once for the whole class, then checks the
 * Java source that AutoPublishConstHelper writes for it. The checks cover the package and imports,
 * one constant per field with a doc comment giving its display name and type, the constants for
 * the entry and sub-entry ids, and the fields that get no constant. The entity must be in the
 * cache before any helper reads its metadata, which the @BeforeAll method ensures. A second part
 * builds helpers in the separate style and checks the head text and the field text on their own.
 */
package kd.pmgt.pmbs.business.helper.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/** The source of a constants class written from an entity's metadata. */
class ConstPublishTest {

    /**
     * Runs once before any test. The entity is registered under the same id the helper is later
     * given, so the helper finds it through EntityMetadataCache.
     */
    @BeforeAll
    static void declareEntity() {
        MainEntityType type = EntityMetadataCache.register(new MainEntityType("pmas_publishdemo"));
        type.addProperty(new DynamicProperty("id", Long.class));
        // A display name set here becomes the text of the generated doc comment. name has no
        // display name, so its comment falls back to the key "name", as the later check expects.
        type.addProperty(new DynamicProperty("billno", String.class)).setDisplayName(new LocaleString("Bill number"));
        type.addProperty(new DynamicProperty("name", LocaleString.class));
        // A base data property: its constant's comment gives DynamicObject as the type and adds
        // the base entity id bos_org.
        type.addProperty(new BasedataProp("org", "bos_org")).setDisplayName(new LocaleString("Org"));
        // Neither org_id nor multilanguagetext may produce a constant.
        type.addProperty(new DynamicProperty("org_id", Long.class));
        type.addProperty(new DynamicProperty("multilanguagetext", String.class));
        EntryType rows = new EntryType("treeentryentity");
        rows.addProperty(new DynamicProperty("qty", BigDecimal.class));
        EntryType subRows = new EntryType("subentry");
        subRows.addProperty(new DynamicProperty("note", String.class));
        // The sub-entry sits inside the entry's row type, which gives two levels of entries. A row
        // field's constant name joins the entry key and the field key, for example
        // Treeentryentity_Qty and Subentry_Note.
        rows.addProperty(new EntryProp("subentry", subRows));
        type.addProperty(new EntryProp("treeentryentity", rows));
    }

    @Test
    void constantsClassFromMetadata() {
        // Arguments in order are the package, a short name that becomes the capitalised class name
        // PublishdemoConstant, the entity id and pmas.
        AutoPublishConstHelper helper = new AutoPublishConstHelper("kd.demo.model", "publishdemo", "pmas_publishdemo", "pmas");
        // Must run before getOutputEntityConstantJavaFile, which returns the text assembled here.
        helper.initEntityConstantJavaFile();
        String source = helper.getOutputEntityConstantJavaFile().toString();
        // Lines are separated by \n alone, and the DynamicObject import follows the package line
        // after one blank line.
        assertTrue(source.startsWith("package kd.demo.model;\n\nimport kd.bos.dataentity.entity.DynamicObject;\n"));
        assertTrue(source.contains("import kd.pmgt.pmbs.business.model.BaseConstant;\n"));
        assertTrue(source.contains("public class PublishdemoConstant extends BaseConstant{\n"));
        assertTrue(source.contains("public static final String formBillId = \"pmas_publishdemo\";"));
        assertTrue(source.contains("/** Bill number,Type:java.lang.String */\n\tpublic static final String Billno = \"billno\";"));
        assertTrue(source.contains("/** name,Type:" + LocaleString.class.getName() + " */\n\tpublic static final String Name = \"name\";"));
        assertTrue(source.contains("/** Org,Type:kd.bos.dataentity.entity.DynamicObject,BaseEntityId:bos_org */\n\tpublic static final String Org = \"org\";"));
        // The entry id constant has a space only after the equals sign, and the sub-entry one has
        // no spaces around it. These checks match that spacing exactly.
        assertTrue(source.contains("public static final String EntryEntityId_treeentryentity= \"treeentryentity\";"));
        assertTrue(source.contains("public static final String Treeentryentity_Qty = \"qty\";"));
        assertTrue(source.contains("public static final String SubEntryEntityId_subentry=\"subentry\";"));
        assertTrue(source.contains("public static final String Subentry_Note = \"note\";"));
        // id, *_id and the multi-language text get no constant
        assertFalse(source.contains("\"id\"") || source.contains("org_id") || source.contains("multilanguagetext"));
        // The source ends with the closing brace and no trailing newline.
        assertTrue(source.endsWith("\n}"));
        // Splitting gives one more piece than there are matches, so subtracting one counts exactly
        // one class declaration.
        assertEquals(1, source.split("public class").length - 1);

        // separate style: no framework imports, the id without its prefix; no prefix keeps the id whole
        AutoPublishConstHelper separate = new AutoPublishConstHelper("kd.demo", "demo", "pmas_publishdemo", true, "bd");
        // Head and field text can be read without calling initEntityConstantJavaFile first. Here
        // "pmas_publishdemo" gives EntityId "publishdemo", while a null last argument keeps
        // "plain" unchanged.
        String head = separate.outPutEntityConstantJavaFileHead();
        assertFalse(head.contains("import"));
        assertTrue(separate.outPutEntityConstantJavaFileField().contains("public static final String EntityId = \"publishdemo\";"));
        assertTrue(new AutoPublishConstHelper("kd.demo", "demo", "plain", true, null).outPutEntityConstantJavaFileField()
            .contains("EntityId = \"plain\";"));
    }
}
