package lu.dralera.ws;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public final class DateDeserializer extends JsonDeserializer<Date> {

    // Matches "/Date(<milliseconds>)/", optionally with a "+<hh><mm>" or "-<hh><mm>" offset; group 1 holds the milliseconds.
    private static final Pattern pattern = Pattern.compile("/Date\\((-?[0-9]+)(?:[+-]([0-9][0-9])([0-9][0-9]))?\\)/");

    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException, JsonProcessingException {
        Matcher matcher = pattern.matcher(jsonParser.getText());

        Date date = null;

        // find() accepts the pattern anywhere in the text; text without it yields null.
        if (matcher.find()) {
            String rawMilliseconds = matcher.group(1);

            // The hhmm groups are ignored, so "/Date(1000+0100)/" gives 1000 ms after the epoch.
            date = new Date(Long.parseLong(rawMilliseconds));
        }

        return date;
    }
}
