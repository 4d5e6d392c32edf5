/*
 * Tests the parsed fee schedule model. It covers the shipped table's regions, categories, fee
 * classes, FBA tiers and text form; how single FeeRule JSON objects map to constants; and the
 * IfExpression condition language over named entries. It also checks the unit conversion factors,
 * UnitPrice equality and text, and slot bookkeeping in AdController. Condition operands are read
 * from the static Reference.NamedReference.entries map, filled through shape.Util setters, so
 * reset empties the map before each test.
 */
package app.fees;

import static app.fees.CalculateFeeTest.shipped;
import static app.fees.CalculateFeeTest.table;
import static org.junit.Assert.*;

import android.content.Context;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import shape.Util;

@RunWith(RobolectricTestRunner.class)
public class FeeScheduleTest {
    @Before
    public void reset() {
        Reference.NamedReference.entries.clear();
    }

    static boolean ev(String json) {
        // Parses the JSON text into a condition and evaluates it against the entries as they
        // stand.
        return new IfExpression(JsonParser.parseString(json).getAsJsonObject()).evaluate();
    }

    static FeeSchedule.FeeRule rule(String json) {
        // Wraps the rule JSON with CalculateFeeTest.table and returns the first parsed rule of
        // class c.
        return table(json).findPlatform("p").findSchedule("R").classes.get("c").rules.get(0);
    }

    @Test
    public void shippedSchedule() throws Exception {
        PlatformTable t = shipped();
        FeeConfig amazon = t.findPlatform("amazon");
        ArrayList<String> regions = new ArrayList<>();
        for (FeeSchedule s : amazon.schedules) regions.add(s.region);
        // The region list is compared in order, not as a set.
        assertEquals(Arrays.asList("US", "CA", "UK", "DE", "FR", "ES", "IN"), regions);
        FeeSchedule us = amazon.findSchedule("US");
        assertEquals("USD", us.currency);
        assertEquals("283155", us.categories.get(0).code);
        assertEquals("Books", us.categories.get(0).name);
        assertEquals(new HashSet<>(Arrays.asList("referral", "closing", "per-item", "shipping-credit", "fulfillment")), us.classes.keySet());
        // In the US ranges, index 1 is the standard tier, with an 18 inch longest side and a 20 lb
        // weight. Index 4 carries a length-plus-girth limit of 165.
        PackageDimensions std = us.fba.ranges.get(1);
        assertEquals("standard", std.name);
        assertEquals(0, std.longest.value.compareTo(new BigDecimal(18)));
        assertEquals(PackageDimensions.Dimension.INCHES, std.longest.unitDimension);
        assertEquals(0, std.weight.value.compareTo(new BigDecimal(20)));
        assertEquals(FeeSchedule.FeeRule.POUNDS, std.weight.unitDimension);
        assertEquals(0, us.fba.ranges.get(4).lengthGirth.value.compareTo(new BigDecimal(165)));
        // A region without FBA limits has a null fba.
        assertNull(amazon.findSchedule("IN").fba);
        String text = t.toString();
        assertTrue(text.contains("Region: US Currency: USD Date: 2020-02-18"));
        assertTrue(text.contains("Books (283155)"));
        assertTrue(text.contains("Referral fee (referral)"));
        assertTrue(text.contains("Rule:\n15% of item price\n"));
        // Text after the top-level object is rejected by Gson, so the whole input must be a single
        // JSON value.
        assertThrows(JsonSyntaxException.class, () -> new PlatformTable(new StringReader("{\"platforms\":{}} x")));
    }

