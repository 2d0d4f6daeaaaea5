/*
 * Builds the source text of a Java constants class from an entity's runtime metadata, with one
 * public static final String per field so other code can refer to field keys by name. The three
 * output steps share outputEntityConstantJavaFile and must run in this order: the head (package,
 * imports and class line), then the fields (top-level fields, then each entry's and sub-entry's
 * fields), then the closing brace. initEntityConstantJavaFile runs them once in that order. Each
 * step appends again whenever it is called, so calling a step twice duplicates its text.
 * isSeparate switches between two output styles, and the result is read back through
 * getOutputEntityConstantJavaFile.
 */
package kd.pmgt.pmbs.business.helper.publish;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class AutoPublishConstHelper {


    private String classsrc;
    private String infoname;
    private String entityid;
    /**
     * When true, the imports are left out and the identifier constant is EntityId, holding the
     * entity id without its prefix; when false, formBillId holds the full id.
     */
    private boolean isSeparate;
    private String appId;


    /**
     * Collects the generated source across the output methods; it is created empty per instance
     * and never reset, so one helper produces one file.
     */
    private StringBuilder outputEntityConstantJavaFile;

    /**
     * Leaves isSeparate false, which gives the formBillId style with the three framework imports.
     */
    public AutoPublishConstHelper(String classsrc, String infoname, String entityid,String appId) {
        this.classsrc = classsrc;
        this.infoname = infoname;
        this.entityid = entityid;
        this.appId = appId;
        this.outputEntityConstantJavaFile = new StringBuilder();
    }

    public AutoPublishConstHelper(String classsrc, String infoname, String entityid,boolean isSeparate,String appId) {
        this.classsrc = classsrc;
        this.infoname = infoname;
        this.entityid = entityid;
        this.isSeparate = isSeparate;
        this.appId = appId;
        this.outputEntityConstantJavaFile = new StringBuilder();
    }




    /**
     * Calling it again on the same instance appends a second copy of everything to the buffer.
     */
    public void initEntityConstantJavaFile(){

        this.outPutEntityConstantJavaFileHead();
        this.outPutEntityConstantJavaFileField();
        this.outPutEntityConstantJAVAFile();
    }


    /**
     * Only the BaseConstant import depends on appId, and only for ids starting with "pm". The
     * class name is infoname with its first letter upper-cased plus "Constant", so "project" gives
     * ProjectConstant. The returned string is also appended to the shared buffer.
     */
    public String outPutEntityConstantJavaFileHead() {

        StringBuilder sb = new StringBuilder();

        sb.append("package ");
        sb.append(classsrc);
        sb.append(";\n\n");


        if (!isSeparate){
            sb.append("import kd.bos.dataentity.entity.DynamicObject;\n");
            sb.append("import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;\n");
            sb.append("import kd.bos.entity.EntityMetadataCache;\n");
        }
        if( appId!= null && appId.startsWith("pm") ){
            sb.append("import kd.pmgt.pmbs.business.model.BaseConstant;\n\n");
        }

        sb.append("/** @date ");
        // Stamps the generation time into the output, so two runs never produce identical text.
        sb.append(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now()));
        sb.append(" */\n");
        sb.append("public class ").append(getFirstLetterUpperCase(infoname)).append("Constant extends BaseConstant{\n" );

        this.outputEntityConstantJavaFile.append(sb);

        return sb.toString();
    }


    /**
     * Emits the identifier constant, then walks the entity's top-level properties. A property with
     * a non-null property type goes to headInfo with no prefix. A property with a null type goes
     * to entryInfo if it is an EntryProp and is skipped otherwise.
     */
    public String outPutEntityConstantJavaFileField() {

        StringBuilder sb = new StringBuilder();
        sb.append("\n\t/** 元数据标识 */");
        if(isSeparate){
            sb.append("\n\tpublic static final String EntityId = \"");
            // Drops everything up to and including the first underscore, so "pmas_project" becomes
            // "project". An id with no underscore gives indexOf -1, and substring(0) keeps it
            // whole.
            sb.append(this.entityid.substring(this.entityid.indexOf("_")+1));
            sb.append("\";");
        }else{
            sb.append("\n\tpublic static final String formBillId = \"");
            sb.append(this.entityid);
            sb.append("\";");
        }
        // 加载实体显示
        final DynamicObjectType dt = EntityMetadataCache.getDataEntityType(this.entityid);
        // 获取实体所有属性
        final DataEntityPropertyCollection properties = dt.getProperties();
        // 遍历
        for (int i = 0; i < properties.size(); i++) {
            DynamicProperty property = (DynamicProperty) properties.get(i);

            if (property.getPropertyType()!= null ){
                sb.append(this.headInfo(property, ""));
            }else if (property instanceof EntryProp) {
                sb.append(this.entryInfo(property));
            }
        }
        this.outputEntityConstantJavaFile.append(sb);
        return sb.toString();
    }


    /**
     * Emits an EntryEntityId_ constant for the entry, then one constant per field of the entry's
     * row type, prefixed with the capitalized entry name and an underscore. For example, field
     * "qty" in entry "treeentryentity" becomes Treeentryentity_Qty = "qty". Row properties that
     * are themselves EntryProp go to subEntryInfo instead.
     */
    public String entryInfo(DynamicProperty property) {
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        // Falls back to the property name when no display name is set; headInfo uses the same
        // fallback.
        String commentName = property.getDisplayName()==null?property.getName():property.getDisplayName().toString();
        sb.append("\n\t/** entry\"" );
        sb.append(commentName);
        sb.append("\"formId */" );
        sb.append("\n\tpublic static final String EntryEntityId_" );
        sb.append(property.getName());
        sb.append("= \"");
        sb.append(property.getName());
        sb.append("\";");

        // 获取体数据结构 (动态的子类型)
        final EntryType entryDT = (EntryType) ((EntryProp) property).getDynamicCollectionItemPropertyType();
        // 获取分录所有属性
        DataEntityPropertyCollection entryProperties = entryDT.getProperties();
        for (int j = 0; j < entryProperties.size(); j++) {
            DynamicProperty entryProperty = (DynamicProperty) entryProperties.get(j);
            if (entryProperty instanceof EntryProp) {
                sb.append(this.subEntryInfo(entryProperty));
            }else {
                sb.append(this.headInfo(entryProperty, this.getFirstLetterUpperCase(property.getName()+"_")));
            }
        }
        sb.append('\n');
        return sb.toString();
    }



    /**
     * Only an EntryProp produces output; anything else yields just two newlines. The row fields
     * are prefixed with the sub-entry's own name, not the parent entry's. Nesting stops here:
     * every row property goes to headInfo, even another entry.
     */
    public String subEntryInfo(DynamicProperty entryProperty){
        StringBuilder sb = new StringBuilder();
        sb.append('\n');
        if(entryProperty instanceof EntryProp){
            sb.append("\n\t/** subEntry" );
            sb.append(entryProperty.getName());
            sb.append("formId */" );
            sb.append("\n\tpublic static final String SubEntryEntityId_" );
            sb.append(entryProperty.getName());
            sb.append("=\"" );
            sb.append(entryProperty.getName());
            sb.append("\";");

            // 获取体数据结构 (动态的子类型)
            EntryType subEntryDT = (EntryType) ((EntryProp) entryProperty).getDynamicCollectionItemPropertyType();
            // 获取分录所有属性
            DataEntityPropertyCollection subEntryPropertys = subEntryDT.getProperties();
            for (int k = 0; k < subEntryPropertys.size(); k++) {
                DynamicProperty subEntryProperty = (DynamicProperty) subEntryPropertys.get(k);
                sb.append(this.headInfo(subEntryProperty, this.getFirstLetterUpperCase(entryProperty.getName()+"_")));
            }
        }
        sb.append('\n');
        return sb.toString();
    }

    /**
     * Returns an empty string for unnamed properties and for the excluded names. Otherwise it
     * emits a comment with the display name and type class, then a constant named prefix plus the
     * capitalized property name, whose value is the raw property name.
     */
    public String headInfo(DynamicProperty property, String prefix) {
        StringBuilder sb = new StringBuilder();

        if(property.getName() == null){
            return sb.toString();
        }

        // Any name containing "_id" (case-sensitive), and the names id, entityid and
        // multilanguagetext in any letter case, produce no constant.
        if(property.getName().indexOf("_id") != -1 || "id".equalsIgnoreCase(property.getName())
                 || "entityid".equalsIgnoreCase(property.getName())
                 || "multilanguagetext".equalsIgnoreCase(property.getName())
        ){
            return sb.toString();
        }

        String commentName = property.getDisplayName()==null?property.getName():property.getDisplayName().toString();

        if(property.getPropertyType().equals(LocaleString.class)){
            sb.append("\n\t/** " );
            sb.append(commentName);
            sb.append(",Type:");
            sb.append(property.getPropertyType().getName());
            sb.append(" */" );
            sb.append("\n\tpublic static final String ");
            sb.append(prefix);
            sb.append(this.getFirstLetterUpperCase(property.getName()));
            sb.append(" = \"");
            sb.append(property.getName());
            sb.append("\";" );
        }else if (property.getPropertyType().equals(DynamicObject.class)){
            String baseType = "";
            if (property instanceof BasedataProp){
                baseType = "BaseEntityId:"+((BasedataProp) property).getBaseEntityId();
            }
            sb.append("\n\t/** " );
            sb.append(commentName);
            sb.append(",Type:");
            sb.append(property.getPropertyType().getName());
            sb.append(',');
            sb.append(baseType);
            sb.append(" */" );
            sb.append("\n\tpublic static final String ");
            sb.append(prefix);
            sb.append(this.getFirstLetterUpperCase(property.getName()));
            sb.append(" = \"");
            sb.append(property.getName());
            sb.append("\";" );
        }else{
            sb.append("\n\t/** " );
            sb.append(commentName);
            sb.append(",Type:");
            sb.append(property.getPropertyType().getName());
            sb.append(" */" );
            sb.append("\n\tpublic static final String ");
            sb.append(prefix);
            sb.append(this.getFirstLetterUpperCase(property.getName()));
            sb.append(" = \"");
            sb.append(property.getName());
            sb.append("\";" );
        }
        return sb.toString();
    }


    /**
     * Upper-cases the first character only when it is an ASCII lowercase letter (97 to 122,
     * shifted down by 32); digits, other characters and non-ASCII letters stay as they are. Null
     * returns null, and an empty string throws ArrayIndexOutOfBoundsException because ch[0] is
     * read without a length check.
     */
    public String getFirstLetterUpperCase(String str) {
        if (str == null) {
            return null;
        } else {
            char[] ch = str.toCharArray();
            if (ch[0] >= 97 && ch[0] <= 122) {
                ch[0] = (char)(ch[0] - 32);
            }

            return new String(ch);
        }
    }



    /**
     * Appends the closing brace to the shared buffer and returns the whole text; each call adds
     * another brace.
     */
    public String outPutEntityConstantJAVAFile() {

        this.outputEntityConstantJavaFile.append('}');
        return this.outputEntityConstantJavaFile.toString();
    }


    /**
     * Returns the live buffer rather than a copy, so any change the caller makes alters later
     * output.
     */
    public StringBuilder getOutputEntityConstantJavaFile() {
        return outputEntityConstantJavaFile;
    }

    public String getInfoname() {
        return infoname;
    }
}
