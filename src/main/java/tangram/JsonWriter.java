/*
 * Serializes objects to indented JSON through one shared Jackson mapper configured once in the
 * static block, returning a string or writing to a caller's Writer.
 */
package tangram;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;

public class JsonWriter {
    final private static JsonMapper mapper = new JsonMapper();

    static {
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        // BigDecimal values are written without exponent notation, so 1E+3 comes out as 1000.
        mapper.enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);
        // Keeps write from closing the caller's Writer; the caller must close it.
        mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        // Dates become text: java.util.Date as yyyy-MM-dd, java.time types as ISO strings.
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
        mapper.registerModule(new JavaTimeModule());
    }

    static public String writeToString(Object data) throws JsonProcessingException {
        return mapper.writeValueAsString(data);
    }

    static public void write(Writer writer, Object data) throws IOException {
        mapper.writeValue(writer, data);
    }

}