    @Test
    public void ruleParsing() throws Exception {
        // The object form of percent takes value plus optional of, per and freq keys, each mapped
        // to a FeeRule constant.
        FeeSchedule.FeeRule r = rule("{\"percent\":{\"value\":2,\"of\":\"listings\",\"per\":\"kg\",\"freq\":\"monthly\"}}");
        assertEquals(FeeSchedule.FeeRule.LISTINGS, r.percentBase);
        assertEquals(FeeSchedule.FeeRule.KILOGRAMS, r.weightUnit);
        assertEquals(FeeSchedule.FeeRule.MONTHLY, r.frequency);
        // fixed takes the same keys, and its of key still sets percentBase.
        r = rule("{\"fixed\":{\"value\":1.5,\"of\":\"price\",\"per\":\"oz\",\"freq\":\"daily\"}}");
        assertEquals(new BigDecimal("1.5"), r.fixedAmounts[0]);
        assertEquals(FeeSchedule.FeeRule.PRICE, r.percentBase);
        assertEquals(FeeSchedule.FeeRule.OUNCES, r.weightUnit);
        assertEquals(FeeSchedule.FeeRule.DAILY, r.frequency);
        // Parallel arrays make a tiered rule. With tiers the type is THRESHOLD_TIERS, and the two
        // thresholds separate three amounts and rates.
        r = rule("{\"fixed\":[1,2,3],\"percent\":[4,5,6],\"tiers\":[10,20]}");
        assertEquals(FeeSchedule.FeeRule.THRESHOLD_TIERS, r.tierType);
        assertEquals(3, r.fixedAmounts.length);
        assertEquals(new BigDecimal("6"), r.percentRates[2]);
        assertEquals(new BigDecimal("20"), r.tierThresholds[1]);
        // When both tiers and brackets are given, the key written last decides both the tier type
        // and the thresholds.
        r = rule("{\"tiers\":[1],\"brackets\":[5,6]}");
        assertEquals(FeeSchedule.FeeRule.FIXED_TIERS, r.tierType);
        assertEquals(2, r.tierThresholds.length);
        assertEquals(FeeSchedule.FeeRule.THRESHOLD_TIERS, rule("{\"brackets\":[5],\"tiers\":[1]}").tierType);
        // A percent naming price, followed by a plain fixed amount, ends with percentBase
        // TOTAL_SALES.
        assertEquals(FeeSchedule.FeeRule.TOTAL_SALES, rule("{\"percent\":{\"value\":1,\"of\":\"price\"},\"fixed\":2}").percentBase);
        // A tiered rule prints one line per tier, then its minimum, then its condition.
        String beauty = shipped().findPlatform("amazon").findSchedule("US").classes.get("referral").rules.get(3).toString();
        assertEquals("8% of item price (<= 10)\n15% of item price (> 10)\n min. fee: 0.30\nif (in-category(3760911))\n", beauty);
    }

    @Test
    public void expressions() {
        // d and n are stored as decimals and t as text. Decimals compare by value, so 2.0 equals
        // 2.00, while text compares as strings.
        Util.putDecimal("d", new BigDecimal("2.0"));
        Util.putDecimal("n", BigDecimal.TEN);
        Util.putConfigString("t", "10");
        assertTrue(ev("{\"equals\":{\"d\":\"2.00\"}}"));
        assertFalse(ev("{\"not-equals\":{\"d\":\"2\"}}"));
        assertTrue(ev("{\"greater\":{\"n\":\"9\"}}"));
        assertFalse(ev("{\"less\":{\"n\":\"9\"}}"));
        assertTrue(ev("{\"greater-eq\":{\"n\":\"10\"}}"));
        assertTrue(ev("{\"less-eq\":{\"n\":\"10\"}}"));
        // As text, 10 sorts before 9, and 10.0 is not equal to 10.
        assertTrue(ev("{\"less\":{\"t\":\"9\"}}"));
        assertTrue(ev("{\"not-equals\":{\"t\":\"10.0\"}}"));
        assertTrue(ev("{\"equals\":{\"t\":\"10\"}}"));
        // With no in-category entry the membership test is false. Once 5 is stored, it matches
        // only lists containing 5.
        assertFalse(ev("{\"in-category\":[\"4\",\"5\"]}"));
        Reference.NamedReference.entries.put("in-category", new Literal(1, "5"));
        assertTrue(ev("{\"in-category\":[\"4\",\"5\"]}"));
        assertFalse(ev("{\"in-category\":[\"4\"]}"));
        assertFalse(ev("{\"and\":[{\"equals\":{\"t\":\"10\"}},{\"not\":{\"equals\":{\"t\":\"10\"}}}]}"));
        assertTrue(ev("{\"or\":[{\"equals\":{\"t\":\"1\"}},{\"not\":{\"equals\":{\"t\":\"1\"}}}]}"));
        // a text entry without a value makes its comparison throw
        Util.putConfigString("z", null);
        assertThrows(NullPointerException.class, () -> ev("{\"equals\":{\"z\":\"1\"}}"));
        // With z null, and stops at its first false operand and or at its first true one, so z is
        // never compared and nothing is thrown.
        assertFalse(ev("{\"and\":[{\"equals\":{\"t\":\"1\"}},{\"equals\":{\"z\":\"1\"}}]}"));
        assertTrue(ev("{\"or\":[{\"equals\":{\"t\":\"10\"}},{\"equals\":{\"z\":\"1\"}}]}"));
        Util.putBoolean("b", true);
        // A boolean entry evaluates to its own value.
        assertTrue(new Reference.NamedReference("b").evaluate());
        assertFalse(new Literal(2, "false").evaluate());
        // An unknown operator, or two operators in one object, fails at parse time.
        assertThrows(JsonParseException.class, () -> ev("{\"like\":{\"t\":\"1\"}}"));
        assertThrows(JsonParseException.class, () -> ev("{\"equals\":{\"t\":\"1\"},\"less\":{\"t\":\"1\"}}"));
    }

