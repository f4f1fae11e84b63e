/*
 * Writes a Date as a JSON string of its epoch milliseconds followed by a fixed +0000 offset, so
 * the instant is given in UTC whatever the device time zone.
 */
package lu.dralera.ws;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a date as "/Date(<milliseconds>+0000)/", the form that {@link DateDeserializer} reads back.
 */
public final class DateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException, JsonProcessingException {
        // For example, a date 1500 ms after the epoch becomes /Date(1500+0000)/.
        jsonGenerator.writeString("/Date(" + date.getTime() + "+0000)/");
    }
}
