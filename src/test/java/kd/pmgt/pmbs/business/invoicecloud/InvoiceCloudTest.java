/*
 * Parses one invoice JSON into a local Invoice class, using a fastjson ParserConfig that sends
 * every Date field through InvoiceDateFormatDeserializer. It then checks the dates, the item
 * values and the frame's content map. parse wraps fastjson's JSONException in
 * InvoiceCloudException, so a malformed document surfaces with a fixed message and the original
 * exception as its cause.
 */
package kd.pmgt.pmbs.business.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.ParserConfig;

import kd.pmgt.pmbs.business.invoicecloud.exception.InvoiceCloudException;

/** An invoice JSON parsed by fastjson with the invoice date deserializer, and the invoice cloud classes. */
class InvoiceCloudTest {

    /** The invoice as the invoice cloud sends it. */
    public static class Invoice {
        /**
         * fastjson fills these public fields directly, and the items and frame use the invoice
         * cloud's own value classes.
         */
        public Date issueTime;
        public Date checkTime;
        public Date payTime;
        public List<InvoiceItemVO> items;
        public IFrameParam frame;
    }

    private static Invoice parse(String json) throws InvoiceCloudException {
        // A fresh config on each call means the Date deserializer applies only to parses that are
        // given this config.
        ParserConfig config = new ParserConfig();
        config.putDeserializer(Date.class, InvoiceDateFormatDeserializer.getInstance());
        try {
            return JSON.parseObject(json, Invoice.class, config);
        } catch (JSONException e) {
            throw new InvoiceCloudException("invoice not readable", e);
        }
    }

    @Test
    void invoiceJsonParsesWithTheDateDeserializer() throws Exception {
        Invoice invoice = parse("{\"issueTime\":\"2024-03-05 10:20:30\",\"checkTime\":\"\",\"payTime\":\"05/03/2024\","
            + "\"items\":[{\"goodsName\":\"Steel\",\"num\":\"2\",\"unitPrice\":\"10.50\",\"taxRate\":\"0.13\","
            + "\"thirdpartFieldMap\":{\"batch\":\"B7\"}},{\"goodsName\":\"Cement\",\"detailAmount\":\"99.00\"}],"
            + "\"frame\":{\"url\":\"/invoice\",\"content\":{\"billId\":\"9\",\"count\":2}}}");
        // Only the date part is compared, so the time of day in the input does not matter.
        assertEquals("2024-03-05", new SimpleDateFormat("yyyy-MM-dd").format(invoice.issueTime));
        // blank and unreadable dates become null rather than failing the parse
        assertNull(invoice.checkTime);
        assertNull(invoice.payTime);
        assertEquals(2, invoice.items.size());
        assertEquals("B7", invoice.items.get(0).getThirdpartFieldMap().get("batch"));
        // "10.50" becomes a BigDecimal with scale 2. BigDecimal equality also compares scale, so a
        // value of 10.5 would not pass.
        assertEquals(new BigDecimal("10.50"), invoice.items.get(0).getUnitPrice());
        // The second item has no thirdpartFieldMap key, so its getter returns null rather than an
        // empty map.
        assertNull(invoice.items.get(1).getThirdpartFieldMap());
        assertEquals("9", invoice.frame.getContent().get("billId"));
        // count is a JSON number, so the content map holds the Integer 2, while billId stays a
        // String.
        assertEquals(2, invoice.frame.getContent().get("count"));

        InvoiceCloudException error = null;
        try {
            // The truncated array makes fastjson throw. If parse did not throw, error would stay
            // null and the message check below would fail with a NullPointerException.
            parse("{\"items\":[");
        } catch (InvoiceCloudException e) {
            error = e;
        }
        assertEquals("invoice not readable", error.getMessage());
        // assertSame on the class accepts exactly JSONException and rejects any subclass.
        assertSame(JSONException.class, error.getCause().getClass());
    }
}
