/*
 * Builds the list of FeeConfig entries from a JSON document read from a Reader, whose root object
 * holds a "platforms" object keyed by platform code. Parse failures surface as Gson exceptions.
 * findPlatform searches that list linearly, and toString prints one platform per line.
 */
package app.fees;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import shape.Util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class PlatformTable {

    public ArrayList<FeeConfig> platforms = new ArrayList<FeeConfig>(4);

    public PlatformTable(final Reader in) {
        JsonElement root;
        // Parse leniently, then require that the whole input was one document.
        try {
            final JsonReader jsonReader = new JsonReader(in);
            // The reader's leniency is saved and restored in the finally block, so the lenient
            // parse leaves the reader's setting as it found it, even on failure.
            final boolean lenient = jsonReader.isLenient();
            jsonReader.setLenient(true);
            try {
                root = Util.readJsonElement(jsonReader);
            } catch (final StackOverflowError e) {
                throw new JsonParseException("Failed parsing JSON source: " + jsonReader + " to Json", e);
            } catch (final OutOfMemoryError e) {
                throw new JsonParseException("Failed parsing JSON source: " + jsonReader + " to Json", e);
            } finally {
                jsonReader.setLenient(lenient);
            }
            // A second value after the first, as in {} {}, is rejected, unless the root is JSON
            // null.
            if (!root.isJsonNull() && jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonSyntaxException("Did not consume the entire document.");
            }
        } catch (final MalformedJsonException e) {
            throw new JsonSyntaxException(e);
        } catch (final IOException e) {
            throw new JsonIOException(e);
        } catch (final NumberFormatException e) {
            throw new JsonSyntaxException(e);
        }
        // A missing platforms key, or a root that is not an object, throws here instead of giving
        // an empty table.
        final JsonObject packageObject = root.getAsJsonObject().get("platforms").getAsJsonObject();
        for (final String code: packageObject.keySet()) {
            this.platforms.add(new FeeConfig(code, packageObject.get(code).getAsJsonObject()));
        }
    }

    /**
     * Returns the first platform whose code equals id exactly, or null when none does.
     */
    public FeeConfig findPlatform(final String id) {
        for (final FeeConfig feeConfig: this.platforms) {
            if (feeConfig.code.equals(id)) {
                return feeConfig;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (final FeeConfig feeConfig: this.platforms) {
            builder.append(feeConfig.toString());
            builder.append("\n");
        }
        return builder.toString();
    }
}
