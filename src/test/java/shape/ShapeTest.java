/*
 * Robolectric tests check shape helpers: how ShapeAppearanceModel corner sizes and treatments
 * decide whether a shape is a plain rounded rectangle, that Util only refreshes a drawable when
 * alpha or parent offset truly change, and a set of Util helpers for JSON reading, thread naming,
 * component creation, precondition checks, HTTP status classes, writers, country check and unit
 * spinner lookup.
 */
package shape;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.ThreadFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import platform.components.Component;
import platform.info.NameValue;
import platform.info.NameValuePair;

@RunWith(RobolectricTestRunner.class)
public class ShapeTest {
    /**
     * Counts refreshShape calls and then defers to the real drawable, so drawing is unchanged
     * while tests can see how often a refresh happened.
     */
    static class Counting extends MaterialShapeDrawable {
        int refreshes;

        @Override
        public void refreshShape() {
            refreshes++;
            super.refreshShape();
        }
    }

    @Test
    public void shapeModel() {
        Context ctx = RuntimeEnvironment.getApplication();
        RectF r = new RectF(0, 0, 10, 20), square = new RectF(0, 0, 20, 20);
        ShapeAppearanceModel m = ShapeAppearanceModel.builder(ctx, 0, 0).build();
        assertTrue(m.isRoundRect(r));
        // Every corner becomes an absolute 8, whatever the rect's size.
        ShapeAppearanceModel eight = m.withCornerSize(8);
        for (CornerSize s : new CornerSize[] {eight.cornerSizeTopLeft, eight.cornerSizeTopRight, eight.cornerSizeBottomRight, eight.cornerSizeBottomLeft})
            assertEquals(8f, s.getCornerSize(r), 0f);
        ShapeAppearanceModel.Builder cut = eight.toBuilder();
        // Replacing one corner with a cut treatment alone is enough to stop the shape counting as
        // a rounded rectangle.
        cut.cornerTopLeft = Util.createCornerTreatment(1);
        assertTrue(cut.cornerTopLeft instanceof CutCornerTreatment);
        assertFalse(cut.build().isRoundRect(r));
        assertTrue(Util.createCornerTreatment(7) instanceof RoundedCornerTreatment);
        // Every corner becomes relative 0.5, which gives 5 on the 10 by 20 rect.
        ShapeAppearanceModel half = m.transformCornerSizes((CornerSizeTransformer) s -> new RelativeCornerSize(0.5f));
        assertEquals(5f, half.cornerSizeBottomLeft.getCornerSize(r), 0f);
        // On the 10 by 20 rect the relative top-left gives 5, matching the absolute 5 of the
        // others, so the corners agree; on the 20 by 20 square it gives 10 against 5, so they do
        // not.
        ShapeAppearanceModel mixed = m.withCornerSize(5).toBuilder().setTopLeftCornerSize(new RelativeCornerSize(0.5f)).build();
        assertTrue(mixed.isRoundRect(r));
        assertFalse(mixed.isRoundRect(square));
    }

    @Test
    public void drawableRefreshedOnlyOnChange() {
        Context ctx = RuntimeEnvironment.getApplication();
        Counting d = new Counting();
        View v = new View(ctx);
        v.setBackground(d);
        FrameLayout outer = new FrameLayout(ctx), inner = new FrameLayout(ctx);
        outer.setElevation(2);
        inner.setElevation(3);
        inner.addView(v);
        outer.addView(inner);
        int start = d.refreshes;
        Util.setShapeAlpha(v, 0.5f);
        // Setting the same alpha a second time must not refresh again.
        Util.setShapeAlpha(v, 0.5f);
        assertEquals(0.5f, d.drawableState.alpha, 0f);
        assertEquals(start + 1, d.refreshes);
        // While the compat shadow is off, the parent offset stays 0 and nothing refreshes.
        Util.updateParentOffset(v, d);
        assertEquals(0f, d.drawableState.parentOffset, 0f);
        assertEquals(start + 1, d.refreshes);
        d.drawableState.compatShadow.enabled = true;
        Util.updateParentOffset(v, d);
        Util.updateParentOffset(v, d);
        // With the shadow on, the offset is the ancestors' elevations summed, 2 plus 3 giving 5,
        // and the repeated call with no change adds no second refresh.
        assertEquals(5f, d.drawableState.parentOffset, 0f);
        assertEquals(start + 2, d.refreshes);
    }

    @Test
    public void utilHelpers() throws Exception {
        // Empty input reads as JSON null, while a truncated object throws a syntax error rather
        // than returning a partial element.
        assertSame(JsonNull.INSTANCE, Util.readJsonElement(new JsonReader(new StringReader(""))));
        assertThrows(JsonSyntaxException.class, () -> Util.readJsonElement(new JsonReader(new StringReader("{\"a\":"))));
        ThreadFactory f = Util.createThreadFactory("x");
        // Each factory numbers its threads from 1 after the given prefix.
        assertEquals("x-1", f.newThread(() -> {}).getName());
        assertEquals("x-2", f.newThread(() -> {}).getName());
        Component<?> c = Util.createComponent("n", "v");
        assertEquals(NameValue.class, c.registeredClass);
        assertEquals(1, c.type);
        // The factory builds a value equal to NameValuePair("n", "v"), so the check relies on
        // value equality, not identity.
        assertEquals(new NameValuePair("n", "v"), c.factory.create());
        Util.checkArgument(true);
        assertThrows(IllegalArgumentException.class, () -> Util.checkArgument(false));
        assertEquals("s", assertThrows(IllegalStateException.class, () -> Util.checkState(false, "s")).getMessage());
        assertEquals("m", assertThrows(NullPointerException.class, () -> Util.checkNotNull(null, "m")).getMessage());
        assertEquals("a", Util.checkNotNull("a", "m"));
        assertThrows(NullPointerException.class, () -> Util.requireNonNull(null));
        int[] codes = {200, 299, 300, 399, 400, 499, 199, 500};
        int[] classes = {0, 0, 1, 1, 0, 0, 1, 1};
        // Codes 200 to 299 and 400 to 499 give 0; 300 to 399 and values outside 200 to 499, such
        // as 199 and 500, give 1; the message names the failing code.
        for (int i = 0; i < codes.length; i++) assertEquals("" + codes[i], classes[i], Util.classifyHttpStatus(codes[i]));
        StringWriter sw = new StringWriter();
        // A Writer comes back as it is, while a StringBuilder is wrapped so writes append to it.
        assertSame(sw, Util.asWriter(sw));
        StringBuilder sb = new StringBuilder();
        Writer w = Util.asWriter(sb);
        w.write("hi");
        assertEquals("hi", sb.toString());
        assertTrue(Util.isUs("us"));
        assertFalse(Util.isUs("UK"));
        assertNotNull(Util.getKotlinVersion());
        String[] units = {"in", "ft", "lb", "lbs", "mm", "oz", "cm", "kg", "m", "g", "yd"};
        int[] index = {0, 1, 1, 1, 2, 2, 3, 3, 4, 4, -1};
        Spinner s = new Spinner(RuntimeEnvironment.getApplication());
        s.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_spinner_item, units));
        for (int i = 0; i < units.length; i++) {
            s.setSelection(i);
            // The lookup reads the spinner's selected text: in gives 0, ft and lb or lbs give 1,
            // mm and oz give 2, cm and kg give 3, m and g give 4, and an unknown unit such as yd
            // gives -1.
            assertEquals(units[i], index[i], Util.getUnitIndex(s));
        }
    }
}
