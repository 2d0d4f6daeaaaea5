/*
 * Converts invoice date values in JSON into java.util.Date for fastjson, always through the single
 * instance returned by getInstance. Blank or unparseable values become null instead of failing the
 * whole parse.
 */
package kd.pmgt.pmbs.business.invoicecloud;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.AbstractDateDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class InvoiceDateFormatDeserializer extends AbstractDateDeserializer implements ObjectDeserializer {

    private static final Log log = LogFactory.getLog(InvoiceDateFormatDeserializer.class);

    @SdkDeprecated
    public static InvoiceDateFormatDeserializer getInstance() {
        return INSTANCE;

    }

    private static final InvoiceDateFormatDeserializer INSTANCE = new InvoiceDateFormatDeserializer();

    private InvoiceDateFormatDeserializer() {
    }

    /**
     * Builds a new SimpleDateFormat on each call, because that class keeps mutable state and
     * cannot be shared across threads. Parsing reads a yyyy-MM-dd prefix and, since the format is
     * lenient by default, rolls out-of-range parts forward rather than rejecting them.
     */
    protected <T> T cast(DefaultJSONParser parser, Type clazz, Object fieldName, Object value) {
        if(value == null || StringUtils.isBlank(value.toString())){
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return (T) dateFormat.parse(value.toString());
        } catch (ParseException e) {
            // Logs only the field name, at info level, and returns null, so the caller sees a
            // missing date rather than an exception.
            log.info("发票日期解析异常,fieldName:"+fieldName);
            return null;
        }
    }

    public int getFastMatchToken() {
        return JSONToken.LITERAL_STRING;
    }
}
