/*
 * Checks fee amounts against the shipped fees.json asset and against small one-rule tables built
 * inline. It also checks the size-tier limits and the price solver of MainActivity.FeeCalcTask.
 * Inputs reach the calculation through the static Reference.NamedReference.entries map, filled by
 * shape.Util.putDecimal, putConfigString and the category helper. Because of that, reset clears
 * the map before every test, and each assertion depends on the entries set above it within its
 * test. Amounts are compared with compareTo, so results with different scales, such as 3 and 3.00,
 * still match.
 */
package app.fees;

import static org.junit.Assert.*;
import static shape.Util.calculateFee;
import static shape.Util.putDecimal;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import me.zalbevex.amazonfeecalculator.MainActivity.FeeCalcTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalculateFeeTest {
    /**
     * Opens and parses the asset as UTF-8 on every call.
     */
    static PlatformTable shipped() throws Exception {
        return new PlatformTable(new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open("fees.json"), StandardCharsets.UTF_8));
    }

    /**
     * Embeds the given comma-separated rule objects in a table with platform p, region R, currency
     * X, no categories and a single fee class c, so a test only writes the rules.
     */
    static PlatformTable table(String fees) {
        return new PlatformTable(new StringReader("{\"platforms\":{\"p\":{\"name\":\"P\",\"req-version\":{\"major\":1,\"minor\":0},\"latest\":\"1\",\"schedules\":{\"R\":{\"currency\":\"X\",\"date\":\"d\",\"categories\":{},\"class\":{\"c\":{\"name\":\"C\",\"fees\":[" + fees + "]}}}}}}}"));
    }

    /**
     * With these fixed arguments a 0.5-per-lb rule yields 0.5. The period of the result is dropped
     * and only the amount is returned.
     */
    static BigDecimal fee(String fees) {
        return calculateFee(table(fees), "p", "R", "c", new BigDecimal(16), 2).amount;
    }

    static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    /**
     * Compares by value, so 2 and 2.00 are equal, and puts both values in the failure message.
     */
    static void eq(String expected, BigDecimal actual) {
        assertEquals(expected + " vs " + actual, 0, d(expected).compareTo(actual));
    }

    /**
     * Stores the code as a Literal under in-category, the entry that in-category conditions test.
     */
    static void category(String code) {
        Reference.NamedReference.entries.put("in-category", new Literal(1, code));
    }

    @Before
    public void reset() {
        // The map is static and outlives each test, so every test starts from an empty one.
        Reference.NamedReference.entries.clear();
    }

    @Test
    public void feeRules() throws Exception {
        PlatformTable t = shipped();
        // An unknown platform, region or fee class each yields null rather than an exception.
        assertNull(calculateFee(t, "ebay", "US", "referral", d("1"), 1));
        assertNull(calculateFee(t, "amazon", "XX", "referral", d("1"), 1));
        assertNull(calculateFee(t, "amazon", "US", "storage", d("1"), 1));
        // With no price or category entered, the referral amount comes to 0.
        eq("0", calculateFee(t, "amazon", "US", "referral", d("1"), 1).amount);
        putDecimal("item-price", d("20"));
        category("283155");
        // A price of 20 at the Books rate of 15% gives 3.00.
        eq("3.00", calculateFee(t, "amazon", "US", "referral", d("1"), 1).amount);
        category("172282");
        eq("1.60", calculateFee(t, "amazon", "US", "referral", d("1"), 1).amount);
        putDecimal("item-price", d("2"));
        // At a price of 2, the percentage falls below the rule's minimum, so the fee is the 0.30
        // minimum.
        eq("0.3", calculateFee(t, "amazon", "US", "referral", d("1"), 1).amount);
        // Beauty: 8% up to 10, 15% above; India books bracket: 4.5% up to 500, 9% above
        category("3760911");
        putDecimal("item-price", d("10"));
        eq("0.80", calculateFee(t, "amazon", "US", "referral", d("1"), 1).amount);
        putDecimal("item-price", d("20"));
        // At 20 the whole price takes the 15% rate, which is 3.00. Splitting the price would give
        // 0.80 on the first 10 plus 1.50 on the rest, 2.30.
        eq("3.00", calculateFee(t, "amazon", "US", "referral", d("1"), 1).amount);
        category("976389031");
        putDecimal("item-price", d("500"));
        eq("22.5", calculateFee(t, "amazon", "IN", "referral", d("1"), 1).amount);
        putDecimal("item-price", d("600"));
        // 500 at 4.5% is 22.5. At 600 the 9% rate applies to the whole price, giving 54.
        eq("54", calculateFee(t, "amazon", "IN", "referral", d("1"), 1).amount);
        shape.Util.putConfigString("shipping-method", "standard");
        // A credit of 4.49 plus 0.50 for each of 2 lb is reported as a negative fee, -5.49.
        eq("-5.49", calculateFee(t, "amazon", "US", "shipping-credit", d("2"), 1).amount);
        putDecimal("total-revenue", d("40"));
        putDecimal("listings", d("3"));
        // A bare percent is taken of total-revenue: 5% of 40 is 2.
        eq("2", fee("{\"percent\":5}"));
        // 10% of listings, which is 3, gives 0.3.
        eq("0.3", fee("{\"percent\":{\"value\":10,\"of\":\"listings\"}}"));
        eq("0.5", fee("{\"fixed\":{\"value\":0.5,\"per\":\"lb\"}}"));
        // The min and max bounds clamp the result: 20% of 40 is 8, cut to 5; 10% is 4 and stays;
        // 1% is 0.4, raised to 1.
        eq("5", fee("{\"percent\":20,\"min\":1,\"max\":5}"));
        eq("4", fee("{\"percent\":10,\"min\":1,\"max\":5}"));
        eq("1", fee("{\"percent\":1,\"min\":1,\"max\":5}"));
        // One bracket at 40 splits two fixed fees. Revenue of 40 takes the first fee and 41 the
        // second, so the bound itself belongs to the lower fee.
        eq("1", fee("{\"fixed\":[1,2],\"brackets\":[40]}"));
        putDecimal("total-revenue", d("41"));
        eq("2", fee("{\"fixed\":[1,2],\"brackets\":[40]}"));
        // With brackets 41 and 50, revenue of 41 still falls in the first bracket.
        eq("1", fee("{\"fixed\":[1,2,3],\"brackets\":[41,50]}"));
        // A daily 1 and a weekly 3 sum to 10, so the daily fee counts 7 times per week.
        eq("10", fee("{\"fixed\":{\"value\":1,\"freq\":\"daily\"}},{\"fixed\":{\"value\":3,\"freq\":\"weekly\"}}"));
        // A single monthly fee reports period 4 in its result.
        assertEquals(4, calculateFee(table("{\"fixed\":{\"value\":1,\"freq\":\"monthly\"}}"), "p", "R", "c", d("1"), 1).period);
        // Following a monthly rule with a rule that sets no freq throws with this message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> fee("{\"fixed\":{\"value\":1,\"freq\":\"monthly\"}},{\"fixed\":2}"));
        assertEquals("Fees of mismatched frequencies are being applied", e.getMessage());
    }

    @Test
    public void sizeLimits() throws Exception {
        // Each call parses the asset again; the US and UK schedules supply their FBA limits.
        MaximumLimits us = shipped().findPlatform("amazon").findSchedule("US").fba;
        MaximumLimits uk = shipped().findPlatform("amazon").findSchedule("UK").fba;
        // US standard: 8 x 14 x 18 in, 20 lb = 320 oz
        assertFalse(FeeCalcTask.exceedsTier(us, d("18"), d("8"), d("14"), d("320"), "standard", true));
        // The same sides in another order give the same answer, so sides are compared after
        // sorting. A middle side of 9 still exceeds the 8 limit.
        assertFalse(FeeCalcTask.exceedsTier(us, d("14"), d("18"), d("8"), d("320"), "standard", true));
        assertTrue(FeeCalcTask.exceedsTier(us, d("8"), d("18.01"), d("14"), d("320"), "standard", true));
        assertTrue(FeeCalcTask.exceedsTier(us, d("14"), d("9"), d("18"), d("320"), "standard", true));
        assertTrue(FeeCalcTask.exceedsTier(us, d("8"), d("14"), d("18"), d("321"), "standard", true));
        // small oversize length plus girth 130: 60 + 2 x (20 + 15) = 130
        assertFalse(FeeCalcTask.exceedsTier(us, d("15"), d("60"), d("20"), d("1"), "small_oversize", true));
        // With 15.5, length plus girth is 60 + 2 × (20 + 15.5) = 131, one over the 130 limit.
        assertTrue(FeeCalcTask.exceedsTier(us, d("15.5"), d("60"), d("20"), d("1"), "small_oversize", true));
        // Even 999 on every measure does not exceed the huge tier.
        assertFalse(FeeCalcTask.exceedsTier(us, d("999"), d("999"), d("999"), d("999"), "huge", true));
        // UK standard: 26 x 34 x 45 cm, 12 kg
        assertFalse(FeeCalcTask.exceedsTier(uk, d("45"), d("26"), d("34"), d("12"), "standard", false));
        assertTrue(FeeCalcTask.exceedsTier(uk, d("45"), d("26"), d("34"), d("12.01"), "standard", false));
        assertTrue(FeeCalcTask.exceedsTier(uk, d("45.1"), d("26"), d("34"), d("12"), "standard", false));
    }

    @Test
    public void solvePrice() throws Exception {
        PlatformTable t = shipped();
        category("283155");
        // The original Literals are kept so the test can check that the solver puts these exact
        // objects back after trying prices.
        Literal price = new Literal(1, "7"), revenue = new Literal(1, "8");
        Reference.NamedReference.entries.put("item-price", price);
        Reference.NamedReference.entries.put("total-revenue", revenue);
        // A task built with null is used only to call solvePrice.
        FeeCalcTask task = new FeeCalcTask(null);
        // Books referral is 15% of price: profit(p) = p - 5 - 0.15 p must reach 10
        BigDecimal p = task.solvePrice(t, d("10"), d("0"), d("5"), "US", d("1"));
        // The result is the lowest cent price that reaches the target: it meets 10, and one cent
        // less falls short.
        assertTrue(p.toString(), p.multiply(d("0.85")).subtract(d("5")).compareTo(d("10")) >= 0);
        assertTrue(p.toString(), p.subtract(d("0.01")).multiply(d("0.85")).subtract(d("5")).compareTo(d("10")) < 0);
        // a shortfall of 0.80 widens by e^0 = 1.0 exactly; the bisection must still reach 0.01
        p = task.solvePrice(t, d("0"), d("4.49"), d("5.29"), "US", d("1"));
        assertTrue(p.toString(), p.multiply(d("0.85")).subtract(d("0.80")).signum() >= 0);
        assertTrue(p.toString(), p.subtract(d("0.01")).multiply(d("0.85")).subtract(d("0.80")).signum() < 0);
        // When the credit of 5 already covers the cost of 2, the price solved is 0.
        eq("0", task.solvePrice(t, d("0"), d("5"), d("2"), "US", d("1")));
        assertSame(price, Reference.NamedReference.lookup("item-price"));
        assertSame(revenue, Reference.NamedReference.lookup("total-revenue"));
    }
}
