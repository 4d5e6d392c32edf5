/*
 * Holds one fee configuration read from a Gson JSON object: a name, a required major/minor
 * version, a latest version and per-region fee schedules, one built for each key of the
 * "schedules" object. Schedules are looked up by region, and the whole configuration can be
 * rendered as text.
 */
package app.fees;

import java.util.ArrayList;
import java.util.Locale;

public class FeeConfig {
    public String code;
    public String name;
    public int major;
    public int minor;
    public String latest;
    public ArrayList<LabeledValue> currencies = new ArrayList<>(5);
    public ArrayList<FeeSchedule> schedules = new ArrayList<>();

    /**
     * Returns the first schedule whose region equals the argument, or null when none matches; a
     * null region throws.
     */
    public FeeSchedule findSchedule(String region) {
        if (schedules != null) {
            for (FeeSchedule fs : schedules) {
                if (region.equals(fs.region)) {
                    return fs;
                }
            }
        }
        return null;
    }

    /**
     * A missing key makes get return null, and the chained call then throws.
     */
    public FeeConfig(String code, com.google.gson.JsonObject json) {
        this.code = code;
        name = json.get("name").getAsString();
        major = json.get("req-version").getAsJsonObject().get("major").getAsInt();
        minor = json.get("req-version").getAsJsonObject().get("minor").getAsInt();
        latest = json.get("latest").getAsString();

        com.google.gson.JsonObject schedulesJson = json.get("schedules").getAsJsonObject();
        for (String k : schedulesJson.keySet()) {
            schedules.add(new FeeSchedule(k, schedulesJson.get(k).getAsJsonObject()));
        }
    }

    @Override
    public String toString() {
        final StringBuilder feeCfgDisplay = new StringBuilder();
        // For example, code "XX", name "Std", version 1.2 and latest "1.3" give "XX: Std 1.2
        // (latest: 1.3)". Each section heading appears only when its list is non-empty.
        feeCfgDisplay.append(String.format(Locale.getDefault(), "%s: %s %d.%d (latest: %s)", code, name, major, minor, latest));
        if (currencies.size() > 0) feeCfgDisplay.append("\n\nCurrencies:\n\n");
        for (LabeledValue lv : currencies) {
            feeCfgDisplay.append(lv.toString());
            feeCfgDisplay.append("\n");
        }
        if (schedules.size() > 0) feeCfgDisplay.append("\n\nSchedules:\n\n");
        for (FeeSchedule fs : schedules) {
            feeCfgDisplay.append(fs.toString());
            feeCfgDisplay.append("\n");
        }
        feeCfgDisplay.append("\n\n");
        return feeCfgDisplay.toString();
    }
}