    @Test
    public void conversionsAndUnitPrice() {
        assertEquals(0, FeeSchedule.lengthConversion(0, 3).compareTo(new BigDecimal("2.54")));
        // The reverse conversion is the reciprocal of 2.54, matched to within 1e-12 because it is
        // a division. The same unit on both sides gives exactly 1.
        assertEquals(1 / 2.54, FeeSchedule.lengthConversion(3, 0).doubleValue(), 1e-12);
        assertEquals(0, FeeSchedule.lengthConversion(3, 3).compareTo(BigDecimal.ONE));
        // The mass factors are 16 from unit 1 to unit 2 and 2.2 from unit 3 to unit 1.
        assertEquals(0, FeeSchedule.massConversion(1, 2).compareTo(new BigDecimal(16)));
        assertEquals(0, FeeSchedule.massConversion(3, 1).compareTo(new BigDecimal("2.2")));
        assertEquals(0, FeeSchedule.massConversion(2, 2).compareTo(BigDecimal.ONE));
        UnitPrice a = new UnitPrice(), b = new UnitPrice();
        a.amount = new BigDecimal("1.5");
        b.amount = new BigDecimal("1.50");
        // UnitPrice equality ignores the scale of the amount, so 1.5 equals 1.50, but a different
        // unit breaks equality.
        assertEquals(a, b);
        b.unit = 1;
        assertNotEquals(a, b);
        b.amount = new BigDecimal("2.50");
        b.period = 2;
        // Unit 1 prints as lb. and period 2 as per day.
        assertEquals("2.50 / lb. per day", b.toString());
    }

    @Test
    public void adSlots() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Two controllers draw ids from one rising sequence, and each knows only its own slots.
        // Ids of other controllers, and -1, give type -1 and a null ad.
        AdController c1 = new AdController(ctx, null), c2 = new AdController(ctx, null);
        int a = c1.allocate(0), b = c2.allocate(1);
        assertTrue(b > a);
        assertEquals(0, c1.getType(a));
        assertEquals(1, c2.getType(b));
        assertNotNull(c1.getAd(a));
        assertEquals(-1, c1.getType(b));
        assertNull(c1.getAd(b));
        assertEquals(-1, c1.getType(-1));
        assertNull(c1.getAd(-1));
        // release forgets the slot and removes its id from slotIds.
        c1.release(a, true);
        assertEquals(-1, c1.getType(a));
        assertTrue(c1.slotIds.isEmpty());
    }
}
