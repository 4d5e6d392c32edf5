package app.fees;

import b.c.d.o;
import b.c.d.p;
import b.c.d.r;
import b.c.d.s;
import b.c.d.w;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class PlatformTable {

    public ArrayList<FeeConfig> platforms = new ArrayList<FeeConfig>(4);

    public PlatformTable(final Reader in) {
        o root;
        // Parse leniently, then require that the whole input was one document.
        try {
            final b.c.d.e0.a_2 jsonReader = new b.c.d.e0.a_2(in);
            final boolean lenient = jsonReader.c;
            jsonReader.c = true;
            try {
                root = b.c.b.b.e0.i.a(jsonReader);
            } catch (final StackOverflowError e) {
                throw new s("Failed parsing JSON source: " + jsonReader + " to Json", e);
            } catch (final OutOfMemoryError e) {
                throw new s("Failed parsing JSON source: " + jsonReader + " to Json", e);
            } finally {
                jsonReader.c = lenient;
            }
            // Trailing content after the first value makes the whole input invalid.
            if (!root.l() && jsonReader.r() != b.c.d.e0.b_2.END_DOCUMENT) {
                throw new w("Did not consume the entire document.");
            }
        } catch (final b.c.d.e0.d_2 e) {
            throw new w(e);
        } catch (final IOException e) {
            throw new p(e);
        } catch (final NumberFormatException e) {
            throw new w(e);
        }
        final r packageObject = root.g().a("platforms").g();
        // One FeeConfig per key under "platforms", kept in key iteration order. That order decides
        // which entry findPlatform returns first.
        for (final String code: packageObject.o()) {
            this.platforms.add(new FeeConfig(code, packageObject.a(code).g()));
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
